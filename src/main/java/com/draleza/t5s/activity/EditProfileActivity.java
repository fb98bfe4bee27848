/*
 * Loads the current user's names, date of birth, avatar and cover photo into a form and lets the
 * user change them. Picked photos are scaled in onActivityResult and kept in fields until the
 * update button is pressed. On update, onClick first saves each new photo to a timestamped file,
 * stores its path and uploads it through S3. It then sends the edited text fields on a copy of the
 * user, and the real user takes the server's values only when the request succeeds.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draleza.t5lib.JSON;
import com.draleza.t5lib.Time;
import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5lib.net.ServerResponse;
import com.draleza.t5lib.net.T5RestClient;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.ui.Titlebar;
import com.draleza.t5s.util.Directory;
import com.draleza.t5s.util.Image;
import com.draleza.t5s.util.S3;

import java.util.Calendar;

public class EditProfileActivity extends Activity implements View.OnClickListener 
{
	public static final int REQUEST_COVER_PHOTO = 1;	
	public static final int REQUEST_PROFILE_PHOTO = 2;
	
	private User user;
	private Titlebar titlebar;
	private DisplayMetrics metrics;
	private TextView dobTextView;

	private DBHelper dbHelper;
	
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText nickNameEditText;
	
	private ImageView coverImageView;
	private ImageView profileImageView;
	
	private Bitmap coverPhoto;
	private Bitmap avatar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		
		App.getInstance().sendScreenView("Edit Profile");
		
		user = App.getInstance().getCurrentUser();
		titlebar = new Titlebar(this, findViewById(R.id.editProfileTitlebar), "Edit Profile", 5, 5);
		metrics = com.draleza.t5s.util.System.getMetrics(this);
		
		dbHelper = App.getInstance().getDBHelper();
		
		Button updateButton = (Button) findViewById(R.id.userDetailsButton);
		updateButton.setText("UPDATE");
		updateButton.setOnClickListener(this);
		
		// The phone number row is hidden on this screen.
		findViewById(R.id.userDetailsPhoneNumberView).setVisibility(View.GONE);
		
		firstNameEditText = (EditText) findViewById(R.id.userDetailsFirstNameEditText);
		lastNameEditText = (EditText) findViewById(R.id.userDetailsLastNameEditText);
		nickNameEditText = (EditText) findViewById(R.id.userDetailsNickNameEditText);		
		
		coverImageView = (ImageView) findViewById(R.id.editProfileBackgroundImageView);
		
		Bitmap coverBitmap = Image.get(user.getCoverPhotoUri());
		coverImageView.setImageBitmap(coverBitmap);
		
		profileImageView = (ImageView) findViewById(R.id.userDetailsImageView);
		
		// The avatar is loaded only when a path is stored, whereas the cover image is requested
		// unconditionally.
		if(user.getAvatarUri().length() > 0)
			profileImageView.setImageBitmap(Image.get(user.getAvatarUri()));
		
		findViewById(R.id.userDetailsEditPicView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PROFILE_PHOTO);
			}
		});		
		
		dobTextView = (TextView) findViewById(R.id.userDetailsDobTextView);
		dobTextView.setText(user.getDob());
		
		firstNameEditText.setText(user.getFirstName());
		lastNameEditText.setText(user.getLastName());
		nickNameEditText.setText(user.getNickName());		
		
		dobTextView.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				selectDate();				
			}
		});
	}
	
	/**
	 * The chosen date is formatted with Time.dobPattern into the date-of-birth view, and onClick
	 * later reads it back as text.
	 */
	public void selectDate()
	{		
		Calendar.getInstance();		
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {			
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				TextView tv = (TextView) findViewById(R.id.userDetailsDobTextView);
				tv.setText(Time.getFormattedTime(Time.getDate(year, monthOfYear, dayOfMonth), Time.dobPattern, 0));
			}
		}, Time.getYear(), Time.getMonth(), Time.getDayOfMonth());
		
		dialog.show();
	}

	@Override
	public void onClick(View v) 
	{
		String firstName = readField(R.id.userDetailsFirstNameEditText);
		String lastName = readField(R.id.userDetailsLastNameEditText);
		String dob = ((TextView)findViewById(R.id.userDetailsDobTextView)).getText().toString();
		String nickName = readField(R.id.userDetailsNickNameEditText);	
		
		// First name is checked before last name; nickname and date of birth may be left empty.
		if(firstName.length() == 0)
			Toasty.show(this, "Please enter your first name");
		else if(lastName.length() == 0)
			Toasty.show(this, "Please enter your last name");
		else
		{
			String dir = Directory.ROOT.toString();
			long userId = user.getUserId();
			
			if(this.avatar != null)
			{
				String oldPic = getFileName(user.getAvatarUri());				
				// The current time in milliseconds gives each upload a new name, so user 42 gets a
				// name that starts with "42_avatar_" followed by that number.
				String fileName = userId + "_avatar_" + System.currentTimeMillis() + ".jpg";
				
				Image.save(dir, fileName, this.avatar);
				
				user.setAvatarUri(Directory.ROOT.toString() + fileName);
				dbHelper.updateUser(user);
				
				// The previous file name, taken from the last path segment, is passed along with
				// the new file.
				S3.getInstance().upload(Directory.ROOT.toString(), fileName, oldPic);
			}
			
			if(this.coverPhoto != null)
			{
				String oldPic = getFileName(user.getCoverPhotoUri());				
				String fileName = userId + "_cover_" + System.currentTimeMillis() + ".jpg";
				
				Image.save(dir, fileName, this.coverPhoto);
				
				user.setCoverPhotoUri(Directory.ROOT.toString() + fileName);
				dbHelper.updateUser(user);
				
				S3.getInstance().upload(Directory.ROOT.toString(), fileName, oldPic);
			}
			
			// Text edits go on a copy so the stored user keeps its old names unless the server
			// accepts the update.
			User tempUser = new User();
			tempUser.loadValues(user.getJSONValues());
			
			tempUser.setFirstName(firstName);
			tempUser.setLastName(lastName);
			tempUser.setNickName(nickName);
			tempUser.setDob(dob);
			
			Toasty.show(this, "Updating user...");
			
			T5RestClient.updateUser(tempUser, new ServerResponse() {
				public void onSuccess(JSON response) 
				{
					Toasty.show(EditProfileActivity.this, "User details updated");
					// The server's response, not the local copy, becomes the user's data before it
					// is written to the database.
					user.loadValues(response);
					
					dbHelper.updateUser(user); //Saves new user data.
					
					EditProfileActivity.this.finish();
				}

				public void onFailure(int statusCode, JSON errorResponse) 
				{
					Toasty.show(EditProfileActivity.this, "Update Error : " + errorResponse.getString("error"));
				}
			});
		}
	}
	
	private String readField(int id)
	{
		EditText et = (EditText) findViewById(id);
		return et.getText().toString();
	}
	
	public void selectCoverPicClicked(View view)
	{		
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_COVER_PHOTO);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {	    	
    	// Any result but RESULT_CANCELED is treated as a pick.
    	if(resultCode != RESULT_CANCELED)
    	{  
    		String filePath = Image.getPathFromUri(this, data.getData());    		    		
    		
    		if(requestCode == REQUEST_COVER_PHOTO)
    		{    			
    			coverPhoto = Image.getResizedImage(this, filePath, metrics.widthPixels, false);
    			coverImageView.setImageBitmap(coverPhoto);    				
    		}
    		else if(requestCode == REQUEST_PROFILE_PHOTO)
    		{ 
    			// The avatar is scaled to 200 density-independent pixels, so a density of 2.0
    			// gives 400 pixels; the cover uses the full screen width.
    			int width = (int) (200 * metrics.density);
        		avatar = Image.getResizedImage(this, filePath, width, true);
        		
        		profileImageView.setBackgroundResource(R.drawable.circular_imageview_100);
        		profileImageView.setImageBitmap(avatar);
    		}
    	}
    } 
	
	/**
	 * Returns the last segment of a slash-separated path.
	 */
	private String getFileName(String fileName)
	{
		// A path with no slash comes back whole.
		String [] split = fileName.split("/");
		return split[split.length - 1];
	}
}
