/*
 * Constants and static lookups for an account kept by a separate provider: action names, the
 * provider's authority, content URI and call methods, and keys for account data. Data is read with
 * ContentResolver.call on CONTENT_URI. getUserData asks for one key, and getAccountData and
 * getAccountPassword forward to it only when the account type equals MOTOID_USER_CREDS_TYPE.
 * Whether the account exists is checked separately through AccountManager, and
 * validateAccountAuthState asks the provider for an authenticated flag. No state is kept between
 * calls.
 */
package com.motorola.blur.service.blur.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class AccountHelper {
    public static final String ACTION_ACCOUNT_ADDED = "com.motorola.ccc.sso.action.ACCOUNT_ADDED";
    public static final String ACTION_ACCOUNT_LOGIN_CHANGED = "com.motorola.ccc.sso.action.ACCOUNT_LOGIN_CHANGED";
    public static final String ACTION_ACCOUNT_REMOVED = "com.motorola.ccc.sso.action.ACCOUNT_REMOVED";
    public static final String ACTION_ACCOUNT_UPDATED = "com.motorola.ccc.sso.action.ACCOUNT_UPDATED";
    public static final String ACTION_ACCOUNT_VALIDATION_REQUESTED = "com.motorola.ccc.sso.action.ACCOUNT_VALIDATION_REQUESTED";
    public static final String ACTION_ADD_ACCOUNT = "com.motorola.ccc.sso.action.ADD_ACCOUNT";
    public static final String ACTION_SETTINGS = "com.motorola.ccc.sso.action.SETTINGS";
    public static final String AUTHORITY = "com.motorola.ccc.sso.MotorolaAccountApi";
    /**
     * Built from the same authority string as AUTHORITY, so the two must change together.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.ccc.sso.MotorolaAccountApi");
    public static final String EXTRA_AUTHENTICATED = "authenticated";
    public static final String EXTRA_GOOGLE_ID = "googleId";
    public static final String EXTRA_SUPPRESS_UI = "suppressUI";
    public static final String METHOD_GET_ACCOUNT_DATA = "getAccountData";
    public static final String METHOD_VALIDATE_ACCOUNT_AUTH_STATE = "validateAccountAuthState";
    public static final String MOTOID_ACCOUNT_VERSION = "com.motorola.blur.service.bsutils.MOTOID_ACCOUNT_VERSION";
    public static final String MOTOID_GOOGLE_ACCESS_TOKEN = "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN";
    public static final String MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME = "com.motorola.blur.service.bsutils.MOTOID_GOOGLE_ACCESS_TOKEN_EXPIRATION_TIME";
    public static final String MOTOID_SERVER_HOSTNAME = "com.motorola.blur.service.bsutils.MOTOID_SERVER_HOSTNAME";
    public static final String MOTOID_USER_ACCOUNT_ID = "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_ID";
    public static final String MOTOID_USER_ACCOUNT_TOKEN = "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_TOKEN";
    public static final String MOTOID_USER_ACCOUNT_USERNAME = "com.motorola.blur.service.bsutils.MOTOID_USER_ACCOUNT_USERNAME";
    public static final String MOTOID_USER_CREDS_EMAIL = "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_EMAIL";

    public static final String MOTOID_USER_CREDS_NAME = "Motorola";

    public static final String MOTOID_USER_CREDS_PASSWORD = "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PASSWORD";
    public static final String MOTOID_USER_CREDS_PROVIDER = "com.motorola.blur.service.bsutils.MOTOID_USER_CREDS_PROVIDER";
    public static final String MOTOID_USER_CREDS_TYPE = "com.motorola.blur.service.bsutils.motorola";
    public static final String MOTOID_USER_VERIFIED_STATUS = "com.motorola.blur.service.bsutils.MOTOID_USER_VERIFIED_STATUS";
    private static final String TAG = "AccountHelper";

    /**
     * The key is sent as the call's argument and read back from the returned Bundle under the same
     * key. The result is null when the resolver is null, the provider returns no Bundle, or the
     * Bundle lacks that key.
     */
    public static String getUserData(ContentResolver resolver, String key) {
        Bundle b;
        String result = null;
        if (resolver != null && (b = resolver.call(CONTENT_URI, METHOD_GET_ACCOUNT_DATA, key, null)) != null) {
            result = b.getString(key);
        }
        return result;
    }

    /**
     * Reads the password key. Any account type other than MOTOID_USER_CREDS_TYPE yields null.
     */
    public static String getAccountPassword(ContentResolver resolver, String accountType) {
        return getAccountData(resolver, MOTOID_USER_CREDS_PASSWORD, accountType);
    }

    /**
     * equals is called on the constant, so a null accountType logs a warning and returns null
     * rather than throwing.
     */
    public static String getAccountData(ContentResolver resolver, String key, String accountType) {
        String result = null;
        if (MOTOID_USER_CREDS_TYPE.equals(accountType)) {
            result = getUserData(resolver, key);
        } else {
            Log.w(TAG, "accountType" + accountType + " is not supported");
        }
        return result;
    }

    /**
     * Returns an account only when exactly one of the type exists. None gives null silently, two
     * or more log an error and also give null, and a null manager gives null.
     */
    public static Account getAccount(AccountManager mgr, String accountType) {
        if (mgr != null) {
            Account[] account = mgr.getAccountsByType(accountType);
            if (account.length == 1) {
                return account[0];
            }
            if (account.length > 1) {
                Log.e(TAG, "there are more then one account exist of this type");
            }
        }
        return null;
    }

    /**
     * Uses the same exactly-one rule, so two accounts of the type count as no account.
     */
    public static boolean accountExists(AccountManager mgr, String accountType) {
        return getAccount(mgr, accountType) != null;
    }

    /**
     * A null context gives false. Otherwise the provider is called with no argument or extras, and
     * the result is false when it returns no Bundle or the Bundle has no EXTRA_AUTHENTICATED.
     */
    public static boolean validateAccountAuthState(Context context) {
        boolean result = false;
        if (context != null) {
            Bundle b = context.getContentResolver().call(CONTENT_URI, METHOD_VALIDATE_ACCOUNT_AUTH_STATE, null, null);
            if (b != null) {
                result = b.getBoolean(EXTRA_AUTHENTICATED);
            }
        }
        return result;
    }
}
