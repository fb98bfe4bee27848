/*
 * Drives the fixture form under Robolectric against the harness's server and checks the toasts,
 * the server's copy fetched over http and the local database. Each test signs in and opens the
 * form in one of two ways: from the Fixtures tab for a new fixture, or from a seeded fixture's
 * view screen for an edit. It then works the name field, the date and time dialogs and the venue
 * and pitch spinners. The openers set the fields main, view, edit and token as side effects, and
 * later steps in the same test read them, so an opener must run first. create() ends a form by
 * pressing its button, waiting for the form to finish and starting the view screen it launched.
 */
package com.draleza.t5s.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.*;

import com.draleza.t5lib.Time;
import com.draleza.t5lib.core.Pitch;
import com.draleza.t5s.App;
import com.draleza.t5s.Harness;
import com.draleza.t5s.R;
import com.draleza.t5s.adapter.VenuesSpinnerAdapter;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

public class CreateFixtureActivityTest extends Harness {

	/**
	 * View ids shared by the helpers and tests.
	 */
	private static final int NAME = R.id.createFixtureNameEditText, START = R.id.createFixtureStartTimeTextView,
			END = R.id.createFixtureEndTimeTextView, VENUES = R.id.createFixtureVenuesSpinner,
			PITCHES = R.id.createFixturePitchSpinner, CREATE = R.id.createFixtureCreateButton;

	/**
	 * Used to sign in, and checked again as the creator's number in the first player of a created
	 * fixture.
	 */
	private static final String PHONE = "447700900100";
	/**
	 * The signed-in main activity, assigned by openCreate, openEdit and listsUpcomingThenPrevious
	 * as they log in.
	 */
	private Activity main;
	/**
	 * Kept as a controller rather than an activity so tests can pause and resume the view screen
	 * around the edit form.
	 */
	private ActivityController<ViewFixtureActivity> view;
	/**
	 * The intent that opened the edit form; its fixtureId extra names the fixture, and it is
	 * handed back to receiveResult as the request.
	 */
	private Intent edit;
	/**
	 * Set only where the test registers the user itself (openEdit, listsUpcomingThenPrevious);
	 * fixture() and the edit tests' http calls need it set first.
	 */
	private String token;

	private Activity login() {
		// Same identity arguments as the register calls, so a seeded fixture belongs to the user
		// who signs in here.
		return signIn("fb1", "Sam", "Stone", PHONE).get();
	}

	private CreateFixtureActivity openCreate() {
		// Assigns main as it logs in, so later helpers can read the started intents from it.
		click(main = login(), R.id.fixturesTab);
		// The tab's content is built asynchronously, so the create button is absent until this
		// wait passes.
		waitFor(() -> main.findViewById(R.id.fixturesCreateButton) != null);
		click(main, R.id.fixturesCreateButton);
		return start(shadowOf(main).getNextStartedActivity(), CreateFixtureActivity.class).get();
	}

	/** The owner's fixture starting in days, opened from Home's first row, then its Edit. */
	private CreateFixtureActivity openEdit(int days) throws Exception {
		// Must come before fixture(), which posts with this token.
		token = register("fb1", "Sam", "Stone", PHONE).getString("api_token");
		fixture("Old name", days, false);
		// With one seeded fixture, Home's row 0 is that fixture.
		ListView home = (ListView) (main = login()).findViewById(R.id.homeFixturesListView);
		home.performItemClick(home.getChildAt(0), 0, home.getItemIdAtPosition(0));
		view = start(shadowOf(main).getNextStartedActivity(), ViewFixtureActivity.class);
		settle(); // its refetch comes back before the edit
		view.get().findViewById(R.id.viewFixtureTitlebar).findViewById(R.id.titlebarRightText).performClick();
		// The intent is kept in edit for the later receiveResult call and the fixtureId lookup.
		CreateFixtureActivity a = start(edit = shadowOf(view.get()).getNextStartedActivity(), CreateFixtureActivity.class).get();
		// Paused the way Android pauses a screen covered by another; editsFromViewFixture resumes
		// it after delivering the result.
		view.pause();
		// The form selects the fixture's pitch 100 ms after its venue.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return a;
	}

	private static <T extends Activity> ActivityController<T> start(Intent intent, Class<T> type) {
		// Fails the test if the app launched a different screen than expected.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		if (type == CreateFixtureActivity.class)
			waitFor(() -> spinner(c.get(), VENUES).getAdapter() instanceof VenuesSpinnerAdapter);
		return c;
	}

	private static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	private static void select(Activity a, int id, int pos) {
		spinner(a, id).setSelection(pos);
		// The always-true wait lets the work posted by the selection listener run before the next
		// step.
		waitFor(() -> true);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Picks a day from today (none: no date picker), then the hour. */
	private static void pick(Integer days, int hour) {
		if (days != null) {
			// For example, days = 1 gives tomorrow and days = -1 gives yesterday;
			// validatesThenCreatesAtManualAddress uses the latter to get the future-date error.
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, days);
			DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// Calendar.MONTH is zero-based, as updateDate expects, so it is passed through
			// unchanged.
			d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> true);
		}
		// The time dialog is the latest dialog both after a date is confirmed and when END opens
		// it directly. For example, pick(1, 19) sets tomorrow at 19:00 with minutes fixed at 0.
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(hour, 0);
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** CREATE; answers the server's copy of the fixture then shown. */
	private static JSONObject create(CreateFixtureActivity a) {
		click(a, CREATE);
		// The form finishes only after a successful create, so this wait also confirms success
		// before the toast is checked.
		waitFor(() -> a.isFinishing());
		assertEquals("Fixture created", toast());
		Intent next = shadowOf(a).getNextStartedActivity();
		start(next, ViewFixtureActivity.class);
		// Uses the signed-in user's token, not the token field, because openCreate never sets that
		// field. A missing extra would fetch id 0.
		return (JSONObject) http("GET", "fixtures/" + next.getLongExtra("fixtureId", 0), App.getInstance().getCurrentUser().getApiToken());
	}

	private long fixture(String name, int days, boolean cancelled) throws Exception {
		// The L suffix keeps the multiplication in long. For example, days = -2 puts the start two
		// days back, and the end is 3600000 ms, one hour, after the start.
		long start = System.currentTimeMillis() + days * 86400000L;
		// The cancelled flag goes as the string "true" or "false". Every seeded fixture gets the
		// same venue and pitch.
		return ((JSONObject) http("POST", "fixtures", token, "name", name, "details", " ", "max_players", "10",
				"date_start", Time.format(new Date(start), Time.serverPattern),
				"date_end", Time.format(new Date(start + 3600000), Time.serverPattern), "venue_id", "1",
				"venue_name", "Riverside Sports Centre", "pitch_id", "12", "pitch_name", "Pitch 2",
				"cancelled", "" + cancelled)).getLong("id");
	}

	@Test
	public void createsAtVenueAndPitch() throws Exception {
		CreateFixtureActivity a = openCreate();
		type(a, NAME, "Tuesday kick");
		click(a, START);
		pick(1, 19);
		// In the form's list, the venue at position 2 offers "TBC" as its third pitch.
		select(a, VENUES, 2);
		assertEquals("TBC", ((Pitch) spinner(a, PITCHES).getItemAtPosition(2)).getAlias());
		select(a, PITCHES, 1);
		JSONObject f = create(a);
		assertEquals("Pitch B", f.getString("pitch_name"));
		// No end time was picked, yet the server's end is 20:00, one hour after the 19:00 start.
		assertTrue(f.getString("date_end").endsWith("T20:00:00"));
		assertEquals(PHONE, f.getJSONArray("players").getJSONObject(0).getString("phone_number"));
		// The local database keeps the venue's name alongside the server's copy.
		assertEquals("Northfield Five", App.getInstance().getDBHelper().getFixture(f.getLong("id")).getVenueName());

		// Pitch B, then a venue without pitches: the fixture is made there without a pitch.
		a = openCreate();
		type(a, NAME, "Barn kick");
		click(a, START);
		pick(1, 19);
		select(a, VENUES, 2);
		select(a, PITCHES, 1);
		// Changing the venue after a pitch was chosen drops that pitch, so the server stores
		// pitch_id -1.
		select(a, VENUES, 3);
		f = create(a);
		assertEquals("Goal Barn", f.getString("venue_name"));
		assertEquals(-1, f.getLong("pitch_id"));
	}

	@Test
	public void validatesThenCreatesAtManualAddress() throws Exception {
		CreateFixtureActivity a = openCreate();
		// Max players defaults to 10. Position 0, chosen below, gives 5.
		assertEquals(10, spinner(a, R.id.createFixtureMaxPlayersSpinner).getSelectedItem());
		click(a, CREATE);
		// The checks run in order (name, start date, end date, venue), and each press shows only
		// the first failing rule.
		assertEquals("Please enter a fixture name", toast());
		type(a, NAME, "Kick");
		click(a, CREATE);
		assertEquals("Please select fixture start date", toast());
		click(a, END);
		assertEquals("Please select a start date first", toast());
		click(a, START);
		pick(-1, 10);
		assertEquals("Start date must be in the future", toast());
		click(a, START);
		pick(1, 19);
		click(a, END);
		pick(null, 18);
		assertEquals("End date must be after start date", toast());
		click(a, CREATE);
		assertEquals("Please select/specify a venue", toast());
		click(a, END);
		pick(null, 21);
		// The last venue entry is the manual choice, which takes the typed address and leads to
		// venue_id -1.
		select(a, VENUES, spinner(a, VENUES).getCount() - 1);
		type(a, R.id.createFixtureAddressEditText, "Hackney Marshes");
		select(a, R.id.createFixtureMaxPlayersSpinner, 0);
		JSONObject f = create(a);
		assertEquals(-1, f.getLong("venue_id"));
		assertEquals("Hackney Marshes", f.getString("venue_name"));
		assertEquals(5, f.getInt("max_players"));
		assertTrue(f.getString("date_end").endsWith("T21:00:00"));
	}

	@Test
	public void editsFromViewFixture() throws Exception {
		CreateFixtureActivity a = openEdit(2);
		assertEquals("Old name", ((EditText) a.findViewById(NAME)).getText().toString());
		// The edit form preselects the seeded fixture's venue and pitch, both at position 1 here.
		assertEquals(1, spinner(a, VENUES).getSelectedItemPosition());
		assertEquals(1, spinner(a, PITCHES).getSelectedItemPosition());
		type(a, NAME, "New name");
		select(a, PITCHES, 0);
		click(a, CREATE);
		waitFor(() -> a.isFinishing());
		// The result is passed back by hand because the two activities were built separately and
		// Robolectric does not route results between them.
		shadowOf(view.get()).receiveResult(edit, shadowOf(a).getResultCode(), null);
		view.resume();
		// The view screen shows the name in upper case.
		assertEquals("NEW NAME", ((TextView) view.get().findViewById(R.id.viewFixtureNameTextView)).getText());
		JSONObject f = (JSONObject) http("GET", "fixtures/" + edit.getLongExtra("fixtureId", 0), token);
		assertEquals("Pitch 1", f.getString("pitch_name"));
		assertEquals("New name", App.getInstance().getDBHelper().getFixture(f.getLong("id")).getName());
	}

	private static void cancel(CreateFixtureActivity a) {
		// The title bar's right icon opens a confirmation dialog, and its positive button confirms
		// the cancel.
		a.findViewById(R.id.createFixtureTitlebar).findViewById(R.id.titlebarRightIcon).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void cancels() throws Exception {
		CreateFixtureActivity a = openEdit(3);
		cancel(a);
		waitFor(() -> a.isFinishing());
		assertEquals("Fixture has been cancelled", toast());
		shadowOf(view.get()).receiveResult(edit, shadowOf(a).getResultCode(), null);
		// The view screen closes itself when it receives the cancel result.
		assertTrue(view.get().isFinishing());
		long id = edit.getLongExtra("fixtureId", 0);
		assertTrue(((JSONObject) http("GET", "fixtures/" + id, token)).getBoolean("cancelled"));
		assertTrue(App.getInstance().getDBHelper().getFixture(id).isCancelled());
	}

	@Test
	public void cancelRefusedByServerKeepsFixture() throws Exception {
		CreateFixtureActivity a = openEdit(3);
		// Reset before cancelling, so the cancel call fails, as the asserted toast shows.
		server.reset();
		cancel(a);
		// The failure path does not finish the form, so the test waits on the toast instead.
		waitFor(() -> "Could not cancel fixture. Please try again.".equals(toast()));
		assertFalse(a.isFinishing());
		assertFalse(App.getInstance().getDBHelper().getFixture(edit.getLongExtra("fixtureId", 0)).isCancelled());
	}

	@Test
	public void listsUpcomingThenPrevious() throws Exception {
		token = register("fb1", "Sam", "Stone", PHONE).getString("api_token");
		// Fixtures seeded at +5, -2 and +1 days, plus a cancelled one at +2, are posted out of
		// order to test sorting.
		long later = fixture("L", 5, false), past = fixture("P", -2, false), next = fixture("N", 1, false), off = fixture("O", 2, true);
		ListView home = (ListView) (main = login()).findViewById(R.id.homeFixturesListView);
		// Home lists upcoming fixtures soonest first, then past ones, and leaves out the cancelled
		// one.
		assertArrayEquals(new long[] {next, later, past}, new long[] {home.getItemIdAtPosition(0),
				home.getItemIdAtPosition(1), home.getItemIdAtPosition(2)});
		assertEquals("NEXT GAME", ((TextView) home.getChildAt(0).findViewById(R.id.fixturesNextOrUpcomingTextView)).getText());
		// The past fixture's row offers voting instead.
		assertEquals("RATE YOUR MATES", ((Button) home.getChildAt(2).findViewById(R.id.fixturesItemVoteButton)).getText());
		click(main, R.id.fixturesTab);
		waitFor(() -> main.findViewById(R.id.fixturesExpandableListView) != null);
		ExpandableListAdapter tab = ((ExpandableListView) main.findViewById(R.id.fixturesExpandableListView)).getExpandableListAdapter();
		// The Fixtures tab's first three groups start with the next fixture, the past one and the
		// cancelled one, in that order.
		assertArrayEquals(new long[] {next, past, off}, new long[] {tab.getChildId(0, 0), tab.getChildId(1, 0), tab.getChildId(2, 0)});
	}
}
