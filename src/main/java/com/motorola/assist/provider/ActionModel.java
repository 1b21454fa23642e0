/*
 * Maps one row of the actions table onto a model object and back. The static get methods query
 * with PROJECTION and build a model from the first row through the cursor constructor. Setters
 * change a field and record its column in the inherited buffer, so save sends only changed
 * columns. The start, stop, config and reset intents and the package name may hold the marker
 * DEFAULT, and their getters then derive a value from the key and mode key.
 */
package com.motorola.assist.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.assist.provider.AssistContract.Action;
import com.motorola.assist.provider.AssistContract.ActionColumns;

import java.util.LinkedHashSet;
import java.util.Set;

public class ActionModel extends AbstractModel {
    /**
     * Column list for the single-row queries; the cursor constructor looks every one of these up
     * by name, so a cursor passed to it must include them all.
     */
    public static final String[] PROJECTION = new String[] {
        Action._ID, Action.KEY, Action.TYPE, Action.STATUS, Action.MODE_KEY, Action.PRIORITY,
        Action.START_INTENT, Action.STOP_INTENT, Action.CONFIG_INTENT, Action.RESET_INTENT,
        Action.MUTEX_ACTION, Action.RESOURCE_LIST, Action.DISPLAY_NAME_RES,
        Action.DISPLAY_DESC_RES, Action.VERSION, Action.PACKAGE_NAME
    };

    /**
     * Marker stored in the intent and package columns, telling the getter to derive the value
     * instead.
     */
    private static final String DEFAULT_VALUE = "DEFAULT";
    private static final String DEFAULT_PACKAGE_NAME = "com.motorola.contextual.smartrules2";
    /**
     * Filled by getDefaultIntent with the intent action, the mime type, then two string extras
     * given as name and value pairs.
     */
    private static final String DEFAULT_ACTION_INTENT_TEMPLATE =
            "intent:#Intent;action=%s;type=%s;S.%s=%s;S.%s=%s;end";

    private String mKey;
    private String mType;
    private int mStatus;
    private String mModeKey;
    private int mPriority;
    private String mStartIntent;
    private String mStopIntent;
    private String mConfigIntent;
    private String mResetIntent;
    private boolean mMutexAction;
    private String mResourceList;
    private String mDisplayNameRes;
    private String mDisplayDescriptionRes;
    private int mVersion;
    private String mPackageName;

    public ActionModel() {
    }

    /**
     * Reads the cursor's current row. getColumnIndexOrThrow throws IllegalArgumentException if a
     * column is absent.
     */
    public ActionModel(Cursor cursor) {
        // Passing the row id to the base class marks the model as saved, so save updates this row;
        // the pending buffer starts empty, since loading puts nothing into it.
        super(cursor.getLong(cursor.getColumnIndexOrThrow(Action._ID)));

        mKey = cursor.getString(cursor.getColumnIndexOrThrow(Action.KEY));
        mType = cursor.getString(cursor.getColumnIndexOrThrow(Action.TYPE));
        mStatus = cursor.getInt(cursor.getColumnIndexOrThrow(Action.STATUS));
        mModeKey = cursor.getString(cursor.getColumnIndexOrThrow(Action.MODE_KEY));
        mPriority = cursor.getInt(cursor.getColumnIndexOrThrow(Action.PRIORITY));
        mStartIntent =
                cursor.getString(cursor.getColumnIndexOrThrow(Action.START_INTENT));
        mStopIntent =
                cursor.getString(cursor.getColumnIndexOrThrow(Action.STOP_INTENT));
        mConfigIntent =
                cursor.getString(cursor.getColumnIndexOrThrow(Action.CONFIG_INTENT));
        mResetIntent =
                cursor.getString(cursor.getColumnIndexOrThrow(Action.RESET_INTENT));
        // Only a stored 1 reads as true; any other value gives false.
        mMutexAction =
                (cursor.getInt(cursor.getColumnIndexOrThrow(Action.MUTEX_ACTION)) == 1);
        mResourceList =
                cursor.getString(cursor.getColumnIndexOrThrow(Action.RESOURCE_LIST));
        mDisplayNameRes =
                cursor.getString(cursor.getColumnIndexOrThrow(Action.DISPLAY_NAME_RES));
        mDisplayDescriptionRes =
                cursor.getString(cursor.getColumnIndexOrThrow(Action.DISPLAY_DESC_RES));
        mVersion = cursor.getInt(cursor.getColumnIndexOrThrow(Action.VERSION));
        mPackageName =
                cursor.getString(cursor.getColumnIndexOrThrow(Action.PACKAGE_NAME));
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
        mContentValues.put(Action.KEY, mKey);
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
        mContentValues.put(Action.TYPE, mType);
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        // Accepts 0, 1, 2, 3 and 5. For example, 4, which Mode uses for deactivated, throws and
        // leaves both the field and the buffer unchanged.
        if (status == Action.STATUS_REMOVED
                || status == Action.STATUS_DISABLED
                || status == Action.STATUS_ENABLED
                || status == Action.STATUS_PAUSED
                || status == Action.STATUS_ACTIVE) {
            mStatus = status;
            mContentValues.put(Action.STATUS, mStatus);
        } else {
            throw new IllegalArgumentException("Invalid action status " + status);
        }
    }

    public String getModeKey() {
        return mModeKey;
    }

    public void setModeKey(String modeKey) {
        mModeKey = modeKey;
        mContentValues.put(Action.MODE_KEY, mModeKey);
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
        mContentValues.put(Action.PRIORITY, mPriority);
    }

    public String getStartIntent() {
        // Compared against the marker on each call, so the derived intent follows later changes to
        // the key or mode key.
        return mStartIntent.equals(DEFAULT_VALUE) ? getDefaultStartIntent() : mStartIntent;
    }

    public void setStartIntent(String startIntent) {
        mStartIntent = startIntent;
        mContentValues.put(Action.START_INTENT, mStartIntent);
    }

    private String getDefaultStartIntent() {
        return getDefaultIntent(Action.ACTION_STARTED);
    }

    public String getStopIntent() {
        return mStopIntent.equals(DEFAULT_VALUE) ? getDefaultStopIntent() : mStopIntent;
    }

    public void setStopIntent(String endIntent) {
        mStopIntent = endIntent;
        mContentValues.put(Action.STOP_INTENT, mStopIntent);
    }

    private String getDefaultStopIntent() {
        return getDefaultIntent(Action.ACTION_STOPPED);
    }

    public String getConfigIntent() {
        return mConfigIntent.equals(DEFAULT_VALUE) ? getDefaultConfigIntent() : mConfigIntent;
    }

    public void setConfigIntent(String configIntent) {
        mConfigIntent = configIntent;
        mContentValues.put(Action.CONFIG_INTENT, mConfigIntent);
    }

    private String getDefaultConfigIntent() {
        return getDefaultIntent(Action.ACTION_LAUNCH_CONFIG);
    }

    public String getResetIntent() {
        return mResetIntent.equals(DEFAULT_VALUE) ? getDefaultResetIntent() : mResetIntent;
    }

    public void setResetIntent(String resetIntent) {
        mResetIntent = resetIntent;
        mContentValues.put(Action.RESET_INTENT, mResetIntent);
    }

    private String getDefaultResetIntent() {
        return getDefaultIntent(Action.ACTION_RESET);
    }

    private String getDefaultIntent(String intentType) {
        // With key com.foo.bar and mode key m1, the start intent becomes
        // intent:#Intent;action=com.motorola.assist.intent.action.START_ACTION;type=action/com.foo;S.<mode
        // extra>=m1;S.<action extra>=com.foo.bar;end.
        return String.format(DEFAULT_ACTION_INTENT_TEMPLATE,
                intentType,
                getActionMimeType(),
                Action.EXTRA_MODE_KEY,
                getModeKey(),
                Action.EXTRA_ACTION_KEY,
                getKey());
    }

    private String getActionMimeType() {
        // Drops the key's last dotted segment, so key com.foo.bar gives action/com.foo.
        return String.format("action/%s", TextUtils.substring(mKey, 0,
                TextUtils.lastIndexOf(mKey, '.')));
    }

    public boolean isMutexAction() {
        return mMutexAction;
    }

    public void setMutexAction(boolean mutexAction) {
        mMutexAction = mutexAction;
        // Stored as the integer 1 or 0, matching how the cursor constructor reads it back.
        mContentValues.put(Action.MUTEX_ACTION, mMutexAction ? 1 : 0);
    }

    public String getResourceList() {
        return mResourceList;
    }

    public void setResourceList(String resourceList) {
        mResourceList = resourceList;
        mContentValues.put(Action.RESOURCE_LIST, mResourceList);
    }

    public String getDisplayNameResource() {
        return mDisplayNameRes;
    }

    public void setDisplayNameResource(String displayNameRes) {
        mDisplayNameRes = displayNameRes;
        mContentValues.put(Action.DISPLAY_NAME_RES, mDisplayNameRes);
    }

    public String getDisplayDescriptionResource() {
        return mDisplayDescriptionRes;
    }

    public void setDisplayDescriptionResource(String displayDescriptionRes) {
        mDisplayDescriptionRes = displayDescriptionRes;
        mContentValues.put(Action.DISPLAY_DESC_RES, mDisplayDescriptionRes);
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
        mContentValues.put(Action.VERSION, mVersion);
    }

    public String getPackageName() {
        // The stored marker maps to DEFAULT_PACKAGE_NAME; any other value is returned as stored.
        return mPackageName.equals(DEFAULT_VALUE) ? getDefaultPackageName() : mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
        mContentValues.put(Action.PACKAGE_NAME, mPackageName);
    }

    private String getDefaultPackageName() {
        return DEFAULT_PACKAGE_NAME;
    }

    @Override
    protected Uri getBaseUri() {
        return Action.CONTENT_URI;
    }

    @Override
    public String toString() {
        // Prints the raw stored fields, so a DEFAULT marker appears as is rather than as the
        // derived intent or package.
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append('[');
        sb.append("id=").append(mId).append(", ");
        sb.append("key=").append(mKey).append(", ");
        sb.append("type=").append(mType).append(", ");
        sb.append("status=").append(mStatus).append(", ");
        sb.append("modeKey=").append(mModeKey).append(", ");
        sb.append("startIntent=").append(mStartIntent).append(", ");
        sb.append("endIntent=").append(mStopIntent).append(", ");
        sb.append("configIntent=").append(mConfigIntent).append(", ");
        sb.append("resetIntent=").append(mResetIntent).append(", ");
        sb.append("mutexAction=").append(mMutexAction).append(", ");
        sb.append("resourceList=").append(mResourceList).append(", ");
        sb.append("displayNameRes=").append(mDisplayNameRes).append(", ");
        sb.append("displayDescriptionRes=").append(mDisplayDescriptionRes).append(", ");
        sb.append("version=").append(mVersion).append(", ");
        sb.append("packageName=").append(mPackageName);
        sb.append(']');
        return sb.toString();
    }

    public static final ActionModel get(ContentResolver resolver, long id) {
        // Builds the row Uri from the id and delegates; the result is null when no row matches.
        return get(resolver, ContentUris.withAppendedId(Action.CONTENT_URI, id));
    }

    public static final ActionModel get(ContentResolver resolver, Uri actionUri) {
        return get(resolver, actionUri, null, null);
    }

    public static final ActionModel get(ContentResolver resolver, String actionKey) {
        // Selects by key with a bound argument, so the key is never spliced into the SQL text.
        return get(resolver, Action.CONTENT_URI, ActionColumns.KEY + " =?", new String[] {
                actionKey
        });
    }

    public static final Set<String> getKeys(ContentResolver resolver) {
        // Insertion order keeps the ascending _ID order of the query; a null cursor yields an
        // empty set.
        Set<String> keys = new LinkedHashSet<String>();
        String[] projection = new String[] {
            Action.KEY
        };
        Cursor c = resolver.query(Action.CONTENT_URI, projection, null, null, Action.SORT_ORDER_DEFAULT);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    keys.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        return keys;
    }

    private static final ActionModel get(ContentResolver resolver,
            Uri actionUri,
            String selection,
            String[] selectionArgs) {
        ActionModel action = null;
        Cursor c = resolver.query(actionUri, ActionModel.PROJECTION, selection, selectionArgs,
                null);
        if (c != null) {
            try {
                // Only the first row is used; with no row or a null cursor the result is null. The
                // finally block closes the cursor even if the constructor throws.
                if (c.moveToNext()) {
                    action = new ActionModel(c);
                }
            } finally {
                c.close();
            }
        }
        return action;
    }
}
