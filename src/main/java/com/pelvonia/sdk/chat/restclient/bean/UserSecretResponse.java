package com.pelvonia.sdk.chat.restclient.bean;

import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

/**
 * Answer to a secret request. Has no fields of its own; success and error state come from
 * BaseApiResponse.
 */
public class UserSecretResponse extends BaseApiResponse {
}
