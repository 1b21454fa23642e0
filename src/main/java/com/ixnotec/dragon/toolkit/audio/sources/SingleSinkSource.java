package com.ixnotec.dragon.toolkit.audio.sources;

import com.ixnotec.dragon.toolkit.audio.AbstractAudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.util.Logger;

/**
 * An abstract subclass of {@link AudioSource} that supports a single connected {@link AudioSink} and
 * implements the per-sink methods of {@link AudioSource} by delegating to simpler methods
 * (e.g. {@link #getAudioChunk()}) for the connected sink.
 * <p>
 * Several notification helpers are provided in order to forward events to the connected sink.
 * </p>
 *
 * @param <ChunkType>
 *            The type of {@link AbstractAudioChunk} the source will produce.
 */
public abstract class SingleSinkSource<ChunkType extends AbstractAudioChunk> extends
        AudioSource<ChunkType>
{
    /**
     * At most one sink is connected; every per-sink call compares against it.
     */
    private AudioSink<ChunkType> sink;

    /**
     * An implementation that delegates to {@link #onSinkConnected(AudioSink)}.
     */
    @Override
    protected final void audioSinkConnected(AudioSink<ChunkType> sink) {
        // A later connection replaces the stored sink.
        this.sink = sink;
        onSinkConnected(sink);
    }

    /**
     * An implementation that delegates to subclasses {@link #onSinkDisconnected(AudioSink)}.
     */
    @Override
    protected final void audioSinkDisconnected(AudioSink<ChunkType> sink) {
        // Disconnecting a sink other than the current one is ignored apart from the warning, so
        // the current sink stays connected.
        if (sink == this.sink) {
            this.sink = null;
            onSinkDisconnected(sink);
        } else {
            Logger.warn(this, "Wrong sink disconnected");
        }
    }

    /**
     * A simplified version of {@link #getAudioChunkForSink(AudioSink)} for the connected {@link AudioSink}.
     * 
     * @return The next chunk or null if none is available.
     */
    protected abstract ChunkType getAudioChunk();

    /**
     * An implementation that delegates to {@link #getAudioChunk()} for the connected sink and returns
     * <code>null</code> otherwise.
     * 
     * @return The next chunk or null if none is available.
     */
    @Override
    public final ChunkType getAudioChunkForSink(AudioSink<ChunkType> sink) {
        // Sinks other than the connected one get no chunks.
        return (sink == this.sink) ? getAudioChunk() : null;
    }

    /**
     * An implementation that delegate to {@link #getChunksAvailable()} for the connected sink and returns 0
     * otherwise.
     * 
     * @see AudioSource#getChunksAvailableForSink(AudioSink)
     */
    @Override
    public final int getChunksAvailableForSink(AudioSink<ChunkType> sink) {
        return (sink == this.sink) ? getChunksAvailable() : 0;
    }

    /**
     * An implementation that delegate to {@link #isEmpty()} for the connected sink and returns <code>true</code>
     * otherwise.
     * 
     * @see AudioSource#isEmptyForSink(AudioSink)
     */
    @Override
    public final boolean isEmptyForSink(AudioSink<ChunkType> sink) {
        // Sinks other than the connected one always see an empty source.
        return (sink == this.sink) ? isEmpty() : true;
    }

    /**
     * Notifies {@link AudioSink#chunksAvailable(AudioSource)} to the sink to which this source is attached.
     * No-op if no sink is attached.
     */
    protected void notifyChunksAvailable() {
        // Without a sink the notification is dropped. RecorderSource keeps queuing chunks
        // regardless.
        if (sink != null) {
            sink.chunksAvailable(this);
        }
    }

    /**
     * Notifies {@link AudioSink#framesDropped(AudioSource)} to the sink to which this source is attached.
     * No-op if no sink is attached.
     */
    protected void notifyFramesDropped() {
        if (sink != null) {
            sink.framesDropped(this);
        }
    }

    /**
     * Notifies {@link AudioSink#sourceClosed(AudioSource)} to the sink to which this source is attached.
     * No-op if no sink is attached.
     */
    protected void notifySourceClosed() {
        if (sink != null) {
            sink.sourceClosed(this);
        }
    }

    /**
     * Notifies the subclass implementation an {@link AudioSink} was successfully attached. No-op by default.
     * 
     * @param sink
     *            The {@link AudioSink} that is being attached.
     * 
     * @see AudioSource#audioSinkConnected(AudioSink)
     */
    protected void onSinkConnected(AudioSink<ChunkType> sink) {}

    /**
     * Notifies the subclass implementation an {@link AudioSink} was disconnected. No-op by default.
     * 
     * @param sink
     *            The {@link AudioSink} that is being disconnected.
     * 
     * @see AudioSource#audioSinkDisconnected(AudioSink)
     */
    protected void onSinkDisconnected(AudioSink<ChunkType> sink) {}
}
