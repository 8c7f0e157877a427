/*
 * Holds an API token and a friend JID and, when executed, forwards both to createChat on the
 * supplied service, returning its CreateChatResponse.
 */
package com.pelvonia.sdk.chat.task.rest.chat;

import com.pelvonia.sdk.chat.restclient.bean.CreateChatResponse;
import com.pelvonia.sdk.chat.restclient.services.ChatServices;
import com.pelvonia.sdk.task.RestServiceTask;

public final class CreateChatTask extends RestServiceTask<ChatServices.CreateChatRequest, CreateChatResponse> {

    final String friendJid;
    final String apiToken;

    public CreateChatTask(String apiToken, String friendJid){
        this.apiToken = apiToken;
        this.friendJid = friendJid;
    }

    /**
     * Neither argument is checked before the call.
     */
    @Override
    public CreateChatResponse execute(ChatServices.CreateChatRequest api) {
        return api.createChat(apiToken, friendJid);
    }
}
