package com.draleza.t5lib.db;

import android.content.ContentValues;

import com.draleza.t5lib.JSON;

/**
 * An object that loads itself from a database row or a server answer and gives back both forms.
 */
public interface Loadable {
    /**
     * Row form; the keys are the column names listed in DBInfo.
     */
    void loadValues(ContentValues values);

    void loadValues(JSON values);

    /**
     * Gives back the form loadValues(ContentValues) reads.
     */
    ContentValues getContentValues();

    JSON getJSONValues();
}
