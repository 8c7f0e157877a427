/*
 * Gson target for the send-messages call, carrying the savedMessages count, which stays 0 when the
 * response omits it.
 */
package com.pelvonia.sdk.chat.restclient.bean;

import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

public class SentMessageResponse extends BaseApiResponse {

	private int savedMessages;

	public int getSavedMessages() {
		return savedMessages;
	}

	public void setSavedMessages(int savedMessages) {
		this.savedMessages = savedMessages;
	}
	
}
