package com.pelvonia.sdk.chat.restclient.bean;

import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

/**
 * Answer to storing a GCM registration id. Has no fields of its own; success and error state come
 * from BaseApiResponse.
 */
public class GCMRegistrationResponse extends BaseApiResponse {
}
