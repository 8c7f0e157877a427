/*
 * Holds an API token and a friend JID and forwards both, unchecked, to deleteChat on the supplied
 * service, returning the generic BaseApiResponse.
 */
package com.pelvonia.sdk.chat.task.rest.chat;

import com.pelvonia.sdk.chat.restclient.services.ChatServices;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;
import com.pelvonia.sdk.task.RestServiceTask;

public final class DeleteChatTask extends RestServiceTask<ChatServices.DeleteChatRequest, BaseApiResponse> {

    private String friendJid;
    private String apiToken;

    public DeleteChatTask(String apiToken, String friendJid){
        this.apiToken = apiToken;
        this.friendJid = friendJid;
    }

    @Override
    public BaseApiResponse execute(ChatServices.DeleteChatRequest api) {
        return api.deleteChat(apiToken, friendJid);
    }
}
