/*
 * Wraps a roster fetch as a RestServiceTask: the token given at construction is stored and, when
 * execute runs with a RosterServices.GetUserRosterRequest, passed to getRoster, whose
 * ChatListResponse is returned unchanged.
 */
package com.pelvonia.sdk.chat.task.rest.roster;

import com.pelvonia.sdk.chat.restclient.bean.ChatListResponse;
import com.pelvonia.sdk.chat.restclient.services.RosterServices;
import com.pelvonia.sdk.task.RestServiceTask;

public final class GetUserRosterTask extends RestServiceTask<RosterServices.GetUserRosterRequest, ChatListResponse> {
    /**
     * Fixed at construction with no null or empty check, so whatever was passed reaches getRoster
     * as is.
     */
    final String apiToken;

    // ----------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------

    public GetUserRosterTask(String apiToken) {
        this.apiToken = apiToken;
    }

    // ----------------------------------------------------------------------------------
    // ABSTRACT METHODS IMPLEMENTATION
    // ----------------------------------------------------------------------------------

    @Override
    public ChatListResponse execute(RosterServices.GetUserRosterRequest request) {
        return request.getRoster(apiToken);
    }
}
