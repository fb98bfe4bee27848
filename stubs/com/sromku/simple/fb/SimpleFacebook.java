// Stand-in for Simple Facebook (over the Facebook SDK): a sign-in service. Nobody is signed in
// until a test or the start run picks the account with signInAs; login then opens a session with
// that account's token and getProfile answers its names and email. Answers come straight away.
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

public class SimpleFacebook {
    private static final SimpleFacebook instance = new SimpleFacebook();
    private static volatile String token;
    private static volatile Profile account;
    private volatile Session session;

    /**
     * Stand-in only: picks the account that login signs in; a null token means nobody. Any open
     * session is closed.
     */
    public static void signInAs(String accessToken, String firstName, String lastName, String email) {
        instance.session = null;
        account = accessToken == null ? null : new Profile(firstName, lastName, email);
        token = accessToken;
    }

    public static void setConfiguration(SimpleFacebookConfiguration configuration) {
    }

    public static SimpleFacebook getInstance(Activity activity) {
        return instance;
    }

    public static SimpleFacebook getInstance() {
        return instance;
    }

    public void login(OnLoginListener listener) {
        String picked = token;
        if (picked == null) {
            listener.onFail("not signed in");
            return;
        }
        session = new Session(picked);
        listener.onLogin();
    }

    /**
     * The open session, or null before login or after it was closed.
     */
    public Session getSession() {
        return session;
    }

    /**
     * Called by Session.closeAndClearTokenInformation.
     */
    public void closeSession(Session closed) {
        if (session == closed) {
            session = null;
        }
    }

    public void getProfile(OnProfileListener listener) {
        Profile profile = account;
        if (profile == null) {
            listener.onFail("not signed in");
        } else {
            listener.onComplete(profile);
        }
    }

    /**
     * Empty here; the library hands the result on to the Facebook session.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
