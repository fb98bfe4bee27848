/*
 * Form that creates a fixture or, when started with a positive "fixtureId" extra, edits or cancels
 * the current user's fixture with that id. onCreate picks the mode, pre-fills name and times when
 * editing, and builds the spinners; venues arrive from the server asynchronously, and the venue
 * and pitch listeners are attached only once they do. createFixtureClicked validates the form,
 * builds a Fixture and sends it to updateFixture or createFixture, which update the local database
 * on success. A new fixture then gets its creator added as a player before ViewFixtureActivity
 * opens. The callbacks share state through selectedVenue, selectedPitch, startDate, endDate and
 * maxPlayers.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Time;
import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.Pitch;
import com.draleza.t5lib.core.Player;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.core.Venue;
import com.draleza.t5lib.core.Venues;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.adapter.PitchesSpinnerAdapter;
import com.draleza.t5s.adapter.VenuesSpinnerAdapter;
import com.draleza.t5s.ui.DateTimeCallback;
import com.draleza.t5s.ui.DateTimeDialog;
import com.draleza.t5s.ui.Titlebar;

import java.util.ArrayList;
import java.util.Date;

public class CreateFixtureActivity extends Activity {

	public static final int LOCATION_REQUEST = 101;

	/**
	 * The max-players spinner offers MIN_PLAYERS..MAX_PLAYERS inclusive, and spinner position p
	 * means p + MIN_PLAYERS players.
	 */
	public static final int MIN_PLAYERS = 5;
	public static final int MAX_PLAYERS = 20;
	/**
	 * Set by the max-players listener; it also restores the spinner when a value below the
	 * accepted count is rejected.
	 */
	int maxPlayers = 10;

	private DBHelper dbHelper;
	private User user;

	/**
	 * Null in create mode; every edit-mode path reads it.
	 */
	private Fixture editFixture;
	private long fixtureId;
	private boolean editMode;

	private Date startDate;
	private Date endDate;

	private ArrayList<Pitch> pitches;
	/**
	 * Index 0 holds a "Select" placeholder and the last index a "Specify manually" entry, with
	 * server venues in between.
	 */
	private Venues venues;
	/**
	 * Null until a listed venue is picked, and reset to null by "Specify manually"; while null,
	 * saving requires a typed address.
	 */
	private Venue selectedVenue;
	private Pitch selectedPitch;

	private Spinner venuesSpinner;
	private Spinner pitchSpinner;
	private Spinner maxPlayersSpinner;
	private TextView maxPlayersTextView;

	private View addressView;
	private View pitchView;
	private EditText addressEditText;

	private VenuesSpinnerAdapter venuesAdapter;
	private PitchesSpinnerAdapter pitchAdapter;

	private Titlebar titlebar;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_fixture);

		dbHelper = App.getInstance().getDBHelper();

		user = App.getInstance().getCurrentUser();
		venues = new Venues();
		addressEditText = (EditText) findViewById(R.id.createFixtureAddressEditText);

		String titlebarTitle = "Create A Fixture";
		String buttonTitle = "CREATE";
		// An absent extra yields 0, which selects create mode.
		fixtureId = getIntent().getLongExtra("fixtureId", 0);
		Log.wtf("Fixture id", "" + fixtureId);
		if (fixtureId > 0) {
			App.getInstance().sendScreenView("Edit Fixture");

			editMode = true;
			titlebarTitle = "Edit Fixture";
			buttonTitle = "UPDATE";

			editFixture = App.getInstance().getCurrentUser().getFixtureWithId(fixtureId);

			// Sets startDate and endDate from the fixture, so saving passes the date checks
			// without re-picking times.
			setupViews();
		} else {
			App.getInstance().sendScreenView("Create Fixture");

			editMode = false;
		}

		// Looked up before setupSpinners, because the venue listener set up there toggles these
		// two views.
		addressView = findViewById(R.id.createFixtureAddressView);
		pitchView = findViewById(R.id.createFixturePitchView);

		setupSpinners();

		Button btn = (Button) findViewById(R.id.createFixtureCreateButton);
		btn.setText(buttonTitle);

		titlebar = new Titlebar(this, findViewById(R.id.createFixtureTitlebar), titlebarTitle, 
				5, editMode ? 4 : 5);

		if (editMode) {
			titlebar.setRightIcon(R.drawable.ic_cancel_fixture);
			titlebar.setRightClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					App.getInstance().sendEvent(R.string.category_fixtures, R.string.action_clicked, "Cancel Fixture Clicked");

					AlertDialog.Builder builder = new AlertDialog.Builder(CreateFixtureActivity.this);
					builder.setMessage("Cancel this fixture?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							cancelFixture();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					})
					.setTitle("T5");

					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}});
		}
	}

	/**
	 * Works on a copy, so editFixture is marked cancelled only after the server accepts; on
	 * failure the local fixture is unchanged.
	 */
	private void cancelFixture() {
		Fixture fixture = new Fixture();
		fixture.loadValues(editFixture.getJSONValues());
		fixture.setIsCancelled(true);
		Log.wtf("fixture", fixture.getJSONValues().getObject().toString());

		Toasty.show(this, "Cancelling fixture, please wiat...");
		T5RestClient.updateFixture(fixture, new ServerResponse() {
			public void onSuccess(JSON json) {
				editFixture.setIsCancelled(true);
				dbHelper.updateFixtureById(editFixture);

				setResult(ViewFixtureActivity.FIXTURE_CANCELLED);
				Toasty.show(CreateFixtureActivity.this, "Fixture has been cancelled");
				finish();
			}
			public void onFailure(int responseCode, JSON error) {
				Toasty.show(CreateFixtureActivity.this, "Could not cancel fixture. Please try again.");
			}
		});
	}

	private void setupSpinners() {
		final ArrayList<String> venueItems = new ArrayList<String>();
		// Placeholder shown until the venue request finishes; onSuccess replaces this adapter with
		// a VenuesSpinnerAdapter.
		venueItems.add("Loading venues...");

		venuesSpinner = (Spinner) findViewById(R.id.createFixtureVenuesSpinner);
		pitchSpinner = (Spinner) findViewById(R.id.createFixturePitchSpinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, venueItems);
		venuesSpinner.setAdapter(adapter);

		T5RestClient.getVenues(new ServerResponse() {
			public void onSuccess(JSON json) {
				venueItems.clear();
				Venue selectVenue = new Venue();
				selectVenue.setName("Select a T5s.TV pitch / Custom venue");
				// The placeholder is added first, so server venue i ends up at spinner position i
				// + 1.
				venues.add(selectVenue);

				int selectedPosition = 0;
				for (int i = 0; i < json.length(); i++) {
					Venue venue = new Venue();
					venue.loadValues(json.getJSONObject(i));
					venues.add(venue);
					// When several venues match the name, the last match wins because the loop
					// keeps going.
					if (editMode) {
						// Venues are matched by name
						if (editFixture.getVenueName().equalsIgnoreCase(venue.getName())) {
							// Example: a match on the third server venue (i = 2) selects position
							// 3.
							selectedPosition = i + 1;
						}
					}
				}

				Venue specifyManually = new Venue();
				specifyManually.setName("Specify manually");
				// Added last so the venue listener can recognise it as adapter.getCount() - 1.
				venues.add(specifyManually);

				venuesAdapter = new VenuesSpinnerAdapter(CreateFixtureActivity.this, venues);
				venuesSpinner.setAdapter(venuesAdapter);
				// Listeners are attached only now, so they always see the loaded venues list.
				setSpinnerListeners();

				if (editMode) {
					// A position of 0 means no venue name matched the fixture's.
					if (selectedPosition != 0) {
						selectedVenue = venues.get(selectedPosition);
						venuesSpinner.setSelection(selectedPosition);

						pitches = selectedVenue.getPitches();
						pitchAdapter = new PitchesSpinnerAdapter(CreateFixtureActivity.this, pitches);
						pitchSpinner.setAdapter(pitchAdapter);

						for (int p = 0; p < pitches.size(); p++) {
							// If no pitch name matches, selectedPitch is left as the last pitch in
							// the list.
							selectedPitch = pitches.get(p);

							if (selectedPitch.getName().equalsIgnoreCase(editFixture.getPitchName())) {
								final int pos = p;
								Handler h = new Handler();
								// Posted 100 ms later so it runs after the venue listener,
								// triggered by the setSelection above, has rebuilt the pitch
								// adapter.
								h.postDelayed(new Runnable() {
									public void run() {
										pitchSpinner.setSelection(pos);
									}}, 100);
								break;
							}
						}
					} else {
						// Venue not in the list: show it as a manually specified address
						addressEditText.setText(editFixture.getVenueName());
						// Selecting the last entry fires the venue listener, which clears
						// selectedVenue and shows the address field, so saving uses the typed
						// name.
						venuesSpinner.setSelection(venues.size() - 1);
					}
				}
			}
			public void onFailure(int responseCode, JSON error) {
				// No spinner listeners are attached here, so the venue spinner keeps showing the
				// placeholder.
				Toasty.show(CreateFixtureActivity.this, "Could not load venues. Refresh page or enter venue manually.");
			}});


		maxPlayersSpinner = (Spinner) findViewById(R.id.createFixtureMaxPlayersSpinner);
		// 20 - 5 + 1 = 16 entries, the values 5 through 20.
		int playerRange = MAX_PLAYERS - MIN_PLAYERS + 1;
		Integer[] items = new Integer[playerRange];
		for (int i = 0; i < playerRange; i++) items[i] = i + MIN_PLAYERS;
		ArrayAdapter<Integer> spinnerArrayAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, items);
		maxPlayersSpinner.setAdapter(spinnerArrayAdapter);

		maxPlayersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (editMode) {
					// Example: with 7 accepted players, picking 6 (position 1) is refused and
					// maxPlayers stays at its previous value.
					if (position + MIN_PLAYERS < editFixture.getAcceptedCount()) {
						Toasty.show(CreateFixtureActivity.this, "Accepted players exceeds this number. Please reduce the number of players from fixture first.");
						// This re-fires the listener with the old value, which passes the check.
						maxPlayersSpinner.setSelection(maxPlayers - MIN_PLAYERS);
						return;
					}
				}
				maxPlayers = position + MIN_PLAYERS;
			}
			public void onNothingSelected(AdapterView<?> parent) {}});

		if (editMode) {
			// Example: a stored maximum of 12 selects position 7.
			maxPlayersSpinner.setSelection(editFixture.getMaxPlayers() - MIN_PLAYERS);
		} else {
			// Position 5 means 5 + 5 = 10 players, the same as the default maxPlayers.
			maxPlayersSpinner.setSelection(MIN_PLAYERS);
		}
	}

	private void setSpinnerListeners() {
		venuesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				// The last item is "Specify manually".
				if (position == adapter.getCount() - 1) {
					selectedVenue = null;
					selectedPitch = null;
					addressView.setVisibility(View.VISIBLE);
					pitchView.setVisibility(View.GONE);
				} else {
					addressView.setVisibility(View.GONE);

					// Position 0, the placeholder, only hides the address field; selectedVenue
					// keeps any earlier value.
					if (position != 0) {
						pitchView.setVisibility(View.VISIBLE);
						selectedVenue = venues.get(position);
						// The pitch list sets the pitch again; a venue without pitches leaves none.
						selectedPitch = null;
						pitches = selectedVenue.getPitches();
						pitchAdapter = new PitchesSpinnerAdapter(CreateFixtureActivity.this, pitches);
						pitchSpinner.setAdapter(pitchAdapter);
					}
				}
			}
			public void onNothingSelected(AdapterView<?> adapter) {}});

		pitchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
						// The position indexes the same pitches list the current pitch adapter was
						// built from.
						selectedPitch = pitches.get(position);
					}				
			public void onNothingSelected(AdapterView<?> adapter) {}});
	}


	/**
	 * Fills the form from editFixture; only the time of endDate is shown.
	 */
	public void setupViews() {
		EditText et = (EditText) findViewById(R.id.createFixtureNameEditText);
		et.setText(editFixture.getName());

		startDate = editFixture.getStartDate();
		TextView tv = (TextView) findViewById(R.id.createFixtureStartTimeTextView);
		tv.setText(Time.format(startDate, Time.datePattern) + "  " + Time.format(startDate, Time.timePattern));

		endDate = editFixture.getEndDate();
		tv = (TextView) findViewById(R.id.createFixtureEndTimeTextView);
		tv.setText(Time.format(endDate, Time.timePattern));
	}

	/**
	 * A start before the current time is refused; otherwise the end is set exactly one hour later
	 * (3600000 ms), replacing any earlier end, e.g. 18:00 gives 19:00.
	 */
	public void startTimeClicked(View view) {
		DateTimeDialog.showDateTime(this, new DateTimeCallback() {
			public void dateTimeReceived(Date dateTime) {
				Date today = Time.getTime(); 
				if (dateTime.before(today)) {
					Toasty.show(CreateFixtureActivity.this, "Start date must be in the future");
				} else {
					startDate = dateTime;
					endDate = new Date(dateTime.getTime() + 3600000);

					TextView tv = (TextView) findViewById(R.id.createFixtureStartTimeTextView);
					tv.setText(Time.format(dateTime, Time.datePattern) + "  " + Time.format(dateTime, Time.timePattern));

					tv = (TextView) findViewById(R.id.createFixtureEndTimeTextView);
					tv.setText(Time.format(endDate, Time.datePattern) + "  " + Time.format(endDate, Time.timePattern));
				}
			}});
	}


	/**
	 * Needs a start first; an end equal to the start is accepted, and only an earlier one is
	 * refused.
	 */
	public void endTimeClicked(View view) {
		if (startDate == null) {
			Toast.makeText(this, "Please select a start date first", Toast.LENGTH_SHORT).show();
		} else {
			DateTimeDialog.showTime(this, startDate, new DateTimeCallback() {
				public void dateTimeReceived(Date dateTime) {
					if (dateTime.before(startDate)) {
						Toasty.show(CreateFixtureActivity.this, "End date must be after start date");
					} else {
						endDate = dateTime;

						TextView tv = (TextView) findViewById(R.id.createFixtureEndTimeTextView);
						tv.setText(Time.format(dateTime, Time.timePattern));
					}
				}});
		}	
	}

	/**
	 * Checks run in order and only the first failure is shown; the form stays open until all pass.
	 */
	public void createFixtureClicked(View view) {
		EditText et = (EditText) findViewById(R.id.createFixtureNameEditText);
		String fixtureName = et.getText().toString();

		if (fixtureName.length() == 0) {
			Toasty.show(this, "Please enter a fixture name");
		} else if (startDate == null) {
			Toasty.show(this, "Please select fixture start date");
		} else if (endDate == null) {
			Toasty.show(this, "Please select fixture end date");
		} else {
			String address = null;

			// A null selectedVenue means the placeholder or the manual entry is in use, so a typed
			// address is required.
			if (selectedVenue == null) {
				et = (EditText) findViewById(R.id.createFixtureAddressEditText);
				address = et.getText().toString();
				if (address.length() == 0) {
					Toasty.show(this, "Please select/specify a venue");
					return;
				}
			}

			long userid = App.getInstance().getCurrentUser().getUserId();

			Fixture fixture = new Fixture();
			fixture.setUserId(userid);
			fixture.setCaptainId(userid);
			fixture.setMaxPlayers(maxPlayers);
			// Coordinates are always sent as 0.
			fixture.setLatitude(0);
			fixture.setLongitude(0);

			fixture.setName(fixtureName);
			fixture.setDetails(" ");
			fixture.setStartDate(startDate);
			fixture.setEndDate(endDate);
			
			if (address == null) { 
				fixture.setVenueName(selectedVenue.getName());
				fixture.setVenueId(selectedVenue.getId());
				// A venue without pitches has no pitch selected: it is saved without one, as a
				// manual address is.
				fixture.setPitchId(selectedPitch != null ? selectedPitch.getId() : -1);
				fixture.setPitchName(selectedPitch != null ? selectedPitch.getName() : " ");
			} else {
				// -1 marks fixtures with no listed venue or pitch.
				fixture.setVenueId(-1);
				fixture.setPitchId(-1);
				fixture.setPitchName(" ");

				fixture.setVenueName(address);	
			}
			if (editMode) {
				updateFixture(fixture);
			} else {
				createFixture(fixture);
			}
		}
	}

	/**
	 * The server fixture id and the local row id come from editFixture, so the update targets the
	 * existing fixture and row.
	 */
	private void updateFixture(final Fixture fixture) {
		fixture.setFixtureId(editFixture.getFixtureId());
		fixture.setDbId(editFixture.getDbId());

		T5RestClient.updateFixture(fixture, new ServerResponse() {
			public void onSuccess(JSON json) {
				ContentValues values = fixture.getContentValues();
				// The local row id is added before editFixture reloads from these values and is
				// written back.
				values.put("_id", fixture.getDbId());
				editFixture.loadValues(values);
				dbHelper.updateFixture(editFixture);

				setResult(ViewFixtureActivity.FIXTURE_UPDATED);
				Toasty.show(CreateFixtureActivity.this, "Fixture updated");
				finish();
			}

			public void onFailure(int responseCode, JSON error) {
				Toasty.show(CreateFixtureActivity.this, "Failed to update fixture. Please try again.");
			}});
	}

	/**
	 * On success the fixture gets its server "id" (0 if absent), is saved locally and added to the
	 * user, and only then is the creator added as a player.
	 */
	private void createFixture(final Fixture fixture) {
		T5RestClient.createFixture(fixture, new ServerResponse() {
			public void onSuccess(JSON json) {
				App.getInstance().sendEvent(R.string.category_fixtures, R.string.action_confirmed, "Fixture Created");

				fixture.setFixtureId(json.getLong("id", 0));
				fixture.setType(Fixture.UPCOMING);

				dbHelper.saveFixture(fixture);

				User user = App.getInstance().getCurrentUser();
				user.addFixture(fixture);

				addUserToFixture(fixture);
			}
			public void onFailure(int responseCode, JSON error) {
				Log.wtf("Fixture Update", error.getObject().toString());

				Toasty.show(CreateFixtureActivity.this, "Failed to create fixture. Please try again.");
			}});
	}

	/**
	 * Either outcome opens the fixture, since it already exists; failure only changes the message.
	 */
	private void addUserToFixture(final Fixture fixture) {
		final long id = fixture.getFixtureId();
		T5RestClient.createFixturePlayer(user.toPlayer(id), id, new ServerResponse() {
			public void onSuccess(JSON json) {
				Player p = new Player();
				p.loadValues(json);
				p.setUserId(user.getUserId());
				p.setFixtureId(id);
				// The player is saved as MAYBE.
				p.setState(Player.MAYBE);
				fixture.addPlayer(p);
				dbHelper.savePlayer(p);
				viewFixture(true, id);
			}
			public void onFailure(int responseCode, JSON error) {
				viewFixture(false, id);
			}});
	}


	/**
	 * Sets FIXTURE_UPDATED for the caller, then opens the fixture's view and finishes, so going
	 * back does not return to this form.
	 */
	private void viewFixture(boolean success, long fixtureId) {
		if (success) {
			Toasty.show(this, "Fixture created");
		} else {
			Toasty.show(this, "Could not add user to fixture. Please click join fixture to add yourself to the fixture.");
		}
		setResult(ViewFixtureActivity.FIXTURE_UPDATED);
		Intent intent = new Intent(this, ViewFixtureActivity.class);
		intent.putExtra("fixtureId", fixtureId);
		startActivity(intent);
		finish();
	}
}
