package com.ixnotec.dragon.toolkit.file;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.ixnotec.dragon.toolkit.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only access to a zip file (an APK expansion file) whose entries are handed out as
 * {@link AssetFileDescriptor}s pointing into the zip itself. Only entries stored without
 * compression can be handed out that way.
 */
final class FileZip {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int LOCAL_SIGNATURE = 0x04034b50;
    private static final int EOCD_SIZE = 22;
    private static final int LOCAL_HEADER_SIZE = 30;
    private static final int STORED = 0;

    /**
     * An entry of the zip.
     */
    static final class ZipEntryRO {
        /** The entry's name relative to the folder it was listed from. */
        final String mFileName;

        ZipEntryRO(String fileName) {
            this.mFileName = fileName;
        }
    }

    /** An entry as the central directory describes it. */
    private static final class Entry {
        final String name;
        final int method;
        final long compressedSize;
        final long localHeaderOffset;

        Entry(String name, int method, long compressedSize, long localHeaderOffset) {
            this.name = name;
            this.method = method;
            this.compressedSize = compressedSize;
            this.localHeaderOffset = localHeaderOffset;
        }
    }

    private final File zipFile;
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();

    /**
     * Reads the zip's central directory.
     *
     * @param zipPath The path of the zip file.
     * @throws IOException If the file can't be read or is not a zip.
     */
    FileZip(String zipPath) throws IOException {
        zipFile = new File(zipPath);
        RandomAccessFile raf = new RandomAccessFile(zipFile, "r");
        try {
            readCentralDirectory(raf);
        } finally {
            raf.close();
        }
    }

    private void readCentralDirectory(RandomAccessFile raf) throws IOException {
        // The end record sits in the last 22 bytes plus at most a 65535-byte comment.
        final long length = raf.length();
        final int tail = (int) Math.min(length, EOCD_SIZE + 0xFFFF);
        final byte[] buf = new byte[tail];
        raf.seek(length - tail);
        raf.readFully(buf);
        int eocd = -1;
        for (int i = tail - EOCD_SIZE; i >= 0; i--) {
            if (readInt(buf, i) == EOCD_SIGNATURE) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) {
            throw new IOException("Not a zip file: " + zipFile);
        }
        final int count = readShort(buf, eocd + 10);
        final long cdSize = readInt(buf, eocd + 12) & 0xFFFFFFFFL;
        final long cdOffset = readInt(buf, eocd + 16) & 0xFFFFFFFFL;

        final byte[] cd = new byte[(int) cdSize];
        raf.seek(cdOffset);
        raf.readFully(cd);
        int pos = 0;
        for (int i = 0; i < count; i++) {
            if (pos + 46 > cd.length || readInt(cd, pos) != CENTRAL_SIGNATURE) {
                throw new IOException("Bad central directory in " + zipFile);
            }
            final int method = readShort(cd, pos + 10);
            final long compressedSize = readInt(cd, pos + 20) & 0xFFFFFFFFL;
            final int nameLen = readShort(cd, pos + 28);
            final int extraLen = readShort(cd, pos + 30);
            final int commentLen = readShort(cd, pos + 32);
            final long localOffset = readInt(cd, pos + 42) & 0xFFFFFFFFL;
            final String name = new String(cd, pos + 46, nameLen, StandardCharsets.UTF_8);
            entries.put(name, new Entry(name, method, compressedSize, localOffset));
            pos += 46 + nameLen + extraLen + commentLen;
        }
    }

    /**
     * Lists the files directly inside a folder of the zip.
     *
     * @param dirPrefix The folder, ending with a separator; "/" alone is the zip's root.
     * @return The files, named relative to the folder; an empty array if there are none.
     */
    ZipEntryRO[] listEntries(String dirPrefix) {
        final String prefix = stripRoot(dirPrefix);
        final List<ZipEntryRO> result = new ArrayList<ZipEntryRO>();
        for (Entry entry : entries.values()) {
            if (entry.name.startsWith(prefix)) {
                final String rest = entry.name.substring(prefix.length());
                if (rest.length() > 0 && rest.indexOf('/') < 0) {
                    result.add(new ZipEntryRO(rest));
                }
            }
        }
        return result.toArray(new ZipEntryRO[result.size()]);
    }

    /**
     * Opens an entry as a descriptor of its bytes inside the zip.
     *
     * @param entryPath The entry's path in the zip.
     * @return The descriptor, or null if the entry doesn't exist, is compressed or can't be read.
     */
    AssetFileDescriptor getAssetFileDescriptor(String entryPath) {
        final Entry entry = entries.get(stripRoot(entryPath));
        if (entry == null) {
            return null;
        }
        if (entry.method != STORED) {
            Logger.warn(this, "Entry " + entry.name + " is compressed and can't be opened as a descriptor");
            return null;
        }
        try {
            final long dataOffset = dataOffsetOf(entry);
            final ParcelFileDescriptor pfd =
                    ParcelFileDescriptor.open(zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, dataOffset, entry.compressedSize);
        } catch (IOException e) {
            Logger.error(this, "Unable to open " + entry.name + " in " + zipFile, e);
            return null;
        }
    }

    private long dataOffsetOf(Entry entry) throws IOException {
        // The local header repeats the name and has its own extra field, whose length can differ
        // from the central directory's.
        final byte[] header = new byte[LOCAL_HEADER_SIZE];
        RandomAccessFile raf = new RandomAccessFile(zipFile, "r");
        try {
            raf.seek(entry.localHeaderOffset);
            raf.readFully(header);
        } finally {
            raf.close();
        }
        if (readInt(header, 0) != LOCAL_SIGNATURE) {
            throw new IOException("Bad local header for " + entry.name);
        }
        return entry.localHeaderOffset + LOCAL_HEADER_SIZE + readShort(header, 26) + readShort(header, 28);
    }

    private static String stripRoot(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static int readShort(byte[] b, int pos) {
        return (b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8);
    }

    private static int readInt(byte[] b, int pos) {
        return (b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8) | ((b[pos + 2] & 0xFF) << 16)
                | ((b[pos + 3] & 0xFF) << 24);
    }
}
