package com.draleza.t5s.fragment;

import android.app.Fragment;

import com.draleza.t5s.util.SyncCallback;
import com.draleza.t5s.util.T5Sync;

/**
 * A tab that redraws from App's user each time it is shown and whenever T5Sync completes.
 */
public abstract class SyncedFragment extends Fragment implements SyncCallback {

	@Override
	public void onStart() {
		super.onStart();
		// Registered only between start and stop, so a stopped tab gets no sync redraws.
		T5Sync.addCallback(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redrawing on resume covers syncs that finished while the tab was stopped.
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

	protected abstract void refresh();
}
