/*
 * Retrofit declaration that posts the api_token and a single contacts string form-encoded to
 * /v1/invites/generate, returning only the base response.
 */
package com.pelvonia.sdk.chat.restclient.services;

import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class InviteServices {
    private static final String INVITES_PATH = "/v1/invites";

    public interface InviteFriendsRequest {
        @FormUrlEncoded
        @POST(INVITES_PATH + "/generate")
        BaseApiResponse invites(
                @Field("api_token") String apiToken,
                @Field("contacts") String contacts);
    }
}
