/*
 * Push holding only a URL; the superclass's first argument is null.
 */
package com.pelvonia.sdk.gcm.push;

public class GCMPushPushDelivery extends GCMPush {
    protected GCMPushPushDelivery(String url) {
        super(null, url);
    }
}
