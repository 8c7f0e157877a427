/*
 * Push event carrying only a URL; the superclass's first argument is always null.
 */
package com.pelvonia.sdk.chat.gcm.push;

import com.pelvonia.sdk.gcm.push.GCMPush;

public class GCMPushEvent extends GCMPush {

    protected GCMPushEvent(final String url) {
        super(null, url);
    }
}
