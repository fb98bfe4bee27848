/*
 * Robolectric tests of the Videos tab of MainActivity and the video screens it opens, run against
 * the Harness server. openVideos signs Alan in, opens the tab and waits for rows. It keeps the
 * controller, activity and api token in fields for the other steps. video picks the i-th video out
 * of a row's scrolling strip, and favourites reads the server's favourite list. The tests check
 * the pitch and My Games lists, hearts that keep server and local database in step from both
 * screens, a refused heart, and sharing and playing a video.
 */
package com.draleza.t5s.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.draleza.t5s.App;
import com.draleza.t5s.Harness;
import com.draleza.t5s.R;
import com.draleza.t5s.activity.MainActivity;
import com.draleza.t5s.activity.VideoActivity;
import com.draleza.t5s.activity.VideoPlayerActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class VideosFragmentTest extends Harness {

	/**
	 * Filled by openVideos; any test or helper using these must open the tab first.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private String token;

	private ListView openVideos() {
		controller = signIn("fb1", "Alan", "Archer", "447700900001");
		main = controller.get();
		token = App.getInstance().getCurrentUser().getApiToken();
		main.findViewById(R.id.videosTab).performClick();
		// Idling runs the tab switch before the list is looked up; its rows come from the server,
		// hence the wait.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = main.findViewById(R.id.videosListView);
		waitFor(() -> list.getChildCount() > 0);
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The scroller's first child holds the row's videos in order; i counts within it.
	 */
	private static View video(ListView list, int row, int i) {
		return ((ViewGroup) ((ViewGroup) list.getChildAt(row).findViewById(R.id.videosHScrollView)).getChildAt(0)).getChildAt(i);
	}

	private JSONArray favourites() {
		return (JSONArray) http("GET", "videos/favourites", token);
	}

	@Test
	public void listsAllVideosByPitchThenMyGames() {
		ListView list = openVideos();
		// The first list has three pitch rows, each headed by the pitch alias and venue name.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Riverside 1", text(row, R.id.videosAliasTextView));
		assertEquals("Riverside Sports Centre", text(row, R.id.videosNameTextView));
		assertEquals("14 May 2024 7:35 PM", text(video(list, 0, 1), R.id.youtubeDateTextView).trim());
		ImageView thumb = video(list, 0, 0).findViewById(R.id.youtube_view);
		// Thumbnails load after the row is drawn, so the test waits for a bitmap.
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);

		// Alan's game on pitch 11, 19:00 to 20:00 on 14 May 2024, gives My Games one row headed by
		// the alias and the game's date.
		http("POST", "fixtures", token, "name", "Tuesday", "pitch_id", "11", "date_start", "2024-05-14T19:00:00",
				"date_end", "2024-05-14T20:00:00");
		main.findViewById(R.id.videosMyGamesButton).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
		row = list.getChildAt(0);
		assertEquals("Riverside 1", text(row, R.id.videosAliasTextView));
		assertEquals("14 May 2024", text(row, R.id.videosNameTextView));
		assertEquals("7:10 PM", text(video(list, 0, 0), R.id.youtubeDateTextView));
	}

	private VideoActivity openVideo(ListView list) {
		video(list, 0, 0).findViewById(R.id.youtube_view).performClick();
		return Robolectric.buildActivity(VideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * The first video of the first row, which the waits below treat as video 101.
	 */
	private static CheckBox heart(ListView list) {
		return video(list, 0, 0).findViewById(R.id.youtubeHeartCheckBox);
	}

	/**
	 * Polls until the server's favourite count is 1 or 0 and the local database's record of video
	 * 101 agrees, since both change after the tap.
	 */
	private void waitForFavourite(boolean is) {
		waitFor(() -> favourites().length() == (is ? 1 : 0) && App.getInstance().getDBHelper().hasVideo(101) == is);
	}

	@Test
	public void heartsAddAndRemoveFavouritesFromListAndVideoScreen() {
		ListView list = openVideos();
		CheckBox heart = heart(list);
		heart.performClick();
		waitForFavourite(true);
		heart.performClick();
		waitForFavourite(false);
		heart.performClick();
		waitForFavourite(true);

		ImageView icon = openVideo(list).findViewById(R.id.titlebarRightIcon);
		// The video screen opens with the selected heart because 101 is a favourite, and its icon
		// toggles it just as the list's checkbox does.
		assertEquals(R.drawable.ic_heart_selected, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon.performClick();
		waitForFavourite(false);
		assertEquals(R.drawable.ic_heart, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon.performClick();
		waitForFavourite(true);
		icon.performClick();
		waitForFavourite(false);

		// Back on the Videos tab, the heart shows the video screen's change; tapping it adds one row.
		controller.pause().stop().restart().resume();
		// The list reloads on resume, so the wait checks that the heart shows the removal made on
		// the video screen.
		waitFor(() -> list.getChildCount() > 0 && !heart(list).isChecked());
		heart(list).performClick();
		waitForFavourite(true);
		// After all the toggling, the local database holds a single favourite row for Alan.
		assertEquals(1, App.getInstance().getDBHelper().getFavouriteVideos(App.getInstance().getCurrentUser().getUserId()).size());
	}

	@Test
	public void refusedHeartGoesBackOnce() {
		ListView list = openVideos();
		CheckBox heart = heart(list);
		server.reset(); // the server no longer knows the phone's token: it refuses every call
		heart.performClick();
		// The click checks the heart at once; the refusal turns it back off.
		waitFor(() -> !heart.isChecked());
		int toasts = ShadowToast.shownToastCount();
		// waitFor serves as a 500 ms pause, long enough for a second revert or toast to appear.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
		assertFalse(heart.isChecked());
		// No toast came during the pause, the latest one reports the refusal, and the video never
		// reached the local database.
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals("Could not add video to favourites", ShadowToast.getTextOfLatestToast());
		assertFalse(App.getInstance().getDBHelper().hasVideo(101));
	}

	@Test
	public void videoScreenSharesAndPlaysToTheEnd() {
		VideoActivity screen = openVideo(openVideos());
		// The third child of the image's parent holds the buttons: index 1 shares and index 0
		// plays.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.videoImageView).getParent()).getChildAt(2);
		buttons.getChildAt(1).performClick();
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the video's link, ending with its id, 101.
		assertEquals("http://www.videoshare.example/share/101", share.getStringExtra(Intent.EXTRA_TEXT));

		buttons.getChildAt(0).performClick();
		Intent play = shadowOf(screen).getNextStartedActivity();
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
		VideoView view = player.findViewById(R.id.videoView);
		// The player streams clip101.mp4 from the test server's own port.
		assertEquals(server.getPort(), Uri.parse(shadowOf(view).getVideoURIString()).getPort());
		assertTrue(shadowOf(view).getVideoURIString().endsWith("/images/clip101.mp4"));
		// Calling the completion listener directly ends playback as far as the screen knows, and
		// the player screen then finishes.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}
}
