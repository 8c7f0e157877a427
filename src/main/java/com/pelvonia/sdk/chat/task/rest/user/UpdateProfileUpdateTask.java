/*
 * Wraps a profile update as a RestServiceTask: the constructor converts the token and name to
 * Retrofit TypedString parts and the avatar to a TypedFile, leaving null for any that is empty or
 * absent, and execute calls updateProfile only when a token part exists, otherwise throwing
 * UnregisteredUserException.
 */
package com.pelvonia.sdk.chat.task.rest.user;

import android.text.TextUtils;

import com.pelvonia.sdk.chat.exception.UnregisteredUserException;
import com.pelvonia.sdk.chat.restclient.bean.UserDataResponse;
import com.pelvonia.sdk.chat.restclient.services.UserServices;
import com.pelvonia.sdk.task.RestServiceTask;

import java.io.File;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public final class UpdateProfileUpdateTask extends RestServiceTask<UserServices.ProfileUpdateRequest, UserDataResponse> {
    final TypedString userName;
    final TypedString apiToken;
    final TypedFile avatar;

    // ----------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------

    public UpdateProfileUpdateTask(String apiToken, String userName, File avatar) {
        // Null and "" both become null here, and that null is what execute tests to treat the user
        // as unregistered.
        this.apiToken = !TextUtils.isEmpty(apiToken) ? new TypedString(apiToken) : null;
        this.userName = !TextUtils.isEmpty(userName) ? new TypedString(userName) : null;
        this.avatar = avatar != null ? new TypedFile(mimeTypeOf(avatar), avatar) : null;
    }

    // ----------------------------------------------------------------------------------
    // ABSTRACT METHODS IMPLEMENTATION
    // ----------------------------------------------------------------------------------

    @Override
    public UserDataResponse execute(UserServices.ProfileUpdateRequest request) {
        if (apiToken != null) {
            // userName and avatar may be null here; only the token is required, so an update can
            // carry just a name, just an avatar, or neither.
            return request.updateProfile(apiToken, userName, avatar);
        } else {
            throw new UnregisteredUserException();
        }
    }
}
