package com.ixnotec.dragon.toolkit.audio.sources;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.util.WorkerThread;
import com.ixnotec.dragon.toolkit.util.internal.Preconditions;

import java.util.LinkedList;
import java.util.List;

/**
 * An abstract subclass of {@link SingleSinkSource} that controls the lifecycle of an audio recorder.
 * <p>
 * The listeners (passed to {@link #startRecording(Listener)}) are notified on the thread that created the
 * source.
 * </p>
 */
public abstract class RecorderSource extends SingleSinkSource<AudioChunk> {
    /**
     * The interface of a callback class for receiving notifications when the state of the source changes.
     */
    public interface Listener {
        /**
         * Notifies the listener that the recorder has started recording audio.
         * 
         * @param recorder
         *            The {@link RecorderSource} sending the notification.
         */
        void onStarted(RecorderSource recorder);

        /**
         * Notifies the listener that the recorder has stopped recording audio.
         * 
         * @param recorder
         *            The {@link RecorderSource} sending the notification.
         */
        void onStopped(RecorderSource recorder);
    }

    /**
     * Set by startRecording and cleared on the main thread once the source closes.
     */
    private boolean started;
    private final AudioType audioType;
    /**
     * Ensures only one stop is posted per start. It is reset by startRecording.
     */
    private boolean stopRequested;
    /**
     * Only appended to from mainHandler's thread and removed from in FIFO order.
     */
    private final List<AudioChunk> chunks;
    /** The callback to notify when the recording has started and stopped */
    private Listener listener;
    /** The thread on which to run all of the polling/timing operations */
    private WorkerThread workerThread;
    /**
     * startRecordingInternal and stopRecordingInternal both run here, so they are serialized in
     * post order.
     */
    private Handler workerHandler;
    /**
     * True only when no handler was supplied. A fresh WorkerThread is then made on each start and
     * stopped on close.
     */
    private boolean ownsWorkerThread;
    /** whether the source has been closed */
    private boolean closed;
    /**
     * Bound to the constructing thread, so that thread needs a Looper. All sink and listener
     * notifications are delivered through it.
     */
    private final Handler mainHandler;

    /**
     * Creates a {@link RecorderSource} with the provided parameters.
     * 
     * @param audioType
     *            The {@link AudioType} of this source.
     * @param workerHandler
     *            A {@link Handler} on which to execute audio recorder operations, or null to have a
     *            worker thread created when recording starts.
     *            The audio recorder won't be started until {@link #startRecording()} or
     *            {@link #startRecording(Listener)} is called.
     */
    public RecorderSource(AudioType audioType, Handler workerHandler) {
        super();

        /* Validate parameters */
        Preconditions.checkNotNull("audioType", audioType);
        // Runs before any subclass constructor body, so overrides must not depend on subclass
        // fields.
        Preconditions.checkArgument("audioType", "a type supported by this player",
                isCodecSupported(audioType));

        this.audioType = audioType;
        chunks = new LinkedList<AudioChunk>();

        if (workerHandler == null) {
            ownsWorkerThread = true;
            workerThread = null;
        } else {
            this.workerThread = null;
            this.workerHandler = workerHandler;
        }

        mainHandler = new Handler();

        /* Initialize state values */
        closed = false;

    }

    /**
     * Returns the first available {@link AudioChunk}, if one is available.
     * 
     * @return The next {@link AudioChunk} or null if one isn't available.
     */
    @Override
    protected AudioChunk getAudioChunk() {
        return !chunks.isEmpty() ? chunks.remove(0) : null;
    }

    /**
     * Accesses the type of audio recorded by this source.
     * 
     * @return The {@link AudioType}.
     */
    @Override
    public AudioType getAudioType() {
        return audioType;
    }

    /**
     * Returns the number of queued {@link AudioChunk}s.
     */
    @Override
    public int getChunksAvailable() {
        return chunks.size();
    }

    /**
     * Notifies the audio sink that some frames were dropped.
     */
    protected void handleFramesDropped() {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                notifyFramesDropped();
            }
        });
    }

    /**
     * Handles a newly available audio by queuing it and notifying the audio sink.
     * 
     * @param audioChunk
     *            The recorded audio.
     */
    protected void handleNewAudio(final AudioChunk audioChunk) {
        // Posted so the chunk list and sink are only touched on mainHandler's thread, even when
        // called from the worker.
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                chunks.add(audioChunk);
                notifyChunksAvailable();
            }
        });
    }

    /**
     * Handles the end of the live audio by informing the audio sink of the end of stream, stopping an owned
     * worker thread and notifying the listener.
     */
    protected void handleSourceClosed() {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (started) {
                    started = false;
                }

                // The guard makes the sink notification and worker shutdown happen once, even if
                // closure is reported more than once.
                if (!closed) {
                    closed = true;
                    notifySourceClosed();
                    // Non-null only when this source owns the worker thread; a supplied handler's
                    // thread is never stopped.
                    if (workerThread != null) {
                        workerThread.stop();
                        workerThread = null;
                    }
                }

                // The listener is cleared, so onStopped fires at most once per start.
                if (listener != null) {
                    listener.onStopped(RecorderSource.this);
                    listener = null;
                }
            }
        });
    }

    /**
     * Notifies the listener that recording has started.
     */
    protected void handleStarted() {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    listener.onStarted(RecorderSource.this);
                }
            }
        });
    }

    /**
     * Tests whether the source is active (i.e. hasn't been closed). Can be overridden in subclasses to provide
     * more specific implementations.
     * 
     * @return A boolean indicating whether the source hasn't closed yet.
     */
    @Override
    public boolean isActive() {
        return !closed;
    }

    /**
     * Returns a boolean indicating if this recorder can record audio with supplied audio type.
     * 
     * @param audioType
     *            The audio type to record.
     * @return True if this recorder supports the supplied audio type.
     */
    protected abstract boolean isCodecSupported(AudioType audioType);

    /**
     * Starts recording, no listener will be notified.
     * 
     * @see #startRecording(Listener)
     */
    public void startRecording() {
        startRecording(null);
    }

    /**
     * Start recording audio, as controlled by the current settings.
     * 
     * @param listener
     *            The callback to notify of start and stop events.
     */
    public void startRecording(Listener listener) {
        Preconditions.checkState(this, !started, "Already started");

        // create our own worker, if one isn't already set
        if (ownsWorkerThread) {
            // The previous owned thread was stopped on close, so each start needs a new one.
            workerThread = new WorkerThread();
            workerThread.start();
            workerHandler = workerThread.getHandler();
        }

        this.listener = listener;

        started = true;
        stopRequested = false;
        // Reset so isActive reports true again on a restart.
        closed = false;

        workerHandler.post(new Runnable() {
            @Override
            public final void run() {
                // A failed start is reported as a close, so the listener still gets onStopped.
                if (!startRecordingInternal(audioType)) {
                    handleSourceClosed();
                }
            }
        });
    }

    /**
     * Provides the concrete implementation of starting the recorder of the source.
     * 
     * @param audioType
     *            The {@link AudioType} of the source
     * @return True if the recorder could be started.
     */
    protected abstract boolean startRecordingInternal(AudioType audioType);

    /**
     * Stops recording (if it was started). The provided listener's {@link Listener#onStopped(RecorderSource)}
     * method will be invoked once the source is closed.
     */
    public void stopRecording() {
        if (!started) {
            return;
        }

        if (stopRequested) {
            return;
        }

        stopRequested = true;
        // Posted to the worker, so it runs after any pending startRecordingInternal.
        workerHandler.post(new Runnable() {
            @Override
            public final void run() {
                stopRecordingInternal();
            }
        });
    }

    /**
     * Provides the actual implementation of stopping the recorder.
     */
    protected abstract void stopRecordingInternal();
}
