/*
 * Turns chat messages from three sources into ChatMessage subclasses: database rows,
 * received-message entries of the chat history API, and incoming Events. Each entry point picks a
 * subclass from a type value and fills the type-specific fields. A shared step, with one overload
 * for cursors and one for events, then fills ids, JIDs, direction, delivery status and dates. For
 * cursors the type is a ChatMessage.ContentType name and the payload is a JSON body. For API
 * messages and events the type is one of the lowercase MessageTypes strings, and an unknown string
 * gives null.
 */
package com.pelvonia.sdk.chat.model.factory;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelvonia.sdk.Constants;
import com.pelvonia.sdk.chat.model.Event;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.model.message.ContactVCardChatMessage;
import com.pelvonia.sdk.chat.model.message.CustomChatMessage;
import com.pelvonia.sdk.chat.model.message.LocationChatMessage;
import com.pelvonia.sdk.chat.model.message.MediaChatMessage;
import com.pelvonia.sdk.chat.model.message.PictureChatMessage;
import com.pelvonia.sdk.chat.model.message.TextChatMessage;
import com.pelvonia.sdk.chat.model.message.VideoChatMessage;
import com.pelvonia.sdk.chat.restclient.bean.ChatHistoryResponse;
import com.pelvonia.sdk.utils.PushLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates ChatMessages from db cursors, API responses and events.
 */
public final class ChatMessageFactory {

	/**
	 * These are the type strings carried by API messages and events. They are compared with
	 * equals, so case must match exactly.
	 */
	private static class MessageTypes {
		private static final String TEXT = "text";
		private static final String PICTURE = "picture";
		private static final String LOCATION = "location";
		private static final String VIDEO = "video";
		private static final String CONTACT = "contact";
		private static final String CUSTOM = "custom";
	}

	/**
	 * An empty or null type column gives null, while any other name outside ContentType makes
	 * valueOf throw. The unchecked cast to T only holds if the caller expects the matching
	 * subclass; otherwise a ClassCastException surfaces at the call site.
	 */
	public synchronized static <T extends ChatMessage> T createFromCursor(Cursor cursor) {
		if (TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("message_type"))))
			return null;

		ChatMessage.ContentType contentType = ChatMessage.ContentType.valueOf(cursor.getString(cursor
				.getColumnIndex("message_type")));

		String data = cursor.getString(cursor.getColumnIndex("message_body"));
		JSONObject dataJson = null;
		// If the body is not valid JSON or has no "data" object, dataJson stays null. The
		// type-specific helpers then set nothing, but the message is still returned with its
		// common fields.
		try {
			JSONObject jsonObj = new JSONObject(data);
			dataJson = jsonObj.getJSONObject("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (ChatMessage.ContentType.TEXT.equals(contentType)) {
			TextChatMessage message = new TextChatMessage();
			addTextMessageFields(message, dataJson);
			return (T) addGenericMessageFields(cursor, message);
		} else if (ChatMessage.ContentType.PICTURE.equals(contentType)) {
			PictureChatMessage message = new PictureChatMessage();
			// Picture and video rows also read the local path and remote URL columns.
			// addMediaMessageFields runs afterwards and replaces the content URL with the JSON
			// "url" when it is present.
			message.setLocalContentPath(cursor.getString(cursor
					.getColumnIndex("message_image_path")));
			message.setContentUrl(cursor.getString(cursor
					.getColumnIndex("message_remote_url")));
			addMediaMessageFields(message, dataJson);
			return (T) addGenericMessageFields(cursor, message);
		} else if (ChatMessage.ContentType.VIDEO.equals(contentType)) {
			VideoChatMessage message = new VideoChatMessage();
			message.setLocalContentPath(cursor.getString(cursor
					.getColumnIndex("message_image_path")));
			message.setContentUrl(cursor.getString(cursor
					.getColumnIndex("message_remote_url")));
			addMediaMessageFields(message, dataJson);
			return (T) addGenericMessageFields(cursor, message);
		} else if (ChatMessage.ContentType.CONTACT.equals(contentType)) {
			ContactVCardChatMessage message = new ContactVCardChatMessage();
			addContactMessageFields(message, dataJson);
			return (T) addGenericMessageFields(cursor, message);
		} else if (ChatMessage.ContentType.LOCATION.equals(contentType)) {
			LocationChatMessage message = new LocationChatMessage();
			addLocationMessageFields(message, dataJson);
			return (T) addGenericMessageFields(cursor, message);
		} else if (ChatMessage.ContentType.CUSTOM.equals(contentType)) {
			CustomChatMessage message = new CustomChatMessage();
			addCustomMessageFields(message, dataJson);
			return (T) addGenericMessageFields(cursor, message);
		}
		return null;
	}

	private static void addTextMessageFields(TextChatMessage message, JSONObject data) {
		if (hasJsonData(data))
			try {
				message.setText(data.getString("text"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Reads the columns that every stored message shares. Each enum column must hold an exact
	 * constant name; otherwise valueOf throws before the try below and no message is returned.
	 */
	private static <T extends ChatMessage> T addGenericMessageFields(Cursor cursor, T message) {
		message.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		// The read flag is stored as an integer: 1 means true and any other value means false.
		message.setReaded(cursor.getInt(cursor.getColumnIndex("message_readed")) == 1);
		message.setMessageId(cursor.getString(cursor.getColumnIndex("message_id")));
		message.setChatJid(cursor.getString(cursor.getColumnIndex("message_chat_jid")));
		message.setChatType(ChatMessage.ChatType.valueOf(cursor.getString(cursor
				.getColumnIndex("message_chat_type"))));
		message.setFromJid(cursor.getString(cursor.getColumnIndex("message_from_jid")));
		message.setDirection(ChatMessage.Direction.valueOf(cursor
				.getString(cursor.getColumnIndex("message_direction"))));
		message.setMessageId(cursor.getString(cursor.getColumnIndex("message_id")));
		message.setDeliveryStatus(ChatMessage.DeliveryStatus.valueOf(cursor.getString(cursor
				.getColumnIndex("message_delivery_status"))));

		Date date;
		// The sent date is parsed first, and if that fails the delivered date is never tried. If
		// only the delivered date fails, the sent date is kept.
		try {
			date = Constants.DateAndTime.ISO8061_DATE_FORMAT.parse(cursor.getString(cursor
					.getColumnIndex("message_sent_date")));
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.setTime(date);
			message.setSentDate(calendar.getTime());
			date = Constants.DateAndTime.ISO8061_DATE_FORMAT.parse(cursor.getString(cursor
					.getColumnIndex("message_delivered_date")));
			calendar.setTime(date);
			message.setDeliveredDate(calendar.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			// The return in finally discards any exception from the try, so date problems never
			// stop the message from being returned.
			return message;
		}
	}

	/**
	 * Example JSON object:<br>
	 * <br>
	 * <code>{ "title": "IM Message",<br>
	 * "description": "Message",<br>
	 * "data": { "url": "http://uploads.example/1126_1.jpg",<br>
	 * "thumbnail": "http://uploads.example/t_1126_1.jpg" }</code> }
	 * 
	 * @param message
	 * @param data
	 */
	private static void addMediaMessageFields(MediaChatMessage message, JSONObject data) {
		// getString throws on a missing key. A body without "thumbnail" therefore also skips
		// "url", leaving any content URL taken from the cursor.
		if (hasJsonData(data))
			try {
				message.setThumbnailUrl(data.getString("thumbnail"));
				message.setContentUrl(data.getString("url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Example JSON object:<br>
	 * <br>
	 * <code>{ "title": "IM Message",<br>
	 * "description": "Contact",<br>
	 * "data": { "vcard": "TWe+0S4/fWk8P2smJF5OPy4+...",<br>
	 * "name": "Someone" }<br>
	 * }</code>
	 * 
	 * @param message
	 * @param data
	 */
	private static void addContactMessageFields(ContactVCardChatMessage message, JSONObject data) {
		if (hasJsonData(data))
			try {
				message.setName(data.getString("name"));
				message.setVCard(data.getString("vcard"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Example JSON object:<br>
	 * <br>
	 * <code>{ "title": "IM Message",<br>
	 * "description": "Location",<br>
	 * "data": { "thumbnail": "http://maps.googleapis.com/maps/api/staticmap?...",<br>
	 * "position": { "lat": 12.345, "lng": 67.890 } } }</code>
	 * 
	 * @param message
	 * @param data
	 */
	private static void addLocationMessageFields(LocationChatMessage message, JSONObject data) {
		// setLocation is reached only when "thumbnail" and a nested "position" with numeric "lat"
		// and "lng" are all present. A missing key leaves the location unset.
		if (hasJsonData(data))
			try {
				message.setThumbnailUrl(data.getString("thumbnail"));
				JSONObject position = data.getJSONObject("position");
				double lat = position.getDouble("lat");
				double lng = position.getDouble("lng");
				message.setLocation(lat, lng);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Example CUSTOM JSON object:<br>
	 * <br>
	 * <code>{ <br>
	 * "description": "check out our latest videos",<br>
	 *  "sharing_url": "http:\/\/www.example",<br>
	 * "thumbnail_url": "http:\/\/cdn.example/resource/icons/icon.png",<br>
	 * "custom_object": <br>
	 *  {<br>
	 *  "version": 2,<br>
	 * "title": "Example",<br>
	 *  "pages": nr of pages,<br>
	 *  "published": 1449136242424<br>
	 *  },<br>
	 * "title": "Read our latest webinar stream ..." <br>
	 * }</code>
	 * 
	 * @param message
	 * @param data
	 */
	private static void addCustomMessageFields(CustomChatMessage message, JSONObject data) {
		if (hasJsonData(data)) {
			// Each key is optional, as a custom message needs only one of them.
			message.setThumbnailUrl(data.optString("thumbnail_url", null));
			message.setTitle(data.optString("title", null));
			message.setDescription(data.optString("description", null));
			message.setSharingUrl(data.optString("sharing_url", null));
			// opt keeps custom_object as whatever JSON value it holds: object, array or
			// primitive.
			message.setCustomData(data.opt("custom_object"));
		}
	}

	private static boolean hasJsonData(JSONObject dataJson) {
		return dataJson != null;
	}

	public synchronized static ChatMessage[] createFromReceivedMessages(List<ChatHistoryResponse.ChatMessageReceived> apiMessages) {
		// A null or empty list gives null, not an empty array. Otherwise the messages keep the
		// input order, and a message of an unknown type is left out.
		if (apiMessages != null && apiMessages.size() > 0) {
			List<ChatMessage> messages = new ArrayList<>();
			for (int i = 0; i < apiMessages.size(); i++) {
				ChatMessage message = createFromReceivedMessage(apiMessages.get(i));
				if (message != null)
					messages.add(message);
			}
			return messages.toArray(new ChatMessage[messages.size()]);
		}
		return null;
	}

	public static ChatMessage createFromReceivedMessage(ChatHistoryResponse.ChatMessageReceived apiMessage) {
		ChatMessage chatMessage = buildChatMessage(apiMessage);
		// An unknown type yields null, as in createFromEvent.
		if (chatMessage == null)
			return null;

		// Direction and delivery status are fixed as incoming and received, and the sent date is
		// taken from the API as is.
		chatMessage.setMessageId(apiMessage.getId());
		chatMessage.setFromJid(apiMessage.getFrom());
		chatMessage.setDirection(ChatMessage.Direction.INCOMING);
		chatMessage.setDeliveryStatus(ChatMessage.DeliveryStatus.RECEIVED);
		chatMessage.setSentDate(apiMessage.getDate());

		return chatMessage;
	}

	/**
	 * Types are compared case-sensitively against MessageTypes, and a null type throws
	 * NullPointerException at the first equals.
	 */
	private static <T extends ChatMessage> T buildChatMessage(ChatHistoryResponse.ChatMessageReceived apiReceivedMessage) {
		if (apiReceivedMessage.getType().equals(MessageTypes.TEXT)) {
			TextChatMessage message = new TextChatMessage();
			message.setText(apiReceivedMessage.getText());
			return (T) message;
		} else if (apiReceivedMessage.getType().equals(MessageTypes.PICTURE)) {
			PictureChatMessage message = new PictureChatMessage();
			message.setThumbnailUrl(apiReceivedMessage.getThumbnail());
			message.setContentUrl(apiReceivedMessage.getUrl());
			return (T) message;
		} else if (apiReceivedMessage.getType().equals(MessageTypes.LOCATION)) {
			LocationChatMessage message = new LocationChatMessage();
			message.setThumbnailUrl(apiReceivedMessage.getThumbnail());
			message.setLocation(apiReceivedMessage.getPosition());
			return (T) message;
		} else if (apiReceivedMessage.getType().equals(MessageTypes.VIDEO)) {
			VideoChatMessage message = new VideoChatMessage();
			message.setThumbnailUrl(apiReceivedMessage.getThumbnail());
			message.setContentUrl(apiReceivedMessage.getUrl());
			return (T) message;
		} else if (apiReceivedMessage.getType().equals(MessageTypes.CONTACT)) {
			ContactVCardChatMessage message = new ContactVCardChatMessage();
			message.setName(apiReceivedMessage.getName());
			message.setVCard(apiReceivedMessage.getvCard());
			return (T) message;
		} else if (apiReceivedMessage.getType().equals(MessageTypes.CUSTOM)) {
			CustomChatMessage message = new CustomChatMessage();
			message.setTitle(apiReceivedMessage.getTitle());
			message.setDescription(apiReceivedMessage.getDescription());
			// For custom API messages, the thumbnail URL is filled from the entry's url value.
			message.setThumbnailUrl(apiReceivedMessage.getUrl());
			message.setCustomData(apiReceivedMessage.getCustomData());
			return (T) message;
		} else {
			return null;
		}
	}

	/**
	 * Logs the event type, builds the matching subclass, then adds the incoming-message fields
	 * from the event. The same MessageTypes strings apply as for API messages.
	 */
	public static <T extends ChatMessage> T createFromEvent(Event event) {
		PushLog.d("EventType", event.getEventType());
		if (event.getEventType().equals(MessageTypes.TEXT)) {
			TextChatMessage message = new TextChatMessage();
			message.setText(event.getMessage());
			return (T) addGenericMessageFields(event, message);
		} else if (event.getEventType().equals(MessageTypes.PICTURE)) {
			PictureChatMessage message = new PictureChatMessage();
			message.setThumbnailUrl(event.getPictureThumbnailUrl());
			message.setContentUrl(event.getPictureUrl());
			return (T) addGenericMessageFields(event, message);
		} else if (event.getEventType().equals(MessageTypes.LOCATION)) {
			LocationChatMessage message = new LocationChatMessage();
			message.setThumbnailUrl(event.getMapUrl());
			message.setLocation(event.getPosition());
			return (T) addGenericMessageFields(event, message);
		} else if (event.getEventType().equals(MessageTypes.VIDEO)) {
			VideoChatMessage message = new VideoChatMessage();
			message.setThumbnailUrl(event.getVideoThumbnailUrl());
			message.setContentUrl(event.getVideoUrl());
			return (T) addGenericMessageFields(event, message);
		} else if (event.getEventType().equals(MessageTypes.CONTACT)) {
			ContactVCardChatMessage message = new ContactVCardChatMessage();
			message.setName(event.getContactName());
			message.setVCard(event.getContactVcard());
			return (T) addGenericMessageFields(event, message);
		} else if (event.getEventType().equals(MessageTypes.CUSTOM)) {
			CustomChatMessage message = new CustomChatMessage();
			message.setTitle(event.getCustomTitle());
			message.setDescription(event.getCustomDescription());
			message.setThumbnailUrl(event.getCustomThumbnailUrl());
			message.setCustomData(event.getCustomData());
			return (T) addGenericMessageFields(event, message);
		} else {
			return null;
		}
	}

	/**
	 * The sender is always the source JID. The chat JID is the target JID for a group event and
	 * the source JID otherwise, so one-to-one messages from the same peer share one chat.
	 */
	private static <T extends ChatMessage> T addGenericMessageFields(Event event, T message) {
		message.setMessageId(event.getMessageId());
		
		if(event.isGroup())  
			message.setChatJid(event.getTargetJid());			
		else
			message.setChatJid(event.getSourceJid());
		
		message.setFromJid(event.getSourceJid());
		// The event's chat type is upper-cased before valueOf, so a lowercase "groupchat" would
		// look up GROUPCHAT. A value that names no constant throws IllegalArgumentException.
		message.setChatType(ChatMessage.ChatType.valueOf(event.getChatType().toUpperCase()));
		message.setDirection(ChatMessage.Direction.INCOMING);
		message.setDeliveryStatus(ChatMessage.DeliveryStatus.RECEIVED);
		message.setSentDate(event.getDate());

		return message;
	}
}
