/*
 * Wraps one shared asynchronous HTTP client in static methods, each of which builds the parameters
 * for one server action and sends them to a URL taken from Endpoint. The public methods go through
 * the private get, post, put and delete helpers, which wrap the caller's ServerResponse in an
 * AsyncHttpResponse. Only getImage hands its handler straight to the client. The client and its
 * headers are static state, so a token set with setAuthParam is sent with every later request.
 * Model objects become form fields through makeParams.
 */
package com.draleza.t5lib.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.Player;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.core.Vote;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class T5RestClient {
    /**
     * This single client serves the whole process, so every method here shares its timeout and
     * headers, including the Authorization header.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        // This runs once when the class loads, so the versioned Accept header and the 10000 ms
        // timeout apply to every request, image downloads included.
        client.addHeader("Accept", "application/vnd.tennants5-v1+json");
        client.setTimeout(10000);
    }

    /**
     * Each helper wraps the callback in a new AsyncHttpResponse, so callers of the public methods
     * supply a ServerResponse rather than a client handler.
     */
    private static void get(String url, ServerResponse callback) {
        client.get(url, new AsyncHttpResponse(callback));
    }

    private static void post(String url, RequestParams params, ServerResponse callback) {
        client.post(url, params, new AsyncHttpResponse(callback));
    }

    private static void put(String url, RequestParams params, ServerResponse callback) {
        client.put(url, params, new AsyncHttpResponse(callback));
    }

    private static void delete(String url, ServerResponse callback) {
        client.delete(url, new AsyncHttpResponse(callback));
    }

    public static void getApiStatus(ServerResponse callback) {
        get(Endpoint.GET_API_STATUS, callback);
    }

    public static void fbLogin(String accessToken, ServerResponse callback) {
        RequestParams params = new RequestParams();
        params.put("oauth_access_token", accessToken);
        post(Endpoint.POST_FB_LOGIN, params, callback);
    }

    /**
     * Adds the token as the shared client's Authorization header, so every request made afterwards
     * carries it, not just the next one.
     */
    public static void setAuthParam(String apiToken) {
        client.addHeader("Authorization", apiToken);
    }

    public static void login(String email, String password, ServerResponse callback) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        post(Endpoint.POST_LOGIN, params, callback);
    }

    /**
     * The parameter order differs from the form fields: number is sent as phone_number and
     * accessToken as facebook_oauth_token, so callers must follow the signature's order.
     */
    public static void register(String number, String email, String accessToken, String dob, String firstName, String lastName,
                                String nickName, String avatar, ServerResponse callback) {
        RequestParams params = new RequestParams();
        params.put("facebook_oauth_token", accessToken);
        params.put("email", email);
        params.put("date_of_birth", dob);
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        params.put("nick_name", nickName);
        params.put("phone_number", number);
        params.put("avatar", avatar);
        post(Endpoint.POST_REGISTER, params, callback);
    }

    public static void getVenues(ServerResponse callback) {
        get(Endpoint.GET_VENUES, callback);
    }

    public static void getVideos(ServerResponse callback) {
        get(Endpoint.GET_VIDEOS, callback);
    }

    /**
     * Unlike getVideos, this does a POST to the search endpoint with group set to the string true.
     */
    public static void getAllVideos(ServerResponse callback) {
        RequestParams params = new RequestParams();
        params.put("group", "true");
        post(Endpoint.POST_VIDEOS_SEARCH, params, callback);
    }

    public static void getFixtureVideos(long userId, ServerResponse callback) {
        get(Endpoint.GET_FIXTURE_VIDEOS(userId), callback);
    }

    public static void getUser(long userid, ServerResponse callback) {
        get(Endpoint.GET_ME_WITH_ID(userid), callback);
    }

    /**
     * The URL is a fixed constant with no user id, and every key of the user's JSON values is sent
     * as a PUT form field.
     */
    public static void updateUser(User user, ServerResponse callback) {
        put(Endpoint.PUT_USER, makeParams(user.getJSONValues()), callback);
    }

    /**
     * Uses add rather than put, so each number is appended as another numbers[] value. For
     * ["111","222"] the body carries numbers[]=111 and numbers[]=222, and an empty list posts no
     * fields.
     */
    public static void getUsersByNumber(ArrayList<String> numbers, ServerResponse callback) {
        RequestParams params = new RequestParams();
        for (String number : numbers) {
            params.add("numbers[]", number);
        }

        post(Endpoint.POST_FIND_USERS_BY_NUMBER, params, callback);
    }

    public static void getFixtures(long userId, String time, ServerResponse callback) {
        get(Endpoint.GET_FIXTURES_FOR_USER(userId, time), callback);
    }

    public static void updateFixture(Fixture fixture, ServerResponse callback) {
        RequestParams params = makeParams(fixture.getJSONValues());
        put(Endpoint.PUT_FIXTURE(fixture.getFixtureId()), params, callback);
    }

    public static void createFixture(Fixture fixture, ServerResponse callback) {
        RequestParams params = makeParams(fixture.getJSONValues());
        post(Endpoint.POST_FIXTURES, params, callback);
    }

    public static void getFixture(long fixid, ServerResponse callback) {
        get(Endpoint.GET_FIXTURE(fixid), callback);
    }

    public static void getFixturePlayers(long fixid, ServerResponse callback) {
        get(Endpoint.GET_PLAYERS_FOR_FIXTURE(fixid), callback);
    }

    public static void createFixturePlayer(Player player, long fixid, ServerResponse callback) {
        post(Endpoint.POST_PLAYER_FOR_FIXTURE(fixid), makeParams(player.getJSONValues()), callback);
    }

    /**
     * Both the fixture id and the player id in the URL come from the Player itself, so both must
     * be set on it before the call.
     */
    public static void updateFixturePlayer(Player player, ServerResponse callback) {
        put(Endpoint.PUT_PLAYER(player.getFixtureId(), player.getPlayerId()), makeParams(player.getJSONValues()), callback);
    }

    public static void getDevice(long userid, ServerResponse callback) {
        get(Endpoint.GET_DEVICE, callback);
    }

    public static void updateDevice(long deviceId, JSON newValues, ServerResponse callback) {
        put(Endpoint.PUT_DEVICES(deviceId), makeParams(newValues), callback);
    }

    /**
     * Posts device, OS, app version, locale and timezone details, with regKey as the token field.
     * If the package info can't be read, the method returns without sending anything and without
     * calling the callback.
     */
    public static void registerDevice(Context context, String regKey, ServerResponse callback) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        RequestParams params = new RequestParams();
        params.add("device_type", "android");
        params.add("os_version", Build.VERSION.RELEASE);
        params.add("device_model", Build.MODEL);
        params.add("environment", "production");
        params.add("app_version", Integer.toString(pInfo.versionCode));
        params.add("locale", context.getResources().getConfiguration().locale.toString());
        // getDisplayName gives the zone's long display name in the default locale, not its ID.
        params.add("timezone", TimeZone.getDefault().getDisplayName());
        params.add("token", regKey);
        params.add("enabled", "true");
        post(Endpoint.POST_REGISTER_DEVICE, params, callback);
    }

    /**
     * The fixture id and votee id appear both in the URL path and as form fields, together with
     * the award.
     */
    public static void vote(Vote vote, ServerResponse callback) {
        RequestParams params = new RequestParams();
        params.put("fixture_id", vote.getFixtureId());
        params.put("player_id", vote.getVoteeId());
        params.put("award", vote.getAward());
        post(Endpoint.POST_VOTE(vote.getFixtureId(), vote.getVoteeId()), params, callback);
    }

    public static void getFavVideos(ServerResponse callback) {
        get(Endpoint.GET_FAV_VIDEOS, callback);
    }

    public static void addVideoToFavourite(int videoId, ServerResponse callback) {
        RequestParams params = new RequestParams();
        params.put("id", videoId);
        post(Endpoint.POST_VIDEOS_FAVE, params, callback);
    }

    public static void removeVideoFromFavourite(int videoId, ServerResponse callback) {
        delete(Endpoint.DELETE_FAVE_VID(videoId), callback);
    }

    /**
     * Copies each top-level key and value of the JSON object into form parameters, and
     * RequestParams.put picks the encoding for each value type. A JSONException ends the loop:
     * keys copied before it stay, the rest are dropped, and the partly filled params are still
     * returned.
     */
    private static RequestParams makeParams(JSON json) {
        JSONObject dataObj = json.getObject();
        Iterator<String> keys = dataObj.keys();
        RequestParams params = new RequestParams();

        try {
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, dataObj.get(key));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Passes the caller's binary handler straight to the client, skipping AsyncHttpResponse, but
     * the request still sends the shared Accept header and any header set by setAuthParam.
     */
    public static void getImage(String url, BinaryHttpResponseHandler callback) {
        client.get(url, callback);
    }
}
