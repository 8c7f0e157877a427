/*
 * Wraps phone-based registration as a RestServiceTask: the constructor converts every input into a
 * Retrofit TypedString or TypedFile part, and execute passes the seven parts to registerUser in an
 * order that differs from the constructor's, with the password moved from third to sixth. Name,
 * phone and password become null when empty, while the three country fields are always wrapped.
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

public final class UserRegistrationTask extends RestServiceTask<UserServices.RegistrationRequest, UserDataResponse> {
    final TypedString userName;
    final TypedString phoneNumber;
    final TypedString webPassword;
    final TypedString callingCode;
    final TypedString countryCode;
    final TypedString countryName;
    final TypedFile avatar;

    // ----------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------

    public UserRegistrationTask(String userName, String phoneNumber, String webPassword, int callingCode, String countryCode, String countryName, File avatar) {
        // Only the name goes through StringEncoder.encodeStringToUTF8 before wrapping; the other
        // strings are wrapped as given.
        this.userName = !TextUtils.isEmpty(userName) ? new TypedString(StringEncoder.encodeStringToUTF8(userName)) : null;
        this.phoneNumber = !TextUtils.isEmpty(phoneNumber) ? new TypedString(phoneNumber) : null;
        this.webPassword = !TextUtils.isEmpty(webPassword) ? new TypedString(webPassword) : null;
        // An int can never be empty, so this part always exists; for example 44 becomes the text
        // "44".
        this.callingCode = new TypedString(Integer.toString(callingCode));
        // These two fields have no empty check, so an empty countryCode or countryName is still
        // wrapped and sent.
        this.countryCode = new TypedString(countryCode);
        this.countryName = new TypedString(countryName);
        this.avatar = avatar != null ? new TypedFile(mimeTypeOf(avatar), avatar) : null;
    }

    // ----------------------------------------------------------------------------------
    // ABSTRACT METHODS IMPLEMENTATION
    // ----------------------------------------------------------------------------------

    @Override
    public UserDataResponse execute(UserServices.RegistrationRequest request) {
        return request.registerUser(userName, phoneNumber, callingCode, countryCode, countryName, webPassword, avatar);
    }
}
