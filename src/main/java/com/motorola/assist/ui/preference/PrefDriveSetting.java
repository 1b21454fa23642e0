/*
 * Screen for managing Bluetooth devices linked to driving. An opt-in checkbox is stored in shared
 * preferences and sets the enabled look of the title, the explanation, the empty view and each
 * list row. On resume, if the stored last subscribed drive config is the gpsbt one, a background
 * task queries a content provider with SELECTION and swaps a new cursor adapter into the list.
 * Removing a row asks for confirmation, broadcasts a dissociate feedback request, then restarts
 * the activity so the query runs again.
 */
package com.motorola.assist.ui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.motorola.assist.utils.AnalyticsHelper;
import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;

import java.util.HashMap;

public class PrefDriveSetting extends AbstractPrefsActivity {

    private SharedPreferences mPrefs;
    private CheckedTextView mOptIn;
    private ListView mListView;
    private static final String TAG = "AssociatedBluetoothActivity";
    /**
     * Holds at most one removal dialog; displayConsentDialog dismisses the previous one before
     * building a new one.
     */
    private AlertDialog mAlertDialog;
    /**
     * Queried by LoadBluetoothDevices; rows must carry the _ID, mac, name and three context
     * columns read there, or getColumnIndexOrThrow throws.
     */
    public static final String CONTENT_URI = "content://com.motorola.context.provider/driving_devices";
    public static final String ASSOCIATED_BT_DEVICES_NAME_COLUMN = "name";
    private static final String USER_SET_CONTEXT_COL = "user_set_context";
    private static final String NAME_COL = "name";
    private static final String MAC_COL = "mac";
    private static final String ID_COL = "_ID";
    private static final String USAGE_CONTEXT_COL = "usage_context";
    private static final String FEEDBACK_CONTEXT_COL = "feedback_context";
    public static final int ASSOCIATED_BT_DEVICES_USER_SET_CONTEXT_UNCHECKED = 3;

    /**
     * Keeps rows where user_set_context is 0, or where it is 4 with usage_context 0 and
     * feedback_context not 3, and in both cases bond_state is not 10. Expanded:
     * (user_set_context='0' OR (user_set_context='4' AND usage_context='0' AND
     * feedback_context!='3')) AND bond_state!=10. Values are compared as quoted strings.
     */
    public static final String SELECTION =
        "("
            + USER_SET_CONTEXT_COL
            + "='0' OR ("
            + USER_SET_CONTEXT_COL
            + "='4' AND "
            + USAGE_CONTEXT_COL
            + "='0' AND "
            + FEEDBACK_CONTEXT_COL
            + "!='3'))"
            + " AND " + "bond_state!=10";

    // Adapter for the list view
    private BtDevicesCursorAdapter mAdapter;

    public PrefDriveSetting() {
        // Passes the name that AbstractPrefsActivity.onCreate logs as a UI event.
        super("PrefDriveSetting");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which return null without
        // it.
        setContentView(R.layout.drive_setting_pref_activity);

        mListView = (ListView) findViewById(R.id.list);

        mOptIn = (CheckedTextView) findViewById(R.id.opt_in);
        // This store holds both the opt-in key and the last subscribed drive config read in
        // onResume.
        mPrefs = Prefs.getPreferences(this);

        // Load the opt-in state (default is true)
        mOptIn.setChecked(mPrefs.getBoolean(getString(R.string.KEY_BT_OPT_IN), true));

        // Click listener for opt in
        mOptIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CheckedTextView) view).toggle();

                // toggle has already flipped the view, so isChecked returns the new state that is
                // saved.
                boolean optedIn = mOptIn.isChecked();
                SharedPreferences.Editor e = mPrefs.edit();
                e.putBoolean(getString(R.string.KEY_BT_OPT_IN), optedIn);
                // commit writes synchronously, so the stored value is current before the views
                // below are refreshed.
                e.commit();

                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG,
                        "--- saving:" + getString(R.string.KEY_BT_OPT_IN),
                        true);
                }

                // Depending on the opt in state, set it up accordingly
                updateEmptyStateWithOptIn(optedIn);
                // Refreshed together with the empty view so the title and explanation match the
                // new opt-in value.
                enableListDescriptionFields();
                if (mAdapter != null) {
                    // Makes the list rebind its rows; bindView reads mOptIn to enable or grey out
                    // each name and remove button.
                    mAdapter.notifyDataSetChanged();
                }
                AnalyticsHelper.logBluetoothEvent(getApplicationContext(),
                    optedIn ? "Enabled" : "Disabled");
            }
        });
    }

    // Check to see if the user has subscribed for the context
    @Override
    public void onResume() {
        super.onResume();

        // Check the last subscribed drive config to make sure the user has subscribed for bt context
        String lastSubscribedDriveConfig =
            mPrefs.getString("last_subscribed_drive_config", "VehicleConfig=gps;Version=1.0");

        // Any other value, including the gps default used when nothing is stored, skips the query,
        // so the list keeps whatever adapter it had, which is none on a first start.
        if (lastSubscribedDriveConfig.equals("VehicleConfig=gpsbt;Version=2.0")) {
            // We successfully subscribed for user to get BT device context. Lets query the db and load the associated BT devices
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "User has subscribed to gpsbt. Now querying db...");
            }
            // A new task starts on every resume that passes the check; its result replaces the
            // adapter in onPostExecute.
            new LoadBluetoothDevices().execute();
        }

        // Load the opt-in view based on opt in state
        updateEmptyStateWithOptIn(mOptIn.isChecked());

        // Load list description fields based on opt in state
        enableListDescriptionFields();
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            // changeCursor(null) closes the adapter's current cursor before the activity is torn
            // down.
            mAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    /**
     * Shows the confirm dialog for removing one device; deviceId is the _ID value of the tapped
     * row. The positive button broadcasts the dissociate request, logs Removed and restarts the
     * screen. The negative button and cancel only dismiss.
     */
    private void displayConsentDialog(final String deviceId) {
        // Destroy an existing dialog if it's visible
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PrefDriveSetting.this);
        alertDialogBuilder.setTitle(
            getResources().getString(R.string.bt_association_remove_device));
        alertDialogBuilder
            .setMessage(getResources().getString(R.string.bt_association_remove_explanation))
            .setPositiveButton(
                getResources().getString(R.string.bt_association_remove_device_positive_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        fireOptOutIntent(deviceId);
                        AnalyticsHelper.logBluetoothEvent(getApplicationContext(),
                            "Removed");
                        // The list is not edited in place; restarting runs onResume again, which
                        // queries the provider afresh.
                        forceRefresh();
                    }
                })
            .setNegativeButton(
                getResources()
                    .getString(R.string.bt_association_remove_device_negative_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
        mAlertDialog = alertDialogBuilder.create();
        // Lets back or an outside tap cancel the dialog, which the cancel listener answers by
        // dismissing it.
        mAlertDialog.setCancelable(true);
        mAlertDialog.show();
    }

    /**
     * finish followed by startActivity with the same intent recreates the screen;
     * overridePendingTransition(0, 0) drops the transition animation so the reload does not look
     * like a new screen.
     */
    private void forceRefresh() {
        finish();
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    // Update the empty state view with icon and text
    private void updateEmptyStateWithOptIn(boolean isOptedIn) {
        // Called from the opt-in click, onResume and each bindView, so the empty view's icon and
        // text follow the checkbox.
        ImageView iv = (ImageView) findViewById(R.id.empty_view_icon);
        TextView tv = (TextView) findViewById(R.id.empty_view_text);

        if (isOptedIn) {
            iv.setImageResource(R.drawable.ic_car_bt);
            tv.setText(getResources().getString(R.string.bt_association_no_devices));
        } else {
            iv.setImageResource(R.drawable.ic_car_bt_disabled);
            tv.setText(getResources().getString(R.string.bt_association_no_devices_opted_out));
        }
    }

    // List description fields are the two texts (title and explanation) above the list
    private void enableListDescriptionFields() {
        TextView title = (TextView) findViewById(R.id.bt_title);
        TextView explanation = (TextView) findViewById(R.id.bt_explanation);

        // Both fields read mOptIn directly rather than a parameter; disabled text views draw in
        // disabled colors.
        title.setEnabled(mOptIn.isChecked());
        explanation.setEnabled(mOptIn.isChecked());
    }

    /**
     * Sends a request to the context engine: the in-vehicle publisher key, this package as
     * consumer, event feedback, and a HashMap with type dissociate_bt and the device id, stored as
     * a Serializable extra. Only receivers holding the CONTEXT permission get it.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void fireOptOutIntent(String deviceId)
    {
        //fire opt out intent with deviceId attached here

        Intent request = new Intent("com.motorola.context.engine.REQUEST");
        request.putExtra("com.motorola.context.engine.intent.extra.PUBLISHER_KEY",
            "com.motorola.context.publisher.InVehicle");
        request.putExtra("com.motorola.context.engine.intent.extra.CONSUMER_PACKAGE", getPackageName());
        request.putExtra("com.motorola.context.engine.intent.extra.EVENT", "feedback");
        HashMap feedback = new HashMap();
        feedback.put("type", "dissociate_bt");
        feedback.put("did", deviceId);
        request.putExtra("com.motorola.context.engine.intent.extra.FEEDBACK", feedback);

        sendBroadcast(request, "com.motorola.context.permission.CONTEXT");
    }


    /**
     * Builds the same request as fireOptOutIntent, but with feedback type associate_bt.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void fireOptInIntent(String deviceId)
    {
        //fire opt in intent with deviceId attached here

        Intent request = new Intent("com.motorola.context.engine.REQUEST");
        request.putExtra("com.motorola.context.engine.intent.extra.PUBLISHER_KEY",
            "com.motorola.context.publisher.InVehicle");
        request.putExtra("com.motorola.context.engine.intent.extra.CONSUMER_PACKAGE", getPackageName());
        request.putExtra("com.motorola.context.engine.intent.extra.EVENT", "feedback");
        HashMap feedback = new HashMap();
        feedback.put("type", "associate_bt");
        feedback.put("did", deviceId);
        request.putExtra("com.motorola.context.engine.intent.extra.FEEDBACK", feedback);

        sendBroadcast(request, "com.motorola.context.permission.CONTEXT");
    }

    // Fetch the associated bluetooth devices from the db and display in listview
    private class LoadBluetoothDevices extends AsyncTask<String, Void, Cursor> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Cursor doInBackground(String... arg0) {
            Cursor cursor = null;
            Uri driving_devices = Uri.parse(CONTENT_URI);

            try {
                cursor = getContentResolver().query(
                    driving_devices,
                    null,
                    SELECTION,
                    null, // selectionArgs,
                    null);
                // An empty cursor skips the loop but is still returned, and onPostExecute closes
                // it.
                if ((cursor != null) && !(cursor.getCount() <= 0) && cursor.moveToFirst()) {
                    do {
                        String id =
                            cursor.getString(cursor.getColumnIndexOrThrow(ID_COL));
                        String mac =
                            cursor.getString(cursor.getColumnIndexOrThrow(MAC_COL));
                        String name =
                            cursor.getString(cursor.getColumnIndexOrThrow(NAME_COL));
                        int userSetContext =
                            cursor.getInt(cursor.getColumnIndexOrThrow(USER_SET_CONTEXT_COL));
                        int usageContext =
                            cursor.getInt(cursor.getColumnIndexOrThrow(USAGE_CONTEXT_COL));
                        int feedbackContext =
                            cursor.getInt(cursor.getColumnIndexOrThrow(FEEDBACK_CONTEXT_COL));
                        if (Logger.DEVELOPMENT) {
                            Logger.d(TAG, "Device ID: " + id + " | MAC: " + mac + " | name: " + name);
                            Logger.d(TAG, "userSetContext: " + userSetContext + " | usageContext: "
                                + usageContext + " | feedbackContext: " + feedbackContext);
                        }
                    } while (cursor.moveToNext());
                }
            }
            catch (Exception e) {
                // On any exception, including a missing column from getColumnIndexOrThrow,
                // whatever cursor was obtained is still returned, possibly null.
                Logger.e(TAG, "Query for associated BT devices has failed!");
            }

            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            String[] from = { NAME_COL };
            int[] to = { android.R.id.text1 };

            // Only a non-empty cursor replaces the adapter; an empty result is closed and any old
            // adapter stays in place.
            if ((cursor != null) && !(cursor.getCount() <= 0)) {
                BtDevicesCursorAdapter oldAdapter = mAdapter;
                mAdapter = new BtDevicesCursorAdapter(PrefDriveSetting.this,
                    R.layout.associated_bluetooth_row, cursor, from, to, 0);
                mListView.setAdapter(mAdapter);
                // The old adapter is released only after the list holds the new one, so the list
                // never points at a closed cursor.
                if (oldAdapter != null) {
                    oldAdapter.changeCursor(null);
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    // This hosts the list of discovered BT devices for this user. Each row has the
    // name of the device, and a remove button (minus graphic)
    private class BtDevicesCursorAdapter extends SimpleCursorAdapter {
        public BtDevicesCursorAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            super.bindView(row, context, cursor);

            TextView nameTextView = (TextView) row.findViewById(R.id.text);
            final ImageButton removeButton = (ImageButton) row.findViewById(R.id.remove_button);
            final String name = cursor.getString(cursor.getColumnIndexOrThrow(NAME_COL));
            // Held as a final local so the listener set below keeps this row's id. On a recycled
            // row the new listener replaces the old one, so it never acts on a stale id.
            final String deviceId = cursor.getString(cursor.getColumnIndexOrThrow(ID_COL));
            int userSetContext =
                cursor.getInt(cursor.getColumnIndexOrThrow(USER_SET_CONTEXT_COL));

            // Set the name of the device
            nameTextView.setText(name);
            // Depending on the opt in state, set the controls accordingly

            if (mOptIn.isChecked()) {
                nameTextView.setEnabled(true);
                removeButton.setEnabled(true);
                removeButton.setImageResource(R.drawable.ic_content_remove);

                // This is only to reset if the list was empty and the user opted in
                // to the feature later. Doing this sets the empty view's graphic and text
                updateEmptyStateWithOptIn(true);
            }
            else {
                nameTextView.setEnabled(false);
                removeButton.setEnabled(false);
                removeButton.setImageResource(R.drawable.ic_content_remove_disabled);
                updateEmptyStateWithOptIn(false);
            }

            // Click listener for deleting device from the list
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayConsentDialog(deviceId);
                }
            });
        }
    }
}
