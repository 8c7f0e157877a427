/*
 * Receives campaign pushes, each carrying a URL, built by a factory from push extras.
 */
package com.pelvonia.sdk.gcm.listener;

import android.os.Bundle;

import com.pelvonia.sdk.gcm.push.GCMPushPushDelivery;

public interface GCMCampaignListener extends GCMListener<GCMPushPushDelivery> {
    public void onGCMPush(GCMPushPushDelivery push, Bundle extras);
}
