package com.draleza.t5s.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.Player;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.adapter.OrganiserAdapter;
import com.draleza.t5s.ui.IndicatorView;
import com.draleza.t5s.ui.Titlebar;
import com.draleza.t5s.util.SingleTapCallback;

import java.util.ArrayList;

/**
 * Shows the accepted, maybe and declined players of one fixture. When the user created the
 * fixture and it is upcoming, they can move players between red and blue, shake to shuffle, and
 * save.
 */
public class OrganiserActivity extends Activity implements SensorEventListener, SingleTapCallback {

	private ExpandableListView playersExpandableListView;

	private OrganiserAdapter adapter;

	private IndicatorView blueIndicator;
	private IndicatorView redIndicator;

	private int redTeamSize;
	private int blueTeamSize;

	private ArrayList<Player> redTeam;
	private ArrayList<Player> blueTeam;

	private SensorManager sensorMgr;
	private Sensor accelSensor;

	private long fixtureId;
	private Fixture fixture;

	private String[] headings = {"ACCEPTED",
	                                             "MAYBE",
	                                             "DECLINED"};

	private Titlebar titlebar;
	private boolean isOwner;

	private DBHelper dbHelper;

	/**
	 * Counts team updates still waiting for a server reply. While it is above 0, saveTeams is
	 * blocked.
	 */
	private int updateCounter;
	// Whether a team update of the current save failed.
	private boolean updateFailed;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_organiser);

		App.getInstance().sendScreenView("Organiser");

		dbHelper = App.getInstance().getDBHelper();

		sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		fixtureId = getIntent().getLongExtra("fixtureId", 0);

		// The screen cannot work without a fixture id, so it closes at once.
		if (fixtureId == 0) {
			finish();
			return;
		}

		User user = App.getInstance().getCurrentUser();
		fixture = user.getFixtureWithId(fixtureId);

		// Editing needs two things: the user created the fixture, and the fixture is upcoming.
		if (fixture.getUserId() == user.getUserId() && fixture.getType() == Fixture.UPCOMING) {
			isOwner = true;
		}
		else {
			isOwner = false;
		}

		String title = (isOwner ? "Manage Players" : "Player Status");
		titlebar = new Titlebar(
		                this,
		                findViewById(R.id.organiserTitlebar),
		                title,
		                5,
		                2
		);

		if (isOwner) {
			titlebar.setRightText("Save");
			titlebar.setRightClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					saveTeams();
				}
			});
		}
		else {
			findViewById(R.id.swipenotice).setVisibility(View.GONE);
			findViewById(R.id.shakenotice).setVisibility(View.GONE);
		}

		int maxPlayers = fixture.getMaxPlayers();

		// An odd maxPlayers gives the extra place to blue. For example, 11 gives red 5 and blue 6.
		if (maxPlayers % 2 == 0) {
			redTeamSize = blueTeamSize = maxPlayers / 2;
		}
		else {
			redTeamSize = maxPlayers / 2;
			blueTeamSize = maxPlayers - redTeamSize;
		}

		redTeam = new ArrayList<Player>(redTeamSize);
		blueTeam = new ArrayList<Player>(blueTeamSize);

		blueIndicator = new IndicatorView(
		                (ViewGroup) findViewById(R.id.organiserBlueTeamIndicatorView),
		                R.layout.team_blue_indicator_active,
		                R.layout.team_blue_indicator_inactive,
		                blueTeamSize
		);

		redIndicator = new IndicatorView(
		                (ViewGroup) findViewById(R.id.organiserRedTeamIndicatorView),
		                R.layout.team_red_indicator_active,
		                R.layout.team_red_indicator_inactive,
		                redTeamSize
		);

		playersExpandableListView = (ExpandableListView) findViewById(R.id.organiserExpandableListView);
		ArrayList<Player> players = fixture.getPlayers();

		for (Player player : players) {
			// Only accepted players are put into teams. Every team value but red goes to blue.
			if (player.getState() == Player.ACCEPTED) {
				if (player.getTeam() == Player.TEAM_RED) {
					redTeam.add(player);
				}
				else {
					blueTeam.add(player);
				}
			}
		}

		blueIndicator.show(blueTeam.size());
		redIndicator.show(redTeam.size());

		adapter = new OrganiserAdapter(this, headings, fixture, isOwner);
		playersExpandableListView.setAdapter(adapter);

		// Every group starts expanded, and there is one group per heading.
		for (int i = 0; i < headings.length; i++) {
			playersExpandableListView.expandGroup(i);
		}
	}

	/**
	 * Adds a player to the team specified. Check for space is completed.
	 * 
	 * @param player the player to add
	 * @param team the team to add the player to (Player.TEAM_RED or Player.TEAM_BLUE)
	 * @return true if the player has been added, false otherwise
	 */
	public boolean addPlayerToTeam(Player player, int team) {
		boolean success = false;

		if (team == Player.TEAM_RED) {
			// Returns false when the team is full. Otherwise the player is taken from the other
			// team and added here.
			if (redTeam.size() == redTeamSize) {
				return success;
			}

			blueTeam.remove(player);
			redTeam.add(player);
		}
		else {
			if (blueTeam.size() == blueTeamSize) {
				return success;
			}

			redTeam.remove(player);
			blueTeam.add(player);
		}

		redIndicator.show(redTeam.size());
		blueIndicator.show(blueTeam.size());

		return true;
	}

	public int getPlayerTeam(Player player) {
		// Any player not in red is reported as blue, including players in neither team.
		return (redTeam.contains(player) ? Player.TEAM_RED : Player.TEAM_BLUE);
	}

	/**
	 * Removes the specified player from whichever team list the player is present.
	 * 
	 * @param player the player to remove
	 */
	public void removePlayer(Player player) {
		if (redTeam.contains(player)) {
			redTeam.remove(player);

			redIndicator.show(redTeam.size());
		}
		else {
			blueTeam.remove(player);

			blueIndicator.show(blueTeam.size());
		}
	}

	private void saveTeams() {
		// Blocks a second Save while updates are still pending.
		if (updateCounter > 0) {
			return;
		}
		else {
			updateCounter = 0;
			updateFailed = false;
		}

		Toasty.show(this, "Updating players, please wait...");

		// Sends one request per player. The screen closes only when every reply is back and all
		// succeeded; after a failure it stays open, says so, and the counter is back at 0.
		for (Player player : redTeam) {
			updatePlayer(player, Player.TEAM_RED);
		}

		for (Player player : blueTeam) {
			updatePlayer(player, Player.TEAM_BLUE);
		}
	}

	private void updatePlayer(final Player player, final int team) {
		updateCounter++;

		// The team is set on a copy for the request. The cached player changes only after the
		// server succeeds.
		Player p = new Player();
		p.loadValues(player.getJSONValues());
		p.setTeam(team);

		T5RestClient.updateFixturePlayer(p, new ServerResponse() {

			@Override
			public void onSuccess(JSON response) {
				updateCounter--;

				player.setTeam(team);

				if (dbHelper.updatePlayerById(player)) {
					Log.wtf("Updated", "Player");
				}
				else {
					Log.wtf("Update", "FAILED");
				}

				if (updateCounter == 0 && !updateFailed) {
					Toasty.show(OrganiserActivity.this, "Update complete");

					finish();
				}
				else if (updateCounter == 0) {
					Toasty.show(OrganiserActivity.this, "Some players were not updated. Please save again.");
				}
			}

			@Override
			public void onFailure(int statusCode, JSON errorResponse) {
				updateCounter--;
				updateFailed = true;

				if (updateCounter == 0) {
					Toasty.show(OrganiserActivity.this, "Some players were not updated. Please save again.");
				}
			}
		});
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// A strong shake shuffles the teams
		if (Math.sqrt(x * x + y * y + z * z) >= 15) {
			adapter.setRandomTeams();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only owners register for the accelerometer, and onPause mirrors this check so the
		// register and unregister calls stay paired.
		if (isOwner) {
			sensorMgr.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void onPause() {
		super.onPause();

		if (isOwner) {
			sensorMgr.unregisterListener(this);
		}
	}

	public int getTeam(Player player) {
		return (redTeam.contains(player) ? Player.TEAM_RED : Player.TEAM_BLUE);
	}

	public void clearTeams() {
		redTeam.clear();
		blueTeam.clear();
	}

	public void onSingleTap(Object tag) {
		long userId = ((Player) tag).getUserId();

		// A userId below 0 means there is no profile to open.
		if (userId >= 0) {
			Intent intent = new Intent(this, ViewProfileActivity.class);
			intent.putExtra("userId", userId);

			startActivity(intent);
		}
	}
}
