/*
 * Fetches user events through GetUserEventsRequest, optionally from a given event id and with a
 * given count. The constructors normalise the inputs, and execute picks the service overload from
 * them.
 */
package com.pelvonia.sdk.chat.task.rest.event;

import android.text.TextUtils;

import com.pelvonia.sdk.chat.restclient.bean.EventsResponse;
import com.pelvonia.sdk.chat.restclient.services.EventServices;
import com.pelvonia.sdk.task.RestServiceTask;

public final class GetEventsTask extends RestServiceTask<EventServices.GetUserEventsRequest, EventsResponse> {

    final String apiToken;
    final String eventId;
    final int numEvents;

    /**
     * Passes numEvents 0, which execute reads as "no count given".
     */
    public GetEventsTask(String apiToken, String eventId){
        this(apiToken, eventId, 0);
    }

    public GetEventsTask(String apiToken, String eventId, int numEvents){
        this.apiToken = apiToken;
        // Both null and "" become null, so the service always gets one form for a missing id.
        if (TextUtils.isEmpty(eventId)) {
            this.eventId = null;
        }
        else {
            this.eventId = eventId ;
        }
        this.numEvents = numEvents;
    }

    public GetEventsTask(String apiToken){
        this(apiToken, "", 0);
    }

    /**
     * With numEvents 0 the two-argument call is made; with numEvents 10 the count goes as a third
     * argument.
     */
    @Override
    public EventsResponse execute(EventServices.GetUserEventsRequest api) {
        return numEvents == 0 ?
                api.getUserEvents(apiToken, eventId)
                :
                api.getUserEvents(apiToken, eventId, numEvents);
    }
}
