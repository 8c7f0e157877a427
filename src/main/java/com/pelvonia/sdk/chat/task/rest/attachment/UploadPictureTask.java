/*
 * Uploads a picture file with an API token as Retrofit multipart values. The constructor wraps the
 * token in a TypedString and the file in a TypedFile, and execute refuses to call the service when
 * no token was given.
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

public final class UploadPictureTask extends RestServiceTask<AttachmentServices.UploadPictureRequest, UploadMediaResponse> {

    final TypedFile pictureFile;
    final TypedString apiToken;

    public UploadPictureTask(String apiToken, File pictureFile){
        // A null or empty token is stored as null, which execute treats as an unregistered user.
        this.apiToken = !TextUtils.isEmpty(apiToken) ? new TypedString(apiToken) : null ;
        // The MIME type comes from mimeTypeOf; a null file stays null and is passed through.
        if (pictureFile != null)
            this.pictureFile = new TypedFile(mimeTypeOf(pictureFile),pictureFile);
        else
            this.pictureFile = null;
    }

    @Override
    public UploadMediaResponse execute(AttachmentServices.UploadPictureRequest api) {
        if (apiToken == null) {
            throw new UnregisteredUserException();
        }
        return api.uploadPicture(apiToken, pictureFile);
    }
}
