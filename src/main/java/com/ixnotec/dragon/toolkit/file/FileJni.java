package com.ixnotec.dragon.toolkit.file;

import android.content.res.AssetFileDescriptor;

import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * A handle on a file that FileManager found for a native engine: a plain file, or a part of an
 * asset or expansion file given by a descriptor.
 */
final class FileJni {
    private final File file;
    private final AssetFileDescriptor descriptor;

    FileJni(File file) {
        this.file = file;
        this.descriptor = null;
    }

    FileJni(AssetFileDescriptor descriptor) {
        this.file = null;
        this.descriptor = descriptor;
    }

    /**
     * @return The length of the file in bytes, or -1 if it is unknown.
     */
    int getLength() {
        if (file != null) {
            return (int) file.length();
        }
        long length = descriptor.getLength();
        if (length == AssetFileDescriptor.UNKNOWN_LENGTH) {
            // The descriptor covers the whole file.
            length = descriptor.getParcelFileDescriptor().getStatSize();
        }
        return (int) length;
    }

    /**
     * Releases the descriptor, if any.
     */
    void close() {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                Logger.warn(this, "Unable to close descriptor: " + e);
            }
        }
    }
}
