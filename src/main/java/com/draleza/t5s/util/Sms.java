package com.draleza.t5s.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Sends texts and reports, per send, which numbers failed.
 */
public class Sms {

	private static final String SMS_SENT = "SMS_SENT";
	private static Sms instance;
	/**
	 * sendCount numbers each send, so broadcasts from an earlier send are not counted. requestCode
	 * gives each PendingIntent its own code. Intents that differ only in extras would otherwise
	 * share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the earlier number.
	 */
	private int sendCount, requestCode;

	public static Sms getInstance() {
		if (instance == null) {
			instance = new Sms();
		}
		return instance;
	}

	/**
	 * Texts msg to every number. Each text's sent result comes back as an SMS_SENT broadcast
	 * naming the send and the number; once all have come the listener is told the failed ones.
	 */
	public void send(final Activity activity, String msg, ArrayList<String> numbers, final SmsSentListener listener) {
		// The list is copied, so the caller's list is never changed. A number listed twice is sent
		// twice and must report twice.
		final ArrayList<String> waiting = new ArrayList<String>(numbers);
		final ArrayList<String> failed = new ArrayList<String>();
		// An empty list is answered at once, and no receiver is registered.
		if (waiting.isEmpty()) {
			listener.onSmsSent(failed);
			return;
		}
		final int send = ++sendCount;
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String number = intent.getStringExtra("number");
				// A broadcast from another send, or a repeat for a number already removed, is
				// ignored.
				if (intent.getIntExtra("send", 0) != send || !waiting.remove(number)) {
					return;
				}
				// Any result other than RESULT_OK counts that number as failed.
				if (getResultCode() != Activity.RESULT_OK) {
					failed.add(number);
				}
				if (waiting.isEmpty()) {
					activity.unregisterReceiver(this);
					listener.onSmsSent(failed);
				}
			}
		}, new IntentFilter(SMS_SENT));

		SmsManager sms = SmsManager.getDefault();
		for (String number : numbers) {
			Intent intent = new Intent(SMS_SENT);
			intent.putExtra("send", send);
			intent.putExtra("number", number);
			PendingIntent sent = PendingIntent.getBroadcast(activity, ++requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			sms.sendTextMessage(number, null, msg, sent, null);
		}
	}
}
