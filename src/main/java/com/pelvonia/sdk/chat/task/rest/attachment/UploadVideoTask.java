/*
 * Uploads a video file with an API token, wrapping both as Retrofit multipart values at
 * construction; execute throws UnregisteredUserException instead of calling uploadVideo when no
 * token is present.
 */
package com.pelvonia.sdk.chat.task.rest.attachment;

import android.text.TextUtils;

import com.pelvonia.sdk.chat.exception.UnregisteredUserException;
import com.pelvonia.sdk.chat.restclient.bean.UploadMediaResponse;
import com.pelvonia.sdk.chat.restclient.services.AttachmentServices;
import com.pelvonia.sdk.task.RestServiceTask;

import java.io.File;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public final class UploadVideoTask extends RestServiceTask<AttachmentServices.UploadVideoRequest, UploadMediaResponse> {

    final TypedFile videoFile;
    final TypedString apiToken;

    public UploadVideoTask(String apiToken, File videoFile){
        // A null or empty token becomes null so that execute can reject it before any request.
        this.apiToken = !TextUtils.isEmpty(apiToken) ? new TypedString(apiToken) : null ;
        // A null file is kept as null rather than wrapped.
        this.videoFile = videoFile != null ? new TypedFile(mimeTypeOf(videoFile),videoFile) : null;
    }

    @Override
    public UploadMediaResponse execute(AttachmentServices.UploadVideoRequest api) {
        if (apiToken == null) {
            throw new UnregisteredUserException();
        }
        return api.uploadVideo(apiToken, videoFile);
    }
}
