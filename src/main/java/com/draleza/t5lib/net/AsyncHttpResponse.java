package com.draleza.t5lib.net;

import com.draleza.t5lib.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Turns a raw HTTP answer into JSON for a ServerResponse.
 */
public class AsyncHttpResponse extends AsyncHttpResponseHandler {
    private ServerResponse callback;

    public AsyncHttpResponse(ServerResponse callback) {
        this.callback = callback;
    }

    /**
     * An empty body gives an empty object; a body that is not JSON gives null.
     */
    private static Object parse(byte[] body) {
        // A null body is treated like an empty one. Trimming makes a whitespace-only body count as
        // empty too.
        String text = body == null ? "" : new String(body, StandardCharsets.UTF_8).trim();
        if (text.length() == 0) {
            return new JSONObject();
        }
        try {
            // nextValue can also return a plain string, number or boolean. onSuccess treats those
            // like unreadable text.
            return new JSONTokener(text).nextValue();
        } catch (JSONException je) {
            return null;
        }
    }

    private static JSON error(String message) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("error", message);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return new JSON(obj);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // A success status with a body that is neither an object nor an array becomes a failure
        // that keeps the status code.
        Object value = parse(responseBody);
        if (value instanceof JSONArray) {
            callback.onSuccess(new JSON((JSONArray) value));
        } else if (value instanceof JSONObject) {
            callback.onSuccess(new JSON((JSONObject) value));
        } else {
            callback.onFailure(statusCode, error("Unreadable response"));
        }
    }

    /**
     * A JSON object body (such as {"error": "..."}) is passed on as it is; otherwise the error
     * holds the exception's message, or the status when there is none.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Object value = parse(responseBody);
        // An empty object carries no message, and an empty body parses to one, so both fall
        // through to the built error.
        if (value instanceof JSONObject && ((JSONObject) value).length() > 0) {
            callback.onFailure(statusCode, new JSON((JSONObject) value));
        } else {
            String message = error != null ? error.getMessage() : null;
            // For example, no exception message and status 404 gives {"error": "Status 404"}.
            callback.onFailure(statusCode, error(message != null ? message : "Status " + statusCode));
        }
    }
}
