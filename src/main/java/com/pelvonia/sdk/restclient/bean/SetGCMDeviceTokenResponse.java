/*
 * Carries the id the platform returns for a registered device.
 */
package com.pelvonia.sdk.restclient.bean;

/**
 * Reply to a device registration: the platform's id for this device.
 */
public class SetGCMDeviceTokenResponse extends BaseApiResponse {

	/**
	 * Null when the reply has no id.
	 */
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
