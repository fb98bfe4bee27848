/*
 * Feeds a spinner of venues: the closed spinner shows the raw venue name in the standard platform
 * item, while the drop-down uses a custom two-line layout. The drop-down treats the first entry
 * and the last entry specially and splits other names into a title and a place part.
 */
package com.draleza.t5s.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draleza.t5lib.core.Venue;
import com.draleza.t5lib.core.Venues;
import com.draleza.t5s.R;

public class VenuesSpinnerAdapter extends ArrayAdapter<Venue> {

	private Context context;
	private Venues venues;

	public VenuesSpinnerAdapter(Context context, Venues venues) {
		// Passing venues to ArrayAdapter makes the superclass supply the count and items from the
		// same list this class indexes.
		super(context, R.layout.venues_spinner_item, venues);
		this.context = context;
		this.venues = venues;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.venues_spinner_item, null);
		}

		Venue venue = venues.get(position);

		TextView nameTextView = (TextView) convertView.findViewById(R.id.venueNameTextView);
		TextView locationTextView = (TextView) convertView.findViewById(R.id.venueLocationTextView);

		// Visibility is reset first because a recycled view may have been hidden by the position
		// cases below.
		nameTextView.setVisibility(View.VISIBLE);
		locationTextView.setVisibility(View.VISIBLE);
		// The first entry shows as an empty row with both lines hidden.
		if (position == 0) {
			nameTextView.setVisibility(View.GONE);
			locationTextView.setVisibility(View.GONE);
		} else if (position == venues.size() - 1) {
			nameTextView.setText(venue.getName().toUpperCase());
			locationTextView.setVisibility(View.GONE);
		} else {

			// Splits on "-": "Arena - North" gives title "ARENA" and location line "NORTH"
			// followed by two spaces and the venue location; a name with no dash gives an empty
			// place part.
			String[] venueName = venue.getName().split("-");
			String name = venueName[0].trim().toUpperCase();
			String s = venueName.length > 1 ? venueName[1].trim().toUpperCase() : "";

			nameTextView.setText(name);
			locationTextView.setText(s + "  " + venue.getLocation());
		}

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The closed spinner uses the framework's simple item, whose single text view is
			// text1.
			convertView = View.inflate(context, android.R.layout.simple_spinner_item, null);
		}

		Venue venue = venues.get(position);

		TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

		textView.setText(venue.getName());

		return convertView;
	}

}
