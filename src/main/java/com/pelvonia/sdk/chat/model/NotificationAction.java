/*
 * Defines three constants, RECEIVE, OPEN and SHARE, naming notification actions.
 */
package com.pelvonia.sdk.chat.model;

public enum NotificationAction {
    RECEIVE, OPEN, SHARE
}
