package com.motorola.ccc.sso;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's account service (provider content://com.motorola.ccc.sso.MotorolaAccountApi),
 * which can't be had here: it holds the one account of the device, as a run signs it in or out,
 * answers call("getAccountData", key) with a Bundle holding that key's value (none while no
 * account is signed in), and announces an added or removed account with the service's broadcasts.
 */
public class MotorolaAccountProvider extends ContentProvider {
    public static final String AUTHORITY = "com.motorola.ccc.sso.MotorolaAccountApi";

    static final String METHOD_GET_ACCOUNT_DATA = "getAccountData";
    static final String KEY_EMAIL = "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL";
    static final String KEY_ACCOUNT_ID = "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID";
    static final String ACTION_ACCOUNT_ADDED = "com.motorola.ccc.sso.action.ACCOUNT_ADDED";
    static final String ACTION_ACCOUNT_REMOVED = "com.motorola.ccc.sso.action.ACCOUNT_REMOVED";

    private final Map<String, String> mAccount = new HashMap<String, String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_GET_ACCOUNT_DATA.equals(method)) {
            throw new IllegalArgumentException("Unknown method: " + method);
        }
        Bundle result = new Bundle();
        if (arg != null && mAccount.containsKey(arg)) {
            result.putString(arg, mAccount.get(arg));
        }
        return result;
    }

    // ---- What a run does, as a user signing in or out would ----

    /** The account service registered for the authority, as the app's resolver reaches it. */
    public static MotorolaAccountProvider get(Context context) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
        try {
            return (MotorolaAccountProvider) client.getLocalContentProvider();
        } finally {
            client.close();
        }
    }

    /** Signs an account in: its email and user id, then the added broadcast. */
    public void signIn(String email, String accountId) {
        synchronized (this) {
            mAccount.clear();
            mAccount.put(KEY_EMAIL, email);
            mAccount.put(KEY_ACCOUNT_ID, accountId);
        }
        getContext().sendBroadcast(new Intent(ACTION_ACCOUNT_ADDED));
    }

    /** Removes the account, then sends the removed broadcast. */
    public void remove() {
        synchronized (this) {
            mAccount.clear();
        }
        getContext().sendBroadcast(new Intent(ACTION_ACCOUNT_REMOVED));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only: " + uri);
    }
}
