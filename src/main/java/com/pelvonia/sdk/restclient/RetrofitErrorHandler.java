package com.pelvonia.sdk.restclient;

import com.pelvonia.sdk.restclient.exceptions.RestException;
import com.pelvonia.sdk.restclient.exceptions.clienterror.BadRequestRestException;
import com.pelvonia.sdk.restclient.exceptions.clienterror.ClientErrorRestException;
import com.pelvonia.sdk.restclient.exceptions.clienterror.ForbidenRestException;
import com.pelvonia.sdk.restclient.exceptions.clienterror.NotFoundRestException;
import com.pelvonia.sdk.restclient.exceptions.clienterror.UnauthorizedRestException;
import com.pelvonia.sdk.restclient.exceptions.servererror.InternalServerErrorRestException;
import com.pelvonia.sdk.restclient.exceptions.servererror.ServerErrorRestException;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

/**
 * This class handles every error response received by retrofit endpoints.
 */
public class RetrofitErrorHandler implements ErrorHandler
{
	/**
	 * Whatever this returns is the exception the Retrofit call throws to its caller.
	 */
	@Override
	public Throwable handleError(RetrofitError cause) {
		// At case network fails, response is null and cannot be handled so a default RestException
		// is returned.
		if(cause.getResponse() == null)
		{
			return new RestException(cause);
		}

		return determineResponseClass(cause);
	}

	/**
	 * Determines which type of ClientErrorRestException or ServerErrorRestException is correct
	 *
	 * @param cause base retrofit error
	 * @return a Throwable object
	 */
	private Throwable determineResponseClass(RetrofitError cause)
	{
		// Integer division groups codes by class, e.g. 404 / 100 = 4 and 503 / 100 = 5. Other
		// classes, such as 3xx, get a plain RestException.
		switch(cause.getResponse().getStatus() / 100)
		{
			case 4:
				return check400Errors(cause);
			case 5:
				return check500Errors(cause);
			default:
				return new RestException(cause);
		}
	}

	/**
	 * Determines which type of ClientErrorRestException is correct
	 *
	 * @param cause base retrofit error
	 * @return a ClientErrorRestException
	 */
	private Throwable check400Errors(RetrofitError cause)
	{
		int statusCode = cause.getResponse().getStatus();

		// Unlisted 4xx codes, e.g. 409 or 422, fall back to the generic ClientErrorRestException.
		switch(statusCode)
		{
			case 400:
				return new BadRequestRestException(cause);
			case 401:
				return new UnauthorizedRestException(cause);
			case 403:
				return new ForbidenRestException(cause);
			case 404:
				return new NotFoundRestException(cause);
			default:
				return new ClientErrorRestException(cause);
		}
	}

	/**
	 * Determines which type of ServerErrorRestException is correct
	 *
	 * @param cause base retrofit error
	 * @return a ServerErrorRestException
	 */
	private Throwable check500Errors(RetrofitError cause)
	{
		int statusCode = cause.getResponse().getStatus();

		// Only 500 has its own type. Codes such as 502 or 503 become ServerErrorRestException.
		switch(statusCode)
		{
			case 500:
				return new InternalServerErrorRestException(cause);
			default:
				return new ServerErrorRestException(cause);
		}
	}
}
