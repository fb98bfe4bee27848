/*
 * Shows the profile of the user named by the "userId" intent extra: full name, upper-cased
 * nickname, avatar, cover photo and three badge counts. The favourite-video thumbnails and an Edit
 * action appear only when that id matches the signed-in user. onCreate looks up the views and
 * starts a server fetch whose success callback feeds loadProfile, which calls showBadges and then
 * fills in the text and images. onResume also redraws the own profile from the locally held
 * current user each time the screen comes back, such as after EditProfileActivity. Tapping a
 * thumbnail opens VideoActivity for that video.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.core.YTVideo;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.ui.ImageViewHolder;
import com.draleza.t5s.ui.Titlebar;
import com.draleza.t5s.util.Image;
import com.draleza.t5s.util.ImageLoader;

import java.util.ArrayList;

public class ViewProfileActivity extends Activity {
	
	private User user;
	private ImageLoader imageLoader;
	private DisplayMetrics metrics;
	private Titlebar titlebar;
	private long userId;
	private HorizontalScrollView scrollView;
	private TextView emptyTextView;
	private int ytThumbWidth;
	
	private ImageView manOfTheMatchImageView;
	private ImageView bestGoalImageView;
	private ImageView bestSaveImageView;
	private TextView manOfTheMatchTextView;
	private TextView bestGoalTextView;
	private TextView bestSaveTextView;
	private ImageView coverImageView;
	private ImageView profileImageView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_profile);
		
		metrics = com.draleza.t5s.util.System.getMetrics(this);
		// Thumbnail width in pixels, scaled from 150 density-independent units; at density 2.0
		// this gives 300 px, which goes to each thumbnail's ImageViewHolder.
		ytThumbWidth = (int) (metrics.density * 150);
		imageLoader = new ImageLoader(this);
		user = App.getInstance().getCurrentUser();
		// A missing extra gives 0, so the fetch below asks for user 0.
		userId = getIntent().getLongExtra("userId", 0);
		
		titlebar = new Titlebar(this, findViewById(R.id.profileTitlebar), "Profile", 5, 5);
		
		scrollView = (HorizontalScrollView) findViewById(R.id.viewProfileFavVideosHScrollView);
		emptyTextView = (TextView) findViewById(R.id.viewProfileEmptyFavVideosTextView);
		
		manOfTheMatchImageView = (ImageView) findViewById(R.id.profileManOfTheMatchImageView);
		bestGoalImageView = (ImageView) findViewById(R.id.profileBestGoalImageView);
		bestSaveImageView = (ImageView) findViewById(R.id.profileBestSaveImageView);
		manOfTheMatchTextView = (TextView) findViewById(R.id.profileManOfTheMatchCountTextView);
		bestGoalTextView = (TextView) findViewById(R.id.profileBestGoalCountTextView);
		bestSaveTextView = (TextView) findViewById(R.id.profileBestSaveCountTextView);
		
		// Comparing with the current user's id decides own versus other profile. An other profile
		// gets no Edit action or favourites, and INVISIBLE keeps the favourites section's space in
		// the layout.
		if (userId == user.getUserId()) {
			titlebar.setRightTextVisibility(View.VISIBLE);
			titlebar.setRightText("Edit");
			titlebar.setRightClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivity(new Intent(ViewProfileActivity.this, EditProfileActivity.class));
				}
			});
			setupFavVideos();
		} else {
			findViewById(R.id.viewProfileFavVideoView).setVisibility(View.INVISIBLE);
		}
		
		// Runs for both cases. For the own profile, onResume has already drawn the local copy, and
		// the server copy redraws it when it arrives.
		getUser(userId);
	}
	
	/**
	 * Asynchronous: builds a fresh User from the response JSON and hands it to loadProfile. On
	 * failure it only shows a toast, so the views keep whatever they last showed.
	 */
	private void getUser(long userId) {
		T5RestClient.getUser(userId, new ServerResponse() {
			
			@Override
			public void onSuccess(JSON response) {
				User userProfile = new User();
				userProfile.loadValues(response);
				
				loadProfile(userProfile);
			}
			
			@Override
			public void onFailure(int status, JSON errorResponse) {
				Toasty.show(ViewProfileActivity.this, "Could not get users profile");
			}
		});
	}
	
	private void setupFavVideos() {
		// The response is read as a JSON array with one video object per element.
		T5RestClient.getFavVideos(new ServerResponse() {

			@Override
			public void onSuccess(JSON response) {
				ArrayList<YTVideo> favs = new ArrayList<YTVideo>();
				
				for (int i = 0; i < response.length(); i++) {
					YTVideo video = new YTVideo();
					video.loadValues(response.getJSONObject(i));
					// The id is copied into videoId because playerListener sends getVideoId to
					// VideoActivity.
					video.setVideoId(video.getId());
					favs.add(video);
				}
				
				// An empty list hides the scroller and shows the empty-state text instead.
				if (favs.size() == 0) {
					scrollView.setVisibility(View.GONE);
					emptyTextView.setVisibility(View.VISIBLE);
				} else {
					scrollView.setVisibility(View.VISIBLE);
					emptyTextView.setVisibility(View.GONE);
					setupFavouriteView(favs);	
				}
			}

			@Override
			public void onFailure(int status, JSON errorResponse) {
				Toasty.show(ViewProfileActivity.this, "Could not fetch favourites list. Please try again.");
			}
		});
	}
	
	/**
	 * Each video gets its own inflated list item, tagged with the video so the shared
	 * playerListener can recover it on click.
	 */
	private void setupFavouriteView(ArrayList<YTVideo> videos) {
		LinearLayout videoContainer = (LinearLayout) findViewById(R.id.viewProfileVideoContainer);
		
		for (YTVideo video: videos) {
			View playerView = View.inflate(this, R.layout.fragment_videos_listitem_video, null);
			playerView.setTag(video);
			playerView.setOnClickListener(playerListener);
			
			ImageView ytView = (ImageView) playerView.findViewById(R.id.youtube_view);
			// The placeholder shows until the asynchronous thumbnail load replaces it.
			ytView.setImageResource(R.drawable.empty_youtube);
			TextView dateTextView = (TextView) playerView.findViewById(R.id.youtubeDateTextView);
			// Shows the part of the title after its first comma, so "Final, Saturday" gives "
			// Saturday". A title with no comma has no element 1 to read.
			dateTextView.setText(video.getTitle().split(",")[1]);
			
			imageLoader.DisplayImage(video.getThumbnail(), new ImageViewHolder(ytView, R.drawable.empty_youtube, ytThumbWidth, 0));
			CheckBox heart = (CheckBox) playerView.findViewById(R.id.youtubeHeartCheckBox);
			// The favourite toggle from the shared list-item layout is not shown on this screen.
			heart.setVisibility(View.GONE);
			
			videoContainer.addView(playerView);
		}
	}
	
	/**
	 * One listener serves every thumbnail. It logs an analytics event and reads the video back
	 * from the clicked view's tag.
	 */
	private View.OnClickListener playerListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			App.getInstance().sendEvent(R.string.category_video, R.string.action_clicked, "Video Clicked");
			YTVideo video = (YTVideo) v.getTag();
			Intent intent = new Intent(ViewProfileActivity.this, VideoActivity.class);
			intent.putExtra("url", video.getUrl());
			intent.putExtra("thumbnail", video.getThumbnail());
			intent.putExtra("videoId", video.getVideoId());
			startActivity(intent);
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only the own profile is redrawn here, from the in-memory current user. Other profiles
		// come solely from the server fetch.
		if (userId == user.getUserId()) {
			loadProfile(user);
		}
	}
	
	private void loadProfile(User userProfile) {
		showBadges(userProfile);
		
		TextView nameTextView = (TextView) findViewById(R.id.profileNameTextView);
		nameTextView.setText(userProfile.getFirstName() + " " + userProfile.getLastName());

		TextView nicknameTextView = (TextView) findViewById(R.id.profileNicknameTextView);
		nicknameTextView.setText(userProfile.getNickName().toUpperCase());
		
		coverImageView = (ImageView) findViewById(R.id.profileBackgroundImageView);
		profileImageView = (ImageView) findViewById(R.id.profileAvatarImageView);
				
		// Other users' images load asynchronously from URLs. The own profile's images are read
		// from local URIs instead.
		if (user.getUserId() != userProfile.getUserId()) {
			// Another user's profile: load images from the server
			Log.wtf("Profile", userProfile.getJSONValues().getObject().toString());
			// The avatar gets the empty_pic2 placeholder. The cover below gets no placeholder (0)
			// and the full screen width in pixels.
			imageLoader.DisplayImage(userProfile.getAvatarUrl(), new ImageViewHolder(profileImageView, R.drawable.empty_pic2, 0, 0));
			
			// Display cover photo
			imageLoader.DisplayImage(userProfile.getCoverPhotoUrl(), new ImageViewHolder(coverImageView, 0, metrics.widthPixels, 0));
			
		} else {
			Bitmap image = Image.get(userProfile.getAvatarUri());
			// A null bitmap leaves the view showing whatever image it already had.
			if (image != null) {
				profileImageView.setImageBitmap(image);
			}
			
			// Display cover photo
			image = Image.get(userProfile.getCoverPhotoUri());
			if (image != null) {
				coverImageView.setImageBitmap(image);
			}
		}
	}
	
	/**
	 * Each of the three counts follows the same rule. A positive count shows the coloured badge
	 * and its number, so 3 shows "3". Zero or below shows the grey badge and hides the number with
	 * INVISIBLE, which keeps its space.
	 */
	private void showBadges(User user) {
		int manOfTheMatchCount = user.getManOfTheMatchCount();
		int bestGoalCount = user.getBestGoalCount();
		int bestSaveCount = user.getBestSaveCount();
		
		if (manOfTheMatchCount > 0) {
			manOfTheMatchImageView.setImageResource(R.drawable.man_of_the_match);
			manOfTheMatchTextView.setVisibility(View.VISIBLE);
			manOfTheMatchTextView.setText(Integer.toString(manOfTheMatchCount));
		} else {
			manOfTheMatchImageView.setImageResource(R.drawable.man_of_the_match_grey);
			manOfTheMatchTextView.setVisibility(View.INVISIBLE);
		}
		
		if (bestGoalCount > 0) {
			bestGoalImageView.setImageResource(R.drawable.best_goal);
			bestGoalTextView.setVisibility(View.VISIBLE);
			bestGoalTextView.setText(Integer.toString(bestGoalCount));
		} else {
			bestGoalImageView.setImageResource(R.drawable.best_goal_grey);
			bestGoalTextView.setVisibility(View.INVISIBLE);
		}
		
		if (bestSaveCount > 0) {
			// The best-save badge uses the worst_player drawables.
			bestSaveImageView.setImageResource(R.drawable.worst_player);
			bestSaveTextView.setVisibility(View.VISIBLE);
			bestSaveTextView.setText(Integer.toString(bestSaveCount));
		} else {
			bestSaveImageView.setImageResource(R.drawable.worst_player_grey);
			bestSaveTextView.setVisibility(View.INVISIBLE);
		}
	}
	
}
