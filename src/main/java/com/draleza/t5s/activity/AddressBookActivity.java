/*
 * Shows contacts from the database helper's address book as a list sorted by display name, which
 * the search field narrows as the user types. The titlebar's right button hands the adapter's
 * selected contacts to the shared AddressBook singleton and finishes with RESULT_OK, so the caller
 * reads the choice from that singleton rather than from a result intent.
 */
package com.draleza.t5s.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.draleza.t5lib.core.AddressBook;
import com.draleza.t5lib.core.Contact;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.adapter.AddressBookAdapter;
import com.draleza.t5s.ui.Titlebar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AddressBookActivity extends Activity {

	private AddressBookAdapter adapter;
	private ListView addressBookListView;

	private Titlebar titlebar;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_book);
		App.getInstance().sendScreenView("Address Book");

		titlebar = new Titlebar(this, findViewById(R.id.addressBookTitlebar), "Contacts", 
				5, 2);

		titlebar.setRightText("Done");
		titlebar.setRightClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The selection must be stored before finish(); the result carries only RESULT_OK
				// and no data.
				AddressBook.getInstance().setSelectedContacts(adapter.getSelectedContacts());
				setResult(RESULT_OK);
				finish();
			}});

		addressBookListView = (ListView) findViewById(R.id.addressBookListView);
		// The map's values are copied into a list so they can be sorted.
		ArrayList<Contact> contacts = new ArrayList<Contact>(App.getInstance().getDBHelper().getAddressBook().values());

		Collections.sort(contacts, new Comparator<Contact>() {
			public int compare(Contact one, Contact other) {
				// String.compareTo is case-sensitive, so "Zoe" sorts before "adam".
				return one.getDisplayName().compareTo(other.getDisplayName());
			}});
		adapter = new AddressBookAdapter(this, contacts);
		addressBookListView.setAdapter(adapter);

		EditText et = (EditText) findViewById(R.id.addressBookSearchEditText);
		et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change refilters with the whole current text, not just the typed
				// characters.
				adapter.getFilter().filter(s);
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			public void afterTextChanged(Editable s) {}});
	}
}
