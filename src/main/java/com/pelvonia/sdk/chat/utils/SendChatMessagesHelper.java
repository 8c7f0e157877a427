package com.pelvonia.sdk.chat.utils;

import android.util.Base64;

import com.pelvonia.sdk.chat.model.message.ChatMessage;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class designed to generate JSON formatted messages to be sent by WebSockets
 */
public final class SendChatMessagesHelper
{

	/** Generates formatted JSON from the param chat message,
	 * @param chatMessages One or more messages to be sent
	 * @return A formatted JSON containing all messages.
	 */
	public static String buildFormattedAndEncodedMessages(ChatMessage[] chatMessages)
	{
		String encodedMessages;
		JSONArray messagesArrayBundle = buildChatMessagesJsonArray(chatMessages);
		String messagesArrayAsString = messagesArrayBundle.toString();
		// NO_WRAP keeps the Base64 text on a single line with no line breaks, so the whole array
		// is sent as one string. An empty input array is still encoded, as "[]".
		encodedMessages = Base64.encodeToString(messagesArrayAsString.getBytes(), Base64.NO_WRAP);

		return encodedMessages;
	}

	/**
	 * Generates a JSONArray with all of the message info.
	 * @param chatMessages One or more messages
	 * @return A formatted JSONArray containing all messages.
	 */
	private static JSONArray buildChatMessagesJsonArray(ChatMessage[] chatMessages)
	{
		JSONArray messagesArray = new JSONArray();
		for (ChatMessage chatMessage : chatMessages)
		{
			JSONObject message;
			try
			{
				// A message whose JSON cannot be built is left out, so the array can hold fewer
				// entries than the input.
				message = buildChatMessageWithParams(chatMessage);
				messagesArray.put(message);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

		}
		return messagesArray;
	}

	private static JSONObject buildChatMessageWithParams(ChatMessage chatMessage) throws JSONException
	{
		JSONObject message = new JSONObject();
		String chatType;
		// Every chat type other than SINGLE is sent as "groupchat".
		if (chatMessage.getChatType() == ChatMessage.ChatType.SINGLE)
		{
			chatType = "chat";
		} else
		{
			chatType = "groupchat";
		}
		message.put(ChatMessagesRequestParams.CHAT_TYPE, chatType);
		message.put(ChatMessagesRequestParams.TO, chatMessage.getChatJid());
		message.put(ChatMessagesRequestParams.BODY, chatMessage.getData());

		return message;
	}

	/**
	 * Method to generate the id to assign to the chat message that has to be sent. It will be
	 * correlative, and based on the current time.
	 *
	 * @param chatJID the chat id of the user that the current user is sending the message
	 * @return a correlative id to assign the chat message
	 */
	public static String generateMessageId(String chatJID)
	{
		// The id has the form "<millis>_<nodeJid>". Two ids built in the same millisecond for the
		// same chat are equal.
		String currentTimeInMillis = "" + Calendar.getInstance().getTimeInMillis();
		return currentTimeInMillis + "_" + RtcUtils.nodeJid(chatJID);
	}

	private static final class ChatMessagesRequestParams
	{
		private static final String CHAT_TYPE = "chat_type";
		private static final String TO = "to";
		private static final String BODY = "body";
	}
}
