// Stand-in for the UserVoice SDK: the start call, which does nothing.
package com.uservoice.uservoicesdk;

import android.content.Context;

public class UserVoice {
    public static void init(Config config, Context context) {
    }
}
