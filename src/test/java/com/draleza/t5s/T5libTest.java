package com.draleza.t5s;

import static org.junit.Assert.*;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.core.*;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The schema behind DBHelper, and T5RestClient's answers through AsyncHttpResponse. */
public class T5libTest extends Harness {

	/**
	 * The JSON text uses unquoted keys and single quotes. The object is returned so a load can sit
	 * in an assignment.
	 */
	private static <T extends DataObject> T json(T object, String json) {
		object.loadValues(new JSON(json));
		return object;
	}

	/** The row read back is the object's own row, under the same row id. */
	private static void same(DataObject saved, DataObject read) {
		// Values are compared as strings, so an Integer and a Long holding 5 both become "5" and
		// match.
		Map<String, String> a = new TreeMap<>(), b = new TreeMap<>();
		saved.getContentValues().valueSet().forEach(e -> a.put(e.getKey(), String.valueOf(e.getValue())));
		read.getContentValues().valueSet().forEach(e -> b.put(e.getKey(), String.valueOf(e.getValue())));
		assertEquals(a, b);
		assertEquals(saved.getDbId(), read.getDbId());
		// A row id above 0 shows that the save gave the object its row.
		assertTrue(read.getDbId() > 0);
	}

	@Test
	public void everyDataObjectRoundTripsThroughDBHelper() {
		DBHelper db = App.getInstance().getDBHelper();
		User user = json(new User(), "{id:5,first_name:'Ann',last_name:'Berg',nick_name:'A',email:'a@x.org',"
				+ "phone_number:'447700900001',date_of_birth:'1990-05-05',api_token:'t5',avatar:'http://i/a.jpg',"
				+ "cover_photo:'http://i/c.jpg',number_of_badges:[{award:1,count:2},{award:3,count:1}]}");
		user.setAvatarUri("/images/a.jpg");
		db.saveUser(user);
		user.setNickName("Annie");
		assertTrue(db.updateUser(user));
		// The read must show the nickname "Annie", which proves the update wrote to the row saved
		// under user id 5.
		same(user, db.getUser(5));

		Fixture fixture = json(new Fixture(), "{id:7,owner_id:5,name:'Five',details:'bibs',venue_id:2,venue_name:'Arena',"
				+ "pitch_id:3,pitch_name:'P3',max_players:10,date_start:'2031-01-03T19:00:00',date_end:'2031-01-03T20:00:00'}");
		fixture.setPostcode("N1");
		fixture.setAcceptedCount(4);
		db.saveFixture(fixture);
		fixture.setIsCancelled(true);
		fixture.setHasVoted(true);
		assertTrue(db.updateFixture(fixture));
		Fixture read = db.getFixture(7);
		same(fixture, read);
		assertEquals(fixture.getEndDate(), read.getEndDate());
		assertTrue(read.isCancelled() && read.hasVoted());

		Player player = json(new Player(), "{id:11,fixture_id:7,user_id:5,first_name:'Ann',last_name:'Berg',"
				+ "nick_name:'A',phone_number:'447700900001',state:1,team:0}");
		db.savePlayer(player);
		player.setTeam(1);
		assertTrue(db.updatePlayer(player));
		same(player, db.getPlayers(7).get(0));
		// The user's fixtures are found through their player rows, so fixture 7 comes back with
		// the player just saved.
		assertEquals(7, db.getFixtures(5).get(0).getPlayers().get(0).getFixtureId());
		// A player row of the user's whose fixture row is gone is skipped.
		db.savePlayer(json(new Player(), "{id:13,fixture_id:99,user_id:5,state:1,team:0}"));
		assertEquals(1, db.getFixtures(5).size());

		Vote vote = json(new Vote(), "{id:21,fixture_id:7,voter_id:11,votee_id:12,award:1}");
		db.saveVote(vote);
		vote.setAward(2);
		assertTrue(db.updateVote(vote));
		same(vote, db.getVotes(7).get(0));

		Badge badge = json(new Badge(), "{id:31,user_id:5,fixture_id:7,award:2}");
		db.saveBadge(badge);
		badge.setAward(3);
		assertTrue(db.updateBadgeById(badge));
		same(badge, db.getBadges(7).get(0));

		Contact contact = new Contact();
		contact.setDisplayName("Bob Bee");
		contact.setPhoneNumber("447700900002");
		contact.setLookupKey("k2");
		contact.setRawId(2);
		contact.setPhotoUri("content://photo/2");
		db.saveContact(contact);
		contact.setNickname("Bobby");
		assertTrue(db.updateContact(contact));
		// The address book key joins the lookup key and the raw id with a colon: "k2" and 2 give
		// "k2:2".
		same(contact, db.getAddressBook().get("k2:2"));

		Squad squad = new Squad();
		squad.setName("Tuesdays");
		squad.setUserId(5);
		squad.getContacts().add(contact.toSquadContact());
		db.saveSquad(squad);
		squad.setName("Wednesdays");
		assertTrue(db.updateSquad(squad));
		Squad squadRead = db.getSquads(5).get(0);
		same(squad, squadRead);
		// Checks that the squad's first contact row matches as well as the squad row.
		same(squad.get(0), squadRead.get(0));

		db.saveGCMKey(5, "gcm-1");
		assertTrue(db.updateGCMKey(5, "gcm-2"));
		assertEquals("gcm-2", db.getGCMKey(5));
		db.addFavouriteVideo(5, 61);
		assertEquals(Arrays.asList(61), db.getFavouriteVideos(5));
		// deleteVideo answers true when a row went, after which hasVideo finds none.
		assertTrue(db.deleteVideo(5, 61));
		assertFalse(db.hasVideo(61));
	}

	/**
	 * Set by each call from whichever callback fired: 200 on success, otherwise the failure's
	 * code.
	 */
	private int status;

	/** Sends the request and waits for its answer: the status (200 on success) and the JSON. */
	private JSON call(Consumer<ServerResponse> request) {
		// One-element arrays let the anonymous callback write results that the method then reads.
		JSON[] answer = new JSON[1];
		boolean[] done = new boolean[1];
		request.accept(new ServerResponse() {
			public void onSuccess(JSON response) {
				status = 200;
				answer[0] = response;
				done[0] = true;
			}

			public void onFailure(int statusCode, JSON errorResponse) {
				status = statusCode;
				answer[0] = errorResponse;
				done[0] = true;
			}
		});
		// loopj delivers its callbacks on the main looper, so waitFor's idling is what lets done
		// become true.
		waitFor(() -> done[0]);
		assertNotNull(answer[0]);
		return answer[0];
	}

	@Test
	public void restClientHandsOnArraysObjectsAndErrors() throws Exception {
		JSONObject me = register("fb-rae", "Rae", "Lo", "447700900400");
		T5RestClient.setAuthParam(me.getString("api_token"));
		JSON venues = call(T5RestClient::getVenues);
		JSONArray expected = (JSONArray) http("GET", "venues", me.getString("api_token"));
		assertEquals(200, status);
		assertEquals(expected.length(), venues.length());
		assertEquals(expected.getJSONObject(0).getString("name"), venues.getJSONObject(0).getString("name"));
		long id = me.getLong("id");
		assertEquals("Rae", call(cb -> T5RestClient.getUser(id, cb)).getString("first_name"));
		// The answer is the newly registered user, so its email matches the one sent.
		assertEquals("sue@example.com", call(cb -> T5RestClient.register("447700900401", "sue@example.com", "fb-sue",
				"", "Sue", "Lo", "", "", cb)).getString("email"));

		JSON missing = call(cb -> T5RestClient.getUser(424242, cb));
		assertEquals(404, status);
		assertEquals("User not found", missing.getString("error"));

		server.setOffline(true);
		JSON down = call(T5RestClient::getVenues);
		// A server that cannot be reached gives status 0, yet the answer is still an object
		// carrying a non-empty error.
		assertEquals(0, status);
		assertNotNull(down.getObject());
		assertFalse(down.getString("error").isEmpty());
	}
}
