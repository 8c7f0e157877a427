/*
 * Saves a single metric to the local store when the task is built, posts it as form fields when
 * run, and deletes it from the store after a successful response.
 */
package com.pelvonia.sdk.task;

import android.content.Context;

import com.pelvonia.sdk.Constants;
import com.pelvonia.sdk.db.agent.MetricDBAgent;
import com.pelvonia.sdk.model.Metric;
import com.pelvonia.sdk.restclient.bean.MetricResponse;
import com.pelvonia.sdk.restclient.services.MetricServices;
import com.pelvonia.sdk.utils.preferences.PelvoniaPreferences;

public final class OneMetricTask extends RestServiceTask<MetricServices.PutMetric, MetricResponse> {
	
	private Metric metric;
	private Context context;

	public OneMetricTask(Metric metric, Context context) {
		this.metric = metric;
		this.context = context;
		// Keeps whatever saveMetric returns, so the later post and removeMetric work with that
		// instance.
		this.metric = MetricDBAgent.getInstance(context).saveMetric(metric);
	}
	
	@Override
	public MetricResponse execute(MetricServices.PutMetric restService) throws Exception {
		// The date is formatted with Constants.DateAndTime.ISO8061_DATE_FORMAT, and the
		// coordinates come from the metric's geolocation, which must be set.
		MetricResponse response = restService.PutMetric(PelvoniaPreferences.getInstance(context).getApplicationId(),
								     PelvoniaPreferences.getInstance(context).getAppDeviceId(),
								     Constants.DateAndTime.ISO8061_DATE_FORMAT.format(metric.getDate()),
								     metric.getGeolocation().getLatitude(),
								     metric.getGeolocation().getLongitude(),
								     metric.getCategory(),
								     metric.getType(),
								     metric.getSubtype(),
								     metric.getValue());
		// After a failed post the metric stays saved, and the response still goes back to the
		// queue.
		if (response.isSuccessful())
			MetricDBAgent.getInstance(context).removeMetric(metric);
		return response;
	}

}
