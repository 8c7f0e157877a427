/*
 * Maps chat messages between cursor rows and ContentValues for the message table. Writing first
 * puts the columns every message has, then adds columns for media, contact or location content,
 * picked by the message's own type checks. It finishes with the delivered and sent dates when they
 * are set. Reading hands the row to ChatMessageFactory and casts the result to T.
 */
package com.pelvonia.sdk.chat.db.contentvaluesop;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvonia.sdk.Constants;
import com.pelvonia.sdk.chat.model.factory.ChatMessageFactory;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.model.message.ContactVCardChatMessage;
import com.pelvonia.sdk.chat.model.message.LocationChatMessage;
import com.pelvonia.sdk.chat.model.message.MediaChatMessage;
import com.pelvonia.sdk.db.ContentValuesOperator;

/**
 * Creates ContentValues from a chat message and builds chat messages from a cursor.
 *
 * @param <T> which extends {@link com.pelvonia.sdk.chat.model.message.ChatMessage}
 */
public final class ChatMessageContentValuesOp<T extends ChatMessage> implements ContentValuesOperator<T> {


    public ChatMessageContentValuesOp() {
    }

    @Override
    public T buildFromCursor(final Cursor cursor) {
        // The cast is unchecked under erasure, so if T does not match the class the factory builds
        // for this row, the ClassCastException appears where the caller uses the result, not here.
        return (T) ChatMessageFactory.createFromCursor(cursor);
    }

    @Override
    public ContentValues toContentValues(final T message) {

        ContentValues contentValues = new ContentValues();

        //universal "chat_message" values.
        //these values will have all the chat messages
        //no matter which type they are.
        contentValues.put("message_id", message.getMessageId());
        // The read flag is stored as an integer, 1 for read and 0 for unread.
        contentValues.put("message_readed", message.isReaded() ? 1 : 0);
        // Enum fields are stored by name(), so renaming a constant changes the text written for
        // new rows.
        contentValues.put("message_type", message.getContentType().name());
        contentValues.put("message_chat_type", message.getChatType().name());
        contentValues.put("message_direction", message.getDirection().name());
        contentValues.put("message_chat_jid", message.getChatJid());
        contentValues.put("message_from_jid", message.getFromJid());
        contentValues.put("message_id", message.getMessageId());
        // The body is the text form of getData(), so a message with null data throws a
        // NullPointerException here.
        contentValues.put("message_body", message.getData().toString());
        contentValues.put("message_delivery_status", message.getDeliveryStatus().name());

        //These values will have specific information
        //for different types of messages
        if (message.isPictureMessage() || message.isVideoMessage()) {
            MediaChatMessage msg = (MediaChatMessage) message;
            contentValues.put("message_image_path", msg.getLocalContentPath());
            contentValues.put("message_remote_url", msg.getContentUrl());
            contentValues.put("message_remote_thumbnail_url", msg.getThumbnailUrl());
            contentValues.put("message_thumbnail_image", msg.getLocalContentPath());

        } else if (message.isContactMessage()) {
            ContactVCardChatMessage msg = (ContactVCardChatMessage) message;
            contentValues.put("message_vcard", msg.getVCard());
            contentValues.put("message_contact_name", msg.getName());
        } else if (message.isLocationMessage()) {
            LocationChatMessage msg = (LocationChatMessage) message;
            // Coordinates are stored as decimal strings, so a latitude of 40.4 becomes "40.4".
            contentValues.put("message_latitude", String.valueOf(msg.getLocation().getLatitude()));
            contentValues.put("message_longitude", String.valueOf(msg.getLocation().getLongitude()));
        }

        if(message.getDeliveredDate()!=null){
            // Both dates are written as UTC text through the shared format from Constants. A null
            // date leaves its column out of the values.
            String deliveredDate = Constants.DateAndTime.getIso8061DateFormatUtc().format(message.getDeliveredDate());
            contentValues.put("message_delivered_date", deliveredDate);
        }
        if(message.getSentDate()!=null){
            String sentDate = Constants.DateAndTime.getIso8061DateFormatUtc().format(message.getSentDate());
            contentValues.put("message_sent_date", sentDate);
        }

        return contentValues;

    }
}
