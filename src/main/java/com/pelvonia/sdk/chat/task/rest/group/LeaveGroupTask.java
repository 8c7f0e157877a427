/*
 * Sends a request to leave a group: the API token and group JID given to the constructor go
 * unchanged to leaveGroup, and its BaseApiResponse is returned.
 */
package com.pelvonia.sdk.chat.task.rest.group;

import com.pelvonia.sdk.chat.restclient.services.GroupServices;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;
import com.pelvonia.sdk.task.RestServiceTask;

public final class LeaveGroupTask extends RestServiceTask<GroupServices.LeaveGroupRequest, BaseApiResponse> {

    final String apiToken;
    final String groupJid;

    public LeaveGroupTask(String apiToken, String groupJid){
        this.groupJid = groupJid;
        this.apiToken = apiToken;
    }

    @Override
    public BaseApiResponse execute(GroupServices.LeaveGroupRequest api) {
        return api.leaveGroup(apiToken, groupJid);
    }
}
