/*
 * Exercises the squad editor and its path through the address book. start() seeds three contacts
 * and runs the splash screen so the address book loads them. It then registers Zed so his contact
 * gains a user id, signs in the owner, optionally saves a squad Mates holding Zed and Al, and
 * opens the Squads tab. opened() stops main and builds CreateSquadActivity from main's next
 * started intent. Tests read the database through stored() and restart main to check the refreshed
 * squad list. start must run before opened or openMates.
 */
package com.draleza.t5s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draleza.t5lib.core.Squad;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5s.App;
import com.draleza.t5s.Harness;
import com.draleza.t5s.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Squads. */
public class CreateSquadActivityTest extends Harness {

	/**
	 * Kept as a controller so tests can stop main while the editor is open and then restart and
	 * resume it to reload the list.
	 */
	private ActivityController<MainActivity> main;
	private DBHelper db;

	/** Contacts Zed (registered), Alan, Al; the owner signed in (with squad Mates of Zed, Al); Squads tab. */
	private void start(boolean mates) {
		contacts.add(new Object[] {1, "k1", "Zed Zulu", null, "07700 900001"});
		contacts.add(new Object[] {2, "k2", "Alan Smith", null, "07700 900002"});
		contacts.add(new Object[] {3, "k3", "Al Able", null, "07700 900003"});
		Robolectric.buildActivity(SplashActivity.class).setup();
		db = App.getInstance().getDBHelper();
		// The splash screen loads contacts asynchronously, so the test waits for all three
		// entries.
		waitFor(() -> db.getAddressBook().size() == 3);
		long zed = register("fbZ", "Zed", "Zulu", "447700900001").optLong("id");
		main = signIn("fbO", "Olly", "Owner", "447700900009");
		// Waits until Zed's address-book entry carries his registered id, which is what lets his
		// row open a profile later.
		waitFor(() -> db.getAddressBook().get("k1:1").getUserId() == zed);
		if (mates) {
			Squad squad = new Squad();
			squad.setName("Mates");
			squad.setUserId(App.getInstance().getCurrentUser().getUserId());
			// The contacts go into the squad in this order: Zed, then Al.
			squad.getContacts().add(db.getAddressBook().get("k1:1").toSquadContact());
			squad.getContacts().add(db.getAddressBook().get("k3:3").toSquadContact());
			db.saveSquad(squad);
			// Saved both to the database and to the in-memory user, so either source the screens
			// read holds the squad.
			App.getInstance().getCurrentUser().addSquad(squad);
		}
		main.get().findViewById(R.id.squadsTab).performClick();
		// Runs the posted work that builds the tab's content.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CreateSquadActivity opened() {
		// Stopped the way real navigation stops it, which is what lets main.restart().resume()
		// later reload the list.
		main.pause().stop();
		return Robolectric.buildActivity(CreateSquadActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
	}

	private CreateSquadActivity openMates() {
		start(true);
		// Mates is the only squad, so it is row 0.
		shadowOf((ListView) main.get().findViewById(R.id.squadsListView)).performItemClick(0);
		return opened();
	}

	private static String text(Object in, int id) {
		// Accepts either an activity or a list row as the view to search in.
		return ((TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
	}

	private List<Squad> stored() {
		return db.getSquads(App.getInstance().getCurrentUser().getUserId());
	}

	/** The gallery hands back a picture as a content URI. */
	private static void pickPhoto(Activity a) {
		a.findViewById(R.id.squadImageView).performClick();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 30 by 20 pixel PNG, large enough for a thumbnail file to be written.
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The shadow resolver hands these bytes back when the activity opens the URI.
		shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** A finger down on the row at x, moved to toX, lifted. */
	private static void touch(View row, float x, float toX) {
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == 0 ? x : toX, 20, 0));
	}

	@Test
	public void createsSquadWithTwoMembersAndPhoto() {
		start(false);
		main.get().findViewById(R.id.squadsCreateButton).performClick();
		CreateSquadActivity create = opened();
		View save = create.findViewById(R.id.titlebarRightText);
		save.performClick();
		// Saving with an empty name is refused before anything is stored.
		assertEquals("Please enter a squad name", ShadowToast.getTextOfLatestToast());

		create.findViewById(R.id.addMembersButton).performClick();
		Intent toBook = shadowOf(create).getNextStartedActivity();
		AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class, toBook).setup().get();
		ListView list = book.findViewById(R.id.addressBookListView);
		// The book is sorted by name (Al Able, Alan Smith, Zed Zulu), so row 2 is Zed.
		assertEquals("Al Able", text(list.getChildAt(0), R.id.contactNameTextView));
		list.getChildAt(2).findViewById(R.id.contactSelectionCheckbox).performClick();
		EditText search = book.findViewById(R.id.addressBookSearchEditText);
		// The search ignores case: "AL" keeps Al Able and Alan Smith, two rows.
		search.setText("AL");
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Alan Smith", text(list.getChildAt(1), R.id.contactNameTextView));
		list.getChildAt(1).findViewById(R.id.contactSelectionCheckbox).performClick();
		search.setText("");
		waitFor(() -> list.getChildCount() == 3);
		book.findViewById(R.id.titlebarRightText).performClick();
		// The book's result code is handed over by hand, since the two activities were built
		// separately.
		shadowOf(create).receiveResult(toBook, shadowOf(book).getResultCode(), null);
		assertEquals("2", text(create, R.id.memberCountTextView));

		pickPhoto(create);
		((EditText) create.findViewById(R.id.createSquadNameEditText)).setText("Tuesday Lads");
		save.performClick();
		assertTrue(create.isFinishing());
		Squad squad = stored().get(0);
		assertEquals("Tuesday Lads Zed", squad.getName() + " " + squad.get(0).getFirstName());
		// The picked photo was written to a thumbnail file that is not empty.
		assertTrue(new File(squad.getImageThumbUri()).length() > 0);
		main.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		View row = ((ListView) main.get().findViewById(R.id.squadsListView)).getChildAt(0);
		// The squad list shows names in upper case.
		assertEquals("TUESDAY LADS 2 MEMBERS", text(row, R.id.squadsTeamNameTextView) + " " + text(row, R.id.squadsMemberCountTextView));
	}

	@Test
	public void renamesChangesPhotoRemovesMemberAndOpensProfile() {
		CreateSquadActivity edit = openMates();
		View right = edit.findViewById(R.id.titlebarRightText);
		EditText name = edit.findViewById(R.id.createSquadNameEditText);
		// The title-bar button is pressed once to open editing and once to save. A change only in
		// case ("MATES") leaves the stored name "Mates".
		right.performClick();
		name.setText("MATES");
		right.performClick();
		assertEquals("Mates", stored().get(0).getName());
		right.performClick();
		name.setText("Five Lads");
		pickPhoto(edit);
		right.performClick();
		assertEquals("FIVE LADS", text(edit, R.id.titlebarTitle));
		assertEquals("Five Lads", stored().get(0).getName());
		assertTrue(new File(stored().get(0).getImageThumbUri()).length() > 0);

		ListView members = edit.findViewById(R.id.squadsMembersListView);
		View zed = members.getChildAt(0).findViewById(R.id.squadPlayersView);
		// Al has no registered user, so tapping his row starts nothing. Tapping Zed's row opens
		// his profile with his user id.
		touch(members.getChildAt(1).findViewById(R.id.squadPlayersView), 200, 200);
		assertNull(shadowOf(edit).getNextStartedActivity());
		touch(zed, 200, 200);
		Intent profile = shadowOf(edit).getNextStartedActivity();
		assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(stored().get(0).get(0).getUserId(), profile.getLongExtra("userId", 0));
		touch(zed, 200, 40);
		// A 160 px swipe left slides the row open. The 300 ms idle lets its animation finish.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		assertTrue(zed.getTranslationX() < 0);
		// Removing saves at once: one member, Al, is left.
		members.getChildAt(0).findViewById(R.id.squadPlayersRemoveButton).performClick();
		assertEquals("1", text(edit, R.id.memberCountTextView));
		Squad squad = stored().get(0);
		assertEquals("1 Al", squad.size() + " " + squad.get(0).getFirstName());
	}

	@Test
	public void deletesSquadAfterAsking() {
		CreateSquadActivity edit = openMates();
		// Puts the squad into editing, where the add-members button asks to delete the squad
		// instead.
		edit.findViewById(R.id.titlebarRightText).performClick();
		// Negative first, so the next loop pass checks the squad still exists, then positive to
		// delete it.
		for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			assertEquals(1, stored().size());
			edit.findViewById(R.id.addMembersButton).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(edit.isFinishing());
		// Deleting also removes the squad's member rows.
		assertTrue(stored().isEmpty() && db.getSquadContacts(1).isEmpty());
		main.restart().resume();
		assertEquals(0, ((ListView) main.get().findViewById(R.id.squadsListView)).getAdapter().getCount());
	}
}
