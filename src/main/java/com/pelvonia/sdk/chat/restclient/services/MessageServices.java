/*
 * Retrofit declarations for sending messages and reading chat history under /v1/messages. Sending
 * posts all messages as one string in the messages field and returns the saved count. A history
 * request asks for num messages of the chat identified by type and jid.
 */
package com.pelvonia.sdk.chat.restclient.services;

import com.pelvonia.sdk.chat.restclient.bean.ChatHistoryResponse;
import com.pelvonia.sdk.chat.restclient.bean.SentMessageResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class MessageServices {
    private static final String MESSAGES_PATH = "/v1/messages";


    public interface SendMessagesRequest {
        @FormUrlEncoded
        @POST(MESSAGES_PATH + "/create")
        SentMessageResponse sendMessage(
                @Field("api_token") String apiToken,
                @Field("messages") String messagesJson);
    }


    public interface GetMessagesHistoryRequest {
        @FormUrlEncoded
        @POST(MESSAGES_PATH + "/history")
        ChatHistoryResponse getMessageHistory(
                @Field("api_token") String apiToken,
                @Field("type") String type,
                @Field("jid") String jid,
                @Field("num") int numberOfMessages);

        /**
         * Same endpoint and fields as getMessageHistory, plus a from_id field naming the message
         * to start from.
         */
        @FormUrlEncoded
        @POST(MESSAGES_PATH + "/history")
        ChatHistoryResponse getMessageHistorySinceMessage(
                @Field("api_token") String apiToken,
                @Field("type") String type,
                @Field("jid") String jid,
                @Field("num") int numberOfMessages,
                @Field("from_id") String messageId);
    }
}
