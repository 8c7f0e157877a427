/*
 * Builds Chat model objects from two sources: a database row read through a Cursor, and a chat
 * entry from the chat list API response. For a row, the "type" column picks SingleChat or
 * GroupChat, and the shared columns are then copied onto either one. For an API chat, the type
 * string "chat" picks SingleChat and any other value picks GroupChat. Along the way, each
 * referenced user not yet in the local users table is created through UsersDBAgent, so the API
 * path writes to the database.
 */
package com.pelvonia.sdk.chat.model.factory;

import android.content.Context;
import android.database.Cursor;

import com.pelvonia.sdk.Constants;
import com.pelvonia.sdk.chat.db.agent.UsersDBAgent;
import com.pelvonia.sdk.chat.model.Chat;
import com.pelvonia.sdk.chat.model.ChatMember;
import com.pelvonia.sdk.chat.model.GroupChat;
import com.pelvonia.sdk.chat.model.SingleChat;
import com.pelvonia.sdk.chat.model.User;
import com.pelvonia.sdk.chat.restclient.bean.ChatListResponse;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Creates {@link Chat} objects from db cursors and API responses.
 */
public final class ChatFactory {

	/**
	 * Create a concrete {@link Chat} subclass from a Cursor object.
	 * 
	 * @param cursor
	 *            db query result cursor.
	 * @return chat object filled with db data.
	 */
	public static Chat createChatFromCursor(Cursor cursor) {
		Chat chat = null;
		// Columns are looked up by name on each read, so the cursor must already be positioned on
		// a row that has every column used below.
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		// valueOf throws IllegalArgumentException for a name outside Chat.Type and
		// NullPointerException for a null column. Only CHAT gives a SingleChat; every other
		// constant gives a GroupChat.
		Chat.Type chatType = Chat.Type.valueOf(cursor.getString(cursor.getColumnIndex("type")));
		if (chatType.equals(Chat.Type.CHAT)) {
			chat = new SingleChat(id);
		} else {
			GroupChat groupChat = new GroupChat(id);
			groupChat.setOccupants(cursor.getInt(cursor.getColumnIndex("occupants")));

			// membersIds holds comma-separated JIDs. For example, "a@x,b@x" gives two User objects
			// that carry only a JID. A null column leaves the group's users unset.
			String membersIds = cursor.getString(cursor.getColumnIndex("membersIds"));
			if (membersIds != null) {
				String[] memberJids = membersIds.split(",");
				List<User> users = new ArrayList<>();
				for (int i = 0; i < memberJids.length; i++) {
					User user = new User();

					user.setJid(memberJids[i]);

					users.add(user);
				}
				groupChat.setUsers(users);
			}

			chat = groupChat;
		}

		// These columns are set after the branch so that both subclasses receive them;
		// last_message_id goes to setLastMessage as the raw string.
		chat.setJid(cursor.getString(cursor.getColumnIndex("chat_jid")));
		chat.setName(cursor.getString(cursor.getColumnIndex("name")));
		chat.setUnreadMessages(cursor.getInt(cursor.getColumnIndex("unread_messages")));
		chat.setLastMessage(cursor.getString(cursor.getColumnIndex("last_message_id")));
		chat.setAvatarUrl(cursor.getString(cursor.getColumnIndex("avatar_url")));

		try {
			// The Calendar round trip hands setCreatedDate the same instant that parse returned.
			Date date = Constants.DateAndTime.ISO8061_DATE_FORMAT.parse(cursor.getString(cursor
					.getColumnIndex("created_date")));
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.setTime(date);
			chat.setCreatedDate(calendar.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			// Returning from finally discards any exception thrown in the try, not only
			// ParseException. A bad or missing created_date therefore still yields the chat, with
			// setCreatedDate never called.
			return chat;
		}
	}

	/**
	 * Create a {@link SingleChat} or {@link GroupChat} from the given API chat,
	 * storing users not yet in the db.
	 */
	public static Chat createChatFromApiChat(ChatListResponse.ApiChat chat, Context context) {
		// A null API chat gives null.
		if (chat != null) {
			ChatListResponse.ApiChatInfo info = chat.getInfo();
			if (chat.getType().equals("chat")) {
				SingleChat singleChat = new SingleChat();
				// The user is looked up by the info JID and is built and stored only when absent.
				// The phone is the part of the JID before the first "@", so "12345@host" gives
				// "12345"; a JID without "@" is used whole.
				User user = UsersDBAgent.getInstance(context).findUser(info.getJid());
				if (user == null) {
					user = new User();
					user.setJid(info.getJid());
					user.setCreatedDate(Calendar.getInstance(Locale.getDefault()).getTime());
					user.setAliasName(info.getFriendName());
					user.setPhone(info.getJid().split("@")[0]);
					user.setAvatarThumbnailUrl(info.getFriendIcon());
					user.setAvatarUrl(info.getFriendPicture());
					UsersDBAgent.getInstance(context).createUser(user);
				}
				
				singleChat.setJid(info.getJid());
				// The created date is the current time, not a value from the API.
				singleChat.setCreatedDate(Calendar.getInstance(Locale.getDefault()).getTime());
				singleChat.setName(info.getFriendName());
				singleChat.setAvatarThumbnailUrl(info.getFriendIcon());
				singleChat.setAvatarUrl(info.getFriendPicture());
				return singleChat;
			} else {
				GroupChat groupChat = new GroupChat();
				groupChat.setJid(info.getJid());
				groupChat.setCreatedDate(Calendar.getInstance(Locale.getDefault()).getTime());
				groupChat.setName(info.getGroupName());
				groupChat.setAvatarThumbnailUrl(info.getGroupIcon());
				groupChat.setAvatarUrl(info.getGroupPicture());
				// Unknown members are stored as users, but the GroupChat keeps only their count,
				// as occupants. A null or empty member list leaves occupants unset.
				if(info.getMembers() != null && info.getMembers().size() > 0) {
					for(ChatMember member : info.getMembers()) {
						User user = UsersDBAgent.getInstance(context).findUser(member.getJid());
						if (user == null) {
							user = new User();
							user.setJid(member.getJid());
							user.setCreatedDate(Calendar.getInstance(Locale.getDefault()).getTime());
							user.setAliasName(member.getName());
							user.setPhone(member.getJid().split("@")[0]);
							user.setAvatarThumbnailUrl(member.getAvatarIcon());
							user.setAvatarUrl(member.getAvatarPicture());
							UsersDBAgent.getInstance(context).createUser(user);
						}
					}
					groupChat.setOccupants(info.getMembers().size());
				}
							
				return groupChat;
			}
		}
		return null;
	}
}
