/*
 * Reads and writes chats and chat messages through the ContentResolver at ChatsContract URIs, with
 * ChatContentValuesOp and ChatMessageContentValuesOp turning rows into model objects and back.
 * getInstance hands out one shared instance, and almost every method is synchronized, so calls on
 * it run one at a time. Chats are keyed by jid: most operations look the row up by jid and then
 * act on it through its _id URI. Storing a message also refreshes the owning chat's last message
 * id and unread counter.
 */
package com.pelvonia.sdk.chat.db.agent;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvonia.sdk.chat.db.contentvaluesop.ChatContentValuesOp;
import com.pelvonia.sdk.chat.db.contentvaluesop.ChatMessageContentValuesOp;
import com.pelvonia.sdk.chat.db.contract.ChatsContract;
import com.pelvonia.sdk.chat.model.Chat;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The manager for the Chats DB operations.
 */
public final class ChatsDBAgent extends com.pelvonia.sdk.db.agent.DBAgent {

    //region Const

    private static final String[] CHAT_PROJECTION = ChatsContract.Chat.ALL_COLUMNS;
    /**
     * Columns for getLastMessageById, which reads only message_body from the result.
     */
    private static final String[] CHAT_MESSAGE_PROJECTION = {"message_body", "message_delivery_status", "message_sent_date"};
    /**
     * Chat columns plus message_body and message_sent_date from the messages-info URI; the c.name
     * selection in getChatsFilterByName relies on that query exposing the chat table under the
     * alias c.
     */
    private static final String[] CHAT_WITH_LAST_MESSAGE_PROJECTION = {"_id", "type", "chat_jid", "name", "occupants",
            "membersIds", "unread_messages", "last_message_id", "message_body", "message_sent_date"};

    //endregion

    //region Fields

    private ChatContentValuesOp chatContentValuesOp;
    private ChatMessageContentValuesOp chatMessageContentValuesOp;
    private static ChatsDBAgent instance;

    //endregion

    //region Constructors

    private ChatsDBAgent(Context context) {
        // The operators go to the superclass in this order, so index 0 is the chat operator and
        // index 1 the message operator, and reordering the arguments would break the casts below.
        super(context, new ChatContentValuesOp(), new ChatMessageContentValuesOp());
        this.chatContentValuesOp = (ChatContentValuesOp) contentValuesOperators[0];
        this.chatMessageContentValuesOp = (ChatMessageContentValuesOp) contentValuesOperators[1];
    }

    //endregion

    //region Public methods

    public static synchronized ChatsDBAgent getInstance(Context context) {
        // The class-level lock stops two threads from both building an instance, and the context
        // from the first call is the one kept.
        if (instance == null) {
            instance = new ChatsDBAgent(context);
        }
        return instance;
    }

    /**
     * Merges a chat list into the store: each jid not yet stored is inserted, stored chats missing
     * from the array are deleted, and the whole stored list is returned. For example, stored A and
     * B with input B and C inserts C, deletes A and returns B and C. A null array changes nothing
     * and returns null.
     */
    public synchronized List<Chat> updateChats(Chat[] chats) {
        if (chats != null) {
            for (int i = 0; i < chats.length; i++) {
                try {
                    // Chats already stored are left as they are, and only missing jids are
                    // inserted.
                    Chat chat = findChatByJid(chats[i].getJid());
                    if (chat == null) {
                        createChat(chats[i]);
                    }
                } catch (Exception e) {
                    // a chat that cannot be stored is skipped
                }
            }
            // This runs after the inserts, so chats just added are present in the input array and
            // survive the deletion pass.
            deleteOldChats(chats);
            return getAllChats();
        } else {
            return null;
        }
    }

    /**
     * For each stored chat, scans the input for an equal jid and deletes the stored chat when none
     * matches, so the work grows with the stored count times the input length.
     */
    private synchronized void deleteOldChats(Chat[] chats) {
        boolean trovato = false;
        if (chats != null) {
            List<Chat> chatList = getAllChats();
            for (Chat storedChat : chatList) {
                for (int i = 0; i < chats.length; i++) {
                    if (chats[i].getJid().equals(storedChat.getJid())) {
                        trovato = true;
                        break;
                    }
                }
                if (!trovato) {
                    deleteChatByJid(storedChat.getJid());
                }
                // The flag is reset for the next stored chat, since otherwise one match would keep
                // every later chat from deletion.
                trovato = false;
            }
        }
    }

    public synchronized Chat findChat(Chat chat) {
        return findChatByJid(chat.getJid());
    }

    public synchronized Chat findChatByJid(String jid) {
        Chat existingChat = null;
        // The jid is bound as a selection argument, so it needs no quoting.
        Cursor c = contentResolver.query(ChatsContract.Chat.CONTENT_URI, ChatsContract.Chat.ALL_COLUMNS, "chat_jid=?", new String[]{jid}, null);
        // Only the first matching row is built if several share the jid.
        if (c.moveToNext()) {
            existingChat = chatContentValuesOp.buildFromCursor(c);
        }
        c.close();
        return existingChat;
    }

    /**
     * When the jid already exists, returns the stored chat and leaves the argument unsaved;
     * otherwise inserts the argument and returns it with its new id.
     */
    public synchronized Chat createChat(Chat chat) {
        Chat existingChat = findChatByJid(chat.getJid());
        if (!chatExists(existingChat)) {
            existingChat = createChat(contentResolver, chat);
        }
        return existingChat;
    }

    private synchronized Chat createChat(ContentResolver cr, Chat chat) {
        // The last path segment of the returned URI is parsed as the row id and set on the passed
        // chat, which is changed in place and returned.
        Uri chatUri = cr.insert(ChatsContract.Chat.CONTENT_URI, chatContentValuesOp.toContentValues(chat));
        chat.setId(ContentUris.parseId(chatUri));
        return chat;
    }

    private boolean chatExists(Chat chat) {
        return chat != null;
    }

    public synchronized boolean deleteChat(Chat chat) {
        return deleteChatByJid(chat.getJid());
    }

    /**
     * Queries twice: findChatByJid confirms the chat exists, then a second query gets the _id for
     * the row URI passed to delete. Returns true only if at least one row was deleted, so an
     * unknown jid gives false.
     */
    public synchronized boolean deleteChatByJid(String chatJid) {
        Chat chat = findChatByJid(chatJid);
        boolean deleted = false;
        if (chatExists(chat)) {
            Cursor c = contentResolver.query(ChatsContract.Chat.CONTENT_URI, ChatsContract.Chat.ALL_COLUMNS, "chat_jid=?", new String[]{chatJid}, null);
            if (c.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(ChatsContract.Chat.CONTENT_URI, c.getLong(c.getColumnIndex("_id")));
                int updateCount = contentResolver.delete(uri, null, null);
                deleted = updateCount > 0;
            }
            c.close();
        }
        return deleted;
    }

    /**
     * Chats come back newest last_message_id first, and getChatsFromCursor closes the cursor.
     */
    public synchronized List<Chat> getAllChats() {
        return getChatsFromCursor(new ArrayList<Chat>(), getAllChatsCursor());
    }

    /**
     * The caller owns this cursor and must close it.
     */
    public synchronized Cursor getAllChatsCursor() {
        return contentResolver.query(ChatsContract.Chat.CONTENT_URI, CHAT_PROJECTION, null, null, "last_message_id DESC");
    }

    /**
     * No sort order is passed, so row order is whatever the provider returns, and the caller must
     * close the cursor.
     */
    public synchronized Cursor getAllChatsCursorWithMessageInfo() {
        return contentResolver.query(ChatsContract.Chat.CONTENT_URI_WITH_MESSAGES_INFO, CHAT_WITH_LAST_MESSAGE_PROJECTION, null, null, null);
    }

    /**
     * Matches chats whose name contains nameChat anywhere; the value is placed inside the LIKE
     * literal after escapeQuotes, so O'Neil becomes O''Neil.
     */
    public synchronized Cursor getChatsFilterByName(String nameChat) {
        return contentResolver.query(ChatsContract.Chat.CONTENT_URI_WITH_MESSAGES_INFO, CHAT_WITH_LAST_MESSAGE_PROJECTION,
                "c.name LIKE '%" + escapeQuotes(nameChat) + "%'", null, null);
    }

    private synchronized List<Chat> getSingleChats() {
        List<Chat> chats = new ArrayList<>();
        Cursor c = getChatCursorByChatType(Chat.Type.CHAT);
        return getChatsFromCursor(chats, c);
    }

    private synchronized List<Chat> getGroupChats() {
        List<Chat> chats = new ArrayList<>();
        Cursor c = getChatCursorByChatType(Chat.Type.GROUPCHAT);
        return getChatsFromCursor(chats, c);
    }

    /**
     * Reads from the cursor's current position to its end, appends each row to the given list and
     * closes the cursor, so callers must not reuse it.
     */
    private synchronized List<Chat> getChatsFromCursor(List<Chat> chats, Cursor c) {
        while (c.moveToNext()) {
            chats.add(chatContentValuesOp.buildFromCursor(c));
        }
        c.close();
        return chats;
    }

    /**
     * Compares against the lowercased enum name, so GROUPCHAT is matched as groupchat.
     */
    private synchronized Cursor getChatCursorByChatType(Chat.Type chatType) {
        return contentResolver.query(ChatsContract.Chat.CONTENT_URI, CHAT_PROJECTION, "type=?", new String[]{chatType.name().toLowerCase(Locale.getDefault())}, null);
    }

    /**
     * Matches on the message_id column, the same value chats store as their last message id, not
     * on the row _id.
     */
    public synchronized String getLastMessageById(String lastMessageId) {
        Cursor c = contentResolver.query(ChatsContract.ChatMessage.CONTENT_URI, CHAT_MESSAGE_PROJECTION, "message_id=?",
                new String[]{lastMessageId}, null);
        // The body of the message with this id, or null when there is none.
        String lastMessage = null;
        // A null cursor and an empty result both leave the body null.
        if (c != null && c.moveToFirst()) {
            lastMessage = c.getString(c.getColumnIndex("message_body"));
        }
        if (c != null) {
            c.close();
        }
        return lastMessage;
    }

    /**
     * Adds unreadMessage to the stored count instead of replacing it, so a stored 3 plus 5 becomes
     * 8.
     */
    public synchronized int setUnreadMessage(String chatJid, int unreadMessage) {
        return incrementUnreadMessagesCounter(chatJid, unreadMessage);
    }

    public synchronized int incrementUnreadMessagesCounter(Chat chat) {
        return incrementUnreadMessagesCounter(chat.getJid(), 1);
    }

    public synchronized int incrementUnreadMessagesCounter(String chatJid) {
        return incrementUnreadMessagesCounter(chatJid, 1);
    }

    /**
     * Reads the count from the stored row, adds the delta and writes the chat back. Returns the
     * new count, or 0 when the jid is unknown or no row was updated.
     */
    private synchronized int incrementUnreadMessagesCounter(String chatJid, int unreadMessage) {
        Chat chat = findChatByJid(chatJid);
        if (chatExists(chat)) {
            int unreadMessages = chat.getUnreadMessages() + unreadMessage;
            chat.setUnreadMessages(unreadMessages);
            return updateUnreadMessagesCounter(chat);
        }

        return 0;
    }

    /**
     * Zeroes the counter and also points the chat's last message at the newest stored message in
     * the same update. It returns 0 in every case, since the written count is zero.
     */
    public synchronized int resetUnreadMessagesCounter(String chatJid) {
        Chat chat = findChatByJid(chatJid);
        if (chatExists(chat)) {
            chat.setUnreadMessages(0);
            final ChatMessage lastMessage = getLastMessageFromChat(chatJid);
            if (lastMessage != null) {
                chat.setLastMessage(lastMessage.getMessageId());
            }
            return updateUnreadMessagesCounter(chat);
        }
        return 0;
    }

    /**
     * Writes every chat column from the object, not only the counter, so any other field changed
     * on it is saved too.
     */
    private synchronized int updateUnreadMessagesCounter(Chat chat) {
        int unreadMessages = 0;
        Cursor c = contentResolver.query(ChatsContract.Chat.CONTENT_URI, ChatsContract.Chat.ALL_COLUMNS, "chat_jid=?", new String[]{chat.getJid()}, null);
        if (c.moveToNext()) {
            Uri uri = ContentUris.withAppendedId(ChatsContract.Chat.CONTENT_URI, c.getLong(c.getColumnIndex("_id")));
            int updateCount = contentResolver.update(uri, chatContentValuesOp.toContentValues(chat), null, null);
            // The result is the in-memory count after a successful write, not a value read back
            // from the store.
            unreadMessages = updateCount > 0 ? chat.getUnreadMessages() : 0;
        }
        c.close();
        return unreadMessages;
    }

    /**
     * Finds the row by jid and overwrites all its columns from chat, returning false when no row
     * has that jid.
     */
    public synchronized boolean updateChat(Chat chat) {
        boolean updated = false;
        Cursor c = contentResolver.query(ChatsContract.Chat.CONTENT_URI, ChatsContract.Chat.ALL_COLUMNS, "chat_jid=?", new String[]{chat.getJid()}, null);
        if (c.moveToNext()) {
            Uri uri = ContentUris.withAppendedId(ChatsContract.Chat.CONTENT_URI, c.getLong(c.getColumnIndex("_id")));
            updated = contentResolver.update(uri, chatContentValuesOp.toContentValues(chat), null, null) > 0;
        }
        c.close();
        return updated;
    }

    /**
     * Sets the chat's last message id from the newest stored message for that jid and saves the
     * chat, returning false when the chat is not stored.
     */
    public synchronized boolean updateChat(String jid) {
        Chat chat = getChatFromJid(jid);
        if (chat != null) {
            final ChatMessage lastMessage = getLastMessageFromChat(jid);
            if (lastMessage != null) {
                chat.setLastMessage(lastMessage.getMessageId());
            }
            return updateChat(chat);
        }
        return false;
    }

    public synchronized Chat getChatFromJid(String jid) {
        Chat chat = null;
        Cursor c = contentResolver.query(ChatsContract.Chat.CONTENT_URI, ChatsContract.Chat.ALL_COLUMNS, "chat_jid=?", new String[]{jid}, null);
        if (c.moveToNext()) {
            ChatContentValuesOp chatCvOp = new ChatContentValuesOp();
            chat = chatCvOp.buildFromCursor(c);
        }
        c.close();
        return chat;
    }

    /**
     * Only when the provider returns a URI with a non-negative id does this set the id, refresh
     * the chat's last message and add one to its unread count. The message is returned either way,
     * without an id if the insert failed.
     */
    public synchronized ChatMessage createChatMessage(ChatMessage chatMessage) {
        Uri messageUri = contentResolver.insert(ChatsContract.ChatMessage.CONTENT_URI, chatMessageContentValuesOp.toContentValues(chatMessage));
        if (messageUri != null) {
            long id = ContentUris.parseId(messageUri);
            if (id >= 0) {
                chatMessage.setId(id);
                // The increment re-reads the chat row after updateChat has saved the new last
                // message id, so its full-row write keeps that id.
                updateChat(chatMessage.getChatJid());
                incrementUnreadMessagesCounter(chatMessage.getChatJid());
            }
        }
        return chatMessage;
    }

    /**
     * Stamps each message with the chat jid and a chat type, GROUP only when chatType is exactly
     * groupchat and SINGLE for anything else including null. It sets direction OUTGOING when the
     * sender is the signed-in user and INCOMING otherwise, then bulk-inserts everything in one
     * call.
     */
    public synchronized int createChatMessagesWithArray(String chatJid, ChatMessage[] chatMessages, String chatType) {
        ContentValues[] values = new ContentValues[chatMessages.length];
        // Stored user data with a non-null jid is required here, because it is compared with each
        // message's sender.
        String userJid = UserPreferences.getUserData(context).getJid();
        ChatMessage.ChatType type = "groupchat".equals(chatType) ? ChatMessage.ChatType.GROUP : ChatMessage.ChatType.SINGLE;
        for (int i = 0; i < chatMessages.length; i++) {
            chatMessages[i].setChatType(type);
            chatMessages[i].setChatJid(chatJid);
            if (userJid.equals(chatMessages[i].getFromJid())) {
                chatMessages[i].setDirection(ChatMessage.Direction.OUTGOING);
            } else {
                chatMessages[i].setDirection(ChatMessage.Direction.INCOMING);
            }
            values[i] = chatMessageContentValuesOp.toContentValues(chatMessages[i]);
        }
        // The full inserted count, outgoing messages included, is added to the chat's unread
        // counter, and the chat's last message id is not changed on this path.
        int numOfMessageSave = contentResolver.bulkInsert(ChatsContract.ChatMessage.CONTENT_URI, values);
        ChatsDBAgent.getInstance(context).setUnreadMessage(chatJid, numOfMessageSave);
        return numOfMessageSave;
    }

    /**
     * Looks the message up by message_id and overwrites that row from chatMessage, returning the
     * argument on success and null when no row matched or nothing was updated.
     */
    public synchronized ChatMessage updateChatMessage(ChatMessage chatMessage) {
        ChatMessage message = null;
        Cursor c = contentResolver.query(ChatsContract.ChatMessage.CONTENT_URI, ChatsContract.ChatMessage.ALL_COLUMNS, "message_id=?", new String[]{chatMessage.getMessageId()}, null);
        if (c.moveToNext()) {
            Uri uri = ContentUris.withAppendedId(ChatsContract.ChatMessage.CONTENT_URI, c.getLong(c.getColumnIndex("_id")));
            boolean updated = contentResolver.update(uri, chatMessageContentValuesOp.toContentValues(chatMessage), null, null) > 0;
            if (updated) {
                message = chatMessage;
            }
        }
        c.close();
        return message;
    }

    public synchronized ChatMessage findChatMessage(ChatMessage chatMessage) {
        return findMessageById(chatMessage.getMessageId());
    }

    public synchronized ChatMessage findMessageById(String messageId) {
        ChatMessage dbChatMessage = null;
        Cursor c = contentResolver.query(ChatsContract.ChatMessage.CONTENT_URI, ChatsContract.ChatMessage.ALL_COLUMNS, "message_id=?", new String[]{messageId}, null);
        if (c.moveToNext()) {
            dbChatMessage = chatMessageContentValuesOp.buildFromCursor(c);
        }
        c.close();
        return dbChatMessage;
    }

    public synchronized int flagMessagesAsReadFromChat(String chatJid) {
        // A null ContentValues goes to a dedicated flag-as-read URI, and the selection limits the
        // update to this chat's messages. escapeQuotes keeps a quote in the jid from ending the
        // literal, and the provider's affected-row count is returned.
        return contentResolver.update(ChatsContract.ChatMessage.CONTENT_URI_FOR_FLAG_AS_READ, null, "message_chat_jid='" + escapeQuotes(chatJid) + "'", null);
    }

    public synchronized Cursor getChatMessagesFromChat(String chatJid) {
        return contentResolver.query(ChatsContract.ChatMessage.CONTENT_URI, ChatsContract.ChatMessage.ALL_COLUMNS, "message_chat_jid=?", new String[]{chatJid}, null);
    }

    /**
     * No sort order is passed, so which row is last depends on the provider's default order for
     * this chat's messages.
     */
    public synchronized ChatMessage getLastMessageFromChat(String chatJid) {
        ChatMessage chatMessage = null;
        Cursor c = contentResolver.query(ChatsContract.ChatMessage.CONTENT_URI, ChatsContract.ChatMessage.ALL_COLUMNS, "message_chat_jid=?", new String[]{chatJid}, null);
        if (c != null && c.moveToLast()) {
            ChatMessageContentValuesOp chatMessageContentValuesOp = new ChatMessageContentValuesOp();
            chatMessage = chatMessageContentValuesOp.buildFromCursor(c);
        }
        if (c != null) {
            c.close();
        }
        return chatMessage;
    }

    /**
     * Runs the same query as getLastMessageFromChat but builds the first row instead of the last.
     */
    public synchronized ChatMessage getFirstLocalMessage(String chatJid) {
        ChatMessage chatMessage = null;
        Cursor c = contentResolver.query(ChatsContract.ChatMessage.CONTENT_URI, ChatsContract.ChatMessage.ALL_COLUMNS, "message_chat_jid=?", new String[]{chatJid}, null);
        if (c != null && c.moveToFirst()) {
            ChatMessageContentValuesOp chatMessageContentValuesOp = new ChatMessageContentValuesOp();
            chatMessage = chatMessageContentValuesOp.buildFromCursor(c);
        }
        if (c != null) {
            c.close();
        }
        return chatMessage;
    }

    public synchronized ChatMessage[] getUnsentMessages() {
        ChatMessage[] chatMessages = null;
        // Collects messages whose delivery status is PENDING or UPLOADING, matched by enum name,
        // and the array has length 0 when none are found.
        Cursor c = contentResolver.query(ChatsContract.ChatMessage.CONTENT_URI, ChatsContract.ChatMessage.ALL_COLUMNS, "message_delivery_status=? OR message_delivery_status=?",
                new String[]{ChatMessage.DeliveryStatus.PENDING.name(), ChatMessage.DeliveryStatus.UPLOADING.name()}, null);
        if (c != null) {
            int numChatMessages = c.getCount();
            chatMessages = new ChatMessage[numChatMessages];
            for (int i = 0; i < numChatMessages; i++) {
                // Each counted row is reached by one moveToNext from before the first row, so
                // every row is read exactly once.
                c.moveToNext();
                chatMessages[i] = chatMessageContentValuesOp.buildFromCursor(c);
            }
        }
        c.close();
        return chatMessages;
    }

    /**
     * Deletes through the dedicated remove-table URI, leaving what is removed to the provider, and
     * unlike most methods here it is not synchronized.
     */
    public void removeTable() {
        contentResolver.delete(ChatsContract.Chat.CONTENT_URI_REMOVE_TABLE, null, null);
    }

    //endregion

    //region Private methods

    /**
     * Doubles single quotes so the value can be placed inside an SQL string literal.
     */
    private static String escapeQuotes(String value) {
        // A null value stays null, and it's becomes it''s.
        return value == null ? null : value.replace("'", "''");
    }

    //endregion

}
