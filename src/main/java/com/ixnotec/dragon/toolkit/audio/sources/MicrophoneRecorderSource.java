package com.ixnotec.dragon.toolkit.audio.sources;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.SystemClock;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.ArrayUtil;
import com.ixnotec.dragon.toolkit.util.internal.Preconditions;

/**
 * An {@link AudioSource} that obtains its data from the microphone
 * by delegating to an {@link AudioRecord}.
 */
public class MicrophoneRecorderSource extends RecorderSource
{
    /**
     * Default read size in milliseconds; it also sets the poll interval, which is a quarter of it
     * (100 ms).
     */
    private static final int DEFAULT_BUFFER_LENGTH_MS = 400;
    /** The duration of audio to read at a time. */
    private final int bufferLengthMs;
    private AudioRecord recorder;
    /** The {@link AudioType} describing the recorded audio. */
    private AudioType audioType;
    /** The number of samples read so far. */
    private int samplesRead;
    /**
     * Set by releaseRecorder and cleared by startRecordingInternal. Every poll checks it, so
     * nothing reads a recorder that has been released.
     */
    private boolean stopped;
    /** The start time in milliseconds (where milliseconds are measured as ticks 
     * of the main event loop). */
    private long startTime;
    /**
     * Polling handler. It is created on the worker thread in startRecordingInternal and is not the
     * handler passed to the constructor.
     */
    private Handler handler;
    private int audioSource;
    /** The number of samples to read each iteration */
    private int bufferSamples;
    /** the amount of time to pause between records */
    private int pollIntervalMs;

    /**
     * A basic constructor that obtain audio samples from the device's microphone according to the provided
     * {@link AudioType}
     * and by using reasonable defaults (see other constructors to set these).
     * 
     * @param audioSource
     *            the source to pass to {@link AudioRecord#AudioRecord(int, int, int, int, int)}
     * @param audioType
     *            the {@link AudioType} with which the {@link AudioSource} will be configured.
     */
    public MicrophoneRecorderSource(int audioSource, AudioType audioType) {
        this(audioSource, audioType, DEFAULT_BUFFER_LENGTH_MS, null);
    }

    /**
     * A constructor that obtains audio samples from the device's microphone according to the provided
     * {@link AudioType} and the specified buffer length.
     * 
     * @param audioSource
     *            the source to pass to {@link AudioRecord#AudioRecord(int, int, int, int, int)}
     * @param audioType
     *            the {@link AudioType} with which the {@link AudioSource} will be configured.
     * @param bufferLengthMs
     *            the duration of the audio (in milliseconds) the source will attempt to read at a time before
     *            notifying its {@link AudioSink}.
     * @param handler
     *            The handler on which to post the timer/polling events (that drive the reading operations).
     */
    public MicrophoneRecorderSource(int audioSource, AudioType audioType, int bufferLengthMs,
            Handler handler) {
        // The handler goes to RecorderSource as its worker handler. With null, RecorderSource
        // creates its own worker thread when recording starts.
        super(audioType, handler);
        Preconditions.checkArgument("defaultBufferLengthInMs", "stricly greater than 0", bufferLengthMs > 0);
        this.audioSource = audioSource;
        // Used in startRecordingInternal to size the recorder buffer and the poll interval.
        this.bufferLengthMs = bufferLengthMs;
    }

    /**
     * A basic constructor that obtain audio samples from the device's microphone according to the provided
     * {@link AudioType} and by using reasonable defaults (see other constructors to set these).
     * 
     * @param audioType
     *            the {@link AudioType} with which the {@link AudioSource} will be configured.
     */
    public MicrophoneRecorderSource(AudioType audioType) {
        this(audioType, DEFAULT_BUFFER_LENGTH_MS, null);
    }

    /**
     * A constructor that obtains audio samples from the device's microphone according to the provided
     * {@link AudioType} and the specified buffer length.
     * 
     * @param audioType
     *            the {@link AudioType} with which the {@link AudioSource} will be configured.
     * @param bufferLengthMs
     *            the duration of the audio (in milliseconds) the source will attempt to read at a time before
     *            notifying its {@link AudioSink}.
     * @param handler
     *            The handler on which to post the timer/polling events (that drive the reading operations).
     */
    public MicrophoneRecorderSource(AudioType audioType, int bufferLengthMs, Handler handler) {
        this(0, audioType, bufferLengthMs, handler);
    }

    /**
     * A constructor that obtains audio samples from the device's microphone
     * according to the provided {@link AudioType}.
     * 
     * @param audioType
     *            the {@link AudioType} with which the {@link AudioSource} will be configured.
     * @param handler
     *            The handler on which to post the timer/polling events
     *            (that drive the reading operations).
     */
    public MicrophoneRecorderSource(AudioType audioType, Handler handler) {
        this(audioType, DEFAULT_BUFFER_LENGTH_MS, handler);
    }

    private void releaseRecorder() {
        // Set first, so a poll that is already queued returns before touching the released
        // recorder.
        stopped = true;

        if (recorder != null) {
            // stop() is only valid on an initialized recorder, but release() is always called.
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.stop();
            }
            recorder.release();
        }

        if (handler != null) {
            // Drops the pending poll runnable, so no read is attempted after release.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private AudioChunk readChunk() {
        if (stopped) {
            return null;
        }

        int samplesLeft = bufferSamples;
        int samplesPos = 0;
        short[] samples = new short[bufferSamples];

        do {
            // A read can return fewer samples than asked, so the loop continues until the buffer
            // is full. A negative result ends the loop and keeps whatever samples were already
            // read.
            int nb = recorder.read(samples, samplesPos, samplesLeft);
            if (nb < 0) {
                break;
            }
            samplesPos += nb;
            samplesLeft -= nb;
        } while (samplesLeft > 0);

        // No audio at all is treated as the end of the source. The recorder is released and the
        // sink and listener are told it closed.
        if (samplesPos <= 0) {
            Logger.error(this, "readBuffer() _recorder.read() " + "didn't read any audio!!!");
            releaseRecorder();
            handleSourceClosed();
            return null;
        }

        // Reached only when a negative read cut the loop short, leaving samplesPos below
        // bufferSamples.
        if (samplesPos < bufferSamples) {
            Logger.warn(this, "readBuffer() _recorder.read() " + "didn't read expected len!!! "
                    + samplesPos);
            samples = ArrayUtil.copyRange(samples, 0, samplesPos);
        }

        // record the _startTime of the source for the AudioType.
        if (samplesRead == 0) {
            // The first chunk has already been captured when it is read. Backdating by its
            // duration makes startTime approximate the time of the first sample.
            startTime = SystemClock.uptimeMillis() - audioType.getDuration(samplesPos);
        }
        // Timestamps come from the sample count, not the clock, so chunks are contiguous. For
        // example, with 3200-sample chunks at 16000 Hz, the second chunk starts 200 ms after
        // startTime.
        final long chunkStartTime = startTime + audioType.getDuration(samplesRead);
        samplesRead += samplesPos;

        AudioChunk chunk = new AudioChunk(audioType, samples, chunkStartTime);

        return chunk;
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        // Called from the RecorderSource constructor before this class's fields are set, so it may
        // only rely on its argument.
        return (audioType.encoding == AudioType.Encoding.PCM_16);
    }

    @Override
    protected boolean startRecordingInternal(AudioType audioType) {
        boolean ok = false;

        stopped = false;
        this.audioType = audioType;
        samplesRead = 0;
        final int audioTypeFreq;

        // Any other rate falls back to 16000 for the AudioRecord. Chunks are still tagged with the
        // requested audioType.
        if (audioType.frequency == 8000) {
            audioTypeFreq = 8000;
        } else if (audioType.frequency == 11025) {
            audioTypeFreq = 11025;
        } else if (audioType.frequency == 22050) {
            audioTypeFreq = 22050;
        } else if (audioType.frequency == 44100) {
            audioTypeFreq = 44100;
        } else {
            audioTypeFreq = 16000;
        }

        // Bytes for bufferLengthMs of 16-bit mono. For example, 16000 * 2 * 400 / 1000 = 12800.
        int bufferByteSize = (audioTypeFreq * 2) * bufferLengthMs / 1000;
        int minBufSize =
                AudioRecord.getMinBufferSize(audioTypeFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
        // If the platform cannot report a minimum size, the computed size is kept. Otherwise the
        // size is raised to at least that minimum.
        if (minBufSize == AudioRecord.ERROR_BAD_VALUE || minBufSize == AudioRecord.ERROR) {
            // Couldn't determine a minimal size, use the requested/default size.
        } else {
            if (minBufSize > bufferByteSize) {
                bufferByteSize = minBufSize;
            }
        }

        // Samples requested per read are half the recorder buffer's capacity. For example, 12800
        // bytes / 2 / 2 = 3200 samples, which is 200 ms at 16000 Hz.
        bufferSamples = bufferByteSize / 2 / 2;
        int sleepTimeMs = bufferLengthMs / 4;
        this.pollIntervalMs = sleepTimeMs;

        /* audio source, sample rate, channel conf, audio format, buffer size in bytes */
        recorder =
                new AudioRecord(
                        audioSource,
                        audioTypeFreq,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferByteSize);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Logger.error(this, "startRecordingInternal() "
                    + "instaniate AudioRecord failed!!!");
            releaseRecorder();
            return false;
        }

        // This runs on the worker handler's thread, so the Handler binds to that thread's Looper.
        // Polling therefore runs there, and that thread must have a Looper.
        handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            private boolean startNotified = false;

            @Override
            public final void run() {
                if (stopped) {
                    return;
                }

                final AudioChunk chunk = readChunk();
                if (chunk != null) {
                    // onStarted is deferred until the first chunk actually arrives, not when the
                    // recorder starts.
                    if (!startNotified) {
                        startNotified = true;
                        handleStarted();
                    }
                    handleNewAudio(chunk);
                }

                // readChunk may have set stopped after a failed read. In that case no further poll
                // is scheduled.
                if (!stopped) {
                    handler.postDelayed(this, pollIntervalMs);
                }
            }
        }, pollIntervalMs);

        // The first poll is queued on this same thread, so it cannot run before startRecording()
        // returns.
        recorder.startRecording();
        ok = true;

        return ok;
    }

    @Override
    protected void stopRecordingInternal() {
        // The source is already closed after a failed read or an earlier stop.
        if (stopped) {
            return;
        }

        // Drains one last chunk of buffered audio before the recorder is released.
        AudioChunk chunk = readChunk();
        if (chunk != null) {
            handleNewAudio(chunk);
        }

        // readChunk has already released and reported closure when the final read fails.
        if (!stopped) {
            releaseRecorder();

            handleSourceClosed();
        }
    }
}
