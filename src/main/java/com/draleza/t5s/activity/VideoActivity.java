/*
 * Shows one video's thumbnail screen, opened with the "url", "videoId" and "thumbnail" extras, and
 * closes at once when the url is empty or the id is 0. The title bar heart toggles the favourite:
 * the icon and listener set at start come from the local database, and each listener asks the
 * server first and, only on success, updates the local database and swaps in the opposite icon and
 * listener. Play hands the url to VideoPlayerActivity, and Share sends a plain-text link built
 * from the video id.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.ui.ImageViewHolder;
import com.draleza.t5s.ui.Titlebar;
import com.draleza.t5s.util.ImageLoader;

public class VideoActivity extends Activity {

	/**
	 * Prefix of the shared link; shareClicked appends the numeric videoId, so id 42 gives this
	 * prefix followed by "42".
	 */
	private static final String URL = "http://www.videoshare.example/share/";
	private ImageLoader imageLoader;
	private WebView webView;
	private Titlebar titlebar;
	private ImageView imageView;
	private DBHelper dbHelper;
	private int videoId;
	private long userId;
	private String url;
	/**
	 * Screen metrics; only widthPixels is read, as the resize width of the thumbnail.
	 */
	private DisplayMetrics metrics = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		App.getInstance().sendScreenView("Video/Share");
		
		imageLoader = new ImageLoader(this);
		dbHelper = App.getInstance().getDBHelper();
		metrics = com.draleza.t5s.util.System.getMetrics(this);
		userId = App.getInstance().getCurrentUser().getUserId();

		Intent intent = getIntent();

		url = intent.getStringExtra("url");
		// The url is required because it is the only extra the player receives; returning after
		// finish keeps the rest of onCreate from running.
		if (url == null || url.length() == 0) {
			Toasty.show(this, "No url associated with this video");
			finish();
			return;
		}
		
		videoId = intent.getIntExtra("videoId", 0);
		// An id of 0 is taken to mean the extra was absent.
		if(videoId == 0) {
			finish();
			return;
		}

		titlebar = new Titlebar(this, findViewById(R.id.videoTitlebar), "T5s TV", 5, 4);

		// The icon and listener must be set as a pair, because each listener performs the opposite
		// action to the state its icon shows.
		if(App.getInstance().getDBHelper().hasVideo(videoId)){
			titlebar.setRightIcon(R.drawable.ic_heart_selected);
			titlebar.setRightClickListener(removeFromFavourites);
		}
		else{
			titlebar.setRightIcon(R.drawable.ic_heart);
			titlebar.setRightClickListener(addToFavourites);
		}
		String imgUrl = intent.getStringExtra("thumbnail");
		// Every occurrence of "mqdefault" in the thumbnail URL becomes "maxresdefault", so a
		// different image variant at the same address is loaded.
		imgUrl = imgUrl.replace("mqdefault", "maxresdefault");

		imageView = (ImageView) findViewById(R.id.videoImageView);
		
		ImageViewHolder imgHolder = new ImageViewHolder(imageView);
		// The stub drawable is shown until the image loads, and the image is resized to the screen
		// width in pixels.
		imgHolder.setStubDrawable(R.drawable.empty_youtube);
		imgHolder.setResizeWidth(metrics.widthPixels);
		imageLoader.DisplayImage(imgUrl, imgHolder);
	}
	
	public void playVideoClicked(View v){
		Intent intent = new Intent(this, VideoPlayerActivity.class);
		intent.putExtra("url", url);

		startActivity(intent);
	}
	
	public void shareClicked(View v){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, URL + videoId);
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	/**
	 * The local row is written only after the server confirms. On failure the icon goes back to
	 * the plain heart and this listener stays, so a second tap retries the add.
	 */
	private View.OnClickListener addToFavourites = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			T5RestClient.addVideoToFavourite(videoId, new ServerResponse() {

				@Override
				public void onSuccess(JSON json) {
					dbHelper.addFavouriteVideo(userId, videoId);
					titlebar.setRightIcon(R.drawable.ic_heart_selected);
					titlebar.setRightClickListener(removeFromFavourites);
					Toasty.show(VideoActivity.this, "Video added to favourites");
				}

				@Override
				public void onFailure(int statusCode, JSON json) {
					Toasty.show(VideoActivity.this,
							"Video could not be added favourites");
					titlebar.setRightIcon(R.drawable.ic_heart);
				}
			});
		}
	};

	/**
	 * Mirrors addToFavourites: the local row is deleted only on success. On failure the selected
	 * heart is restored and this listener stays in place.
	 */
	private View.OnClickListener removeFromFavourites = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			T5RestClient.removeVideoFromFavourite(videoId,
					new ServerResponse() {

						@Override
						public void onSuccess(JSON json) {
							dbHelper.deleteVideo(userId, videoId);
							titlebar.setRightIcon(R.drawable.ic_heart);
							titlebar.setRightClickListener(addToFavourites);
							Toasty.show(VideoActivity.this,
									"Video removed from favourites");
						}

						@Override
						public void onFailure(int statusCode, JSON json) {
							Toasty.show(VideoActivity.this,
									"Video could not be removed from favourites");
							titlebar.setRightIcon(R.drawable.ic_heart_selected);
						}
					});
		}
	};
}
