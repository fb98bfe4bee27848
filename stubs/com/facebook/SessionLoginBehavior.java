// Stand-in for the Facebook SDK's SessionLoginBehavior: how login is done (unused by the stand-in).
package com.facebook;

public enum SessionLoginBehavior {
    /**
     * The SDK has more values.
     */
    SUPPRESS_SSO
}
