/*
 * Retrofit declaration that posts only the api_token to /v1/roster/get and returns the chat list
 * as a ChatListResponse.
 */
package com.pelvonia.sdk.chat.restclient.services;

import com.pelvonia.sdk.chat.restclient.bean.ChatListResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class RosterServices {
    private static final String ROSTER_PATH = "/v1/roster";


    public interface GetUserRosterRequest {
        @FormUrlEncoded
        @POST(ROSTER_PATH + "/get")
        ChatListResponse getRoster(
                @Field("api_token") String apiToken);
    }
}
