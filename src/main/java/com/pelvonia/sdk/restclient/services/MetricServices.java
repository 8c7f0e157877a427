/*
 * Declares two Retrofit interfaces that POST device metrics to the same endpoint, one sending a
 * whole Metrics batch in the request body and one sending a single metric as form fields. Both
 * return a MetricResponse and declare RestException.
 */
package com.pelvonia.sdk.restclient.services;

import com.pelvonia.sdk.model.Metrics;
import com.pelvonia.sdk.restclient.bean.MetricResponse;
import com.pelvonia.sdk.restclient.exceptions.RestException;

import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Query;

public class MetricServices {
	
	/**
	 * Sends a whole Metrics batch as the request body, with the app and device ids in the query.
	 */
	public interface PutMetrics {
		@POST("/v1/device_metrics")
		MetricResponse postRawJson(
				@Query("app_id") String appId,
				@Query("device_id")String deviceId,
				@Body Metrics metrics) throws RestException;
	}

	/**
	 * Single-metric form: bracketed keys nest each value under device_metric, the date is passed
	 * in already formatted as a string, and latitude and longitude are boxed Doubles.
	 */
	public interface PutMetric {
		@FormUrlEncoded
		@POST("/v1/device_metrics")
		MetricResponse PutMetric(
				@Field("app_id") String appId,
				@Field("device_id")String deviceId,
				@Field("device_metric[date]") String date,
				@Field("device_metric[geolocation][latitude]") Double latitude,
				@Field("device_metric[geolocation][longitude]") Double longitude,
				@Field("device_metric[category]")String category,
				@Field("device_metric[type]")String type,
				@Field("device_metric[subtype]")String subtype,
				@Field("device_metric[value]")String value)
	throws RestException;
	}
}
