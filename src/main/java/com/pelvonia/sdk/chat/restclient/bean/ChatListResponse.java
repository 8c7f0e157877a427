/*
 * Gson target for the roster response: a list of ApiChat entries. Each entry has a type string and
 * an ApiChatInfo. The ApiChatInfo holds the jid, the friend or group name, picture and icon
 * strings, and a member set. Callers tell group entries from one-to-one entries through the
 * case-insensitive isGroup and isChat checks.
 */
package com.pelvonia.sdk.chat.restclient.bean;

import com.pelvonia.sdk.chat.model.ChatMember;
import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

import java.util.List;
import java.util.Set;

public class ChatListResponse extends BaseApiResponse {
	/**
	 * Stays null when the response has no roster key; unlike ContactListResponse, the getter does
	 * not substitute an empty collection.
	 */
	private List<ApiChat> roster;

	public List<ApiChat> getRoster() {
		return roster;
	}

	public void setRoster(List<ApiChat> roster) {
		this.roster = roster;
	}

	public class ApiChat {
		private static final String GROUP = "group";
		private static final String CHAT = "chat";
		
		private String type;
		private ApiChatInfo info;
		
		/**
		 * The comparison ignores case, so "Group" and "GROUP" both match. A null type, or any
		 * value other than group or chat, makes both isGroup and isChat return false.
		 */
		public boolean isGroup(){
			return GROUP.equalsIgnoreCase(type);
		}
		
		public boolean isChat(){
			return CHAT.equalsIgnoreCase(type);
		}
		
		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public ApiChatInfo getInfo() {
			return info;
		}

		public void setInfo(ApiChatInfo info) {
			this.info = info;
		}

	}
	
	/**
	 * Holds both friend fields and group fields in one shape; nothing here checks which are
	 * filled, so the enclosing ApiChat's type decides which ones apply.
	 */
	public class ApiChatInfo {
		private String jid;
		private String groupName;
		private String friendName;
		private String friendPicture;
		private String friendIcon;
		private String groupPicture;
		private String groupIcon;
		/**
		 * Duplicate members collapse according to ChatMember's equals and hashCode; the field is
		 * null if the response omits it.
		 */
		private Set<ChatMember> members;
				
		public String getFriendIcon() {
			return friendIcon;
		}

		public void setFriendIcon(String friendIcon) {
			this.friendIcon = friendIcon;
		}

		public String getGroupPicture() {
			return groupPicture;
		}

		public void setGroupPicture(String groupPicture) {
			this.groupPicture = groupPicture;
		}

		public String getGroupIcon() {
			return groupIcon;
		}

		public void setGroupIcon(String groupIcon) {
			this.groupIcon = groupIcon;
		}

		public String getFriendPicture() {
			return friendPicture;
		}

		public void setFriendPicture(String friendPicture) {
			this.friendPicture = friendPicture;
		}

		public String getJid() {
			return jid;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		public String getGroupName() {
			return groupName;
		}

		public void setGroupName(String groupName) {
			this.groupName = groupName;
		}

		public String getFriendName() {
			return friendName;
		}

		public void setFriendName(String friendName) {
			this.friendName = friendName;
		}

		public Set<ChatMember> getMembers() {
			return members;
		}

		public void setMembers(Set<ChatMember> members) {
			this.members = members;
		}
		
	}
	
}
