package com.draleza.t5s;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Takes the push broadcast and hands it, extras and all, to GcmIntentService under a wake lock
 * that the service releases when done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // setClass redirects the received intent itself, so its action and extras reach the
        // service unchanged.
        startWakefulService(context, intent.setClass(context, GcmIntentService.class));
        // Marks the broadcast as handled for ordered-broadcast senders.
        setResultCode(Activity.RESULT_OK);
    }
}
