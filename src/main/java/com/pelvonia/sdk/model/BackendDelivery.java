package com.pelvonia.sdk.model;

/**
 * A delivery sent by the back end without a campaign; it is notified but not stored.
 */
public class BackendDelivery extends PushDelivery {
}
