/*
 * Wraps the UserData of a user reply on top of BaseApiResponse's error handling.
 */
package com.pelvonia.sdk.chat.restclient.bean;

import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

/**
 * Answer to registering, updating or showing a user. userData is read from the user_data key, whose
 * keys follow UserData's fields (jid, api_token, avatar_picture, ...).
 */
public class UserDataResponse extends BaseApiResponse {

	/**
	 * Null when the reply has no user_data object.
	 */
	private UserData userData;

	public UserData getUserData() {
		return userData;
	}

	public void setUserData(UserData userData) {
		this.userData = userData;
	}

}
