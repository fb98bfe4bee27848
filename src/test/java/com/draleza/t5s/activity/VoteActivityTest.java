/*
 * Robolectric tests of the rating screen for a finished game, run against the Harness server. game
 * seeds a fixture that ended an hour ago with five invited players. openGame signs Vic in and
 * opens that fixture from Home, and rate taps its ratings line to build the VoteActivity. Fields
 * carry the fixture id, the players' ids and the fixture screen's controller between these steps.
 * cell, badges and drag read and drive the player grid. The tests cover casting all three awards,
 * the final results once every registered player has voted, and a vote the server refuses.
 */
package com.draleza.t5s.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.draleza.t5lib.core.Player;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5s.App;
import com.draleza.t5s.Harness;
import com.draleza.t5s.R;
import com.draleza.t5s.adapter.VoteGridAdapter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import org.json.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

public class VoteActivityTest extends Harness {

	private long fixtureId;
	/**
	 * Register responses, each holding the user's api_token and id.
	 */
	private JSONObject vic, ann, ben;
	/**
	 * Maps each first name to that player's id on the fixture, the id vote paths use; filled by
	 * game.
	 */
	private final Map<String, Long> players = new HashMap<>();
	/**
	 * Kept by openGame so rate can stop the fixture screen and a test can bring it back.
	 */
	private ActivityController<ViewFixtureActivity> viewFixture;

	/**
	 * A game that ended an hour ago: Vic (the user, invited before registering), Ann, Ben, Cat accepted, Dan
	 * declined; Cat and Dan unregistered, Cat invited without a first name (shown "Lee").
	 */
	private void game() throws Exception {
		// Olly owns the fixture but is not one of its players.
		String owner = register("fbO", "Olly", "Lee", "447700900001").getString("api_token");
		ann = register("fbA", "Ann", "Lee", "447700900011");
		ben = register("fbB", "Ben", "Lee", "447700900012");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// The game starts two hours ago and lasts one; times are formatted without a zone, in
		// local time.
		long start = System.currentTimeMillis() - 2 * 3600000L;
		fixtureId = ((JSONObject) http("POST", "fixtures", owner, "name", "Fri", "max_players", "10", "venue_name", "Goals",
				"venue_id", "1", "pitch_id", "1", "pitch_name", "P1", "captain_id", "0", "details", "",
				"date_start", f.format(new Date(start)), "date_end", f.format(new Date(start + 3600000L)))).getLong("id");
		String[] names = { "Vic", "Ann", "Ben", "Cat", "Dan" };
		// Phones run 447700900010 to 447700900014, matching the numbers Vic, Ann and Ben register
		// with; Cat's first name is empty, and only Dan, at i = 4, gets state -1.
		for (int i = 0; i < 5; i++) {
			players.put(names[i], ((JSONObject) http("POST", "fixtures/" + fixtureId + "/players", owner,
					"first_name", i == 3 ? "" : names[i],
					"last_name", "Lee", "phone_number", "4477009000" + (10 + i), "state", i < 4 ? "1" : "-1")).getLong("id"));
		}
		// Vic registers only after being invited under that phone number.
		vic = register("fbV", "Vic", "Lee", "447700900010");
	}

	/** Votes from the voter's own phone. */
	private void vote(JSONObject voter, String award, String first) throws Exception {
		String p = "" + players.get(first);
		http("POST", "fixtures/" + fixtureId + "/players/" + p + "/votes", voter.getString("api_token"),
				"fixture_id", "" + fixtureId, "player_id", p, "award", award);
	}

	/**
	 * Counts the fixture's votes as the server lists them, read with Vic's token.
	 */
	private int votesOnServer() throws Exception {
		return ((JSONObject) http("GET", "fixtures/" + fixtureId, vic.getString("api_token"))).getJSONArray("votes").length();
	}

	/** Signs Vic in and opens the game from Home; answers its ratings line. */
	private String openGame() {
		Activity main = signIn("fbV", "Vic", "Lee", "447700900010").get();
		shadowOf((ListView) main.findViewById(R.id.homeFixturesListView)).performItemClick(0);
		viewFixture = Robolectric.buildActivity(ViewFixtureActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// settle lets the fixture screen finish loading before its ratings line is read.
		settle();
		return ((TextView) viewFixture.get().findViewById(R.id.viewFixtureResponseTextView)).getText().toString();
	}

	/** Taps the ratings line and opens the screen it starts. */
	private VoteActivity rate() {
		viewFixture.get().findViewById(R.id.viewFixtureResponseView).performClick();
		// The fixture screen is paused and stopped as if the vote screen covered it;
		// threeBadgesVoted later restarts it.
		viewFixture.pause().stop();
		return Robolectric.buildActivity(VoteActivity.class, shadowOf(viewFixture.get()).getNextStartedActivity())
				.setup().get();
	}

	/**
	 * Idles the main looper for 300 ms so the grid has laid out, then scans children by shown
	 * name; a name on no cell runs past the last child, where getChildAt gives null and the lookup
	 * throws.
	 */
	private static ViewGroup cell(Activity a, String name) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		GridView grid = (GridView) a.findViewById(R.id.votePlayerGridView);
		for (int i = 0;; i++) {
			// Registered players show as initial and last name, such as A. Lee, while Cat, with no
			// first name, shows as Lee.
			if (((TextView) grid.getChildAt(i).findViewById(R.id.voteNicknameTextView)).getText().toString().equals(name)) {
				return (ViewGroup) grid.getChildAt(i);
			}
		}
	}

	/** The awards shown in a player's badge slots. */
	private static String badges(Activity a, String name) {
		return badges(cell(a, name));
	}

	/**
	 * Joins the tags of the cell's unnamed children that hold a drawable, so slots tagged 1 and 3
	 * read 13 and an empty cell reads the empty string; named children are skipped.
	 */
	private static String badges(ViewGroup cell) {
		String s = "";
		for (int i = 0; i < cell.getChildCount(); i++) {
			View v = cell.getChildAt(i);
			s += v.getId() == View.NO_ID && ((ImageView) v).getDrawable() != null ? v.getTag() : "";
		}
		return s;
	}

	/** Drags a badge as the phone would: a touch on it, then the drag delivered to the player. */
	private static void drag(Activity a, int badge, String name) {
		// The badge gets only the press; the target cell gets the drag start and then a drop at
		// (-1, -1).
		a.findViewById(badge).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ViewGroup onto = cell(a, name);
		onto.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
		onto.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(-1).setY(-1).build());
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.titlebarTitle)).getText().toString();
	}

	@Test
	public void threeBadgesVoted() throws Exception {
		game();
		// Before Vic has voted, the ratings line invites him to rate.
		assertEquals("RATE YOUR MATES", openGame());
		VoteActivity rating = rate();
		// Ann, Ben and Cat: Vic is not among those Vic rates.
		assertEquals(3, ((GridView) rating.findViewById(R.id.votePlayerGridView)).getAdapter().getCount());
		// Dan, who declined, is not offered either.
		View send = rating.findViewById(R.id.titlebarRightText);
		drag(rating, R.id.voteManOfTheMatchImageView, "A. Lee");
		// Tapping the first child of Ann's cell takes her badge off again.
		cell(rating, "A. Lee").getChildAt(0).performClick();
		assertEquals("", badges(rating, "A. Lee"));
		drag(rating, R.id.voteManOfTheMatchImageView, "B. Lee");
		drag(rating, R.id.voteBestGoalImageView, "A. Lee");
		// Send stays hidden until all three awards are placed; the worst-player badge on Cat
		// completes the set.
		assertFalse(send.isShown());
		drag(rating, R.id.voteWorstPlayerImageView, "Lee");

		send.performClick();
		// After sending, the screen finishes, and the three votes are on the server and in the
		// local database, with the fixture marked voted.
		waitFor(() -> rating.isFinishing());
		assertEquals(3, votesOnServer());
		DBHelper db = App.getInstance().getDBHelper();
		assertEquals(3, db.getVotes(fixtureId).size());
		assertTrue(db.getFixture(fixtureId).hasVoted());
		Activity submitted = Robolectric.buildActivity(VotesSubmittedActivity.class, shadowOf(rating).getNextStartedActivity())
				.setup().get();
		submitted.findViewById(R.id.titlebarRightText).performClick();
		assertTrue(submitted.isFinishing());

		// Opened again once the fixture's reload came: the votes the server took; Ann and Ben have not voted yet.
		viewFixture.restart().start().resume();
		// Once the reloaded fixture carries hasVoted, the screen opens titled Your Votes, with
		// award 1 on Ben, 2 on Ann and 3 on Cat.
		waitFor(() -> App.getInstance().getCurrentUser().getFixtureWithId(fixtureId).hasVoted());
		VoteActivity again = rate();
		assertEquals("Your Votes", title(again));
		assertEquals("1", badges(again, "B. Lee"));
		assertEquals("2", badges(again, "A. Lee"));
		assertEquals("3", badges(again, "Lee"));
	}

	@Test
	public void finalResultsOnTheWinners() throws Exception {
		game();
		vote(vic, "1", "Ann");
		vote(ann, "2", "Ben");
		vote(ben, "3", "Vic");
		// Vic, Ann and Ben, all the registered accepted players, voted before Vic opens the game.
		assertEquals("PLAYER RATINGS", openGame());
		VoteActivity results = rate();
		assertEquals("Final Results", title(results));
		// The grid redraws once the players' profiles came.
		DBHelper db = App.getInstance().getDBHelper();
		waitFor(() -> db.getUser(ann.optLong("id")) != null && db.getUser(ben.optLong("id")) != null);
		// Each award lands on the player voted for; Vic appears here though not on his own rating
		// grid, Cat got none, and there is no send button.
		assertEquals("1", badges(results, "A. Lee"));
		assertEquals("2", badges(results, "B. Lee"));
		assertEquals("3", badges(results, "V. Lee"));
		assertEquals("", badges(results, "Lee"));
		assertFalse(results.findViewById(R.id.titlebarRightText).isShown());

		// Ann's cell recycled for Cat holds Cat, without Ann's badge.
		GridView grid = (GridView) results.findViewById(R.id.votePlayerGridView);
		// Cat is the player whose first name is empty.
		int cat = 0;
		while (!((Player) grid.getAdapter().getItem(cat)).getFirstName().isEmpty()) {
			cat++;
		}
		// Asks the adapter for Cat's row while passing Ann's badged cell to reuse; the holder must
		// point at Cat with the badge slots cleared.
		ViewGroup recycled = (ViewGroup) grid.getAdapter().getView(cat, cell(results, "A. Lee"), grid);
		assertSame(grid.getAdapter().getItem(cat), ((VoteGridAdapter.PlayerHolder) recycled.getTag()).getPlayer());
		assertEquals("", badges(recycled));
	}

	@Test
	public void aRefusedVoteToastsItsError() throws Exception {
		game();
		openGame();
		VoteActivity rating = rate();
		// The server takes Vic's man-of-the-match vote for Cat after the rating screen has opened,
		// so the screen still offers that award.
		vote(vic, "1", "Cat");
		drag(rating, R.id.voteManOfTheMatchImageView, "A. Lee");
		drag(rating, R.id.voteBestGoalImageView, "B. Lee");
		drag(rating, R.id.voteWorstPlayerImageView, "Lee");
		rating.findViewById(R.id.titlebarRightText).performClick();
		DBHelper db = App.getInstance().getDBHelper();
		// On send the server refuses the repeated award; the screen toasts it and keeps the other
		// two votes locally, while staying open and leaving the fixture unvoted.
		waitFor(() -> ShadowToast.showedToast("You have already voted for this award") && db.getVotes(fixtureId).size() == 2);
		assertFalse(rating.isFinishing() || db.getFixture(fixtureId).hasVoted());
		// The server holds three: the earlier vote for Cat and the two it accepted from the
		// screen.
		assertEquals(3, votesOnServer());
	}
}
