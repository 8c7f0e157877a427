/*
 * Converts CampaignDelivery objects to and from campaign rows. The enum type is stored by its
 * name() and read back with valueOf, and the received date is written as formatted text, or as an
 * empty string when there is none.
 */
package com.pelvonia.sdk.db.contentvaluesop;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvonia.sdk.Constants;
import com.pelvonia.sdk.db.ContentValuesOperator;
import com.pelvonia.sdk.model.CampaignDelivery;
import com.pelvonia.sdk.model.PushDelivery;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class PushDeliveryContentValuesOp implements ContentValuesOperator<CampaignDelivery> {

    @Override
    public ContentValues toContentValues(CampaignDelivery pushDelivery) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("campaign_id", pushDelivery.getCampaignId());
        // Storing name() means valueOf can rebuild it in buildFromCursor; renaming an enum
        // constant would break reading rows that were stored earlier.
        contentValues.put("type", pushDelivery.getType().name());
        contentValues.put("title", pushDelivery.getTitle());
        contentValues.put("text", pushDelivery.getText());
        contentValues.put("thumbnail_url", pushDelivery.getThumbnailUrl());
        contentValues.put("url", pushDelivery.getUrl());

        // An absent date is stored as an empty string rather than NULL; when read back it fails to
        // parse and the date stays unset.
        String receivedDate = (pushDelivery.getReceivedDate() != null) ? Constants.DateAndTime.ISO8061_DATE_FORMAT.format(pushDelivery.getReceivedDate()) : "";
        contentValues.put("received_date", receivedDate);

        return contentValues;
    }

    @Override
    public CampaignDelivery buildFromCursor(Cursor cursor) {
        CampaignDelivery pushDelivery = new CampaignDelivery();
        pushDelivery.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        pushDelivery.setCampaignId(cursor.getString(cursor.getColumnIndex("campaign_id")));
        // This sits outside the try blocks, so a type string that matches no enum constant throws
        // IllegalArgumentException to the caller.
        pushDelivery.setType(PushDelivery.Type.valueOf(cursor.getString(cursor.getColumnIndex("type"))));
        pushDelivery.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        pushDelivery.setText(cursor.getString(cursor.getColumnIndex("text")));
        pushDelivery.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
        pushDelivery.setUrl(cursor.getString(cursor.getColumnIndex("url")));

        try {
            Date receivedDate;
            try {
                receivedDate =  Constants.DateAndTime.ISO8061_DATE_FORMAT.parse(cursor.getString(cursor.getColumnIndex("received_date")));
                // setTime followed by getTime yields a Date for the same instant the parser
                // returned.
                Calendar receivedDateCalendar = Calendar.getInstance(Locale.getDefault());
                receivedDateCalendar.setTime(receivedDate);
                pushDelivery.setReceivedDate(receivedDateCalendar.getTime());
            } catch (ParseException e) {

                // A ParseException, such as the one from an empty string, is printed and the
                // received date is left unset.
                e.printStackTrace();
            }
        }
        catch (Throwable e){

        }
        // Any other Throwable thrown inside the outer try, such as a null string passed to parse,
        // is dropped, so a delivery is still returned without its date.
        return pushDelivery;
    }

}
