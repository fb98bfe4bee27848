// Stand-in for the support library's WakefulBroadcastReceiver: starts a service under a partial
// wake lock, which the service releases when its work is done.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";
    private static final HashMap<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<Integer, PowerManager.WakeLock>();
    private static int nextId = 1;

    /**
     * Starts the service the intent names, holding a wake lock until completeWakefulIntent is
     * called with the same intent; null (and no lock) when the service could not be started.
     */
    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int id = nextId++;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName service = context.startService(intent);
            if (service == null) {
                return null;
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + service.flattenToShortString());
            // The lock is held until released, unlike the support library, which acquires it with
            // a one-minute timeout.
            lock.acquire();
            wakeLocks.put(id, lock);
            return service;
        }
    }

    /**
     * Releases the lock taken for this intent; false when it holds none.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        synchronized (wakeLocks) {
            PowerManager.WakeLock lock = wakeLocks.remove(id);
            if (lock == null) {
                return false;
            }
            lock.release();
            return true;
        }
    }
}
