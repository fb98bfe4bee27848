/*
 * Checks the main screen after a sign-in through Harness. Each bottom tab must swap in its
 * fragment and light only its own icon. The push registration id must be posted to the server as a
 * device and kept current. Contacts whose numbers match a player must be linked to that player.
 * Device state lives in the MainActivity shared preferences under gcmregkey and appversion; the
 * tests write these keys directly to steer what the screen posts, then read server state back with
 * the owner's api token.
 */
package com.draleza.t5s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draleza.t5lib.core.Contact;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5s.App;
import com.draleza.t5s.Harness;
import com.draleza.t5s.R;
import com.draleza.t5s.fragment.FixtureFragment;
import com.draleza.t5s.fragment.HomeFragment;
import com.draleza.t5s.fragment.PintFragment;
import com.draleza.t5s.fragment.SquadsFragment;
import com.draleza.t5s.fragment.VideosFragment;
import com.draleza.t5s.util.Preferences;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends Harness {

	/**
	 * Idles the main looper first, so pending fragment transactions are committed before the
	 * container is looked up.
	 */
	private static Fragment shown(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idle();
		return main.getFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/**
	 * Reads the resource id the tab's first-child ImageView drawable was created from, so icon
	 * colour is checked by drawable id.
	 */
	private static int icon(MainActivity main, int tabId) {
		ViewGroup tab = (ViewGroup) main.findViewById(tabId);
		return shadowOf(((ImageView) tab.getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tabsShowTheirFragmentsAndBackStays() {
		MainActivity main = signIn("fb1", "Ann", "Lee", "447700900001").get();
		assertEquals(HomeFragment.class, shown(main).getClass());
		assertEquals(R.drawable.ic_home_red, icon(main, R.id.homeTab));
		// The four arrays line up by index. Home comes last, so the loop ends on the tab the
		// screen started on.
		int[] tabs = { R.id.squadsTab, R.id.pintTab, R.id.fixturesTab, R.id.videosTab, R.id.homeTab };
		int[] red = { R.drawable.ic_squads_red, R.drawable.ic_pint_red, R.drawable.ic_football_red,
				R.drawable.ic_videos_red, R.drawable.ic_home_red };
		int[] grey = { R.drawable.ic_squads, R.drawable.ic_pint, R.drawable.ic_football, R.drawable.ic_videos,
				R.drawable.ic_home };
		Class<?>[] fragments = { SquadsFragment.class, PintFragment.class, FixtureFragment.class,
				VideosFragment.class, HomeFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			assertEquals(fragments[i], shown(main).getClass());
			// For tab i only its own icon is the red variant; every other tab shows its grey one.
			for (int j = 0; j < tabs.length; j++) {
				assertEquals(j == i ? red[j] : grey[j], icon(main, tabs[j]));
			}
		}
		// Tapping the tab already shown keeps the same fragment instance, and back from Home does
		// not finish the screen.
		Fragment home = shown(main);
		main.findViewById(R.id.homeTab).performClick();
		assertSame(home, shown(main));
		main.onBackPressed();
		assertFalse(main.isFinishing());
	}

	/**
	 * Devices registered for the current owner, read with the owner's token.
	 */
	private static JSONArray devices() {
		return (JSONArray) http("GET", "devices", Preferences.getOwnerApiToken());
	}

	@Test
	public void postsDeviceThenUpdatesItsToken() throws Exception {
		MainActivity main = signIn("fb1", "Ann", "Lee", "447700900001").get();
		// One device appears after sign-in, carrying the id the screen saved under gcmregkey.
		waitFor(() -> devices().length() == 1);
		String gcmId = main.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("gcmregkey", "");
		assertFalse(gcmId.isEmpty());
		assertEquals(gcmId, devices().getJSONObject(0).getString("token"));

		// The stored id is changed and the user signs in again. The existing device's token is
		// updated, and the count staying at 1 shows no second device was added.
		main.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("gcmregkey", "new-id").commit();
		signIn("fb1", "Ann", "Lee", "447700900001");
		waitFor(() -> devices().optJSONObject(0).optString("token").equals("new-id"));
		assertEquals(1, devices().length());
	}

	@Test
	public void storedIdIsPostedAndAnOlderVersionsIdRegistersAnew() throws Exception {
		SharedPreferences gcm = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		// A stored id with appversion 1 is posted unchanged.
		gcm.edit().putString("gcmregkey", "stored-id").putInt("appversion", 1).commit();
		signIn("fb1", "Ann", "Lee", "447700900001");
		waitFor(() -> devices().length() == 1);
		assertEquals("stored-id", devices().getJSONObject(0).getString("token"));

		// With appversion set to 0 the stored id is not reused. A new id replaces it in
		// preferences and is posted as a second device.
		gcm.edit().putInt("appversion", 0).commit();
		signIn("fb1", "Ann", "Lee", "447700900001");
		waitFor(() -> devices().length() == 2);
		assertNotEquals("stored-id", gcm.getString("gcmregkey", ""));
		assertEquals(gcm.getString("gcmregkey", ""), devices().getJSONObject(1).getString("token"));
	}

	@Test
	public void contactOfPlayerShowsNicknameInAddressBook() {
		long bob = register("fb2", "Bob", "Ball", "447700900002").optLong("id");
		// The first number matches Bob's, the second the signed-in user's, and the third no one.
		// Contacts are keyed by lookup key and id joined by a colon, for example k1:1.
		contacts.add(new Object[] {1, "k1", "Bobby B", null, "07700 900002"});
		contacts.add(new Object[] {2, "k2", "Me", null, "07700 900001"});
		contacts.add(new Object[] {3, "k3", "Carl", null, "07700 900003"});
		// The splash screen imports these contacts into the local address book before sign-in.
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		waitFor(() -> App.getInstance().getDBHelper().getAddressBook().size() == 3);
		MainActivity main = signIn("fb1", "Ann", "Lee", "447700900001").get();
		DBHelper db = App.getInstance().getDBHelper();
		// Once Bob's user record is stored locally, his contact carries his id, the nickname Boby
		// and his player name. The unmatched contact keeps an empty nickname.
		waitFor(() -> db.getUser(bob) != null);
		Contact contact = db.getAddressBook().get("k1:1");
		assertEquals(bob, contact.getUserId());
		assertEquals("Boby", contact.getNickname());
		assertEquals("Bob Ball", contact.getDisplayName());
		assertEquals("", db.getAddressBook().get("k3:3").getNickname());

		// Goes Squads, then create squad, then add members, building each screen from the start
		// recorded by the one before.
		main.findViewById(R.id.squadsTab).performClick();
		shown(main).getView().findViewById(R.id.squadsCreateButton).performClick();
		CreateSquadActivity squad = Robolectric.buildActivity(CreateSquadActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		squad.findViewById(R.id.addMembersButton).performClick();
		AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class,
				shadowOf(squad).getNextStartedActivityForResult().intent).setup().get();
		ListView list = (ListView) book.findViewById(R.id.addressBookListView);
		shadowOf(list).populateItems();
		// populateItems lays out the rows so children can be read. Bob's row shows the nickname in
		// the number field, and the test returns as soon as that row is found.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.contactNameTextView);
			TextView number = (TextView) list.getChildAt(i).findViewById(R.id.contactNumberTextView);
			if (name.getText().toString().equals("Bob Ball")) {
				assertEquals("Boby", number.getText().toString());
				return;
			}
		}
		fail("no row for Bob");
	}
}
