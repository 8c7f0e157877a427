/*
 * Carries a single Event on top of BaseApiResponse's errors and message; event is null when the
 * reply holds none.
 */
package com.pelvonia.sdk.chat.restclient.bean;

import com.pelvonia.sdk.chat.model.Event;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

/**
 * A single event, read from the event key.
 */
public class EventResponse extends BaseApiResponse {

	private Event event;

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

}
