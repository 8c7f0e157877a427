/*
 * Base for client error exceptions; every subclass in this package passes its Retrofit error
 * straight to RestException.
 */
package com.pelvonia.sdk.restclient.exceptions.clienterror;

import com.pelvonia.sdk.restclient.exceptions.RestException;

import retrofit.RetrofitError;

public class ClientErrorRestException extends RestException{

	public ClientErrorRestException(RetrofitError error) {
		super(error);
	}

	
}
