package com.ixnotec.dragon.toolkit.audio;

/**
 * The encoding and sample rate of audio.
 */
public final class AudioType {

    /**
     * How samples are encoded.
     */
    public enum Encoding {
        /** 16-bit signed linear PCM, mono. */
        PCM_16,
        /** Speex frames. */
        SPEEX
    }

    /** 16-bit PCM at 8000 Hz. */
    public static final AudioType PCM_8k = new AudioType(Encoding.PCM_16, 8000);
    /** 16-bit PCM at 16000 Hz. */
    public static final AudioType PCM_16k = new AudioType(Encoding.PCM_16, 16000);

    public final Encoding encoding;
    /** The sample rate in Hz. */
    public final int frequency;

    public AudioType(Encoding encoding, int frequency) {
        this.encoding = encoding;
        this.frequency = frequency;
    }

    /**
     * @param samples A number of samples.
     * @return How long that many samples last at this type's rate, in milliseconds (rounded down).
     */
    public long getDuration(int samples) {
        return (samples * 1000L) / frequency;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AudioType)) {
            return false;
        }
        final AudioType other = (AudioType) obj;
        return encoding == other.encoding && frequency == other.frequency;
    }

    @Override
    public int hashCode() {
        return 31 * encoding.hashCode() + frequency;
    }
}
