/*
 * Tests the fixture's player list screen from two sides. The owner can swipe a row to decline a
 * player and shake the phone to deal teams; an invited player only sees statuses. fixture() builds
 * the server data and stores the owner token and players path in fields that open(), onServer()
 * and the tests share. The helpers read the live list views, sensors and toasts, and poll the
 * server with http() for the outcome of each tap.
 */
package com.draleza.t5s.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.draleza.t5lib.core.Player;
import com.draleza.t5s.App;
import com.draleza.t5s.Harness;
import com.draleza.t5s.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/**
 * A tall 400 by 1200 dp screen leaves room for every player row, which row() finds by walking the
 * list's children.
 */
@Config(qualifiers = "w400dp-h1200dp")
public class OrganiserActivityTest extends Harness {

	/**
	 * Set by fixture(): players is the fixture's players path and owner the organiser's api token.
	 */
	private String players, owner;

	/** Olly's fixture in two days for 4: Ann (registered), Ben, Cat accepted, Dan maybe. */
	private void fixture() throws Exception {
		owner = register("fbO", "Olly", "Lee", "447700900001").getString("api_token");
		register("fbA", "Ann", "Lee", "447700900011");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// Two days ahead, so the fixture is upcoming; it ends an hour later.
		long start = System.currentTimeMillis() + 48 * 3600000L;
		players = "fixtures/" + ((JSONObject) http("POST", "fixtures", owner, "name", "Fri", "max_players", "4",
				"venue_name", "Goals", "venue_id", "1", "pitch_id", "1", "pitch_name", "P1", "captain_id", "0", "details", "",
				"date_start", f.format(new Date(start)), "date_end", f.format(new Date(start + 3600000L)))).getLong("id")
				+ "/players";
		// Name and state pairs, 1 meaning accepted and 0 maybe. The loop steps by two and numbers
		// phones from 447700900011, so Ann's number matches her registered one.
		String[] states = { "Ann", "1", "Ben", "1", "Cat", "1", "Dan", "0" };
		for (int i = 0; i < 8; i += 2) {
			http("POST", players, owner, "first_name", states[i], "last_name", "Lee",
					"phone_number", "44770090001" + (i / 2 + 1), "state", states[i + 1]);
		}
	}

	/** Signs in, opens the fixture from Home and taps its player counts. */
	private OrganiserActivity open(String first, String phone) {
		// The account is fb plus the first initial, and the phone ends with the given two digits.
		// So open("Olly", "01") signs in as 447700900001, the owner.
		Activity main = signIn("fb" + first.charAt(0), first, "Lee", "4477009000" + phone).get();
		shadowOf((ListView) main.findViewById(R.id.homeFixturesListView)).performItemClick(0);
		Activity view = Robolectric.buildActivity(ViewFixtureActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		settle();
		((View) view.findViewById(R.id.viewFixtureAcceptedTextView).getParent()).performClick();
		// Built from the start made by tapping the accepted count's parent row.
		return Robolectric.buildActivity(OrganiserActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
	}

	private static View row(Activity a, String name, int id) {
		// Lets 300 ms of main-looper time pass, so queued and delayed work runs before rows are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		ViewGroup list = (ViewGroup) a.findViewById(R.id.organiserExpandableListView);
		// Matches on the full name, first name plus Lee, and returns the wanted child view of that
		// row.
		for (int i = 0;; i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.playerNameTextView);
			if (tv != null && tv.getText().toString().equals(name + " Lee")) {
				return list.getChildAt(i).findViewById(id);
			}
		}
	}

	/** First names in a group of the list (0 accepted, 1 maybe, 2 declined). */
	private static String group(Activity a, int g) {
		ExpandableListAdapter list = ((ExpandableListView) a.findViewById(R.id.organiserExpandableListView)).getExpandableListAdapter();
		String names = "";
		// Children come from the adapter, so a collapsed group is still counted.
		for (int i = 0; i < list.getChildrenCount(g); i++) {
			names += ((Player) list.getChild(g, i)).getFirstName() + " ";
		}
		return names.trim();
	}

	/** Places taken in the red and blue indicators, as "red/blue". */
	private static String teams(Activity a) {
		String n = "";
		for (int box : new int[] { R.id.organiserRedTeamIndicatorView, R.id.organiserBlueTeamIndicatorView }) {
			ViewGroup marks = (ViewGroup) a.findViewById(box);
			int taken = 0;
			for (int i = 0; i < marks.getChildCount(); i++) {
				taken += ((TextView) marks.getChildAt(i)).getText().equals("●") ? 1 : 0;
			}
			// The first count is written bare and the second after a slash, so 2 red and 1 blue
			// gives "2/1".
			n += n.isEmpty() ? taken : "/" + taken;
		}
		return n;
	}

	private JSONObject onServer(String first) throws Exception {
		JSONArray list = (JSONArray) http("GET", players, owner);
		// Returns the first server player with that first name.
		for (int i = 0;; i++) {
			if (list.getJSONObject(i).getString("first_name").equals(first)) {
				return list.getJSONObject(i);
			}
		}
	}

	private static ShadowSensorManager sensors() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	@Test
	public void ownerSwipesAPlayerLeftAndDeclinesThem() throws Exception {
		fixture();
		OrganiserActivity org = open("Olly", "01");
		assertEquals("Manage Players", ((TextView) org.findViewById(R.id.titlebarTitle)).getText().toString());

		// Ben's row and decline button are fetched up front and tapped later, after Ann's decline
		// has been sent.
		View ann = row(org, "Ann", R.id.organiserPlayerView);
		View ben = row(org, "Ben", R.id.organiserPlayerView);
		TextView benDecline = (TextView) ((ViewGroup) row(org, "Ben", R.id.organiserButtonView)).getChildAt(0);
		swipe(ann);
		TextView decline = (TextView) ((ViewGroup) row(org, "Ann", R.id.organiserButtonView)).getChildAt(0);
		// A left swipe moves the row left and bares its DECLINE button.
		assertTrue(ann.getTranslationX() < 0);
		assertEquals("DECLINE", decline.getText().toString());
		decline.performClick();
		// Ben is declined too before Ann's answer is read: each answer moves its own player.
		for (long end = System.currentTimeMillis() + 5000; onServer("Ann").getInt("state") != -1
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		swipe(ben);
		benDecline.performClick();
		// Only Cat stays accepted, and both declined players are in group 2 in either order.
		// Locally, every player except Cat and Dan is -1.
		waitFor(() -> group(org, 0).equals("Cat"));

		assertEquals(-1, onServer("Ben").getInt("state"));
		assertTrue(group(org, 2).matches("Ann Ben|Ben Ann"));
		for (Player p : App.getInstance().getDBHelper().getPlayers(onServer("Ann").getLong("fixture_id"))) {
			assertEquals(!p.getFirstName().matches("Cat|Dan"), p.getState() == -1);
		}
	}

	/** A finger swipes the row left, baring its buttons. */
	private static void swipe(View row) {
		// Down at x 300, a move to 150 after 50 ms, then up at 100 after 90 ms: a 200 pixel drag
		// left with 2 pixels of vertical drift.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 20, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 150, 22, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 100, 22, 0));
	}

	@Test
	public void shakeDealsTeamsThatSaveSends() throws Exception {
		fixture();
		// The accelerometer is added before open(), so it already exists when the screen starts.
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors().addSensor(accel);
		OrganiserActivity org = open("Olly", "01");

		// Just under 15 does nothing; 15 or more deals teams of at most 2.
		for (float z : new float[] { 9, 9.4f }) {
			sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
					.setValues(new float[] { 8.4f, 8.4f, z }).build());
			// A shown checkbox marks a deal; only the 9.4 reading should produce one.
			assertEquals(z > 9, row(org, "Ann", R.id.organiserCheckBox).isShown());
		}
		// The three accepted players are split across the two sides, written red first.
		assertTrue(teams(org).matches("1/2|2/1"));

		// Ticking red for everyone fills red with two; the third stays blue.
		for (String name : new String[] { "Ann", "Ben", "Cat" }) {
			CheckBox box = (CheckBox) row(org, name, R.id.organiserCheckBox);
			if (!box.isChecked()) {
				box.performClick();
			}
		}
		assertEquals("2/1", teams(org));

		// One player the server doesn't have: the save says so and the screen stays.
		Player stale = (Player) ((ExpandableListView) org.findViewById(R.id.organiserExpandableListView))
				.getExpandableListAdapter().getChild(0, 0);
		// The first accepted player's id is swapped for one the server lacks, then restored before
		// the second save.
		long id = stale.getPlayerId();
		stale.setPlayerId(424242);
		org.findViewById(R.id.titlebarRightText).performClick();
		waitFor(() -> "Some players were not updated. Please save again.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(org.isFinishing());
		stale.setPlayerId(id);
		org.findViewById(R.id.titlebarRightText).performClick();
		waitFor(() -> org.isFinishing());
		assertEquals("Update complete", ShadowToast.getTextOfLatestToast());
		// The team values of the three accepted players sum to 1, and the maybe player is left at
		// -1.
		assertEquals(1, onServer("Ann").getInt("team") + onServer("Ben").getInt("team") + onServer("Cat").getInt("team"));
		assertEquals(-1, onServer("Dan").getInt("team"));
	}

	@Test
	public void othersSeeThePlayerStatusAndOpenProfiles() throws Exception {
		fixture();
		// Ann is invited, not the owner. The title differs, the swipe and shake notices are
		// hidden, and no sensor listener is registered.
		OrganiserActivity org = open("Ann", "11");
		assertEquals("Player Status", ((TextView) org.findViewById(R.id.titlebarTitle)).getText().toString());
		assertFalse(org.findViewById(R.id.swipenotice).isShown() || org.findViewById(R.id.shakenotice).isShown());
		assertFalse(sensors().hasListener(org));
		// Three accepted: Ann, Ben and Cat.
		assertEquals(3, group(org, 0).split(" ").length);

		// Cat has no account, so her row gives a toast. Ann's row opens her profile, with the
		// server's user_id as the userId extra.
		row(org, "Cat", R.id.organiserPlayerView).performClick();
		assertEquals("No profile associated with this user", ShadowToast.getTextOfLatestToast());
		row(org, "Ann", R.id.organiserPlayerView).performClick();
		Intent profile = shadowOf(org).getNextStartedActivity();
		assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(onServer("Ann").getLong("user_id"), profile.getLongExtra("userId", 0));
	}
}
