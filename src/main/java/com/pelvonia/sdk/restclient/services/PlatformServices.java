/*
 * Declares Retrofit interfaces for app-level platform calls: registering a device's push token,
 * fetching one push delivery, and fetching the app's info. Each path sits under /v1/apps/{appId}.
 */
package com.pelvonia.sdk.restclient.services;

import com.pelvonia.sdk.restclient.bean.GetApplicationInfoResponse;
import com.pelvonia.sdk.restclient.bean.PushDeliveryResponse;
import com.pelvonia.sdk.restclient.bean.SetGCMDeviceTokenResponse;
import com.pelvonia.sdk.restclient.exceptions.RestException;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public class PlatformServices {

	/**
	 * Sends device type, device UUID and push token as form-encoded fields to the app's devices
	 * path.
	 */
	public interface SetGCMDeviceToken {
		@FormUrlEncoded
		@POST("/v1/apps/{appId}/devices")
		SetGCMDeviceTokenResponse setGcmDeviceToken(
				@Field("type") String deviceType,
				@Field("device_uuid") String deviceUuId,
				@Field("device_push_token") String deviceToken
				) throws RestException;
	}
	
	/**
	 * Only deliveryId is a method parameter, bound to its path segment; the result is read into a
	 * PushDeliveryResponse.
	 */
	public interface GetPushDeliveryRequest{
		@GET("/v1/apps/{appId}/deliveries/{deliveryId}")
		PushDeliveryResponse getPushDeliveryOfPush( @Path("deliveryId") String deliveryId)throws RestException;
	}

	/**
	 * Takes no arguments and returns the app's info, including its chat settings.
	 */
	public interface GetApplicationInfoRequest {
		@GET("/v1/apps/{appId}")
		GetApplicationInfoResponse getApplicationInfo()throws RestException;
	}

}
