/*
 * Backs a checkable contact list with three lists: every contact, the name-filtered view that
 * getCount, getItem, getItemId and getView all read from, and the checked contacts, which survive
 * refiltering. Each row shows the display name, then the nickname or phone number, and loads an
 * avatar only when the stored user record has a non-empty URL. NameFilter builds a prefix-matched
 * list, and publishResults swaps it in and refreshes the list. A row's checkbox click adds or
 * removes its contact in selectedContacts, and callers read that list through getSelectedContacts.
 */
package com.draleza.t5s.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draleza.t5lib.core.Contact;
import com.draleza.t5lib.core.User;
import com.draleza.t5lib.db.DBHelper;
import com.draleza.t5s.App;
import com.draleza.t5s.R;
import com.draleza.t5s.ui.ImageViewHolder;
import com.draleza.t5s.util.CircularImageView;
import com.draleza.t5s.util.ImageLoader;

import java.util.ArrayList;

public class AddressBookAdapter extends BaseAdapter {

	// stores all the contacts
	private ArrayList<Contact> contacts;
	// stores a filtered selection of all the contacts
	private ArrayList<Contact> filteredContacts;
	// stores the checked contacts; kept across filter changes
	private ArrayList<Contact> selectedContacts;

	private Context context;
	private ImageLoader imageLoader;
	private NameFilter nameFilter;
	private int grey;

	private DBHelper dbHelper;

	public AddressBookAdapter(Context context, ArrayList<Contact> contacts) {
		this.contacts = contacts;
		// Starts as the very same list object as contacts, so every contact shows until a filter
		// runs.
		this.filteredContacts = contacts;
		this.context = context;
		selectedContacts = new ArrayList<Contact>();
		dbHelper = App.getInstance().getDBHelper();
		imageLoader = new ImageLoader(context);
		grey = context.getResources().getColor(R.color.dark_grey);
	}

	@Override
	public int getCount() {
		return filteredContacts.size();
	}

	@Override
	public Object getItem(int index) {
		return filteredContacts.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Row ids are the contacts' database ids, so an id stays tied to its contact whatever the
		// filtered position.
		return filteredContacts.get(index).getDbId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageViewHolder imageHolder = null;
		View vi = convertView;
		Contact contact;
		if (vi == null) {
			vi = View.inflate(context, R.layout.address_book_listview_item,
					null);
		} else {
			// A recycled row already carries the ImageViewHolder attached on its first bind; a
			// freshly inflated row has none, and one is made below.
			imageHolder = (ImageViewHolder) vi.getTag();
		}

		contact = filteredContacts.get(position);

		TextView contactName = (TextView) vi
				.findViewById(R.id.contactNameTextView);
		contactName.setText(contact.getDisplayName());
		TextView contactNumber = (TextView) vi
				.findViewById(R.id.contactNumberTextView);
		String nickname = contact.getNickname();
		// A non-empty nickname wins over the phone number, e.g. nickname "" shows the number;
		// getNickname must not return null, since length() is called on it.
		contactNumber
				.setText(nickname.length() > 0 ? nickname : contact.getPhoneNumber());

		ImageView contactImageView = (ImageView) vi
				.findViewById(R.id.contactImageView);
		// Reset to the placeholder first so a recycled row never keeps the previous contact's
		// avatar while loading or when this contact has none.
		contactImageView.setImageResource(R.drawable.empty_pic);
		((CircularImageView) contactImageView).setBorderWidth(1);
		((CircularImageView) contactImageView).setBorderColor(grey);

		User user = dbHelper.getUser(contact.getUserId());

		// recycle image holder object
		if (imageHolder == null) {
			imageHolder = new ImageViewHolder(contactImageView,
					R.drawable.empty_pic2, 0, 0);
			vi.setTag(imageHolder);
		}
		// only request image if we have a User instance for this contact
		if (user != null) {
			String imageUrl = user.getAvatarUrl();
			if (imageUrl != null && imageUrl.length() > 0) {
				imageLoader.DisplayImage(imageUrl, imageHolder);
			}
		}
		CheckBox selectionBox = (CheckBox) vi
				.findViewById(R.id.contactSelectionCheckbox);
		// The position goes in the tag so the click handler can look the contact up in
		// filteredContacts when the click happens.
		selectionBox.setTag(Integer.valueOf(position));
		// Checked state is rebuilt from selectedContacts on each bind, so recycled and refiltered
		// rows stay right; contains compares with Contact.equals.
		selectionBox.setChecked(selectedContacts.contains(contact));
		selectionBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox chkBox = (CheckBox) v;
				Contact contact = filteredContacts
						.get((Integer) chkBox.getTag());
				if (chkBox.isChecked()) {
					selectedContacts.add(contact);
				} else {
					// ArrayList.remove drops only the first element equal to this contact.
					selectedContacts.remove(contact);
				}
			}
		});

		return vi;
	}

	/**
	 * One NameFilter is created lazily and reused for every later call.
	 */
	public Filter getFilter() {
		if(nameFilter == null){
			nameFilter = new NameFilter();
		}
		return nameFilter;
	}

	private class NameFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			// Built here, off the UI thread; publishResults puts it in filteredContacts on the UI
			// thread and notifies the list.
			ArrayList<Contact> filtered = new ArrayList<Contact>();

			String filterString = constraint != null ? constraint.toString()
					: null;
			filterString = filterString != null ? filterString.toLowerCase()
					: null;
			// if we have a string to filter
			if (filterString != null && filterString.length() > 0) {
				// Case-insensitive prefix match on the display name: "jo" keeps "John Smith" but
				// not "Mary Jones".
				for (Contact contact : contacts) {
					if (contact.getDisplayName().toLowerCase()
							.startsWith(filterString)) {
						filtered.add(contact);
					}
				}
			} else {// no string to filter, just use all contacts
				// A null or empty constraint yields the contacts list itself rather than a copy.
				filtered = contacts;
			}
			// update result values and return FilterResults object
			result.count = filtered.size();
			result.values = filtered;
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults result) {
			// The cast holds because performFiltering only ever stores an ArrayList<Contact> in
			// values.
			filteredContacts = (ArrayList<Contact>) result.values;
			notifyDataSetChanged();
		}
	}
	 
	/**
	 * Returns the live list, so later checkbox clicks keep changing what the caller holds.
	 */
	public ArrayList<Contact> getSelectedContacts(){
		return selectedContacts;
	}
}
