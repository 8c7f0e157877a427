/*
 * Fetches information for one group by JID: the token and JID stored at construction go straight
 * to showGroup, whose GroupInfoResponse is the task's result.
 */
package com.pelvonia.sdk.chat.task.rest.group;

import com.pelvonia.sdk.chat.restclient.bean.GroupInfoResponse;
import com.pelvonia.sdk.chat.restclient.services.GroupServices;
import com.pelvonia.sdk.task.RestServiceTask;

public final class ShowGroupTask extends RestServiceTask<GroupServices.ShowGroupRequest, GroupInfoResponse> {

    final String apiToken;
    final String groupJid;

    public ShowGroupTask(String apiToken, String groupJid){
        this.groupJid = groupJid;
        this.apiToken = apiToken;
    }

    @Override
    public GroupInfoResponse execute(GroupServices.ShowGroupRequest api) {
        return api.showGroup(apiToken, groupJid);
    }
}
