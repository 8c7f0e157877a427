/*
 * Holds one reply of chat history as received messages and turns them into ChatMessage objects
 * through ChatMessageFactory. The reply parser fills the list of ChatMessageReceived beans.
 * getChatMessages then passes that list as it stands to the factory, which decides for each
 * message what to build from its type and fields.
 */
package com.pelvonia.sdk.chat.restclient.bean;

import com.pelvonia.sdk.chat.model.Location;
import com.pelvonia.sdk.chat.model.factory.ChatMessageFactory;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

import java.util.Date;
import java.util.List;

/**
 * One page of a chat's history, read from the messages key.
 */
public class ChatHistoryResponse extends BaseApiResponse {

	/**
	 * Stays null when the reply carries no messages key; getChatMessages passes it to the factory
	 * unchanged.
	 */
	private List<ChatMessageReceived> messages;

	public List<ChatMessageReceived> getMessages() {
		return messages;
	}

	public void setMessages(List<ChatMessageReceived> messages) {
		this.messages = messages;
	}

	/**
	 * The page as chat messages, in the order received. A missing or empty list gives null.
	 */
	public ChatMessage[] getChatMessages() {
		return ChatMessageFactory.createFromReceivedMessages(messages);
	}

	/**
	 * A message as the history returns it. type is one of text, picture, location, video, contact
	 * or custom, and only the fields of that kind are filled. vCard reads the v_card key.
	 */
	public class ChatMessageReceived {

		/**
		 * Every field is a plain value filled by the reply parser; fields that do not belong to
		 * the message's type stay null.
		 */
		private String id;
		private String from;
		/**
		 * Held as a String, not an enum, so any value parses here and is only interpreted by
		 * ChatMessageFactory.
		 */
		private String type;
		/**
		 * Converted to a Date by the reply parser's date handling, not by this class.
		 */
		private Date date;
		private String text;
		private String url;
		private String thumbnail;
		/**
		 * A Location object rather than two numbers, so a missing position is a single null.
		 */
		private Location position;
		private String name;
		private String vCard;
		private String title;
		private String description;
		/**
		 * Typed as Object, so its shape is whatever the reply parser builds for that JSON value.
		 */
		private Object customData;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getFrom() {
			return from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getThumbnail() {
			return thumbnail;
		}

		public void setThumbnail(String thumbnail) {
			this.thumbnail = thumbnail;
		}

		public Location getPosition() {
			return position;
		}

		public void setPosition(Location position) {
			this.position = position;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * The getter and setter keep the lower-case v after get and set.
		 */
		public String getvCard() {
			return vCard;
		}

		public void setvCard(String vCard) {
			this.vCard = vCard;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public Object getCustomData() {
			return customData;
		}

		public void setCustomData(Object customData) {
			this.customData = customData;
		}

	}

}
