/*
 * Has no fields: both load methods ignore their input and both conversion methods return null.
 */
package com.draleza.t5lib.core;

import android.content.ContentValues;

import com.draleza.t5lib.JSON;

public class Rating extends DataObject {

	public Rating() {
		
	}
		
	@Override
	public void loadValues(ContentValues values) {
	}

	@Override
	public ContentValues getContentValues() {
		return null;
	}

	@Override
	public void loadValues(JSON json) {
	}

	@Override
	public JSON getJSONValues() {
		return null;
	}
	
}
