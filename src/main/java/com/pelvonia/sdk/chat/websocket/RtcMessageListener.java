package com.pelvonia.sdk.chat.websocket;

import com.pelvonia.sdk.chat.model.message.ChatMessage;

/** Interface to observe messages in chat */
public interface RtcMessageListener
{
	/** Callback that will be called when a message has been received.
	 *
	 * @param receivedMessage the message received.
	 */
	void onMessageReceived(ChatMessage receivedMessage);
}
