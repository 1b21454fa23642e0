package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;

import java.util.List;

/**
 * An on-device recognizer that listens for the phrases of a grammar.
 * <p>
 * It is initialized with a language and sample rate, builds its state from a {@link Grammar},
 * and recognizes the audio of an {@link AudioSource} against the active constraints of that
 * grammar. The work runs on a worker thread, one job after the other in the order asked; every
 * listener is called on the thread that created the recognizer, which must have a Looper.
 * After {@link #release()} no listener is called but the release listener.
 * </p>
 */
public abstract class ElvisRecognizer {

    /**
     * The languages a recognizer can be initialized with.
     */
    public static final class Languages {
        public static final ElvisLanguage UNITED_STATES_ENGLISH = new ElvisLanguage("en_US", "United States English");
        public static final ElvisLanguage BRITISH_ENGLISH = new ElvisLanguage("en_GB", "British English");
        public static final ElvisLanguage CANADIAN_FRENCH = new ElvisLanguage("fr_CA", "Canadian French");
        public static final ElvisLanguage EUROPEAN_FRENCH = new ElvisLanguage("fr_FR", "European French");
        public static final ElvisLanguage US_SPANISH = new ElvisLanguage("es_US", "US Spanish");
        public static final ElvisLanguage EUROPEAN_SPANISH = new ElvisLanguage("es_ES", "European Spanish");
        public static final ElvisLanguage BRAZILIAN_PORTUGUESE = new ElvisLanguage("pt_BR", "Brazilian Portuguese");
        public static final ElvisLanguage ITALIAN = new ElvisLanguage("it_IT", "Italian");
        public static final ElvisLanguage GERMAN = new ElvisLanguage("de_DE", "German");

        private Languages() {
        }
    }

    /**
     * Told when initialization has ended.
     */
    public interface InitializeListener {
        /**
         * @param elvis The recognizer.
         * @param success True if the recognizer is ready for a grammar.
         */
        void onLoaded(ElvisRecognizer elvis, boolean success);
    }

    /**
     * Told how building the state from a grammar ended.
     */
    public interface RebuildListener {

        /**
         * A word the engine could not take into the grammar.
         */
        final class SkippedWord {
            private final String slotId;
            private final Word word;
            private final int reasonCode;

            SkippedWord(String slotId, Word word, int reasonCode) {
                this.slotId = slotId;
                this.word = word;
                this.reasonCode = reasonCode;
            }

            @Override
            public String toString() {
                return "SkippedWord [slot=" + slotId + ", word=" + word + ", code=" + reasonCode + "]";
            }
        }

        /**
         * The grammar is built; its words are recognized from now on, except those skipped.
         */
        void onComplete(Grammar grammar, List<SkippedWord> skippedWords);

        void onError(ElvisError error);
    }

    /**
     * Told the outcome of a recognition.
     */
    public interface ResultListener {
        void onResult(ElvisResult result);

        void onError(ElvisError error);
    }

    /**
     * Told when the recognizer has released its engine.
     */
    public interface ReleaseListener {
        void onReleased(ElvisRecognizer elvis);
    }

    ElvisRecognizer() {
    }

    /**
     * Creates a recognizer that runs its engine on a worker thread shared by the recognizers
     * created this way.
     *
     * @param fileManager Where the engine finds its files.
     * @return The recognizer.
     */
    public static ElvisRecognizer createElvisRecognizer(FileManager fileManager) {
        return new ThreadedElvis(fileManager);
    }

    /**
     * Initializes the engine.
     *
     * @param config The language and sample rate.
     * @param stateName The name under which the engine keeps the state built from a grammar.
     * @param listener Told when initialization has ended.
     */
    public abstract void initialize(ElvisConfig config, String stateName, InitializeListener listener);

    /**
     * Builds the engine's state from a grammar and saves it under the state name.
     */
    public abstract void loadStateAndGrammar(Grammar grammar, RebuildListener listener);

    /**
     * Drops the grammar builds not yet reported; their listeners are not called.
     */
    public abstract void cancelRebuild();

    /**
     * Sets the constraints that recognitions started from now on listen for.
     */
    public abstract void setActiveConstraints(List<Constraint> constraints);

    /**
     * Recognizes the audio of a source. Speech detection and the outcome are reported to the
     * listeners. A recognition still running is cancelled first.
     *
     * @param audioSource The audio, 16-bit PCM at the configured rate.
     * @param speechListener Told of the start and end of speech; may be null.
     * @param resultListener Told the outcome.
     */
    public abstract void startRecognition(AudioSource<AudioChunk> audioSource,
            SpeechDetectionListener speechListener, ResultListener resultListener);

    /**
     * Ends the running recognition without reporting anything.
     */
    public abstract void cancelRecognition();

    /**
     * Turns the engine's and the recognizer's detailed Android logging on or off.
     */
    public abstract void enableVerboseAndroidLogging(boolean enable);

    /**
     * Logs the outcome of each recognition to the file &lt;prefix&gt;.log in a directory. A file
     * that would grow past the size limit is moved to &lt;prefix&gt;.log.1, replacing the older one.
     *
     * @param directory The directory, created if needed.
     * @param filePrefix The file name's prefix.
     * @param maxFileSize The size limit in bytes.
     */
    public abstract void enableRecognitionLogging(String directory, String filePrefix, int maxFileSize);

    /**
     * Releases the engine. The recognizer can't be used afterwards.
     */
    public abstract void release();

    /**
     * Releases the engine and tells the listener when that is done.
     */
    public abstract void release(ReleaseListener listener);
}
