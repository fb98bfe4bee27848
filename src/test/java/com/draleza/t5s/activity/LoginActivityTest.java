/*
 * Drives the sign-in screen end to end against the server the Harness helpers talk to. Each test
 * opens LoginActivity, taps through the number and registration screens, and checks toasts, saved
 * preferences and server records. Screens here do not hand results to each other on their own.
 * Each child screen's result code must be passed back with result(), innermost screen first,
 * before the parent can react. The controller and login fields hold the current sign-in screen,
 * and phone keeps the number screen that toRegistration() opened so its result can be returned
 * later.
 */
package com.draleza.t5s.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.draleza.t5s.App;
import com.draleza.t5s.Harness;
import com.draleza.t5s.R;
import com.draleza.t5s.util.Preferences;
import com.sromku.simple.fb.SimpleFacebook;

import java.io.*;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends Harness {

	/**
	 * Set by open() and nulled by close(), so a second close() does nothing.
	 */
	private ActivityController<LoginActivity> controller;
	private LoginActivity login;

	private void open() {
		// setup() takes the activity through create, start and resume in one call.
		controller = Robolectric.buildActivity(LoginActivity.class).setup();
		login = controller.get();
	}

	/** Stops the screen, so T5Sync lets go of it. */
	@After
	public void close() {
		if (controller != null) {
			controller.pause().stop();
			controller = null;
		}
	}

	/**
	 * Takes the oldest recorded screen start and fails unless it is for type. It then builds that
	 * screen from the same intent, so its extras reach it.
	 */
	private static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(App.getInstance()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void result(Activity to, Activity from) {
		// Replays from's result code to the activity named to, as the answer to to's latest
		// startActivityForResult. The data is always null, so only the code travels.
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(), null);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types into the field and taps the screen's button. */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
		// The number field is submitted with its own done button. Any other field falls through to
		// the register button, so typing an empty first name also submits the registration screen.
		click(a, id == R.id.phoneNumberEditText ? R.id.phoneNumberDoneButton : R.id.registerButton);
	}

	/**
	 * The number screen opened by the last toRegistration(). Tests feed it the registration
	 * screen's result and then pass its own result on to login.
	 */
	private PhoneNumberActivity phone;

	/** KICK OFF with an account the server doesn't know, then a valid number: answers the registration screen. */
	private RegisterActivity toRegistration() {
		click(login, R.id.fbLoginButton);
		// peek leaves the start in place for next() to consume. The wait is there because the
		// start may come after the click returns.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		phone = next(PhoneNumberActivity.class);
		// A UK number written with a space. It passes the number screen, which then starts
		// registration.
		type(phone, R.id.phoneNumberEditText, "07700 900123");
		return next(RegisterActivity.class);
	}

	@Test
	public void newPlayerRegistersThenKicksOff() throws Exception {
		open();
		// Facebook sign-in fails (no account picked): KICK OFF can be tapped again.
		click(login, R.id.fbLoginButton);
		assertEquals("not signed in", toast());
		assertEquals("KICK OFF", text(login, R.id.fbLoginButton));
		// From here sign-in succeeds with an account the server has no user for, so
		// toRegistration() reaches the number screen.
		SimpleFacebook.signInAs("fb-nia", "Nia", "Okafor", "nia@example.com");
		RegisterActivity reg = toRegistration();
		// Backing out of registration: the login screen, REGISTER still shown, no number screen reopened.
		reg.onBackPressed();
		// Results go back innermost first: registration to the number screen, then the number
		// screen to login.
		result(phone, reg);
		result(login, phone);
		settle();
		assertEquals(View.VISIBLE, login.findViewById(R.id.registerButton).getVisibility());
		assertEquals("KICK OFF", text(login, R.id.fbLoginButton));
		// A null here means backing out started no screen, not even a fresh number screen.
		assertNull(shadowOf(login).getNextStartedActivity());

		reg = toRegistration();
		// An empty first name is refused with a toast. The field is then refilled directly,
		// without submitting.
		type(reg, R.id.registerFirstNameEditText, "");
		assertEquals("Please enter your first name", toast());
		((TextView) reg.findViewById(R.id.registerFirstNameEditText)).setText("Nia");

		click(reg, R.id.registerDobTextView);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 4 is May. This is why the server's date_of_birth
		// is later checked to contain May 1990.
		picker.updateDate(1990, 4, 5);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Drains the main looper so work queued by the OK click runs before the next tap.
		shadowOf(Looper.getMainLooper()).idle();
		click(reg, R.id.registerImageView);
		// Writes a 300 by 200 PNG to the cache dir and hands its file URI back as the image
		// picker's RESULT_OK data.
		File photo = new File(reg.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
		click(reg, R.id.registerButton);
		// The checks below run only after the registration screen has finished.
		waitFor(reg::isFinishing);

		// Signing in again with the same token returns the new user's record. Its id and api_token
		// are compared with what the app saved.
		JSONObject me = (JSONObject) http("POST", "login/facebook", null, "oauth_access_token", "fb-nia");
		long id = me.getLong("id");
		assertTrue(me.getString("date_of_birth").contains("May 1990"));
		assertEquals(id, Preferences.getOwnerUserId());
		assertEquals(me.getString("api_token"), Preferences.getOwnerApiToken());
		assertEquals("fb-nia", Preferences.getFacebookToken());
		assertEquals("nia@example.com", App.getInstance().getDBHelper().getUser(id).getEmail());
		// The avatar is looked for in the t5.bucket location, under the file name of the locally
		// stored avatar URI. Polling stops once a first byte can be read, and any exception counts
		// as not there yet.
		URL avatar = new URL(System.getProperty("t5.bucket") + new File(App.getInstance().getDBHelper().getUser(id).getAvatarUri()).getName());
		waitFor(() -> {
			try (InputStream in = avatar.openStream()) {
				return in.read() >= 0;
			} catch (Exception e) {
				return false;
			}
		});

		// Registration's result goes to the number screen, and that screen's result goes to login.
		// Login then finishes and starts the main screen as the new user.
		result(phone, reg);
		result(login, phone);
		waitFor(login::isFinishing);
		next(MainActivity.class);
		assertEquals(id, App.getInstance().getCurrentUser().getUserId());
	}

	/** A registered player with a fixture whose saved token signs them in as the app opens. */
	private long returns(String fbToken, String phone) throws Exception {
		JSONObject me = register(fbToken, "Ola", "Berg", phone);
		http("POST", "fixtures", me.getString("api_token"), "name", "Friday five",
				"date_start", "2031-01-03T19:00:00", "date_end", "2031-01-03T20:00:00");
		// The token is saved before open(), so the screen signs in without a tap.
		Preferences.add(Preferences.FACEBOOK_TOKEN, fbToken);
		open();
		waitFor(login::isFinishing);
		// Checks the start without building MainActivity. close() then stops the login screen
		// before the caller's own checks.
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		close();
		return me.getLong("id");
	}

	@Test
	public void returningPlayerSignsInSilentlyWithFixtures() throws Exception {
		// returns() leaves this user as the device owner. The posted fixture is read back both
		// from the current user and from the local database.
		long id = returns("fb-ola", "447700900200");
		assertEquals(id, Preferences.getOwnerUserId());
		assertEquals("Friday five", App.getInstance().getCurrentUser().getFixtures().get(0).getName());
		assertEquals(1, App.getInstance().getDBHelper().getFixtures(id).size());
	}

	@Test
	public void secondAccountIsRefusedAndSignedOut() throws Exception {
		// The first account becomes the device owner.
		returns("fb-ann", "447700900301");
		// The second account exists only on the server.
		register("fb-bob", "Bob", "Bee", "447700900302");
		// Clearing the saved token makes each open() wait for a tap instead of signing in.
		Preferences.add(Preferences.FACEBOOK_TOKEN, null);
		// One account the server knows, one it doesn't.
		for (String account : new String[] {"fb-bob", "fb-cat"}) {
			SimpleFacebook.signInAs(account, "Someone", "Else", "else@example.com");
			open();
			click(login, R.id.fbLoginButton);
			waitFor(() -> toast() != null);
			assertEquals("Please use account with which you registered your account on this device",
					toast());
			// Reset so the next round's waitFor sees only its own toast.
			ShadowToast.reset();
			// A refused account is fully signed out: no saved token, no session and no screen
			// started.
			assertNull(Preferences.getFacebookToken());
			assertNull(SimpleFacebook.getInstance().getSession());
			assertNull(shadowOf(login).getNextStartedActivity());
			close();
		}
	}

	@Test
	public void phoneNumberRulesThenConnectWithFacebook() {
		SimpleFacebook.signInAs("fb-eve", "Eve", "Ng", "eve@example.com");
		open();
		click(login, R.id.registerButton);
		PhoneNumberActivity phone = next(PhoneNumberActivity.class);
		// Each bad number is refused with the toast and starts nothing. The first assert argument
		// names the failing input.
		for (String bad : new String[] {"12345", "08700 9001234", "447700900123x"}) {
			type(phone, R.id.phoneNumberEditText, bad);
			assertEquals(bad, "Invalid mobile number", toast());
			assertNull(shadowOf(phone).getNextStartedActivity());
		}
		// Spaces, the plus sign and the dash are dropped, as the registration screen's phone field
		// then shows.
		type(phone, R.id.phoneNumberEditText, "+44 7700-900123");
		RegisterActivity reg = next(RegisterActivity.class);
		assertEquals("447700900123", text(reg, R.id.registerPhoneNumberEditText));
		// Register stays disabled until the account view is tapped. That tap fills the first name
		// from the signed-in account and locks the phone field.
		assertFalse(reg.findViewById(R.id.registerButton).isEnabled());
		click(reg, R.id.registerFacebookView);
		assertTrue(reg.findViewById(R.id.registerButton).isEnabled());
		assertEquals("Eve", text(reg, R.id.registerFirstNameEditText));
		assertFalse(reg.findViewById(R.id.registerPhoneNumberEditText).isEnabled());
	}

	@Test
	public void unreachableServerThenBackOutOfNumberClearsToken() {
		SimpleFacebook.signInAs("fb-dan", "Dan", "Ode", "dan@example.com");
		// With the server offline, tapping sign-in gives the connection toast and restores the
		// button caption.
		server.setOffline(true);
		open();
		click(login, R.id.fbLoginButton);
		waitFor(() -> toast() != null);
		assertEquals("Please check your internet connection and try again", toast());
		assertEquals("KICK OFF", text(login, R.id.fbLoginButton));

		// Online, a saved token the server doesn't know: resuming gets 404.
		server.setOffline(false);
		Preferences.add(Preferences.FACEBOOK_TOKEN, "fb-dan");
		controller.pause().resume();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		PhoneNumberActivity phone = next(PhoneNumberActivity.class);
		// Login is stopped, as it would be while covered, before the number screen's back-out
		// result reaches it.
		controller.pause().stop();
		// Backing out of the number screen is passed to login, which then clears the saved token.
		phone.onBackPressed();
		result(login, phone);
		assertNull(Preferences.getFacebookToken());
		// With the token gone, restarting and resuming starts no screen.
		controller.restart().resume();
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
