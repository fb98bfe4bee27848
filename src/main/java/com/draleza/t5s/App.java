/*
 * Sets up process-wide services at application start and then holds the signed-in user, the
 * database helper and the analytics trackers for the rest of the app. onCreate starts crash
 * reporting and feedback, configures social login, opens the local database and loads preferences.
 * When an owner user id is stored, it rebuilds that user with fixtures and squads from the
 * database and restores the API token on the shared REST client. Other code reaches this state
 * through the static getInstance, which is set during onCreate.
 */
package com.draleza.t5s;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.facebook.SessionLoginBehavior;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DB;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.db.DBInfo;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.util.Preferences;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

public class App extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String PROPERTY_ID = "YOUR_GA_PROPERTY_ID";

    public enum TrackerName {
        APP_TRACKER,
    }

    /**
     * This is set in onCreate, so getInstance returns null if called before the application has
     * been created.
     */
    private static App app;
    private DBHelper dbHelper;
    private HashMap<TrackerName, Tracker> mTrackers;

    /**
     * The social login asks only for these two permissions: public profile and email.
     */
    private Permission[] permissions  = new Permission[] {
                                        Permission.PUBLIC_PROFILE,
                                        Permission.EMAIL
                                        };

    private User user;

    public static App getInstance() {
        return app;
    }

    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        Config config = new Config("feedback.example");
        UserVoice.init(config, this);

        app = this;
        mTrackers = new HashMap<TrackerName, Tracker>();
        // 1. Build the SimpleFacebook configuration object
        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
                .setAppId("YOUR_FACEBOOK_APP_ID")
                .setNamespace("com.draleza.t5s")
                .setPermissions(permissions)
                .setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO)
                .build();

        // 2. Set the new Configuration
        SimpleFacebook.setConfiguration(configuration);

        // The database must be initialised before DBHelper is built and before the stored user is
        // read from it below.
        DB.init(this, "t5.db", DBInfo.tables);
        dbHelper = new DBHelper();
        // Starts as an empty User, so getCurrentUser returns an empty object rather than null when
        // no owner id is stored.
        user = new User();

        Preferences.setup();

        // An owner id above zero marks a previously signed-in user. Zero or a negative id keeps
        // the empty User and sets no Authorization header.
        if (Preferences.getOwnerUserId() > 0) {
            user = dbHelper.getUser(Preferences.getOwnerUserId());
            user.setFixtures(dbHelper.getFixtures(user.getUserId()));
            user.setSquads(dbHelper.getSquads(user.getUserId()));

            // Puts the saved token back on the static client, so requests after a restart carry it
            // without a new login.
            T5RestClient.setAuthParam(Preferences.getOwnerApiToken());
        }

        // Registers this object for activity callbacks, though every handler below has an empty
        // body.
        this.registerActivityLifecycleCallbacks(this);
    }

    public User getCurrentUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public DBHelper getDBHelper() {
        return dbHelper;
    }

    /**
     * Creates one tracker per name on first request and reuses it afterwards. It is synchronized
     * so two threads can't both create and store a tracker for the same name.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    //-------------- Google Analytics --------------
    /**
     * Sends a ScreenView hit with the given screen name
     */
    public void sendScreenView(String screenName) {
        Tracker t = getTracker(TrackerName.APP_TRACKER);
        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Sends an Event hit
     */
    public void sendEvent(int category, int action, String label) {
        // category and action are string resource ids resolved through getString, while label is
        // sent as given.
        Tracker t = getTracker(TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory(getString(category)).setAction(
                getString(action)).setLabel(label).build());
    }

    //-------- Activity Lifecycles
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
