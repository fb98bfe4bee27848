/*
 * Plays the address in the "url" extra in a VideoView with MediaController playback controls,
 * starting in onCreate. The activity is its own completion listener, so it closes once playback
 * ends.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.draleza.t5s.App;
import com.draleza.t5s.R;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener {

	private VideoView videoPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		App.getInstance().sendScreenView("Video Player");

		Intent intent = getIntent();
		String playUrl = intent.getStringExtra("url");

		videoPlayer = (VideoView) findViewById(R.id.videoView);
		MediaController mediaController = new MediaController(this); 
		videoPlayer.setMediaController(mediaController);
		videoPlayer.setOnCompletionListener(this);
		videoPlayer.setVideoURI(Uri.parse(playUrl));
		videoPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Finishing here leaves the player screen when the video ends, instead of showing a
		// stopped player.
		finish();
	}
}
