/*
 * Builds every server address by appending a path to one base URL. Fixed addresses are constants,
 * and addresses that name a user, fixture, player, video or device are methods that splice that id
 * into the path. Some entries share one path and differ only in the HTTP method the caller uses,
 * such as GET_FIXTURE and PUT_FIXTURE, or GET_DEVICE and POST_REGISTER_DEVICE.
 */
package com.draleza.t5lib.net;

/**
 * Server addresses, all under the base URL given by the "t5.api" system property (ending in "/"),
 * which is read once when this class is first used.
 */
public class Endpoint {
    /**
     * When the property is unset, the built-in default is used. Paths below are appended with no
     * separator, so the base must carry the trailing slash: "…/" + "status" gives "…/status".
     */
    private static final String BASE = System.getProperty("t5.api", "https://api.t5s.example/");

    public static final String GET_API_STATUS = BASE + "status";
    public static final String POST_LOGIN = BASE + "login";
    public static final String POST_FB_LOGIN = BASE + "login/facebook";
    public static final String POST_REGISTER = BASE + "users";
    public static final String PUT_USER = BASE + "users/me";
    public static final String POST_FIND_USERS_BY_NUMBER = BASE + "users/find";
    public static final String GET_VENUES = BASE + "venues";
    public static final String GET_VIDEOS = BASE + "videos";
    public static final String POST_VIDEOS_SEARCH = BASE + "videos/search";
    /**
     * This is the same path as POST_VIDEOS_FAVE; only the request method tells the two calls
     * apart.
     */
    public static final String GET_FAV_VIDEOS = BASE + "videos/favourites";
    public static final String POST_VIDEOS_FAVE = BASE + "videos/favourites";
    public static final String POST_FIXTURES = BASE + "fixtures";
    public static final String GET_DEVICE = BASE + "devices";
    public static final String POST_REGISTER_DEVICE = BASE + "devices";

    public static String GET_ME_WITH_ID(long userId) {
        return BASE + "users/" + userId;
    }

    public static String GET_FIXTURE_VIDEOS(long userId) {
        return BASE + "users/" + userId + "/videos";
    }

    public static String DELETE_FAVE_VID(long videoId) {
        return BASE + "videos/favourites/" + videoId;
    }

    /**
     * time goes into the query string as given, with no encoding. For example, user 7 and time "x"
     * give base + "users/7/fixtures?time=x".
     */
    public static String GET_FIXTURES_FOR_USER(long userId, String time) {
        return BASE + "users/" + userId + "/fixtures?time=" + time;
    }

    public static String GET_FIXTURE(long fixtureId) {
        return BASE + "fixtures/" + fixtureId;
    }

    public static String PUT_FIXTURE(long fixtureId) {
        return BASE + "fixtures/" + fixtureId;
    }

    public static String GET_PLAYERS_FOR_FIXTURE(long fixtureId) {
        return BASE + "fixtures/" + fixtureId + "/players";
    }

    public static String POST_PLAYER_FOR_FIXTURE(long fixtureId) {
        return BASE + "fixtures/" + fixtureId + "/players";
    }

    /**
     * The player path nests under its fixture: fixture 3 and player 9 give base +
     * "fixtures/3/players/9". POST_VOTE adds "/votes" to that same path.
     */
    public static String PUT_PLAYER(long fixtureId, long playerId) {
        return BASE + "fixtures/" + fixtureId + "/players/" + playerId;
    }

    public static String POST_VOTE(long fixtureId, long playerId) {
        return BASE + "fixtures/" + fixtureId + "/players/" + playerId + "/votes";
    }

    public static String PUT_DEVICES(long deviceId) {
        return BASE + "devices/" + deviceId;
    }
}
