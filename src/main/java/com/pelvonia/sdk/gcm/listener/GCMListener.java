/*
 * Callback receiving a typed push plus the extras Bundle it came from.
 */
package com.pelvonia.sdk.gcm.listener;

import android.os.Bundle;

import com.pelvonia.sdk.gcm.push.GCMPush;

public interface GCMListener<T extends GCMPush> {
    public void onGCMPush(T push, Bundle extras);
}
