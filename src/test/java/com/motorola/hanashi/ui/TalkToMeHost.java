package com.motorola.hanashi.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.android.internal.telephony.GsmAlphabet;
import com.motorola.assist.AppHost;
import com.motorola.assist.PhoneContent;
import com.motorola.assist.User;
import com.motorola.assist.ui.screens.MainActivity;
import com.motorola.context.ContextEngineProvider;
import com.motorola.hanashi.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the phone does around talk-to-me in these tests: its SMS service and store, its contacts,
 * telephony and telecom (call states and the broadcasts that tell of them), a speech recognition
 * service that hears what the test says, a text-to-speech engine that is ready, location on, and
 * the screens: each activity the app starts is brought up, and each one that finishes is taken
 * down, as the platform does.
 */
final class TalkToMeHost {

    static final String TALK_TO_ME = "com.motorola.hanashi.talktome.driving";
    /** The numbers of the phone's two contacts, Alice Smith and Bob Jones. */
    static final String ALICE = "+15551230001";
    static final String BOB = "+15551230002";

    /** One frame; while a flow is shown the choreographer draws only as time passes. */
    private static final Duration FRAME = Duration.ofMillis(17);

    private static final List<ActivityController<? extends Activity>> sScreens = new ArrayList<>();
    private static final Set<Activity> sGone = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final List<TextToSpeech> sVoices = new ArrayList<>();
    private static final Map<SpeechRecognizer, Intent> sHeard = new IdentityHashMap<>();
    private static SpeechRecognizer sListening;

    private TalkToMeHost() {
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppHost.app());
    }

    /**
     * The host's stand-ins, then the phone's own services and content: two contacts (Alice
     * Smith, Bob Jones), no messages.
     */
    static void install() {
        AppHost.install();
        sScreens.clear();
        sGone.clear();
        sVoices.clear();
        sHeard.clear();
        sListening = null;
        PhoneTelecom.sAsked.clear();
        PhoneContent phone = PhoneContent.install();
        phone.addContact("Alice Smith", "Alice", ALICE, false);
        phone.addContact("Bob Jones", "Bob", BOB, false);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.recognizer";
        recognizer.serviceInfo.name = "com.example.recognizer.RecognizerService";
        shadowOf(AppHost.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        // Location is on, as driving mode asks.
        User.locationOn();
    }

    // ------------------------------------------------------------------------------ the app

    /** The user starts the app from the launcher; returns the screen on top. */
    static Activity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(AppHost.app(), MainActivity.class);
        bringUp(launcher);
        run();
        return top();
    }

    /**
     * A new user starts the app and opts in; the next start shows the cards, where the user opens
     * the driving card.
     */
    static Activity openDrivingCard() {
        User.optIn();
        return User.openCard(start(), R.string.title_driving);
    }

    /** The user opens talk-to-me's settings from the driving card. */
    static Activity openSettings(Activity cards) {
        for (View view : cards.getWindow().getDecorView().getTouchables()) {
            if (view.getId() == R.id.config_button && TALK_TO_ME.equals(view.getTag())) {
                return tap(view);
            }
        }
        throw new AssertionError("no settings button for talk-to-me");
    }

    /** The user ticks talk-to-me on the driving card and gets in the car. */
    static void startDriving() {
        Activity cards = openDrivingCard();
        click(cards, cards.getString(R.string.action_name_talktome_driving));
        drive("InVehicle");
    }

    /** The context engine reports the driving state. */
    static void drive(String state) {
        AppHost.contextState(ContextEngineProvider.PUBLISHER_DRIVE, null, state);
        run();
    }

    // ---------------------------------------------------------------------------------- SMS

    /**
     * An SMS arrives: the phone stores it in the inbox, then broadcasts it, holding the permission
     * that the app's SMS receiver asks of its sender.
     */
    static void receiveSms(String from, String body) {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.BROADCAST_SMS);
        ContentValues row = new ContentValues();
        row.put("address", from);
        row.put("body", body);
        row.put("date", System.currentTimeMillis());
        AppHost.app().getContentResolver().insert(Uri.parse("content://sms/inbox"), row);
        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { deliverPdu(from, body) })
                .putExtra("format", "3gpp"));
    }

    /** "number: text" of the last message the SMS manager was asked to send, or null. */
    static String lastSentSms() {
        ShadowSmsManager.TextMultipartParams sent =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        return sent == null ? null
                : sent.getDestinationAddress() + ": " + String.join("", sent.getParts());
    }

    /** A GSM SMS-DELIVER PDU, 7-bit text, as the radio hands it over. */
    private static byte[] deliverPdu(String from, String body) {
        try {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(0); // the default service centre
            pdu.write(0x04); // SMS-DELIVER, no more messages
            String digits = from.startsWith("+") ? from.substring(1) : from;
            pdu.write(digits.length());
            pdu.write(from.startsWith("+") ? 0x91 : 0x81);
            byte[] bcd = PhoneNumberUtils.numberToCalledPartyBCD(digits,
                    PhoneNumberUtils.BCD_EXTENDED_TYPE_EF_ADN);
            pdu.write(bcd, 1, bcd.length - 1);
            pdu.write(0); // protocol id
            pdu.write(0); // GSM 7-bit alphabet
            pdu.write(new byte[] { 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00 }); // time stamp
            pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
            return pdu.toByteArray();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    // ------------------------------------------------------------------------------- calls

    /** A call from the number rings, and stops ringing unanswered. */
    static void missedCall(String number) {
        callState(TelephonyManager.CALL_STATE_RINGING, number);
        callState(TelephonyManager.CALL_STATE_IDLE, null);
    }

    /**
     * The call state changes: telephony's listeners hear it first and the screens follow, then
     * the state is broadcast.
     */
    static void callState(int state, String number) {
        TelephonyManager telephony = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(state, number);
        run();
        broadcast(AppHost.callStateBroadcast(state, number));
    }

    static int callState() {
        return ((TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
    }

    /**
     * Telecom as the phone runs it: a ringing call answered or ended through it goes off-hook or
     * idle a moment later, told as any call state change is. It keeps what it was asked to do.
     */
    @Implements(TelecomManager.class)
    public static class PhoneTelecom extends ShadowTelecomManager {
        static final List<String> sAsked = new ArrayList<>();

        @Implementation
        @Override
        protected void acceptRingingCall() {
            sAsked.add("answer");
            new Handler(Looper.getMainLooper()).post(
                    () -> callState(TelephonyManager.CALL_STATE_OFFHOOK, null));
        }

        @Implementation
        @Override
        public boolean endCall() {
            sAsked.add("end");
            new Handler(Looper.getMainLooper()).post(
                    () -> callState(TelephonyManager.CALL_STATE_IDLE, null));
            return true;
        }
    }

    // ---------------------------------------------------------------------------- platform

    /** A broadcast from the platform, delivered by the host; then the screens follow. */
    static void broadcast(Intent intent) {
        AppHost.deliver(intent);
        run();
    }

    /**
     * Does the pending work as the platform would (services, loopers and broadcasts through
     * AppHost, screens brought up and taken down) until a few frames pass with nothing new. What
     * the app posts after a layout waits for the next frame, so each round lets one pass.
     */
    static void run() {
        for (int quiet = 0; quiet < 3; ) {
            boolean busy = step();
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            quiet = step() || busy ? 0 : quiet + 1;
        }
    }

    /** Lets the given time pass, doing the work that falls due as it does. */
    static void advance(long ms) {
        for (long t = 0; t < ms; t += FRAME.toMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME.toMillis(), ms - t)));
            step();
        }
        run();
    }

    private static boolean step() {
        AppHost.settle();
        boolean busy = false;
        Intent next;
        while ((next = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            bringUp(next);
            busy = true;
        }
        for (ActivityController<? extends Activity> screen : new ArrayList<>(sScreens)) {
            Activity activity = screen.get();
            if (activity.isFinishing() && sGone.add(activity)) {
                screen.pause().stop().destroy();
                busy = true;
            }
        }
        return noteRecognizers() || busy;
    }

    /** Brings up an activity of the app; a flow gets its speech engine ready. */
    private static void bringUp(Intent intent) {
        ComponentName component = intent.resolveActivity(AppHost.app().getPackageManager());
        if (component == null || !component.getPackageName().equals(AppHost.app().getPackageName())) {
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            boolean flow = BaseFlowActivity.class.isAssignableFrom(cls);
            if (flow) {
                // The flows' microphone level animates on every frame, which would keep the main
                // looper busy for ever: frames are drawn as time passes instead.
                ShadowChoreographer.setPaused(true);
            }
            intent.setComponent(component);
            sScreens.add(Robolectric.buildActivity(cls, intent).setup());
            noteRecognizers();
            if (flow) {
                // The text-to-speech engine binds and reports itself ready.
                TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
                sVoices.add(voice);
                shadowOf(voice).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    // ---------------------------------------------------------------------------- screens

    /** The screen on top: the last one brought up that is not finishing. */
    static Activity top() {
        for (int i = sScreens.size() - 1; i >= 0; i--) {
            if (!sScreens.get(i).get().isFinishing()) {
                return sScreens.get(i).get();
            }
        }
        throw new AssertionError("no screen is shown");
    }

    /** The talk-to-me flows brought up so far, oldest first. */
    static List<Activity> flows() {
        List<Activity> flows = new ArrayList<>();
        for (ActivityController<? extends Activity> screen : sScreens) {
            if (screen.get() instanceof BaseFlowActivity) {
                flows.add(screen.get());
            }
        }
        return flows;
    }

    /** Whether the screen has finished and been taken down. */
    static boolean isGone(Activity screen) {
        return sGone.contains(screen);
    }

    /** The texts the screen shows. */
    static List<String> shown(Activity screen) {
        return AppHost.visibleTexts(screen.getWindow().getDecorView());
    }

    /**
     * Taps the visible text, as a user would: the click goes to the text's view or the nearest
     * clickable view around it. Returns the screen on top afterwards.
     */
    static Activity click(Activity screen, String text) {
        return tap(User.clickable(screen, text));
    }

    static Activity tap(View view) {
        view.performClick();
        run();
        return top();
    }

    /** The user goes back from the screen; returns the screen on top afterwards. */
    static Activity back(Activity screen) {
        screen.onBackPressed();
        run();
        return top();
    }

    // ----------------------------------------------------------------------------- speech

    /** Everything the flows have spoken, in order. */
    static List<String> spoken() {
        List<String> said = new ArrayList<>();
        for (TextToSpeech voice : sVoices) {
            said.addAll(shadowOf(voice).getSpokenTextList());
        }
        return said;
    }

    static String lastSpoken() {
        List<String> said = spoken();
        return said.isEmpty() ? null : said.get(said.size() - 1);
    }

    /** Keeps track of each recognizer created and notes the one that started listening last. */
    private static boolean noteRecognizers() {
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (latest != null && !sHeard.containsKey(latest)) {
            sHeard.put(latest, null);
        }
        boolean changed = false;
        for (Map.Entry<SpeechRecognizer, Intent> entry : sHeard.entrySet()) {
            Intent request = shadowOf(entry.getKey()).getLastRecognizerIntent();
            if (request != null && request != entry.getValue()) {
                entry.setValue(request);
                sListening = entry.getKey();
                changed = true;
            }
        }
        return changed;
    }

    static boolean isListening() {
        return sListening != null;
    }

    private static ShadowSpeechRecognizer listening() {
        assertNotNull("no recognizer is listening", sListening);
        ShadowSpeechRecognizer recognizer = shadowOf(sListening);
        sListening = null;
        return recognizer;
    }

    /** The user says the phrase to the recognizer that listens, which returns it. */
    static void say(String phrase) {
        ShadowSpeechRecognizer recognizer = listening();
        recognizer.triggerOnReadyForSpeech(new Bundle());
        run();
        recognizer.triggerOnEndOfSpeech();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Collections.singletonList(phrase)));
        recognizer.triggerOnResults(results);
        run();
    }

    /** The recognizer is ready and the user says nothing for the given time. */
    static void silence(long ms) {
        listening().triggerOnReadyForSpeech(new Bundle());
        advance(ms);
    }
}
