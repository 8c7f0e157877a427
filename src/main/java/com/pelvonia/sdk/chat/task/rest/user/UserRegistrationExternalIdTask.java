/*
 * Wraps registration by external id as a RestServiceTask: the constructor turns each non-empty
 * string into a Retrofit TypedString and the avatar into a TypedFile, storing null for anything
 * empty or absent, and execute hands these parts to registerUser together with a fixed true flag.
 * Only the name is re-encoded through StringEncoder before it is wrapped.
 */
package com.pelvonia.sdk.chat.task.rest.user;

import android.text.TextUtils;

import com.pelvonia.sdk.chat.restclient.bean.UserDataResponse;
import com.pelvonia.sdk.chat.restclient.services.UserServices;
import com.pelvonia.sdk.task.RestServiceTask;
import com.pelvonia.sdk.utils.StringEncoder;

import java.io.File;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Unlike the other tasks here, the class is not final, so it can be subclassed.
 */
public class UserRegistrationExternalIdTask extends RestServiceTask<UserServices.RegistrationRequestWithExternalID, UserDataResponse> {
    final TypedString userName;
    final TypedString externalId;
    final TypedString password;
    final TypedString custom;
    final TypedFile avatar;

    // ----------------------------------------------------------------------------------
    // CONSTRUCTORS
    // ----------------------------------------------------------------------------------

    public UserRegistrationExternalIdTask(String userName, String externalId, String webPassword) {
        // The short form sends no avatar and no custom part.
        this(userName, externalId, webPassword, null, null);
    }

    public UserRegistrationExternalIdTask(String userName, String externalId, String webPassword, File avatar, String custom) {
        this.userName = !TextUtils.isEmpty(userName) ? new TypedString(StringEncoder.encodeStringToUTF8(userName)) : null;
        this.externalId = !TextUtils.isEmpty(externalId) ? new TypedString(externalId) : null;
        this.password = !TextUtils.isEmpty(webPassword) ? new TypedString(webPassword) : null;
        this.avatar = avatar != null ? new TypedFile(mimeTypeOf(avatar), avatar) : null;
        this.custom = !TextUtils.isEmpty(custom) ? new TypedString(custom) : null;
    }

    // ----------------------------------------------------------------------------------
    // ABSTRACT METHODS IMPLEMENTATION
    // ----------------------------------------------------------------------------------

    @Override
    public UserDataResponse execute(UserServices.RegistrationRequestWithExternalID request) throws Exception {
        // The literal true is always the second argument; the name and every other part pass
        // through as stored, nulls included.
        return request.registerUser(userName, true, externalId, password, avatar, custom);
    }
}
