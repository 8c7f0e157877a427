/*
 * ClientErrorRestException subtype for not-found failures, passing its Retrofit error up
 * unchanged.
 */
package com.pelvonia.sdk.restclient.exceptions.clienterror;

import retrofit.RetrofitError;

public class NotFoundRestException extends ClientErrorRestException {

	public NotFoundRestException(RetrofitError error) {
		super(error);
		
	}

}
