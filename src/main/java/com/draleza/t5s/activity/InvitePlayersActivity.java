/*
 * Lets the user pick contacts from their squads and from an address-book group, and invites them
 * to one fixture. onCreate loads that fixture from the current user and hands the squad list to
 * InvitePlayersAdapter. Pressing Send reads the adapter's selection and texts each number an
 * invite with the venue, time and fixture link through Sms. Once Sms reports back, each selected
 * contact is uploaded to the server as a fixture player. The upload callbacks share uploadCount,
 * which decides when the progress dialog closes and the activity finishes.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Time;
import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.Contact;
import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.Player;
import com.draleza.t5lib.core.Squad;
import com.draleza.t5lib.core.SquadContact;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.adapter.InvitePlayersAdapter;
import com.draleza.t5s.ui.Titlebar;
import com.draleza.t5s.util.Sms;
import com.draleza.t5s.util.SmsSentListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InvitePlayersActivity extends Activity {

	private Titlebar titlebar;
	private TextView invitesLeftTextView;
	private Fixture fixture;
	private long fixtureId;
	private User user;
	private DBHelper dbHelper;
	private InvitePlayersAdapter inviteAdapter;
	private ArrayList<SquadContact> contacts;
	/**
	 * Rebuilt on each Send press, then read by uploadPlayers and by every upload callback as the
	 * total to wait for.
	 */
	private ArrayList<Player> invitedPlayers;
	private int uploadCount;
	protected ProgressDialog progressDialog;

	/** For Smsing */
	private String SENT = "SMS_SENT";
	private SmsManager sms;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_players);
        App.getInstance().sendScreenView("Invite Players");
		dbHelper = App.getInstance().getDBHelper();
		user = App.getInstance().getCurrentUser();
		sms = SmsManager.getDefault();

		// A missing extra gives id 0, which is then looked up like any other id in the user's
		// in-memory fixtures.
		fixtureId = getIntent().getLongExtra("fixtureId", 0);
		fixture = user.getFixtureWithId(fixtureId);

		invitesLeftTextView = (TextView) findViewById(R.id.invitePlayersRemainingTextView);
		updateInviteText(0);

		titlebar = new Titlebar(this, findViewById(R.id.invitePlayersTitlebar), "Invite Players", 5, 2);
		titlebar.setRightText("Send");
		titlebar.setRightClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				App.getInstance().sendEvent(R.string.category_fixtures, R.string.action_clicked, "Send Invites Clicked");
				// The selection is read at press time, and invitedPlayers is replaced so players
				// from an earlier press are not uploaded again.
				contacts = inviteAdapter.getSelectedContacts();
				invitedPlayers = new ArrayList<Player>();
				if (contacts.size() == 0) {
					Toasty.show(InvitePlayersActivity.this, "No contacts selected");
				} else if (fixture.getPlayerCount() != fixture.getMaxPlayers()) {
					progressDialog = ProgressDialog.show(InvitePlayersActivity.this, "T5s", "Sending invites...");
					// The server-pattern string is split on "T", and its first two pieces are
					// joined with a space, so the date and time read as separate words in the
					// message.
					String[] date = Time.format(fixture.getStartDate(), Time.serverPattern).split("T");
					String time = date[0] + " " + date[1];
					String msg = "Want a game of football at " + fixture.getVenueName() + " on " + time + "? http://www.kickabout.example/f/" + fixture.getFixtureId();

					final ArrayList<String> numbers = new ArrayList<String>();
					for (SquadContact sc : contacts) {
						numbers.add(sc.getPhoneNumber());
					}
					// This loop and the one above both walk contacts, so numbers and
					// invitedPlayers keep the same order.
					for (SquadContact sc : contacts) {
						invitedPlayers.add(sc.toPlayer(fixtureId));
					}
					Sms.getInstance().send(InvitePlayersActivity.this, msg, numbers, new SmsSentListener() {

						@Override
						public void onSmsSent(ArrayList<String> failedNumbers) {
							// Gets the numbers that failed: an empty list means every text went
							// out, and the count picks "invite." or "invites.".
							if (failedNumbers.size() == 0) {
								Toasty.show(InvitePlayersActivity.this, "Invites sent");
							} else {
								Toasty.show(InvitePlayersActivity.this, "Failed to send " + failedNumbers.size() + " invite" + (failedNumbers.size() > 1 ? "s." : "."));
							}
							// The same dialog stays open with a new message until the last upload
							// response dismisses it, and uploading starts whether or not any texts
							// failed.
							progressDialog.setMessage("Uploading player data...");
							uploadPlayers();
						}
					});
				} else {
					Toasty.show(InvitePlayersActivity.this, "Too many players selected");
				}
			}
		});

		// A copy of the user's squads, so the address-book group never reaches the Squads tab. It
		// is added only when the last squad is not already named "contacts".
		ArrayList<Squad> squads = new ArrayList<Squad>(App.getInstance().getCurrentUser().getSquads());
		if (squads.size() == 0 || !squads.get(squads.size() - 1).getName().equalsIgnoreCase("contacts")) {
			Squad everyone = new Squad();
			// The address book is sorted by display name with String.compareTo, which is
			// case-sensitive, so names starting in upper case come before lower-case ones.
			ArrayList<Contact> contacts = new ArrayList<Contact>(dbHelper.getAddressBook().values());
			Collections.sort(contacts, new Comparator<Contact>() {

				@Override
				public int compare(Contact one, Contact other) {
					return one.getDisplayName().compareTo(other.getDisplayName());
				}

			});
			ArrayList<SquadContact> sqc = new ArrayList<SquadContact>(contacts.size());
			for (int i = 0; i < contacts.size(); i++) {
				sqc.add(contacts.get(i).toSquadContact());
			}
			everyone.setContacts(sqc);
			everyone.setName("Contacts");
			squads.add(everyone);
		}
		inviteAdapter = new InvitePlayersAdapter(this, fixture, squads);
		ExpandableListView elv = (ExpandableListView) findViewById(R.id.invitePlayersExpandableView);
		elv.setAdapter(inviteAdapter);
		elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// expandGroup returns true only when it expands a collapsed group, which consumes
				// the click. For a group that is already expanded it returns false, so the list's
				// default handling collapses it.
				return parent.expandGroup(groupPosition, true);
			}
		});
	}

	/**
	 * Counts every accepted and maybe reply against the maximum. For example, max 10, size 2,
	 * accepted 3 and maybe 1 show "INVITES LEFT: 4/10". onCreate calls this with 0 before anything
	 * is selected.
	 */
	public void updateInviteText(int size) {
		invitesLeftTextView.setText("INVITES LEFT: " + (fixture.getMaxPlayers() - size - fixture.getAcceptedCount() - fixture.getMaybeCount()) + "/"
				+ fixture.getMaxPlayers());
	}

	/**
	 * Each upload runs asynchronously with no set order; uploadCount is reset here so responses
	 * from this batch count from zero.
	 */
	private void uploadPlayers() {
		uploadCount = 0;
		for (final Player player : invitedPlayers) {
			uploadPlayer(player);
		}
	}

	private void uploadPlayer(final Player player) {
		T5RestClient.createFixturePlayer(player, fixtureId, new ServerResponse() {

			@Override
			public void onSuccess(JSON response) {
				// Successes and failures both raise the count, so the dialog closes and the
				// activity finishes after the last response, whichever way it went. The player is
				// stored with the server's id, or 0 if the response has none.
				uploadCount++;
				player.setPlayerId(response.getLong("id", 0));
				dbHelper.updatePlayer(player);
				if (uploadCount == invitedPlayers.size()) {
					progressDialog.dismiss();
					finish();
				}
			}

			@Override
			public void onFailure(int status, JSON errorResponse) {
				uploadCount++;
				Log.wtf("Error Adding Player", errorResponse.toString());
				if (uploadCount == invitedPlayers.size()) {
					progressDialog.dismiss();
					finish();
				}
			}
		});
	}
}
