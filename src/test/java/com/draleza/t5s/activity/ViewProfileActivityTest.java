/*
 * Robolectric tests of the profile screens, run against the server that Harness provides. Each
 * test seeds data with http calls and signs Alan in through signInAlan. It then moves from screen
 * to screen with next, which builds each activity from the intent the previous one started. Views
 * that fill in from network loads are polled with waitFor before anything is asserted. The tests
 * cover Alan's own profile with an award and a favourite video, Bob's profile reached by tapping
 * him in a squad, and editing and saving Alan's details.
 */
package com.draleza.t5s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draleza.t5lib.core.Squad;
import com.draleza.t5lib.core.SquadContact;
import com.draleza.t5lib.core.User;
import com.draleza.t5s.App;
import com.draleza.t5s.Harness;
import com.draleza.t5s.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ViewProfileActivityTest extends Harness {

	/**
	 * Both fields are set by signInAlan, so any test or helper that reads them must call it first.
	 */
	private MainActivity main;
	private User me;

	/**
	 * The current user is read only after signIn has returned, so me is the signed-in Alan, with
	 * the api token the seeding calls use.
	 */
	private void signInAlan() {
		main = signIn("fbA", "Alan", "Archer", "447700900001").get();
		me = App.getInstance().getCurrentUser();
	}

	/**
	 * getNextStartedActivity takes the intent off Robolectric's queue, so each started screen can
	 * be built here only once; setup brings the new activity up to resumed.
	 */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
	}

	private static Drawable image(Activity a, int id) {
		return ((ImageView) a.findViewById(id)).getDrawable();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private ActivityController<ViewProfileActivity> openOwnProfile() {
		main.findViewById(R.id.homeProfileButton).performClick();
		return next(main, ViewProfileActivity.class);
	}

	@Test
	public void ownProfileShowsBadgeAndFavourite() throws Exception {
		signInAlan();
		String t = me.getApiToken();
		String bob = register("fbB", "Bob", "Brown", "447700900002").getString("api_token");
		// The fixture ended at 20:00 on 14 May 2024, so its players can vote; the path to its
		// players list is kept for the joins and the vote below.
		String games = "fixtures/" + ((JSONObject) http("POST", "fixtures", t, "pitch_id", "11", "date_start",
				"2024-05-14T19:00:00", "date_end", "2024-05-14T20:00:00")).getString("id") + "/players"; // ended
		// The vote path needs Alan's player id on this fixture, not his user id.
		String mine = ((JSONObject) http("POST", games, t, "phone_number", "447700900001")).getString("id");
		http("POST", games, t, "phone_number", "447700900002");
		// Bob, with his own token, gives award 1 to Alan's player entry.
		http("POST", games + "/" + mine + "/votes", bob, "award", "1");
		http("POST", "videos/favourites", t, "id", "102");

		ViewProfileActivity profile = openOwnProfile().get();
		ViewGroup strip = profile.findViewById(R.id.viewProfileVideoContainer);
		// Both the strip and the award count fill in after the profile loads, so they are awaited
		// together rather than asserted at once.
		waitFor(() -> strip.getChildCount() == 1 && text(profile, R.id.profileManOfTheMatchCountTextView).equals("1"));
		assertEquals("Alan Archer", text(profile, R.id.profileNameTextView));
		assertEquals("ALANY", text(profile, R.id.profileNicknameTextView));
		// With one award the man-of-the-match badge uses its full drawable, while best goal, with
		// no votes, stays grey; getCreatedFromResId reports which resource made each.
		assertEquals(R.drawable.man_of_the_match, shadowOf(image(profile, R.id.profileManOfTheMatchImageView)).getCreatedFromResId());
		assertEquals(R.drawable.best_goal_grey, shadowOf(image(profile, R.id.profileBestGoalImageView)).getCreatedFromResId());

		strip.getChildAt(0).performClick();
		// Tapping the only thumbnail starts a screen whose videoId extra is the favourite's id,
		// 102.
		assertEquals(102, shadowOf(profile).getNextStartedActivity().getIntExtra("videoId", 0));
	}

	@Test
	public void anotherPlayersProfileFromASquad() throws Exception {
		// Bob is registered and his pictures set before Alan signs in, so they are on the server
		// when his profile loads.
		JSONObject bob = register("fbB", "Bob", "Brown", "447700900002");
		// The bucket base comes from the t5.bucket system property, giving thumb1.png for the
		// avatar and thumb2.png for the cover.
		String bucket = System.getProperty("t5.bucket") + "thumb";
		http("PUT", "users/me", bob.getString("api_token"), "avatar", bucket + "1.png", "cover_photo", bucket + "2.png");
		signInAlan();
		Squad squad = new Squad(); // a squad made earlier on this phone
		squad.setName("Mates");
		SquadContact sc = new SquadContact();
		sc.setFirstName("Bob");
		sc.setLastName("Brown");
		sc.setNickName("Bobby");
		// Ties the contact to Bob's account on the server.
		sc.setUserId(bob.getLong("id"));
		squad.getContacts().add(sc);
		App.getInstance().getDBHelper().saveSquad(squad);
		me.addSquad(squad);

		main.findViewById(R.id.squadsTab).performClick();
		// Runs queued main-thread work so the squads list is laid out and has a first child to
		// click.
		shadowOf(Looper.getMainLooper()).idle();
		ListView squads = main.findViewById(R.id.squadsListView);
		squads.performItemClick(squads.getChildAt(0), 0, 0);
		CreateSquadActivity squadScreen = next(main, CreateSquadActivity.class).get();
		View member = ((ListView) squadScreen.findViewById(R.id.squadsMembersListView)).getChildAt(0).findViewById(R.id.squadPlayersView);
		// Both events share time zero and the point (10, 10) inside the member view, a press and
		// release in place.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) // a tap
			member.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));

		ViewProfileActivity profile = next(squadScreen, ViewProfileActivity.class).get();
		// Both pictures loaded from the bucket, in place of the placeholders.
		waitFor(() -> shadowOf(image(profile, R.id.profileAvatarImageView)).getCreatedFromResId() == -1
				&& shadowOf(image(profile, R.id.profileBackgroundImageView)).getCreatedFromResId() == -1);
		// On another player's profile the edit button is gone, and the favourite-video area keeps
		// its space but shows nothing.
		assertEquals("Bob Brown", text(profile, R.id.profileNameTextView));
		assertEquals(View.GONE, profile.findViewById(R.id.titlebarRightText).getVisibility());
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.viewProfileFavVideoView).getVisibility());
	}

	@Test
	public void editsNamesBirthdayAndAvatar() throws Exception {
		signInAlan();
		// The controller is kept so the profile can be paused and resumed once editing is done.
		ActivityController<ViewProfileActivity> back = openOwnProfile();
		ViewProfileActivity profile = back.get();
		profile.findViewById(R.id.titlebarRightText).performClick();
		EditProfileActivity edit = next(profile, EditProfileActivity.class).get();
		EditText first = edit.findViewById(R.id.userDetailsFirstNameEditText);
		assertEquals("Alan", first.getText().toString());
		// Saving with an empty first name only raises a toast; the name is then set to Al for the
		// real save.
		first.setText("");
		edit.findViewById(R.id.userDetailsButton).performClick();
		assertEquals("Please enter your first name", ShadowToast.getTextOfLatestToast());
		first.setText("Al");

		edit.findViewById(R.id.userDetailsDobTextView).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 4 is May: 1 May 1990, which the server returns as
		// 1st May 1990 with a trailing space.
		picker.updateDate(1990, 4, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		edit.findViewById(R.id.userDetailsEditPicView).performClick();
		// The picture button starts a picker for a result, answered here with RESULT_OK and a file
		// Uri for thumb1.png in the stubs/stubserver folder.
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		Uri photo = Uri.fromFile(new File("stubs/stubserver/thumb1.png").getAbsoluteFile());
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		server.holdUploads(true); // a real upload answers after the small update
		edit.findViewById(R.id.userDetailsButton).performClick();
		// The edit screen finishes while the upload is still held; releasing it lets the avatar
		// URL reach the current user.
		waitFor(() -> edit.isFinishing());
		server.holdUploads(false);
		waitFor(() -> me.getAvatarUrl().length() > 0);

		JSONObject onServer = (JSONObject) http("GET", "users/" + me.getUserId(), me.getApiToken());
		assertEquals("Al", onServer.getString("first_name"));
		assertEquals("1st May 1990 ", onServer.getString("date_of_birth"));
		try (InputStream in = new URL(onServer.getString("avatar")).openStream()) { // from the bucket
			assertTrue(in.readAllBytes().length > 0);
		}
		// The local database holds the new first name as well as the server.
		assertEquals("Al", App.getInstance().getDBHelper().getUser(me.getUserId()).getFirstName());

		// Pausing and resuming makes the profile redraw from the changed user: the new name, and a
		// bitmap avatar instead of a resource drawable.
		back.pause().resume();
		assertEquals("Al Archer", text(profile, R.id.profileNameTextView));
		assertTrue(image(profile, R.id.profileAvatarImageView) instanceof BitmapDrawable);
	}
}
