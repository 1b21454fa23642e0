package com.motorola.hanashi.stt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The on-device recognizer as the talk-to-me flows drive it: created through STTManager with the
 * application context, then recognize("com.motorola.hanashi") once its grammar is loaded. The
 * microphone is fed through ShadowAudioRecord; what the speaker says is the transcript the
 * engine's stand-in reads from files/elvis.
 */
@RunWith(RobolectricTestRunner.class)
public class NuanceSTTHelperTest {

    /** A 16-bit square wave of this amplitude has a level of 20·log10(3000) ≈ 69.5. */
    private static final short LOUD = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Microphone mic = new Microphone();
    private final Events events = new Events();
    private STTHelper helper;

    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(mic);
        helper = STTManager.getInstance().createSTTHelper(STTManager.STTHelperType.NUANCE_STT,
                app, events, "command_flow_object");
        // The flows listen only after their first prompt, by which time the grammar is built.
        runFor(500);
    }

    @After
    public void tearDown() {
        helper.cancel();
        helper.destroy();
        runFor(100);
    }

    @Test
    public void recognizesTheGrammarPhraseThatWasSaid() throws IOException {
        say("Answer.", 1000);

        assertTrue(helper.recognize("com.motorola.hanashi"));
        runUntilOutcome();

        // The phrase comes back as the grammar built from prompt_match_aov holds it.
        assertEquals(Arrays.asList("started", "begin", "end", "success [answer]"), events.calls);
        assertEquals(69.5, events.levels.get(0), 0.1);
        assertEquals(0.0, events.levels.get(events.levels.size() - 1), 0.0);
    }

    @Test
    public void silenceAndAPhraseOutsideTheGrammarGiveTheirErrors() throws IOException {
        say("answer", 0);
        assertTrue(helper.recognize("com.motorola.hanashi"));
        runUntilOutcome();
        assertEquals(Arrays.asList("started", "error " + SpeechRecognizer.ERROR_SPEECH_TIMEOUT),
                events.calls);

        events.clear();
        say("call me back later", 1000);
        assertTrue(helper.recognize("com.motorola.hanashi"));
        runUntilOutcome();
        assertEquals(Arrays.asList("started", "begin", "end", "error " + SpeechRecognizer.ERROR_NO_MATCH),
                events.calls);
    }

    @Test
    public void aCancelledRecognitionReportsNothingAndTheNextOneRuns() throws IOException {
        // The flows cancel when nobody answers in time, prompt again and listen again.
        say("ignore", 3000);
        assertTrue(helper.recognize("com.motorola.hanashi"));
        runFor(800);
        helper.cancel();
        runFor(2000);
        assertEquals(Arrays.asList("started", "begin"), events.calls);

        events.clear();
        say("ignore", 1000);
        assertTrue(helper.recognize("com.motorola.hanashi"));
        runUntilOutcome();
        assertEquals(Arrays.asList("started", "begin", "end", "success [ignore]"), events.calls);

        // After destroy, as when the flow has finished, the helper listens no more.
        helper.destroy();
        assertTrue(helper.isNullified());
        assertFalse(helper.recognize("com.motorola.hanashi"));
    }

    /** The speaker says the text, loud for the given time, then is silent. */
    private void say(String text, int loudMs) throws IOException {
        File dir = new File(app.getFilesDir(), "elvis");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "transcript.txt"))) {
            writer.write(text + "\n");
        }
        mic.speak(loudMs);
    }

    /** Lets the main looper's clock run while the toolkit's worker threads catch up. */
    private void runFor(int ms) {
        for (int t = 0; t < ms; t += 50) {
            step();
        }
    }

    private void runUntilOutcome() {
        for (int i = 0; i < 400 && !events.hasOutcome(); i++) {
            step();
        }
        assertTrue("no result or error: " + events.calls, events.hasOutcome());
        // The microphone closes on its worker thread; the flows speak a prompt before they
        // listen again.
        runFor(200);
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** 16 kHz microphone input: a square wave for the loud time, then silence. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private long position;
        private long loudSamples;

        synchronized void speak(int loudMs) {
            position = 0;
            loudSamples = 16L * loudMs;
        }

        @Override
        public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++, position++) {
                boolean high = position % 20 < 10;
                buffer[offset + i] = position < loudSamples ? (short) (high ? LOUD : -LOUD) : 0;
            }
            return size;
        }
    }

    /** Records the calls a flow would get, levels apart. */
    private static final class Events implements STTHelper.STTHelperListener {
        final List<String> calls = new ArrayList<>();
        final List<Float> levels = new ArrayList<>();

        void clear() {
            calls.clear();
            levels.clear();
        }

        boolean hasOutcome() {
            return !calls.isEmpty() && calls.get(calls.size() - 1).matches("(success|error) .*");
        }

        @Override public void onRecognitionStarted() { calls.add("started"); }
        @Override public void onBeginningOfSpeech() { calls.add("begin"); }
        @Override public void onEndOfSpeech() { calls.add("end"); }
        @Override public void onRecognitionSuccess(ArrayList<String> matches) { calls.add("success " + matches); }
        @Override public void onRecognitionError(int error) { calls.add("error " + error); }
        @Override public void onRmsChanged(float rmsdB) { levels.add(rmsdB); }
        @Override public void onBufferReceived(byte[] buffer) { }
        @Override public void onVolumeLevelChanged(int level) { }
    }
}
