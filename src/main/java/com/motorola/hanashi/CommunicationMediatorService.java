package com.motorola.hanashi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.communicationListeners.IncomingCallReceiver;
import com.motorola.hanashi.communicationListeners.IncomingSmsReceiver;
import com.motorola.hanashi.ui.BaseFlowActivity;
import com.motorola.hanashi.ui.FlowActivity;
import com.motorola.hanashi.ui.ReadSmsFlowActivity2;
import com.motorola.hanashi.util.AnalyticsHelper;
import com.motorola.hanashi.util.HanashiUtils;
import com.motorola.hanashi.util.PermissionCheckerUtils;
import com.motorola.hanashi.util.PhoneSettingsHelper;
import com.motorola.hanashi.util.SmsInfo;
import com.motorola.hanashi.util.SmsInfoMachine;

/**
 * This is the central point to line up the initializing of calls and SMS listeners
 */
public class CommunicationMediatorService extends IntentService {

    /**
     * Only ACTION_INIT_TALK_TO_ME does anything. Intents are handled one at a time on a worker
     * thread, and the service stops once its queue is empty.
     */
    private static final String TAG = "CommMediatorService";
    
    /**
     * Created when the class loads and shared by all the static flow methods. onDestroy calls
     * destroy() on it, but the same object stays in this field.
     */
    private static SmsInfoMachine mSmsInfoMachine = SmsInfoMachine.getInstance();

    /**
     * The name passed to super is the name of the worker thread.
     */
    public CommunicationMediatorService() {
        super("CommMediatorService");
        // redeliver the intent if the service gets killed before finishing
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.i(TAG, "On handle intent: " + intent);
        final String action = intent.getAction();
        // Order: the receivers are switched first, then both flow flags are cleared, then the call
        // state is saved. This happens on both start and stop events.
        if (Constants.ACTION_INIT_TALK_TO_ME.equals(action)) {
            initListeners(intent);
            FlowActivity.IS_ACTIVE = false;
            BaseFlowActivity.IS_ACTIVE = false;
            saveCurrentCallState();
        } else {
            Logger.w(TAG, "Unhandled intent: " + action);
        }

    }
    
    
    @Override
    public void onDestroy(){
    	// This runs each time the queue drains, so the greeting preference is set back to true
    	// after every batch of intents.
    	getSmsMachineInstance().destroy();
    	
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getString(R.string.prefkey_say_greeting), true);
        editor.commit();
        super.onDestroy();
    }

    /**
     * This is a resource value, so it can differ by locale through resource qualifiers.
     */
    private boolean isCustomSupportedForCurrentLocale() {
        boolean isSupported = getResources().getBoolean(R.bool.aov_custom_dictation_enabled);
        return isSupported;
    }

    /**
     * Initialize the listeners for SMSs and calls. Should only be called once.
     *
     * @param intent The intent received through the Service.onStartCommand method.
     */
    private void initListeners(Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Init listeners");
        }

        // Read from the Preference Manager and start the SMS/call flow accordingly
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The settings screen saves these; the hard-coded constants are the defaults.
        boolean enableSMS = sharedPreferences.getBoolean(getString(R.string.prefkey_read_text),
                ConfigHardCodedConstants.HARDCODED_READ_TEXT);
        boolean enableIncomingCall = sharedPreferences.getBoolean(
                getString(R.string.prefkey_announce_callers),
                ConfigHardCodedConstants.HARDCODED_ANNOUNCE_CALLERS);

        int replyOption = ConfigHardCodedConstants.HARDCODED_REPLY_OPTION;
        sharedPreferences.getString(getString(R.string.prefkey_autoreply_contents), getString(R.string.ui_sms_autoreply_body));

        //custom dictation language not supported for current locale
        if(replyOption == Constants.REPLY_OPTION_CUSTOM
                && !isCustomSupportedForCurrentLocale()) {
        }

        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        }

        // With no intent or no extras, the defaults stand and both receivers are enabled. With
        // extras present, a missing EXTRA_START_LISTENERS key reads as false and disables both.
        if (extras != null) {
            final boolean isStartListenersEvent = extras.getBoolean(Constants.EXTRA_START_LISTENERS);
            if (isStartListenersEvent) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "IS START EVENT");
                }
                AnalyticsHelper.logTriggerEvent(this, TAG, "Started");
                // Without the talk-to-me permissions no listener starts and the modes are turned off.
                if (!PermissionCheckerUtils.hasTTMActivatePermissions(this)) {
                    PermissionCheckerUtils.broadcastDisableTTMModes(this);
                    enableIncomingCall = false;
                    enableSMS = false;
                }
            } else {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "IS NOT START EVENT");
                }
                enableIncomingCall = false;
                enableSMS = false;
                AnalyticsHelper.logTriggerEvent(this, TAG, "Terminated");
            }
        }


        // Disabling also removes the stored "autoreply sent" flag, so a later enable starts
        // without it.
        setSmsReceiverEnabled(enableSMS);

        boolean shouldAnnounceCallers = enableIncomingCall;

        //Turn off caller ID readout if we plan to announce callers
        PhoneSettingsHelper phoneSettingsHelper = PhoneSettingsHelper.getInstance(getApplicationContext());
        // Readout is only changed where the device offers it. The call receiver is toggled below
        // either way.
        if(phoneSettingsHelper.isCallerIdReadoutAvailable()) {
            if(shouldAnnounceCallers) {
                phoneSettingsHelper.turnOffCallerIdReadout();
            } else {
                phoneSettingsHelper.restoreCallerIdReadout();
            }
        }

        setCallReceiverEnabled(shouldAnnounceCallers);

    }

    /**
     * Get the current call state & persist as soon as the service starts.
     */
    private void saveCurrentCallState() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // This stores one of the TelephonyManager CALL_STATE_* values under "last_call_state", and
        // readers must use the same key.
        int callState = telManager.getCallState();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("last_call_state", callState);
        editor.commit();
    }

    /**
     * Enable/disable the Incoming call receiver
     *
     * @param enabled Whether to enable (true) or disable (false) the call receiver
     */
    private void setCallReceiverEnabled(boolean enabled) {
        // Disabling removes the missed-call "autoreply sent" flag before the receiver is switched
        // off.
        if (!enabled) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(getResources().getString(R.string.prefkey_missed_call_autoreply_sent));
            editor.commit();
        }

        //Enable or disable!
        HanashiUtils.setComponentEnabled(getApplicationContext(), IncomingCallReceiver.class, enabled);
    }

    /**
     * Enable/disable the SMS receiver
     *
     * @param enabled Whether to enable (true) or disable (false) the SMS receiver
     */
    private void setSmsReceiverEnabled(boolean enabled) {
        if (!enabled) {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(getResources().getString(R.string.prefkey_incoming_sms_autoreply_sent));
            editor.commit();
        }
        //Enable or disable
        HanashiUtils.setComponentEnabled(getApplicationContext(), IncomingSmsReceiver.class, enabled);
    }
    
    /**
     * Starts a flow for the current queue entry, then pops it. The values are handed to the lookup
     * task before pop(), so popping right away does not change what the task uses.
     */
    public static void startNextSmsFlow(Context ctx){
    	SmsInfo smsInfo = getSmsMachineInstance().getCurrentSmsInfo();
    	smsInfo.getMessage();
    	startSmsFlow(ctx, smsInfo.getMessage(), smsInfo.getContactAddress(), smsInfo.getInitialMessageTime());
    	getSmsMachineInstance().pop();
    }

    /**
     * Start the read SMS flow after contact info has been retrieved.
     *
     * @param ctx The Context used for finding the contact info.
     * @param initialMessage The initial message received from the SMS receiver.
     * @param sender The sender's phone number.
     * @param initialMessageTime The time that the initial message was received.
     */
    public static void startSmsFlow(Context ctx, String initialMessage,
            String sender, long initialMessageTime) {
        if(Logger.DEVELOPMENT) {
            Logger.d(TAG, "Starting SMS flow with at starttime: " + initialMessageTime);
        }
        //Start a contact task, which goes forth and gets contact info given the sender's number
        //It then grabs this info and calls startReadSmsFlowWithContactInfo with everything.
        ContactInfoTask task = new ContactInfoTask(ctx,
                initialMessage, sender, initialMessageTime);
        // The contact lookup runs in the background, and onPostExecute continues the flow on the
        // main thread.
        task.execute();
    }

    /**
     * Start the read SMS flow with everything known about the contact.
     *
     * @param ctx The context used to find contact information.
     * @param initialMessage The initial message that just came into the SMS receiver.
     * @param sender The number that the initial message came in from.
     * @param initialMessageTime The time that the initial message was received.
     * @param contactId The contact ID that owns the number.
     * @param contactName The contact name who owns the number.
     * @param photoId The photo ID of the contact.
     * @param isRetry Whether this call is the delayed retry.
     */
    private static void startReadSmsFlowWithContactInfo(final Context ctx,
    		final String initialMessage, final String sender,
                final long initialMessageTime, final long contactId, final String contactName,
                final long photoId, final boolean isRetry) {
    	
    	
        // Only a positive message time gates the flow. A sender not found in contacts (id -1,
        // empty name) still starts a flow when the time is positive.
        if (initialMessageTime > 0) {
            if(Logger.DEVELOPMENT) {
                Logger.d(TAG, "A valid contact name, positive contactId, and positive message timestamp were collected.");
                Logger.d(TAG, "If no flow is active, attempting to start one now...");
            }
            Intent intent = new Intent(ctx, ReadSmsFlowActivity2.class);
            intent.putExtra(Constants.EXTRA_SMS_FLOW_MESSAGE, initialMessage);
            intent.putExtra(Constants.EXTRA_SMS_FLOW_CONTACT_NUMBER, sender);
            intent.putExtra(Constants.EXTRA_SMS_FLOW_INITIAL_MESSAGE_TIME, initialMessageTime);
            intent.putExtra(Constants.EXTRA_SMS_FLOW_CONTACT_ID, contactId);
            intent.putExtra(Constants.EXTRA_SMS_FLOW_SENDER, contactName);
            intent.putExtra(Constants.EXTRA_SMS_FLOW_CONTACT_PHOTO_ID, photoId);
            // Required because ctx may be a service or receiver, and starting an activity from a
            // non-activity context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // If a flow is already active, there is one retry after 300 ms. The retry passes
            // isRetry = true, so if a flow is still active then, this message starts no flow.
            if (!HanashiUtils.isFlowActive()) {
                try {
                	if(Logger.DEVELOPMENT) {
                		Logger.d(TAG, "Triggering SMS flow at starttime: " + initialMessageTime);
                    }
                	ctx.startActivity(intent);
                } catch (Throwable ex) {
                	Logger.e(TAG, "Unable to start SMS flow ", ex);                    	
                }
            } else if(!isRetry){
            	//if a flow is already active, retry starting the SMS flow once after a short delay
                final long delayBeforeRetry = 300L;
                // This handler is bound to the calling thread's looper. Both callers run on the
                // main thread, so the retry does too.
                final Handler h = new Handler();
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "Delayed retry is happening! This is race condition city in the making!");
                        startReadSmsFlowWithContactInfo(ctx, initialMessage, sender, initialMessageTime, contactId, contactName, photoId, true);
                    }
                };
                h.postDelayed(r, delayBeforeRetry);
            }
        } else {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "The contact was not in the phone book or otherwise invalid. No flow will start.");
            }
        }
    }
    
    public static SmsInfoMachine getSmsMachineInstance(){
    	return mSmsInfoMachine;
    }

    /**
     * Takes its inputs through the constructor, and the execute() params are ignored. With no
     * cursor or no match, the id and photo stay -1 and the name stays empty.
     */
    private static class ContactInfoTask extends AsyncTask<String, Void, Void> {

        private final Context mContext;

        /**
         * The column indices below must follow this order.
         */
        private final String[] PROJECTION = new String[] {
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.PHOTO_ID,
        };

        private static final int CONTACT_ID_COLUMN = 0;
        private static final int CONTACT_NAME_COLUMN = 1;
        private static final int CONTACT_PHOTO_ID_COLUMN = 2;

        private String mName = "";
        private long mPhotoId = -1;
        private long mContactId = -1;
        private String initialMessage = "";
        private String sender = "";
        private long initialMessageTime = -1;

        private ContactInfoTask(Context context, String initialMessage,
                String sender, long initialMessageTime) {
            mContext = context;
            this.initialMessage = initialMessage;
            this.sender = sender;
            this.initialMessageTime = initialMessageTime;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Encoding keeps characters such as '/' or '#' in the number from altering the lookup
            // path.
            final Uri contactUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sender));
            final Cursor c = mContext.getContentResolver().query(
                    contactUri,
                    PROJECTION,
                    null,
                    null,
                    null);
            if (c != null) {
                try {
                    // Only the first matching contact is used.
                    if (c.moveToFirst()) {
                        mContactId = c.getLong(CONTACT_ID_COLUMN);
                        mName = c.getString(CONTACT_NAME_COLUMN);
                        mPhotoId = c.getLong(CONTACT_PHOTO_ID_COLUMN);
                    }
                } finally {
                    // The cursor is closed in finally, even if a getter throws.
                    c.close();
                }
            }
                
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);

            // A cancelled task starts no flow.
            if(!this.isCancelled()) {
                // This is the first attempt, so isRetry is false and one delayed retry is still
                // allowed.
                startReadSmsFlowWithContactInfo(mContext, initialMessage, sender, initialMessageTime,
                	mContactId, mName, mPhotoId, false);
            }
        }

    }
}
