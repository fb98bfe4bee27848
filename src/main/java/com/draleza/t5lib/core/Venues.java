/*
 * List of Venue objects that can also return their names, index for index.
 */
package com.draleza.t5lib.core;

import java.util.ArrayList;

public class Venues extends ArrayList<Venue> {
	
	public Venues() {}
	
	public ArrayList<String> getVenuesList() {
		
		ArrayList<String> venues = new ArrayList<String>();
		for(int i=0;i<size();i++)
			venues.add(get(i).getName());
		
		return venues;
	}
}
