/*
 * ServerErrorRestException subtype for internal server errors, passing its Retrofit error up
 * unchanged.
 */
package com.pelvonia.sdk.restclient.exceptions.servererror;

import retrofit.RetrofitError;

public class InternalServerErrorRestException extends ServerErrorRestException {

	public InternalServerErrorRestException(RetrofitError error) {
		super(error);
	}

}
