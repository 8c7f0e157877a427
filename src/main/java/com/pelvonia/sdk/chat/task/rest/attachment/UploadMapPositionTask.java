/*
 * Wraps one call that sends a latitude/longitude pair and an API token through
 * UploadMapPositionRequest; the values are fixed at construction and execute passes them
 * unchanged, returning the service's UploadPositionResponse.
 */
package com.pelvonia.sdk.chat.task.rest.attachment;

import com.pelvonia.sdk.chat.restclient.bean.UploadPositionResponse;
import com.pelvonia.sdk.chat.restclient.services.AttachmentServices;
import com.pelvonia.sdk.task.RestServiceTask;

public final class UploadMapPositionTask extends RestServiceTask<AttachmentServices.UploadMapPositionRequest, UploadPositionResponse> {

    final String apiToken;
    final double lat;
    final double lng;

    public UploadMapPositionTask(String apiToken, double lat, double lng){
        this.apiToken = apiToken;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Neither the token nor the coordinates are checked here; any range checks happen on the
     * service side.
     */
    @Override
    public UploadPositionResponse execute(AttachmentServices.UploadMapPositionRequest api) {
        return api.uploadMapPosition(apiToken, lat, lng);
    }
}
