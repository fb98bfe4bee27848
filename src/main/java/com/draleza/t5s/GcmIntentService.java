/*
 * Handles incoming cloud messaging intents on the IntentService worker thread. For a data message
 * it reads the text and an optional fixture id, posts a notification that opens the app, and
 * broadcasts the same values under the action T5s. The wake lock taken by the receiver is released
 * at the end, whatever the message type.
 */
package com.draleza.t5s;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.draleza.t5lib.JSON;
import com.draleza.t5s.activity.MainActivity;
import com.draleza.t5s.activity.SplashActivity;

public class GcmIntentService extends IntentService {
    /**
     * Every push uses this one id, so each new notification replaces any earlier one still shown.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Only data messages are handled; every other type just has its wake lock released.
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            String msg = extras.getString("message");
            // The data extra holds JSON text, and the fixture id stays 0 when fixture_id is
            // absent. For example, a payload of {"fixture_id": 42} gives 42.
            JSON data = new JSON(extras.getString("data"));
            long fixtureId = 0;
            if(data != null && data.getObject() != null){
                fixtureId = data.getLong("fixture_id", 0);
            }
            sendNotification(msg, fixtureId);
            Log.wtf("Push Message", msg);

            // The broadcast carries the same message and fixture id to any receiver registered for
            // the T5s action, without the user tapping the notification.
            Intent i = new Intent("T5s");
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("message", msg);
            i.putExtra("fixtureId", fixtureId);
            sendBroadcast(i);

        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String msg, long fixtureId) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent;

        // With no live MainActivity, a tap starts at SplashActivity; otherwise it goes straight to
        // MainActivity.
        if (MainActivity.getInstance() == null) {
            intent = new Intent(this, SplashActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        // The fixture id travels as the intent's data URI, so 42 becomes the URI 42. Intents for
        // different fixtures therefore don't match each other when PendingIntent looks for an
        // existing one.
        intent.setData(Uri.parse(Long.toString(fixtureId)));

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.logo_mini)

                        .setContentTitle("T5s")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        Notification myNotification = mBuilder.build();

        // Auto-cancel removes the notification once it is tapped, and the defaults below add
        // sound, lights and vibration.
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        myNotification.defaults |= Notification.DEFAULT_SOUND;
        myNotification.defaults |= Notification.DEFAULT_LIGHTS;
        myNotification.defaults |= Notification.DEFAULT_VIBRATE;

        mNotificationManager.notify(NOTIFICATION_ID, myNotification);
    }
}
