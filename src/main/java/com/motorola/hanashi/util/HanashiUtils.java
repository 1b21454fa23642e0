package com.motorola.hanashi.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.R;
import com.motorola.hanashi.ui.BaseFlowActivity;
import com.motorola.hanashi.ui.FlowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Utility class to provide helper methods
 *
 */
public class HanashiUtils {

    private static final String TAG = "HanashiUtils";

    /**
     * Sent SMS content provider and its columns
     */
    private static final String SMS_SENT_URI = "content://sms/sent";
    private static final String SMS_SENT_BODY_COL = "body";
    private static final String SMS_SENT_ADDRESS_COL = "address";

    private static final String SETTINGS_ZEN_MODE = "zen_mode";

    /**
     * Markers that always count as a match in the expletive-aware checks
     */
    private static final String EXPLETIVE_ASTERISK = "**";
    private static final String EXPLETIVE_HASHTAG = "##";

    /* Cached results of the device capability checks */
    private static boolean sDeviceTestedForSTT = false;
    private static boolean sDeviceTestedForTTS = false;
    private static boolean sNuanceSTTSupported = false;
    private static boolean sNuanceTTSSupported = false;
    private static boolean sDeviceTestedForAOV = false;
    private static boolean sAOVPreInstalled = false;
    /**
     * The presence of this library file is the only test used for speech-to-text support.
     */
    private static final String FILE_NAME = "libdmt_elvis.so";
    private static final String FOLDER = "/system/lib/";

    private HanashiUtils() {
    }

    /**
     * Method to search for a given String in all search results. Search is
     * performed if the given String matches a result, or a result matches the
     * given String. This is not sensitive to trailing spaces or empty String
     * values in the list of search results.
     *
     * @param desiredPhrase Phrase to match against
     * @param tokens List of comma separated speech recognizer results
     * @return <code>true</code> if a match is found, <code>false</code>
     *         otherwise
     */
    public static final boolean checkForSingleWordMatch(String desiredPhrase,
            ArrayList<String> tokens) {
        // Lower-casing both sides makes the match case-insensitive. desiredPhrase must not be
        // null.
        String phrase = desiredPhrase.toLowerCase();
        if (tokens != null && !tokens.isEmpty()) {
            for (int i = 0; i < tokens.size(); i++) {
                String currentString = tokens.get(i);
                if (currentString != null) {
                    currentString = currentString.toLowerCase();
                } else {
                    // A null entry ends the whole search with false, even if a later entry would
                    // have matched.
                    return false;
                }

                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "--- current string: " + currentString + " desired: " + phrase);
                }

                // Containment works both ways. "call mom" matches the token "call" and also the
                // token "please call mom now". Empty tokens are skipped.
                if (!currentString.isEmpty() && (currentString.contains(phrase)
                        || (phrase.contains(currentString) == true))) {
                    return true;
                } else {
                    continue;
                }
            }
        }
        return false;
    }

    /**
     * Method to search for a given String in all search results. Search is
     * performed if the given String matches a result, or a result matches the
     * given String. This is not sensitive to trailing spaces or empty String
     * values in the list of search results.
     *
     * @param desiredPhrase Phrase to match against
     * @param tokens List of comma separated speech recognizer results
     * @return <code>true</code> if a match is found, <code>false</code>
     *         otherwise
     */
    private static final boolean checkForSingleWordMatchWithExpletives(String desiredPhrase,
            ArrayList<String> tokens) {
        if (tokens != null && !tokens.isEmpty()) {
            String phrase = desiredPhrase.toLowerCase();
            for (int i = 0; i < tokens.size(); i++) {
                String currentString = tokens.get(i);
                // Unlike checkForSingleWordMatch, entries are lower-cased without a null check, so
                // every entry must be non-null.
                currentString = currentString.toLowerCase();
                // Any token containing "**" or "##" counts as a match whatever the phrase, so such
                // a result satisfies every allowed phrase. Empty tokens are skipped.
                if (!currentString.isEmpty() && (currentString.contains(EXPLETIVE_ASTERISK) ||
                        currentString.contains(EXPLETIVE_HASHTAG) ||
                        currentString.contains(phrase) ||
                        (phrase.contains(currentString) == true))) {
                    return true;
                } else {
                    continue;
                }
            }
        }
        return false;
    }

    /**
     * Method to search for a given String in all search results. Match
     * successful if either string contains the other.
     *
     * @param desiredPhrase Phrase to match against
     * @param tokens List of comma separated speech recognizer results
     * @return <code>true</code> if a match is found, <code>false</code>
     *         otherwise
     */
    public static final boolean checkForStrictPhraseMatch(String desiredPhrase,
            ArrayList<String> tokens) {
        String phrase = desiredPhrase.toLowerCase();

        if (tokens != null && !tokens.isEmpty()) {
            for (int i = 0; i < tokens.size(); i++) {
                String currentString = tokens.get(i);
                currentString = currentString.toLowerCase();

                if (currentString.contains(phrase)
                        || (phrase.contains(currentString) == true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Method to search from an array of words against the speech recognizer
     * results
     *
     * @param allowedPhrases Phrases to match against
     * @param tokens List of comma separated speech recognizer results
     * @return <code>true</code> if a match is found, <code>false</code>
     *         otherwise
     */
    public static final boolean checkForArraySingleWordMatch(String[] allowedPhrases,
            ArrayList<String> tokens) {
        if (tokens != null && !tokens.isEmpty()) {
            // Phrases are tried in array order and the first hit returns. When tokens is null or
            // empty, false is returned without reading allowedPhrases.
            for (int i = 0; i < allowedPhrases.length; i++) {
                String currentString = allowedPhrases[i];
                if (checkForSingleWordMatch(currentString.toLowerCase(), tokens)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Method to search from an array of words against the speech recognizer
     * results with expletives check too.
     *
     * @param allowedPhrases Phrases to match against
     * @param tokens List of comma separated speech recognizer results
     * @return <code>true</code> if a match is found, <code>false</code>
     *         otherwise
     */
    public static final boolean checkForArraySingleWordMatchWithExpletives(
            String[] allowedPhrases,
            ArrayList<String> tokens) {
        // There is no tokens check here. The per-phrase helper returns false for null or empty
        // tokens, so the result is the same. allowedPhrases is always iterated, though, and must
        // be non-null.
        for (int i = 0; i < allowedPhrases.length; i++) {
            String currentString = allowedPhrases[i];
            if (checkForSingleWordMatchWithExpletives(currentString.toLowerCase(), tokens)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a String with raw emoji codes replaced by their converted form
     *
     * @param string String to convert
     * @return converted String
     */
    public static String getEmojiSupportedString(Context ctx, String string) {
        String convertedString = string;
        // The two arrays are paired by index: convertedEmoji[i] replaces rawEmoji[i], so
        // convertedEmoji needs at least as many items as rawEmoji.
        String[] rawEmoji = ctx.getResources().getStringArray(R.array.emoji_raw);
        String[] convertedEmoji = ctx.getResources().getStringArray(R.array.emoji_converted);

        // Replacements run in array order on the already-converted text. A converted form that
        // contains a later raw code is therefore converted again.
        for (int i = 0; i < rawEmoji.length; i++) {
            if (convertedString.contains(rawEmoji[i])) {
                convertedString = convertedString.replace(rawEmoji[i], convertedEmoji[i]);
            }
        }

        return convertedString;
    }

    /**
     * Method to format a String before sending it as SMS
     *
     * @param string String to format for messaging
     * @return {@link String} to send as a message
     */
    public static final String formatStringForSms(String string) {
        // Only strings of two or more chars are changed: "ok" becomes "Ok", while "k" is returned
        // as is. Input must be non-null.
        if (string.length() > 1) {
            /**
             * Make the first character upper case.
             */
            String formattedString = string.substring(0, 1).toUpperCase() + string.substring(1);
            return formattedString;
        } else {
            return string;
        }
    }

    /**
     * Returns a String from the array "prompt_sending_your_autoreply" to
     * announce sending a reply-back response
     *
     * @param ctx Android Context object
     * @return {@link String} to announce sending an SMS
     */
    public static String getSendingTextString(Context ctx) {
        return getRandomStringFromArray(ctx, R.array.prompt_sending_your_autoreply);
    }

    /**
     * Returns a uniformly chosen item of the string-array resource. The array must not be empty,
     * because nextInt(0) throws IllegalArgumentException.
     */
    public static String getRandomStringFromArray(Context ctx, int resourceId) {
        String[] array = ctx.getResources().getStringArray(resourceId);
        Random random = new Random();
        int min = 0;
        int max = array.length;
        // With min 0 this is nextInt(length), giving an index in [0, length).
        int randomInt = random.nextInt(max - min) + min;
        return array[randomInt];
    }

    /**
     * Returns the caller id in a form suitable for reading out; phone numbers
     * are spelled digit by digit.
     *
     * @param contactNumber number used if no name is given
     * @param contactName name of the caller
     */
    public static final String getSpeakableCallerId(String contactNumber, String contactName) {
        // A non-empty name wins. The number is used only when the name is null or empty.
        String callerId;
        callerId = TextUtils.isEmpty(contactName) ? contactNumber : contactName;

        // we have the caller id, now process it to strip separators if its a number
        callerId = stripSeparatorIfNumber(callerId);
        // Next check if it's a number
        if (isPhoneNumber(callerId)) {
            // Example: "(555) 123-4567" is stripped to "5551234567" and read out as "5 5 5 1 2 3 4
            // 5 6 7 " with a trailing space. A name made only of digits and separators is spelled
            // out too.
            callerId = numberToSingleDigit(callerId);
        }
        return callerId;
    }

    /**
     * Puts a space after every dialable char, and one before a dialable char that follows any
     * other char. So "1x2" becomes "1 x 2 ".
     */
    private static final String numberToSingleDigit(String number) {
        StringBuilder builder = new StringBuilder();
        int len = number.length();
        boolean prependSpace = false;
        for (int i = 0; i < len; i++) {
            char c = number.charAt(i);
            String str = Character.toString(c);
            if (PhoneNumberUtils.isDialable(c)) {
                // add blank space before this number if last char was not a digit
                if (prependSpace) {
                    builder.append(" ");
                }
                // add blank space after this number
                builder.append(str + " ");
                // We added blank space after this digit, so we don't need one
                // before the next number
                prependSpace = false;
            } else {
                // Otherwise, add the character as is without extra space
                builder.append(str);
                // mark that next number should add a space before it
                prependSpace = true;
            }
        }
        return builder.toString();
    }

    /**
     * Method to strip separators from a phone number.
     *
     * @return {@link String} with all delimiters stripped out
     */
    private static final String stripSeparatorIfNumber(String string) {
        if (isPhoneNumber(string)) {
            return PhoneNumberUtils.stripSeparators(string);
        } else {
            return string;
        }
    }

    /**
     * Method to determine whether given string is a phone number or not
     *
     * @param string String to examine
     * @return <code>true</code> if string is a phone number. Returns
     *         <code>false</code> for empty or null input.
     */
    private static final boolean isPhoneNumber(String string) {
        boolean isNumber = false;

        if (!TextUtils.isEmpty(string)) {
            // Check for valid phone number
            int len = string.length();
            // Besides dialable chars, only '(', ')', '-' and ' ' are allowed. So "--" or a string
            // of spaces also counts as a number.
            for (int i = 0; i < len; i++) {
                char c = string.charAt(i);
                // All dialable characters are possible phone number characters
                if ((c != '(') && (c != ')') && (c != '-') && (c != ' ')
                        && !PhoneNumberUtils.isDialable(c)) {
                    return false;
                }
            }
            isNumber = true;
        }
        return isNumber;
    }

    /**
     * Method to send text/short-messages
     *
     * @param number Number to send message to
     * @param text Text to send
     */
    public static final void sendTextMessage(Context context, String number, String text) {
        // An empty number or empty text only logs a warning; nothing is sent or recorded.
        if (TextUtils.isEmpty(number)) {
            Logger.w(TAG, "Cannot send text, invalid phone number: " + number);
            return;
        } else if (TextUtils.isEmpty(text)) {
            Logger.w(TAG, "Cannot send empty text message");
            return;
        }

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Sending text via sms manager");
        }
        sendTextBySmsManager(context, number, text);
    }

    /**
     * Method to send text/short-messages via SmsManager
     */
    private static final void sendTextBySmsManager(Context context, String number, String text) {
        // Splits the text into SMS-sized parts and sends them as one multipart message. No sent or
        // delivery intents are passed, so the outcome of the send is not reported here.
        SmsManager smsManager = SmsManager.getDefault();
        try {
            smsManager.sendMultipartTextMessage(number, null,
                    smsManager.divideMessage(text), null,
                    null);
        } catch (NullPointerException e) {
            if (Logger.DEVELOPMENT) {
                Logger.e(TAG, "NPE in sending multipart message. Is the message divided correctly?");
            }
            return;
        }

        /*
         * Add sent text to the sent messages content provider.
         */
        ContentValues values = new ContentValues();
        // The sent-box row is written only when the send call above did not throw. It holds the
        // text before splitting.
        values.put(SMS_SENT_ADDRESS_COL, number);
        values.put(SMS_SENT_BODY_COL, text);

        context.getContentResolver().insert(Uri.parse(SMS_SENT_URI), values);
    }

    /**
     * Sets the enabled state of the specified component via the package
     * manager.
     *
     * @param cls Class to enable/disable
     * @param enabled <code>true</code> to enable, <code>false</code> to disable
     */
    public static final void setComponentEnabled(Context context, Class<?> cls, boolean enabled) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Set component: " + cls.getSimpleName() + ", enabled: " + enabled);
        }
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the app process running after the change to its own component.
        pm.setComponentEnabledSetting(new ComponentName(context, cls),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Method to check if bluetooth connection of given type is available
     *
     * @param ctx Application Context
     * @param profile Bluetooth profile to query
     * @return <code>true</code> if a connected bluetooth connection exists,
     *         <code>false</code> if it doesn't or if it is not enabled
     */
    public static boolean isBluetoothAvailable(Context ctx, int profile) {
        boolean result = false;

        // getDefaultAdapter returns null on devices without Bluetooth; that case yields false.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Logger.w(TAG, "BLUETOOTH: Adapter is null");
        } else {
            boolean enabled = bluetoothAdapter.isEnabled();

            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "BLUETOOTH: Got Adapter, enabled: ", enabled);
            }

            if (enabled) {
                // Only the connected state counts; connecting or disconnecting yields false.
                // BluetoothHeadset.STATE_CONNECTED is the shared profile constant, so this works
                // for any profile value passed in.
                int state = bluetoothAdapter.getProfileConnectionState(profile);

                result = (state == BluetoothHeadset.STATE_CONNECTED) ? true
                        : false;

                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "BLUETOOTH: profile: ", profile, ", connection state: ", state,
                            ", connected: ",
                            result);
                }
            }
        }

        return result;
    }

    /**
     * True while either flow activity reports itself active through its static flag.
     */
    public static boolean isFlowActive() {
        return BaseFlowActivity.IS_ACTIVE || FlowActivity.IS_ACTIVE;
    }

    /**
     * Returns a greeting at most once, until the say-greeting preference is set back to true. The
     * preference defaults to true when it was never stored.
     */
    public static String getTimeBasedGreeting(Context context) {

        String greeting = "";
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        boolean sayGreeting = sharedPreferences.getBoolean(context
                .getString(
                        R.string.prefkey_say_greeting), true);

        if (sayGreeting) {

            // Hours 11-13 and 17-19 have no case and give an empty greeting. The preference then
            // stays true, so a later call in a covered hour can still greet. Hours 0-3 reuse the
            // evening greeting.
            switch (hour) {
                case 0:
                case 1:
                case 2:
                case 3:
                    greeting = context.getString(R.string.greeting_good_evening);
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    greeting = context.getString(R.string.greeting_good_morning);
                    break;
                case 14:
                case 15:
                case 16:
                    greeting = context.getString(R.string.greeting_good_afternoon);
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                    greeting = context.getString(R.string.greeting_good_evening);
                    break;
            }

            // The flag is cleared only after a greeting was actually chosen. commit writes it
            // synchronously before returning.
            if (!greeting.isEmpty()) {
                editor.putBoolean(
                        context.getString(R.string.prefkey_say_greeting), false);
                editor.commit();
            }

        }

        return greeting;
    }

    public static boolean isWiredHeadsetPlugged(Context context) {

        // registerReceiver with a null receiver registers nothing. It just returns the last sticky
        // ACTION_HEADSET_PLUG broadcast, or null if there is none.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        Intent headsetIntent = context.registerReceiver(null, filter);
        boolean isPlugged = false;
        if (headsetIntent != null) {
            // The extra "state" is 1 when plugged and 0 when unplugged. A missing extra or a null
            // intent reads as unplugged.
            isPlugged = headsetIntent.getIntExtra("state", 0) == 1 ? true
                    : false;
        }

        return isPlugged;
    }

    /*
     * Helper method to determine if Talk to Me action is active
     */
    public static final boolean isValidActiveAction(Context context) {
        // Drive mode is checked first; home is queried only when drive is not active. Each case
        // needs both the mode and its talk-to-me action to be reported active.
        boolean isDriveTalkToMeActive = isModeActive(context, "driving")
                && isActionActive(context, "com.motorola.hanashi.talktome.driving");

        if (isDriveTalkToMeActive) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Drive mode and its talk-to-me action is active");
            }
        } else {
            boolean isHomeTalkToMeActive = isModeActive(context, "home")
                    && isActionActive(context, "com.motorola.hanashi.talktome.home");
            if (isHomeTalkToMeActive) {
                if (Logger.DEVELOPMENT) {
                    Logger.d(TAG, "Home mode and its talk-to-me action is active");
                }
            } else {
                return false;
            }
        }
        return true;
    }

    private static final boolean isModeActive(Context context, String modeKey) {
        try {
            Uri modesUri = Uri.parse("content://com.motorola.assist.provider/modes");
            String[] projection = new String[] {
                    "status"
            };
            String[] selectionArgs = new String[] {
                    modeKey
            };
            // Only the first row whose key equals modeKey is read. No row, a null cursor or any
            // exception, including a missing provider, gives false.
            Cursor cursor = context.getContentResolver().query(modesUri, projection,
                    "key=?", selectionArgs,
                    null);

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        // status 5 means active
                        return (cursor.getInt(0) == 5);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, e, " Error getting active status for mode: ", modeKey);
        }

        return false;
    }

    private static final boolean isActionActive(Context context, String actionKey) {
        try {
            Uri actionsUri = Uri.parse("content://com.motorola.assist.provider/actions");
            String[] projection = new String[] {
                    "status"
            };
            String[] selectionArgs = new String[] {
                    actionKey
            };
            // Same lookup as isModeActive, against the actions table. Every failure reads as
            // inactive.
            Cursor cursor = context.getContentResolver().query(actionsUri, projection,
                    "key=?", selectionArgs,
                    null);
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        // status 5 means active
                        return (cursor.getInt(0) == 5);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, e, " Error getting active status for action: ", actionKey);
        }

        return false;
    }

    public static boolean isNuanceTTSSupported(Context context) {
        // The first result is kept in static fields for the life of the process, so a later
        // install or removal of the engine is not seen.
        if (!sDeviceTestedForTTS) {
            PackageManager manager = context.getPackageManager();
            List<PackageInfo> packList = manager.getInstalledPackages(
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            for (PackageInfo info : packList) {
                String packageName = info.packageName;
                if (packageName.equals("com.motorola.tts")) {
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG, "Nuance TTS engine exists in the device");
                    }
                    sNuanceTTSSupported = true;
                    break;
                }
            }
            sDeviceTestedForTTS = true;
        }
        Logger.i(TAG, "Is Nuance TTS Supported: ", sNuanceTTSSupported);
        return sNuanceTTSSupported;
    }

    public static boolean isNuanceSTTSupported() {
        if (!sDeviceTestedForSTT) {
            // Only the presence of the library file is checked, and the result is cached like the
            // TTS check.
            File f = new File(FOLDER + FILE_NAME);
            if (f.exists()) {
                sNuanceSTTSupported = true;
            } else {
                sNuanceSTTSupported = false;
            }
            sDeviceTestedForSTT = true;
        }
        Logger.i(TAG, "Is Nuance STT Supported: ", sNuanceSTTSupported);
        return sNuanceSTTSupported;
    }

    public static boolean isAOVPreInstalled(Context context) {

        // Cached after the first call, including the not-found outcome.
        if (sDeviceTestedForAOV) {
            return sAOVPreInstalled;
        }
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo("com.motorola.audiomonitor",
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            // Counts only a system image app or an update of one. A user-installed copy with this
            // package name yields false.
            if((info.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0){
                Logger.i(TAG, "AoV package has been pre-installed on this device");
                sAOVPreInstalled = true;
            }
        }catch (PackageManager.NameNotFoundException nne){
            Logger.i(TAG, "AoV package has NOT been pre-installed on this device");
        }
        sDeviceTestedForAOV = true;
        return sAOVPreInstalled;
    }

    public static boolean isZenModeOn(Context context) {
        ContentResolver resolver = context.getContentResolver();
        int zenModeStatus = 0;

        try {
            // A missing setting leaves 0 and reads as off. Any non-zero zen mode value reads as
            // on.
            zenModeStatus = Settings.Global.getInt(resolver, SETTINGS_ZEN_MODE);
        } catch (Settings.SettingNotFoundException e) {
            Logger.w(TAG, "Could not get Zen Mode status from provider. ");
        }
        return zenModeStatus != 0;
    }

    public static boolean setToVibrate(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // True only for vibrate; silent and normal both yield false.
        return am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }
}
