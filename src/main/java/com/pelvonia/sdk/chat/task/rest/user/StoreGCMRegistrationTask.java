/*
 * Wraps storing a GCM registration id as a RestServiceTask: the constructor captures the token,
 * the registration id and an OS string and adds a fixed OS type, and execute passes all four to
 * storeGCMRegistration in that order.
 */
package com.pelvonia.sdk.chat.task.rest.user;

import com.pelvonia.sdk.chat.restclient.bean.GCMRegistrationResponse;
import com.pelvonia.sdk.chat.restclient.services.UserServices;
import com.pelvonia.sdk.task.RestServiceTask;

public final class StoreGCMRegistrationTask extends RestServiceTask<UserServices.StoreGCMRegistrationRequest, GCMRegistrationResponse> {
    final String apiToken;
    final String gcmRegistrationId;
    /**
     * Not a constructor argument: every instance sends the literal "android".
     */
    final String osType;
    /**
     * Supplied by the caller, sent after osType and not checked here.
     */
    final String osString;

    // ----------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------

    public StoreGCMRegistrationTask(String apiToken, String gcmRegistrationId,String osString) {
        // The first argument is kept as apiToken and sent first to
        // storeGCMRegistration.
        this.apiToken = apiToken;
        this.gcmRegistrationId = gcmRegistrationId;
        this.osType = "android";
        this.osString=osString;
    }

    // ----------------------------------------------------------------------------------
    // ABSTRACT METHODS IMPLEMENTATION
    // ----------------------------------------------------------------------------------

    @Override
    public GCMRegistrationResponse execute(UserServices.StoreGCMRegistrationRequest request) {
        return request.storeGCMRegistration(apiToken, gcmRegistrationId, osType,osString);
    }
}
