package com.pelvonia.sdk.chat.db.agent;

import android.content.ContentResolver;
import android.content.Context;

import com.pelvonia.sdk.db.ContentValuesOperator;

/**
 * Common code for each DB agent.
 */
public abstract class DBAgent {

    //region Fields

    protected final ContentResolver contentResolver;
    /**
     * Kept in the order the subclass passed them, so subclasses can read each operator by its
     * position.
     */
    protected final ContentValuesOperator[] contentValuesOperators;

    //endregion

    //region Constructors

    protected DBAgent(Context context, ContentValuesOperator... contentValuesOperators) {
        this.contentResolver = context.getContentResolver();
        this.contentValuesOperators = contentValuesOperators;
    }

    //endregion

}
