/*
 * Runs a spoken conversation, backed by on-screen text, after a missed call. It announces the
 * caller, then acts on the stored reply option: it ends the flow, offers a saved auto-reply text,
 * or lets the user dictate and confirm a text, which it sends by SMS. Each spoken prompt is tagged
 * with one of six prompt-state strings, so onUtteranceCompleted picks the next step from the tag,
 * usually starting speech recognition. onRecognitionSuccess and onRecognitionError instead act on
 * the flow machine's current state index, through the promptOneFlow to promptFourFlow helpers.
 * After the final sending prompt, SMSRetryTask reads inbox messages that arrived since TTS init,
 * and onSMSRetryLoaded hands them to the SMS machine to start a follow-on flow; a phone-state
 * listener ends everything as soon as a call rings.
 */
package com.motorola.hanashi.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.SpeechRecognizer;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.motorola.contextaware.common.util.Logger;
import com.motorola.hanashi.CommunicationMediatorService;
import com.motorola.hanashi.ConfigHardCodedConstants;
import com.motorola.hanashi.R;
import com.motorola.hanashi.stt.STTHelper;
import com.motorola.hanashi.stt.STTManager;
import com.motorola.hanashi.tts.TTSHelper;
import com.motorola.hanashi.util.AnalyticsHelper;
import com.motorola.hanashi.util.ContactUtils;
import com.motorola.hanashi.util.HanashiUtils;
import com.motorola.hanashi.util.SmsInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Listens to both the TTS and STT helpers, so callbacks from both arrive here; views, wake lock,
 * sounds, dismiss timer and the flow machine come from FlowActivity.
 */
public class MissedCallFlowActivity extends FlowActivity implements TTSHelper.TTSHelperListener, STTHelper.STTHelperListener {

    private static final String TAG = "MissedCallFlowActivity";

    private static final String CHECKIN_TAG = "MissedCall";

    /**
     * The six prompt strings double as TTS utterance ids, and populatePromptStates adds them in
     * this order, so PROMPT_0 to PROMPT_5 get indices 0 to 5, which the switch statements below
     * match on.
     */
    private static final String PROMPT_0 = "MISSED CALL";   // Play a voice prompt for missed call
    private static final String PROMPT_1 = "COMPOSE YOUR MESSAGE";
    private static final String PROMPT_2 = "THIS IS WHAT YOU COMPOSED";
    private static final String PROMPT_3 = "SENDING AUTOREPLY";
    private static final String PROMPT_4 = "SEND TEXT TO AUTOREPLY";
    private static final String PROMPT_5 = "SENDING YOUR MESSAGE";

    private ContactUtils.ContactInfo mContactInfo;
    /**
     * Number the flow was started for; it is the SMS destination and the entry added to the
     * auto-reply-sent set.
     */
    private String mContactNumber = "";

    private PhoneStateListener mPhoneStateListener;

    /**
     * Reply mode read in onCreate and possibly lowered from 2 to 1 in onResume; it picks the
     * announcement, the branch after the intro and the recognizer used in state 2.
     */
    private int mReplyOptions = 0;

    /**
     * Counts results in states 1, 3 and 4 that matched none of the expected word lists; reaching 2
     * ends the flow with the generic error prompt, and only the matched paths that move the flow
     * on reset it.
     */
    private int mDidNotUnderstandCount = 0;

    /**
     * Text to send: the saved auto-reply body for option 1, or the formatted dictation for option
     * 2; onSMSRetryLoaded checks whether it is empty to choose between handing over new messages
     * and a plain delayed finish.
     */
    private String mMessageText = "";
    private SMSRetryTask mSMSRetryTask;
    /**
     * Also the exclusive lower bound of SMSRetryTask's inbox query; if TTS init never completed it
     * stays -1, so every inbox message dated before the query matches.
     */
    long mInitCompleteTime = -1; // Used to store the time when the TTS init is complete
    /**
     * Counts ERROR_NO_MATCH results; any recognition success clears it, so each run of no-match
     * errors gets one replayed prompt.
     */
    private int mNoMatchErrorCount = 0;
    /**
     * Free-form dictation helper used only for option 2 composition; created lazily and released
     * in onPause and onStop.
     */
    private STTHelper mGoogleSttHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reply option saved by the settings screen: 0 = none, 1 = canned, 2 = custom (default)
        mReplyOptions = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                getString(R.string.prefkey_reply_option), ConfigHardCodedConstants.HARDCODED_REPLY_OPTION);
        // Registered before the contact check below, so even a flow that ends at once has a
        // listener for onDestroy to remove.
        registerPhoneStateListener();

        Intent intent = getIntent();
        mContactNumber = intent.getStringExtra("com.motorola.hanashi.intent.extra.PHONE_NUMBER");
        mContactInfo = intent.getParcelableExtra("com.motorola.hanashi.intent.extra.CONTACT_INFO");

        // setUserPhoto, getFormattedCallerName and getSpeakableCallerId read mContactInfo without
        // a null check, so a missing contact ends the flow here.
        if (mContactInfo == null) {
            Logger.w(TAG, "Invalid null contact info.");
            finishFlow();
        }
    }

    @Override
    public String getFlowTag() {
        return CHECKIN_TAG;
    }

    @Override
    protected void populatePromptStates() {
        // Clearing first means the list holds exactly these six entries; moving or inserting one
        // would shift every index that the case labels in the switches below depend on.
        getFlowMachine().clearPromptState();
        getFlowMachine().addPromptState(PROMPT_0);
        getFlowMachine().addPromptState(PROMPT_1);
        getFlowMachine().addPromptState(PROMPT_2);
        getFlowMachine().addPromptState(PROMPT_3);
        getFlowMachine().addPromptState(PROMPT_4);
        getFlowMachine().addPromptState(PROMPT_5);
    }

    /**
     * Set the contact photo or background graphic as appropriate.
     */
    private void setUserPhoto() {
        // Two sources are tried: the full-size display photo under the contact id, then the Data
        // row for the photo id as a thumbnail when the first left no drawable; the placeholder is
        // always set as background, so it shows around or instead of whatever loaded.
        final long photoId = mContactInfo.getPhotoId();
        final long contactId = mContactInfo.getContactId();
        final Uri highResPhotoUri =
                Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
                        ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

        final Uri photoContentUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);

        final ImageView contactImage = (ImageView) findViewById(R.id.contact_photo);

        // Any throwable from loading the high-res image is logged and swallowed so the thumbnail
        // fallback still runs.
        try {
            // Try loading high res image
            contactImage.setImageURI(highResPhotoUri);
        } catch (Throwable t) {
            Logger.w(TAG, t, "Error when setting contact picture. ");
        }

        // In case high res image was not loaded we use the thumbnail,
        // rather than leaving the image empty
        if (contactImage.getDrawable() == null) {
            // Try loading thumbnail uri
            contactImage.setImageURI(photoContentUri);
        }

        // Set background image
        contactImage.setBackgroundResource(R.drawable.ic_contact_large);
    }

    @Override
    protected void onResume() {
        super.onResume();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        getNameTextView().setText(getFormattedCallerName());

        // Message and primary views start hidden with no delay; promptTwoFlow reveals them once
        // there is dictated text to confirm.
        animatedHideView(getMessageTextView(), 0);
        animatedHideView(getPrimaryTextView(), 0);

        //make it say cancel
        getCancelButton().setText(Html.fromHtml(getResources().getString(R.string.ui_cancel)));

        setUserPhoto();

        getSecondaryTextView().setText(Html.fromHtml(getString(R.string.prompt_missed_call_say_send_text_to_compose)));

        // Analytics records the option as stored, before the locale check below may lower it.
        if (mReplyOptions == 0) {
            AnalyticsHelper.logFlowResultEvent(this, "SMSReadOnly", getFlowId(), "reply_type_none");
        } else if (mReplyOptions == 1) {
            AnalyticsHelper.logFlowResultEvent(this, "SMSQuickReplySendText", getFlowId(), "reply_type_canned");
        } else if (mReplyOptions == 2) {
            AnalyticsHelper.logFlowResultEvent(this, "SMSVoiceReplySendText", getFlowId(), "reply_type_custom");
        }

        // Custom dictation falls back to the canned auto-reply when the current locale does not
        // support it; a stored 2 in such a locale is logged as reply_type_custom but then runs the
        // option 1 branch.
        if (mReplyOptions == 2 && !isCustomSupportedForCurrentLocale()) {
            mReplyOptions = 1;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops call-state callbacks so the listener does not outlive the activity.
        unregisterPhoneStateListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The helper is released only while it is not yet nullified. onPause and onStop share
        // this logic, so it may run in both.
        if (mGoogleSttHelper != null && !mGoogleSttHelper.isNullified()) {
            mGoogleSttHelper.cancel();
            mGoogleSttHelper.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The field keeps its reference after destroy, so a later
        // instantiateFreeFlowGoogleSttHelper call reuses this helper rather than creating one.
        if (mGoogleSttHelper != null && !mGoogleSttHelper.isNullified()) {
            mGoogleSttHelper.cancel();
            mGoogleSttHelper.destroy();
        }
    }

    //-----------------------------------------------
    // TTSListener callback methods
    //-----------------------------------------------

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        super.onUtteranceCompleted(utteranceId);
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "utterance completed: " + getFlowMachine().getIndexForPromptString(utteranceId));
        }
        // "STT_RECOGNIZER_ERROR" tags the second-miss error prompt from promptOneFlow,
        // promptThreeFlow and promptFourFlow; any other id is mapped back to its prompt index, so
        // the next step follows the finished prompt's tag, not the flow machine's current state.
        if (utteranceId.equals("STT_RECOGNIZER_ERROR")) {
            finishFlowWithDelay(1500);
            // The view change is posted to the main looper so it runs on the UI thread whichever
            // thread delivers this callback.
            Handler updateUi = new Handler(Looper.getMainLooper());
            updateUi.post(new Runnable() {
                @Override
                public void run() {
                    getSecondaryTextView().setText(Html.fromHtml(getResources().getString(R.string.ui_talk_later)));
                }
            });
        } else {
            switch (getFlowMachine().getIndexForPromptString(utteranceId)) {
                case 0: // Intro prompt
                    // For option 2, the posted runnable updates the hint and creates the dictation
                    // helper on the UI thread, while this thread moves to state 1 and, after a 500
                    // ms pause, speaks the send-text prompt tagged with state 1; that prompt's
                    // completion starts the recognizer.
                    if (mReplyOptions == 2) {
                        Handler updateUi = new Handler(Looper.getMainLooper());
                        updateUi.post(new Runnable() {
                            @Override
                            public void run() {
                                getSecondaryTextView().setText(Html.fromHtml(getResources().getString(R.string.prompt_sms_say_send_text_to_compose)));
                                instantiateFreeFlowGoogleSttHelper();
                            }
                        });
                        getFlowMachine().moveToNextPromptState();
                        getTTSHelper().playPause(500, false);
                        getTTSHelper().speak(getResources().getString(R.string.prompt_missed_call_send_text2), getFlowMachine().getPromptStateForIndex(1), false);
                    } else if (mReplyOptions == 1) {
                        // Option 1 skips states 1 to 3 and jumps to the PROMPT_4 index, then loads
                        // the saved auto-reply body, falling back to the default body string, as
                        // the text to send.
                        getFlowMachine().moveToPromptStateForIndex(getFlowMachine().getIndexForPromptString(PROMPT_4));
                        getTTSHelper().playPause(500, false);
                        getTTSHelper().speak(getResources().getString(R.string.prompt_missed_call_send_text), getFlowMachine().getPromptStateForIndex(4), false);

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        mMessageText = prefs.getString(getString(R.string.prefkey_autoreply_contents), getString(R.string.ui_sms_autoreply_body));
                    } else {
                        // Option 0 only reads the missed call out and ends the flow after 1.5 s.
                        finishFlowWithDelay(1500);
                    }
                    break;
                case 1: // "Send text"
                case 3: // Confirmation
                case 4: // Send or cancel
                    // States 1, 3 and 4 each wait for a short spoken command through
                    // startRecognizer; onRecognitionSuccess then routes the result by the current
                    // state index.
                    startRecognizer(15L);
                    break;
                case 2: // Compose text
                    // State 2 uses free-form dictation for option 2 and the command recognizer for
                    // option 1; with option 0 nothing is started.
                    if (mReplyOptions == 2) {
                        // Creates the helper only if none exists yet, then starts recognition
                        // under the package name.
                        instantiateFreeFlowGoogleSttHelper();
                        mGoogleSttHelper.recognize("com.motorola.hanashi");
                        AnalyticsHelper.logFlowResultEvent(this, "CreateVoiceReply", getFlowId(), "start");
                    } else if (mReplyOptions == 1) {
                        startRecognizer(15L);
                    }
                    break;
                default:
                    // Reached by the PROMPT_5 sending prompt and by any other index; it starts the
                    // inbox scan that may chain into a new SMS flow.
                    mSMSRetryTask = new SMSRetryTask(this);
                    mSMSRetryTask.execute();
                    break;
            }
        }
    }

    /**
     * The helper is built only while the field is null, with this activity as its listener and the
     * "free_flow_object" tag.
     */
    private void instantiateFreeFlowGoogleSttHelper() {
        if (mGoogleSttHelper == null) {
            mGoogleSttHelper = STTManager.getInstance().createSTTHelper(
                    STTManager.STTHelperType.GOOGLE_STT, getApplicationContext(), this, "free_flow_object"
            );
        }
    }

    @Override
    public void onInitComplete(boolean success) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "TTS initialized");
        }

        // The intro is state 0; its wording depends on the reply option, and options 1 and 2
        // include the speakable caller id.
        getFlowMachine().moveToPromptStateForIndex(0);
        String speakText;
        if (mReplyOptions == 2) {
            speakText = getString(R.string.prompt_missed_call_custom, getSpeakableCallerId());
        } else if (mReplyOptions == 1) {
            speakText = getString(R.string.prompt_missed_call_autoreply, getSpeakableCallerId());
        } else {
            speakText = getString(R.string.prompt_missed_call);
        }
        // With the wake lock already held the announcement starts at once; otherwise it is posted
        // 1000 ms later through a Handler on this thread's looper.
        if (getWakeLock().isHeld()) {
            makeFirstAnnouncement(speakText);
        } else {
            final String s = speakText;
            // This adds some delay to allow screen to come on
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    makeFirstAnnouncement(s);
                }
            };
            new Handler().postDelayed(r, 1000);
        }

        // Recorded after the announcement is scheduled; SMSRetryTask uses it as the lower bound of
        // its inbox query.
        mInitCompleteTime = System.currentTimeMillis();
        // The audio focus request is posted to the main looper, so it can run before a delayed
        // announcement starts.
        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
            @Override
            public void run() {
                requestAudioFocus();
            }
        });
    }

    private void makeFirstAnnouncement(final String toBeRead) {
        // When isFlowUsingSco is true the intro waits another 1500 ms; either way it is tagged
        // with state 0, so its completion runs the case 0 branch.
        if (!isFlowUsingSco()) {
            getTTSHelper().speak(toBeRead, getFlowMachine().getPromptStateForIndex(0), false);
        } else {
            // SCO mess requires a delay
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    getTTSHelper().speak(
                            toBeRead,
                            getFlowMachine().getPromptStateForIndex(0),
                            false);
                }
            };
            new Handler().postDelayed(r, 1500);
        }
    }

    //-----------------------------------------------
    // STTHelperCallback callback methods
    //-----------------------------------------------

    @Override
    public void onRecognitionStarted() {
        super.onRecognitionStarted();
        Handler updateUi = new Handler(Looper.getMainLooper());
        updateUi.post(new Runnable() {
            @Override
            public void run() {
                // The cancel button is hidden while option 2 dictation runs in state 2 and shown
                // for every other listening step.
                if (getFlowMachine().getCurrentPromptState().equals(PROMPT_2) && mReplyOptions == 2) {
                    getCancelButton().setVisibility(View.GONE);
                } else {
                    getCancelButton().setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onRecognitionSuccess(ArrayList<String> tokens) {
        super.onRecognitionSuccess(tokens);
        // Clearing here lets a later ERROR_NO_MATCH get one replayed prompt again.
        mNoMatchErrorCount = 0;
        getCancelButton().setVisibility(View.GONE);
        AnalyticsHelper.logFlowResultEvent(this, getFlowTag(), getFlowId(), "Recognition_Success");
        final String[] ignoreStrings = getResources().getStringArray(R.array.prompt_match_ignore);
        final String[] cancelStrings = getResources().getStringArray(R.array.prompt_match_cancel);
        final String[] composeTextStrings = getResources().getStringArray(R.array.prompt_match_compose);
        final String[] yesStrings = getResources().getStringArray(R.array.prompt_match_yes);
        final String[] noStrings = getResources().getStringArray(R.array.prompt_match_no);
        final String[] sendTextStrings = getResources().getStringArray(R.array.prompt_match_send_text);

        // Routing uses the machine's current state, which the prompt helpers move; option 1
        // reaches state 4 directly, and any state where no answer is expected ends the flow.
        switch (getFlowMachine().getCurrentPromptStateIndex()) {
            case 1: // "Send text"
                // composeTextStrings is passed as promptOneFlow's first parameter, which that
                // method names sendTextStrings.
                promptOneFlow(composeTextStrings, ignoreStrings, tokens);
                break;
            case 2: // Compose text
                promptTwoFlow(ignoreStrings, tokens);
                break;
            case 3: // Confirmation
                promptThreeFlow(yesStrings, noStrings, cancelStrings, tokens);
                break;
            case 4: // Send or cancel text
                promptFourFlow(sendTextStrings, ignoreStrings, tokens);
                break;
            default:
                playNoInputSound();
                finishFlowWithDelay(1500);
                break;
        }
    }

    @Override
    public void onRecognitionError(int error) {
        super.onRecognitionError(error);
        // A timeout ends the flow without a spoken prompt unless the dismiss timer is already
        // finishing, in which case only the analytics call below runs.
        if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            if (!isDismissTimerFinishing()) {
                // Timeout, didn't hear anything. Let's cancel, no need for a voice
                // prompt and recognition error sound, or we'll come back too quickly
                mDismissTimer.cancel();
                finishFlowWithDelay(1500);
                playNoInputSound();
            }
        } else if (error == SpeechRecognizer.ERROR_NO_MATCH) {
            mNoMatchErrorCount++;

            // The first no-match (count 1) replays the retry prompt tagged with the current state,
            // so its completion restarts listening for that state; the second (count 2) speaks the
            // generic error tagged "RECOGNIZER_ERROR". Errors other than timeout and no-match only
            // reach the analytics call.
            if (mNoMatchErrorCount < 2) {
                // Didn't understand for the first time, let's give it another try
                playFailureSound();
                getTTSHelper().speak(
                        getResources().getString(
                                R.string.prompt_did_not_understand_generic),
                        getFlowMachine().getCurrentPromptState(),
                        true);
            } else {
                // No match after 2nd try, let's not get hanashi into infinite loop
                playFailureSound();
                getTTSHelper().speak(
                        getResources().getString(
                                R.string.prompt_recognizer_generic_error),
                        "RECOGNIZER_ERROR",
                        true);
            }
        }
        AnalyticsHelper.logFlowResultEvent(this, getFlowTag(), getFlowId(), "Recognition_Error");
    }

    @Override
    public void onEndOfSpeech() {
        super.onEndOfSpeech();
    }

    @Override
    public void onRmsChanged(float rms) {
        super.onRmsChanged(rms);
    }

    //-----------------------------------------------
    // Private helper methods
    //-----------------------------------------------

    private String getSpeakableCallerId() {
        // HanashiUtils builds the spoken form from the raw number and the contact's display name.
        return HanashiUtils.getSpeakableCallerId(mContactNumber, mContactInfo.getDisplayName());
    }

    private String getFormattedCallerName() {
        // Display name when present, otherwise the number formatted by PhoneNumberUtils.
        return TextUtils.isEmpty(mContactInfo.getDisplayName()) ?
                PhoneNumberUtils.formatNumber(mContactNumber) :
                mContactInfo.getDisplayName();
    }

    private void promptOneFlow(String[] sendTextStrings, String[] ignoreStrings, ArrayList<String> tokens) {

        // Checked in order: a match on the first list moves to state 2 and asks for the reply, a
        // match on the ignore list ends the flow after 1.5 s, and anything else counts as a miss.
        if (HanashiUtils.checkForArraySingleWordMatch(sendTextStrings, tokens)) {
            playSuccessSound();
            getFlowMachine().moveToNextPromptState();
            getTTSHelper().speak(
                    getResources().getString(
                            R.string.prompt_say_your_response),
                    getFlowMachine().getPromptStateForIndex(2),
                    true);
            getSecondaryTextView().setText(getResources().getString(R.string.prompt_say_your_response));

            mDidNotUnderstandCount = 0;
        } else if (HanashiUtils.checkForArraySingleWordMatchWithExpletives(ignoreStrings, tokens)) {
            playNoInputSound();
            getSecondaryTextView().setText(Html.fromHtml(getResources().getString(R.string.ui_talk_later)));
            finishFlowWithDelay(1500);
        } else {
            playFailureSound();
            // For example, a first miss takes the count from 0 to 1 and replays the retry prompt,
            // and a second takes it from 1 to 2 and speaks the error tagged STT_RECOGNIZER_ERROR,
            // whose completion ends the flow after 1500 ms.
            mDidNotUnderstandCount++;
            // The retry is tagged with the state being retried, so its completion listens for
            // the same answer again. The same holds for states 3 and 4.
            if (mDidNotUnderstandCount < 2) {
                // Didn't understand for the first time, let's give it another try
                getTTSHelper().speak(
                        getResources().getString(
                                R.string.prompt_did_not_understand_send_text),
                        getFlowMachine().getPromptStateForIndex(1),
                        true);
            } else {
                // No match after 2nd try, let's not get hanashi into infinite loop
                playFailureSound();
                getTTSHelper().speak(
                        getResources().getString(
                                R.string.prompt_recognizer_generic_error),
                        "STT_RECOGNIZER_ERROR",
                        true);
            }
        }
    }

    /**
     * Any recognition result is accepted as the reply: the first token is read back, stored
     * formatted for SMS, and the flow moves to state 3 to ask yes or no.
     */
    private void promptTwoFlow(String[] ignoreStrings, ArrayList<String> tokens) {
        playSuccessSound();

        getFlowMachine().moveToNextPromptState();
        // The read-back uses the raw token while mMessageText holds the formatted version, so what
        // is spoken and what is sent can differ in formatting.
        getTTSHelper().speak(
                String.format(getResources().getString(
                        R.string.prompt_incoming_you_said), tokens.get(0)),
                getFlowMachine().getPromptStateForIndex(3), 
                true);

        mMessageText = HanashiUtils.formatStringForSms(tokens.get(0));

        getSecondaryTextView().setText(Html.fromHtml(getResources().getString(R.string.prompt_sms_say_yes_or_no)));
        getMessageTextView().setText(mMessageText);

        getPrimaryTextView().setText(Html.fromHtml(String.format(
                getResources().getString(R.string.prompt_sms_in_response_to),
                getFormattedCallerName())));

        animatedShowView(getMessageTextView(), 100);
        animatedShowView(getPrimaryTextView(), 100);

        // Hiding the name and photo makes room for the message and the in-response-to views shown
        // above.
        getNameTextView().setVisibility(View.INVISIBLE);
        hideContactPhoto();
    }

    private void promptThreeFlow(String[] yesStrings, String[] noStrings, String[] cancelStrings, ArrayList<String> tokens) {
        // Checks run yes, then no, then cancel, so a result that matches several lists takes the
        // first. Yes sends mMessageText to mContactNumber at once and speaks the sending prompt
        // tagged with state 5, whose completion starts SMSRetryTask; the flow machine itself is
        // not moved.
        if (HanashiUtils.checkForArraySingleWordMatch(yesStrings, tokens)) {
            playSuccessSound();
            getTTSHelper().speak(
                    HanashiUtils.getSendingTextString(this),
                    getFlowMachine().getPromptStateForIndex(5),
                    true);
            getSecondaryTextView().setText(Html.fromHtml(getResources().getString(R.string.ui_sending_autoreply)));

            HanashiUtils.sendTextMessage(getApplicationContext(), mContactNumber, mMessageText);
            mDidNotUnderstandCount = 0;
            if (mReplyOptions == 2) {
                AnalyticsHelper.logFlowResultEvent(this, "ConfirmVoiceReply", getFlowId(), "positive");
            }
            AnalyticsHelper.logFlowResultEvent(this, getFlowTag(), getFlowId(), "Prompt_flow_finished");
        } else if (HanashiUtils.checkForArraySingleWordMatch(noStrings, tokens)) {
            // No returns to state 2 for a new dictation, restores the caller view and hides the
            // draft; the prompt tagged with state 2 restarts listening when it completes.
            getFlowMachine().moveToPromptStateForIndex(2);
            playSuccessSound();
            getSecondaryTextView().setText(getResources().getString(R.string.prompt_say_your_response));

            getTTSHelper().speak(
                    getResources().getString(
                            R.string.prompt_try_again)
                    + " "
                    + getResources().getString(
                            R.string.prompt_say_your_response),
                    getFlowMachine().getPromptStateForIndex(2),
                    true);

            showContactPhoto();
            animatedHideView(getMessageTextView(), 100);
            animatedHideView(getPrimaryTextView(), 100);

            getNameTextView().setVisibility(View.VISIBLE);
            mDidNotUnderstandCount = 0;
            if (mReplyOptions == 2) {
                AnalyticsHelper.logFlowResultEvent(this, "ConfirmVoiceReply", getFlowId(), "negative");
            }
        } else if (HanashiUtils.checkForArraySingleWordMatchWithExpletives(cancelStrings, tokens)) {
            playNoInputSound();
            getSecondaryTextView().setText(Html.fromHtml(getResources().getString(R.string.ui_talk_later)));
            finishFlowWithDelay(1500);
        } else {
            playFailureSound();
            mDidNotUnderstandCount++;
            if (mDidNotUnderstandCount < 2) {
                // Didn't understand for the first time, let's give it another try
                getTTSHelper().speak(
                        getResources().getString(
                                R.string.prompt_did_not_understand_2),
                        getFlowMachine().getPromptStateForIndex(3),
                        true);
            } else {
                // No match after 2nd try, let's not get hanashi into infinite loop
                playFailureSound();
                getTTSHelper().speak(
                        getResources().getString(
                                R.string.prompt_recognizer_generic_error),
                        "STT_RECOGNIZER_ERROR",
                        true);
            }
        }
    }

    private void promptFourFlow(String[] sendTextStrings, String[] ignoreStrings, ArrayList<String> tokens) {
        // Sends the saved auto-reply and, like the yes path of promptThreeFlow, speaks the sending
        // prompt tagged with state 5.
        if (HanashiUtils.checkForArraySingleWordMatch(sendTextStrings, tokens)) {
            playSuccessSound();
            getTTSHelper().speak(
                    HanashiUtils.getSendingTextString(this),
                    getFlowMachine().getPromptStateForIndex(5),
                    true);
            getSecondaryTextView().setText(Html.fromHtml(getResources().getString(R.string.ui_sending_autoreply)));

            HanashiUtils.sendTextMessage(getApplicationContext(), mContactNumber, mMessageText);
            mDidNotUnderstandCount = 0;
            AnalyticsHelper.logFlowResultEvent(this, getFlowTag(), getFlowId(), "Prompt_flow_finished");

            // Add this phone number to a list so we only auto-reply once for each number
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The set that SharedPreferences returns must not be modified, so it is copied before
            // the add and the new HashSet is written back with a synchronous commit; for example,
            // a stored {A} plus number B becomes {A, B}, and a repeated number leaves the set as
            // it was.
            Set<String> userSet = prefs.getStringSet(getResources()
                    .getString(R.string.prefkey_missed_call_autoreply_sent), null);
            if (userSet == null) {
                userSet = new HashSet<String>();
            }
            userSet = new HashSet<String>(userSet);
            userSet.add(mContactNumber);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(getResources().getString(R.string.prefkey_missed_call_autoreply_sent), userSet);
            editor.commit();
        } else if (HanashiUtils.checkForArraySingleWordMatchWithExpletives(ignoreStrings, tokens)) {
            playNoInputSound();
            getSecondaryTextView().setText(Html.fromHtml(getResources().getString(R.string.ui_talk_later)));
            finishFlowWithDelay(1500);
        } else {
            playFailureSound();
            mDidNotUnderstandCount++;
            if (mDidNotUnderstandCount < 2) {
                // Didn't understand for the first time, let's give it another try
                getTTSHelper().speak(
                        getResources().getString(
                                R.string.prompt_did_not_understand_send_text),
                        getFlowMachine().getPromptStateForIndex(4),
                        true);
            } else {
                // No match after 2nd try, let's not get hanashi into infinite loop
                playFailureSound();
                getTTSHelper().speak(
                        getResources().getString(
                                R.string.prompt_recognizer_generic_error),
                        "STT_RECOGNIZER_ERROR",
                        true);
            }
        }
    }

    private void registerPhoneStateListener() {
        // Any switch to ringing, that is a new incoming call, ends this flow at once.
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    finishFlow();
                }
            }
        };
        TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unregisterPhoneStateListener() {
        if (mPhoneStateListener != null) {
            TelephonyManager telManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE stops all callbacks to this listener.
            telManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void onSMSRetryLoaded(ArrayList<SmsInfo> smsInfoArray) {
        if (Logger.DEVELOPMENT) {
            Logger.d(TAG, "SMSRetryTask oaded");
        }
        // The scanned messages are only queued when there is a message text; a new SMS flow starts
        // only if the SMS machine then holds any entry, and this flow ends at once. With no text,
        // the scan result is dropped and the flow ends after 1.5 s.
        if (!mMessageText.isEmpty()) {
            //if we have a message we need to create a new sms flow with that info
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "A new flow needs to start because SMS have occured during the flow span");
            }

            for (int i = 0; i < smsInfoArray.size(); i++) {
                SmsInfo currentSmsInfo = smsInfoArray.get(i);
                CommunicationMediatorService.getSmsMachineInstance().addSmsInfo(currentSmsInfo);
            }

            //there is at least one message to start a flow with so start the next flow
            if (!CommunicationMediatorService.getSmsMachineInstance().smsInfoArrayIsEmpty()) {
                // setScoContinue runs before the hand-off to the next SMS flow, and both happen
                // before this flow finishes.
                setScoContinue();
                CommunicationMediatorService.startNextSmsFlow(this);
            }
            finishFlow();
        } else {
            finishFlowWithDelay(1500);
        }
    }

	/**
     * Task to handle scanning the database and returning this info
     */
    protected class SMSRetryTask extends AsyncTask<String, Void, Void> {

        /** The context */
        private final Context mContext;
        private Cursor mCursor;

        private static final String SMS_ADDRESS_COLUMN = "address";
        private static final String SMS_BODY_COLUMN = "body";
        private static final String SMS_ID_COLUMN = "_id";
        private static final String SMS_SENT_URI = "content://sms/inbox";
        private static final String SMS_DATE_COLUMN = "date";
        /**
         * Both bounds are strict, so a message dated exactly at the floor or the ceiling is
         * excluded.
         */
        private static final String SMS_SELECTION = SMS_DATE_COLUMN + ">? AND " + SMS_DATE_COLUMN + " <?";
        private static final String SMS_SORT = SMS_DATE_COLUMN + " ASC";

        /**
         * The query reads the SMS inbox content provider.
         */
        Uri CONTENT_URI = Uri.parse(SMS_SENT_URI);

        private String mString = "";

        private final String[] SMS_PROJECTION = new String[] {
            SMS_ID_COLUMN,
            SMS_ADDRESS_COLUMN,
            SMS_DATE_COLUMN,
            SMS_BODY_COLUMN
        };

        /**
         * Filled on the background thread and read in onPostExecute on the UI thread after
         * doInBackground returns.
         */
        private ArrayList<SmsInfo> mSmsInfoArray = new ArrayList<SmsInfo>();

        /**
         * Use this method to create a task that queries the system sms database to retrieve them
         * in the same thread path.
         */
        private SMSRetryTask(Context context) {

            // The activity passed in supplies the content resolver for the query.
            mContext = context;
        }

        @Override
        protected Void doInBackground(String... params) {

            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "Started to do the SMS query in the background");
            }

            // Bounds are millisecond strings: with init at 1000 and now at 5000, messages with
            // 1000 < date < 5000 are selected.
            String floor = "" + mInitCompleteTime;
            String ceiling = "" + System.currentTimeMillis();

            // A null cursor leaves the list empty, and onSMSRetryLoaded still runs.
            mCursor = mContext.getContentResolver().query(CONTENT_URI, SMS_PROJECTION, SMS_SELECTION,
                    new String[] {
                        floor,
                        ceiling
                    }, SMS_SORT);

            //TODO this technically could still miss the message if the call flow starts after the content has been inserted in the database
            //TODO for this version it is acceptable since it should be picked up with another flow until we get a type in the notification manager
            //TODO this shoud be done as soon as possible since this bug could impact the user

            if (mCursor != null) {
                try {
                    while (mCursor.moveToNext()) {
                        SmsInfo smsInfo = new SmsInfo();

                        //Get the sender information
                        smsInfo.setContactAddress(mCursor.getString(mCursor.getColumnIndexOrThrow(SMS_ADDRESS_COLUMN)).toString());

                        //Get the message that was sent
                        smsInfo.setMessage(mCursor.getString(mCursor.getColumnIndexOrThrow(SMS_BODY_COLUMN)).toString());

                        //The the time that the message was sent to help in grouping
                        smsInfo.setInitialMessageTime(mCursor.getLong(mCursor.getColumnIndexOrThrow(SMS_DATE_COLUMN)));

                        // Only the first message per address is kept, and with ascending date
                        // order that is the oldest: messages from A at 10, B at 20 and A at 30
                        // give [A@10, B@20].
                        boolean matchFound = false;
                        for (int i = 0; i < mSmsInfoArray.size(); i++) {
                            SmsInfo currentSmsInfo = mSmsInfoArray.get(i);

                            //now make sure there are no contactAddresses that match mine
                            if (currentSmsInfo.getContactAddress().equals(smsInfo.getContactAddress())) {
                                matchFound = true;
                            }
                        }

                        if (!matchFound) {
                            //Make sure that the addresses are not the same to ensure that the grouping is real
                            mSmsInfoArray.add(smsInfo);
                        }
                    }
                } finally {
                    // Closing in finally releases the cursor even when getColumnIndexOrThrow
                    // throws for a missing column.
                    mCursor.close();
                }
            }

            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (Logger.DEVELOPMENT) {
                Logger.d(TAG, "SMS task onPostExecute");
            }
            // onPostExecute runs on the UI thread, so onSMSRetryLoaded can finish the activity and
            // start the next flow directly.
            onSMSRetryLoaded(mSmsInfoArray);
        }
    }
}
