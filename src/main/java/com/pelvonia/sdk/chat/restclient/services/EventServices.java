/*
 * Retrofit declarations for fetching events. The four getUserEvents-style calls all post to
 * /v1/events and differ only in which form fields they send. showEvent fetches a single event from
 * /v1/event.
 */
package com.pelvonia.sdk.chat.restclient.services;

import com.pelvonia.sdk.chat.restclient.bean.EventResponse;
import com.pelvonia.sdk.chat.restclient.bean.EventsResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class EventServices {
    private static final String EVENTS_PATH = "/v1";

    public interface GetUserEventsRequest {
        @FormUrlEncoded
        @POST(EVENTS_PATH +"/events")
        EventsResponse getUserEvents(
                @Field("api_token") String apiToken,
                @Field("event_id") String eventId);

        /**
         * Needs its own name because it has the same (String, String) parameter types as the
         * two-argument getUserEvents, and Java cannot overload on an identical signature.
         */
        @FormUrlEncoded
        @POST(EVENTS_PATH +"/events")
        EventsResponse getUserEventsViaTimeStamp(
                @Field("api_token") String apiToken,
                @Field("timestamp") String timestamp);

        @FormUrlEncoded
        @POST(EVENTS_PATH +"/events")
        EventsResponse getUserEvents(
                @Field("api_token") String apiToken,
                @Field("event_id") String lastEventId,
                @Field("num_events") int numEvents);

        /**
         * With only the token, no event_id, timestamp or num_events field is sent.
         */
        @FormUrlEncoded
        @POST(EVENTS_PATH +"/events")
        EventsResponse getUserEvents(
                @Field("api_token") String apiToken);
    }

    /**
     * Here event_id is a long, while the list calls pass it as a String; both reach the form body
     * as decimal text.
     */
    public interface ShowEventRequest {
        @FormUrlEncoded
        @POST(EVENTS_PATH +"/event")
        EventResponse showEvent(
                @Field("api_token") String apiToken,
                @Field("event_id") long eventId);
    }
}
