// Stand-in for the UserVoice SDK's Config: the feedback site's settings.
package com.uservoice.uservoicesdk;

public class Config {
    /**
     * The site is not kept.
     */
    public Config(String site) {
    }
}
