/*
 * Shows the current user's upcoming fixtures followed by the previous ones in a single list. A row
 * tap opens that fixture, and three buttons open the profile, how-it-works and terms screens.
 * refresh, called by SyncedFragment on resume and after each sync, builds a new adapter each time,
 * so the list has no adapter until the first refresh.
 */
package com.draleza.t5s.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.User;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.activity.HowItWorksActivity;
import com.draleza.t5s.activity.TermsActivity;
import com.draleza.t5s.activity.ViewFixtureActivity;
import com.draleza.t5s.activity.ViewProfileActivity;
import com.draleza.t5s.adapter.FixturesAdapter;

import java.util.ArrayList;

/**
 * Home tab: the user's upcoming then previous fixtures, and links to the user's profile, how it
 * works and the terms.
 */
public class HomeFragment extends SyncedFragment {

	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);

		listView = (ListView) view.findViewById(R.id.homeFixturesListView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The row id the adapter reports is passed on as the fixture id.
			public void onItemClick(AdapterView<?> parent, View row, int position, long fixtureId) {
				Intent intent = new Intent(getActivity(), ViewFixtureActivity.class);
				intent.putExtra("fixtureId", fixtureId);
				startActivity(intent);
			}
		});

		view.findViewById(R.id.homeProfileButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ViewProfileActivity.class);
				// The user id is read at tap time, so it follows whichever user is current then.
				intent.putExtra("userId", App.getInstance().getCurrentUser().getUserId());
				startActivity(intent);
			}
		});
		view.findViewById(R.id.homeHowItWorksButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), HowItWorksActivity.class));
			}
		});
		view.findViewById(R.id.homeTermsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), TermsActivity.class));
			}
		});

		return view;
	}

	protected void refresh() {
		User user = App.getInstance().getCurrentUser();
		ArrayList<Fixture> fixtures = user.getUpcomingFixtures();
		// Upcoming rows come first and previous rows after them, each in the order its list holds.
		fixtures.addAll(user.getPreviousFixtures());
		// A fresh adapter replaces the old one on each refresh, so no change notification is
		// needed.
		listView.setAdapter(new FixturesAdapter(getActivity(), fixtures));
	}
}
