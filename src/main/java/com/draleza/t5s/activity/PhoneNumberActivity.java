/*
 * Collects a UK mobile number, normalises it to the 447 form and, if it passes the checks, opens
 * RegisterActivity with the number and any access token received. RegisterActivity's result code
 * is then passed back to this screen's caller, and Back reports the registration as incomplete.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.draleza.t5lib.Toasty;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.ui.Titlebar;
import com.draleza.t5s.util.Preferences;

public class PhoneNumberActivity extends Activity {

	private Titlebar titlebar;
	private String accessToken;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phonenumber);

		titlebar = new Titlebar(
		                this,
		                findViewById(R.id.phoneNumberTitlebar),
		                "Mobile Number",
		                5,
		                5
		);

		// May be null; it is forwarded to RegisterActivity only when present.
		accessToken = getIntent().getStringExtra("access_token");
	}

	public void onActivityResult(int reqCode, int resCode, Intent data) {
		switch (reqCode) {
			// After RegisterActivity returns, this screen passes its result code on to its caller
			// and closes.
			case 1:
				// Request code 1 matches the startActivityForResult call in doneClicked.
				setResult(resCode);
				finish();
			break;

			default:
			break;
		}
	}

	public void doneClicked(View view) {
		EditText et = (EditText) findViewById(R.id.phoneNumberEditText);
		String number = formatNumber(et.getText().toString());

		if (!checkNumber(number)) {
			Toasty.show(this, "Invalid mobile number");
		}
		else {
			App.getInstance().sendEvent(R.string.category_phone_number, R.string.action_clicked, "Phone number entered");

			Intent intent = new Intent(this, RegisterActivity.class);
			intent.putExtra(Preferences.DEVICE_NUMBER, number);

			if (accessToken != null) {
				intent.putExtra("access_token", accessToken);
			}

			startActivityForResult(intent, 1);
		}
	}

	private String formatNumber(String number) {
		String newNumber;

		/*
		 * Strips '+', '-' and spaces, and turns a leading "07" into "447"
		 */
		newNumber = number.replace('+', ' ').trim().replaceAll("-", "").replaceAll(" ", "");

		// Worked example: "+44 7700-900123" becomes "447700900123", and "07700 900123" becomes
		// "07700900123" and then "447700900123".
		if (newNumber.startsWith("07")) {
			newNumber = "44" + newNumber.substring(1);
		}

		return newNumber;
	}

	private boolean checkNumber(final String phoneNumber) {
		 boolean ret = true;
		 
		 // Only the length, exactly 12, and the "447" prefix are checked, so both examples above
		 // pass.
		 if(phoneNumber == null || phoneNumber.length() != 12 || !phoneNumber.startsWith("447")) {
			 ret = false;
		 }
		 
		 return ret;
	}

	public void onBackPressed() {
		// The user backed out without entering a number.
		setResult(LoginActivity.REGISTRATION_INCOMPLETE);
		finish();
	}
}
