/*
 * Stores, lists and deletes Metric rows in the "metrics" table by going straight to the shared
 * DatabaseOpenHelper rather than through the ContentResolver. A single instance is kept, and
 * MetricContentVAluesOp turns each Metric into a row and each row back into a Metric. Every method
 * is synchronized on the instance except removeMetrics and clearTypeOpenAppMetrics.
 */
package com.pelvonia.sdk.db.agent;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvonia.sdk.db.DatabaseOpenHelper;
import com.pelvonia.sdk.db.contentvaluesop.MetricContentVAluesOp;
import com.pelvonia.sdk.model.Metric;
import com.pelvonia.sdk.model.Metrics;

import java.util.ArrayList;

public class MetricDBAgent extends DBAgent {

    private DatabaseOpenHelper dbHelper;

    private MetricContentVAluesOp metricContentVAluesOp;

    private static MetricDBAgent instance;

    private MetricDBAgent(Context context) {
        super(context, new MetricContentVAluesOp());
        dbHelper = DatabaseOpenHelper.getInstance(context);
        metricContentVAluesOp = new MetricContentVAluesOp();
    }

    public static synchronized MetricDBAgent getInstance(Context context) {
        if (instance == null) {
            instance = new MetricDBAgent(context);
        }
        return instance;
    }

    public synchronized Metric saveMetric(Metric metric) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
        // value is written into the metric either way.
        Long id = db.insert("metrics", null, metricContentVAluesOp.toContentValues(metric));
        metric.setId(id);
        return metric;
    }

    public synchronized void removeMetric(Metric metric) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Matches on the id that saveMetric or retrieveAllMetrics set; a metric whose id matches
        // no row deletes nothing.
        db.delete("metrics", "_id=?", new String[]{String.valueOf(metric.getId())});
    }

    public synchronized Metrics retrieveAllMetrics() {
        // The list starts out empty and is filled here, so a table with no rows yields a Metrics
        // holding an empty list, not null.
        Metrics listOfMetrics = new Metrics();
        listOfMetrics.setDevice_metrics(new ArrayList<Metric>());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM metrics", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Metric m = metricContentVAluesOp.buildFromCursor(cursor);
                listOfMetrics.getDevice_metrics().add(m);

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return listOfMetrics;
    }

    /**
     * Each removal takes the lock on its own, so other synchronized calls can run between two
     * deletions.
     */
    public void removeMetrics(Metrics metrics) {
        for(Metric m : metrics.getDevice_metrics()){
            removeMetric(m);
        }
    }

    public void clearTypeOpenAppMetrics(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Deletes only rows where all three columns equal these exact strings.
        db.delete("metrics",
                "category=? AND type=? AND value=?",
                new String[]{ "pelvonia_internal" , "active_user" , "true" });
    }

}
