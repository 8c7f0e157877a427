package com.pelvonia.sdk.chat.restclient.bean;

/**
 * Answer to a map position upload, with the map image in info's thumbnail. It extends
 * UploadMediaResponse because MessagingQueue reads every upload answer as one.
 */
public class UploadPositionResponse extends UploadMediaResponse {
}
