/*
 * Shows each squad as a row with its upper-cased name, member count and thumbnail. getView fills
 * recycled rows from the squads list at the given position.
 */
package com.draleza.t5s.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draleza.t5lib.core.Squad;
import com.draleza.t5s.R;
import com.draleza.t5s.util.CircularImageView;
import com.draleza.t5s.util.Image;

import java.util.ArrayList;

public class SquadsAdapter extends BaseAdapter {

	private ArrayList<Squad> squads;
	private Context context;

	private int grey;

	public SquadsAdapter(Context context, ArrayList<Squad> squads) {
		this.squads = squads;
		this.context = context;

		grey = context.getResources().getColor(R.color.dark_grey);
	}

	@Override
	public int getCount() {
		return squads.size();
	}

	@Override
	public Object getItem(int position) {
		return squads.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.squad_team_listview_item, null);
		}

		Squad squad = squads.get(position);

		TextView teamNameTextView = (TextView) convertView.findViewById(R.id.squadsTeamNameTextView);
		teamNameTextView.setText(squad.getName().toUpperCase());

		TextView memberCountTextView = (TextView) convertView.findViewById(R.id.squadsMemberCountTextView);
		// Pluralises by size: 1 gives "1 MEMBER", 3 gives "3 MEMBERS".
		memberCountTextView.setText(squad.size() + " MEMBER" + (squad.size() == 1 ? "" : "S"));

		CircularImageView imageView = (CircularImageView) convertView.findViewById(R.id.squadPicImageView);

		// A decoded thumbnail is shown borderless; with none, the placeholder gets a one-pixel
		// grey border.
		Bitmap image = Image.get(squad.getImageThumbUri());
		if (image != null) {
			imageView.setImageBitmap(image);
			imageView.setBorderWidth(0);
		} else {
			imageView.setImageResource(R.drawable.empty_pic);
			imageView.setBorderWidth(1);
			imageView.setBorderColor(grey);
		}

		return convertView;
	}
}
