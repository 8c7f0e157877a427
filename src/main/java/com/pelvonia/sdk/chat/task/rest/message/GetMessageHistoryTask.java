/*
 * Loads message history for one chat, given by type and JID, either by a count alone or relative
 * to a message id. The four constructors all funnel into the five-argument one and fill in
 * defaults. execute chooses the service method by whether fromMessageId is set.
 */
package com.pelvonia.sdk.chat.task.rest.message;

import com.pelvonia.sdk.chat.restclient.bean.ChatHistoryResponse;
import com.pelvonia.sdk.chat.restclient.services.MessageServices;
import com.pelvonia.sdk.task.RestServiceTask;

public final class GetMessageHistoryTask extends RestServiceTask<MessageServices.GetMessagesHistoryRequest, ChatHistoryResponse> {

    /**
     * Count used when the caller gives neither a count nor a message id.
     */
    private static final int DEFAULT_NUMBER_OF_MESSAGES = 25;
    /**
     * Count sent with a starting message id when the caller gives no count of its own.
     */
    private static final int ALL_MESSAGES_WHEN_NOTIFIED_FROM_MESSAGE_ID = 0;

    final String apiToken;
    final String chatJid;
    final String fromMessageId;
    final String chatType;
    final int numOfMessages;

    public GetMessageHistoryTask(String apiToken,String chatType, String chatJid){
        this(apiToken, chatType, chatJid, DEFAULT_NUMBER_OF_MESSAGES, null);
    }

    public GetMessageHistoryTask(String apiToken, String chatType, String chatJid, int numOfMessages, String fromMessageId){
        this.apiToken = apiToken;
        this.chatType = chatType;
        this.chatJid = chatJid;
        this.fromMessageId = fromMessageId;
        this.numOfMessages = numOfMessages;
    }

    public GetMessageHistoryTask(String apiToken, String chatType, String chatJid, int numOfMessages){
        this(apiToken, chatType, chatJid, numOfMessages, null);
    }

    /**
     * Sends count 0 with the id, so the request goes to getMessageHistorySinceMessage with
     * numOfMessages 0.
     */
    public GetMessageHistoryTask(String apiToken,String chatType, String chatJid, String fromMessageId) {
        this(apiToken, chatType, chatJid, ALL_MESSAGES_WHEN_NOTIFIED_FROM_MESSAGE_ID, fromMessageId);
    }

    /**
     * A null fromMessageId selects the plain history call; for example, the three-argument
     * constructor yields count 25 and no id. Any non-null id, even an empty one, selects the
     * since-message call.
     */
    @Override
    public ChatHistoryResponse execute(MessageServices.GetMessagesHistoryRequest api) {
        if (fromMessageId == null) {
            return api.getMessageHistory(apiToken, chatType, chatJid, numOfMessages);
        }
        else {
            return api.getMessageHistorySinceMessage(apiToken, chatType, chatJid, numOfMessages, fromMessageId);
        }
    }
}
