/*
 * Receives the contacts built by AddressBook, keyed by each contact's lookup key and raw id.
 */
package com.draleza.t5lib.core;

import java.util.HashMap;

public interface AddressBookCallback {
    void addressBookLoaded(HashMap<String, Contact> contacts);
}
