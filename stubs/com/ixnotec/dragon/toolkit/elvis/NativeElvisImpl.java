/*
 * STAND-IN for the device's native grammar speech engine (the JNI library libdmt_elvis.so behind
 * NativeElvisImpl, and its language packs), which exists only on the devices it ships with.
 *
 * It lets the toolkit's own code run: it keeps the grammar the recognizer builds, finds the start
 * and end of speech from the energy of the audio it is given, and as the result of a recognition
 * returns the grammar phrases that its input names, best first. The input is the first non-empty
 * line of the file "transcript.txt" that the toolkit's FileManager finds (for the speech helper:
 * <files>/elvis/transcript.txt), standing for what the speaker said. No speech gives a null
 * result (the recognizer reports no speech); speech whose transcript names no phrase gives an
 * empty n-best list (no match).
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class NativeElvisImpl implements ElvisBackend {
    /** The file, looked up through the FileManager, whose first line is what the speaker says. */
    static final String TRANSCRIPT_FILE = "transcript.txt";

    static final int STATUS_NONE = 0;
    static final int STATUS_START_OF_SPEECH = 1;
    static final int STATUS_DONE = 2;

    /** A 20 ms frame at or above this level (20·log10 RMS) is speech. */
    static final double SPEECH_LEVEL_DB = 40.0;
    static final int FRAME_MS = 20;
    /** Speech starts after this many speech frames in a row. */
    static final int START_FRAMES = 3;
    /** Speech ends after this long below the speech level. */
    static final int END_SILENCE_MS = 600;
    /** Without speech, a recording ends after this long. */
    static final int NO_SPEECH_TIMEOUT_MS = 5000;
    /** An utterance ends after this long at most. */
    static final int MAX_SPEECH_MS = 10000;
    /** A phrase scoring below this is not a match. */
    static final int REJECT_BELOW = 50;
    static final int MAX_CHOICES = 5;
    /** Bounds on the phrases a constraint can make. */
    static final int MAX_PATH_SLOTS = 8;
    static final int MAX_PHRASES = 10000;

    private static final int ERROR = -1;
    private static final int WORD_SKIPPED = 1;

    /** A saved state: the grammar and the words compiled for its slots. */
    private static final class State {
        final Grammar grammar;
        final Map<String, List<Word>> slots;

        State(Grammar grammar, Map<String, List<Word>> slots) {
            this.grammar = grammar;
            this.slots = slots;
        }
    }

    /** A phrase of the grammar: what is shown, and what is said. */
    private static final class Phrase {
        final String text;
        final String spoken;

        Phrase(String text, String spoken) {
            this.text = text;
            this.spoken = spoken;
        }
    }

    private final FileManager fileManager;
    private String language;
    private int sampleRate = 16000;
    private boolean ready;
    private boolean enabled = true;
    private boolean logging;

    /** The slots compiled, by id. */
    private Map<String, List<Word>> slots = new LinkedHashMap<String, List<Word>>();
    /** The grammar last saved or loaded; its constraints are the ones known. */
    private Grammar compiled;
    private final Map<String, State> states = new HashMap<String, State>();

    private boolean recording;
    private boolean streaming;
    private List<String> constraints = Collections.emptyList();
    private int status;
    // Speech detection, counted in samples.
    private int samplesSeen;
    private int speechFrames;
    private boolean inSpeech;
    private boolean heardSpeech;
    private int speechSamples;
    private int silenceSamples;
    private boolean ended;

    NativeElvisImpl(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    // ---- configuration

    @Override
    public boolean setOptions(List<String> options, int sampleRateHz) {
        // The first option is the language; no pack is needed for any language.
        language = (options == null || options.isEmpty()) ? null : options.get(0);
        if (sampleRateHz > 0) {
            sampleRate = sampleRateHz;
        }
        ready = language != null && language.length() > 0 && sampleRateHz > 0;
        log("options " + options + " at " + sampleRateHz + " Hz, ready " + ready);
        return ready;
    }

    @Override
    public boolean setParameter(String name, int value) {
        // The engine knows no parameters.
        return false;
    }

    @Override
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        if (!enable) {
            recording = false;
        }
        return true;
    }

    @Override
    public void setLogging(boolean enable) {
        logging = enable;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void reset() {
        abort();
        slots = new LinkedHashMap<String, List<Word>>();
        compiled = null;
    }

    // ---- grammar

    @Override
    public int addSlot(WordSlot slot) {
        if (!ready || slot == null) {
            return ERROR;
        }
        slots.put(slot.getId(), new ArrayList<Word>());
        return 0;
    }

    @Override
    public int addWordToGrammar(String slotId, Word word, boolean lastWord) {
        final List<Word> words = slots.get(slotId);
        if (words == null) {
            return ERROR;
        }
        if (word == null || normalize(spokenOf(word)).length() == 0) {
            return WORD_SKIPPED;
        }
        words.add(word);
        if (lastWord) {
            log("slot " + slotId + " has " + words.size() + " words");
        }
        return 0;
    }

    @Override
    public int addGrammarWord(String slotId, String surfaceForm, String spokenForm, int flags) {
        if (surfaceForm == null) {
            return WORD_SKIPPED;
        }
        return addWordToGrammar(slotId, new Word(surfaceForm, spokenForm), false);
    }

    @Override
    public int addWord(Word word) {
        // A word goes into a slot; this engine takes none without one.
        return ERROR;
    }

    @Override
    public boolean activateWord(String slotId, String word, String value) {
        // Words can't be switched on and off one by one.
        return false;
    }

    @Override
    public boolean setWordProperty(String word, int property, String value) {
        // Words have no properties here.
        return false;
    }

    @Override
    public boolean loadWordGroups(List<WordGroup> groups) {
        // Word groups come from language packs, which this engine has none of.
        return false;
    }

    @Override
    public boolean isWordValid(String word) {
        return word != null && normalize(word).length() > 0;
    }

    @Override
    public boolean saveGrammar(String name, Grammar grammar) {
        final Map<String, List<Word>> copy = new LinkedHashMap<String, List<Word>>();
        for (Map.Entry<String, List<Word>> e : slots.entrySet()) {
            copy.put(e.getKey(), new ArrayList<Word>(e.getValue()));
        }
        states.put(name, new State(grammar, copy));
        compiled = grammar;
        return true;
    }

    @Override
    public Grammar loadGrammar(String name) {
        final State state = states.get(name);
        if (state == null) {
            return null;
        }
        slots = new LinkedHashMap<String, List<Word>>(state.slots);
        compiled = state.grammar;
        return state.grammar;
    }

    @Override
    public boolean unloadGrammar(String name) {
        return states.remove(name) != null;
    }

    // ---- recording and recognition

    @Override
    public boolean startRecording(List<String> constraintNames) {
        if (!ready || !enabled || !knowsAll(constraintNames)) {
            return false;
        }
        begin(constraintNames, false);
        return true;
    }

    @Override
    public int startRecognition(String constraint, int p1, int p2, boolean p3, boolean p4) {
        final List<String> names = Collections.singletonList(constraint);
        if (!ready || !enabled || !knowsAll(names)) {
            return ERROR;
        }
        begin(names, true);
        return 0;
    }

    @Override
    public boolean stopRecording() {
        final boolean wasRecording = recording;
        recording = false;
        return wasRecording;
    }

    @Override
    public void abort() {
        recording = false;
        streaming = false;
    }

    @Override
    public int processAudio(short[] samples) {
        if (!recording) {
            return STATUS_DONE;
        }
        return detect(samples);
    }

    @Override
    public int feedAudio(short[] samples) {
        if (!recording || !streaming) {
            return STATUS_DONE;
        }
        return detect(samples);
    }

    @Override
    public ElvisResult recognize(Grammar grammar) {
        recording = false;
        if (!heardSpeech) {
            log("no speech");
            return null;
        }
        return match(readTranscript(), phrasesOf(grammar));
    }

    @Override
    public ElvisResult getResult() {
        return recognize(compiled);
    }

    @Override
    public boolean isBusy() {
        return recording;
    }

    @Override
    public boolean isFinished() {
        return !recording;
    }

    @Override
    public int getStatus() {
        return status;
    }

    private boolean knowsAll(List<String> names) {
        if (names == null || names.isEmpty() || compiled == null || compiled.getConstraints() == null) {
            return false;
        }
        for (String name : names) {
            if (constraintNamed(compiled, name) == null) {
                return false;
            }
        }
        return true;
    }

    private void begin(List<String> names, boolean stream) {
        constraints = new ArrayList<String>(names);
        streaming = stream;
        recording = true;
        status = STATUS_NONE;
        samplesSeen = 0;
        speechFrames = 0;
        inSpeech = false;
        heardSpeech = false;
        speechSamples = 0;
        silenceSamples = 0;
        ended = false;
    }

    /**
     * Runs speech detection over the samples, frame by frame.
     *
     * @return 1 when speech started in these samples, 2 when the recording ended (an end found
     *         together with a start is reported with the next samples), else 0.
     */
    private int detect(short[] samples) {
        final int frame = Math.max(1, sampleRate * FRAME_MS / 1000);
        boolean startedNow = false;
        for (int pos = 0; pos < samples.length && !ended; pos += frame) {
            final int end = Math.min(samples.length, pos + frame);
            final int n = end - pos;
            final boolean loud = levelOf(samples, pos, end) >= SPEECH_LEVEL_DB;
            samplesSeen += n;
            if (!inSpeech) {
                speechFrames = loud ? speechFrames + 1 : 0;
                if (speechFrames >= START_FRAMES) {
                    inSpeech = true;
                    heardSpeech = true;
                    startedNow = true;
                } else if (samplesSeen >= samplesIn(NO_SPEECH_TIMEOUT_MS)) {
                    ended = true;
                }
            } else {
                speechSamples += n;
                silenceSamples = loud ? 0 : silenceSamples + n;
                if (silenceSamples >= samplesIn(END_SILENCE_MS) || speechSamples >= samplesIn(MAX_SPEECH_MS)) {
                    ended = true;
                }
            }
        }
        if (startedNow) {
            status = STATUS_START_OF_SPEECH;
            log("start of speech");
        } else if (ended) {
            recording = false;
            status = STATUS_DONE;
            log(heardSpeech ? "end of speech" : "no speech before the timeout");
        } else {
            status = STATUS_NONE;
        }
        return status;
    }

    private int samplesIn(int ms) {
        return (int) ((long) sampleRate * ms / 1000);
    }

    private static double levelOf(short[] samples, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) samples[i] * samples[i];
        }
        final double rms = Math.sqrt(sum / (to - from));
        return rms < 1.0 ? 0.0 : 20.0 * Math.log10(rms);
    }

    /**
     * @return The first non-empty line of the transcript, or "" if there is none.
     */
    private String readTranscript() {
        final FileInputStream in = (fileManager == null) ? null : fileManager.openFileForReading(TRANSCRIPT_FILE);
        if (in == null) {
            log("no " + TRANSCRIPT_FILE + " found");
            return "";
        }
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    return line.trim();
                }
            }
        } catch (IOException e) {
            Logger.warn(this, "Unable to read " + TRANSCRIPT_FILE + ": " + e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
        return "";
    }

    /**
     * @return The phrases the active constraints of the grammar allow, in grammar order.
     */
    private List<Phrase> phrasesOf(Grammar grammar) {
        final List<Phrase> phrases = new ArrayList<Phrase>();
        if (grammar == null || grammar.getConstraints() == null) {
            return phrases;
        }
        for (String name : constraints) {
            final Constraint constraint = constraintNamed(grammar, name);
            if (constraint != null) {
                walk(constraint, Constraint.START, new ArrayList<String>(), phrases);
            }
        }
        return phrases;
    }

    /** Follows the transitions from a slot, adding the phrases of every path that reaches END. */
    private void walk(Constraint constraint, String at, List<String> path, List<Phrase> phrases) {
        for (Constraint.Transition t : constraint.getTransitions()) {
            if (!t.from.equals(at) || phrases.size() >= MAX_PHRASES) {
                continue;
            }
            if (t.to.equals(Constraint.END)) {
                addPhrases(path, 0, "", "", phrases);
            } else if (!path.contains(t.to) && path.size() < MAX_PATH_SLOTS && slots.containsKey(t.to)) {
                path.add(t.to);
                walk(constraint, t.to, path, phrases);
                path.remove(path.size() - 1);
            }
        }
    }

    /** Adds one phrase for each choice of a word in each slot of the path. */
    private void addPhrases(List<String> path, int index, String text, String spoken, List<Phrase> phrases) {
        if (index == path.size()) {
            if (text.length() > 0 && phrases.size() < MAX_PHRASES) {
                phrases.add(new Phrase(text, spoken));
            }
            return;
        }
        for (Word word : slots.get(path.get(index))) {
            final String surface = (word.getSurfaceForm() != null) ? word.getSurfaceForm() : spokenOf(word);
            addPhrases(path, index + 1, join(text, surface), join(spoken, spokenOf(word)), phrases);
        }
    }

    /**
     * Scores each phrase against what was said: 100 when their words are the same, else twice the
     * words they share over the words of both, in percent.
     */
    private ElvisResult match(String said, List<Phrase> phrases) {
        final List<String> saidWords = words(said);
        final List<ElvisNbestList.Entry> entries = new ArrayList<ElvisNbestList.Entry>();
        final List<Integer> scores = new ArrayList<Integer>();
        int best = 0;
        for (Phrase phrase : phrases) {
            final int score = score(saidWords, words(phrase.spoken));
            best = Math.max(best, score);
            if (score >= REJECT_BELOW) {
                // Insert after the entries scoring as much, so equal scores keep grammar order.
                int at = 0;
                while (at < scores.size() && scores.get(at) >= score) {
                    at++;
                }
                scores.add(at, score);
                entries.add(at, new ElvisNbestList.Entry(phrase.text, score));
            }
        }
        final List<ElvisNbestList.Entry> top = entries.subList(0, Math.min(MAX_CHOICES, entries.size()));
        log("heard \"" + said + "\": " + top);
        return new ElvisResult(new ElvisNbestList(top), best);
    }

    private static int score(List<String> said, List<String> phrase) {
        if (said.isEmpty() || phrase.isEmpty()) {
            return 0;
        }
        if (said.equals(phrase)) {
            return 100;
        }
        final List<String> rest = new ArrayList<String>(phrase);
        int common = 0;
        for (String word : said) {
            if (rest.remove(word)) {
                common++;
            }
        }
        return 200 * common / (said.size() + phrase.size());
    }

    private static Constraint constraintNamed(Grammar grammar, String name) {
        for (Constraint c : grammar.getConstraints()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    private static String spokenOf(Word word) {
        final String spoken = word.getSpokenForm();
        return (spoken != null) ? spoken : (word.getSurfaceForm() != null ? word.getSurfaceForm() : "");
    }

    private static String join(String a, String b) {
        return a.length() == 0 ? b : a + " " + b;
    }

    private static List<String> words(String s) {
        final String n = normalize(s);
        final List<String> result = new ArrayList<String>();
        if (n.length() > 0) {
            Collections.addAll(result, n.split(" "));
        }
        return result;
    }

    /** Lower case, letters and digits only, single spaces. */
    private static String normalize(String s) {
        final StringBuilder b = new StringBuilder();
        boolean space = true;
        for (int i = 0; i < s.length(); ) {
            final int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (Character.isLetterOrDigit(cp)) {
                b.appendCodePoint(Character.toLowerCase(cp));
                space = false;
            } else if (!space) {
                b.append(' ');
                space = true;
            }
        }
        return b.toString().trim().toLowerCase(Locale.ROOT);
    }

    private void log(String message) {
        if (logging) {
            Logger.info(this, message);
        }
    }
}
