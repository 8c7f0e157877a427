/*
 * Retrofit declarations for the upload endpoints under /v1/attachments, each returning its parsed
 * response synchronously on the calling thread. Video and photo uploads are multipart: the token
 * goes as a text part and the file as a binary part. A map position is sent form-encoded as lat
 * and lng numbers.
 */
package com.pelvonia.sdk.chat.restclient.services;

import com.pelvonia.sdk.chat.restclient.bean.UploadMediaResponse;
import com.pelvonia.sdk.chat.restclient.bean.UploadPositionResponse;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class AttachmentServices {
    private static final String ATTACHMENTS_PATH = "/v1/attachments";

    public interface UploadVideoRequest {
        /**
         * Multipart is needed because a TypedFile carries the file body with its own MIME type,
         * which a form-encoded body cannot hold.
         */
        @Multipart
        @POST(ATTACHMENTS_PATH + "/upload-video")
        UploadMediaResponse uploadVideo(
                @Part("api_token") TypedString apiToken,
                @Part("video") TypedFile video);
    }

    public interface UploadPictureRequest {
        @Multipart
        @POST(ATTACHMENTS_PATH + "/upload-photo")
        UploadMediaResponse uploadPicture(
                @Part("api_token") TypedString apiToken,
                @Part("photo") TypedFile photo);
    }

    public interface UploadMapPositionRequest {
        /**
         * The doubles become their Java string form in the body, so 52.5 is sent as lat=52.5.
         */
        @FormUrlEncoded
        @POST(ATTACHMENTS_PATH + "/upload-map")
        UploadPositionResponse uploadMapPosition(
                @Field("api_token") String apiToken,
                @Field("lat") double latitude,
                @Field("lng") double longitude);
    }
}
