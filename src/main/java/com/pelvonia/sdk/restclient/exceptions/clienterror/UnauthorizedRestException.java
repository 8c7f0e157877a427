/*
 * ClientErrorRestException subtype for unauthorized requests, passing its Retrofit error up
 * unchanged.
 */
package com.pelvonia.sdk.restclient.exceptions.clienterror;

import retrofit.RetrofitError;

public class UnauthorizedRestException extends ClientErrorRestException {

	public UnauthorizedRestException(RetrofitError error) {
		super(error);
	}

}
