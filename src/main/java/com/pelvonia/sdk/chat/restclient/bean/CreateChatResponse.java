/*
 * Gson target for the create-chat call, wrapping a ChatInfo with the new chat's jid and the
 * friend's name, picture and icon; chatInfo stays null if the response lacks it.
 */
package com.pelvonia.sdk.chat.restclient.bean;

import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

public class CreateChatResponse extends BaseApiResponse {

	private ChatInfo chatInfo;
	
	public ChatInfo getChatInfo() {
		return chatInfo;
	}

	public void setChatInfo(ChatInfo chatInfo) {
		this.chatInfo = chatInfo;
	}

	/**
	 * Carries only the friend fields that ApiChatInfo also has, with no group fields or member
	 * set.
	 */
	public class ChatInfo {

		private String jid;
		private String friendName;
		private String friendPicture;
		private String friendIcon;
		
		
		public String getFriendPicture() {
			return friendPicture;
		}

		public void setFriendPicture(String friendPicture) {
			this.friendPicture = friendPicture;
		}

		public String getFriendIcon() {
			return friendIcon;
		}

		public void setFriendIcon(String friendIcon) {
			this.friendIcon = friendIcon;
		}

		public String getJid() {
			return jid;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		public String getFriendName() {
			return friendName;
		}

		public void setFriendName(String friendName) {
			this.friendName = friendName;
		}

	}
	
}
