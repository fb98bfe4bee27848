// Stand-in for Simple Facebook's SimpleFacebookConfiguration: the app's settings, which the
// stand-in sign-in does not need, so the builder keeps nothing.
package com.sromku.simple.fb;

import com.facebook.SessionLoginBehavior;

public class SimpleFacebookConfiguration {

    public static class Builder {
        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            return this;
        }

        public Builder setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration();
        }
    }
}
