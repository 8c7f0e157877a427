/*
 * Wraps removal of a GCM registration id as a RestServiceTask: the token and registration id are
 * stored at construction and passed to removeGCMRegistration when execute runs, and its
 * GCMUnregisterResponse is returned unchanged.
 */
package com.pelvonia.sdk.chat.task.rest.user;

import com.pelvonia.sdk.chat.restclient.bean.GCMUnregisterResponse;
import com.pelvonia.sdk.chat.restclient.services.UserServices;
import com.pelvonia.sdk.task.RestServiceTask;

public final class RemoveGCMRegistrationTask extends RestServiceTask<UserServices.RemoveGCMRegistrationRequest, GCMUnregisterResponse> {
    final String apiToken;
    final String gcmRegistrationId;

    // ----------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------

    public RemoveGCMRegistrationTask(String apiToken, String gcmRegistrationId) {
        // The first argument is kept as apiToken and sent first to
        // removeGCMRegistration.
        this.apiToken = apiToken;
        // Stored without a null or empty check, so the value reaches removeGCMRegistration as
        // given.
        this.gcmRegistrationId = gcmRegistrationId;
    }

    // ----------------------------------------------------------------------------------
    // ABSTRACT METHODS IMPLEMENTATION
    // ----------------------------------------------------------------------------------

    @Override
    public GCMUnregisterResponse execute(UserServices.RemoveGCMRegistrationRequest request) throws Exception {
        // This execute declares throws Exception and catches nothing, so anything
        // removeGCMRegistration throws passes straight to the caller of execute.
        return request.removeGCMRegistration(apiToken, gcmRegistrationId);
    }
}
