/*
 * Gson target for the remove-registration call; the registrationIds list is exposed unchanged
 * through singular-named getRegistrationId and setRegistrationId accessors.
 */
package com.pelvonia.sdk.chat.restclient.bean;

import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

import java.util.List;

public class GCMUnregisterResponse extends BaseApiResponse {

	private List<String> registrationIds;

	public List<String> getRegistrationId() {
		return registrationIds;
	}

	public void setRegistrationId(List<String> registrationId) {
		this.registrationIds = registrationId;
	}
	
}
