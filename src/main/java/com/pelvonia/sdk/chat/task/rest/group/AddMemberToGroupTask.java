/*
 * Asks the group service to add one member, given by JID, to a group, also given by JID; the token
 * and both JIDs are captured at construction and forwarded by execute.
 */
package com.pelvonia.sdk.chat.task.rest.group;

import com.pelvonia.sdk.chat.restclient.services.GroupServices;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;
import com.pelvonia.sdk.task.RestServiceTask;

public final class AddMemberToGroupTask extends RestServiceTask<GroupServices.AddMemberRequest, BaseApiResponse> {

    final String apiToken;
    final String groupJid;
    final String memberToAddJid;

    public AddMemberToGroupTask(String apiToken, String groupJid, String memberToAddJid){
        this.groupJid = groupJid;
        this.apiToken = apiToken;
        this.memberToAddJid = memberToAddJid;
    }

    /**
     * Argument order is token, group, member; swapping the two JID strings would still compile.
     */
    @Override
    public BaseApiResponse execute(GroupServices.AddMemberRequest api) {
        return api.addMember(apiToken,groupJid,memberToAddJid);
    }
}
