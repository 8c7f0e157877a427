/*
 * Looks up one event by its numeric id: the token and id are stored at construction and passed to
 * showEvent when the task runs.
 */
package com.pelvonia.sdk.chat.task.rest.event;

import com.pelvonia.sdk.chat.restclient.bean.EventResponse;
import com.pelvonia.sdk.chat.restclient.services.EventServices;
import com.pelvonia.sdk.task.RestServiceTask;

public final class ShowEventTask extends RestServiceTask<EventServices.ShowEventRequest, EventResponse> {

    final String apiToken;
    final long eventId;

    public ShowEventTask(String apiToken, long eventId){
        this.apiToken = apiToken;
        this.eventId = eventId;
    }

    @Override
    public EventResponse execute(EventServices.ShowEventRequest api) {
        return api.showEvent(apiToken, eventId);
    }
}
