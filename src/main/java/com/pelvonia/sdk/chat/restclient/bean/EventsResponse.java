/*
 * Wraps a list of Event objects in the API reply; success and error state still come from
 * BaseApiResponse.
 */
package com.pelvonia.sdk.chat.restclient.bean;

import com.pelvonia.sdk.chat.model.Event;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

import java.util.List;

/**
 * The user's events since a sync point, newest first, read from the events key. Stays null when
 * the key is absent.
 */
public class EventsResponse extends BaseApiResponse {

	/**
	 * Kept in the order the reply lists them; nothing here sorts them.
	 */
	private List<Event> events;

	public List<Event> getEvents() {
		return events;
	}

	public void setEvents(List<Event> events) {
		this.events = events;
	}

}
