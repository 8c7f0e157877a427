package com.pelvonia.sdk.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Bidirectional converter of ContentValues and models. <br/>
 * Here, <strong>bidirectional</strong> means you should implement the way to build ContentValues
 * from model and the way to build model from Cursor.
 */
public interface ContentValuesOperator<T> {

    /**
     * Create ContentValues from model
     *
     * @param model The model to be store in db
     * @return The new ContentValues object
     */
    public ContentValues toContentValues(T model);

    /**
     * Create new a model instance from Cursor
     *
     * @param cursor The Cursor to provide the data
     * @return The new model instance.
     */
    public T buildFromCursor(Cursor cursor);
}
