/*
 * Holds one contact in a squad: names, phone number, lookup key, squad id and user id. It is
 * stored as a database row through ContentValues and turned into a fixture Player by toPlayer. Its
 * JSON methods do nothing: loadValues(JSON) ignores its input and getJSONValues returns null.
 */
package com.draleza.t5lib.core;

import android.content.ContentValues;

import com.draleza.t5lib.JSON;

public class SquadContact extends DataObject {

	/**
	 * These strings have no default and stay null until set or loaded.
	 */
	private String firstName;
	private String lastName;
	private String nickName;
	private String lookUpKey;
	private String phoneNumber;
	
	private long squadId = -1;
	private long userId = -1;
	
	/**
	 * The new player keeps Player defaults for state (MAYBE), team (NO_TEAM) and playerId (-1);
	 * lookUpKey and squadId are not carried over.
	 */
	public Player toPlayer(long fixtureId) {
		Player player = new Player();
		player.setFirstName(firstName);
		player.setLastName(lastName);
		player.setNickName(nickName);
		player.setPhoneNumber(phoneNumber);
		player.setFixtureId(fixtureId);
		player.setUserId(userId);
		
		return player;
	}
	
	public SquadContact() {
		
	}
	
	public long getUserId() {
		return userId;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public String getLookUpKey() {
		return lookUpKey;
	}
	
	public void setLookUpKey(String key) {
		lookUpKey = key;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public void setPhoneNumber(String number) {
		phoneNumber = number;
	}
	
	public String getNickName() {
		return nickName;
	}
	
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public long getSquadId() {
		return squadId;
	}
	
	public void setSquadId(long squadId) {
		this.squadId = squadId;
	}
	
	/**
	 * The two long keys must be present because a null from getAsLong cannot unbox; a missing
	 * string key leaves that field null.
	 */
	@Override
	public void loadValues(ContentValues cv) {
		setDbId(cv.getAsLong("_id"));
		setFirstName(cv.getAsString("squadcontactfirstname"));
		setLastName(cv.getAsString("squadcontactlastname"));
		setLookUpKey(cv.getAsString("squadcontactlookupkey"));
		setNickName(cv.getAsString("squadcontactnickname"));
		setPhoneNumber(cv.getAsString("squadcontactphonenumber"));
		setSquadId(cv.getAsLong("squadcontactsquadid"));
		setUserId(cv.getAsLong("squadcontactuserid"));
	}

	/**
	 * Carries no "_id"; null strings are stored as they are.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		
		cv.put("squadcontactfirstname", getFirstName());
		cv.put("squadcontactlastname", getLastName());
		cv.put("squadcontactlookupkey", getLookUpKey());
		cv.put("squadcontactnickname", getNickName());
		cv.put("squadcontactphonenumber", getPhoneNumber());
		cv.put("squadcontactsquadid", getSquadId());
		cv.put("squadcontactuserid", getUserId());
		
		return cv;
	}

	@Override
	public void loadValues(JSON json) {
	}

	@Override
	public JSON getJSONValues() {
		return null;
	}

}
