/*
 * Checks that the splash screen imports the phone's contacts into the local address book and then
 * moves on to sign-in, and that a second launch merges edits and deletions into what the first
 * launch saved.
 */
package com.draleza.t5s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.draleza.t5lib.core.Contact;
import com.draleza.t5s.App;
import com.draleza.t5s.Harness;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends Harness {

	private HashMap<String, Contact> launch() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Waits until the splash screen has queued a delayed task, then steps the clock. At 1400
		// ms it is still open; by 1500 ms it has started LoginActivity.
		waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// The address book is keyed by lookup key and contact id, for example k1:1.
		return App.getInstance().getDBHelper().getAddressBook();
	}

	@Test
	public void savesUkContactsThenMergesChanges() {
		contacts.add(new Object[] {1, "k1", "Alice Able", null, "07700 900001"});
		contacts.add(new Object[] {2, "k2", "Bob Brown", null, "+1 555 0100"});
		contacts.add(new Object[] {3, "k3", "Carol Cole", null, "07700-900003"});
		HashMap<String, Contact> saved = launch();
		// The +1 number is dropped, leaving two UK contacts, and 07700 900001 is stored as
		// 447700900001.
		assertEquals(2, saved.size());
		assertEquals("447700900001", saved.get("k1:1").getPhoneNumber());

		// The first contact is renamed and the third removed. The rename is saved and the removed
		// contact is gone.
		contacts.set(0, new Object[] {1, "k1", "Alice Ace", null, "07700 900001"});
		contacts.remove(2);
		saved = launch();
		assertEquals(1, saved.size());
		assertEquals("Alice Ace", saved.get("k1:1").getDisplayName());
	}
}
