/*
 * Wraps a Retrofit error as a checked exception, taking its message, keeping it as the cause, and
 * returning it from getError.
 */
package com.pelvonia.sdk.restclient.exceptions;

import retrofit.RetrofitError;

public class RestException extends Exception {
	
	RetrofitError retrofitError;
	
	public RestException(RetrofitError error) {
		super(error.getMessage(), error);
		this.retrofitError = error;
	}
	
	public RetrofitError getError() {
		return this.retrofitError;
	}

}
