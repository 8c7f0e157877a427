/*
 * Converts chats to and from the rows of the chat table. Reading hands the cursor to ChatFactory,
 * and writing puts the fields every chat has. For a group chat it also adds the occupants and a
 * comma-joined list of member jids.
 */
package com.pelvonia.sdk.chat.db.contentvaluesop;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvonia.sdk.chat.model.Chat;
import com.pelvonia.sdk.chat.model.GroupChat;
import com.pelvonia.sdk.chat.model.factory.ChatFactory;
import com.pelvonia.sdk.db.ContentValuesOperator;

/**
 * Builds a Chat object using a cursor
 */
public final class ChatContentValuesOp implements ContentValuesOperator<Chat> {


    public ChatContentValuesOp() {
    }

    @Override
    public Chat buildFromCursor(final Cursor cursor) {
        return ChatFactory.createChatFromCursor(cursor);
    }

    @Override
    public ContentValues toContentValues(final Chat chat) {

        final ContentValues chatValues = new ContentValues();

        // The cast below depends on isGroupChat being true only for GroupChat instances, and other
        // chats get no occupants or membersIds entries.
        if (chat.isGroupChat()) {
            GroupChat groupChat = (GroupChat) chat;
            chatValues.put("occupants", groupChat.getOccupants());

            StringBuilder userJids = new StringBuilder();

            if (groupChat.getUsers() != null) {
                // Joins member jids with commas and no trailing separator, so members a, b and c
                // give "a,b,c". A null list leaves membersIds out of the values, while an empty
                // list stores "".
                for (int i = 0; i < groupChat.getUsers().size(); i++) {
                    userJids.append(groupChat.getUsers().get(i).getJid());
                    if (i != groupChat.getUsers().size() - 1) {
                        userJids.append(",");
                    }
                }
                chatValues.put("membersIds", userJids.toString());
            }

        }

        //universal chat attributes
        chatValues.put("chat_jid", chat.getJid());
        chatValues.put("name", chat.getName());
        chatValues.put("type", chat.getType().name());
        chatValues.put("unread_messages", chat.getUnreadMessages());
        chatValues.put("last_message_id", chat.getLastMessage());
        String createdDate ="";
        if (chat.getCreatedDate() != null) {
        	createdDate = Chat.DATE_FORMAT.format(chat.getCreatedDate());
        }
            
        // created_date is added only when the chat has a date, formatted with Chat.DATE_FORMAT;
        // without one the column is absent from the values.
        if(chat.getCreatedDate()!=null){
            chatValues.put("created_date", createdDate);
        }
        
        chatValues.put("avatar_url", chat.getAvatarUrl());

        return chatValues;

    }
}
