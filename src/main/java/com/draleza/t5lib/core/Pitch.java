/*
 * Holds one pitch's id, venue id, name and alias, filled only from JSON by loadValues; ids start
 * at -1, and once loaded a missing key gives 0.
 */
package com.draleza.t5lib.core;

import com.draleza.t5lib.JSON;

public class Pitch extends DataObject {

	private long venueId = -1;
	private long id = -1;
	private String alias = "";
	private String name = "";
	
	public Pitch() { 
		
	}
	
	
	public long getId() {
		return id;
	}
	
	public long getVenueId() {
		return venueId;
	}
	
	public String getName() {
		return name;
	}
	
	public String getAlias() {
		return alias;
	}
	
	
	@Override
	public void loadValues(JSON json) {
		id = json.getLong("id", 0);
		name = json.getString("name");
		alias = json.getString("alias");
		venueId = json.getLong("venue_id", 0);
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
	
}
