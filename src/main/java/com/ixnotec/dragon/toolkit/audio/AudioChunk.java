package com.ixnotec.dragon.toolkit.audio;

import android.os.SystemClock;

/**
 * A chunk of audio: PCM samples, or encoded bytes for types such as Speex.
 */
public class AudioChunk extends AbstractAudioChunk {
    /** The PCM samples, or null for encoded audio. */
    public final short[] audioShorts;
    /** The encoded bytes, or null for PCM audio. */
    public final byte[] audioBytes;
    /** When the chunk's first sample was captured, in milliseconds. */
    public final long audioTimestamp;

    /**
     * A PCM chunk captured now.
     */
    public AudioChunk(AudioType audioType, short[] samples) {
        this(audioType, samples, SystemClock.uptimeMillis());
    }

    public AudioChunk(AudioType audioType, short[] samples, long timestampMs) {
        super(audioType);
        this.audioShorts = samples;
        this.audioBytes = null;
        this.audioTimestamp = timestampMs;
    }

    /**
     * A chunk of encoded audio.
     */
    public AudioChunk(AudioType audioType, byte[] encoded, long timestampMs) {
        super(audioType);
        this.audioShorts = null;
        this.audioBytes = encoded;
        this.audioTimestamp = timestampMs;
    }
}
