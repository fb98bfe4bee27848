package com.draleza.t5s.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draleza.t5s.R;
import com.draleza.t5s.activity.PintActivity;

/**
 * Pint tab: a button that opens PintActivity. It shows none of the user's data, so it has nothing
 * to refresh.
 */
public class PintFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to container itself.
		View view = inflater.inflate(R.layout.fragment_pint, container, false);

		// A plain Fragment, so it never registers with T5Sync.
		view.findViewById(R.id.pintButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), PintActivity.class));
			}
		});

		return view;
	}
}
