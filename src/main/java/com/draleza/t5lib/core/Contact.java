/*
 * Represents one phone number of an address-book contact, together with the user id and nickname
 * linked to it, and maps it to and from database ContentValues. A contact with several numbers
 * yields several Contact objects, told apart by getContactId. toSquadContact copies it into a
 * SquadContact, splitting the display name into first and last names.
 */
package com.draleza.t5lib.core;

import android.content.ContentValues;
import android.provider.BaseColumns;

public class Contact extends DataObject {
    /**
     * key used for URI look up
     */
    private String lookUpKey;
    /**
     * id returned in cursor
     */
    private long rawId;
    /**
     * URI of the contact photo
     */
    private String photoUri;
    /**
     * Phone number, this won't necessarily be unique to the contact, this class
     * caters for cases where the contact has multiple phone numbers then each
     * number has a contact of its own
     */
    private String phoneNumber;
    /**
     * Full name
     */
    private String displayName;
    /**
     * Stores the nick name of the user
     */
    private String nickname;
    /**
     * Stores the id of the user, -1 if not set
     */
    private long userId;

    public Contact() {
        userId = -1;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Joins lookup key and raw id with a colon, so key "abc" and id 42 give "abc:42". A null key
     * yields "null:42".
     */
    public String getContactId() {
        String contactId = lookUpKey + ":" + rawId;
        return contactId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getRawId() {
        return rawId;
    }

    public void setRawId(long rawId) {
        this.rawId = rawId;
    }

    public String getLookupKey() {
        return lookUpKey;
    }

    public void setLookupKey(String lookupKey) {
        lookUpKey = lookupKey;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * displayName must be non-null. The trimmed name is split on single spaces, so "Ann Marie Lee"
     * gives first name "Ann" and last name "Lee" and drops the middle word. A one-word name gets a
     * single space as its last name.
     */
    public SquadContact toSquadContact() {
        SquadContact sc = new SquadContact();
        String[] names = displayName.trim().split(" ");

        sc.setNickName(nickname);
        sc.setFirstName(names[0]);
        if (names.length > 1) {
            sc.setLastName(names[names.length - 1]);
        } else {
            sc.setLastName(" ");
        }
        sc.setPhoneNumber(phoneNumber);
        sc.setLookUpKey(lookUpKey);
        sc.setUserId(userId);

        return sc;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("addressbookdisplayname", getDisplayName());
        cv.put("addressbookphonenumber", getPhoneNumber());
        cv.put("adderssbookphotouri", getPhotoUri());
        cv.put("addressbooklookuptoken", getLookupKey());
        cv.put("addressbookrawid", getRawId());
        cv.put("addressbookuserid", getUserId());
        cv.put("addressbooknickname", getNickname());
        return cv;
    }

    @Override
    public void loadValues(ContentValues cv) {
        setDbId(cv.getAsLong(BaseColumns._ID));
        setDisplayName(cv.getAsString("addressbookdisplayname"));
        setPhoneNumber(cv.getAsString("addressbookphonenumber"));
        setPhotoUri(cv.getAsString("adderssbookphotouri"));
        setRawId(cv.getAsLong("addressbookrawid"));
        setUserId(cv.getAsLong("addressbookuserid"));
        setLookupKey(cv.getAsString("addressbooklookuptoken"));
        setNickname(cv.getAsString("addressbooknickname"));
    }

}
