/*
 * Retrofit declarations for account and device endpoints under /v1/user. They cover requesting a
 * secret by phone, registering by phone or by external id, updating the profile, showing a user,
 * storing and removing a GCM registration id, rebuilding contacts and changing the web password.
 * Calls that may upload an avatar are multipart, and the rest are form-encoded. Every call except
 * request-secret and register carries the api_token.
 */
package com.pelvonia.sdk.chat.restclient.services;

import com.pelvonia.sdk.chat.restclient.bean.ContactListResponse;
import com.pelvonia.sdk.chat.restclient.bean.GCMRegistrationResponse;
import com.pelvonia.sdk.chat.restclient.bean.GCMUnregisterResponse;
import com.pelvonia.sdk.chat.restclient.bean.UserDataResponse;
import com.pelvonia.sdk.chat.restclient.bean.UserSecretResponse;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class UserServices {
    private static final String USERS_PATH = "/v1/user";


    /**
     * calling_code is an int, so 44 is sent as the text 44, while the phone number stays a string
     * and keeps any leading zeros.
     */
    public interface SecretRequest {
        @FormUrlEncoded
        @POST(USERS_PATH + "/request-secret")
        UserSecretResponse requestSecret(
                @Field("phone_number") String phoneNumber,
                @Field("calling_code") int callingCode);
    }


    /**
     * Each value is a TypedString because multipart parts need a type; calling_code travels as
     * text here, though requestSecret takes it as an int.
     */
    public interface RegistrationRequest {
        @Multipart
        @POST(USERS_PATH + "/register")
        UserDataResponse registerUser(
                @Part("name") TypedString name,
                @Part("phone_number") TypedString phoneNumber,
                @Part("calling_code") TypedString callingCode,
                @Part("country_code") TypedString countryCode,
                @Part("country_name") TypedString countryName,
                @Part("web_password") TypedString webPassword,
                @Part("avatar") TypedFile avatar);
    }


    /**
     * Posts to the same /register path as RegistrationRequest. It identifies the user by
     * external_id instead of phone number and calling code, and adds a custom text part.
     */
    public interface RegistrationRequestWithExternalID {
        @Multipart
        @POST(USERS_PATH + "/register")
        UserDataResponse registerUser(
                @Part("name") TypedString name,
                @Part("external_registration") Boolean externalRegistration,
                @Part("external_id") TypedString externalId,
                @Part("web_password") TypedString webPassword,
                @Part("avatar") TypedFile avatar,
                @Part("custom") TypedString customData);
    }


    /**
     * Multipart so a new avatar file can go with the name; the token is a text part here rather
     * than a form field.
     */
    public interface ProfileUpdateRequest {
        @Multipart
        @POST(USERS_PATH + "/update")
        UserDataResponse updateProfile(
                @Part("api_token") TypedString apiToken,
                @Part("name") TypedString name,
                @Part("avatar") TypedFile avatar);
    }


    public interface ShowUserDataRequest {
        @FormUrlEncoded
        @POST(USERS_PATH + "/show")
        UserDataResponse showUser(
                @Field("api_token") String apiToken,
                @Field("jid") String jid);
    }


    public interface StoreGCMRegistrationRequest {
        /**
         * The os_type and os_string fields are filled from the parameters named osType and
         * osString.
         */
        @FormUrlEncoded
        @POST(USERS_PATH + "/store_registration_id")
        GCMRegistrationResponse storeGCMRegistration(
                @Field("api_token") String apiToken,
                @Field("registration_id") String regId,
                @Field("os_type") String osType,
                @Field("os_string") String osString);
    }


    /**
     * The response returns a list of registration ids through GCMUnregisterResponse, whereas
     * storing returns a GCMRegistrationResponse.
     */
    public interface RemoveGCMRegistrationRequest {
        @FormUrlEncoded
        @POST(USERS_PATH + "/remove_registration_id")
        GCMUnregisterResponse removeGCMRegistration(
                @Field("api_token") String apiToken,
                @Field("registration_id") String regId);
    }


    /**
     * contacts is a single string built by the caller, and full_list is sent as true or false. The
     * reply is split into new, current and deleted friends by ContactListResponse.
     */
    public interface ContactsRequest {
        @FormUrlEncoded
        @POST(USERS_PATH + "/rebuild_contacts")
        ContactListResponse rebuildContacts(
                @Field("api_token") String apiToken,
                @Field("contacts") String contacts,
                @Field("full_list") boolean fullList);

    }


    /**
     * Sends web_password as a form field next to the token, while registration sends it as a
     * multipart text part.
     */
    public interface UpdateWebPasswordRequest {
        @FormUrlEncoded
        @POST(USERS_PATH + "/update_web_password")
        BaseApiResponse updateWebPassword(
                @Field("api_token") String apiToken,
                @Field("web_password") String webPassword);

    }

}
