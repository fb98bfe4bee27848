/*
 * Runs the main screen: a five-tab bar over one fragment container, plus server and push-messaging
 * setup at creation. onCreate starts two asynchronous server calls. One checks this user's device
 * record against the push registration id kept in private preferences, then registers, pushes or
 * updates the token as needed. The other matches contact phone numbers against server users and
 * saves the results locally. A broadcast receiver shows incoming messages and refetches the named
 * fixture. As the S3 upload callback, it writes a new avatar or cover URL to the server and then
 * to the local user. The static reference to the newest instance is reachable through getInstance.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.Fixture;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.fragment.FixtureFragment;
import com.draleza.t5s.fragment.HomeFragment;
import com.draleza.t5s.fragment.PintFragment;
import com.draleza.t5s.fragment.SquadsFragment;
import com.draleza.t5s.fragment.VideosFragment;
import com.draleza.t5s.ui.Tab;
import com.draleza.t5s.ui.TabGroup;
import com.draleza.t5s.util.Directory;
import com.draleza.t5s.util.Image;
import com.draleza.t5s.util.S3;
import com.draleza.t5s.util.S3Callback;
import com.draleza.t5s.util.T5Sync;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends Activity implements S3Callback {

	/**
	 * Holds the five tabs; its current tab id decides whether tabClicked swaps the fragment.
	 */
	private TabGroup tabs;

	private DBHelper dbHelper;
	private User user;

	private GoogleCloudMessaging gcm;

	/**
	 * Set either from preferences in registerDevice or by the background registration task, which
	 * writes it from a worker thread.
	 */
	private String regId;

	private SharedPreferences prefs;
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Stored beside the registration id so getRegistrationId can drop an id saved under a
	 * different app version.
	 */
	private static final String PROPERTY_APP_VERSION = "appversion";

	private static final String PROPERTY_REG_ID = "gcmregkey";

	private static final String PROPERTY_APP_DEVICE_REGISTERED = "deviceregistered";

	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Points at the most recently created instance; getInstance returns it and finalize compares
	 * against it.
	 */
	private static MainActivity mainActivity;
	private boolean receiverRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mainActivity = this;
		S3.setup(this);
		com.draleza.t5s.util.System.setup(this);

		prefs = getGCMPreferences(this);

		dbHelper = App.getInstance().getDBHelper();
		// The current user must be non-null here: checkDevice and the log line below read its id
		// straight away.
		user = App.getInstance().getCurrentUser();

		// Both calls only start requests; their replies arrive later through the ServerResponse
		// callbacks.
		checkDevice();
		uploadAddresses();

		tabs = new TabGroup();

		tabs.add(getTab(R.id.homeTab, R.drawable.ic_home, R.drawable.ic_home_red));
		tabs.add(getTab(R.id.squadsTab, R.drawable.ic_squads, R.drawable.ic_squads_red));
		tabs.add(getTab(R.id.pintTab, R.drawable.ic_pint, R.drawable.ic_pint_red));
		tabs.add(getTab(
		                R.id.fixturesTab,
		                R.drawable.ic_football,
		                R.drawable.ic_football_red
		));
		tabs.add(getTab(R.id.videosTab, R.drawable.ic_videos, R.drawable.ic_videos_red));

		// The home tab is marked selected here, matching the HomeFragment added below.
		tabs.select(R.id.homeTab);

		Log.wtf("Userid", user.getUserId() + "");

		// Uses add rather than replace, which is fine only because the container is empty at
		// creation; later switches go through replaceFragment.
		selectTab(new HomeFragment());
	}

	public static MainActivity getInstance() {
		return mainActivity;
	}

	public void onResume() {
		super.onResume();

		// Deep link handling. The last path segment is the fixture id, so ".../fixture/42" opens
		// fixture 42. A segment that is not a number is taken as no fixture.
		Uri uri = getIntent().getData();
		if (uri != null) {
			String str = uri.toString();
			// String.split drops trailing empty strings, so ".../fixture/42/" still ends in "42".
			// When parsing fails, fixtureId stays 0.
			String[] sa = str.split("/");

			// Clearing the data means a later onResume with the same intent does not open the
			// fixture again.
			getIntent().setData(null);

			long fixtureId = 0;
			try {
				fixtureId = Long.parseLong(sa[sa.length - 1].trim());
			}
			catch (NumberFormatException e) {
			}
			Fixture fixture = user.getFixtureWithId(fixtureId);

			if (fixture == null) {
				Toasty.show(this, "You are not part of this fixture");
			}
			else {
				Intent i = new Intent(this, ViewFixtureActivity.class);
				i.putExtra("fixtureId", fixtureId);

				startActivity(i);
			}
		}
	}

	public void onStart() {
		super.onStart();

		// Registered at the first onStart and unregistered in onDestroy, so a later onStart/onStop
		// cycle does not register it again.
		if (!receiverRegistered) {
			registerReceiver(broadcastReceiver, new IntentFilter("T5s"));
			receiverRegistered = true;
		}
	}

	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(broadcastReceiver);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			// The id defaults to 0, so a broadcast carrying only a message shows the toast and
			// fetches nothing.
			long fixtureId = intent.getLongExtra("fixtureId", 0);
			String msg = intent.getStringExtra("message");

			if (msg != null) {
				Toasty.show(MainActivity.this, msg);
			}

			if (fixtureId > 0) {
				T5Sync.fetchFixture(MainActivity.this, fixtureId);
			}
		}
	};

	private void uploadAddresses() {
		// Sends every stored phone number in one request; each returned user refreshes its contact
		// details.
		ArrayList<String> numbers = dbHelper.getPhoneNumbers();
		T5RestClient.getUsersByNumber(numbers, new ServerResponse() {

			public void onSuccess(JSON json) {
				for (int i = 0; i < json.length(); i++) {
					JSON j = json.getJSONObject(i);

					User u = new User();
					u.loadValues(j);

					dbHelper.updateContactDetails(u);

					// The current user's own entry only refreshes contact details. Other users are
					// updated by id, or inserted when no row was updated.
					if (user.getUserId() != u.getUserId()) {
						if (!dbHelper.updateUserByUserId(u)) {
							dbHelper.saveUser(u);
						}
					}
				}
			}

			// A failed lookup is ignored; the next onCreate sends the numbers again.
			public void onFailure(int statusCode, JSON errorResponse) {
			}
		});
	}

	private void checkDevice() {
		T5RestClient.getDevice(user.getUserId(), new ServerResponse() {

			@Override
			public void onSuccess(JSON response) {
				// Cases: no usable stored id means a new push registration; a stored id with an
				// empty server array is pushed as a new device; a stored id whose token differs
				// from the server's is updated by device id. A matching token needs nothing.
				String gcm = getRegistrationId(MainActivity.this);

				if (gcm.isEmpty()) {
					registerDevice();
				}
				else if (response.length() == 0 && !gcm.isEmpty()) {
					pushDevice(gcm);
				}
				else if (!gcm.isEmpty()) {
					// The token and the id are both read from the first array element.
					if (response.getJSONObject(0).getString("token").compareTo(gcm) != 0) {
						// The device id defaults to 0 when the server record has no "id".
						updateDevice(response.getJSONObject(0).getLong("id", 0), gcm);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, JSON errorResponse) {
			}
		});
	}

	private void updateDevice(long deviceId, String gcm) {
		// The update body carries only the new token.
		JSON json = new JSON(new JSONObject());
		json.putString("token", gcm);

		T5RestClient.updateDevice(deviceId, json, new ServerResponse() {

			@Override
			public void onSuccess(JSON response) {
				Log.wtf("Device GCM ID", "Updated");
			}

			@Override
			public void onFailure(int statusCode, JSON errorResponse) {
				Log.wtf("Device GCM ID", "Update Failed");
			}
		});
	}

	private void registerDevice() {
		// checkPlayServices returns true only on SUCCESS; otherwise it shows a resolution dialog
		// or finishes this screen.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regId = getRegistrationId(this);

			// The id is read again, and background registration runs only while none is stored.
			if (regId.isEmpty()) {
				registerInBackground();
			}
		}
		else {
			Toasty.show(this, "To receive notifications, please install Google Play Services");
		}
	}

	private Tab getTab(int id, int activeResId, int inactiveResId) {
		// The tab's root is the view group with the given id; the two drawables are passed in the
		// order given.
		return new Tab((ViewGroup) findViewById(id), activeResId, inactiveResId);
	}

	private void selectTab(Fragment fragment) {
		getFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
	}

	public void replaceFragment(Fragment fragment, String fragId) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.fragmentContainer, fragment);

		// A null fragId keeps the swap off the back stack, as tabClicked does.
		if (fragId != null) {
			ft.addToBackStack(fragId);
		}

		ft.commit();
	}

	public void tabClicked(View v) {
		int tabId = v.getId();
		int prevId = tabs.getCurrentTabId();

		// Tapping the tab already selected, or any tab while no tab is current (-1), changes
		// nothing.
		if (tabId != prevId && prevId != -1) {

			Fragment fragment = null;
			switch (v.getId()) {
				case R.id.homeTab:
					fragment = new HomeFragment();
				break;

				case R.id.squadsTab:
					fragment = new SquadsFragment();
				break;

				case R.id.fixturesTab:
					fragment = new FixtureFragment();
				break;

				case R.id.videosTab:
					fragment = new VideosFragment();
				break;

				case R.id.pintTab:
					fragment = new PintFragment();
				break;
			}

			tabs.select(tabId);
			replaceFragment(fragment, null);
		}
	}

	/**
	 * Leaves out super, so Back neither finishes this screen nor pops fragment transactions.
	 */
	public void onBackPressed() {

	}

	private boolean checkPlayServices() {
		boolean playServicesAvailable = false;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(
				                resultCode,
				                this,
				                PLAY_SERVICES_RESOLUTION_REQUEST
				).show();
			}
			else {
				Log.wtf("Google Play Services", "This device is not supported.");
				// On a device that cannot get Play Services, the main screen closes.
				finish();
			}
		}
		else {
			playServicesAvailable = true;
		}

		return playServicesAvailable;
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {

			// Runs on a worker thread because gcm.register blocks on the network.
			protected String doInBackground(Void... params) {
				String msg = null;

				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
					}

					regId = gcm.register(SENDER_ID);
					msg = regId;

					// The id is saved with the current version code before the result is handed to
					// onPostExecute.
					storeRegistrationId(MainActivity.this, regId);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					// An IOException becomes a message with this prefix, which onPostExecute
					// checks for.
					msg = "Error :" + ex.getMessage();
				}

				return msg;
			}

			protected void onPostExecute(String msg) {
				// On IOException, msg holds the "Error :" text, and no device is registered.
				if (!msg.startsWith("Error :")) {
					pushDevice(msg);
				}
			}

		}.execute((Void) null, (Void) null, (Void) null);
	}

	private void pushDevice(String token) {
		T5RestClient.registerDevice(MainActivity.this, token, new ServerResponse() {

			@Override
			public void onSuccess(JSON response) {
				Log.wtf("Device Registered", response.getObject().toString());
			}

			@Override
			public void onFailure(int statusCode, JSON errorResponse) {
				Log.wtf("Device Not Registered", "FAIL + " + statusCode);
			}
		});
	}

	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// The default of "" makes a missing entry take the "not found" branch.
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");

		if (registrationId.isEmpty()) {
			Log.i("Boo", "Registration not found.");

			registrationId = "";
		}
		else {
			// Integer.MIN_VALUE as the default means an id saved without a version counts as
			// stale. For example, an id saved at versionCode 3 read under versionCode 4 yields "",
			// which triggers a new registration.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);

			if (registeredVersion != currentVersion) {
				Log.i("App Changed", "App version changed.");

				registrationId = "";
			}
		}

		return registrationId;
	}

	private SharedPreferences getGCMPreferences(Context context) {
		// Always opens this activity's own preferences file, named after the class's simple name;
		// the context argument does not change which file is used.
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
			                context.getPackageName(),
			                0
			);

			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			// The app's own package is expected to be found, so a lookup failure becomes an
			// unchecked exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);

		Log.i("App", "Saving regId on app version " + appVersion);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable here because this runs on the
		// background task's thread.
		editor.commit();
	}

	/**
	 * Callback from S3 after an upload, with the new file name and the one it replaces.
	 */
	public void s3UploadStatus(final String newFileName, final String oldFileName, boolean success) {
		if (success) {
			updateUserImages(newFileName, oldFileName);
		}
		else {
			Toasty.show(this, "Could not upload image. Please check your internet conneciton.");
		}
	}

	private void updateUserImages(final String newFileName, final String oldFileName) {
		// The public URL is the bucket prefix followed by the new file name.
		String url = S3.BUCKET + newFileName;

		User tempUser = new User();
		// A copy is changed and sent, so the current user is altered only after the server accepts
		// it.
		tempUser.loadValues(user.getJSONValues());

		// A file name containing "avatar" sets the avatar; any other name sets the cover photo.
		if (newFileName.contains("avatar")) {
			tempUser.setAvatarUrl(url);
		}
		else {
			tempUser.setCoverPhotoUrl(url);
		}

		T5RestClient.updateUser(tempUser, new ServerResponse() {

			public void onSuccess(JSON response) {
				String root = Directory.ROOT.toString();

				// An empty old name means there is no earlier local image to delete.
				if (oldFileName.length() > 0) {
					Image.remove(root + oldFileName);
				}

				// The server's reply, not the local copy, becomes the stored user.
				user.loadValues(response);
				dbHelper.updateUser(user);
			}

			public void onFailure(int statusCode, JSON errorResponse) {
				Toasty.show(MainActivity.this, "Could not update your picture. Please try again.");
			}
		});
	}

	public void finalize() throws Throwable {
		DBHelper dbHelper = App.getInstance().getDBHelper();
		// The app-wide helper is closed only when no newer main screen is using it.
		if (mainActivity == this) {
			dbHelper.close();
		}

		super.finalize();
	}
}
