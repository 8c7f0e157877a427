/*
 * Uploads a batch of stored metrics in one request and deletes that batch from the local metric
 * store only when the response reports success. After a failure the metrics stay stored.
 */
package com.pelvonia.sdk.task;

import android.content.Context;

import com.pelvonia.sdk.db.agent.MetricDBAgent;
import com.pelvonia.sdk.model.Metrics;
import com.pelvonia.sdk.restclient.bean.MetricResponse;
import com.pelvonia.sdk.restclient.services.MetricServices;
import com.pelvonia.sdk.utils.preferences.PelvoniaPreferences;

public final class MultipleMetricTask extends RestServiceTask<MetricServices.PutMetrics, MetricResponse> {
	
	private Metrics metrics;
	private Context context;
	
	public MultipleMetricTask(Context context, Metrics metrics) {
		this.context = context;
		this.metrics = metrics;
	}
	
	@Override
	public MetricResponse execute(MetricServices.PutMetrics restService) throws Exception {
		// App id and device id are read from preferences when the task runs, not when it is built.
		MetricResponse response =  restService.postRawJson(
								PelvoniaPreferences.getInstance(context).getApplicationId(),
								PelvoniaPreferences.getInstance(context).getAppDeviceId(), 
								metrics);
		// On an unsuccessful response nothing is deleted, and the response is still returned for
		// the queue to report.
		if (response.isSuccessful())
			MetricDBAgent.getInstance(context).removeMetrics(metrics);
		return response;
	}

}
