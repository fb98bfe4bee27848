/*
 * Holds one vote: a voter giving an award to a votee in a fixture, plus a vote id. It converts to
 * and from a database row and a JSON object. The four-argument constructor fills every field
 * except the vote id, which stays 0.
 */
package com.draleza.t5lib.core;

import android.content.ContentValues;

import com.draleza.t5lib.JSON;

import org.json.JSONException;
import org.json.JSONObject;

public class Vote extends DataObject {
	
	private int award;
	private long voteId, fixtureId, voterId, voteeId;
	
	/**
	 * voteeId is not assigned here and keeps its default of 0.
	 */
	public Vote() { award = 0; voteId = fixtureId = voterId = 0; }
	
	public Vote(long fixtureId, long voterId, long voteeId, int award) {
	
		voteId = 0;
		this.fixtureId = fixtureId;
		this.voterId = voterId;
		this.voteeId = voteeId;
		this.award = award;
	}
	
	public long getVoteeId() {
		return voteeId;
	}
	
	public void setVoteeId(long voteeId) {
		this.voteeId = voteeId;
	}

	public long getFixtureId() {
		return fixtureId;
	}

	public void setFixtureId(long fixtureId) {
		this.fixtureId = fixtureId;
	}

	public long getVoterId() {
		return voterId;
	}

	public void setVoterId(long voterId) {
		this.voterId = voterId;
	}

	public long getVoteId() {
		return voteId;
	}

	public void setVoteId(long voteId) {
		this.voteId = voteId;
	}

	public int getAward() {
		return award;
	}
	
	public void setAward(int award)
	{
		this.award = award;
	}
	
	@Override
	public void loadValues(ContentValues cv)
	{
		setDbId(cv.getAsLong("_id"));
		// Each value is unboxed into a primitive field, so all of these columns must be present or
		// the call throws; the award lives in the votecategory column.
		voteId = cv.getAsLong("voteid");
		fixtureId = cv.getAsLong("votefixtureid");
		voterId = cv.getAsLong("votevoterid");
		voteeId = cv.getAsLong("votevoteeid");
		award = cv.getAsInteger("votecategory");
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// The row carries no _id column, although loadValues reads one back.
		values.put("votecategory", award);
		values.put("votefixtureid", fixtureId);
		values.put("voteid", voteId);
		values.put("votevoteeid", voteeId);		
		values.put("votevoterid", voterId);
		return values;
	}
	
	@Override
	public void loadValues(JSON json)
	{
		voteId = json.getLong("id", 0);
		fixtureId = json.getLong("fixture_id", 0);
		voterId = json.getLong("voter_id", 0);
		voteeId = json.getLong("votee_id", 0);
		award = json.getInt("award", 0);

	}

	@Override
	public JSON getJSONValues() {
		// The vote id is not sent. A put failure is only printed, and a JSON wrapping whatever was
		// put so far is still returned.
		JSONObject json = new JSONObject();
		try {
			json.put("fixture_id", fixtureId);
			json.put("voter_id", voterId);
			json.put("votee_id", voteeId);
			json.put("award", award);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSON(json);
	}

}
