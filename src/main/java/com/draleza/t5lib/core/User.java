/*
 * Holds a user's profile, badge tallies, fixtures and squads, and moves them between a database
 * row (ContentValues), a server JSON object and plain getters. The fixture list is the shared
 * state. addFixture keeps one entry per fixture id. The upcoming, previous and cancelled views
 * each filter that list against the current time from Time, tag the matching Fixture objects with
 * a type, and sort a new list by start date. The two loadValues methods fill fields from either
 * source, and getContentValues and getJSONValues write them back out, each format carrying a
 * different subset of fields.
 */
package com.draleza.t5lib.core;

import android.content.ContentValues;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends DataObject {
	
	private long userid;
	/**
	 * All of these start as empty strings in the constructor except apiToken, which stays null
	 * until set.
	 */
	private String firstName, lastName, nickName, coverPhotoUrl, phoneNumber, avatarUrl, avatarUri, 
	coverPhotoUri, email, dob, apiToken;
	private ArrayList<Fixture> fixtures;
	private int manOfTheMatchCount, bestSaveCount, bestGoalCount;
	private ArrayList<Squad> squads;
	private Player player;
	private Rating rating;
		
	public User()
	{
		fixtures = new ArrayList<Fixture>();
		nickName = lastName = firstName = dob = phoneNumber = email = "";
		coverPhotoUrl = avatarUrl = coverPhotoUri = avatarUri = "";
		bestSaveCount = bestGoalCount = manOfTheMatchCount = 0;
		squads = new ArrayList<Squad>();
	}
	
	/**
	 * Builds a new Player carrying only the three name fields and the phone number, linked to the
	 * given fixture id; email, avatar, badge counts and the user id are not copied.
	 */
	public Player toPlayer(long fixid)
	{
		Player p = new Player();
		p.setFirstName(firstName);
		p.setLastName(lastName);
		p.setNickName(nickName);
		p.setPhoneNumber(phoneNumber);
		p.setFixtureId(fixid);
		
		return p;
	}
	public void setManOfTheMatchCount(int manOfTheMatchCount) {
		this.manOfTheMatchCount = manOfTheMatchCount;
	}
	
	public int getManOfTheMatchCount() {
		return manOfTheMatchCount;
	}
	
	public void setBestGoalCount(int bestGoalCount) {
		this.bestGoalCount = bestGoalCount;
	}
	
	public int getBestGoalCount() {
		return bestGoalCount;
	}
	
	public void setBestSaveCount(int bestSaveCount) {
		this.bestSaveCount = bestSaveCount;
	}
	
	public int getBestSaveCount() {
		return bestSaveCount;
	}
	
	public void setSquads(ArrayList<Squad> squads) {
		this.squads = squads;
	}
	
	public ArrayList<Squad> getSquads() {
		return squads;
	}
	
	/**
	 * Keeps at most one fixture per id: the first entry with the same id is removed and the new
	 * one is appended, so an updated fixture moves to the end of the list. The date views sort
	 * their own copies, so list order only matters to getFixtureAtPos.
	 */
	public void addFixture(Fixture f)
	{
		long id = f.getFixtureId();
		for(int i=0;i<fixtures.size();i++)
			if(fixtures.get(i).getFixtureId() == id)
			{
				fixtures.remove(i);
				break;
			}
		fixtures.add(f);
	}
	
	public void addSquad(Squad squad)
	{
		// Unlike addFixture there is no duplicate check, so the same squad can be added twice.
		squads.add(squad);
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public void setCoverPhotoUrl(String coverPhoto)
	{
		this.coverPhotoUrl = coverPhoto;
	}
	
	public void setCoverPhotoUri(String coverPhoto)
	{
		this.coverPhotoUri = coverPhoto;
	}
	
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public void setUserId(long id)
	{
		this.userid = id;
	}
	
	public void setAvatarUrl(String url)
	{
		this.avatarUrl = url;
	}
	
	public void setAvatarUri(String uri)
	{
		this.avatarUri = uri;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public void setRating(Rating rating) {
		this.rating = rating;
	}

	public void setPlayer(Player player)
	{
		this.player = player;
	}
	
	public void setFixtures(ArrayList<Fixture> fixtures)
	{
		this.fixtures = fixtures;
	}
	
	public void setApiToken(String token)
	{
		this.apiToken = token;
	}
	
	public long getUserId()
	{
		return userid;
	}
	
	/**
	 * Returns fixtures starting strictly after now that are not cancelled, soonest first, and
	 * marks each UPCOMING.
	 */
	public ArrayList<Fixture> getUpcomingFixtures()
	{		
		Date today = Time.getTime();
		ArrayList<Fixture> list = new ArrayList<Fixture>();
		
		for(int i=0;i<fixtures.size();i++)
		{
			Fixture f = fixtures.get(i);
			// A fixture whose start equals the current instant fails both before and after, so it
			// appears in neither the upcoming nor the previous list.
			if(today.before(f.getStartDate()) && !f.isCancelled())
			{
				list.add(f);
				// The type is set on the shared Fixture object held in fixtures, not on a copy, so
				// the tag stays after the returned list is dropped.
				f.setType(Fixture.UPCOMING);
			}
		}
		
		sort(list, true);

		return list;
	}
	
	/**
	 * Returns non-cancelled fixtures that started strictly before now, newest first, marked PREVIOUS.
	 */
	public ArrayList<Fixture> getPreviousFixtures()
	{
		Date today = Time.getTime();
		ArrayList<Fixture> list = new ArrayList<Fixture>();
		
		for(int i=0;i<fixtures.size();i++)
		{
			Fixture f = fixtures.get(i);
			if(today.after(f.getStartDate()) && !f.isCancelled())
			{
				list.add(f);
				f.setType(Fixture.PREVIOUS);
			}
		}
		
		sort(list, false);
		
		return list;
	}
	
	/**
	 * Returns cancelled fixtures that have not started yet, soonest first, tagged CANCELLED; a
	 * cancelled fixture whose start has passed appears in none of the three views.
	 */
	public ArrayList<Fixture> getCancelledFixtures()
	{
		Date today = Time.getTime();
		ArrayList<Fixture> list = new ArrayList<Fixture>();
		
		for(int i=0;i<fixtures.size();i++)
		{
			Fixture f = fixtures.get(i);
			if(today.before(f.getStartDate()) && f.isCancelled())
			{
				list.add(f);
				f.setType(Fixture.CANCELLED);
			}
		}
		
		sort(list, true);
		
		return list;
	}
	
	/**
	 * Orders by start date, earliest first when ascending and latest first otherwise;
	 * Collections.sort is stable, so fixtures with equal start dates keep their order from the
	 * fixture list.
	 */
	private void sort(ArrayList<Fixture> list, final boolean ascending)
	{
		Collections.sort(list, new Comparator<Fixture>() {
			@Override
			public int compare(Fixture f1, Fixture f2) {
				if(ascending)
					return f1.getStartDate().compareTo(f2.getStartDate());
				else
					return f2.getStartDate().compareTo(f1.getStartDate());
		    }
		});
	}
	
	public ArrayList<Fixture> getFixtures()
	{
		return fixtures;
	}
	
	/**
	 * Positions follow insertion order, not date order; a position outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public Fixture getFixtureAtPos(int pos)
	{
		return fixtures.get(pos);
	}
	
	/**
	 * Linear scan returning the first fixture with the id, or null when none matches.
	 */
	public Fixture getFixtureWithId(long id)
	{
		for(Fixture f : fixtures)
			if(f.getFixtureId() == id)
				return f;
		
		return null;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getNickName() {
		return nickName;
	}
	
	public String getCoverPhotoUrl()
	{
		return coverPhotoUrl;
	}
	
	public String getCoverPhotoUri()
	{
		return coverPhotoUri;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public String getAvatarUrl() {
		return avatarUrl;
	}
	
	public String getAvatarUri() {
		return avatarUri;
	}

	public String getEmail() {
		return email;
	}

	public String getDob() {
		return dob;
	}
	
	public Squad getSquad(int pos)
	{
		return squads.get(pos);
	}
	
	public void removeSquad(Squad squad)
	{
		// Removes the first squad that equals the argument; nothing changes when it is absent.
		squads.remove(squad);
	}

	public String getApiToken() {
		return apiToken;
	}

	
	// save methods
	@Override
	public void loadValues(ContentValues cv)
	{
		// Each getAsLong and getAsInteger result is unboxed into a primitive parameter, so every
		// one of these numeric columns must be present and convertible or the call throws.
		setDbId(cv.getAsLong("_id"));
		setFirstName(cv.getAsString("userfirstname"));
		setLastName(cv.getAsString("userlastname"));
		setNickName(cv.getAsString("usernickname"));
		setPhoneNumber(cv.getAsString("userphonenumber"));
		setUserId(cv.getAsLong("userid"));
		setAvatarUrl(cv.getAsString("useravatarurl"));
		setAvatarUri(cv.getAsString("useravataruri"));
		setEmail(cv.getAsString("useremail"));
		setDob(cv.getAsString("userdob"));
		setApiToken(cv.getAsString("userapikey"));
		setCoverPhotoUrl(cv.getAsString("usercoverphotourl"));
		setCoverPhotoUri(cv.getAsString("usercoverphotouri"));		
		setManOfTheMatchCount(cv.getAsInteger("usermanofthematchcount"));
		setBestGoalCount(cv.getAsInteger("userbestgoalcount"));
		setBestSaveCount(cv.getAsInteger("userbestsavecount"));
	}

	@Override
	public ContentValues getContentValues() {
		// The row carries no _id column, although loadValues reads one back.
		ContentValues values = new ContentValues();
		values.put("userid", getUserId());
		values.put("userfirstname", getFirstName());
		values.put("userlastname", getLastName());
		values.put("usernickname", getNickName());
		values.put("useravatarurl", getAvatarUrl());
		values.put("useravataruri", getAvatarUri());
		values.put("userphonenumber", getPhoneNumber());
		values.put("useremail", getEmail());
		values.put("userdob", getDob());
		values.put("userapikey", getApiToken());
		values.put("usercoverphotourl", getCoverPhotoUrl());
		values.put("usercoverphotouri", getCoverPhotoUri());
		values.put("usermanofthematchcount", getManOfTheMatchCount());
		values.put("userbestgoalcount", getBestGoalCount());
		values.put("userbestsavecount", getBestSaveCount());
		return values;
	}

	@Override
	public void loadValues(JSON json) {
		
		// The id is read as an int with 0 as the fallback, then widened to long.
		long id = json.getInt("id", 0);
		setUserId(id);
		String avatarUrl = json.getString("avatar");
		setAvatarUrl(avatarUrl);
		
		String firstName = json.getString("first_name");
		setFirstName(firstName);
		
		String lastName = json.getString("last_name");
		setLastName(lastName);
		
		String nickName = json.getString("nick_name");
		setNickName(nickName);
		
		String phoneNumber = json.getString("phone_number");
		setPhoneNumber(phoneNumber);
		
		String email = json.getString("email");
		setEmail(email);
		
		String dob = json.getString("date_of_birth");		
		// Keeps only the text before the first T, so a date-time value in the form date, T, time
		// is stored as its date part, while a value with no T passes through unchanged.
		setDob(dob.split("T")[0]);
		
		String apiToken = json.getString("api_token");
		setApiToken(apiToken);
		
		String coverPhoto = json.getString("cover_photo");
		setCoverPhotoUrl(coverPhoto);
		
		// Badge counts are read last because an absent or empty array returns early here; the
		// three counters then keep whatever values they held before.
		JSON badges = json.getArrayFromObject("number_of_badges");
		if (badges == null
				|| badges.getArray() == null
				|| badges.length() == 0) {
			return;
		}
		for(int i = 0; i < badges.length(); i++) {
			
			JSON badge = badges.getJSONObject(i);
			
			int count, award;
			
			count = badge.getInt("count", 0);
			award = badge.getInt("award", 0);

			// Each entry sets the counter for its award; unknown award values are ignored, and if
			// an award appears twice the later count wins.
			switch (award) {
			case Badge.MAN_OF_THE_MATCH:
				setManOfTheMatchCount(count);
				break;
			case Badge.BEST_GOAL:
				setBestGoalCount(count);
				break;
			case Badge.BEST_SAVE:
				setBestSaveCount(count);
				break;
			}
		}
	}

	@Override
	public JSON getJSONValues() {
		
		// Sends only the profile fields: the api token, local URIs and badge counts are left out,
		// and a put failure returns null rather than a partial object.
		JSONObject json = new JSONObject();
		try {
			json.put("id", this.getUserId());
			json.put("avatar", this.getAvatarUrl());
			json.put("first_name", this.getFirstName());
			json.put("last_name", this.getLastName());
			json.put("nick_name", this.getNickName());
			json.put("email", this.getEmail());
			json.put("date_of_birth", this.getDob());
			json.put("phone_number", this.getPhoneNumber());
			json.put("cover_photo", this.getCoverPhotoUrl());
		} catch (JSONException je) {
			je.printStackTrace();
			return null;
		}
		return new JSON(json);
	}
}
