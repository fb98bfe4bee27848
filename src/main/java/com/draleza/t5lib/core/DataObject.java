/*
 * Base for storable records: holds the local database id and supplies no-op Loadable methods whose
 * getters return null. Subclasses override only the conversions they support, so Contact, for
 * instance, keeps these JSON ones.
 */
package com.draleza.t5lib.core;

import android.content.ContentValues;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.db.Loadable;

public class DataObject implements Loadable {
    protected long dbid;
    
    public void setDbId(long value) {
        dbid = value;
    }
    
    public long getDbId() {
        return dbid;
    }

    @Override
    public void loadValues(ContentValues values) {

    }

    @Override
    public void loadValues(JSON values) {

    }

    @Override
    public ContentValues getContentValues() {
        return null;
    }

    @Override
    public JSON getJSONValues() {
        return null;
    }

}
