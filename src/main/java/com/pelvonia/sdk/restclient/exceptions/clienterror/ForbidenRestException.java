/*
 * ClientErrorRestException subtype that only passes its Retrofit error to the parent.
 */
package com.pelvonia.sdk.restclient.exceptions.clienterror;

import retrofit.RetrofitError;

public class ForbidenRestException extends ClientErrorRestException {

	public ForbidenRestException(RetrofitError error) {
		super(error);
	}

}
