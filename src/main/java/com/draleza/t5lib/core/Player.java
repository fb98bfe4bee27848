/*
 * Holds one invited player on a fixture: name, phone number, response state and team. It is stored
 * as database rows through ContentValues and sent to the server as JSON. Fixture counts players by
 * the state values. A new player has ids of -1, state MAYBE and no team.
 */
package com.draleza.t5lib.core;

import android.content.ContentValues;
import android.util.Log;

import com.draleza.t5lib.JSON;

import org.json.JSONException;
import org.json.JSONObject;

public class Player extends DataObject {

	private long fixtureId = -1;
	private long playerId = -1;
	private long userId = -1;

	private String nickName = "";
	private String lastName = "";
	private String firstName = "";
	private String phoneNumber = "";
	private int state = MAYBE;
	private int team = NO_TEAM;

	/**
	 * Fixture.updateCount switches on these three values, so changing them changes the counts.
	 */
	public final static int DECLINED = -1;
	public final static int MAYBE = 0;
	public final static int ACCEPTED = 1;

	public final static int NO_TEAM = -1;
	public final static int TEAM_RED = 0;
	public final static int TEAM_BLUE = 1;

	public Player() {

	}

	public int getTeam() {
		return team;
	}

	public long getPlayerId() {
		return playerId;
	}

	public void setPlayerId(long playerId) {
		this.playerId = playerId;
	}

	public long getFixtureId() {
		return fixtureId;
	}

	public void setFixtureId(long fixtureId) {
		this.fixtureId = fixtureId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public int getState() {
		return state;
	}

	public void setTeam(int team) {
		this.team = team;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Every numeric key must be present, because a null from getAsLong or getAsInteger cannot
	 * unbox into the primitive setters.
	 */
	@Override
	public void loadValues(ContentValues cv) {
		setDbId(cv.getAsLong("_id"));
		setFirstName(cv.getAsString("playerfirstname"));
		setLastName(cv.getAsString("playerlastname"));
		setNickName(cv.getAsString("playernickname"));
		setState(cv.getAsInteger("playerstate"));
		setPhoneNumber(cv.getAsString("playerphonenumber"));
		setFixtureId(cv.getAsLong("playerfixtureid"));
		setPlayerId(cv.getAsLong("playerid"));
		setUserId(cv.getAsLong("playeruserid"));
		setTeam(cv.getAsInteger("playerteam"));
	}

	/**
	 * Carries no "_id"; its keys match those loadValues(ContentValues) reads back.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();

		cv.put("playerfirstname", getFirstName());
		cv.put("playerfixtureid", getFixtureId());
		cv.put("playerid", getPlayerId());
		cv.put("playerlastname", getLastName());
		cv.put("playernickname", getNickName());
		cv.put("playerphonenumber", getPhoneNumber());
		cv.put("playerstate", getState());
		cv.put("playeruserid", getUserId());
		cv.put("playerteam", getTeam());

		return cv;
	}

	@Override
	public void loadValues(JSON json) {

		setFirstName(json.getString("first_name"));
		setLastName(json.getString("last_name"));
		setPhoneNumber(json.getString("phone_number"));
		setNickName(json.getString("nick_name"));
		// If reading fixture_id throws, the exception is only logged and fixtureId keeps its
		// current value, so the remaining fields still load.
		try {
			setFixtureId(json.getLong("fixture_id", 0));
		} catch(Exception e) {
			Log.d("Caught Error", "No field fixture_id in json");
		}
		setPlayerId(json.getLong("id",0));
		// A missing user_id gives -1, matching the field default, while a missing id gives 0.
		setUserId(json.getLong("user_id",-1));
		setState(json.getInt("state", MAYBE));
		setTeam(json.getInt("team", NO_TEAM));

	}

	/**
	 * Returns null if any put throws JSONException.
	 */
	@Override
	public JSON getJSONValues() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("first_name", getFirstName());
			obj.put("last_name", getLastName());
			obj.put("phone_number", getPhoneNumber());
			obj.put("nick_name", getNickName());
			obj.put("fixture_id", getFixtureId());
			obj.put("id", getPlayerId());
			obj.put("user_id", getUserId());
			obj.put("state", getState());
			obj.put("team", getTeam());

		} catch (JSONException je) {
			je.printStackTrace();
			return null;
		}

		return new JSON(obj);
	}

}
