package com.draleza.t5s.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.core.YTVideo;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.activity.MainActivity;
import com.draleza.t5s.adapter.VideosAdapter;

import java.util.ArrayList;

/**
 * Videos tab: all videos (type 2) or the videos of the user's games (type 1), fetched from the
 * server as groups of videos each time the tab is shown, a choice is made or a sync completes.
 */
public class VideosFragment extends SyncedFragment {

	/**
	 * These two values are compared here and handed to VideosAdapter; the server call is chosen by
	 * branch, not by value.
	 */
	private static final int ALL_VIDEOS = 2;
	private static final int MY_GAMES = 1;

	private Button allButton;
	private Button myGamesButton;
	private ListView listView;
	private VideosAdapter adapter;
	private int videoType = ALL_VIDEOS;
	private int red;
	private int black;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_videos, container, false);

		red = getResources().getColor(R.color.red);
		black = getResources().getColor(R.color.black);

		listView = (ListView) view.findViewById(R.id.videosListView);

		allButton = (Button) view.findViewById(R.id.videosAllButton);
		allButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				load(ALL_VIDEOS);
			}
		});
		myGamesButton = (Button) view.findViewById(R.id.videosMyGamesButton);
		myGamesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				load(MY_GAMES);
			}
		});

		return view;
	}

	/** A new adapter each time, so its hearts read the favourites again (the video screen changes them). */
	protected void refresh() {
		// The groups start empty and stay so until load answers.
		adapter = new VideosAdapter((MainActivity) getActivity(), new ArrayList<ArrayList<YTVideo>>(), videoType);
		listView.setAdapter(adapter);
		load(videoType);
	}

	/**
	 * Marks the choice in red and fetches its videos; an answer for a choice no longer current is
	 * dropped.
	 */
	private void load(final int type) {
		// Set before the request, so an earlier answer for the other choice fails the check in
		// onSuccess.
		videoType = type;
		allButton.setTextColor(type == ALL_VIDEOS ? red : black);
		myGamesButton.setTextColor(type == MY_GAMES ? red : black);

		ServerResponse answer = new ServerResponse() {

			public void onSuccess(JSON response) {
				// type is this call's choice and videoType the latest one. Two answers for the
				// same choice are both applied.
				if (type != videoType) {
					return;
				}

				ArrayList<ArrayList<YTVideo>> groups = new ArrayList<ArrayList<YTVideo>>();
				// The answer is an array of arrays, one per group; for example, [[a, b], [c]]
				// gives two groups of 2 and 1 videos.
				for (int i = 0; i < response.length(); i++) {
					JSON group = response.getArrayAt(i);
					ArrayList<YTVideo> videos = new ArrayList<YTVideo>();
					for (int j = 0; j < group.length(); j++) {
						YTVideo video = new YTVideo();
						video.loadValues(group.getJSONObject(j));
						videos.add(video);
					}
					// The adapter heads each row with its group's first video.
					if (videos.size() > 0) {
						groups.add(videos);
					}
				}
				// adapter is read when the answer arrives, so an answer started before a refresh
				// fills the newer adapter.
				adapter.setVideos(groups, type);
				adapter.notifyDataSetChanged();
			}

			// A failed load leaves the list as it was.
			public void onFailure(int statusCode, JSON errorResponse) {
			}
		};

		if (type == ALL_VIDEOS) {
			T5RestClient.getAllVideos(answer);
		}
		else {
			// The current user's id is read at call time.
			T5RestClient.getFixtureVideos(App.getInstance().getCurrentUser().getUserId(), answer);
		}
	}
}
