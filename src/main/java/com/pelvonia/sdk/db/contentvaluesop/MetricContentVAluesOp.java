/*
 * Converts Metric objects to and from rows of the "metrics" table. toContentValues writes every
 * field except the id, and buildFromCursor also reads "_id" back, so a Metric read from a row
 * carries the id that the insert produced.
 */
package com.pelvonia.sdk.db.contentvaluesop;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvonia.sdk.Constants;
import com.pelvonia.sdk.db.ContentValuesOperator;
import com.pelvonia.sdk.model.Metric;
import com.pelvonia.sdk.model.MetricGeolocation;

import java.text.ParseException;

public class MetricContentVAluesOp implements ContentValuesOperator<Metric> {

    @Override
    public ContentValues toContentValues(Metric metric) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", Constants.DateAndTime.ISO8061_DATE_FORMAT.format(metric.getDate()));
        // getGeolocation() must not be null here, because the latitude and longitude are read from
        // it with no check.
        contentValues.put("latitude", metric.getGeolocation().getLatitude());
        contentValues.put("longitude", metric.getGeolocation().getLongitude());
        contentValues.put("category", metric.getCategory());
        contentValues.put("type", metric.getType());
        contentValues.put("subtype", metric.getSubtype());
        contentValues.put("value", metric.getValue());
        return contentValues;
    }

    @Override
    public Metric buildFromCursor(Cursor cursor) {
        Metric metric = new Metric();
        metric.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        try {
            // If the stored text cannot be parsed, the stack trace is printed and the metric's
            // date stays unset.
            metric.setDate(Constants.DateAndTime.ISO8061_DATE_FORMAT.parse(cursor.getString(cursor.getColumnIndex("date"))));
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        MetricGeolocation geo = new MetricGeolocation();
        // Latitude and longitude are read as text and parsed, so a NULL column leaves that
        // coordinate at whatever MetricGeolocation holds by default.
        String lat = cursor.getString(cursor.getColumnIndex("latitude"));
        String longi = cursor.getString(cursor.getColumnIndex("longitude"));
        if(lat!=null){
            geo.setLatitude(Double.parseDouble(lat));
        }
        if(longi!=null){
            geo.setLongitude(Double.parseDouble(longi));
        }
        metric.setGeolocation(geo);
        metric.setCategory(cursor.getString(cursor.getColumnIndex("category")));
        metric.setType(cursor.getString(cursor.getColumnIndex("type")));
        metric.setSubtype(cursor.getString(cursor.getColumnIndex("subtype")));
        metric.setValue(cursor.getString(cursor.getColumnIndex("value")));

        return metric;
    }
}
