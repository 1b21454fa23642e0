package com.ixnotec.dragon.toolkit.audio;

/**
 * Produces audio chunks for the {@link AudioSink}s connected to it. A sink connects through
 * {@link AudioSink#connectAudioSource(AudioSource)}, is told when chunks are available and pulls
 * them with {@link #getAudioChunkForSink(AudioSink)}.
 *
 * @param <ChunkType> The type of chunk produced.
 */
public abstract class AudioSource<ChunkType extends AbstractAudioChunk> {

    /**
     * A sink has connected to this source.
     */
    protected abstract void audioSinkConnected(AudioSink<ChunkType> sink);

    /**
     * A sink has disconnected from this source.
     */
    protected abstract void audioSinkDisconnected(AudioSink<ChunkType> sink);

    /**
     * @return The next chunk for the sink, or null if none is available.
     */
    public abstract ChunkType getAudioChunkForSink(AudioSink<ChunkType> sink);

    /**
     * @return The number of chunks the sink can get now.
     */
    public abstract int getChunksAvailableForSink(AudioSink<ChunkType> sink);

    /**
     * @return True if the sink has no chunk to get.
     */
    public abstract boolean isEmptyForSink(AudioSink<ChunkType> sink);

    /**
     * @return The number of chunks queued in the source.
     */
    public abstract int getChunksAvailable();

    /**
     * @return The type of the audio produced.
     */
    public abstract AudioType getAudioType();

    /**
     * @return True until the source has closed.
     */
    public abstract boolean isActive();

    /**
     * @return True if no chunk is queued.
     */
    public boolean isEmpty() {
        return getChunksAvailable() == 0;
    }
}
