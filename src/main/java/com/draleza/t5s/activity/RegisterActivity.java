package com.draleza.t5s.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Time;
import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.ui.Titlebar;
import com.draleza.t5s.util.Directory;
import com.draleza.t5s.util.Image;
import com.draleza.t5s.util.OnFacebookLogin;
import com.draleza.t5s.util.Preferences;
import com.draleza.t5s.util.S3;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnProfileListener;

/**
 * This activity provides an interface for users to create a profile on T5s
 * and register their phone number and Facebook profile with the T5s server
 * 
 */
public class RegisterActivity extends Activity implements View.OnClickListener
{
	/** Request code for picking a profile photo from the gallery */
	public static final int REQUEST_PROFILE_PHOTO = 0;
	
	/** The Facebook Access Token retrieved from Facebook's SDK */
	private String accessToken;
	
	/** Reference to the Facebook SimpleFacebook SDK object */
	private SimpleFacebook fb;
	
	/** Facebook profile of the current user */
	private Profile profile;
	
	/** This user's mobile number */
	private String mobileNumber;
	
	/** The register button all views have a reference to */
	private Button regButton;
	
	/** Top level UI element allowing Facebook login */
	private View registerFacebookView;
	
	/** Top level UI element holding all the user input views */
	private View registerView;
	
	/** The image selected by the user */
	private Bitmap profileImage;
	
	/** The View that holds the currently selected image */
	private ImageView profileImageView;
	
	/** The titlebar of the current activity */
	private Titlebar titlebar;
	
	/** Cache this for easy access */
	private DisplayMetrics metrics;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		App.getInstance().sendScreenView("Register");
		// Screen width is kept so a picked photo can be resized to fit it.
		metrics = com.draleza.t5s.util.System.getMetrics(this);
		
		// Retrieve the Facebook access token and phone number
		accessToken = getIntent().getStringExtra("access_token");
		// The number arrives from the launching intent and is shown read-only, so the user cannot
		// change which number is registered.
		mobileNumber = getIntent().getStringExtra(Preferences.DEVICE_NUMBER);
		regButton = (Button) findViewById(R.id.registerButton);
		regButton.setText("Create Profile");
		regButton.setOnClickListener(this);
		
		registerFacebookView = findViewById(R.id.registerFacebookView);
		registerView = findViewById(R.id.registerView);
		
		registerFacebookView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fbLoginClicked();
			}
		});
		
		titlebar = new Titlebar(this, findViewById(R.id.registerTitlebar), "REGISTER", 5, 5);
		
		EditText et = (EditText) findViewById(R.id.registerPhoneNumberEditText);
		// Disabled so the registered number always matches the one passed in.
		et.setEnabled(false);
		et.setText(mobileNumber);
		
		// Allow the user to select a profile image from memory
		profileImageView = (ImageView) findViewById(R.id.registerImageView);
		profileImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				App.getInstance().sendEvent(R.string.category_sign_up, R.string.action_clicked, "Registration Photo");
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				// The result comes back in onActivityResult under REQUEST_PROFILE_PHOTO.
				startActivityForResult(intent, REQUEST_PROFILE_PHOTO);
			}
		});
		
		findViewById(R.id.registerDobTextView).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectDate();
			}
		});
	}
	
	/**
	 * Attempt to retrieve this user's profile
	 */
	private void getProfile()
	{
		fb.getProfile(new OnProfileListener()
		{
			@Override
			public void onComplete(Profile profile)
			{
				// Input views are enabled only once a Facebook profile is loaded.
				toggleView((ViewGroup)registerView, true);
				populateFields(profile);
			}
			
			@Override
			public void onFail(String reason)
			{
				Toasty.show(RegisterActivity.this, reason);
			}
		});
	}
	
	/**
	 * Called when the user clicks 'Connect with Facebook'
	 */
	public void fbLoginClicked()
	{
		App.getInstance().sendEvent(R.string.category_sign_up, R.string.action_clicked, "Facebook Connect");
		fb.login(new OnFacebookLogin()
		{
			@Override
			public void onLogin()
			{
				// The token is stored before fetching the profile, so a later onResume takes the
				// getProfile path instead of disabling the form.
				accessToken = fb.getSession().getAccessToken();
				getProfile();
			}
			@Override
			public void onFail(String reason)
			{
				Toasty.show(RegisterActivity.this, "Login failed");
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The Facebook SDK must see every activity result to finish its login flow; the photo
		// request is then handled separately.
		fb.onActivityResult(this, requestCode, resultCode, intent);
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled pick or another request code leaves the current image unchanged.
		if (resultCode == RESULT_OK && requestCode == REQUEST_PROFILE_PHOTO) {
			String path = Image.getPathFromUri(this, intent.getData());
			profileImage = Image.getResizedImage(this, path, metrics.widthPixels, true);
			profileImageView.setImageBitmap(profileImage);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The SDK instance is bound to this activity again on each resume, because login and
		// profile calls go through it.
		fb = SimpleFacebook.getInstance(this);
		// Without a token the form stays disabled until Facebook login succeeds.
		if (accessToken == null)
		{
			toggleView((ViewGroup)registerView, false);
		}
		else
			getProfile();
	}
	
	/**
	 * Fill fields in User Interface with data retrived from Facebook
	 * @param profile	The Facebook profile to read the names from
	 */
	private void populateFields(Profile profile)
	{
		// Kept so the email can be read from it after registration succeeds.
		this.profile = profile;
		EditText firstNameEt = (EditText)findViewById(R.id.registerFirstNameEditText);
		firstNameEt.setText(profile.getFirstName());
		
		EditText lastNameEt = (EditText)findViewById(R.id.registerLastNameEditText);
		lastNameEt.setText(profile.getLastName());
	}
	
	/**
	 * Present a date picker for the user to select a date
	 */
	public void selectDate()
	{
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				TextView tv = (TextView) findViewById(R.id.registerDobTextView);
				// The date is shown as e.g. "5 Mar 1990", and onClick later sends that displayed
				// text as the date of birth.
				tv.setText(Time.getFormattedTime(Time.getDate(year, monthOfYear, dayOfMonth), 
						Time.dobPattern, 0));
			}
		}, Time.getYear(), Time.getMonth(), Time.getDayOfMonth());
		
		dialog.show();
	}
	
	/**
	 * Called when the register button is clicked. Validates the input fields and if successful
	 * asynchronously registers this user with the T5s server
	 */
	@Override
	public void onClick(View view)
	{
		App.getInstance().sendEvent(R.string.category_sign_up, R.string.action_clicked, "Create Profile Clicked");
		String fname = readField(R.id.registerFirstNameEditText);
		String lname = readField(R.id.registerLastNameEditText);
		// Date of birth is not validated; whatever the label holds is sent.
		String dob = ((TextView) findViewById(R.id.registerDobTextView)).getText().toString();
		String nickname = readField(R.id.registerNickNameEditText);
		
		// Only first and last name are required; nickname and date of birth may be empty.
		if (fname.length() == 0) {
			Toasty.show(this, "Please enter your first name");
		} else if (lname.length() == 0) {
			Toasty.show(this, "Please enter your last name");
		} else {
			Toasty.show(this, "Registering...");
			T5RestClient.register(mobileNumber, "", accessToken, dob, fname, lname, nickname, "", 
					new ServerResponse()
			{
				@Override
				public void onSuccess(JSON response)
				{
					User newUser = new User();
					newUser.loadValues(response);
					// Without a Facebook profile the email is stored as an empty string.
					newUser.setEmail(profile != null ? profile.getEmail() : "");
					// Save user on successful registration
					Preferences.add(Preferences.DEVICE_NUMBER, newUser.getPhoneNumber());
					Preferences.add(Preferences.OWNER_USER_ID, newUser.getUserId());
					Preferences.add(Preferences.OWNER_API_TOKEN, newUser.getApiToken());
					Preferences.add(Preferences.FACEBOOK_TOKEN, accessToken);
					
					// Upload the image with no callback and point the avatar at the local copy
					if (profileImage != null)
					{
						// The timestamp makes each avatar filename distinct, e.g.
						// "42_avatar_1400000000000.jpg" for user 42.
						String filename = newUser.getUserId() + "_avatar_" + System.currentTimeMillis() + ".jpg";
						Image.save(Directory.ROOT.toString(), filename, profileImage);
						S3.getInstance().upload(Directory.ROOT.toString(), filename, "");
						// The avatar points to the local file so it shows without waiting for the
						// upload to finish.
						newUser.setAvatarUri(Directory.ROOT.toString() + filename);
					}
					
					// Save the new user in our local database
					App.getInstance().getDBHelper().saveUser(newUser);
					
					Toasty.show(RegisterActivity.this, "Registeration Successful");
					setResult(LoginActivity.REGISTRATION_COMPLETE);
					finish();
				}
				
				@Override
				public void onFailure(int status, JSON errorResponse)
				{
					// A failure without a body gets a generic message; otherwise the server's
					// "error" field is shown.
					if (errorResponse == null)
						Toasty.show(RegisterActivity.this, "Registration Error. Please try again.");
					else
						Toasty.show(RegisterActivity.this, "Registration Error : " + errorResponse.getString("error"));
				}
			});
		}
	}
	
	/**
	 * Read a field with specified ID from the user interface
	 * @param layoutId	The ID of the EditText which represents this field
	 * @return	The text currently entered into this field
	 */
	private String readField(int layoutId)
	{
		EditText et = (EditText)findViewById(layoutId);
		return et.getText().toString();
	}
	
	/**
	 * Enables or disables all views in the given layout and recolours the register button
	 * @param layout	The layout whose children are toggled
	 * @param enable	Whether the views should be enabled
	 */
	private void toggleView(ViewGroup layout, boolean enable)
	{
		// The button colour marks whether the form is active: red when enabled, grey when
		// disabled.
		if (enable)
			regButton.setBackgroundColor(getResources().getColor(R.color.red));
		else
			regButton.setBackgroundColor(getResources().getColor(R.color.divider_grey));
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View child = layout.getChildAt(i);
			child.setEnabled(enable);
			if (child instanceof ViewGroup)
				toggleView((ViewGroup)child, enable);
		}
	}
}
