/*
 * Ties the SDK's users provider to the host app by returning the authority it is served under.
 */
package com.pelvonia.example;

import com.pelvonia.sdk.chat.provider.UsersProvider;

/**
 * The host's UsersProvider, registered in the host's manifest under its authority.
 */
public class HostUsersProvider extends UsersProvider {

	@Override
	protected String getAuthority() {
		return "com.pelvonia.example.users";
	}
}
