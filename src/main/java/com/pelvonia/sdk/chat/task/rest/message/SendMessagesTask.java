/*
 * Sends one or more chat messages with an API token. The messages are kept as given and are only
 * converted by SendChatMessagesHelper when execute runs, so getMessage and getMessages return the
 * original objects.
 */
package com.pelvonia.sdk.chat.task.rest.message;

import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.restclient.bean.SentMessageResponse;
import com.pelvonia.sdk.chat.restclient.services.MessageServices;
import com.pelvonia.sdk.chat.utils.SendChatMessagesHelper;
import com.pelvonia.sdk.task.RestServiceTask;

public final class SendMessagesTask extends RestServiceTask<MessageServices.SendMessagesRequest, SentMessageResponse> {

    final ChatMessage[] messages;
    final String apiToken;

    public SendMessagesTask(String apiToken,ChatMessage[] messages){
        this.apiToken = apiToken;
        this.messages = messages;
    }

    /**
     * Wraps a single message in a one-element array, so execute treats both constructors the same
     * way.
     */
    public SendMessagesTask(String apiToken,ChatMessage chatMessage){
        this.apiToken = apiToken;
        this.messages = new ChatMessage[1];
        this.messages[0] = chatMessage;
    }

    @Override
    public SentMessageResponse execute(MessageServices.SendMessagesRequest api) {
        return api.sendMessage(apiToken, SendChatMessagesHelper.buildFormattedAndEncodedMessages(messages));
    }

    /**
     * Returns the first message, or null when the array is null; a non-null array must hold at
     * least one element.
     */
    public ChatMessage getMessage() {
        return messages != null ? messages[0]: null;
    }

    public ChatMessage[] getMessages() {
        return messages;
    }
}
