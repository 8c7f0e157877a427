/*
 * Sends one app-open metric to the platform task queue, attaching the device's last known location
 * when one turns up. startLocation connects the LocationClient, and onConnected then starts a
 * runnable on the handler that polls getLastLocation every 5 seconds. On a fix, or once retries
 * run out, it queues a OneMetricTask and disconnects.
 */
package com.pelvonia.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.pelvonia.sdk.model.Metric;
import com.pelvonia.sdk.model.MetricGeolocation;
import com.pelvonia.sdk.task.OneMetricTask;
import com.pelvonia.sdk.task.queue.PlatformRestTaskQueue;
import com.pelvonia.sdk.utils.PushLog;

import java.util.Calendar;

class LocationUtils implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	private LocationClient locationClient;
	private Context context;
	/**
	 * new Handler() binds to the Looper of the thread that builds this object, so polling runs on
	 * that thread.
	 */
	private final Handler handler = new Handler();
	private Runnable lastLocationRunable;
	/**
	 * With 10 the first check runs at once, runs 1 to 9 that find no location repost themselves,
	 * and the tenth queues the metric without coordinates, about 45 seconds after connecting.
	 */
	private int maxRetries = 10;
	private int numRetries = 0;
	
	protected LocationUtils(Context context) {
		this.context = context;
		locationClient = new LocationClient(context, this, this);
	}

	protected void startLocation() {
		PushLog.d("LocationUtils", "Start location");
		locationClient.connect();
	}

	protected Location getLastLocation() {
		return locationClient.getLastLocation();
	}

	protected void stopLocation() {
		PushLog.d("LocationUtils", "Stop location");
		locationClient.disconnect();
	}

	@Override
	public void onConnected(Bundle bundle) {
		PushLog.d("LocationUtils", "connected");

		// Kept in a field so the runnable can repost itself and removeCallbacks can cancel any
		// pending copy.
		this.lastLocationRunable = new Runnable() {
			public void run() {

				Location lastLocation = getLastLocation();
				if (lastLocation != null) {
					PushLog.d("LocationUtils", "last location ---> "
							+ lastLocation.getLatitude() + ";"
							+ lastLocation.getLongitude());
					
					MetricGeolocation geolocation = new MetricGeolocation();
					geolocation.setLatitude(lastLocation.getLatitude());
					geolocation.setLongitude(lastLocation.getLongitude());
					Metric metric = generateActiveMetric(geolocation);
					PlatformRestTaskQueue.getInstance(context).add(new OneMetricTask(metric, context),null);
					stopLocation();
					// Drops any queued repost so no second metric is sent for this connection.
					handler.removeCallbacks(lastLocationRunable);
					
				} else {
					
					// Retry every 5 seconds; after maxRetries send the metric without a location
					numRetries++;
					if (numRetries < maxRetries) {
						PushLog.d("LocationUtils", "Retryyyy ");
						handler.postDelayed(lastLocationRunable, 5000);
					}else{
						handler.removeCallbacks(lastLocationRunable);
						stopLocation();
						// Left without coordinates, so the metric is still sent when no location
						// arrives.
						MetricGeolocation geolocation = new MetricGeolocation();
						Metric metric = generateActiveMetric(geolocation);
						PlatformRestTaskQueue.getInstance(context).add(new OneMetricTask(metric, context),null);
					}
					
				}

			}
		};

		handler.post(lastLocationRunable);
	}
	
	/**
	 * Stamps the metric with the current time and marks it as an app open with value "true".
	 */
	private Metric generateActiveMetric(MetricGeolocation geolocation){
		Metric metric = new Metric();
		metric.setDate(Calendar.getInstance().getTime());
		metric.setGeolocation(geolocation);
		metric.setCategory(Constants.Metrics.CATEGORY_PUSH_INTERNAL);
		metric.setType(Constants.Metrics.TYPE_OPEN_APP);
		metric.setSubtype(Constants.Metrics.SUBTYPE_OPEN_APP);
		metric.setValue("true");
		return metric;
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Tries to connect again straight away; a later success lands in onConnected.
		startLocation();
	}

}
