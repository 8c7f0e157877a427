package com.pelvonia.sdk.chat.task.rest.user;

import android.text.TextUtils;

import com.pelvonia.sdk.chat.exception.UnregisteredUserException;
import com.pelvonia.sdk.chat.restclient.services.UserServices;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;
import com.pelvonia.sdk.task.RestServiceTask;

/**
 * Task that sets the web password for the token holder; the empty-token check happens in execute,
 * not in the constructor.
 */
public final class UpdateWebPasswordTask extends RestServiceTask<UserServices.UpdateWebPasswordRequest, BaseApiResponse> {
    final String apiToken;
    final String webPassword;

    // ----------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------

    public UpdateWebPasswordTask(String apiToken, String webPassword) {
        this.apiToken = apiToken;
        this.webPassword = webPassword;
    }

    // ----------------------------------------------------------------------------------
    // ABSTRACT METHODS IMPLEMENTATION
    // ----------------------------------------------------------------------------------

    @Override
    public BaseApiResponse execute(UserServices.UpdateWebPasswordRequest request) {
        // Ensure the user is not making a call to a protected API without being registered,
        // by checking if the apiToken is empty or null.
        if (!TextUtils.isEmpty(apiToken)) {
            // webPassword is not checked, so null or empty values go to the service as given.
            return request.updateWebPassword(apiToken, webPassword);
        } else {
            // Unchecked, since execute declares no throws clause.
            throw new UnregisteredUserException();
        }
    }
}
