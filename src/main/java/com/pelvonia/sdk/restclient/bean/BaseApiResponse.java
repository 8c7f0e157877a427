/*
 * Decides whether a reply succeeded from its errors list alone.
 */
package com.pelvonia.sdk.restclient.bean;

import android.text.TextUtils;

import com.pelvonia.sdk.utils.task.TaskResponse;

import java.util.List;

/**
 * Base of every API reply: successful unless the body lists errors.
 */
public class BaseApiResponse extends TaskResponse {

	private String message;
	private List<String> errors;

	@Override
	public boolean isSuccessful() {
		// A null list, when the key is absent, and an empty list both mean success.
		return errors == null || errors.isEmpty();
	}

	@Override
	public boolean hasErrors() {
		return !isSuccessful();
	}

	/**
	 * The listed errors when there are any, else the reply's message.
	 */
	public String getMessage() {
		// Errors ["a", "b"] give "a, b"; with no errors, message is returned and may be null.
		return hasErrors() ? TextUtils.join(", ", errors) : message;
	}
}
