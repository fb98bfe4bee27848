/*
 * Loads device contacts asynchronously through the activity's LoaderManager and hands back a map
 * of contacts with normalised UK mobile numbers. fetchContacts stores the activity and callback,
 * then starts the loader. onCreateLoader queries phone rows with PROJECTION, and onLoadFinished
 * turns each row into a Contact, filtering and deduplicating by number before calling the
 * callback. A single shared instance also holds the list of selected contacts.
 */
package com.draleza.t5lib.core;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AddressBook implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID = 0;

    private static AddressBook addressBook;

    /**
     * Column order matters, because onLoadFinished reads these columns by index 0 to 4.
     */
    private static final String[] PROJECTION = { ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.CommonDataKinds.Phone.NUMBER };

    private ArrayList<Contact> selectedContacts;

    private Activity context;
    private AddressBookCallback callback;

    private static final String SELECTION = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";

    private AddressBook() {
        selectedContacts = new ArrayList<Contact>();
    }

    public static AddressBook getInstance() {
        if (addressBook == null) {
            addressBook = new AddressBook();
        }
        return addressBook;
    }

    /**
     * Accepts only normalised numbers of at least seven characters that begin with 447.
     */
    private boolean checkNumber(String number) {
        return (number != null && number.length() >= 7 && number.startsWith("447"));
    }

    /**
     * Strips plus signs, dashes and spaces, then rewrites a leading national 07 to 44, so "07123
     * 456789" becomes "07123456789" and then "447123456789".
     */
    private String formatNumber(String number) {
        String newNumber = number.replace('+', ' ');
        newNumber = newNumber.trim();
        newNumber = newNumber.replaceAll("-", "");
        newNumber = newNumber.replaceAll(" ", "");

        if (newNumber.startsWith("07")) {
            newNumber = "44" + newNumber.substring(1);
        }
        return newNumber;
    }

    public ArrayList<Contact> getSelectedContacts() {
        return selectedContacts;
    }

    public void setSelectedContacts(ArrayList<Contact> selectedContacts) {
        this.selectedContacts = selectedContacts;
    }

    /**
     * context and callback are stored first because onCreateLoader and onLoadFinished read them.
     * initLoader reuses an existing loader with the same id.
     */
    public void fetchContacts(Activity context, AddressBookCallback callback) {
        this.context = context;
        this.callback = callback;
        context.getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = new CursorLoader(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION,
                null, null, null);
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        HashMap<String, Contact> addressBook = new HashMap<String, Contact>();

        // A null or empty cursor still reports an empty map, so the callback is called on both
        // paths.
        if (null == cursor || !cursor.moveToFirst()) {
            callback.addressBookLoaded(addressBook);
            return;
        }

        Set<String> numbers = new HashSet<String>();
        do {
            Contact contact = new Contact();
            contact.setRawId(cursor.getLong(0));
            contact.setLookupKey(cursor.getString(1));
            contact.setDisplayName(cursor.getString(2));
            contact.setPhotoUri(cursor.getString(3));
            contact.setPhoneNumber(formatNumber(cursor.getString(4)));
            contact.setNickname("");

            // The first row carrying a number wins, and later rows with the same normalised number
            // are dropped even when they belong to other contacts. Entries are keyed by lookup key
            // and raw id.
            if (checkNumber(contact.getPhoneNumber()) && !numbers.contains(contact.getPhoneNumber())) {
                numbers.add(contact.getPhoneNumber());
                addressBook.put(contact.getContactId(), contact);
            }

        } while (cursor.moveToNext());

        callback.addressBookLoaded(addressBook);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
