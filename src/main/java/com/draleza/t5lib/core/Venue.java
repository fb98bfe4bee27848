/*
 * Builds a venue from a JSON object: id, name, location, optional coordinates, and pitches parsed
 * one Pitch per array entry. The pitch accessors depend on loadValues having run, since that is
 * where the pitch list is created.
 */
package com.draleza.t5lib.core;

import com.draleza.t5lib.JSON;

import java.util.ArrayList;

public class Venue extends DataObject {

	private long id;
	private String name, location;
	private double lon, lat;
	private ArrayList<Pitch> pitches;

	public void setName(String name) {
		this.name = name;
	}
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getLocation() {
		return location;
	}
	
	public double getLon() {
		return lon;
	}
	
	public double getLat() {
		return lat;
	}
	
	public int getPitchCount()
	{
		// Throws until loadValues has run, because pitches is only created there.
		return pitches.size();
	}
	
	public Pitch getPitch(int pos)
	{
		return pitches.get(pos);
	}
	
	@Override
	public void loadValues(JSON json) {
		
		id = json.getLong("id", 0);
		name = json.getString("name");
		location = json.getString("location");
		
		JSON coords = json.getJSONObject("coords");
		// Without a coords object, lon and lat keep their earlier values, which are 0 on a fresh
		// Venue.
		if (coords != null) {
			lon = coords.getDouble("longitude", 0);
			lat = coords.getDouble("latitude", 0);
		}
		
		JSON jsonPitches = json.getArrayFromObject("pitches");
		pitches = new ArrayList<Pitch>();
		if (jsonPitches == null
				|| jsonPitches.getArray() == null
				|| jsonPitches.length() == 0) {
			return;
		}
		
		for (int i = 0; i < jsonPitches.length(); i++) {
			
			Pitch p = new Pitch();
			p.loadValues(jsonPitches.getJSONObject(i));
			pitches.add(p);
		}
		
		// extra "to be confirmed" pitch entry
		Pitch tbc = new Pitch();
		// The TBC entry is added only after at least one parsed pitch, so three pitches in the
		// array give a count of four and an empty array gives zero.
		tbc.setAlias("TBC");
		pitches.add(tbc);
	}

	public ArrayList<Pitch> getPitches() {
		return pitches;
	}
}
