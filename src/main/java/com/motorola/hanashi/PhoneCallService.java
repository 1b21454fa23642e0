/*
 * Reacts to phone-state broadcasts by comparing the current call state with the state saved from
 * the previous broadcast. From that transition it decides whether to launch a spoken incoming-call
 * screen, start a missed-call flow, or reset the audio mode. The previous state and the last
 * ringing caller's number live in the default SharedPreferences, so they persist between intents
 * and service instances. handleCallState reads both, acts, and then saves the new state, and the
 * missed-call path reads back the number that the ringing path stored. Intents are handled one at
 * a time on the IntentService worker thread, so each transition sees the state the prior intent
 * committed.
 */
package com.motorola.hanashi;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.ui.InvisibleIncomingCallFlowActivity;
import com.motorola.hanashi.ui.MissedCallFlowActivity;
import com.motorola.hanashi.util.ContactUtils;
import com.motorola.hanashi.util.HanashiUtils;
import com.motorola.hanashi.util.SystemProperties;

import java.util.Set;

public class PhoneCallService extends IntentService {

    private static final String TAG = "PhoneCallService";

    /**
     * Preference key for the TelephonyManager call state saved by the last handled broadcast; it
     * is public, so other code can use the same key in the default preferences.
     */
    public static final String LAST_CALL_STATE_KEY = "last_call_state";

    /**
     * Holds the number of the last ringing caller; it is written only for an empty number or for
     * one that matched a contact, and it is removed whenever the phone goes idle.
     */
    private static final String LAST_INCOMING_CALL_NUMBER_KEY =
            "last_incoming_call_number";

    /**
     * Matched case-sensitively as a substring of the incoming number to detect a withheld caller
     * on brands that need a special readout.
     */
    private static final String PRIVATE_NUMBER = "PRIVATE NUMBER";

    /**
     * Set by startMissedCallFlow and overwritten on each missed call that reaches the launch step;
     * otherwise it stays null.
     */
    private Intent missedCallStartIntent = null;

    public PhoneCallService() {
        super("PhoneCallService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "onHandleIntent: " + intent);
        }

        String action = intent.getAction();

        // Any other action is only logged, so a forwarded intent must keep the phone-state action
        // to be processed.
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            handleCallState(intent);
        } else {
            Logger.w(TAG, "Unknown intent: " + intent);
        }
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Handle call information.
     *
     * @param intent
     */
    private void handleCallState(Intent intent) {
        // Any exception, such as a failed system service lookup, is logged and swallowed; when it
        // happens before the final save, the previous state is kept, and the next broadcast is
        // compared against that older state.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // The state is read live from TelephonyManager rather than from the broadcast's
            // extras, so a queued intent sees the state at handling time; getLastCallState
            // defaults to IDLE, so the first broadcast ever handled is treated as leaving idle.
            int callState = telManager.getCallState();
            int lastCallState = getLastCallState(prefs);

            if (Logger.DEVELOPMENT) {
                Logger.d(TAG,
                        new StringBuilder().append("Call states, new: ").append(callState)
                                .append(", last: ").append(lastCallState).toString());
            }

            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Current audio mode: " + audioManager.getMode());
            }

            // A typical missed call: broadcast one has RINGING with last IDLE, which stores the
            // caller and saves RINGING; broadcast two has IDLE with last RINGING, so the stored
            // number feeds the missed-call flow and is then cleared.
            if (callState == TelephonyManager.CALL_STATE_IDLE) {
                if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                    // missed call
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "Missed call");
                    }

                    if (isMissedCallFlowEnabled()) {
                        String lastIncomingCallNumber = getLastIncomingCall(prefs);

                        // An empty value means the caller had no number or matched no contact, so
                        // no missed-call flow starts for them.
                        if (!TextUtils.isEmpty(lastIncomingCallNumber)) {
                            startMissedCallFlow(lastIncomingCallNumber);
                        }
                    } else {
                        if (Logger.DEVELOPMENT) {
                            Logger.d(TAG, "Reply option is none for missed call flow");
                        }
                    }
                } else if (lastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // the user finished a call

                    audioManager.getMode();

                    // Going from OFFHOOK to IDLE means a call ended, and the audio mode is forced
                    // back to normal.
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }

                // Cleared on every idle transition, so a stale number cannot be reused by a later
                // missed call.
                removeLastIncomingCall(prefs);
            } else if (callState == TelephonyManager.CALL_STATE_RINGING) {
                // incoming call

                if (lastCallState == TelephonyManager.CALL_STATE_IDLE) {
                    // this is an incoming call

                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "Phone ringing for incoming call");
                    }

                    // Only the IDLE to RINGING edge gets here; a call that rings while another is
                    // off-hook skips the announcement, but its state is still saved below.
                    String incomingNumber = intent
                            .getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    String contactName = null;
                    // A missing number is stored as empty, and the missed-call path later skips
                    // it.
                    if (TextUtils.isEmpty(incomingNumber)) {
                        saveLastIncomingCall(prefs, "");
                        contactName = getString(R.string.unknown_number);
                        // TODO: Deal with "private number" and "no caller
                        // id"
                    } else {
                        // The number is stored only when a contact matches, so unknown numbers
                        // never reach the missed-call flow; for them contactName stays null unless
                        // the restricted-number rule below applies.
                        ContactUtils.ContactInfo contactInfo = ContactUtils.getContactInfo(getContentResolver(),
                                incomingNumber);
                        if (contactInfo != null) {
                            saveLastIncomingCall(prefs, incomingNumber);
                            contactName = contactInfo.getDisplayName();
                        }

                        // Runs after the contact lookup, so the restricted label replaces any
                        // contact name already set.
                        if (brandRequiresPrivateNumberReadout(getBrand())) {
                            if (incomingNumber.contains(PRIVATE_NUMBER)) {
                                if (Logger.DEVELOPMENT) {
                                    Logger.d(TAG,
                                            "Carrier requires specific readout for restricted numbers");
                                }

                                contactName = getString(R.string.restricted_num);
                            }
                        }
                    }

                    // Blocks the worker thread for 800 ms before the Bluetooth check and the
                    // launch, while later phone-state intents queue behind this one.
                    SystemClock.sleep(800);

                    if (!HanashiUtils
                            .isBluetoothAvailable(getApplicationContext(), 1)) {
                        // Only continue if Bluetooth is not available.
                        startInvisibleIncomingCallFlow(incomingNumber, contactName);
                    }
                }
            } else if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                // the user picked up the phone

                if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                    // this is an incoming call that was picked up

                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "Picked up the call");
                    }
                }
            }

            // Saved for every state, including states that trigger no action, so the next
            // broadcast compares against this one.
            saveLastCallState(prefs, callState);

        } catch (Exception e) {
            Logger.e(TAG, e, " Error handling phone call");
        }
    }

    /**
     * Scans the resource array linearly with case-insensitive equality, so an entry that differs
     * from the brand only in letter case still matches; an empty array yields false.
     */
    private boolean brandRequiresPrivateNumberReadout(String brand) {
        boolean resp = false;
        String[] brands = getResources().getStringArray(
                R.array.brands_requiring_restricted_number_readout);

        for (int i = 0; i < brands.length; i++) {
            if (brands[i].equalsIgnoreCase(brand)) {
                resp = true;
                break;
            }
        }

        return resp;
    }

    private void startInvisibleIncomingCallFlow(String incomingNumber, String contactName) {
        // contactAlreadyExit is true whenever contactName is non-empty, which includes the
        // unknown-number and restricted-number labels as well as real contact names.
        String caller = HanashiUtils.getSpeakableCallerId(incomingNumber, contactName);
        boolean contactAlreadyExit = !TextUtils.isEmpty(contactName);

        Intent intent = new Intent(getApplicationContext(), InvisibleIncomingCallFlowActivity.class);
        intent.putExtra("com.motorola.hanashi.intent.extra.CONTACT_NAME", caller);
        intent.putExtra("com.motorola.hanashi.intent.extra.CONTACT_ALREADY_EXIST", contactAlreadyExit);

        // NEW_TASK is needed to start an activity from a service context; combined with
        // CLEAR_TASK, any existing task for the activity is cleared before it starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Throwable is caught so that a launch failure is logged instead of propagating into
        // handleCallState.
        try {
            startActivity(intent);
        } catch (Throwable e) {
            Logger.e(TAG, "Unable to start incoming call flow ", e);
        }
    }

    private boolean isMissedCallFlowEnabled() {
        PreferenceManager.getDefaultSharedPreferences(this);

        return true;
    }

    private void startMissedCallFlow(String number) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean doCalls = true;

        if (!doCalls) {
            // user has opted not to handle calls, likely while in Drive Mode
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG,
                        "User has opted not to handle missed calls, likely while Drive Mode is active");
            }

        } else {
            // check with the list of set of contacts who've gotten the autoreply
            Set<String> autoReplyList = prefs.getStringSet(
                    getResources().getString(R.string.prefkey_missed_call_autoreply_sent), null);
            // The stored set holds numbers that have already received an auto-reply; null means no
            // set has been saved yet, and here it only changes the log line.
            if (autoReplyList != null) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Set of users who have been autoreplied to is not null");
                }
            } else {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Set of users who have been autoreplied to is null");
                }
            }

            // Looked up again from the number stored during ringing; the resulting ContactInfo is
            // passed to the activity as an extra.
            ContactUtils.ContactInfo contactInfo = ContactUtils.getContactInfo(getContentResolver(), number);

            if (contactInfo == null) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Missed call from unknown contact");
                }
            } else if (autoReplyList != null && autoReplyList.contains(number)) {
                // The auto-reply goes to each number once while talk-to-me runs.
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "This number has been autoreplied to already");
                }
            } else {
                // Reached only for a known contact whose number is not in the auto-reply set; the
                // comparison is an exact string match, so a differently formatted copy of the same
                // number would not match.
                missedCallStartIntent = new Intent(getApplicationContext(),
                        MissedCallFlowActivity.class);
                missedCallStartIntent.putExtra("com.motorola.hanashi.intent.extra.PHONE_NUMBER", number);
                missedCallStartIntent.putExtra("com.motorola.hanashi.intent.extra.CONTACT_INFO", contactInfo);
                missedCallStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    // The launch is skipped, not deferred, when another flow is active, when the
                    // locale resource flag is false, or when the phone is off-hook by the time
                    // this runs, for example because a new call was already answered.
                    if (!HanashiUtils.isFlowActive()) {
                        //TODO: add check for perference of reply
                        if (getResources().getBoolean(R.bool.is_locale_supported)
                                && missedCallStartIntent != null) {
                            TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                            int callState = telManager.getCallState();
                            if (callState != TelephonyManager.CALL_STATE_OFFHOOK) {
                                startActivity(missedCallStartIntent);
                            }
                        } else {
                            // TODO: Handle read only case
                        }
                    }
                } catch (Throwable e) {
                    Logger.e(TAG, "Unable to start missed call flow ", e);
                }
            }
        }
    }

    private int getLastCallState(SharedPreferences prefs) {
        return prefs.getInt(LAST_CALL_STATE_KEY, TelephonyManager.CALL_STATE_IDLE);
    }

    private void saveLastCallState(SharedPreferences prefs, int callState) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(LAST_CALL_STATE_KEY, callState);
        // commit writes synchronously, so the value is stored before the next queued intent reads
        // it; its success result is ignored.
        editor.commit();
    }

    private String getLastIncomingCall(SharedPreferences prefs) {
        return prefs.getString(LAST_INCOMING_CALL_NUMBER_KEY, "");
    }

    private void saveLastIncomingCall(SharedPreferences prefs, String lastCall) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(LAST_INCOMING_CALL_NUMBER_KEY, lastCall);
        editor.commit();
    }

    private void removeLastIncomingCall(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(LAST_INCOMING_CALL_NUMBER_KEY);
        editor.commit();
    }

    private static String getBrand() {
        // The customer-id property takes priority, and the product brand property is used when it
        // is empty or absent.
        String brand = SystemProperties.get("ro.mot.build.customerid", "");
        if (TextUtils.isEmpty(brand)) {
            brand = SystemProperties.get("ro.product.brand", "");
        }
        return brand;
    }
}
