/*
 * Tests the fixture detail screen in several cases: an invited player, a non-member owner, and
 * past, running and cancelled fixtures. It also tests the two ways in from outside the app, an
 * invite link and a push message. fixture() sets up server data with http(), signIn() gives a main
 * screen, and open() walks the Fixtures tab to the wanted row. An earlier sign-in screen keeps
 * starting MainActivity, so next() skips recorded starts until the wanted screen's. Outcomes are
 * read from the screen's heading and counts with shown(), and from the server with state().
 */
package com.draleza.t5s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.draleza.t5s.App;
import com.draleza.t5s.GcmIntentService;
import com.draleza.t5s.Harness;
import com.draleza.t5s.R;
import com.draleza.t5s.util.Preferences;
import com.sromku.simple.fb.SimpleFacebook;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ViewFixtureActivityTest extends Harness {
	/**
	 * The signed-in player's number, invited to most fixtures.
	 */
	private static final String ANN = "447700900001";

	/** The owner's phone sets up a fixture, hours from now, inviting the phones; answers its id. */
	private static long fixture(String owner, String name, int start, int end, String... phones) {
		// start and end are hours from now and may be negative; -3 and -2 give a fixture that
		// ended two hours ago.
		var f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		long now = System.currentTimeMillis(), h = 3600000L;
		long id = ((JSONObject) http("POST", "fixtures", owner, "name", name, "venue_name", "Goals Leeds",
				"date_start", f.format(new Date(now + start * h)), "date_end", f.format(new Date(now + end * h)))).optLong("id");
		for (String phone : phones) {
			// Each phone is invited without a state.
			http("POST", "fixtures/" + id + "/players", owner, "phone_number", phone);
		}
		return id;
	}

	private static String bob() {
		return register("fb2", "Bob", "Ball", "447700900002").optString("api_token");
	}

	/** Taps the fixture in its group (Upcoming, Previous, Cancelled) of the Fixtures tab. */
	private static ActivityController<ViewFixtureActivity> open(MainActivity main, int group, long id) {
		main.findViewById(R.id.fixturesTab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.fixturesExpandableListView);
		int child = 0;
		// Walks the group's children until the fixture id matches. getFlatListPosition then turns
		// the group and child into the list row to click.
		while (list.getExpandableListAdapter().getChildId(group, child) != id) {
			child++;
		}
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), id);
		return Robolectric.buildActivity(ViewFixtureActivity.class, next(main, ViewFixtureActivity.class)).setup();
	}

	/** The next start of that screen (signIn's LoginActivity, never stopped, starts MainActivity at each sync). */
	private static Intent next(Activity from, Class<?> screen) {
		Intent intent;
		// Starts of other screens are discarded; the loop ends at the first start of the wanted
		// class.
		do {
			intent = shadowOf(from).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(screen.getName()));
		return intent;
	}

	private static String text(Activity view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The heading and the accepted/maybe/declined counts. */
	private static String shown(Activity v) {
		// For example MAYBE 0/1/1: the heading, then the accepted, maybe and declined counts.
		return text(v, R.id.viewFixtureResponseTextView) + " " + text(v, R.id.viewFixtureAcceptedTextView) + "/"
				+ text(v, R.id.viewFixtureMaybeTextView) + "/" + text(v, R.id.viewFixtureDeclinedTextView);
	}

	/** The state of the first player invited, on the server. */
	private static int state(String token, long id) throws Exception {
		return ((JSONArray) http("GET", "fixtures/" + id + "/players", token)).getJSONObject(0).getInt("state");
	}

	@Test
	public void invitedPlayerAnswersAndFailedAnswerIsRestored() throws Exception {
		String bob = bob();
		long id = fixture(bob, "Friday Five", 48, 49, ANN, "447700900003");
		MainActivity main = signIn("fb1", "Ann", "Lee", ANN).get();
		// The second invitee is set to declined on the server before the screen opens.
		long carl = ((JSONArray) http("GET", "fixtures/" + id + "/players", bob)).getJSONObject(1).getLong("id");
		http("PUT", "fixtures/" + id + "/players/" + carl, bob, "state", "-1");

		var controller = open(main, 0, id);
		ViewFixtureActivity view = controller.get();
		assertEquals("FRIDAY FIVE Goals Leeds", text(view, R.id.viewFixtureNameTextView) + " " + text(view, R.id.viewFixtureLocationTextView));
		// The fresh invitee counts as maybe and the other invitee as declined.
		waitFor(() -> shown(view).equals("MAYBE 0/1/1"));

		((ViewGroup) view.findViewById(R.id.viewFixtureYesNoView)).getChildAt(0).performClick();
		// Tapping the yes/no view's first child accepts. The answer shows on screen, on the server
		// and in the local database.
		waitFor(() -> shown(view).equals("ACCEPTED 1/0/1"));
		assertEquals(1, state(bob, id));
		assertEquals(1, App.getInstance().getDBHelper().getPlayers(id).get(0).getState());

		// Tapping the heading opens a dialog whose decline button moves the player to declined.
		view.findViewById(R.id.viewFixtureResponseView).performClick();
		ShadowAlertDialog.getLatestDialog().findViewById(R.id.dialogResponseDeclineButton).performClick();
		waitFor(() -> shown(view).equals("DECLINED 0/0/2"));
		assertEquals(-1, state(bob, id));

		// After server.reset() the next answer fails. The toast shows, and after pause and resume
		// the screen still shows the last saved answer.
		server.reset();
		((ViewGroup) view.findViewById(R.id.viewFixtureYesNoView)).getChildAt(0).performClick();
		waitFor(() -> "Player status was not updated. Try setting it again.".equals(getTextOfLatestToast()));
		controller.pause().resume();
		assertEquals("DECLINED 0/0/2", shown(view));
	}

	@Test
	public void playerNotInFixtureJoinsAsMaybe() throws Exception {
		String ann = register("fb1", "Ann", "Lee", ANN).optString("api_token");
		// A fixture with no invitees, opened by its owner.
		long id = fixture(ann, "Own Game", 48, 49);
		ViewFixtureActivity view = open(signIn("fb1", "Ann", "Lee", ANN).get(), 0, id).get();
		assertEquals("JOIN FIXTURE 0/0/0", shown(view));
		// YES from a user who isn't a player offers to join too.
		((ViewGroup) view.findViewById(R.id.viewFixtureYesNoView)).getChildAt(0).performClick();
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Add yourself to this fixture?", shadowOf(offer).getMessage());
		// Declining the offer changes nothing. Accepting through the heading's dialog adds the
		// player as maybe, state 0.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		view.findViewById(R.id.viewFixtureResponseView).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "You have been added to this fixture".equals(getTextOfLatestToast()));
		assertEquals(0, state(ann, id));
		assertEquals("MAYBE 0/1/0", shown(view));
	}

	@Test
	public void finishedUnderWayAndCancelledViews() {
		String bob = bob();
		// Hours -3 to -2 have ended, -1 to 1 are under way, and 24 to 25 is then cancelled. Ended
		// and running fixtures both sit in group 1; the cancelled one sits in group 2.
		long done = fixture(bob, "Done", -3, -2, ANN);
		long now = fixture(bob, "Now", -1, 1, ANN);
		long off = fixture(bob, "Off", 24, 25, ANN);
		http("PUT", "fixtures/" + off, bob, "cancelled", "true");
		MainActivity main = signIn("fb1", "Ann", "Lee", ANN).get();

		ViewFixtureActivity view = open(main, 1, done).get();
		assertEquals("RATE YOUR MATES", text(view, R.id.viewFixtureResponseTextView));
		// On a finished fixture the heading opens the voting screen.
		view.findViewById(R.id.viewFixtureResponseView).performClick();
		next(view, VoteActivity.class);
		assertEquals("PLAYING...", text(open(main, 1, now).get(), R.id.viewFixtureResponseTextView));
		assertEquals("CANCELLED", text(open(main, 2, off).get(), R.id.viewFixtureResponseTextView));
	}

	/** The phone opens a texted invite link: splash, silent sign-in, then the main screen. */
	private static MainActivity follow(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// The link must resolve to the splash screen through the app's declared link handling.
		assertEquals(SplashActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		SimpleFacebook.signInAs("fb1", "Ann", "Lee", "ann@example.com");
		// The saved token lets the sign-in screen finish without a tap.
		Preferences.add(Preferences.FACEBOOK_TOKEN, "fb1");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
		// 1500 ms covers the splash delay, so it has started sign-in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		var login = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		waitFor(() -> login.get().isFinishing());
		Intent main = shadowOf(login.get()).getNextStartedActivity();
		// Destroying sign-in keeps it from starting more main screens. The main screen is built
		// from the intent sign-in started.
		login.pause().stop().destroy();
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	@Test
	public void inviteLinkOpensFixtureOrToasts() {
		String bob = bob();
		long mine = fixture(bob, "Friday Five", 48, 49, ANN);
		long other = fixture(bob, "Not Yours", 48, 49, "447700900003");
		register("fb1", "Ann", "Lee", ANN);

		// Both link hosts are handled. A fixture the player is in opens with its id as fixtureId;
		// one they are not in gives a toast and no screen.
		Intent next = shadowOf(follow("http://www.kickabout.example/f/" + mine)).getNextStartedActivity();
		assertEquals(mine, next.getLongExtra("fixtureId", 0));

		assertNull(shadowOf(follow("http://www.football-invite.example/f/" + other)).getNextStartedActivity());
		assertEquals("You are not part of this fixture", getTextOfLatestToast());
		// A last segment that isn't a number is no fixture.
		assertNull(shadowOf(follow("http://www.kickabout.example/f/friday")).getNextStartedActivity());
		assertEquals("You are not part of this fixture", getTextOfLatestToast());
	}

	@Test
	public void pushNoticeToastsRefetchesAndOpensFixture() {
		String bob = bob();
		long id = fixture(bob, "Friday Five", 48, 49, ANN);
		// The owner renames the fixture only after sign-in, so the app can only show the new name
		// if it fetches the fixture again.
		signIn("fb1", "Ann", "Lee", ANN).pause().stop().restart().resume(); // left and back
		http("PUT", "fixtures/" + id, bob, "name", "Sunday Five");

		Application app = RuntimeEnvironment.getApplication();
		// The toast count before the push, used to show the message is toasted exactly once.
		int toasts = ShadowToast.shownToastCount();
		// A push broadcast carrying a message and the fixture id. Idling delivers it, and the
		// service it starts is then run directly.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.draleza.t5s")
				.putExtra("message", "Bob moved the game").putExtra("data", "{\"fixture_id\": " + id + "}"), null);
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		waitFor(() -> "Bob moved the game".equals(getTextOfLatestToast()));
		waitFor(() -> App.getInstance().getCurrentUser().getFixtureWithId(id).getName().equals("Sunday Five"));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		// The notice's content intent opens the main screen, which then starts the fixture screen
		// for that id.
		Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
		assertEquals(id, next(opened, ViewFixtureActivity.class).getLongExtra("fixtureId", 0));
	}
}
