/*
 * Covers SMS invites for a fixture, resending them, and pint invites, using Robolectric's
 * SmsManager shadow. owner() seeds three contacts, registers the owner, saves a squad Mates
 * holding Al, and posts a fixture with players to the test server before signing in. Each test
 * then opens the invite, resend or pint screen from the view or main activity and checks the
 * latest text sent. It fakes the phone's delivery reports with report(), which fires the SMS_SENT
 * PendingIntent the app registered for a text. Whether a text is reported sent or failed decides
 * which selections stay checked and whether the screen closes.
 */
package com.draleza.t5s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.draleza.t5lib.core.Squad;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5s.App;
import com.draleza.t5s.Harness;
import com.draleza.t5s.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

/** SMS invites to a fixture, resending them, and pint invites. */
@Config(qualifiers = "h800dp")
public class InvitePlayersActivityTest extends Harness {

	/**
	 * The owner's API token, used for the seeding posts and the later http reads.
	 */
	private String token;
	private long fixtureId;
	private ActivityController<MainActivity> main;

	/** Contacts Cy, Bob, Al; the owner's squad Mates of Al; a fixture of max players in given states; signed in. */
	private void owner(int max, String... states) {
		// The shadow SmsManager is shared, so the last-sent record is cleared before each test
		// seeds its data.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		contacts.add(new Object[] {1, "k1", "Cy Cole", null, "07700 900003"});
		contacts.add(new Object[] {2, "k2", "Bob Brown", null, "07700 900002"});
		contacts.add(new Object[] {3, "k3", "Al Able", null, "07700 900001"});
		Robolectric.buildActivity(SplashActivity.class).setup();
		DBHelper db = App.getInstance().getDBHelper();
		waitFor(() -> db.getAddressBook().size() == 3);
		JSONObject me = register("fbO", "Olly", "Owner", "447700900009");
		token = me.optString("api_token");
		Squad mates = new Squad();
		mates.setName("Mates");
		mates.setUserId(me.optLong("id"));
		mates.getContacts().add(db.getAddressBook().get("k3:3").toSquadContact());
		db.saveSquad(mates);
		// The start is set far ahead so the fixture counts as upcoming and sits first on Home.
		fixtureId = ((JSONObject) http("POST", "fixtures", token, "name", "Friday", "date_start", "2099-05-01T19:00:00",
				"date_end", "2099-05-01T20:00:00", "max_players", "" + max, "venue_name", "Goals")).optLong("id");
		// One player per state string, named P0, P1 and so on, with the index appended to a fixed
		// phone prefix.
		for (int i = 0; i < states.length; i++)
			http("POST", "fixtures/" + fixtureId + "/players", token, "first_name", "P" + i, "last_name", "X",
					"phone_number", "44770090010" + i, "state", states[i]);
		main = signIn("fbO", "Olly", "Owner", "447700900009");
	}

	private ActivityController<ViewFixtureActivity> openFixture() {
		shadowOf((ListView) main.get().findViewById(R.id.homeFixturesListView)).performItemClick(0);
		main.pause().stop();
		ActivityController<ViewFixtureActivity> view = Robolectric.buildActivity(ViewFixtureActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup();
		// Lets the view screen's fetch return before the test uses it.
		settle();
		return view;
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The latest text handed to the phone's radio (each send's texts share their message). */
	private static TextSmsParams last() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** The phone reports the text sent `back` texts before the latest one as sent or failed; answers the latest toast after it. */
	private static String report(int back, int result) throws Exception {
		ShadowToast.reset();
		// Each text is expected to carry its own request code, one higher than the text before it.
		// back = 0 selects the latest text and back = 1 the text before it.
		int code = shadowOf(last().getSentIntent()).getRequestCode() - back;
		// FLAG_NO_CREATE returns the PendingIntent the app already made, and send() delivers the
		// chosen result code to its receiver.
		PendingIntent.getBroadcast(App.getInstance(), code, new Intent("SMS_SENT"), PendingIntent.FLAG_NO_CREATE)
				.send(App.getInstance(), result, null);
		// Lets the receiver's handling run before the toast is read.
		waitFor(() -> true);
		return ShadowToast.getTextOfLatestToast();
	}

	private static CheckBox box(AbsListView list, int row) {
		return (CheckBox) list.getChildAt(row).findViewById(R.id.playerSelectionCheckbox);
	}

	@Test
	public void invitesTwoWithinFreePlacesWithOneTextFailed() throws Exception {
		owner(3, "1");
		ActivityController<ViewFixtureActivity> view = openFixture();
		// The only seeded player gives no one to resend to.
		view.get().findViewById(R.id.viewFixtureResendSmsView).performClick();
		assertEquals("No players to send invites to", ShadowToast.getTextOfLatestToast());
		view.get().findViewById(R.id.viewFixtureInviteMorePlayersView).performClick();
		view.pause().stop();
		InvitePlayersActivity invite = next(view.get(), InvitePlayersActivity.class);
		AbsListView list = invite.findViewById(R.id.invitePlayersExpandableView);
		// Expands groups 0 and 2, giving six visible rows.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(2);
		waitFor(() -> list.getChildCount() == 6);
		box(list, 1).performClick();
		box(list, 3).performClick();
		// Row 3 is a contact already picked through row 1, so it is refused.
		assertEquals("Contact has already been selected", ShadowToast.getTextOfLatestToast());
		box(list, 4).performClick();
		// Three places, less one seeded player and two picked, leaves 0 of 3.
		assertEquals("INVITES LEFT: 0/3", text(invite, R.id.invitePlayersRemainingTextView));
		box(list, 5).performClick();
		assertEquals("Player limit for fixture reached", ShadowToast.getTextOfLatestToast());
		assertFalse(box(list, 3).isChecked() || box(list, 5).isChecked());

		invite.findViewById(R.id.titlebarRightText).performClick();
		// The invite text carries the venue, the start and a link ending in the fixture id.
		assertEquals("Want a game of football at Goals on 2099-05-01 19:00:00? http://www.kickabout.example/f/" + fixtureId,
				last().getText());
		report(1, Activity.RESULT_OK);
		// The earlier text was reported sent and the latest failed, so one failure is reported.
		assertEquals("Failed to send 1 invite.", report(0, SmsManager.RESULT_ERROR_GENERIC_FAILURE));
		waitFor(() -> invite.isFinishing());
		// The seeded player plus both invitees, including the one whose text failed.
		assertEquals(3, ((JSONArray) http("GET", "fixtures/" + fixtureId + "/players", token)).length());
		view.restart().resume();
		// Both invitees show in the maybe count.
		waitFor(() -> "2".equals(text(view.get(), R.id.viewFixtureMaybeTextView)));
		assertEquals(1, App.getInstance().getCurrentUser().getSquads().size()); // the Squads tab's list: no Contacts group
	}

	@Test
	public void resendsWithOneTextFailed() throws Exception {
		owner(10, "0", "0", "1");
		ActivityController<ViewFixtureActivity> view = openFixture();
		view.get().findViewById(R.id.viewFixtureResendSmsView).performClick();
		ResendInvitesActivity resend = next(view.get(), ResendInvitesActivity.class);
		ListView list = resend.findViewById(R.id.resendInvitesListView);
		// Two of the three seeded players are listed for resending.
		assertEquals(2, list.getChildCount());
		box(list, 0).performClick();
		box(list, 1).performClick();
		resend.findViewById(R.id.titlebarRightText).performClick();
		report(1, Activity.RESULT_OK);
		assertEquals("Failed to send 1 invite", report(0, SmsManager.RESULT_ERROR_NO_SERVICE));
		assertFalse(resend.isFinishing());
		// After a partial failure the screen stays open, the sent row is unchecked and the failed
		// row stays checked, so pressing again resends only to that player.
		assertFalse(box(list, 0).isChecked());
		assertTrue(box(list, 1).isChecked());
		resend.findViewById(R.id.titlebarRightText).performClick();
		// The second resend goes only to the player whose text failed.
		assertEquals("447700900101", last().getDestinationAddress());
		assertEquals("Invites sent", report(0, Activity.RESULT_OK));
		assertTrue(resend.isFinishing());
	}

	@Test
	public void pintWithOneTextFailed() throws Exception {
		owner(10);
		main.get().findViewById(R.id.pintTab).performClick();
		waitFor(() -> main.get().findViewById(R.id.pintButton) != null);
		main.get().findViewById(R.id.pintButton).performClick();
		PintActivity pint = next(main.get(), PintActivity.class);
		pint.findViewById(R.id.pintInviteButton).performClick();
		// An empty selection is refused before anything is sent.
		assertEquals("No contacts selected", ShadowToast.getTextOfLatestToast());
		AbsListView list = pint.findViewById(R.id.pintExpandableListView);
		// Expanding group 1 gives five visible rows.
		shadowOf(list).performItemClick(1);
		waitFor(() -> list.getChildCount() == 5);
		box(list, 2).performClick();
		box(list, 4).performClick();
		pint.findViewById(R.id.pintInviteButton).performClick();
		assertEquals("Pint?", last().getText());
		// Here the earlier text fails and the latest is sent, so row 2 stays checked and row 4 is
		// cleared.
		report(1, SmsManager.RESULT_ERROR_RADIO_OFF);
		assertEquals("Failed to send 1 invite", report(0, Activity.RESULT_OK));
		assertTrue(box(list, 2).isChecked());
		assertFalse(box(list, 4).isChecked());
		pint.findViewById(R.id.pintInviteButton).performClick();
		assertEquals("Invites sent", report(0, Activity.RESULT_OK));
		// Once every text is reported sent, the pint screen closes.
		assertTrue(pint.isFinishing());
		// The Squads tab lists the owner's one squad, not the Pint screen's Contacts group.
		main.get().findViewById(R.id.squadsTab).performClick();
		waitFor(() -> main.get().findViewById(R.id.squadsListView) != null);
		assertEquals(1, ((ListView) main.get().findViewById(R.id.squadsListView)).getAdapter().getCount());
	}
}
