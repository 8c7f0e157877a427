/*
 * Response for device metrics posts, adding nothing to BaseApiResponse.
 */
package com.pelvonia.sdk.restclient.bean;

public class MetricResponse extends BaseApiResponse {
}
