// Stand-in for the app's REST server and its image bucket, which can't be had here: a small
// in-memory server on 127.0.0.1 (API under /api/, bucket under /images/), seeded with venues,
// pitches and videos from stubs/stubserver/seed.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps users, fixtures, players, votes, devices, favourites and images in memory. Every API
 * request but register and Facebook login needs an "Authorization: api_token" header; errors
 * answer {"error": "..."}.
 */
public class StubServer implements HttpHandler {

	private static final String DIR = "stubs/stubserver/";
	private static final String[] USER_KEYS = { "first_name", "last_name", "nick_name", "email",
			"date_of_birth", "phone_number", "avatar", "cover_photo" };
	private static final String[] FIXTURE_KEYS = { "name", "captain_id", "details", "date_start",
			"date_end", "latitude", "longitude", "max_players", "venue_id", "venue_name", "pitch_id",
			"pitch_name", "cancelled" };
	private static final String[] PLAYER_KEYS = { "first_name", "last_name", "phone_number",
			"nick_name", "state", "team" };
	private static final String[] DEVICE_KEYS = { "device_type", "os_version", "device_model",
			"environment", "app_version", "locale", "timezone", "token", "enabled" };

	private final HttpServer server;
	private long nextId;
	private JSONArray venues, videos;
	private final Map<Long, JSONObject> users = new LinkedHashMap<>();
	private final Map<Long, JSONObject> fixtures = new LinkedHashMap<>();
	private final Map<Long, JSONObject> players = new LinkedHashMap<>();
	private final Map<Long, JSONObject> devices = new LinkedHashMap<>();
	private final List<JSONObject> votes = new ArrayList<>();
	private final Map<String, Long> facebookTokens = new HashMap<>();
	private final Map<Long, Set<Long>> favourites = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final Map<String, String> imageTypes = new HashMap<>();

	/** Bucket uploads whose answer is held back (see holdUploads). */
	private final List<HttpExchange> heldUploads = new ArrayList<>();
	private boolean holdUploads;

	/** Form fields (query and body) and the signed-in user of the request being handled. */
	private Map<String, List<String>> form;
	private JSONObject caller;
	private volatile boolean offline;

	private StubServer(HttpServer server) {
		this.server = server;
	}

	/** Binds 127.0.0.1:port (0 picks a free port), loads the seed and starts serving. */
	public static StubServer start(int port) {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			StubServer stub = new StubServer(http);
			stub.reset();
			http.createContext("/", stub);
			http.start();
			return stub;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * While offline every connection is closed unanswered, as when the server can't be reached;
	 * reset() brings it back.
	 */
	public void setOffline(boolean value) {
		offline = value;
	}

	/**
	 * Stand-in only: while on, the bucket stores uploads at once but answers them only when it is
	 * turned off, as a slow transfer over a real network would.
	 */
	public synchronized void holdUploads(boolean hold) {
		holdUploads = hold;
		if (!hold) {
			for (HttpExchange ex : heldUploads) {
				try {
					send(ex, 200, null, new byte[0]);
				} catch (IOException e) {
					// The phone gave up waiting.
				}
			}
			heldUploads.clear();
		}
	}

	/** Forgets everything and reloads the seed file. */
	public synchronized void reset() {
		offline = false;
		holdUploads = false;
		for (HttpExchange ex : heldUploads)
			ex.close();
		heldUploads.clear();
		users.clear();
		fixtures.clear();
		players.clear();
		devices.clear();
		votes.clear();
		facebookTokens.clear();
		favourites.clear();
		images.clear();
		imageTypes.clear();
		nextId = 1000;
		try {
			JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "seed.json")),
					StandardCharsets.UTF_8));
			venues = seed.getJSONArray("venues");
			videos = seed.getJSONArray("videos");
			JSONArray names = seed.getJSONArray("images");
			for (int i = 0; i < names.length(); i++) {
				String name = names.getString(i);
				images.put(name, Files.readAllBytes(Paths.get(DIR + name)));
				imageTypes.put(name, name.endsWith(".png") ? "image/png" : "image/jpeg");
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		if (offline) {
			ex.close();
			return;
		}
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		byte[] body = ex.getRequestBody().readAllBytes();
		int status = 200;
		String answer;
		try {
			if (path.startsWith("/images/")) {
				String name = path.substring(8);
				if (method.equals("PUT")) {
					String type = ex.getRequestHeaders().getFirst("Content-Type");
					images.put(name, body);
					imageTypes.put(name, type != null ? type : "image/jpeg");
					if (holdUploads)
						heldUploads.add(ex);
					else
						send(ex, 200, null, new byte[0]);
					return;
				}
				if (!method.equals("GET") || !images.containsKey(name))
					throw new Fail(404, "Image not found");
				send(ex, 200, imageTypes.get(name), images.get(name));
				return;
			}
			if (!path.startsWith("/api/"))
				throw new Fail(404, "Not found");
			form = new HashMap<>();
			parse(ex.getRequestURI().getRawQuery());
			parse(new String(body, StandardCharsets.UTF_8));
			answer = api(method, path.substring(5), ex.getRequestHeaders().getFirst("Authorization")).toString();
		} catch (Fail f) {
			status = f.status;
			answer = "{\"error\":" + JSONObject.quote(f.getMessage()) + "}";
		} catch (Exception e) {
			status = 500;
			answer = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
		}
		send(ex, status, "application/json", answer.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			ex.getResponseBody().write(bytes);
		ex.close();
	}

	private void parse(String encoded) {
		if (encoded == null || encoded.isEmpty())
			return;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			form.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
	}

	/**
	 * Routes by method and path, numeric path parts matched as "#" and handed on in order as a
	 * and b.
	 */
	private Object api(String method, String path, String token) throws Exception {
		List<Long> ids = new ArrayList<>();
		StringBuilder route = new StringBuilder(method).append(' ');
		for (String part : path.split("/")) {
			boolean number = part.matches("-?\\d+");
			if (number)
				ids.add(Long.parseLong(part));
			route.append(number ? "#" : part).append('/');
		}
		String key = route.substring(0, route.length() - 1);
		caller = null;
		if (key.equals("POST users"))
			return register();
		if (key.equals("POST login/facebook")) {
			Long id = facebookTokens.get(param("oauth_access_token"));
			if (id == null)
				throw new Fail(404, "No user with this Facebook account");
			caller = users.get(id);
			return userAnswer(caller);
		}
		for (JSONObject u : users.values())
			if (u.getString("api_token").equals(token))
				caller = u;
		if (caller == null)
			throw new Fail(401, "Unauthorized");
		long a = ids.size() > 0 ? ids.get(0) : 0, b = ids.size() > 1 ? ids.get(1) : 0;
		long me = caller.getLong("id");
		JSONArray list = new JSONArray();
		switch (key) {
		case "GET users/#":
			return userAnswer(find(users, a, "User"));
		case "PUT users/me":
			copy(caller, USER_KEYS);
			return userAnswer(caller);
		case "POST users/find":
			List<String> numbers = form.containsKey("numbers[]") ? form.get("numbers[]") : new ArrayList<>();
			for (JSONObject u : users.values())
				if (numbers.contains(u.getString("phone_number")))
					list.put(userAnswer(u));
			return list;
		case "GET venues":
			return venues;
		case "POST videos/search":
			for (int i = 0; i < venues.length(); i++) {
				JSONArray pitches = venues.getJSONObject(i).getJSONArray("pitches");
				for (int j = 0; j < pitches.length(); j++)
					addGroup(list, pitches.getJSONObject(j).getLong("id"), null, null);
			}
			return list;
		case "GET users/#/videos":
			for (JSONObject f : fixturesOf(find(users, a, "User")))
				if (!f.optBoolean("cancelled"))
					addGroup(list, f.optLong("pitch_id"), date(f.optString("date_start")), date(f.optString("date_end")));
			return list;
		case "GET videos/favourites":
			for (long id : favouritesOf(me))
				list.put(videoAnswer(video(id)));
			return list;
		case "POST videos/favourites":
			JSONObject video = video(Long.parseLong(param("id")));
			favouritesOf(me).add(video.getLong("id"));
			return videoAnswer(video);
		case "DELETE videos/favourites/#":
			if (!favouritesOf(me).remove(a))
				throw new Fail(404, "Video is not a favourite");
			return videoAnswer(video(a));
		case "GET users/#/fixtures":
			for (JSONObject f : fixturesOf(find(users, a, "User")))
				list.put(fixtureAnswer(f));
			return list;
		case "POST fixtures":
			JSONObject fixture = new JSONObject().put("id", ++nextId).put("owner_id", me).put("cancelled", false);
			copy(fixture, FIXTURE_KEYS);
			fixtures.put(nextId, fixture);
			return fixtureAnswer(fixture);
		case "GET fixtures/#":
			return fixtureAnswer(find(fixtures, a, "Fixture"));
		case "PUT fixtures/#":
			copy(find(fixtures, a, "Fixture"), FIXTURE_KEYS);
			return fixtureAnswer(fixtures.get(a));
		case "GET fixtures/#/players":
			find(fixtures, a, "Fixture");
			return new JSONArray(playersOf(a));
		case "POST fixtures/#/players":
			find(fixtures, a, "Fixture");
			JSONObject player = new JSONObject().put("id", ++nextId).put("fixture_id", a).put("state", 0)
					.put("team", -1).put("first_name", "").put("last_name", "").put("nick_name", "")
					.put("phone_number", "");
			copy(player, PLAYER_KEYS);
			JSONObject registered = userByPhone(player.getString("phone_number"));
			player.put("user_id", registered != null ? registered.getLong("id") : -1);
			players.put(nextId, player);
			return player;
		case "PUT fixtures/#/players/#":
			copy(player(a, b), "state", "team");
			return players.get(b);
		case "POST fixtures/#/players/#/votes":
			return vote(find(fixtures, a, "Fixture"), player(a, b));
		case "GET devices":
			for (JSONObject d : devices.values())
				if (d.getLong("user_id") == me)
					list.put(d);
			return list;
		case "POST devices":
			JSONObject device = new JSONObject().put("id", ++nextId).put("user_id", me);
			copy(device, DEVICE_KEYS);
			devices.put(nextId, device);
			return device;
		case "PUT devices/#":
			device = devices.get(a);
			if (device == null || device.getLong("user_id") != me)
				throw new Fail(404, "Device not found");
			copy(device, DEVICE_KEYS);
			return device;
		default:
			throw new Fail(404, "Not found");
		}
	}

	/** Names required; the phone number must be 447 and nine digits, and not registered yet. */
	private JSONObject register() throws JSONException {
		if (param("first_name") == null || param("first_name").isEmpty() || param("last_name") == null
				|| param("last_name").isEmpty())
			throw new Fail(422, "First and last name are required");
		String phone = param("phone_number");
		if (phone == null || !phone.matches("447\\d{9}"))
			throw new Fail(422, "Phone number must be 447 followed by 9 digits");
		if (userByPhone(phone) != null)
			throw new Fail(422, "Phone number is already registered");
		JSONObject user = new JSONObject().put("id", ++nextId)
				.put("api_token", UUID.randomUUID().toString().replace("-", ""));
		for (String key : USER_KEYS)
			user.put(key, "");
		copy(user, USER_KEYS);
		users.put(nextId, user);
		// Players invited by this number before it registered are linked to the new account.
		for (JSONObject player : players.values())
			if (player.getString("phone_number").equals(phone))
				player.put("user_id", user.getLong("id"));
		String facebook = param("facebook_oauth_token");
		if (facebook != null && !facebook.isEmpty())
			facebookTokens.put(facebook, nextId);
		caller = user;
		return userAnswer(user);
	}

	/**
	 * The user with number_of_badges ([{award, count}] from the badges of ended fixtures); the
	 * api_token only goes to its own user.
	 */
	private JSONObject userAnswer(JSONObject user) throws JSONException {
		JSONObject answer = new JSONObject(user.toString());
		if (user != caller)
			answer.remove("api_token");
		int[] counts = new int[4];
		for (JSONObject f : fixtures.values())
			for (JSONObject badge : badges(f))
				if (badge.getLong("user_id") == user.getLong("id"))
					counts[badge.getInt("award")]++;
		JSONArray badges = new JSONArray();
		for (int award = 1; award <= 3; award++)
			badges.put(new JSONObject().put("award", award).put("count", counts[award]));
		return answer.put("number_of_badges", badges);
	}

	/** The fixture with its players, badges and the caller's votes. */
	private JSONObject fixtureAnswer(JSONObject fixture) throws JSONException {
		long id = fixture.getLong("id");
		JSONObject me = callerPlayer(id);
		JSONArray mine = new JSONArray();
		for (JSONObject vote : votes)
			if (me != null && vote.getLong("voter_id") == me.getLong("id"))
				mine.put(vote);
		return new JSONObject(fixture.toString()).put("players", new JSONArray(playersOf(id)))
				.put("badges", new JSONArray(badges(fixture))).put("votes", mine);
	}

	/** The caller's player votes for player p; one vote per award (1 to 3) each. */
	private JSONObject vote(JSONObject fixture, JSONObject votee) throws JSONException {
		JSONObject voter = callerPlayer(fixture.getLong("id"));
		if (voter == null)
			throw new Fail(422, "You are not a player in this fixture");
		int award = param("award") == null ? 0 : Integer.parseInt(param("award"));
		if (award < 1 || award > 3)
			throw new Fail(422, "Unknown award");
		for (JSONObject vote : votes)
			if (vote.getLong("voter_id") == voter.getLong("id") && vote.getInt("award") == award)
				throw new Fail(422, "You have already voted for this award");
		JSONObject vote = new JSONObject().put("id", ++nextId).put("fixture_id", fixture.getLong("id"))
				.put("voter_id", voter.getLong("id")).put("votee_id", votee.getLong("id")).put("award", award);
		votes.add(vote);
		return vote;
	}

	/**
	 * None before the fixture's end, nor until every accepted player with an account has voted
	 * (a day after the end, votes are counted anyway); then per award the player with most votes
	 * (the first such in player order) wins, the badge's user_id being the winner's user id (no
	 * badge when the winner has no account).
	 */
	private List<JSONObject> badges(JSONObject fixture) throws JSONException {
		List<JSONObject> badges = new ArrayList<>();
		Date end = date(fixture.optString("date_end"));
		if (end == null || end.after(new Date()))
			return badges;
		long id = fixture.getLong("id");
		if (end.getTime() > System.currentTimeMillis() - 24 * 3600000L)
			for (JSONObject player : playersOf(id))
				if (player.getInt("state") == 1 && player.getLong("user_id") > 0 && !votedBy(player.getLong("id")))
					return badges;
		for (int award = 1; award <= 3; award++) {
			JSONObject winner = null;
			int most = 0;
			for (JSONObject player : playersOf(id)) {
				int count = 0;
				for (JSONObject vote : votes)
					if (vote.getInt("award") == award && vote.getLong("votee_id") == player.getLong("id"))
						count++;
				if (count > most) {
					most = count;
					winner = player;
				}
			}
			if (winner != null && winner.getLong("user_id") > 0)
				badges.add(new JSONObject().put("id", id * 10 + award).put("user_id", winner.getLong("user_id"))
						.put("fixture_id", id).put("award", award));
		}
		return badges;
	}

	private boolean votedBy(long playerId) throws JSONException {
		for (JSONObject vote : votes)
			if (vote.getLong("voter_id") == playerId)
				return true;
		return false;
	}

	/**
	 * Adds one group of the videos recorded on the pitch (between from and to when given), unless
	 * there are none.
	 */
	private void addGroup(JSONArray groups, long pitchId, Date from, Date to) throws JSONException {
		JSONArray group = new JSONArray();
		for (int i = 0; i < videos.length(); i++) {
			JSONObject video = videos.getJSONObject(i);
			Date recorded = date(video.getString("recorded"));
			if (video.getLong("pitch_id") == pitchId
					&& (from == null || to == null || !recorded.before(from) && !recorded.after(to)))
				group.put(videoAnswer(video));
		}
		if (group.length() > 0)
			groups.put(group);
	}

	/** A seed video as the app reads it: title "alias, d MMM yyyy h:mm a", absolute urls. */
	private JSONObject videoAnswer(JSONObject video) throws JSONException {
		for (int i = 0; i < venues.length(); i++) {
			JSONArray pitches = venues.getJSONObject(i).getJSONArray("pitches");
			for (int j = 0; j < pitches.length(); j++) {
				JSONObject pitch = pitches.getJSONObject(j);
				if (pitch.getLong("id") != video.getLong("pitch_id"))
					continue;
				String when = new SimpleDateFormat("d MMM yyyy h:mm a", Locale.ENGLISH)
						.format(date(video.getString("recorded")));
				String base = "http://127.0.0.1:" + getPort() + "/";
				return new JSONObject().put("id", video.getLong("id"))
						.put("title", pitch.getString("alias") + ", " + when)
						.put("url", base + video.getString("url")).put("thumbnail", base + video.getString("thumbnail"))
						.put("alias", pitch.getString("alias")).put("name", venues.getJSONObject(i).getString("name"));
			}
		}
		throw new Fail(500, "Video on an unknown pitch");
	}

	private JSONObject video(long id) throws JSONException {
		for (int i = 0; i < videos.length(); i++)
			if (videos.getJSONObject(i).getLong("id") == id)
				return videos.getJSONObject(i);
		throw new Fail(404, "Video not found");
	}

	private Set<Long> favouritesOf(long userId) {
		return favourites.computeIfAbsent(userId, k -> new LinkedHashSet<>());
	}

	/** Fixtures the user owns or plays in (by user id or phone number). */
	private List<JSONObject> fixturesOf(JSONObject user) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject f : fixtures.values())
			if (f.getLong("owner_id") == user.getLong("id") || playerOf(f.getLong("id"), user) != null)
				list.add(f);
		return list;
	}

	private JSONObject callerPlayer(long fixtureId) throws JSONException {
		return playerOf(fixtureId, caller);
	}

	private JSONObject playerOf(long fixtureId, JSONObject user) throws JSONException {
		for (JSONObject p : playersOf(fixtureId))
			if (p.getLong("user_id") == user.getLong("id") || p.getString("phone_number").equals(user.getString("phone_number")))
				return p;
		return null;
	}

	private List<JSONObject> playersOf(long fixtureId) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject p : players.values())
			if (p.getLong("fixture_id") == fixtureId)
				list.add(p);
		return list;
	}

	private JSONObject player(long fixtureId, long playerId) throws JSONException {
		JSONObject p = players.get(playerId);
		if (p == null || p.getLong("fixture_id") != fixtureId)
			throw new Fail(404, "Player not found");
		return p;
	}

	private JSONObject userByPhone(String phone) throws JSONException {
		for (JSONObject u : users.values())
			if (!phone.isEmpty() && u.getString("phone_number").equals(phone))
				return u;
		return null;
	}

	private static JSONObject find(Map<Long, JSONObject> map, long id, String what) {
		if (!map.containsKey(id))
			throw new Fail(404, what + " not found");
		return map.get(id);
	}

	private String param(String key) {
		List<String> values = form.get(key);
		return values == null ? null : values.get(0);
	}

	/** Copies the form fields sent among keys, typed as the app's models read them. */
	private void copy(JSONObject to, String... keys) throws JSONException {
		for (String key : keys) {
			String value = param(key);
			if (value == null)
				continue;
			Object typed = value;
			try {
				if (key.equals("latitude") || key.equals("longitude"))
					typed = Double.parseDouble(value);
				else if (key.endsWith("_id") || key.equals("max_players") || key.equals("state") || key.equals("team"))
					typed = Long.parseLong(value);
				else if (key.equals("cancelled") || key.equals("enabled"))
					typed = Boolean.parseBoolean(value);
			} catch (NumberFormatException e) {
				// Kept as the text sent.
			}
			to.put(key, typed);
		}
	}

	/** Parses the app's date format, null when it doesn't parse. */
	private static Date date(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/** An error answer: the status and {"error": message}. */
	private static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
