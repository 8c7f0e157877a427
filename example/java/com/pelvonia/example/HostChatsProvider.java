/*
 * ChatsProvider.onCreate hands this authority to ChatsContract, so the chat URIs use the host's
 * value.
 */
package com.pelvonia.example;

import com.pelvonia.sdk.chat.provider.ChatsProvider;

/**
 * The host's ChatsProvider, registered in the host's manifest under its authority.
 */
public class HostChatsProvider extends ChatsProvider {

	@Override
	protected String getAuthority() {
		return "com.pelvonia.example.chats";
	}
}
