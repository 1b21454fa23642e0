package com.ixnotec.dragon.toolkit.audio.pipes;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioEnergyListener;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.sources.SingleSinkSource;

import java.util.LinkedList;

/**
 * A pipe that passes the audio of one source on to one sink unchanged and tells its listener the
 * energy level of each chunk as it passes, on the thread on which the source delivers it.
 */
public class AudioEnergyCalculatorPipe extends SingleSinkSource<AudioChunk> {
    private final AudioEnergyListener listener;
    private final LinkedList<AudioChunk> chunks = new LinkedList<AudioChunk>();
    private AudioType audioType;
    private boolean closed;

    /** Takes the upstream source's audio. */
    private final AudioSink<AudioChunk> input = new AudioSink<AudioChunk>() {
        @Override
        public void chunksAvailable(AudioSource<AudioChunk> source) {
            boolean passed = false;
            AudioChunk chunk;
            while ((chunk = source.getAudioChunkForSink(this)) != null) {
                listener.onEnergyLevelAvaiable(energyLevel(chunk));
                chunks.add(chunk);
                passed = true;
            }
            if (passed) {
                notifyChunksAvailable();
            }
        }

        @Override
        public void framesDropped(AudioSource<AudioChunk> source) {
            notifyFramesDropped();
        }

        @Override
        public void sourceClosed(AudioSource<AudioChunk> source) {
            closed = true;
            notifySourceClosed();
        }
    };

    /**
     * @param listener Told the energy level of each chunk.
     */
    public AudioEnergyCalculatorPipe(AudioEnergyListener listener) {
        this.listener = listener;
    }

    /**
     * Connects the pipe to the source whose audio it passes on. Audio the source had queued
     * before is from an earlier capture and is dropped.
     */
    public void connectAudioSource(AudioSource<AudioChunk> source) {
        input.connectAudioSource(source);
        audioType = source.getAudioType();
        closed = false;
        while (source.getAudioChunkForSink(input) != null) {
            // dropped
        }
    }

    /**
     * Disconnects the pipe from its source. Chunks already passed stay available to the sink.
     */
    public void disconnectAudioSource() {
        input.disconnectAudioSource();
    }

    /**
     * @return 20·log10 of the RMS of the chunk's samples; 0 for silence or encoded audio.
     */
    static float energyLevel(AudioChunk chunk) {
        final short[] samples = chunk.audioShorts;
        if (samples == null || samples.length == 0) {
            return 0f;
        }
        double sum = 0;
        for (short s : samples) {
            sum += (double) s * s;
        }
        final double rms = Math.sqrt(sum / samples.length);
        return rms < 1.0 ? 0f : (float) (20.0 * Math.log10(rms));
    }

    @Override
    protected AudioChunk getAudioChunk() {
        return chunks.isEmpty() ? null : chunks.removeFirst();
    }

    @Override
    public int getChunksAvailable() {
        return chunks.size();
    }

    @Override
    public AudioType getAudioType() {
        return audioType;
    }

    @Override
    public boolean isActive() {
        return !closed;
    }
}
