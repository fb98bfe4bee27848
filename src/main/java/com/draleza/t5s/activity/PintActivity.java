package com.draleza.t5s.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.draleza.t5lib.Toasty;
import com.draleza.t5lib.core.Contact;
import com.draleza.t5lib.core.Squad;
import com.draleza.t5lib.core.SquadContact;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.adapter.PintAdapter;
import com.draleza.t5s.ui.Titlebar;
import com.draleza.t5s.util.Sms;
import com.draleza.t5s.util.SmsSentListener;

import java.util.ArrayList;

/**
 * This activity allows user to invite their friends via SMS
 * 
 */
public class PintActivity extends Activity
{
	/** Reference to the database helper */
	private DBHelper dbHelper;
	
	/** Adapter used to populate the selectable list of contacts */
	private PintAdapter inviteAdapter;
	
	/** The button that, when clicked, sends invites */
	private Button inviteButton;
	
	/** The titlebar of the current activity */
	private Titlebar titlebar;
	
	/** The list of currently selected contacts */
	private ArrayList<SquadContact> selectedContacts;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pint);
		App.getInstance().sendScreenView("Pint Invite");
		
		dbHelper = App.getInstance().getDBHelper();
		
		inviteButton = (Button) findViewById(R.id.pintInviteButton);
		titlebar = new Titlebar(this, findViewById(R.id.pintInviteTitlebar),
				"Invite Your Mates", 5, 5);
		
		// Create a list of SquadContacts from the local address book
		// A copy of the user's squads, so the "Contacts" squad never reaches the Squads tab. It is
		// only appended when the last squad is not already named "Contacts" (case-insensitive).
		ArrayList<Squad> squads = new ArrayList<Squad>(App.getInstance().getCurrentUser().getSquads());
		if (squads.size() == 0 || !squads.get(squads.size()-1).getName().equalsIgnoreCase("contacts"))
		{
			Squad everyone = new Squad();
			// Every address book entry becomes a SquadContact in one catch-all group; an empty
			// address book still yields an empty "Contacts" group.
			ArrayList<Contact> contacts = new ArrayList<Contact>(dbHelper.getAddressBook().values());
			ArrayList<SquadContact> sqc = new ArrayList<SquadContact>(contacts.size());
			for (int i = 0; i < contacts.size(); i++) {
				sqc.add(contacts.get(i).toSquadContact());
			}
			everyone.setContacts(sqc);
			everyone.setName("Contacts");
			squads.add(everyone);
		}
		
		// Pass squads into adapter, used to display the contacts in ExpandableListView
		inviteAdapter = new PintAdapter(this, squads);
		ExpandableListView elv = (ExpandableListView) findViewById(R.id.pintExpandableListView);
		elv.setAdapter(inviteAdapter);
		elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id)
			{
				// Returning the expandGroup result tells the list whether the click was handled; a
				// group that is already open is left to the list, which collapses it.
				return parent.expandGroup(groupPosition, true);
			}
		});
	}
	
	/**
	 * When clicked, invites the selected contacts via an SMS.
	 */
	public void inviteButtonClicked(View view)
	{
		App.getInstance().sendEvent(R.string.category_pint, R.string.action_clicked, "Send Invites Clicked");
		selectedContacts = inviteAdapter.getSelectedContacts();
		// With nothing selected no SMS is attempted and the user is only told so.
		if (selectedContacts.size() != 0)
		{
			ArrayList<String> numbers = new ArrayList<String>();
			for (SquadContact sc:selectedContacts)
			{
				numbers.add(sc.getPhoneNumber());
				Log.wtf("Sending", sc.getPhoneNumber());
			}
			Sms sms = Sms.getInstance();
			sms.send(this, "Pint?", numbers, new SmsSentListener()
			{
				@Override
				public void onSmsSent(ArrayList<String> failedNumbers)
				{
					// The screen only closes when every number was sent; on partial failure it
					// stays open so the failed invites can be retried.
					if (failedNumbers.size() == 0)
					{
						Toasty.show(PintActivity.this, "Invites sent");
						finish();
					}
					else
					{
						Toasty.show(PintActivity.this, "Failed to send " + failedNumbers.size() + " invite" + 
								(failedNumbers.size() > 1 ? "s" : ""));
					}
					for (int i = 0; i < failedNumbers.size(); i++) {
						Log.wtf("Number", failedNumbers.get(i));
					}
					// Contacts whose numbers went through are dropped from the selection, leaving
					// only failed ones. The index steps back after each removal because the next
					// element shifts into the current slot; e.g. removing index 2 of 5 moves the
					// old index 3 to 2.
					for (int i = 0; i < selectedContacts.size(); i++) {
						SquadContact sc = selectedContacts.get(i);
						if (!failedNumbers.contains(sc.getPhoneNumber())) {
							selectedContacts.remove(sc);
							i--;
						}
					}
					// Redraws the list so the narrowed selection is visible.
					inviteAdapter.notifyDataSetChanged();
				}
			});
		}
		else
			Toasty.show(this, "No contacts selected");
	}
}
