package com.draleza.t5s.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.draleza.t5lib.core.AddressBook;
import com.draleza.t5lib.core.AddressBookCallback;
import com.draleza.t5lib.core.Contact;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.util.Preferences;

import java.util.HashMap;

/**
 * This activity is the first to run when the user launches the app. It displays
 * a launch screen whilst setting up essential components and syncing the phone's
 * address book with the local database, then proceeds to LoginActivity
 */
public class SplashActivity extends Activity implements AddressBookCallback
{
	/**
	 * Preference key recording that the first full address book save has happened.
	 */
	private static final String PREF_SAVED_CONTACTS = "savedcontacts";
	/** Reference to the SQLite database helper */
	private DBHelper dbHelper;
	/** Whether this user has saved contacts to the database */
	private boolean hasSavedContacts;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Set up some essential components
		com.draleza.t5s.util.System.setup(this);
		
		// Read before fetching contacts so the callback knows whether to do a full save or a
		// merge.
		hasSavedContacts = Preferences.getBoolean(PREF_SAVED_CONTACTS);
		dbHelper = App.getInstance().getDBHelper();
		
		// this callback will launch the login activity once the address book
		// is synced with the database
		AddressBook.getInstance().fetchContacts(this, this);
	}
	
	@Override
	public void addressBookLoaded(HashMap<String, Contact> addressBook)
	{
		// The first run saves the whole address book at once; later runs merge changes into the
		// stored copy.
		if (hasSavedContacts)
		updateLocalContacts(addressBook);
	else
	{
		dbHelper.saveAddressBook(addressBook);
		Preferences.add(PREF_SAVED_CONTACTS, true);
	}
		
		// Login is started only after the database is in step with the phone.
		launchLoginActivity();
	}
	
	/**
	 * Merges the phone's contacts into the database: known contacts are updated with their stored
	 * row id, new ones are saved, and stored contacts no longer on the phone are removed.
	 */
	private void updateLocalContacts(HashMap<String, Contact> addressBook)
	{
		HashMap<String, Contact> localContacts = dbHelper.getAddressBook();
		for (String key : addressBook.keySet())
		{
			Contact contact = addressBook.get(key);
			if (localContacts.containsKey(contact.getContactId()))
			{
				Contact localContact = localContacts.get(key);
				contact.setDbId(localContact.getDbId());
				// Every known contact is rewritten without checking for changes.
				dbHelper.updateContact(contact); // no need to check if anything has changed
				// we could do compare the hash codes if needed
			}
			else
			{
				// New contacts are also added to the local map, and the phone's address book
				// contains them, so they survive the removal pass below.
				localContacts.put(contact.getContactId(), contact);
				dbHelper.saveContact(contact);
			}
		}
		
		for (String key : localContacts.keySet())
		{
			Contact contact = localContacts.get(key);
			// A stored contact missing from the phone's address book is deleted from the database.
			if (!addressBook.containsKey(contact.getContactId()))
			{
				dbHelper.removeContact(contact);
				Log.wtf("Removing", contact.getDisplayName());
			}
		}
	}
	
	/**
	 * Displays the app logo for 1.5 seconds then proceeds to LoginActivity.
	 */
	private void launchLoginActivity()
	{
		// Run on the main thread after a delay
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Pass on any data URI this activity was launched with
				Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
				// The launch data URI is passed on so LoginActivity can act on the link that
				// opened the app.
				intent.setData(getIntent().getData());
				startActivity(intent);
				// Finishing removes the splash screen from the back stack.
				finish();
			}
		}, 1500);
	}
}
