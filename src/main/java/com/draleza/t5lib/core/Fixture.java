/*
 * Holds one fixture record, with its venue, pitch, dates, response counts and list of players, and
 * converts it to and from database rows (ContentValues) and server JSON. The accepted, declined
 * and maybe counts follow the players list through addPlayer, updateCount, removePlayers and
 * recount. They can also be set directly from stored values, so they match the list only after
 * recount or after players are added one by one from empty. loadValues(JSON) also sets fixtureType
 * from the cancelled flag and the start date.
 */
package com.draleza.t5lib.core;

import android.content.ContentValues;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Time;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Fixture extends DataObject {

	/**
	 * fixid is the id written as "id" in JSON and "fixtureid" in rows; userid goes out as
	 * "owner_id".
	 */
	private long fixid;
	private long venueId;
	private long userid;
	
	private String venueName = "";
	private String postcode = "";
	private String details = "";
	private String name = "";
	private Date startDate;
	private Date endDate;
	private long captainId;
	
	/**
	 * Counts per Player state, raised by updateCount or overwritten by the setters and
	 * loadValues(ContentValues).
	 */
	private int acceptedCount;
	private int declinedCount;
	private int maybeCount;
	private int maxPlayers;
	private boolean isCancelled = false;
	private boolean hasVoted = false;
	
	/**
	 * loadValues(JSON) assigns UPCOMING, PREVIOUS or CANCELLED; ALL is never assigned in this
	 * class.
	 */
	public static final int UPCOMING = 1;
	public static final int PREVIOUS = 2; 
	public static final int CANCELLED = 3;
	public static final int ALL = 4;
	
	private int fixtureType;
	
	/**
	 * Starts empty with room for 10; setPlayers swaps in the caller's list and leaves the counts
	 * unchanged, so call recount afterwards if they must match.
	 */
	private ArrayList<Player> players = new ArrayList<Player>(10);
	
	/**
	 * Written to JSON, but neither loadValues method nor getContentValues carries them.
	 */
	double latitude;
	double longitude;
	private long pitchId;
	private String pitchName;
	
	
	
	public void setPlayers(ArrayList<Player> players) {
		this.players = players;
	}
	
	/**
	 * Zeroes the counts too, so they match the now empty list.
	 */
	public void removePlayers() {
		players.clear();
		
		maybeCount = 0;
		declinedCount = 0;
		acceptedCount = 0;
	}
	
	/**
	 * No duplicate check: adding the same player twice counts it twice; playerExists can be used
	 * first.
	 */
	public void addPlayer(Player player) {
		players.add(player);
		updateCount(player.getState());
	}
	
	/**
	 * States other than ACCEPTED, MAYBE and DECLINED change no count; for example state 1
	 * (ACCEPTED) raises acceptedCount by one.
	 */
	public void updateCount(int state) { 
		switch(state) {
			case Player.ACCEPTED:
				acceptedCount++;
			break;
			
			case Player.MAYBE:
				maybeCount++;
			break;
			
			case Player.DECLINED:
				declinedCount++;
			break;
		}
	}
	
	/**
	 * Rebuilds the counts from the list; players with states 1, 1 and -1 give accepted 2, declined
	 * 1, maybe 0.
	 */
	public void recount() {
		maybeCount = 0;
		declinedCount = 0;
		acceptedCount = 0;
		
		for (Player player : players) {
			updateCount(player.getState());
		}
	}
	
	public void setIsCancelled(boolean isCancelled) {
		this.isCancelled = isCancelled; 
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public void setVenueName(String venueName) {
		this.venueName = venueName;			
	}
	
	public void setCaptainId(long captainId) {
		this.captainId = captainId;
	}
	
	public void setHasVoted(boolean hasVoted) {
		this.hasVoted = hasVoted;
	}
	
	public void setVenueId(long venueId) {
		this.venueId = venueId;
	}
	
	public void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
	}
	
	
	public void setFixtureId(long fixid) {
		this.fixid = fixid;
	}
	
	public void setUserId(long userId) {
		this.userid = userId;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setPitchName(String pitchName) {
		this.pitchName = pitchName;
	}
	
	public void setPitchId(long pitchId) {
		this.pitchId = pitchId;
	}
	
	public void setDetails(String details) {
		this.details = details;
	}
	
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
	
	public void setType(int type) {
		this.fixtureType = type;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	/**
	 * Overrides the derived count until the next recount or removePlayers.
	 */
	public void setAcceptedCount(int accepted) {
		this.acceptedCount = accepted;
	}
	
	public void setDeclinedCount(int declined) {
		this.declinedCount = declined;
	}
	
	public void setMaybeCount(int maybeCount) {
		this.maybeCount = maybeCount;		
	}
	
	public ArrayList<Player> getPlayers() {
		return players;
	}
	
	/**
	 * Returns a new list in the original order, empty when no player has that state.
	 */
	public ArrayList<Player> getPlayers(int state) {
		ArrayList<Player> playersByState = new ArrayList<Player>();
		for (Player player : players) {
			if (player.getState() == state)
				playersByState.add(player);
		}
		
		return playersByState;
	}
	
	public boolean isCancelled() {
		return isCancelled;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public double getLatitude() {
		return latitude;
	}
	public String getVenueName() {
		return venueName;
	}
	
	public long getCaptainId() {
		return captainId;
	}
	
	public long getPitchId() {
		return pitchId;
	}
	
	public String getPitchName() {
		return pitchName;
	} 
	
	public long getVenueId() {
		return venueId;
	}
	
	public int getMaxPlayers() {
		return maxPlayers;
	}
	
	public long getUserId() {
		return userid;
	}
	
	public long getFixtureId() {
		return fixid;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDetails() {
		return details;
	}
	
	public String getPostcode() {
		return postcode;
	}
	
	public boolean hasVoted() {
		return hasVoted;
	}
	
	public int getDeclinedCount() {
		return declinedCount;
	}
	
	public int getMaybeCount() {
		return maybeCount;
	}
	
	public int getAcceptedCount() {
		return acceptedCount;
	}
	
	public int getPlayerCount() {
		return players.size();
	}
	
	/**
	 * Returns the first player whose phone number matches ignoring case, or null when none does or
	 * number is null.
	 */
	public Player getPlayerByNumber(String number) {
		for (Player player : players) {
			if (player.getPhoneNumber().equalsIgnoreCase(number))
				return player;
		}
		
		return null;
	}
	
	/**
	 * Same matching rule as getPlayerByNumber, giving only whether a match exists.
	 */
	public boolean playerExists(String number) {
		for (Player player : players) {
			if (player.getPhoneNumber().equalsIgnoreCase(number))
				return true;
		}
		
		return false;
	}
	
	public int getType() {
		return fixtureType;
	}
	
	
	/**
	 * Every numeric key read here must be present, because a null from getAsLong, getAsInteger or
	 * getAsBoolean cannot unbox into the primitive setters. Venue and pitch ids are read as
	 * Integer and widened to long.
	 */
	@Override
	public void loadValues(ContentValues cv) {
		setDbId(cv.getAsLong("_id"));
		setFixtureId(cv.getAsLong("fixtureid"));
		setUserId(cv.getAsLong("fixtureuserid"));
		setVenueId(cv.getAsInteger("fixturevenueid"));
		setPitchId(cv.getAsInteger("fixturepitchid"));
		setVenueName(cv.getAsString("fixturevenuename"));
		setPitchName(cv.getAsString("fixturepitchname"));
		// Dates are parsed with the same Time.serverPattern that getContentValues writes them
		// with, so a stored row reads back into the same fields.
		setStartDate(Time.getTime(cv.getAsString("fixturestartdate"), Time.serverPattern));
		setEndDate(Time.getTime(cv.getAsString("fixtureenddate"), Time.serverPattern));
		setDetails(cv.getAsString("fixturedetails"));
		setName(cv.getAsString("fixturename"));
		setMaxPlayers(cv.getAsInteger("fixturemaxplayers"));
		setPostcode(cv.getAsString("fixturepostcode"));
		setAcceptedCount(cv.getAsInteger("fixtureacceptedcount"));
		setDeclinedCount(cv.getAsInteger("fixturedeclinedcount"));
		setMaybeCount(cv.getAsInteger("fixturemaybecount"));
		setIsCancelled(cv.getAsBoolean("fixtureiscancelled"));
		setHasVoted(cv.getAsBoolean("fixturehasvoted"));
	}

	/**
	 * Carries no "_id" entry; the players list and fixtureType are not stored in the row.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		
		cv.put("fixtureid", getFixtureId());
		cv.put("fixturecaptainid", getCaptainId());
		cv.put("fixtureuserid", getUserId());
		cv.put("fixturevenueid", getVenueId());
		cv.put("fixturevenuename", getVenueName());
		cv.put("fixturepitchid", getPitchId());
		cv.put("fixturepitchname", getPitchName());
		cv.put("fixturestartdate", Time.format(getStartDate(), Time.serverPattern));
		cv.put("fixtureenddate", Time.format(getEndDate(), Time.serverPattern));
		cv.put("fixturedetails", getDetails());
		cv.put("fixturename", getName());
		cv.put("fixturemaxplayers", getMaxPlayers());
		cv.put("fixturepostcode", getPostcode());
		cv.put("fixtureacceptedcount", getAcceptedCount());
		cv.put("fixturedeclinedcount", getDeclinedCount());
		cv.put("fixturemaybecount",  getMaybeCount());
		cv.put("fixtureiscancelled", isCancelled());
		cv.put("fixturehasvoted", hasVoted());
		
		return cv;
	}

	/**
	 * Returns null if any put throws JSONException, so callers must handle a null result.
	 */
	@Override
	public JSON getJSONValues() {
		JSONObject obj = new JSONObject();
		
		try {
			obj.put("name", getName());
			obj.put("id", getFixtureId());
			obj.put("owner_id", getUserId());
			obj.put("captain_id", getCaptainId());
			obj.put("details", getDetails());
			obj.put("date_start", Time.format(startDate, Time.serverPattern));
			obj.put("date_end", Time.format(endDate,Time.serverPattern));
			obj.put("latitude", getLatitude());
			obj.put("longitude", getLongitude());
			obj.put("max_players", getMaxPlayers());
			obj.put("venue_id", getVenueId());
			obj.put("venue_name", getVenueName());
			obj.put("pitch_id", getPitchId());
			obj.put("pitch_name", getPitchName());
			obj.put("cancelled", isCancelled());
			
		} catch (JSONException je) {
			je.printStackTrace();
			return null;
		}
		
		return new JSON(obj);
	}

	/**
	 * Numeric keys that are missing default to 0 and cancelled defaults to false, and the type is
	 * worked out only after all fields are set.
	 */
	@Override
	public void loadValues(JSON json) {
		setName(json.getString("name"));
		setFixtureId(json.getLong("id", 0));
		setUserId(json.getLong("owner_id", 0));
		setCaptainId(json.getLong("captain_id", 0));
		setDetails(json.getString("details"));
		setStartDate(Time.getTime(json.getString("date_start"), Time.serverPattern));
		setEndDate(Time.getTime(json.getString("date_end"), Time.serverPattern));
		setVenueId(json.getLong("venue_id", 0));
		setVenueName(json.getString("venue_name"));
		setIsCancelled(json.getBoolean("cancelled", false));
		setMaxPlayers(json.getInt("max_players", 0));
		setPitchId(json.getLong("pitch_id", 0));
		setPitchName(json.getString("pitch_name"));
		
		// Cancelled wins over any date; otherwise a start strictly after now gives UPCOMING and a
		// start equal to or before now gives PREVIOUS. startDate must be non-null here, or after
		// throws NullPointerException.
		if (isCancelled) {
			setType(CANCELLED);
		} else {
			if (startDate.after(Time.getTime()))
				setType(UPCOMING);
			else
				setType(PREVIOUS);
		}
	}
	
}
