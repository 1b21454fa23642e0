package com.ixnotec.dragon.toolkit.elvis;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.SpeechDetectionListener;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.ArgChecker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs the recognizer's jobs (initialization, grammar builds, recognitions) on a worker thread,
 * one at a time in the order they were asked for, and calls the listeners back on the thread that
 * created it.
 * <p>
 * Fields marked "worker" are only touched on the worker thread, those marked "client" only on the
 * creating thread.
 * </p>
 */
abstract class AbstractElvis extends ElvisRecognizer {

    /**
     * A job of the queue.
     */
    abstract static class Task {
        /** worker: set once the job has ended. */
        boolean done;

        /**
         * worker: runs the job when its turn comes. A job that waits for something (audio) returns
         * with done still false.
         */
        abstract void start();

        /**
         * worker: ends the job without telling its listener.
         */
        void abandon() {
            done = true;
        }
    }

    /**
     * A recognition: the engine records the audio of the source until it reports the end of
     * speech, or the source closes, then recognizes it with the grammar the task started with.
     */
    static final class RecognitionTask extends Task {
        final AbstractElvis elvis;
        /** worker: the engine is recording for this task. */
        boolean recording;
        /** Always false: this recognizer records and then recognizes with the task grammar. */
        boolean streaming;
        /** worker: the grammar loaded when the task started. */
        Grammar grammar;
        /** worker: the task has had its turn. */
        private boolean started;
        /** worker: audio that came before the task's turn. */
        private final List<short[]> pendingAudio = new ArrayList<short[]>();
        /** worker: the source closed before the task's turn. */
        private boolean stopPending;

        final SpeechDetectionListener speechListener;
        final ResultListener resultListener;
        /** client: takes the audio of the source. */
        final AudioSink<AudioChunk> sink;
        /** client: the task was cancelled or its outcome reported; nothing more is reported. */
        boolean cancelled;
        /** client: the start of speech was reported. */
        boolean speechStarted;

        RecognitionTask(AbstractElvis elvis, SpeechDetectionListener speechListener,
                ResultListener resultListener) {
            this.elvis = elvis;
            this.speechListener = speechListener;
            this.resultListener = resultListener;
            this.sink = new AudioSink<AudioChunk>() {
                @Override
                public void chunksAvailable(AudioSource<AudioChunk> source) {
                    AudioChunk chunk;
                    while ((chunk = source.getAudioChunkForSink(this)) != null) {
                        if (chunk.audioShorts != null) {
                            RecognitionTask.this.elvis.feed(RecognitionTask.this, chunk.audioShorts);
                        } else {
                            Logger.warn(RecognitionTask.this.elvis, "Encoded audio can't be recognized, chunk dropped");
                        }
                    }
                }

                @Override
                public void framesDropped(AudioSource<AudioChunk> source) {
                    Logger.warn(RecognitionTask.this.elvis, "The audio source dropped frames");
                }

                @Override
                public void sourceClosed(AudioSource<AudioChunk> source) {
                    RecognitionTask.this.elvis.stop(RecognitionTask.this);
                }
            };
        }

        @Override
        void start() {
            started = true;
            grammar = elvis.loadedGrammar;
            if (grammar == null || elvis.activeConstraints.isEmpty()) {
                done = true;
                postFailure("No grammar is active");
                return;
            }
            recording = elvis.backend.startRecording(new ArrayList<String>(elvis.activeConstraints));
            if (!recording) {
                done = true;
                postFailure("The engine could not start recording");
                return;
            }
            // Each chunk is a no-op once the engine has ended the task.
            for (short[] samples : pendingAudio) {
                new Chunk(this, samples).run();
            }
            pendingAudio.clear();
            if (stopPending) {
                new Stop(this, false).run();
            }
        }

        @Override
        void abandon() {
            if (started && !done) {
                new Stop(this, true).run();
            }
            done = true;
        }

        /** worker: audio for the task. */
        void audio(short[] samples) {
            if (done) {
                return;
            }
            if (started) {
                new Chunk(this, samples).run();
            } else {
                pendingAudio.add(samples);
            }
        }

        /** worker: the source has closed. */
        void sourceClosed() {
            if (done) {
                return;
            }
            if (started) {
                new Stop(this, false).run();
            } else {
                stopPending = true;
            }
        }

        private void postFailure(final String reason) {
            elvis.handler.post(new Runnable() {
                @Override
                public void run() {
                    elvis.finishRecognition(RecognitionTask.this);
                    deliver(null, new ElvisError(ElvisError.REASON_FAILED, reason));
                }
            });
        }

        /**
         * client: the speech has ended.
         */
        void endOfSpeech() {
            if (speechStarted && !cancelled && !elvis.released && speechListener != null) {
                speechListener.onEndOfSpeech();
            }
        }

        /**
         * client: reports the outcome. A null result is no speech if none was heard, else no match.
         */
        void deliver(ElvisResult result, ElvisError error) {
            if (cancelled || elvis.released) {
                return;
            }
            cancelled = true;
            if (result == null && error == null) {
                error = speechStarted
                        ? new ElvisError(ElvisError.REASON_NO_MATCH, "The speech matched nothing")
                        : new ElvisError(ElvisError.REASON_NO_SPEECH, "No speech was heard");
            }
            elvis.logRecognition(result != null ? result.toString() : error.toString());
            if (result != null) {
                resultListener.onResult(result);
            } else {
                resultListener.onError(error);
            }
        }

        /**
         * client: the engine ended the recognition: the end of speech, then the result, or an error
         * if there is none.
         */
        void finish(ElvisResult result) {
            elvis.finishRecognition(this);
            endOfSpeech();
            deliver(result, null);
        }

        static final class Stop implements Runnable {
            final AbstractElvis.RecognitionTask task;
            final boolean silent;

            Stop(final AbstractElvis.RecognitionTask task, final boolean silent) {
                this.task = task;
                this.silent = silent;
            }

            @Override
            public final void run() {
                // The done flag makes stopping a no-op once the task has finished.
                if (!this.task.done) {
                    final boolean accepted = this.task.recording ? this.task.elvis.backend.stopRecording()
                        : (this.task.streaming || this.task.elvis.backend.setEnabled(this.silent));
                    this.task.done = true;
                    ElvisResult result = (!this.silent && accepted) ? (this.task.streaming ? this.task.elvis.backend
                        .getResult() : this.task.elvis.backend.recognize(this.task.grammar))
                        : null;

                    if (this.task.streaming) {
                        // A streaming result is dropped unless the backend reports it finished.
                        if (!this.task.elvis.backend.isFinished()) {
                            result = null;
                        }
                    }
                    else {
                        this.task.elvis.backend.abort();
                    }

                    this.task.elvis.scheduleNextTask();
                    if (!this.silent) {
                        this.task.elvis.handler.post(new StopReport(this, result));
                    }
                }
            }
        }

        /**
         * Reports, on the recognizer's callback thread, the outcome of a recognition that ended because
         * its audio stopped: the end of speech if speech had started, then the result, or an error if
         * there is none.
         */
        static final class StopReport implements Runnable {
            final Stop stop;
            final ElvisResult result;

            StopReport(final Stop stop, final ElvisResult result) {
                this.stop = stop;
                this.result = result;
            }

            @Override
            public final void run() {
                final AbstractElvis.RecognitionTask task = this.stop.task;
                if (task.cancelled || task.elvis.released) {
                    return;
                }
                task.finish(this.result);
            }
        }

        static final class Chunk implements Runnable {
            final AbstractElvis.RecognitionTask task;
            final short[] samples;

            Chunk(final AbstractElvis.RecognitionTask task, final short[] samples) {
                this.task = task;
                this.samples = samples;
            }

            @Override
            public final void run() {
                // Audio that arrives after the task is done is ignored.
                if (!this.task.done) {
                    final int status = this.task.streaming ? this.task.elvis.backend.feedAudio(this.samples) : this.task.elvis.backend
                        .processAudio(this.samples);

                    // Only status 2 ends the task and fetches a result. Status 0 posts nothing to the
                    // handler.
                    this.task.done = (status == ChunkReport.STATUS_DONE);
                    ElvisResult result = this.task.done ? (this.task.streaming ? this.task.elvis.backend.getResult()
                        : this.task.elvis.backend.recognize(this.task.grammar)) : null;

                    // As on the stop path, a streaming result is dropped unless the backend reports it finished.
                    if (this.task.streaming && this.task.done && !this.task.elvis.backend.isFinished()) {
                        result = null;
                    }

                    this.task.elvis.scheduleNextTask();
                    if (status != 0) {
                        this.task.elvis.handler.post(new ChunkReport(this, status, result));
                    }
                }
            }
        }

        /**
         * Reports, on the recognizer's callback thread, what the engine said of a chunk of audio: status 1
         * is the start of speech, status 2 the end of the recognition, followed by its result, or an error
         * if there is none.
         */
        static final class ChunkReport implements Runnable {
            /** The engine heard speech start. */
            static final int STATUS_START_OF_SPEECH = 1;
            /** The engine ended the recognition. */
            static final int STATUS_DONE = 2;

            final Chunk chunk;
            final int status;
            final ElvisResult result;

            ChunkReport(final Chunk chunk, final int status, final ElvisResult result) {
                this.chunk = chunk;
                this.status = status;
                this.result = result;
            }

            @Override
            public final void run() {
                final AbstractElvis.RecognitionTask task = this.chunk.task;
                if (task.cancelled || task.elvis.released) {
                    return;
                }
                if (this.status == STATUS_START_OF_SPEECH) {
                    if (!task.speechStarted) {
                        task.speechStarted = true;
                        if (task.speechListener != null) {
                            task.speechListener.onStartOfSpeech();
                        }
                    }
                }
                else if (this.status == STATUS_DONE) {
                    task.finish(this.result);
                }
            }
        }
    }

    /** Builds the engine's state from a grammar. */
    private final class RebuildTask extends Task {
        final Grammar grammar;
        final RebuildListener listener;
        /** Set on the client, read on both threads. */
        volatile boolean cancelled;

        RebuildTask(Grammar grammar, RebuildListener listener) {
            this.grammar = grammar;
            this.listener = listener;
        }

        @Override
        void start() {
            done = true;
            if (cancelled) {
                return;
            }
            final List<RebuildListener.SkippedWord> skipped = new ArrayList<RebuildListener.SkippedWord>();
            boolean ok = true;
            for (WordSlot slot : grammar.getWordSlots()) {
                if (backend.addSlot(slot) != 0) {
                    Logger.error(AbstractElvis.this, "The engine refused slot " + slot.getId());
                    ok = false;
                    break;
                }
                final WordSlot.WordIterator words = slot.getWords(true);
                while (words.hasNext()) {
                    final Word word = words.getNext();
                    final int code = backend.addWordToGrammar(slot.getId(), word, !words.hasNext());
                    if (code != 0) {
                        skipped.add(new RebuildListener.SkippedWord(slot.getId(), word, code));
                    }
                }
                words.finished(true);
            }
            ok = ok && backend.saveGrammar(stateName, grammar);
            if (ok) {
                loadedGrammar = grammar;
            }
            if (verbose) {
                Logger.info(AbstractElvis.this, "Grammar built: " + ok + ", skipped " + skipped.size() + " words");
            }
            final boolean success = ok;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rebuilds.remove(RebuildTask.this);
                    if (released || cancelled || listener == null) {
                        return;
                    }
                    if (success) {
                        listener.onComplete(grammar, skipped);
                    } else {
                        listener.onError(new ElvisError(ElvisError.REASON_FAILED, "The engine could not build the grammar"));
                    }
                }
            });
        }
    }

    /** Engine operations; called on the worker thread only. */
    final ElvisBackend backend;
    /** Runs the listener callbacks, on the thread that created the recognizer. */
    final Handler handler;
    private final Handler workerHandler;

    /** worker */
    private final LinkedList<Task> tasks = new LinkedList<Task>();
    /** worker */
    private Task currentTask;
    /** worker */
    private boolean scheduling;
    /** worker: names of the active constraints. */
    private List<String> activeConstraints = Collections.emptyList();
    /** worker: the grammar the engine's state was last built from. */
    private Grammar loadedGrammar;
    /** worker */
    private String stateName;
    /** worker */
    private File logFile;
    /** worker */
    private File oldLogFile;
    /** worker */
    private int logMaxSize;

    /** client */
    boolean released;
    /** Set on the client, read on both threads. */
    private volatile boolean verbose;
    /** client: the recognition asked last, until it ends. */
    private RecognitionTask recognition;
    /** client: grammar builds not yet reported. */
    private final List<RebuildTask> rebuilds = new ArrayList<RebuildTask>();
    /** client */
    private ReleaseListener releaseListener;

    /**
     * @param backend The engine.
     * @param workerHandler The handler of the thread on which the engine runs, or null to get one
     *            from {@link #obtainHandler()}.
     */
    AbstractElvis(ElvisBackend backend, Handler workerHandler) {
        this.backend = backend;
        this.handler = (Looper.myLooper() != null) ? new Handler() : new Handler(Looper.getMainLooper());
        this.workerHandler = (workerHandler != null) ? workerHandler : obtainHandler();
    }

    /**
     * @return The handler of a worker thread for the engine; called once, by the constructor, when
     *         no handler was given.
     */
    protected abstract Handler obtainHandler();

    /**
     * worker: starts the next job when the current one is done. Safe to call at any time; calls
     * made while a job is being started are folded into the running one.
     */
    void scheduleNextTask() {
        if (scheduling) {
            return;
        }
        scheduling = true;
        try {
            while ((currentTask == null || currentTask.done) && !tasks.isEmpty()) {
                currentTask = tasks.removeFirst();
                currentTask.start();
            }
            if (currentTask != null && currentTask.done) {
                currentTask = null;
            }
        } finally {
            scheduling = false;
        }
    }

    /** client: queues a job. */
    private void enqueue(final Task task) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                tasks.add(task);
                scheduleNextTask();
            }
        });
    }

    /** client: passes audio on to a recognition. */
    void feed(final RecognitionTask task, final short[] samples) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                task.audio(samples);
            }
        });
    }

    /** client: the source of a recognition has closed. */
    void stop(final RecognitionTask task) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                task.sourceClosed();
            }
        });
    }

    /** client: the recognition has ended; its sink lets go of the source. */
    void finishRecognition(RecognitionTask task) {
        task.sink.disconnectAudioSource();
        if (recognition == task) {
            recognition = null;
        }
    }

    /** client: writes a line to the recognition log, if logging is on. */
    void logRecognition(final String line) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                appendLog(line);
            }
        });
    }

    /** worker */
    private void appendLog(String line) {
        if (logFile == null) {
            return;
        }
        final String entry = new Date() + " " + line + "\n";
        final File dir = logFile.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Logger.warn(this, "Unable to create " + dir);
            return;
        }
        if (logFile.length() + entry.length() > logMaxSize) {
            oldLogFile.delete();
            logFile.renameTo(oldLogFile);
        }
        try {
            final FileWriter writer = new FileWriter(logFile, true);
            try {
                writer.write(entry);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Logger.warn(this, "Unable to write " + logFile + ": " + e);
        }
    }

    @Override
    public void initialize(final ElvisConfig config, final String name, final InitializeListener listener) {
        ArgChecker.checkArg("config", config);
        if (released) {
            Logger.warn(this, "initialize() after release");
            return;
        }
        enqueue(new Task() {
            @Override
            void start() {
                done = true;
                stateName = name;
                final boolean ok = backend.setOptions(
                        Collections.singletonList(config.getLanguage().getCode()), config.getSampleRate());
                if (ok) {
                    // A state saved earlier under this name is in force until a grammar is built.
                    final Grammar saved = backend.loadGrammar(name);
                    if (saved != null) {
                        loadedGrammar = saved;
                    }
                }
                if (verbose) {
                    Logger.info(AbstractElvis.this, "Initialized for " + config.getLanguage() + " at "
                            + config.getSampleRate() + " Hz: " + ok);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!released && listener != null) {
                            listener.onLoaded(AbstractElvis.this, ok);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void loadStateAndGrammar(Grammar grammar, RebuildListener listener) {
        ArgChecker.checkArg("grammar", grammar);
        if (released) {
            Logger.warn(this, "loadStateAndGrammar() after release");
            return;
        }
        final RebuildTask task = new RebuildTask(grammar, listener);
        rebuilds.add(task);
        enqueue(task);
    }

    @Override
    public void cancelRebuild() {
        for (RebuildTask task : rebuilds) {
            task.cancelled = true;
        }
        rebuilds.clear();
    }

    @Override
    public void setActiveConstraints(List<Constraint> constraints) {
        ArgChecker.checkArg("constraints", constraints);
        final List<String> names = new ArrayList<String>();
        for (Constraint constraint : constraints) {
            names.add(constraint.getName());
        }
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                activeConstraints = Collections.unmodifiableList(names);
            }
        });
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, SpeechDetectionListener speechListener,
            ResultListener resultListener) {
        ArgChecker.checkArg("audioSource", audioSource);
        ArgChecker.checkArg("resultListener", resultListener);
        if (released) {
            Logger.warn(this, "startRecognition() after release");
            return;
        }
        if (recognition != null) {
            cancelRecognition();
        }
        final RecognitionTask task = new RecognitionTask(this, speechListener, resultListener);
        recognition = task;
        enqueue(task);
        task.sink.connectAudioSource(audioSource);
        if (!audioSource.isEmptyForSink(task.sink)) {
            task.sink.chunksAvailable(audioSource);
        }
    }

    @Override
    public void cancelRecognition() {
        final RecognitionTask task = recognition;
        if (task == null) {
            return;
        }
        task.cancelled = true;
        finishRecognition(task);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                tasks.remove(task);
                task.abandon();
                scheduleNextTask();
            }
        });
    }

    @Override
    public void enableVerboseAndroidLogging(final boolean enable) {
        verbose = enable;
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                backend.setLogging(enable);
            }
        });
    }

    @Override
    public void enableRecognitionLogging(final String directory, final String filePrefix, final int maxFileSize) {
        ArgChecker.checkArg("directory", directory);
        ArgChecker.checkArg("filePrefix", filePrefix);
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                logFile = new File(directory, filePrefix + ".log");
                oldLogFile = new File(directory, filePrefix + ".log.1");
                logMaxSize = maxFileSize;
            }
        });
    }

    @Override
    public void release(ReleaseListener listener) {
        releaseListener = listener;
        release();
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        released = true;
        cancelRebuild();
        if (recognition != null) {
            recognition.cancelled = true;
            finishRecognition(recognition);
        }
        final ReleaseListener listener = releaseListener;
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                while (!tasks.isEmpty()) {
                    tasks.removeFirst().done = true;
                }
                if (currentTask != null) {
                    currentTask.abandon();
                    currentTask = null;
                }
                backend.reset();
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReleased(AbstractElvis.this);
                        }
                    });
                }
            }
        });
    }
}
