package com.draleza.t5s.util;

import android.content.Context;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.core.Badge;
import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.Player;
import com.draleza.t5lib.core.Vote;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Brings fixtures from the server into the local database and App's user, then tells every
 * registered SyncCallback how it went.
 */
public class T5Sync {

	/**
	 * The callbacks are static and shared by both fetches.
	 */
	private static ArrayList<SyncCallback> callbacks = new ArrayList<SyncCallback>();

	public static void addCallback(SyncCallback callback) {
		// Adding the same callback twice does not make it hear twice.
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public static void removeCallback(SyncCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * Fetches all the user's fixtures (upcoming, previous and cancelled) and makes them the user's
	 * fixture list.
	 */
	public static void syncFixtures() {
		// A current user must be set. "all" asks for upcoming, previous and cancelled fixtures
		// alike.
		T5RestClient.getFixtures(App.getInstance().getCurrentUser().getUserId(), "all", new ServerResponse() {
			@Override
			public void onSuccess(JSON response) {
				ArrayList<Fixture> fixtures = new ArrayList<Fixture>();
				// Each fixture is written to the database before the list is replaced. An empty
				// answer leaves the user with no fixtures.
				for (int i = 0; i < response.length(); i++) {
					fixtures.add(store(response.getJSONObject(i)));
				}
				// This replaces the whole list, so a fixture the server no longer returns drops
				// out of it, though its database rows remain.
				App.getInstance().getCurrentUser().setFixtures(fixtures);
				done(true);
			}

			@Override
			public void onFailure(int statusCode, JSON errorResponse) {
				done(false);
			}
		});
	}

	/**
	 * Fetches one fixture and puts it in the user's list in place of any older copy.
	 */
	public static void fetchFixture(Context context, long fixtureId) {
		T5RestClient.getFixture(fixtureId, new ServerResponse() {
			@Override
			public void onSuccess(JSON response) {
				// store writes the database before the fixture reaches the user's list.
				App.getInstance().getCurrentUser().addFixture(store(response));
				done(true);
			}

			@Override
			public void onFailure(int statusCode, JSON errorResponse) {
				done(false);
			}
		});
	}

	private static void done(boolean success) {
		// A copy, as a callback may remove itself while being told.
		for (SyncCallback callback : new ArrayList<SyncCallback>(callbacks)) {
			callback.onSyncComplete(success);
		}
	}

	/**
	 * Saves or updates a fixture answer (the fixture with arrays "players", "badges" and the
	 * caller's "votes") in the database and returns the fixture with its players. A fixture
	 * stays voted on once it was, and is marked so when the answer holds the caller's votes.
	 */
	private static Fixture store(JSON json) {
		DBHelper db = App.getInstance().getDBHelper();
		Fixture fixture = new Fixture();
		fixture.loadValues(json);
		// This id ties every player, badge and vote below to the fixture.
		long id = fixture.getFixtureId();

		// Local rows of the fixture's players by player id, so the players keep their row ids.
		HashMap<Long, Long> rows = new HashMap<Long, Long>();
		// For example, {42 → 3} means server player 42 already sits in row 3, so it is updated
		// there instead of added again.
		for (Player player : db.getPlayers(id)) {
			rows.put(player.getPlayerId(), player.getDbId());
		}
		JSON list = json.getArrayFromObject("players");
		for (int i = 0; list != null && i < list.length(); i++) {
			Player player = new Player();
			player.loadValues(list.getJSONObject(i));
			player.setFixtureId(id);
			Long row = rows.get(player.getPlayerId());
			if (row == null) {
				db.savePlayer(player);
			} else {
				player.setDbId(row);
				db.updatePlayer(player);
			}
			fixture.addPlayer(player);
		}

		list = json.getArrayFromObject("badges");
		for (int i = 0; list != null && i < list.length(); i++) {
			Badge badge = new Badge();
			badge.loadValues(list.getJSONObject(i));
			badge.setFixtureId(id);
			// A badge is updated by its server id and inserted only when no row matched.
			if (!db.updateBadgeById(badge)) {
				db.saveBadge(badge);
			}
		}

		list = json.getArrayFromObject("votes");
		for (int i = 0; list != null && i < list.length(); i++) {
			Vote vote = new Vote();
			vote.loadValues(list.getJSONObject(i));
			vote.setFixtureId(id);
			// Votes follow the same rule: update by id, else insert.
			if (!db.updateVoteById(vote)) {
				db.saveVote(vote);
			}
		}

		// After the loop above, list holds the "votes" array, or null when the answer has none.
		Fixture local = db.getFixture(id);
		// An answer with no votes keeps a local hasVoted of true. One or more votes sets it to
		// true.
		fixture.setHasVoted((list != null && list.length() > 0) || (local != null && local.hasVoted()));
		if (local == null) {
			db.saveFixture(fixture);
		} else {
			fixture.setDbId(local.getDbId());
			db.updateFixture(fixture);
		}
		return fixture;
	}
}
