/*
 * Signs the device owner in through Facebook and the app's server, then opens MainActivity after a
 * fixture sync. The Facebook token comes from preferences or from a fresh SimpleFacebook login,
 * and is sent to the server. A 404 from the server starts phone-number registration when the
 * device has no stored owner. A successful login binds or checks the device owner in Preferences,
 * sets the API token on T5RestClient and starts T5Sync. The sync result reaches onSyncComplete
 * only while the activity is registered, between onStart and onStop. isLoggingIn and the button
 * text track one attempt at a time.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Session;
import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.util.OnFacebookLogin;
import com.draleza.t5s.util.Preferences;
import com.draleza.t5s.util.SyncCallback;
import com.draleza.t5s.util.T5Sync;
import com.sromku.simple.fb.SimpleFacebook;

public class LoginActivity extends Activity implements SyncCallback {

	public static final int REGISTRATION = 0;
    /**
     * Custom result codes for the REGISTRATION request; they differ from RESULT_CANCELED (0) and
     * RESULT_OK (-1).
     */
    public static final int REGISTRATION_COMPLETE = 1, REGISTRATION_INCOMPLETE = 2;
	private DBHelper dbHelper;
	private SimpleFacebook simpleFacebook;
	private User user;
	private Preferences prefs;
	private Button loginButton, registerButton;
	private boolean isLoggingIn;

	/** When first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		dbHelper = App.getInstance().getDBHelper();
		loginButton = (Button) findViewById(R.id.fbLoginButton);
		user = App.getInstance().getCurrentUser();
		registerButton = (Button) findViewById(R.id.registerButton);
		// Once an owner id is stored, ownerCheck accepts only that account, so registering another
		// one is hidden.
		if (Preferences.getOwnerUserId() > 0) {
			registerButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		simpleFacebook = SimpleFacebook.getInstance(this);
		// A stored token signs in automatically each time the activity resumes.
		if (Preferences.getFacebookToken() != null) {
			fbLoginClicked(null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		T5Sync.addCallback(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		T5Sync.removeCallback(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// onActivityResult runs before onResume, so simpleFacebook may not have been fetched yet
		// when returning from another activity.
		if (simpleFacebook == null) {
			simpleFacebook = SimpleFacebook.getInstance();
		}
		simpleFacebook.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_CANCELED) {
			loginButton.setText("KICK OFF");
			isLoggingIn = false;
		}
		if (requestCode == REGISTRATION) {
			if (resultCode == REGISTRATION_COMPLETE) {
				registerButton.setVisibility(View.GONE);
				fbLoginClicked(null);
			} else if (resultCode == REGISTRATION_INCOMPLETE) {
			    // The token is cleared so the next onResume does not try the unregistered account
			    // again.
			    Preferences.add(Preferences.FACEBOOK_TOKEN, null);
			    fbLogout();//Logout of Facebook in case the user was already logged in
			}
		}
	}

	private String readField(int resId) {
		EditText et = (EditText) findViewById(resId);
		return et.getText().toString();
	}

	public void registerClicked(View view) {
		App.getInstance().sendEvent(R.string.category_login, R.string.action_clicked, "Registration");
		startActivity(new Intent(this, RegisterActivity.class));
	}

	public void enterNumberClicked(View view) {
		// Unlike registerClicked, this asks for a result, so the phone-number screen's outcome
		// comes back to onActivityResult under REGISTRATION.
		startActivityForResult(new Intent(this, PhoneNumberActivity.class), REGISTRATION);
	}

	public void fbLoginClicked(View view) {
		// Guards against starting a second attempt. Every failure path and onSyncComplete clear
		// the flag again.
		if (!isLoggingIn) {
			isLoggingIn = true;
			loginButton.setText("LOGGING IN...");
			checkIfRegistered(Preferences.getFacebookToken());
		}
	}

	private void checkIfRegistered(final String accessToken) {
		// With no token, a Facebook login runs first and then calls this method again with the
		// session's token.
		if (accessToken == null) {
			simpleFacebook.login(new OnFacebookLogin() {

				@Override
				public void onLogin() {
					checkIfRegistered(simpleFacebook.getSession().getAccessToken());
				}

				@Override
				public void onFail(String reason) {
					isLoggingIn = false;
					loginButton.setText("KICK OFF");
					Toasty.show(LoginActivity.this, reason);
				}

			});
		} else {
		    T5RestClient.fbLogin(accessToken, new ServerResponse() {

		        @Override
		        public void onSuccess(JSON response) {
		            Preferences.add(Preferences.FACEBOOK_TOKEN, accessToken);
		            loggedIn(response);
		        }

		        @Override
		        public void onFailure(int status, JSON errorResponse) {
		            isLoggingIn = false;
		            loginButton.setText("KICK OFF");
		            // A 404 means the server has no account for this Facebook user; any other
		            // positive status is a server error, and 0 or below is treated as no
		            // connection.
		            if (status == 404) {
		                if (Preferences.getOwnerUserId() > 0) {
		                    Toasty.show(
		                            LoginActivity.this,
		                            "Please use account with which you registered your account on this device");
		                    fbLogout();
		                } else {
		                    Intent intent = new Intent(LoginActivity.this, PhoneNumberActivity.class);
		                    // The token is passed on so registration can link the new account to
		                    // this Facebook login.
		                    intent.putExtra("access_token", accessToken);
		                    startActivityForResult(intent, REGISTRATION);
		                }
		            } else if (status > 0) {
		                Toasty.show(LoginActivity.this,
		                        "Oops! Something is wrong with the server. Please try again later.");
		            } else {
		                Toasty.show(LoginActivity.this, "Please check your internet connection and try again");
		            }
		        }
		    });
		}
	}

	private void loggedIn(JSON response) {
		// Falls back to 0 when the response has no id; with no stored owner, ownerCheck still
		// accepts it.
		long userId = response.getLong("id", 0);
		if (ownerCheck(userId)) {
			user = dbHelper.getUser(userId);
			String apiToken = response.getString("api_token");
			// A user not yet in the local database is the first login on this device, so it is
			// saved and recorded as the device owner with its API token.
			if (user == null) {
				user = new User();
				user.loadValues(response);
				dbHelper.saveUser(user);
				Preferences.add(Preferences.OWNER_API_TOKEN, apiToken);
				Preferences.add(Preferences.OWNER_USER_ID, user.getUserId());
			} else {
				user.loadValues(response);
			}
			// Set the api_token for server requests
			T5RestClient.setAuthParam(apiToken);
			dbHelper.updateUser(user);
			App.getInstance().setUser(user);
			loginButton.setText("SYNCING...");
			T5Sync.syncFixtures();
		}
	}

	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * An owner id of 0 or less means no owner yet, so any account passes. For example, owner 42
	 * accepts user 42 but rejects user 7, logs out of Facebook and resets the button.
	 */
	private boolean ownerCheck(long userId) {
		long ownerId = Preferences.getOwnerUserId();
		if (ownerId > 0 && ownerId != userId) {
			Toasty.show(this, "Please use account with which you registered your account on this device");
			fbLogout();
			loginButton.setText("KICK OFF");
			isLoggingIn = false;
			return false;
		} else {
			return true;
		}
	}

	private void fbLogout() {
		Session s = simpleFacebook.getSession();
		if (s != null) {
			s.closeAndClearTokenInformation();
		}
		// Cleared even when there is no session, so onResume will not sign in again with the old
		// token.
		Preferences.add(Preferences.FACEBOOK_TOKEN, null);
	}

	@Override
	public void onSyncComplete(boolean success) {
		Intent intent = new Intent(this, MainActivity.class);
		// Passes on this activity's intent data so MainActivity receives the same URI that opened
		// the login screen.
		intent.setData(getIntent().getData());
		isLoggingIn = false;
		loginButton.setText("KICK OFF");
		// Squads are always reloaded from the local database, and fixtures are loaded from it only
		// when the sync failed.
		user.setSquads(dbHelper.getSquads(user.getUserId()));
		if (!success) {
			user.setFixtures(dbHelper.getFixtures(user.getUserId()));
			Toasty.show(this, "Sync failed");
		}
		startActivity(intent);
		finish();
	}

}
