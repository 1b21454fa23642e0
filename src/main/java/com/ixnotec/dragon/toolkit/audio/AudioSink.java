package com.ixnotec.dragon.toolkit.audio;

/**
 * Takes the audio of one {@link AudioSource} at a time. The source calls the sink back on the
 * thread on which it delivers its audio.
 *
 * @param <ChunkType> The type of chunk taken.
 */
public abstract class AudioSink<ChunkType extends AbstractAudioChunk> {
    private AudioSource<ChunkType> source;

    /**
     * Connects this sink to a source, disconnecting it from the previous one first.
     */
    public void connectAudioSource(AudioSource<ChunkType> source) {
        disconnectAudioSource();
        this.source = source;
        source.audioSinkConnected(this);
    }

    /**
     * Disconnects this sink from its source; no-op if it has none.
     */
    public void disconnectAudioSource() {
        final AudioSource<ChunkType> previous = this.source;
        if (previous != null) {
            this.source = null;
            previous.audioSinkDisconnected(this);
        }
    }

    /**
     * The source has chunks for this sink.
     */
    public abstract void chunksAvailable(AudioSource<ChunkType> source);

    /**
     * The source lost some audio.
     */
    public abstract void framesDropped(AudioSource<ChunkType> source);

    /**
     * The source has closed; it will produce no more audio.
     */
    public abstract void sourceClosed(AudioSource<ChunkType> source);
}
