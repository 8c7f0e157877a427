/*
 * Retrofit declarations for creating and deleting a one-to-one chat; both post the api_token and
 * the chat jid form-encoded under /v1/chat.
 */
package com.pelvonia.sdk.chat.restclient.services;

import com.pelvonia.sdk.chat.restclient.bean.CreateChatResponse;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class ChatServices {
    private static final String CHATS_PATH = "/v1/chat";


    public interface DeleteChatRequest {
        @FormUrlEncoded
        @POST(CHATS_PATH + "/destroy")
        BaseApiResponse deleteChat(
                @Field("api_token") String apiToken,
                @Field("jid") String jid);
    }


    /**
     * Returns CreateChatResponse so the caller gets the new chat's info, while delete yields only
     * the base response.
     */
    public interface CreateChatRequest {
        @FormUrlEncoded
        @POST(CHATS_PATH + "/create")
        CreateChatResponse createChat(
                @Field("api_token") String apiToken,
                @Field("jid") String jid);
    }
}
