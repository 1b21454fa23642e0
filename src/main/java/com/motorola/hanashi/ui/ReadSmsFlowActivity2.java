/*
 * Runs a hands-free voice flow for one incoming text message: it asks whether to read or ignore
 * the message, reads it aloud, then ends, offers a stored autoreply, or lets the user dictate and
 * confirm a reply, depending on the saved reply option. Each spoken prompt carries a prompt-state
 * string as its utterance id, and its completion decides whether to listen next. Each recognition
 * result goes to the promptNFlow handler for the flow machine's current index. Background tasks
 * fetch the sender's first name and photo, merge follow-up messages, send the reply and queue
 * messages that arrived during the flow.
 */
package com.motorola.hanashi.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.CommunicationMediatorService;
import com.motorola.hanashi.ConfigHardCodedConstants;
import com.motorola.hanashi.R;
import com.motorola.hanashi.stt.STTHelper;
import com.motorola.hanashi.stt.STTManager;
import com.motorola.hanashi.util.AnalyticsHelper;
import com.motorola.hanashi.util.HanashiUtils;
import com.motorola.hanashi.util.SmsInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * One instance handles one message; the prompt index held by the flow machine is the shared state
 * that every callback reads or advances. mDidNotUnderstandCount and mNoMatchErrorCount count
 * consecutive failures and are reset on successful transitions.
 */
public class ReadSmsFlowActivity2 extends FlowActivity {

    private static final String TAG = "ReadSmsFlowActivity";
    private static final String CHECKIN_TAG = "IncomingSmsListen";

    private static final String FULL_STOP_CHARACTER = "...";
    private static final String WHITESPACE_CHARACTER = " ";

    /**
     * Contact columns for a contact lookup.
     */
    private static final String[] PROJECTION = new String[] {
        ContactsContract.Contacts._ID,
        ContactsContract.Contacts.PHOTO_ID,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
    };

    /**
     * Points at the SMS inbox provider; both query tasks read from it and SMSLoaderTask also marks
     * rows read through it.
     */
    private final static String SMS_SENT_URI = "content://sms/inbox";

    /**
     * Starts as the incoming message body; SMSLoaderTask may widen it to the merged text, and in
     * the reply paths it is overwritten with the dictated reply or the autoreply body before
     * sending.
     */
    String mMessageText = "";
    String mSender = "";
    private String mSenderFirstName = "";
    String mContactNumber = "";
    /**
     * -1 means the sender is not a known contact; onCreate then skips the first-name lookup and
     * shows the unknown-sender string.
     */
    long mContactId = -1;
    long mContactPhotoId = -1;
    /**
     * Shared by all promptNFlow handlers: the first unmatched answer re-asks the current prompt,
     * the second (count reaches 2) speaks the generic error and ends via STT_RECOGNIZER_ERROR.
     */
    int mDidNotUnderstandCount = 0;
    /**
     * Lower date bound for SMSLoaderTask when it collects this sender's messages.
     */
    long mInitialMessageTime = -1;

    /**
     * Lower date bound for SMSRetryTask, so it only sees messages that arrived after this activity
     * was created.
     */
    long mCreateTime = -1;
    /**
     * Stays -1 until the first onInitComplete; any later call sees it set and only logs, so the
     * greeting is never spoken twice.
     */
    long mInitCompleteTime = -1;
    /**
     * Set when listening starts on the read-or-ignore prompt; SMSRetryTask keeps this sender's
     * messages only from this time on, since earlier ones were merged by SMSLoaderTask.
     */
    long mConfirmReadMessageTime = -1;

    /**
     * Utterance ids and prompt states; they are registered in this order, so PROMPT_n is the state
     * the switches below handle as index n.
     */
    private static final String PROMPT_0 = "INCOMING SMS";
    private static final String PROMPT_1 = "READING SMS";
    private static final String PROMPT_2 = "WOULD YOU LIKE TO SEND A MESSAGE?";
    private static final String PROMPT_3 = "COMPOSE YOUR MESSAGE";
    private static final String PROMPT_4 = "THIS IS WHAT YOU COMPOSED";
    private static final String PROMPT_5 = "SENDING AUTOREPLY";
    private static final String PROMPT_6 = "SENDING YOUR MESSAGE";

    private SMSLoaderTask mSMSLoaderTask;
    private SMSRetryTask mSMSRetryTask;
    private FirstNameTask mFirstNameTask;
    private SendTextMessageTask mSendTextMessageTask;

    /**
     * 0 read only, 1 canned autoreply, 2 custom dictated reply; read from preferences in onCreate
     * and lowered from 2 to 1 in onResume when the locale lacks custom support.
     */
    private int mReplyOptions = 0;

    /**
     * Created lazily for free-form dictation in state 3 and torn down in onPause and onStop.
     */
    private STTHelper mGoogleSttHelper;

    /**
     * Counts consecutive recognizer no-match errors; reset by every successful recognition.
     */
    private int mNoMatchErrorCount = 0;

    /**
     * Reads the message, sender number, times, contact id, name and photo id from the launching
     * intent, records the creation time, then reads the saved reply option from default
     * preferences. A known contact id starts the asynchronous first-name lookup; otherwise the
     * display name is replaced with the unknown-sender string.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mMessageText = intent.getStringExtra("message");
        mContactNumber = intent.getStringExtra("sender");
        mInitialMessageTime = intent.getLongExtra("initialMessageTime", -1);
        mContactId = intent.getLongExtra("contactId", -1);
        mSender = intent.getStringExtra("contactName");
        mContactPhotoId = intent.getLongExtra("contactPhotoId", -1);

        mCreateTime = System.currentTimeMillis();

        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "New incoming SMS with info:");
            Logger.d(TAG, "--- Initial message time:" + mInitialMessageTime);
            Logger.d(TAG, "--- Contact ID:" + mContactId);
            Logger.d(TAG, "--- Contact photo ID:" + mContactPhotoId);
        }

        // The reply option saved by the settings screen; custom by default
        mReplyOptions = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                getString(R.string.prefkey_reply_option), ConfigHardCodedConstants.HARDCODED_REPLY_OPTION);

        // The first name arrives later through onFirstNameLoaded; until then
        // getComfortableSenderName falls back to the full name.
        if (mContactId != -1) {
            mFirstNameTask = new FirstNameTask(this, mContactId);
            mFirstNameTask.execute();
        } else {
            // grab unknown sender string from resources
            mSender = getResources().getString(R.string.ui_unknown_sender);
            if (Logger.DEVELOPMENT) Logger.d(TAG, "This sender is unknown.");
        }
    }

    /*
     * Override from superclass
     */
    @Override
    public String getFlowTag() {
        return CHECKIN_TAG;
    }

    /*
     * The list of humanized prompt strings
     * to listen for TTS completion events.
     * These strings are the true indicator of state
     * and can be used as such.
     */
    @Override
    protected void populatePromptStates() {
       // Cleared first so repeated calls do not register the states twice and shift the indices.
       getFlowMachine().clearPromptState();

       getFlowMachine().addPromptState(PROMPT_0);
       getFlowMachine().addPromptState(PROMPT_1);
       getFlowMachine().addPromptState(PROMPT_2);
       getFlowMachine().addPromptState(PROMPT_3);
       getFlowMachine().addPromptState(PROMPT_4);
       getFlowMachine().addPromptState(PROMPT_5);
       getFlowMachine().addPromptState(PROMPT_6);
    }

    /**
     * Shows the large placeholder at once, then lets ContactPhotoTask replace it with the
     * contact's display photo if one can be loaded; on failure the placeholder stays.
     */
    private void setUserPhoto() {

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

        ImageView iv = (ImageView)findViewById(R.id.contact_photo);
        iv.setImageResource(R.drawable.ic_contact_large);

        ContactPhotoTask cpt = new ContactPhotoTask(this, iv, photoUri);
        cpt.execute();

        if (Logger.DEVELOPMENT) Logger.d(TAG, "Setting the user photo");
    }

    /**
     * Prefers the loaded first name and falls back to the full display name, so a prompt spoken
     * before FirstNameTask finishes uses the full name. The chosen name and the number go to
     * HanashiUtils.getSpeakableCallerId for the spoken form.
     */
    private String getComfortableSenderName() {

        String callerNameStr;

        if (mSenderFirstName == null || mSenderFirstName.isEmpty()) {
            if (Logger.DEVELOPMENT)Logger.d(TAG, "No sender first name was gotten, so just returning the sender name");
            callerNameStr = mSender;
        } else {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "Sender first name was found, returning the sender's first name");
            callerNameStr = mSenderFirstName;
        }

        return HanashiUtils.getSpeakableCallerId(mContactNumber, callerNameStr);
    }

    /**
     * Resets the screen to the read-or-ignore layout with message and primary views hidden, loads
     * the photo, and starts listening for phone-state changes so a call ends the flow. The
     * receiver registered here is unregistered in onPause, so the two calls stay paired across
     * pause and resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        getSecondaryTextView().setText(Html.fromHtml(getResources().getString(R.string.prompt_sms_say_read_it_to_me_or_ignore)));

        getNameTextView().setText(mSender);

        animatedHideView(getMessageTextView(), 0);
        animatedHideView(getPrimaryTextView(), 0);

        setUserPhoto();

        //Register Intent Filter for incoming calls
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(mIncomingCallReceiver, filter);

        // Analytics records the preferred option before the locale fallback below, so a custom
        // preference is logged as custom even when it is downgraded to canned. Values other than
        // 0, 1 or 2 log nothing and later take the read-only branch in onUtteranceCompleted.
        if (mReplyOptions == 0) {
            // No Reply
            AnalyticsHelper.logFlowResultEvent(this, "SMSReadOnly", getFlowId(),
                    "reply_type_none");
        } else if (mReplyOptions == 1) {
            // Canned reply
            AnalyticsHelper.logFlowResultEvent(this, "SMSQuickReplySendText", getFlowId(),
                    "reply_type_canned");
        } else if (mReplyOptions == 2) {
            // Custom reply
            AnalyticsHelper.logFlowResultEvent(this, "SMSVoiceReplySendText", getFlowId(),
                    "reply_type_custom");
        }

        // at this point:
        // mReplyOptions = 2 is CUSTOM
        // mReplyOptions = 1 is CANNED
        // mReplyOptions = 0 is READ ONLY

        // Fall back to a canned reply where custom replies are not supported
        if (mReplyOptions == 2 && !isCustomSupportedForCurrentLocale()) {
            mReplyOptions = 1;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isNullified guards against cancelling or destroying a helper that is already torn down,
        // since onPause does the same before onStop.
        if (mGoogleSttHelper != null && !mGoogleSttHelper.isNullified()) {
            mGoogleSttHelper.cancel();
            mGoogleSttHelper.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The catch covers a pause with no prior registration, which makes unregisterReceiver
        // throw IllegalArgumentException.
        try {
            unregisterReceiver(mIncomingCallReceiver);
        } catch (IllegalArgumentException illegalArg) {
            Logger.w(TAG, "Tried to unregister a non-exist receiver");
        }
        if (mGoogleSttHelper != null && !mGoogleSttHelper.isNullified()) {
            mGoogleSttHelper.cancel();
            mGoogleSttHelper.destroy();
        }
    }

    /**
     * Any phone-state broadcast, such as ringing or a call going off hook, ends the flow at once.
     */
    private BroadcastReceiver mIncomingCallReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            finishFlow();
        }
    };

    /**
     * Decides what happens after each spoken prompt, keyed by its utterance id.
     * STT_RECOGNIZER_ERROR, spoken after two failed answers, starts SMSRetryTask, which ends the
     * flow or hands off to the next queued message. Other ids map to a prompt index: questions (0,
     * 2, 4, 5) open the recognizer, the read-out (1) branches on reply option, the dictation
     * prompt (3) starts free-form recognition, and anything else, such as the sending prompt at
     * index 6, goes to SMSRetryTask.
     */
    @Override
    public void onUtteranceCompleted(String utteranceId) {

        super.onUtteranceCompleted(utteranceId);

        if (utteranceId.equals("STT_RECOGNIZER_ERROR")) {
            mSMSRetryTask = new SMSRetryTask(this);
            mSMSRetryTask.execute();
            // The label change is posted to the main looper because this callback may run on
            // another thread.
            Handler updateUi = new Handler(Looper.getMainLooper());
            updateUi.post(new Runnable() {
                @Override
                public void run() {
                    getSecondaryTextView().setText(Html.fromHtml(
                            getResources().getString(R.string.ui_talk_later)));
                }
            });
        } else {
            switch (getFlowMachine().getIndexForPromptString(utteranceId)) {
                case 0:
                case 2:
                case 4:
                    // The same prompt id is reused when a question is re-asked after a misheard
                    // answer, so re-asking reopens the recognizer for the same state.
                    startRecognizer(15);
                    break;
                case 5:
                    startRecognizer(15);
                    break;
                case 1:
                    // Custom reply: move to state 2 and ask whether to send a message; when that
                    // utterance finishes, case 2 opens the recognizer.
                    if (mReplyOptions == 2) {

                        getFlowMachine().moveToNextPromptState();
                        getTTSHelper().playPause(500, false);
                        getTTSHelper().speak(String.format(
                                getResources().getString(R.string.prompt_incoming_sms_send_text2),
                                getComfortableSenderName()),
                                getFlowMachine().getPromptStateForIndex(2), false);

                        Handler updateUi = new Handler(Looper.getMainLooper());
                        updateUi.post(new Runnable() {
                            @Override
                            public void run() {
                                getSecondaryTextView().setText(Html.fromHtml(
                                        getResources().getString(R.string.prompt_sms_say_send_text_to_compose)));
                                // Creates the dictation helper ahead of state 3;
                                // instantiateFreeFlowGoogleSttHelper keeps an existing one.
                                instantiateFreeFlowGoogleSttHelper();
                            }
                        });

                        /**
                         * If option is set to 'Canned Response'
                         */
                    } else if (mReplyOptions == 1) {

                        // Canned reply: the autoreply-sent set in preferences holds numbers that
                        // were already autoreplied, and each number gets the autoreply offer only
                        // once.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext());

                        Set<String> userSet = prefs.getStringSet(getResources()
                                        .getString(R.string.prefkey_incoming_sms_autoreply_sent),
                                null);

                        // A null set means no autoreply has been recorded yet, so the offer is
                        // made.
                        if (userSet != null) {
                            if (userSet.contains(mContactNumber)) {
                                // Already autoreplied
                                mSMSRetryTask = new SMSRetryTask(this);
                                // This break leaves the whole switch, skipping the autoreply
                                // prompt; the retry task then ends the flow.
                                mSMSRetryTask.execute();
                                Logger.d(TAG, "User is in the user set");
                                break;
                            } else {
                                Logger.d(TAG, "User is not in the user set");
                            }
                        } else {
                            if (Logger.DEVELOPMENT) Logger.d(TAG, "Set of users who have been autoreplied to is null");
                        }

                        // Jumps straight from state 1 to state 5, skipping the custom-reply states
                        // 2 to 4.
                        getFlowMachine().moveToPromptStateForIndex(
                                getFlowMachine().getIndexForPromptString(
                                        PROMPT_5));

                        getTTSHelper().playPause(500, false);
                        getTTSHelper().speak(String.format(
                                getResources().getString(R.string.prompt_incoming_sms_send_text),
                                getComfortableSenderName()),
                                getFlowMachine().getPromptStateForIndex(5), false);
                        Handler updateUi = new Handler(Looper.getMainLooper());
                        updateUi.post(new Runnable() {
                            @Override
                            public void run() {
                                getSecondaryTextView().setText(Html.fromHtml(
                                        getResources().getString(R.string.prompt_sms_say_send_text_or_ignore)));
                            }
                        });
                        /**
                         *  Otherwise, if option is set to 'Read Only'
                         */
                    } else {
                        // Option is set to read it
                        mSMSRetryTask = new SMSRetryTask(this);
                        // Read only: the flow is over once the message has been read, so go
                        // straight to the follow-up check.
                        mSMSRetryTask.execute();
                    }
                    break;
                case 3:
                    // Dictation needs the free-form helper; it is created here if the custom
                    // branch above did not already make it.
                    instantiateFreeFlowGoogleSttHelper();
                    mGoogleSttHelper.recognize("com.motorola.hanashi");
                    if (mReplyOptions == 2) {
                        AnalyticsHelper.logFlowResultEvent(this,
                                "CreateVoiceReply",
                                getFlowId(), "start");
                    }
                    break;
                default:
                    mSMSRetryTask = new SMSRetryTask(this);
                    mSMSRetryTask.execute();
                    break;
            }
        }
    }

    private void instantiateFreeFlowGoogleSttHelper() {
        if (mGoogleSttHelper == null) {
            mGoogleSttHelper = STTManager.getInstance().createSTTHelper(
                    STTManager.STTHelperType.GOOGLE_STT, getApplicationContext(), this, "free_flow_object");
        }
    }

    /*
     * Override from superclass
     */
    @Override
    public void finishFlow() {
        super.finishFlow();
    }

    /*
     * This method is called from the super as soon as
     * TTS has finished initializing.
     */
    @Override
    public void onInitComplete(boolean success) {

        // Every call resets the flow machine to state 0, but only the first call speaks; if TTS
        // init failed nothing is spoken and no utterance completes to start listening.
        getFlowMachine().moveToPromptStateForIndex(0);

        if (mInitCompleteTime == -1) {

            mInitCompleteTime = System.currentTimeMillis();

            if (Logger.DEVELOPMENT) Logger.d(TAG, "onInitComplete: success: " + success + " time: " + mInitCompleteTime);

            if (success) {
                // The greeting and read-or-ignore question are one utterance tagged PROMPT_0, so
                // its completion opens the recognizer through case 0.
                getTTSHelper().speak(HanashiUtils.getTimeBasedGreeting(this) + String.format(
                        getResources().getString(R.string.prompt_incoming_sms_read_or_ignore), getComfortableSenderName()),
                        getFlowMachine().getPromptStateForIndex(0), false);
            }
        } else {
            Logger.e(TAG, "Double TTS-init: onInitComplete has likely already been called");
        }
    }

    /*
     * Override from superclass
     */
    @Override
    public void onRecognitionStarted() {
        // Shows the cancel button except during dictation in state 3. On the first question it
        // also starts merging this sender's messages and stamps mConfirmReadMessageTime, which
        // SMSRetryTask later uses to skip messages already merged.
        super.onRecognitionStarted();

        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
            @Override
            public void run() {
                if (!getFlowMachine().getCurrentPromptState().equals(PROMPT_3))
                    getCancelButton().setVisibility(View.VISIBLE);
            }
        });

        if (getFlowMachine().getCurrentPromptState().equals(
                getFlowMachine().getPromptStateForIndex(0))) {
            // Runs while the user answers; if it finishes before promptZeroFlow speaks, the
            // message read aloud includes the merged follow-ups.
            mSMSLoaderTask = new SMSLoaderTask(this);
            mSMSLoaderTask.execute();
            mConfirmReadMessageTime = System.currentTimeMillis();
        }
    }

    /*
     * Override from superclass
     */
    @Override
    public void onRecognitionSuccess(ArrayList<String> tokens) {
        // Resets the no-match counter, hides cancel, loads the match word lists for the current
        // locale and dispatches on the current prompt index. Index 1 only updates the hint, and
        // indices without a handler, such as 6, play the no-input sound and close after 1500 ms.
        super.onRecognitionSuccess(tokens);

        int currentPromptState;

        if (Logger.DEVELOPMENT) Logger.d(TAG, "onRecognitionSuccess");

        mNoMatchErrorCount = 0;

        getCancelButton().setVisibility(View.GONE);

        AnalyticsHelper.logFlowResultEvent(this, getFlowTag(), getFlowId(), "Recognition_Success");

        String[] READ_IT_TO_ME_STRING_ARRAY = getResources().getStringArray(R.array.prompt_match_read_it_to_me);
        String[] IGNORE_STRING_ARRAY = getResources().getStringArray(R.array.prompt_match_ignore);
        String[] CANCEL_STRING_ARRAY = getResources().getStringArray(R.array.prompt_match_cancel);
        String[] SEND_TEXT_STRING_ARRAY = getResources().getStringArray(R.array.prompt_match_send_text);
        String[] COMPOSE_STRING_ARRAY = getResources().getStringArray(R.array.prompt_match_compose);
        String[] YES_STRING_ARRAY = getResources().getStringArray(R.array.prompt_match_yes);
        String[] NO_STRING_ARRAY = getResources().getStringArray(R.array.prompt_match_no);

        currentPromptState = getFlowMachine().getCurrentPromptStateIndex();

        switch (currentPromptState) {

            case 0:
                promptZeroFlow(READ_IT_TO_ME_STRING_ARRAY, IGNORE_STRING_ARRAY, tokens);
                break;
            case 1:
                //Let the user know they've successfully loaded the message.
                getSecondaryTextView().setText(Html.fromHtml(getResources().getString(
                        R.string.prompt_sms_say_send_text_to_compose)));
                break;
            case 2:
                // The compose list fills the handler's first parameter, so in state 2 the compose
                // words are what confirm going on to dictation.
                promptTwoFlow(COMPOSE_STRING_ARRAY, IGNORE_STRING_ARRAY, tokens);
                break;
            case 3:
                promptThreeFlow(IGNORE_STRING_ARRAY, tokens);
                break;
            case 4:
                promptFourFlow(YES_STRING_ARRAY, NO_STRING_ARRAY, CANCEL_STRING_ARRAY, tokens);
                break;
            case 5:
                promptFiveFlow(SEND_TEXT_STRING_ARRAY, IGNORE_STRING_ARRAY, tokens);
                break;
            default:
                playNoInputSound();
                finishFlowWithDelay(1500);
                break;
        }
    }

    /*
     * Override from superclass.
     */
    @Override
    public void onRecognitionError(int error) {

        super.onRecognitionError(error);

        if (error == SpeechRecognizer.ERROR_NO_MATCH) {

            mNoMatchErrorCount++;

            // Example: count 1 passes 1 < 2 and re-asks; a second no-match makes it 2 and gives
            // the generic error.
            if (mNoMatchErrorCount < 2) {

                playFailureSound();
                getTTSHelper().speak(getResources().getString(R.string.prompt_did_not_understand_generic),
                        getFlowMachine().getCurrentPromptState(), true);

            } else {

                playFailureSound();
                getTTSHelper().speak(getResources().getString(R.string.prompt_recognizer_generic_error),
                        "RECOGNIZER_ERROR", true);
            }

        } else if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {

            if (!isDismissTimerFinishing()) {
                mDismissTimer.cancel();
                finishFlowWithDelay(1500);
                playNoInputSound();
            }
        }

        AnalyticsHelper.logFlowResultEvent(
                this, getFlowTag(), getFlowId(),
                "Recognition_Error");
    }

    /*
     * Override from superclass
     */
    @Override
    public void onEndOfSpeech() {
        super.onEndOfSpeech();
    }

    /*
     * Override from superclass
     */
    @Override
    public void onBeginningOfSpeech(){
        super.onBeginningOfSpeech();
    }

    /*
     * Override from superclass
     */
    @Override
    public void onRmsChanged(float rmsdB) {
        super.onRmsChanged(rmsdB);
    }

    /*
     * Override from superclass.
     */
    @Override
    public void onVolumeLevelChanged(int level) {
        super.onVolumeLevelChanged(level);
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "Volume level: " + level);
        }
    }

    /*
     * This method handles the logic for the first part of
     * the flow. The user has received a TTS prompt to read
     * the message to them or ignore it.
     */
    private void promptZeroFlow(String[] READ_IT_TO_ME_STRING_ARRAY,
                                String[] IGNORE_STRING_ARRAY, ArrayList<String> tokens) {
        if (HanashiUtils.checkForArraySingleWordMatch(READ_IT_TO_ME_STRING_ARRAY, tokens)) {

            playSuccessSound();

            getFlowMachine().moveToNextPromptState();

            getTTSHelper().speak(String.format(getResources().getString(R.string.prompt_incoming_read_message),
                    getComfortableSenderName(), HanashiUtils.getEmojiSupportedString(this, mMessageText)),
                    getFlowMachine().getPromptStateForIndex(1), true);

            getSecondaryTextView().setText(Html.fromHtml(getResources().getString(
                    R.string.ui_sending_reading_message)));

            mDidNotUnderstandCount = 0;

        } else if (HanashiUtils.checkForArraySingleWordMatchWithExpletives(IGNORE_STRING_ARRAY, tokens)) {

            playNoInputSound();
            getSecondaryTextView().setText(Html.fromHtml(getResources().getString(
                    R.string.ui_talk_later)));
            finishFlowWithDelay(1500);
            CommunicationMediatorService.getSmsMachineInstance().clearSmsInfo();

        } else {

            playFailureSound();

            // Example: first miss gives count 1 and re-asks under PROMPT_0; second miss gives
            // count 2, speaks the error under STT_RECOGNIZER_ERROR and clears the queue.
            mDidNotUnderstandCount++;

            if (mDidNotUnderstandCount < 2) {

                getTTSHelper().speak(getResources().getString(R.string.prompt_did_not_understand),
                        getFlowMachine().getPromptStateForIndex(0), true);

            } else {

                playFailureSound();

                getTTSHelper().speak(getResources().getString(
                        R.string.prompt_recognizer_generic_error),
                        "STT_RECOGNIZER_ERROR", true);

                CommunicationMediatorService.getSmsMachineInstance().clearSmsInfo();
            }
        }
    }

    /*
     * This method handles the logic for the second part of
     * the flow. The user is receiving a TTS prompt to either
     * Compose or Send Text.
     */
    private void promptTwoFlow(String[] SEND_TEXT_STRING_ARRAY,
                               String[] IGNORE_STRING_ARRAY,
                               ArrayList<String> tokens) {
        if (HanashiUtils.checkForArraySingleWordMatch(SEND_TEXT_STRING_ARRAY, tokens)) {

            playSuccessSound();
            getFlowMachine().moveToNextPromptState();
            getTTSHelper().speak(getResources().getString(R.string.prompt_say_your_response),
                    getFlowMachine().getPromptStateForIndex(3), true);

            getSecondaryTextView().setText(getResources().getString(R.string.prompt_say_your_response));

            mDidNotUnderstandCount = 0;

            //Ignore case
        } else if (HanashiUtils.checkForArraySingleWordMatchWithExpletives(IGNORE_STRING_ARRAY, tokens)) {

            playNoInputSound();
            getSecondaryTextView().setText(Html.fromHtml(getResources().getString(
                    R.string.ui_talk_later)));
            finishFlowWithDelay(1500);
            CommunicationMediatorService.getSmsMachineInstance().clearSmsInfo();

        } else {

            playFailureSound();

            mDidNotUnderstandCount++;

            if (mDidNotUnderstandCount < 2) {

                getTTSHelper().speak(getResources().getString(R.string.prompt_did_not_understand_send_text),
                        getFlowMachine().getPromptStateForIndex(2), true);

            } else {

                CommunicationMediatorService.getSmsMachineInstance().clearSmsInfo();

                playFailureSound();

                getTTSHelper().speak(getResources().getString(
                        R.string.prompt_recognizer_generic_error),
                        "STT_RECOGNIZER_ERROR", true);
            }

        }
    }

    /*
     * This method handles the logic for the third part of
     * the flow. The user is receiving a TTS prompt to see
     * the beginning part of their composed text. They can
     * follow up with the choice of Ignore or chosing Yes
     * to confirm and Send Text.
     */
    private void promptThreeFlow(String[] IGNORE_STRING_ARRAY, ArrayList<String> tokens) {
        //Move to next prompt state.

        playSuccessSound();
        getFlowMachine().moveToNextPromptState();

        getTTSHelper().speak(String.format(getResources().getString(R.string.prompt_incoming_you_said), tokens.get(0)),
                getFlowMachine().getPromptStateForIndex(4), true);

        // The spoken read-back uses the raw text, while the stored and displayed text is the
        // SMS-formatted form that SendTextMessageTask will send.
        mMessageText = HanashiUtils.formatStringForSms(tokens.get(0));

        getSecondaryTextView().setText(Html.fromHtml(getResources().getString(
                R.string.prompt_sms_say_yes_or_no)));

        getMessageTextView().setText(mMessageText);
        getPrimaryTextView().setText(Html.fromHtml(String.format(
                getResources().getString(R.string.prompt_sms_in_response_to),
                mSender)));

        animatedShowView(getMessageTextView(), 100);
        animatedShowView(getPrimaryTextView(), 100);

        getNameTextView().setVisibility(View.INVISIBLE);

        hideContactPhoto();
    }

    /*
     * This method handles the logic for the fourth part of
     * the flow. The user is receiving a TTS prompt on
     * whether or not to confirm or reject the composed text.
     */
    private void promptFourFlow(String[] YES_STRING_ARRAY,
                                String[] NO_STRING_ARRAY,
                                String[] CANCEL_STRING_ARRAY,
                                ArrayList<String> tokens) {
        if (HanashiUtils.checkForArraySingleWordMatch(YES_STRING_ARRAY, tokens)) {

            playSuccessSound();
            getTTSHelper().speak(HanashiUtils.getSendingTextString(this),
                    getFlowMachine().getPromptStateForIndex(6), true);

            getSecondaryTextView().setText(Html.fromHtml(getResources().getString(
                    R.string.ui_sending_autoreply)));

            mSendTextMessageTask = new SendTextMessageTask(this, mContactNumber, mMessageText);
            mSendTextMessageTask.execute();

            if (mReplyOptions == 2) {
                AnalyticsHelper.logFlowResultEvent(this, "ConfirmVoiceReply",
                        getFlowId(), "positive");
            }

            mDidNotUnderstandCount = 0;

        } else if (HanashiUtils.checkForArraySingleWordMatch(NO_STRING_ARRAY, tokens)) {

            // Stepping back to index 3 makes the next dictation result reach promptThreeFlow
            // again.
            getFlowMachine().moveToPromptStateForIndex(3);

            playSuccessSound();
            getSecondaryTextView().setText(getResources().getString(R.string.prompt_say_your_response));
            getTTSHelper().speak(getResources().getString(R.string.prompt_try_again) + " " +
                            getResources().getString(R.string.prompt_say_your_response),
                    getFlowMachine().getPromptStateForIndex(3), true);

            showContactPhoto();

            animatedHideView(getMessageTextView(), 100);
            animatedHideView(getPrimaryTextView(), 100);

            getNameTextView().setVisibility(View.VISIBLE);

            mDidNotUnderstandCount = 0;

            if (mReplyOptions == 2) {
                AnalyticsHelper.logFlowResultEvent(this, "ConfirmVoiceReply",
                        getFlowId(), "negative");
            }

        } else if (HanashiUtils.checkForArraySingleWordMatch(CANCEL_STRING_ARRAY, tokens)) {

            playNoInputSound();
            getSecondaryTextView().setText(Html.fromHtml(getResources().getString(R.string.ui_talk_later)));
            finishFlowWithDelay(1500);
            CommunicationMediatorService.getSmsMachineInstance().clearSmsInfo();

        } else {

            playFailureSound();

            mDidNotUnderstandCount++;

            if (mDidNotUnderstandCount < 2) {

                getTTSHelper().speak(getResources().getString(R.string.prompt_did_not_understand_2),
                        getFlowMachine().getPromptStateForIndex(4), true);

            } else {

                playFailureSound();
                CommunicationMediatorService.getSmsMachineInstance().clearSmsInfo();

                getTTSHelper().speak(getResources().getString(
                        R.string.prompt_recognizer_generic_error),
                        "STT_RECOGNIZER_ERROR", true);
            }
        }
    }

    /**
     * Autoreply state: a send match speaks the sending prompt tagged PROMPT_6, sends the stored
     * autoreply text, or the built-in body if none is saved, and records the number so this sender
     * is never offered it again. Ignore ends after 1500 ms; misses follow the two-strike rule.
     */
    private void promptFiveFlow(String[] SEND_TEXT_STRING_ARRAY,
                                String[] IGNORE_STRING_ARRAY,
                                ArrayList<String> tokens) {
        if (HanashiUtils.checkForArraySingleWordMatch(SEND_TEXT_STRING_ARRAY, tokens)) {

            playSuccessSound();
            getTTSHelper().speak(HanashiUtils.getSendingTextString(this),
                    getFlowMachine().getPromptStateForIndex(6), true);

            getSecondaryTextView().setText(Html.fromHtml(getResources().getString(
                    R.string.ui_sending_autoreply)));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext());

            mMessageText = prefs.getString(getString(R.string.prefkey_autoreply_contents),
                    getString(R.string.ui_sms_autoreply_body));

            mSendTextMessageTask = new SendTextMessageTask(this, mContactNumber, mMessageText);
            mSendTextMessageTask.execute();

            mDidNotUnderstandCount = 0;

            Set<String> userSet = prefs.getStringSet(getResources()
                            .getString(R.string.prefkey_incoming_sms_autoreply_sent),
                    null);

            // The set from getStringSet must not be changed in place, so it is copied, or a new
            // one made, before the number is added and written back.
            if (userSet == null) {
                userSet = new HashSet<String>();
            } else {
                userSet = new HashSet<String>(userSet);
            }

            userSet.add(mContactNumber);

            SharedPreferences.Editor editor = prefs.edit();

            editor.putStringSet(getResources()
                    .getString(R.string.prefkey_incoming_sms_autoreply_sent), userSet);

            // commit writes synchronously, so the number is stored before this flow can end.
            editor.commit();

            AnalyticsHelper.logFlowResultEvent(this, getFlowTag(), getFlowId(),
                    "Prompt_Flow_Finished");

        } else if (HanashiUtils.checkForArraySingleWordMatchWithExpletives(
                IGNORE_STRING_ARRAY, tokens)) {

            playNoInputSound();
            finishFlowWithDelay(1500);
            getSecondaryTextView().setText(Html.fromHtml(getResources().getString(R.string.ui_talk_later)));

        } else {

            playFailureSound();

            mDidNotUnderstandCount++;


            if (mDidNotUnderstandCount < 2) {

                getTTSHelper().speak(getResources().getString(R.string.prompt_did_not_understand_send_text),
                        getFlowMachine().getPromptStateForIndex(5), true);

            } else {

                playFailureSound();

                getTTSHelper().speak(getResources().getString(
                        R.string.prompt_recognizer_generic_error),
                        "STT_RECOGNIZER_ERROR", true);
            }
        }

    }
    /**
     * Accepts the merged text only when non-empty and beginning with the original message, so
     * unrelated results leave it unchanged. Example: original "A", merged "A B " replaces it;
     * merged "B A " does not.
     */
    private void onSMSLoaded(String concatString) {
        if (Logger.DEVELOPMENT) Logger.d(TAG, "SMS Loaded");

        if (!concatString.isEmpty() && concatString.startsWith(mMessageText)) {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "Queued SMS query complete!");

            mMessageText = concatString;
        }
    }

    /**
     * When the flow still has message text, every collected message is offered to the mediator's
     * queue, this flow ends and is marked inactive, and if the queue is not empty the next SMS
     * flow starts with SCO kept alive for it. Otherwise the flow closes after 1500 ms.
     */
    private void onSMSRetryLoaded(ArrayList<SmsInfo> smsInfoArray) {

        if (Logger.DEVELOPMENT) Logger.d(TAG, "SMSRetryTask loaded");

        if (!mMessageText.isEmpty()) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG,"A new flow needs to start because SMS have occured during the flow span");
            }
            for (int i = 0; i < smsInfoArray.size(); i++) {
                SmsInfo currentSmsInfo = smsInfoArray.get(i);
                boolean added= CommunicationMediatorService.getSmsMachineInstance().addSmsInfo(currentSmsInfo);
                if (added) {
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG,"New message added to queue");
                    }
                } else {
                    if (Logger.DEVELOPMENT) {
                        Logger.d(TAG,"No new messages to add to queue");
                    }
                }
            }

            finishFlow();
            // Cleared before starting the next flow so the new activity does not see this one as
            // still running.
            IS_ACTIVE = false;

            if(!CommunicationMediatorService.getSmsMachineInstance().smsInfoArrayIsEmpty()) {
                setScoContinue();
                CommunicationMediatorService.startNextSmsFlow(this);
            }

        } else {
            finishFlowWithDelay(1500);
        }

    }

    /**
     * Null or empty names are ignored so the full display name stays in use.
     */
    private void onFirstNameLoaded(String firstName) {
        if (firstName != null && !firstName.isEmpty()) {
            mSenderFirstName = firstName;
        }
    }

    /**
     * Loads the contact's given name from its structured-name data row off the main thread and
     * reports it through onFirstNameLoaded unless cancelled. Only the first matching row is read;
     * no row or a null cursor leaves the name empty.
     */
    private class FirstNameTask extends AsyncTask<String, Void, Void> {

        private String mName = "";
        private long mContactId = -1;

        private final Context mContext;

        private FirstNameTask(Context context, long contactId) {
            this.mContext = context;
            this.mContactId = contactId;
        }

        @Override
        protected Void doInBackground(String... params) {

            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
            Uri profileUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

            Cursor profile = mContext.getContentResolver().query(profileUri, null,
                    ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
                    null);

            try {

                if (profile != null) {

                    if (profile.moveToFirst()) {
                        mName =
                                profile.getString(profile.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                        if (Logger.DEVELOPMENT) Logger.d(TAG, "A friendly user name has been found!");
                    }

                }

            } finally {
                if (profile != null) profile.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            if (!isCancelled()) {
                onFirstNameLoaded(mName);
            }
        }
    }

    /**
     * Decodes the contact's display photo in the background. Missing files and read errors yield
     * null, which leaves the placeholder set by setUserPhoto.
     */
    private class ContactPhotoTask extends AsyncTask<ImageView, Void, Bitmap> {

        private String mName = "";
        private Uri mDisplayPhotoUri;
        private ImageView mDisplayView;

        private final Context mContext;

        private ContactPhotoTask(Context context, ImageView iv, Uri displayPhotoUri) {
            this.mContext = context;
            this.mDisplayView = iv;
            this.mDisplayPhotoUri = displayPhotoUri;
        }

        @Override
        protected Bitmap doInBackground(ImageView... params) {

            ContentResolver cr = mContext.getContentResolver();
            Bitmap bitmap = null;

            try {

                bitmap = MediaStore.Images.Media.getBitmap(cr, mDisplayPhotoUri);

            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {

            super.onPostExecute(bmp);

            if (bmp != null) {
                mDisplayView.setImageBitmap(bmp);
            } else {
                if (Logger.DEVELOPMENT) Logger.d(TAG, "Contact photo bitmap returned null");
            }
        }
    }

    /**
     * Collects inbox messages that arrived between this activity's creation and now, oldest first,
     * keeping at most one per sender address. The current sender's messages count only if they
     * arrived at or after mConfirmReadMessageTime, because earlier ones were already merged. The
     * result goes to onSMSRetryLoaded on the main thread.
     */
    private class SMSRetryTask extends AsyncTask<String, Void, Void> {

        private Cursor mCursor;

        private static final String SMS_ID_COLUMN= "_id";
        private static final String SMS_ADDRESS_COLUMN= "address";
        private static final String SMS_DATE_COLUMN= "date";
        private static final String SMS_BODY_COLUMN= "body";
        private static final String SMS_SELECTION= "date>=? AND date <=?";
        private static final String SMS_SORT = "date ASC";

        Uri CONTENT_URI = Uri.parse(SMS_SENT_URI);

        private String mString = "";
        private final String[] SMS_PROJECTION = new String[] {
                SMS_ID_COLUMN, SMS_ADDRESS_COLUMN, SMS_DATE_COLUMN, SMS_BODY_COLUMN
        };

        private ArrayList<SmsInfo> mSmsInfoArray = new ArrayList<SmsInfo>();

        private final Context mContext;

        private SMSRetryTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG,"Started to do the SMS query in the background");
            }

            // Both bounds go to the provider as strings for the date range selection.
            String currentTime = "" + System.currentTimeMillis();
            String initialMessageTime = "" + mCreateTime;

            String[] smsSelectionArgs = new String[] {initialMessageTime, currentTime};

            mCursor = mContext.getContentResolver().query(CONTENT_URI, SMS_PROJECTION, SMS_SELECTION,
                    smsSelectionArgs, SMS_SORT);

            try {
                while (mCursor != null && mCursor.moveToNext()) {
                    SmsInfo smsInfo = new SmsInfo();
                    smsInfo.setContactAddress(mCursor.getString(
                                    mCursor.getColumnIndexOrThrow(SMS_ADDRESS_COLUMN)).toString()
                    );
                    smsInfo.setMessage(mCursor.getString(
                                    mCursor.getColumnIndexOrThrow(SMS_BODY_COLUMN)).toString()
                    );
                    smsInfo.setInitialMessageTime(mCursor.getLong(
                            mCursor.getColumnIndexOrThrow(SMS_DATE_COLUMN)));
                    boolean contactNumberInArray = false;
                    // Because rows arrive in ascending date order, the first message seen from
                    // each address is kept and later ones from the same address are skipped.
                    for (int i = 0; i < mSmsInfoArray.size(); i++) {
                        SmsInfo currentSmsInfo = mSmsInfoArray.get(i);
                        if (currentSmsInfo.getContactAddress().equals(smsInfo.getContactAddress())) {
                            contactNumberInArray = true;
                        }
                    }
                    if (!contactNumberInArray) {
                        // Example: with mConfirmReadMessageTime at 1000, a message from this
                        // sender dated 999 is dropped and one dated 1000 is kept; if listening
                        // never started it is still -1 and every one of this sender's messages is
                        // kept.
                        if (!mContactNumber.equals(smsInfo.getContactAddress())) {
                            mSmsInfoArray.add(smsInfo);
                        } else if (smsInfo.getInitialMessageTime()
                                >= mConfirmReadMessageTime) {
                            mSmsInfoArray.add(smsInfo);

                        }
                    }

                }
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (Logger.DEVELOPMENT) Logger.d(TAG, "SMS task onPostExecute");
            ReadSmsFlowActivity2.this.onSMSRetryLoaded(mSmsInfoArray);
        }
    }

    /**
     * Merges every inbox message from this sender dated at or after the initial message time into
     * one space-separated string, marking each row read as it goes, and hands the result to
     * onSMSLoaded. Example: rows "A" then "B" give "A " then "B A ".
     */
    private class SMSLoaderTask extends AsyncTask<String, Void, Void> {

        private Cursor mCursor;

        private static final String SMS_ID_COLUMN= "_id";
        private static final String SMS_BODY_COLUMN= "body";
        private static final String SMS_SELECTION= "address=? AND date>=?";

        Uri CONTENT_URI = Uri.parse(SMS_SENT_URI);

        private String mConcatString = "";
        private final String[] SMS_PROJECTION = new String[] {
                SMS_ID_COLUMN, "address", "date", SMS_BODY_COLUMN
        };

        private final Context mContext;

        private SMSLoaderTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            if (Logger.DEVELOPMENT) Logger.d(TAG, "Started to do the SMS query in the background");

            String initialMessageTime = "" + mInitialMessageTime;

            String[] smsSelectionArgs = new String[] {mContactNumber, initialMessageTime};

            mCursor = mContext.getContentResolver().query(CONTENT_URI, SMS_PROJECTION, SMS_SELECTION,
                    smsSelectionArgs, null, null);

            try {
                while (mCursor != null && mCursor.moveToNext()) {

                    // Prepend each message body so the combined text is built in reverse query order
                    mConcatString = mCursor.getString(mCursor.getColumnIndexOrThrow(SMS_BODY_COLUMN)).toString()
                            + " " + mConcatString;

                    // Each merged row is marked read through its _id so the messages just combined
                    // do not stay unread.
                    String SmsMessageId = mCursor.getString(mCursor.getColumnIndexOrThrow(SMS_ID_COLUMN)).toString();

                    ContentValues values = new ContentValues();

                    values.put("read", true);
                    mContext.getContentResolver().update(CONTENT_URI, values,"_id="+SmsMessageId,null);
                }
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            if (Logger.DEVELOPMENT) Logger.d(TAG,"SMS task onPostExecute");
            ReadSmsFlowActivity2.this.onSMSLoaded(mConcatString);
        }
    }

    /**
     * Sends one text off the main thread and reports nothing back; the contact and text are taken
     * at construction, so later changes to mMessageText do not affect a task already created.
     */
    private class SendTextMessageTask extends AsyncTask<Void, Void, Void> {

        private final Context mContext;
        private final String mMessage;
        private final String mContact;

        private SendTextMessageTask(Context context, String contact, String message) {
            this.mContext = context;
            this.mMessage = message;
            this.mContact = contact;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG,"Entering Send Message Task");
                Logger.d(TAG,"Sending Text Message: " + mMessage + " in the background");
            }

            HanashiUtils.sendTextMessage(mContext, mContact, mMessage);

            return null;
        }
    }
}
