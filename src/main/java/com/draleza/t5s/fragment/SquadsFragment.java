/*
 * Lists the current user's squads and opens CreateSquadActivity, either to edit a tapped squad or
 * to start a new one. refresh, called by SyncedFragment on resume and after each sync, sets a new
 * adapter built from App's current user.
 */
package com.draleza.t5s.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.activity.CreateSquadActivity;
import com.draleza.t5s.adapter.SquadsAdapter;

/**
 * Squads tab: the user's squads, each opening in CreateSquadActivity's edit mode, and a button that
 * creates a squad.
 */
public class SquadsFragment extends SyncedFragment {

	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_squads, container, false);

		listView = (ListView) view.findViewById(R.id.squadsListView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				Intent intent = new Intent(getActivity(), CreateSquadActivity.class);
				intent.putExtra("editMode", true);
				// The squad is identified by its list position rather than an id, so the edit
				// screen must read squads in the same order. The third row, for example, sends
				// squadIndex 2.
				intent.putExtra("squadIndex", position);
				startActivity(intent);
			}
		});

		view.findViewById(R.id.squadsCreateButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlike the row tap, this passes no extras.
				startActivity(new Intent(getActivity(), CreateSquadActivity.class));
			}
		});

		return view;
	}

	protected void refresh() {
		listView.setAdapter(new SquadsAdapter(getActivity(), App.getInstance().getCurrentUser().getSquads()));
	}
}
