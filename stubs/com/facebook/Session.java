// Stand-in for the Facebook SDK's Session: an open sign-in holding its access token.
package com.facebook;

import com.sromku.simple.fb.SimpleFacebook;

public class Session {
    private final String accessToken;

    public Session(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Ends this session: SimpleFacebook.getSession() answers null until the next login.
     */
    public void closeAndClearTokenInformation() {
        SimpleFacebook.getInstance().closeSession(this);
    }
}
