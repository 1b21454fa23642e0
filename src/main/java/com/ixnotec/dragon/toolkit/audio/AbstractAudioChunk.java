package com.ixnotec.dragon.toolkit.audio;

/**
 * A piece of audio passed from an {@link AudioSource} to an {@link AudioSink}.
 */
public abstract class AbstractAudioChunk {
    /** The type of the audio in this chunk. */
    public final AudioType audioType;

    protected AbstractAudioChunk(AudioType audioType) {
        this.audioType = audioType;
    }
}
