package com.draleza.t5s.fragment;

import android.app.Fragment;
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
import com.draleza.t5s.util.SyncCallback;
import com.draleza.t5s.util.T5Sync;

/**
 * Squads tab: the user's squads, each opening in CreateSquadActivity's edit mode, and a button that
 * creates a squad.
 */
public class SquadsFragment extends Fragment implements SyncCallback {

	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_squads, container, false);

		listView = (ListView) view.findViewById(R.id.squadsListView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				Intent intent = new Intent(getActivity(), CreateSquadActivity.class);
				intent.putExtra("editMode", true);
				intent.putExtra("squadIndex", position);
				startActivity(intent);
			}
		});

		view.findViewById(R.id.squadsCreateButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CreateSquadActivity.class));
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		T5Sync.addCallback(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onStop() {
		super.onStop();
		T5Sync.removeCallback(this);
	}

	public void onSyncComplete(boolean success) {
		refresh();
	}

	private void refresh() {
		listView.setAdapter(new SquadsAdapter(getActivity(), App.getInstance().getUser_2().getSquads()));
	}
}
