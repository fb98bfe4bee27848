package com.draleza.t5s.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.draleza.t5lib.core.User;
import com.draleza.t5s.App;
import com.draleza.t5s.Harness;
import com.draleza.t5s.R;
import com.draleza.t5s.util.Preferences;
import com.sromku.simple.fb.SimpleFacebook;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends Harness {

	private static final String REFUSED = "Please use account with which you registered your account on this device";
	private ActivityController<LoginActivity> controller;
	private LoginActivity login;

	private void open() {
		controller = Robolectric.buildActivity(LoginActivity.class).setup();
		login = controller.get();
	}

	/** The screen stops as it would when left, so T5Sync no longer holds it. */
	@After
	public void close() {
		if (controller != null) {
			controller.pause().stop();
			controller = null;
		}
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
		a.findViewById(id == R.id.phoneNumberEditText ? R.id.phoneNumberDoneButton : R.id.registerButton).performClick();
	}

	private void tap() {
		login.findViewById(R.id.fbLoginButton).performClick();
	}

	@Test
	public void newPlayerRegistersThenKicksOff() throws Exception {
		SimpleFacebook.signInAs("fb-nia", "Nia", "Okafor", "nia@example.com");
		open();
		tap();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		PhoneNumberActivity phone = next(login, PhoneNumberActivity.class);
		type(phone, R.id.phoneNumberEditText, "07700 900123");
		RegisterActivity reg = next(phone, RegisterActivity.class);
		assertEquals("Okafor", text(reg, R.id.registerLastNameEditText));
		type(reg, R.id.registerFirstNameEditText, "");
		assertEquals("Please enter your first name", ShadowToast.getTextOfLatestToast());
		((TextView) reg.findViewById(R.id.registerFirstNameEditText)).setText("Nia");

		reg.findViewById(R.id.registerDobTextView).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 4, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		reg.findViewById(R.id.registerImageView).performClick();
		Intent pick = shadowOf(reg).getNextStartedActivityForResult().intent;
		File photo = new File(reg.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		reg.findViewById(R.id.registerButton).performClick();
		waitFor(reg::isFinishing);

		JSONObject me = (JSONObject) http("POST", "login/facebook", null, "oauth_access_token", "fb-nia");
		long id = me.getLong("id");
		assertEquals("447700900123", me.getString("phone_number"));
		assertTrue(me.toString(), me.getString("date_of_birth").contains("May 1990"));
		assertEquals(id, Preferences.getOwnerUserId());
		assertEquals(me.getString("api_token"), Preferences.getOwnerApiToken());
		assertEquals("fb-nia", Preferences.getFacebookToken());
		User saved = App.getInstance().getDBHelper().getUser(id);
		assertEquals("nia@example.com", saved.getEmail());
		String avatar = new File(saved.getAvatarUri()).getName();
		waitFor(() -> bucketHas(avatar));

		shadowOf(phone).receiveResult(shadowOf(phone).getNextStartedActivityForResult().intent,
				shadowOf(reg).getResultCode(), null);
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
				shadowOf(phone).getResultCode(), null);
		waitFor(login::isFinishing);
		next(login, MainActivity.class);
		assertEquals(id, App.getInstance().getUser_2().getUserId());
	}

	/** A player registered on the server whose Facebook token this phone has saved. */
	private JSONObject returning(String fbToken, String first, String phone) throws Exception {
		JSONObject me = register(fbToken, first, "Berg", phone);
		Preferences.add(Preferences.FACEBOOK_TOKEN, fbToken);
		return me;
	}

	@Test
	public void returningPlayerSignsInSilentlyWithFixtures() throws Exception {
		JSONObject me = returning("fb-ola", "Ola", "447700900200");
		http("POST", "fixtures", me.getString("api_token"), "name", "Friday five",
				"date_start", "2031-01-03T19:00:00", "date_end", "2031-01-03T20:00:00");
		open();
		waitFor(login::isFinishing);
		next(login, MainActivity.class);
		long id = me.getLong("id");
		assertEquals(id, Preferences.getOwnerUserId());
		assertEquals("Friday five", App.getInstance().getUser_2().getFixtures().get(0).getName());
		assertEquals(1, App.getInstance().getDBHelper().getFixtures(id).size());
	}

	@Test
	public void secondAccountIsRefusedAndSignedOut() throws Exception {
		returning("fb-ann", "Ann", "447700900301");
		open();
		waitFor(login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		close();
		register("fb-bob", "Bob", "Bee", "447700900302");
		Preferences.add(Preferences.FACEBOOK_TOKEN, null);
		for (String account : new String[] {"fb-bob", "fb-cat"}) {
			SimpleFacebook.signInAs(account, "Someone", "Else", "else@example.com");
			open();
			assertFalse(login.findViewById(R.id.registerButton).isShown());
			tap();
			waitFor(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
			ShadowToast.reset();
			assertNull(Preferences.getFacebookToken());
			assertNull(SimpleFacebook.getInstance().getSession());
			assertNull(shadowOf(login).getNextStartedActivity());
			assertEquals("KICK OFF", text(login, R.id.fbLoginButton));
			close();
		}
	}

	@Test
	public void phoneNumberRulesThenConnectWithFacebook() {
		SimpleFacebook.signInAs("fb-eve", "Eve", "Ng", "eve@example.com");
		open();
		login.findViewById(R.id.registerButton).performClick();
		PhoneNumberActivity phone = next(login, PhoneNumberActivity.class);
		for (String bad : new String[] {"12345", "08700 9001234", "07700 90012", "447700900123x"}) {
			type(phone, R.id.phoneNumberEditText, bad);
			assertEquals(bad, "Invalid mobile number", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(phone).getNextStartedActivity());
		}
		type(phone, R.id.phoneNumberEditText, "+44 7700-900123");
		RegisterActivity reg = next(phone, RegisterActivity.class);
		assertEquals("447700900123", text(reg, R.id.registerPhoneNumberEditText));
		assertFalse(reg.findViewById(R.id.registerButton).isEnabled());
		reg.findViewById(R.id.registerFacebookView).performClick();
		assertTrue(reg.findViewById(R.id.registerButton).isEnabled());
		assertEquals("Eve", text(reg, R.id.registerFirstNameEditText));
		assertFalse(reg.findViewById(R.id.registerPhoneNumberEditText).isEnabled());
	}

	@Test
	public void unreachableServerThenBackOutOfNumberClearsToken() {
		SimpleFacebook.signInAs("fb-dan", "Dan", "Ode", "dan@example.com");
		server.setOffline(true);
		open();
		tap();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Please check your internet connection and try again", ShadowToast.getTextOfLatestToast());
		assertEquals("KICK OFF", text(login, R.id.fbLoginButton));

		// Online again, with a saved token the server does not know: resuming signs in, gets 404.
		server.setOffline(false);
		Preferences.add(Preferences.FACEBOOK_TOKEN, "fb-dan");
		controller.pause().resume();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		PhoneNumberActivity phone = next(login, PhoneNumberActivity.class);
		controller.pause().stop();
		phone.onBackPressed();
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
				shadowOf(phone).getResultCode(), null);
		assertNull(Preferences.getFacebookToken());
		controller.restart().resume();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("KICK OFF", text(login, R.id.fbLoginButton));
	}

	private static boolean bucketHas(String name) {
		try (java.io.InputStream in = new URL(System.getProperty("t5.bucket") + name).openStream()) {
			return in.readAllBytes().length > 0;
		} catch (Exception e) {
			return false;
		}
	}
}
