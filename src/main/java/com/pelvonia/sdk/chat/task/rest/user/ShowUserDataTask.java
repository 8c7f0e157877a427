/*
 * Wraps a user-data lookup as a RestServiceTask: the token and a user jid are stored at
 * construction and passed, token first, to showUser when execute runs, and its UserDataResponse is
 * returned unchanged.
 */
package com.pelvonia.sdk.chat.task.rest.user;

import com.pelvonia.sdk.chat.restclient.bean.UserDataResponse;
import com.pelvonia.sdk.chat.restclient.services.UserServices;
import com.pelvonia.sdk.task.RestServiceTask;

public final class ShowUserDataTask extends RestServiceTask<UserServices.ShowUserDataRequest, UserDataResponse> {
    final String apiToken;
    /**
     * Neither field is checked for null or empty here; showUser receives both as given.
     */
    final String userJid;

    // ----------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------

    public ShowUserDataTask(String apiToken, String userJid) {
        this.apiToken = apiToken;
        this.userJid = userJid;
    }

    // ----------------------------------------------------------------------------------
    // ABSTRACT METHODS IMPLEMENTATION
    // ----------------------------------------------------------------------------------

    @Override
    public UserDataResponse execute(UserServices.ShowUserDataRequest request) {
        return request.showUser(apiToken, userJid);
    }
}
