/*
 * Converts between User objects and user-table rows. UsersDBAgent uses it to build the values it
 * inserts or updates and to turn query results back into User objects.
 */
package com.pelvonia.sdk.chat.db.contentvaluesop;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelvonia.sdk.chat.model.User;
import com.pelvonia.sdk.db.ContentValuesOperator;

/**
 * Builds {@link com.pelvonia.sdk.chat.model.User} using a cursor as source.
 * Creates a contentValues object using a {@link com.pelvonia.sdk.chat.model.User} as source.
 */
public final class UserContentValuesOp implements ContentValuesOperator<com.pelvonia.sdk.chat.model.User> {

    public UserContentValuesOp() {
    }


    @Override
    public User buildFromCursor(final Cursor cursor) {

        // Reads whatever row the cursor is already on without moving it, so callers position it
        // first, as UsersDBAgent does with moveToNext. The "_id" value becomes the user's id.
        final User user = new User(cursor.getLong(cursor
                .getColumnIndex("_id")));
        user.setContactId(cursor.getInt(cursor
                .getColumnIndex("contact_id")));
        user.setRawContactId(cursor
                .getInt(cursor.getColumnIndex("raw_contact_id")));
        user.setPhoneBookName(cursor.getString(cursor.getColumnIndex("phonebook_name")));
        user.setAliasName(cursor.getString(cursor.getColumnIndex("alias_name")));
        user.setJid(cursor.getString(cursor.getColumnIndex("jid")));
        user.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        user.setCallingCode(cursor.getInt(cursor.getColumnIndex("calling_code")));
        user.setAvatarUrl(cursor.getString(cursor.getColumnIndex("avatar_url")));
        user.setAvatarThumbnailUrl(cursor.getString(cursor.getColumnIndex("avatar_thumbnail")));
        return user;

    }

    @Override
    public ContentValues toContentValues(final com.pelvonia.sdk.chat.model.User user) {

        final ContentValues contentValues = new ContentValues();
        // The id is not written here. On insert the database assigns it, and UsersDBAgent reads it
        // back from the returned Uri.
        contentValues.put("contact_id", user.getContactId());
        contentValues.put("raw_contact_id", user.getRawContactId());
        contentValues.put("phonebook_name", user.getPhoneBookName());
        contentValues.put("alias_name", user.getAliasName());
        contentValues.put("phone", user.getPhone());
        contentValues.put("jid", user.getJid());
        contentValues.put("calling_code", user.getCallingCode());
        String avatarUrl = user.getAvatarUrl();
        // Both avatar columns are added only when the avatar URL is non-empty, so a thumbnail
        // without a URL is never stored. With an empty URL, an update through updateUser leaves
        // the stored avatar columns unchanged, since only the listed columns are written.
        if (!TextUtils.isEmpty(avatarUrl)) {
            contentValues.put("avatar_thumbnail", user.getAvatarThumbnailUrl());
            contentValues.put("avatar_url", user.getAvatarUrl());
        }
        return contentValues;

    }
}
