/*
 * Feeds a spinner from a list of Pitch objects. The closed view and each drop-down row show a
 * label from getLabel, and both reuse a recycled row when one is given and inflate a new one
 * otherwise.
 */
package com.draleza.t5s.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draleza.t5lib.core.Pitch;
import com.draleza.t5s.R;

import java.util.ArrayList;

/**
 * Spinner of a venue's pitches by name. The last one, "TBC", has no name and shows its alias.
 */
public class PitchesSpinnerAdapter extends ArrayAdapter<Pitch> {

	private Context context;
	private ArrayList<Pitch> pitches;

	public PitchesSpinnerAdapter(Context context, ArrayList<Pitch> pitches) {
		// The same list is handed to the superclass, so the row count and the labels come from one
		// list.
		super(context, R.layout.venues_spinner_item, pitches);
		this.context = context;
		this.pitches = pitches;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.venues_spinner_item, null);
		}

		TextView nameTextView = (TextView) convertView.findViewById(R.id.venueNameTextView);
		nameTextView.setText(getLabel(position).toUpperCase());
		// The drop-down borrows the venue row layout, so its location line is hidden.
		convertView.findViewById(R.id.venueLocationTextView).setVisibility(View.GONE);

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, android.R.layout.simple_spinner_item, null);
		}

		((TextView) convertView.findViewById(android.R.id.text1)).setText(getLabel(position));

		return convertView;
	}

	private String getLabel(int position) {
		Pitch pitch = pitches.get(position);
		// The last position always shows the alias and every other position the name. With three
		// pitches, position 2 gives the alias and positions 0 and 1 give names.
		return position == pitches.size() - 1 ? pitch.getAlias() : pitch.getName();
	}
}
