/*
 * Looks up contacts in the contacts provider: whether a phone number belongs to a starred contact,
 * and the list of all starred contacts sorted by name. One shared instance keeps the context from
 * its first getInstance call. isFavorite shortens the number to its last ten network characters,
 * decides whether it is a phone number or an email address, builds the matching lookup URI, and
 * reads the first row. All queries pass through query, which logs provider errors and returns
 * null. Rows become immutable ContactInfo values, read by column position in CONTACTS_PROJECTION.
 */
package com.motorola.assist.actions.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;

import com.motorola.contextaware.common.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FavoritesManager {

    private static final String TAG = "FavoritesManager";

    /**
     * Created lazily by getInstance; later calls ignore their context argument.
     */
    private static FavoritesManager sInstance;

    // Query for the contacts database.
    private static final String[] CONTACTS_PROJECTION = new String[] {
            Contacts._ID,
            Contacts.LOOKUP_KEY,
            Contacts.DISPLAY_NAME,
            Contacts.PHOTO_THUMBNAIL_URI,
            Contacts.STARRED
    };

    /**
     * These indexes must stay in step with the order of CONTACTS_PROJECTION, because
     * buildFromCursor reads columns by position.
     */
    private static final int CONTACTS_ID_IDX = 0;
    private static final int CONTACTS_LOOKUP_KEY_IDX = 1;
    private static final int CONTACTS_DISPLAY_NAME_IDX = 2;
    private static final int CONTACTS_PHOTO_THUMBNAIL_URI_IDX = 3;
    private static final int CONTACTS_STARRED_IDX = 4;

    // Sort order: Name in ascending order.
    private static final String CONTACTS_SORT_ORDER = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

    // Selection for starred contacts.
    private static final String STARRED_WHERE = Contacts.STARRED + "=?";

    /**
     * Matches a "display name <address>" form: an optional quoted or unquoted name, then the
     * address in angle brackets, with surrounding spaces allowed. Group 2 is the bracketed
     * address.
     */
    private static final Pattern NAME_ADDR_EMAIL_PATTERN = Pattern.compile(
            "\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

    /**
     * Stored exactly as passed to the first getInstance call and held for the singleton's
     * lifetime.
     */
    private final Context mContext;

    private FavoritesManager(Context context) {
        mContext = context;
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public static final synchronized FavoritesManager getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new FavoritesManager(c);
        }

        return sInstance;
    }

    /**
     * Returns false when the formatted number is empty, no contact matches, or the matching
     * contact is not starred.
     */
    public boolean isFavorite(String phoneNumber) {
        boolean favorite = false;
        String number = formatNumber(phoneNumber);

        if (!TextUtils.isEmpty(number)) {

            ContentResolver contentResolver = mContext.getContentResolver();
            ContactInfo contactInfo = getContactInfo(contentResolver, number);
            if (contactInfo != null) {
                favorite = contactInfo.isStarred();
            }
        }

        return favorite;
    }

    /**
     * Returns an empty list if the query fails. If reading a row throws, the error is logged and
     * the contacts read so far are returned.
     */
    public List<ContactInfo> getFavorites() {

        List<ContactInfo> favContacts = new ArrayList<ContactInfo>();

        final Cursor favCursor = query(mContext.getContentResolver(), Contacts.CONTENT_URI,
                CONTACTS_PROJECTION, STARRED_WHERE, new String[] {"1"}, CONTACTS_SORT_ORDER);

        if (favCursor != null) {
            try {
                while (favCursor.moveToNext()) {

                    ContactInfo contactInfo = ContactInfo.buildFromCursor(favCursor);
                    favContacts.add(contactInfo);
                }

            } catch (Exception e) {
                Logger.e(TAG, e, " Error getting favorite contacts");

            } finally {
                favCursor.close();
            }
        }

        return favContacts;
    }

    /**
     * Get the contact info for an email address or phone number.
     */
    private static final ContactInfo getContactInfo(final ContentResolver cr, final String contact) {

        // The phone check runs first, so a string matching both patterns is looked up as a phone
        // number. Returns null when it matches neither.
        ContactInfo info = null;

        if (isPhoneNumber(contact)) {
            info = getContactInfo(cr, getPhoneLookupUri(contact));

        } else if (isEmailAddress(contact)) {
            info = getContactInfo(cr, getEmailLookupUri(contact));

        } else {
            Logger.w(TAG, "Invalid contact lookup.");

        }
        return info;
    }

    /**
     * Uses only the first row, so if several contacts match, the rest are ignored. Returns null on
     * no match or a failed query.
     */
    private static final ContactInfo getContactInfo(final ContentResolver cr, final Uri lookupUri) {

        ContactInfo info = null;

        Cursor cursor = query(cr, lookupUri, CONTACTS_PROJECTION, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    info = ContactInfo.buildFromCursor(cursor);
                }

            } finally {
                // Close the cursor.
                cursor.close();
            }
        }

        return info;
    }

    /**
     * Uri.encode keeps characters such as '+' or '#' from breaking the path segment.
     */
    private static final Uri getPhoneLookupUri(final String number) {
        return Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    }

    private static final Uri getEmailLookupUri(final String address) {
        return Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(address));
    }

    private static final boolean isEmailAddress(String address) {
        boolean isEmailAddress = false;

        if (!TextUtils.isEmpty(address)) {

            // A "name <address>" wrapper is stripped first, so only the bare address is tested
            // against EMAIL_ADDRESS.
            String s = extractAddrSpec(address);
            Matcher match = Patterns.EMAIL_ADDRESS.matcher(s);
            isEmailAddress = match.matches();
        }

        return isEmailAddress;
    }

    private static final boolean isPhoneNumber(String number) {
        boolean isPhoneNumber = false;

        if (!TextUtils.isEmpty(number)) {
            // matches() needs the whole string to fit the PHONE pattern; a number embedded in
            // other text is rejected.
            Matcher match = Patterns.PHONE.matcher(number);
            isPhoneNumber = match.matches();
        }

        return isPhoneNumber;
    }

    /**
     * Returns the bracketed address when the name-address form matches, otherwise the input
     * unchanged.
     */
    private static final String extractAddrSpec(String address) {
        Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(address);

        if (match.matches()) {
            return match.group(2);
        }

        return address;
    }

    /**
     * Wrapped query that logs provider errors and returns null instead of throwing.
     */
    private static final Cursor query(ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        // Returns null on any failure, so every caller checks for null before using the cursor.
        Cursor c = null;
        try {
            c = resolver.query(uri, projection, selection, selectionArgs, sortOrder);

        } catch (SecurityException e) {
            Logger.e(TAG, e, " Security error from provider for: ", uri);

        } catch (Throwable e) {
            Logger.e(TAG, e, " Unexpected error from provider for: ", uri);

        }
        return c;
    }

    /**
     * Keep only the last MAXIMUM_DIGITS digits of the network portion of the number.
     */
    private String formatNumber(String number) {
        // Example: "+1 (555) 123-4567" has the network portion "+15551234567", which is 12
        // characters, so the last 10, "5551234567", are kept. A leading '+' counts toward the
        // length.
        int MAXIMUM_DIGITS = 10;

        String lastNumber = PhoneNumberUtils.extractNetworkPortion(number);

        // A null portion, or one of ten characters or fewer, is returned unchanged.
        if (lastNumber != null && lastNumber.length() > MAXIMUM_DIGITS) {
            lastNumber = lastNumber.substring(lastNumber.length() - MAXIMUM_DIGITS);
        }

        return lastNumber;
    }

    /**
     * Immutable snapshot of one contacts row; all values are fixed at construction.
     */
    public static final class ContactInfo {

        private final long mContactId;
        private final String mLookupKey;
        private final String mDisplayName;
        private final String mThumbnailUri;
        private final boolean mStarred;

        ContactInfo(long id, String lookupKey, String name, String thumbnailUri, boolean starred) {
            mContactId = id;
            mLookupKey = lookupKey;
            mDisplayName = name;
            mThumbnailUri = thumbnailUri;
            mStarred = starred;
        }

        public long getContactId() {
            return mContactId;
        }

        public String getLookupKey() {
            return mLookupKey;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public String getThumbnailUri() {
            return mThumbnailUri;
        }

        public boolean isStarred() {
            return mStarred;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName()
                                        + "[id=" + mContactId
                                        + ", lookup=" + mLookupKey
                                        + ", name=" + mDisplayName
                                        + ", thumbnail=" + mThumbnailUri
                                        + ", starred=" + mStarred
                                        + "]";
        }

        /**
         * The cursor must use CONTACTS_PROJECTION column order. Starred is true only when the
         * column value is exactly 1.
         */
        static final ContactInfo buildFromCursor(Cursor cursor) {
            return new ContactInfo(
                    cursor.getLong(CONTACTS_ID_IDX),
                    cursor.getString(CONTACTS_LOOKUP_KEY_IDX),
                    cursor.getString(CONTACTS_DISPLAY_NAME_IDX),
                    cursor.getString(CONTACTS_PHOTO_THUMBNAIL_URI_IDX),
                    cursor.getInt(CONTACTS_STARRED_IDX) == 1);
        }
    }
}
