/*
 * Shows the current user's fixtures in three groups that open expanded. Tapping a fixture opens
 * its screen, and the button opens the create screen. The adapter starts with no fixtures in
 * onCreateView. refresh, which SyncedFragment calls on resume and after each sync, fills the
 * adapter's three lists from App's current user and redraws, so it relies on onCreateView having
 * set the adapter.
 */
package com.draleza.t5s.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.draleza.t5lib.core.User;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.activity.CreateFixtureActivity;
import com.draleza.t5s.activity.ViewFixtureActivity;
import com.draleza.t5s.adapter.FixturesExpandableAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fixtures tab: the user's fixtures under "Upcoming", "Previous" and "Cancelled", each opening in
 * ViewFixtureActivity, and a button that creates a fixture.
 */
public class FixtureFragment extends SyncedFragment {

	private ExpandableListView listView;
	private FixturesExpandableAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fixtures, container, false);

		adapter = new FixturesExpandableAdapter(getActivity(),
				new ArrayList<String>(Arrays.asList("Upcoming", "Previous", "Cancelled")), null, null, null);
		listView = (ExpandableListView) view.findViewById(R.id.fixturesExpandableListView);
		listView.setAdapter(adapter);
		// Every group is expanded once at creation, so fixtures show without tapping a heading.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			listView.expandGroup(i);
		}
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			// The last argument is the child id the adapter reports, and it is passed on as the
			// fixture id.
			public boolean onChildClick(ExpandableListView parent, View row, int group, int child, long fixtureId) {
				Intent intent = new Intent(getActivity(), ViewFixtureActivity.class);
				intent.putExtra("fixtureId", fixtureId);
				startActivity(intent);
				// Returning true marks the click as handled.
				return true;
			}
		});

		view.findViewById(R.id.fixturesCreateButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CreateFixtureActivity.class));
			}
		});

		return view;
	}

	protected void refresh() {
		User user = App.getInstance().getCurrentUser();
		adapter.setUpcomingFixtures(user.getUpcomingFixtures());
		adapter.setPreviousFixtures(user.getPreviousFixtures());
		adapter.setCancelledFixtures(user.getCancelledFixtures());
		// The adapter object is kept across refreshes, so it must be told its lists changed before
		// the list redraws.
		adapter.notifyDataSetChanged();
	}
}
