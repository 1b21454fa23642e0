package com.ixnotec.dragon.toolkit.audio.sources;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link AudioSource} that obtains its data from a specified file and plays it out in a streaming manner.
 *
 */
public class StreamingFileRecorderSource extends RecorderSource {
    /**
     * Counts PCM chunks. Each chunk's timestamp is chunkCount * 300 ms.
     */
    int chunkCount;
    Runnable pollRunnable;
    /** The buffer the audio is read into. */
    byte[] buffer;
    FileInputStream inputStream;

    Handler handler;
    /** Whether the recorder is stopped. */
    boolean stopped;
    /**
     * Byte order of PCM samples in the file. It is always true for the resource constructor.
     */
    boolean littleEndian;

    private final int resourceId;
    private final Context context;
    private AssetFileDescriptor assetFd;
    private String filePath;

    /**
     * A constructor that reads audio samples from the specified raw resource and returns them to an
     * {@link AudioSink} on demand.
     * 
     * @param audioType
     *            The {@link AudioType} to create for the input.
     * @param context
     *            The context use to open the resource
     * @param resourceId
     *            The raw resource id from which the samples are read.
     * 
     */
    public StreamingFileRecorderSource(AudioType audioType, int resourceId, Context context) {
        super(audioType, null);
        inputStream = null;
        stopped = false;
        chunkCount = 0;

        this.resourceId = resourceId;
        this.context = context;
        filePath = null;

        this.littleEndian = true;
    }

    /**
     * A constructor that reads audio samples from the specified file and returns them to an
     * {@link AudioSink} on demand.
     * 
     * @param audioType
     *            The {@link AudioType} to create for the input.
     * @param filePath
     *            The file from which the samples are read.
     */
    public StreamingFileRecorderSource(AudioType audioType, String filePath) {
        this(audioType, filePath, true);
    }
    
    public StreamingFileRecorderSource(AudioType audioType, String filePath, boolean littleEndian) {
        super(audioType, null);
        inputStream = null;
        stopped = false;
        chunkCount = 0;

        this.filePath = filePath;
        this.littleEndian = littleEndian;
        // -1 marks that no resource is used; startRecordingInternal checks for it.
        resourceId = -1;
        context = null;
    }

    final void releaseResources() {
        if (handler != null) {
            handler.removeCallbacks(pollRunnable);
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
        if (assetFd != null) {
            try {
                assetFd.close();
            } catch (final IOException e) {
            }
        }
        
        // Marks stopRequested so later stop calls post nothing. The stopRecordingInternal it may
        // post returns at once, because every caller sets stopped first.
        stopRecording();
    }

    @Override
    protected boolean isCodecSupported(AudioType audioType) {
        // Any type is accepted. Buffers are sized per rate for PCM_16 and per frame for SPEEX.
        return true;
    }

    @Override
    protected boolean startRecordingInternal(final AudioType type) {
        stopped = false;

        // super received null, so this runs on the owned worker thread and the Handler binds to
        // it.
        handler = new Handler();

        try {
            if (filePath != null) {
                inputStream = new FileInputStream(new File(filePath));
            } else if (resourceId != -1 && context != null) {
                // Obtain the file
                assetFd = context.getResources().openRawResourceFd(resourceId);
                if (assetFd == null) {
                    throw new IllegalArgumentException(
                            "resourceId must refer to an uncompressed resource");
                }

                // Create an input stream
                inputStream = assetFd.createInputStream();
            } else {
                Logger.error(this, "startRecordingInternal() "
                        + "FileInputStream has not been created!!!");
                return false;
            }
        } catch (FileNotFoundException e) {
            Logger.error(this, "startRecordingInternal() "
                    + "FileNotFoundException!!!");
            stopped = true;
            return false;
        } catch (IOException e) {
            Logger.error(this, "startRecordingInternal() "
                    + "IOException!!!");
            stopped = true;
            return false;
        }

        // onStarted is posted as soon as the stream opens, before any audio is read.
        handleStarted();

        // The timer fires once every 300ms.
        final int pollDelayMs = 300;
        // The idea is that based on the frequency, we know how many bytes we
        // need to read on a single timer tick in order to sustain speech)
        int playBlockLen = -1;
        //PCM Audio
        if (type.encoding == AudioType.Encoding.PCM_16) {
            // Each size is 300 ms of 16-bit audio. For example, 16000 * 2 * 0.3 = 9600 bytes, and
            // 22050 * 2 * 0.3 = 13230.
            if (type.frequency == 8000) {
                playBlockLen = 4800;
            } else if (type.frequency == 11025) {
                playBlockLen = 6615;
            } else if (type.frequency == 16000) {
                playBlockLen = 9600;
            } else if (type.frequency == 22050) {
                playBlockLen = 13230;
            } else if (type.frequency == 44100) {
                playBlockLen = 26460;
            } else {
                playBlockLen = type.frequency * 2 * pollDelayMs / 1000;
            }
        }

        if (playBlockLen > 0) {
            buffer = new byte[playBlockLen];
        }

        pollRunnable = new Runnable() {
            @Override
            public final void run() {               
                if (stopped) {
                    return;
                }

                boolean eos = false;

                AudioChunk chunk = null;

                int readLen = 0;
                if (type.encoding == AudioType.Encoding.SPEEX) {
                    // The frame length is stored in a header of one or more bytes,
                    // 7 bits per byte, the high bit marking a following byte.
                    int lenSpeexBuffer = 0;

                    // Example header: bytes 0x81 0x05 give (1 << 7) | 5 = 133 bytes of frame.
                    byte[] b = new byte[1];
                    int result;
                    boolean readError = false;
                    do {
                        result = 0;
                        try {
                            result = inputStream.read(b);
                        } catch (IOException ioe) {
                            Logger.error(this, "TimerRunnable.run() "
                                    + "reading header _fis.read() threw "
                                    + ioe + "!!!");
                        }
                        // End of file, or an exception that leaves result at 0, ends the stream.
                        if (result != b.length) {
                            readError = true;
                            break;
                        }

                        lenSpeexBuffer <<= 7;
                        lenSpeexBuffer |= (b[0] & 0x7F);
                    } while ((b[0] & 0x80) != 0);
                    if (readError) {
                        stopped = true;
                        releaseResources();
                        handleSourceClosed();
                        return;
                    }

                    // A zero-length frame is reported as dropped frames and closes the source.
                    if (lenSpeexBuffer <= 0) {
                        Logger.error(this, "Read file length error: speexBufferLen ="
                                + lenSpeexBuffer);
                        handleFramesDropped();
                        stopped = true;
                        releaseResources();
                        handleSourceClosed();
                        return;
                    }

                    buffer = new byte[lenSpeexBuffer];
                }

                // read from the stream given playBlockLen bytes, (@ a given
                // frequency, e.g. 22050, we need 13230 bytes in order to
                // sustain playback).
                int result = 0;
                try {
                    // An exception leaves result at 0. For PCM this still yields a silent chunk
                    // below; for SPEEX no chunk is sent.
                    result = inputStream.read(buffer, 0, buffer.length);
                } catch (IOException ioe) {
                    Logger.error(this, "TimerRunnable.run() _fis.read() threw "
                            + ioe + "!!!");
                }

                if (result == -1) {
                    eos = true;
                } else {
                    readLen = result;
                    if (readLen != buffer.length) {
                        // Short PCM reads are padded with zeros, so every PCM chunk keeps the full
                        // block length and stays on the 300 ms timestamp grid.
                        if (type.encoding == AudioType.Encoding.PCM_16) {
                            for (int i = readLen; i < buffer.length; i++) {
                                buffer[i] = 0;
                            }
                            readLen = buffer.length;
                        }
                    }
                }

                if (readLen > 0) {
                    if (type.encoding == AudioType.Encoding.PCM_16) {
                        short[] shortBuf = new short[readLen / 2];
                        // Example: bytes 0x34 0x12 give 0x1234 when littleEndian is set, and
                        // 0x3412 otherwise.
                        for (int i = 0; i < readLen - 1; i += 2) {
                            if (littleEndian)
                                shortBuf[i / 2] = (short) ((0xFFFF & (buffer[i + 1] << 8)) | (buffer[i] & 0xFF));
                            else
                                shortBuf[i / 2] = (short) ((0xFFFF & (buffer[i] << 8)) | (buffer[i + 1] & 0xFF));
                        }
                        // Timestamps follow the poll grid. For example, the third chunk gets 2 *
                        // 300 = 600.
                        chunk =
                                new AudioChunk(type, shortBuf, chunkCount++
                                        * pollDelayMs);
                    } else {
                        byte[] compressBuf = new byte[readLen];                        
                        System.arraycopy(buffer, 0, compressBuf, 0, readLen);
                        chunk = new AudioChunk(type, compressBuf, 100);
                    }
                    
                    handleNewAudio(chunk);
                }

                // At end of stream readLen is 0, so no chunk was sent before closing.
                if (!eos) {
                    handler.postDelayed(this, pollDelayMs);
                } else {
                    stopped = true;
                    releaseResources();
                    handleSourceClosed();
                }
            }
        };

        // The first poll runs after 300 ms.
        handler.postDelayed(pollRunnable, 300);

        return true;
    }

    @Override
    protected void stopRecordingInternal() {
        // Already closed by end of stream or a read error.
        if (stopped) {
            return;
        }
        // Set before releaseResources, so a queued poll exits and the stopRecordingInternal it
        // posts returns early.
        stopped = true;// no more reading

        // Stop polling and close I/O.
        releaseResources();
        handleSourceClosed();
    }
}
