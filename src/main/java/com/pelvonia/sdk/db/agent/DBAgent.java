/*
 * Holds the context, its ContentResolver and the converters that subclasses pass to the
 * constructor, for subclasses to use when reading and writing records.
 */
package com.pelvonia.sdk.db.agent;

import android.content.ContentResolver;
import android.content.Context;

import com.pelvonia.sdk.db.ContentValuesOperator;

public abstract class DBAgent {

    protected final Context context;

    protected final ContentResolver contentResolver;

    /**
     * Kept in the order the subclass passes them; PushDeliveriesDBAgent reads its converter back
     * from index 0.
     */
    protected final ContentValuesOperator[] contentValuesOperators;

    protected DBAgent(Context context, ContentValuesOperator... contentValuesOperators) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.contentValuesOperators = contentValuesOperators;
    }

}
