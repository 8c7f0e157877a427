/*
 * Sends an invitation request for the given phone numbers, held as one string, together with the
 * API token; execute forwards both unchanged to invites and returns its response.
 */
package com.pelvonia.sdk.chat.task.rest.invite;

import com.pelvonia.sdk.chat.restclient.services.InviteServices;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;
import com.pelvonia.sdk.task.RestServiceTask;

public final class InviteFriendsTask extends RestServiceTask<InviteServices.InviteFriendsRequest, BaseApiResponse> {

    final String apiToken;
    final String phoneNumbers;

    public InviteFriendsTask(String apiToken, String phoneNumbers){
        this.apiToken = apiToken;
        this.phoneNumbers = phoneNumbers;
    }

    @Override
    public BaseApiResponse execute(InviteServices.InviteFriendsRequest api) {
        return api.invites(apiToken, phoneNumbers);
    }
}
