/*
 * Wraps a secret request as a RestServiceTask that needs no token: a phone number and a numeric
 * calling code are stored at construction and passed to requestSecret when execute runs, its
 * UserSecretResponse returned unchanged.
 */
package com.pelvonia.sdk.chat.task.rest.user;

import com.pelvonia.sdk.chat.restclient.bean.UserSecretResponse;
import com.pelvonia.sdk.chat.restclient.services.UserServices;
import com.pelvonia.sdk.task.RestServiceTask;

public final class RequestUserSecretTask extends RestServiceTask<UserServices.SecretRequest, UserSecretResponse> {
    final String phoneNumber;
    /**
     * Kept as an int, unlike UserRegistrationTask, which turns its calling code into text;
     * requestSecret receives the number itself.
     */
    final int callingCode;

    // ----------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------

    public RequestUserSecretTask(String accountPhone, int accountCCode) {
        this.phoneNumber = accountPhone;
        this.callingCode = accountCCode;
    }

    // ----------------------------------------------------------------------------------
    // ABSTRACT METHODS IMPLEMENTATION
    // ----------------------------------------------------------------------------------

    @Override
    public UserSecretResponse execute(UserServices.SecretRequest request) {
        return request.requestSecret(phoneNumber, callingCode);
    }
}
