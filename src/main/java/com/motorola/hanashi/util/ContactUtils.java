/*
 * Looks up a contact in the Contacts provider by phone number and returns its id, display name and
 * photo id as a Parcelable ContactInfo. getContactInfo first checks the address against the
 * platform phone pattern, then queries the PhoneLookup filter URI with the encoded number. Only
 * the first matching row is used, and null is returned when the address is not a phone number or
 * no contact matches.
 */
package com.motorola.hanashi.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import com.motorola.contextaware.common.util.Logger;

import java.util.regex.Matcher;

/**
 * Utility to query Contacts provider for contact information.
 */
public class ContactUtils {

    private static final String TAG = "ContactUtils";

    private static final String[] CONTACT_PROJECTION = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_ID,
    };

    /**
     * These indexes must match the column order in CONTACT_PROJECTION.
     */
    private static final int CONTACT_ID_IDX = 0;
    private static final int DISPLAY_NAME_IDX = 1;
    private static final int PHOTO_ID_IDX = 2;

    private ContactUtils() {

    }

    /**
     * Immutable type to store properties of a contact.
     */
    public static class ContactInfo implements Parcelable {

        private final long mContactId;
        private final String mDisplayName;
        private final long mPhotoId;

        public ContactInfo(long contactId, String displayName, long photoId) {
            mContactId = contactId;
            mDisplayName = displayName;
            mPhotoId = photoId;
        }

        /**
         * Fields must be read in the same order writeToParcel writes them: id, name, photo id.
         */
        private ContactInfo(Parcel in) {
            mContactId = in.readLong();
            mDisplayName = in.readString();
            mPhotoId = in.readLong();
        }

        public long getContactId() {
            return mContactId;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public long getPhotoId() {
            return mPhotoId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(mContactId);
            dest.writeString(mDisplayName);
            dest.writeLong(mPhotoId);
        }

        public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {

            @Override
            public ContactInfo createFromParcel(Parcel source) {
                return new ContactInfo(source);
            }

            @Override
            public ContactInfo[] newArray(int size) {
                return new ContactInfo[size];
            }

        };
    }

    public static final ContactInfo getContactInfo(ContentResolver resolver, String address) {
        ContactInfo result = null;

        // Anything other than a phone number, such as an email address, is logged and gives null
        // without a query.
        if (isPhoneNumber(address)) {
            result = getContactInfoFromPhone(resolver, address);
        } else {
            Logger.w(TAG, "Cannot get contact, address not a phone number.");
        }

        return result;
    }

    public static boolean isPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        } else {
            // matches() requires the whole string to fit Patterns.PHONE, so a number with extra
            // text around it fails.
            Matcher match = Patterns.PHONE.matcher(number);
            return match.matches();
        }
    }

    private static final ContactInfo getContactInfoFromPhone(ContentResolver resolver,
            String phoneNumber) {
        // The number is URI-encoded, so characters such as '+' or '#' stay part of the path
        // segment.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        return getLookupInfo(resolver, lookupUri);
    }

    private static final ContactInfo getLookupInfo(ContentResolver resolver, Uri lookupUri) {
        Cursor c = resolver.query(lookupUri, CONTACT_PROJECTION, null, null, null);
        if (c != null) {
            try {
                // Only the first row is read. When several contacts share the number, whichever
                // the provider returns first wins.
                if (c.moveToNext()) {
                    return new ContactInfo(c.getLong(CONTACT_ID_IDX), c.getString(DISPLAY_NAME_IDX),
                            c.getLong(PHOTO_ID_IDX));
                }
            } finally {
                // The finally block closes the cursor on both the return path and the no-row path.
                c.close();
            }
        }

        return null;
    }

}
