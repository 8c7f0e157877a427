/*
 * Base for server error exceptions; RestException takes the message and cause from the Retrofit
 * error.
 */
package com.pelvonia.sdk.restclient.exceptions.servererror;

import com.pelvonia.sdk.restclient.exceptions.RestException;

import retrofit.RetrofitError;

public class ServerErrorRestException extends RestException {

	public ServerErrorRestException(RetrofitError error) {
		super(error);
	}
	
}
