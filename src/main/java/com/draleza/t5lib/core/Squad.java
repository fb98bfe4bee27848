/*
 * Holds a squad's ids, name and image URIs plus its list of contacts. Only the scalar fields are
 * stored in a database row through ContentValues. The contacts are read through get, size and
 * getContacts, and setContacts replaces the whole list.
 */
package com.draleza.t5lib.core;

import android.content.ContentValues;

import java.util.ArrayList;

public class Squad extends DataObject {

	private long userId = 0;
	private long squadId = 0;
	private String imageThumbUri = "";
	private String imageUri = "";
	private String name = "";
	
	private ArrayList<SquadContact> contacts = new ArrayList<SquadContact>();
	
	public Squad() {
		
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size() minus 1.
	 */
	public SquadContact get(int index) {
		return contacts.get(index);
	}
	
	public int size() {
		return contacts.size();
	}
	
	public void setSquadId(long id) {
		squadId = id;
	}
	
	public long getSquadId() {
		return squadId;
	}
	
	public void setUserId(long id) {
		this.userId = id;
	}
	
	public long getUserId() {
		return userId;
	}
	
	public String getImageThumbUri() {
		return imageThumbUri;
	}
	
	public String getImageUri() {
		return imageUri;
	}
	
	public void setImageUri(String uri) {
		imageUri = uri;
	}
	
	public void setImageThumbUri(String uri) {
		imageThumbUri = uri;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public ArrayList<SquadContact> getContacts() {
		return contacts;
	}
	
	public void setContacts(ArrayList<SquadContact> contacts) {
		this.contacts = contacts;
	}
	
	/**
	 * Both long keys must be present, since a null from getAsLong cannot unbox into the setters;
	 * the contacts list is left as it was.
	 */
	@Override
	public void loadValues(ContentValues cv) {
		setDbId(cv.getAsLong("_id"));
		setName(cv.getAsString("squadname"));
		setUserId(cv.getAsLong("squaduserid"));
		setImageUri(cv.getAsString("squadimageuri"));
		setImageThumbUri(cv.getAsString("squadimagethumburi"));
		setSquadId(cv.getAsLong("squadid"));

	}

	/**
	 * Carries no "_id"; the contacts list is not part of the row.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		
		cv.put("squadname", getName());
		cv.put("squadid", getSquadId());
		cv.put("squadimageuri", getImageUri());
		cv.put("squadimagethumburi", getImageThumbUri());
		cv.put("squaduserid", getUserId());
		
		return cv;
	}

	

}
