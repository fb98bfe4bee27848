/*
 * Holds one award given to a user for a fixture and converts it between database ContentValues and
 * JSON. The constants are award codes stored in award, and a fresh Badge has every field at 0.
 * Database columns and JSON keys differ, so each direction has its own mapping.
 */
package com.draleza.t5lib.core;

import android.content.ContentValues;
import android.provider.BaseColumns;

import com.draleza.t5lib.JSON;

import org.json.JSONException;
import org.json.JSONObject;

public class Badge extends DataObject {
    public static final int MAN_OF_THE_MATCH = 1;
    public static final int BEST_GOAL = 2;
    public static final int BEST_SAVE = 3;

    private int award;
    private long badgeId;
    private long userId;
    private long fixtureId;

    public Badge() {
        award = 0;
        badgeId = 0;
        userId = 0;
        fixtureId = 0;
    }

    public long getFixtureId() {
        return fixtureId;
    }

    public void setFixtureId(long fixtureId) {
        this.fixtureId = fixtureId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getBadgeId() {
        return badgeId;
    }

    public void setBadgeId(long badgeId) {
        this.badgeId = badgeId;
    }

    public int getAward() {
        return award;
    }

    public void setAward(int award) {
        this.award = award;
    }

    /**
     * Every column must be present, because each boxed value is unboxed into a primitive field.
     */
    @Override
    public void loadValues(ContentValues values) {
        setDbId(values.getAsLong(BaseColumns._ID));
        badgeId = values.getAsLong("badgeid");
        userId = values.getAsLong("badgeuserid");
        fixtureId = values.getAsLong("badgefixtureid");
        award = values.getAsInteger("badgeaward");
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("badgeid", badgeId);
        cv.put("badgeuserid", userId);
        cv.put("badgefixtureid", fixtureId);
        cv.put("badgeaward", award);
        return cv;
    }

    @Override
    public void loadValues(JSON values) {
        badgeId = values.getLong("id", 0);
        userId = values.getLong("user_id", 0);
        fixtureId = values.getLong("fixture_id", 0);
        award = values.getInt("award", 0);
    }

    /**
     * Uses the same keys that loadValues(JSON) reads, so the two round-trip.
     */
    @Override
    public JSON getJSONValues() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", badgeId);
            json.put("user_id", userId);
            json.put("fixture_id", fixtureId);
            json.put("award", award);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSON(json);
    }

}
