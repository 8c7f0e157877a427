/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelvonia.sdk.chat.gcm;

public class asd {
}
