package com.ixnotec.dragon.toolkit.file;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Handler;

import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checks;
import com.ixnotec.dragon.toolkit.util.internal.WorkerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helper class to make it easier to manage files in external assets, application assets, app expansion assets, internal application storage and
 * external SD card storage.
 */
public class FileManager {
    /**
     * Any mode other than MODE_READ is treated as non-read. Only MODE_WRITE creates missing files.
     */
    public static final int MODE_READ = 0;
    public static final int MODE_WRITE = 1;
    private static final String fileSeparator = File.separator;
    private final Context context;
    // relative path of the asset folder
    private String assetPath;
    // the file extension of the asset files
    private String assetExtension;
    // Set of the available asset files
    private TreeSet<String> assetFiles;
    // Expansion asset files
    private String expansionAssetPath;
    // unpacked path of the expansion .obb, in case it wasn't referenced as a .zip
    // asset
    private String mainExpansionPath;
    /**
     * Per expansion, either the unpacked folder path or the zip reference is set, never both. Both
     * stay null for version 0 or a missing .obb.
     */
    private String patchExpansionPath;
    private FileZip mainExpansionFile;
    private FileZip patchExpansionFile;
    // The path of the internal (application storage) working folder. May not be
    // set.
    private String internalFilePath;
    // The path of the external (SD card) working folder. May not be set.
    private String externalFilePath;
    /**
     * False only when expansion setup threw. Absent expansion files still leave it true.
     */
    private boolean expansionValid;

    /**
     * Listener to be notified (through a Handler of the constructing thread) when FileManager initialization has completed
     */
    public interface Listener {
        public void onInitialized();
    }

    /**
     * Creates a FileManager that can open the files in an internal store
     * 
     * @param context The application context {@link Context} .
     * @param internalFilePath The path in internal file store to be used for read and write operations; may be null; if the empty
     *            string, the base internal files folder is used.
     */
    public FileManager(Context context, String internalFilePath) {
        // Internal storage only. No assets or expansion files are served.
        this(context, null, null, 0, false, 0, false, null, internalFilePath, null);
    }

    /**
     * Creates a FileManager that can open the files in an asset folder
     * 
     * @param context The application context {@link Context}
     * @param assetExt The file extension in the asset folder; it may be the sub-types for resources (.raw, .dfa, ...)
     * @param assetPath The relative path of the Asset folder.
     */
    public FileManager(Context context, String assetExt, String assetPath) {
        // Assets only. With no internal path, openFileForWriting fails its state check.
        this(context, assetExt, assetPath, 0, false, 0, false, null, null, null);
    }

    /**
     * Creates a FileManager that can open the files in an asset folder and in an internal store.
     * 
     * @param context The application context {@link Context}
     * @param assetExt The file extension in the asset folder; it may be the sub-types for resources (.raw, .dfa, ...)
     * @param assetPath The relative path of the Asset folder.
     * @param internalFilePath The internal file path; it can be the path to application working folder. This path is relative to the base internal
     *            files folder {@link android.content.Context#getFilesDir()}
     */
    public FileManager(Context context, String assetExt, String assetPath, String internalFilePath) {
        this(context, assetExt, assetPath, 0, false, 0, false, null, internalFilePath, null);
    }

    /**
     * Creates a FileManager that can open the files in an asset folder and in APK expansion files.
     * 
     * @param context The application context {@link Context}
     * @param assetExt The file extension in the asset folder; it may be the sub-types for resources (.raw, .dfa, ...)
     * @param assetPath The relative path of the asset folder.
     * @param mainExpansionVersion The version of main expansion file(.obb) to use for this app. 0 means
     *            that, the main expansion file(.obb) will not be served.
     * @param unpackMainExpansion Whether to unpack main expansion to a folder instead of providing the .zip file reference.
     * @param patchExpansionVersion The version of patch expansion file(.obb) to use for this app. 0 means
     *            that, the patch expansion file(.obb) will not be served.
     * @param unpackPatchExpansion Whether to unpack patch expansion to a folder instead of providing the .zip file reference.
     * @param expansionSubFolder The subfolder within the expansion file to read from.
     */
    public FileManager(Context context, String assetExt, String assetPath, int mainExpansionVersion, boolean unpackMainExpansion, int patchExpansionVersion,
            boolean unpackPatchExpansion, String expansionSubFolder) {
        this(context, assetExt, assetPath, mainExpansionVersion, unpackMainExpansion, patchExpansionVersion, unpackPatchExpansion, expansionSubFolder, null, null);
    }

    /**
     * Creates a FileManager that can open the files in an asset folder, in APK expansion files, in an internal store and in an external store.
     * 
     * @param context The application context {@link Context}
     * @param assetExt The file extension in the asset folder; it may be the sub-types for resources (.raw, .dfa, ...)
     * @param assetPath The relative path of the asset folder.
     * @param mainExpansionVersion The version of main expansion file(.obb) to use for this app. 0 means
     *            that, the main expansion file(.obb) will not be served.
     * @param unpackMainExpansion Whether to unpack main expansion to a folder instead of providing the .zip file reference.
     * @param patchExpansionVersion The version of patch expansion file(.obb) to use for this app. 0 means
     *            that, the patch expansion file(.obb) will not be served.
     * @param unpackPatchExpansion Whether to unpack patch expansion to a folder instead of providing the .zip file reference.
     * @param expansionSubFolder The subfolder within the expansion file to read from.
     * @param internalFilePath The internal file path; it can be the path to application working folder. This path is relative to the base internal
     *            files folder {@link android.content.Context#getFilesDir()}
     * @param externalFilePath The external file path; it can be the path to application working folder. If the empty string, the external
     *            storage directory is used.
     */
    public FileManager(Context context, String assetExt, String assetPath, int mainExpansionVersion, boolean unpackMainExpansion, int patchExpansionVersion, boolean unpackPatchExpansion,
            String expansionSubFolder, String internalFilePath, String externalFilePath) {
        this(context, assetExt, assetPath, mainExpansionVersion, unpackMainExpansion, patchExpansionVersion, unpackPatchExpansion, expansionSubFolder, internalFilePath, externalFilePath, null);
    }

    /**
     * Creates a FileManager like the constructor above. If finalVersion is not null, initialization runs on a worker thread and the listener is
     * notified through a Handler of the constructing thread when it completes.
     */
    public FileManager(final Context appContext, final String assetExt, final String assetPath, final int mainExpansionVersion, final boolean unpackMainExpansion,
            final int patchExpansionVersion, final boolean unpackPatchExpansion, final String expansionSubFolder, final String internalFilePath, final String externalFilePath,
            final Listener finalVersion) {
        Checks.checkNotNull("context", appContext);
        // Only the application context is kept, so holding the manager does not keep the caller's
        // Activity alive. It is set before initialize, which reads it.
        this.context = appContext.getApplicationContext();

        // A listener selects asynchronous setup. The constructor then returns before any location
        // field is set, so other methods must wait for onInitialized. new Handler() binds to the
        // constructing thread's Looper, so that thread must have one.
        if (finalVersion != null) {
            // Initialize on a worker thread and notify the listener on the constructing thread
            final Handler handler = new Handler();
            WorkerThread handlerThread = new WorkerThread();
            
            handlerThread.execute(new Runnable() {
                @Override
                public void run() {
                    initialize(assetExt, assetPath, mainExpansionVersion, unpackMainExpansion, patchExpansionVersion, unpackPatchExpansion, expansionSubFolder, internalFilePath, externalFilePath);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finalVersion.onInitialized();
                        }
                    });
                }
            });
        } else {
            initialize(assetExt, assetPath, mainExpansionVersion, unpackMainExpansion, patchExpansionVersion, unpackPatchExpansion, expansionSubFolder, internalFilePath, externalFilePath);
        }
    }
    
    /**
     * Extracts every entry of src under dest, creating dest first. Any I/O error, or an entry that
     * resolves outside dest, throws and leaves the partial output.
     */
    private static void unpackZip(File src, File dest) throws Exception
    {
        Logger.warn(FileManager.class, "Unpacking " + src + " to " + dest);
        ZipFile zf = new ZipFile(src);
        dest.mkdirs();

        try {
            // Computed once so each entry's resolved path can be compared against the real
            // destination.
            String destPath = dest.getCanonicalPath();
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                File outfile = new File(dest, ze.getName());
                String outPath = outfile.getCanonicalPath();
                // Canonical paths resolve ".." and links, so an entry such as "../x" lands outside
                // dest and aborts the whole unpack with an IOException. Adding the separator
                // before the prefix test stops a sibling such as "/d/obb2" passing as inside
                // "/d/obb". Files written before the bad entry stay on disk.
                if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Zip entry " + ze.getName() + " is outside of " + dest);
                }

                if (ze.isDirectory())
                    outfile.mkdirs();
                else {
                    InputStream in = zf.getInputStream(ze);
                    try {
                        OutputStream out = new FileOutputStream(outfile);
                        try {
                            byte[] buf = new byte[4096];
                            int nRead;
                            while ((nRead = in.read(buf)) != -1) {
                                out.write(buf, 0, nRead);
                            }
                        } finally {
                            // The nested finally blocks close the output and then the input, even
                            // when the copy throws.
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                }
            }
        } finally {
            // The zip is closed on every path, including the outside-of-dest exception.
            zf.close();
        }
    }

    private void initialize(final String assetExt, final String assetPath, final int mainExpansionVersion, final boolean unpackMainExpansion, final int patchExpansionVersion,
            final boolean unpackPatchExpansion, final String expansionSubFolder, final String internalFilePath, final String externalFilePath) {
        Checks.checkAnyNotNull("assetExt, assetPath, expansionAssetPath, internalFilePath and externalFilePath",
                new Object[]{assetExt, assetPath, expansionSubFolder, internalFilePath, externalFilePath});
        Checks.checkArgument("mainExpansionAssetVersion", ">= 0", (mainExpansionVersion >= 0));
        Checks.checkArgument("patchExpansionAssetVersion", ">= 0", (patchExpansionVersion >= 0));
        // A null internal path disables internal storage and writing. An empty string means
        // getFilesDir() itself. Anything else is nested under it, e.g. "work" gives
        // "<filesDir>/work".
        if (internalFilePath == null) {
            this.internalFilePath = null;
        } else if (internalFilePath.length() == 0) {
            this.internalFilePath = context.getFilesDir().toString();
        } else {
            this.internalFilePath = context.getFilesDir() + fileSeparator + internalFilePath;
        }

        // Unlike the internal path, a non-empty external path is used as given and is not made
        // relative to external storage. An empty string means the external storage root, and null
        // disables external lookup.
        if (externalFilePath == null) {
            this.externalFilePath = null;
        } else if (externalFilePath.length() == 0) {
            this.externalFilePath = Environment.getExternalStorageDirectory().toString();
        } else {
            this.externalFilePath = externalFilePath;
        }

        // A null extension becomes "", and endsWith("") is true for every name, so every asset in
        // assetPath is cached.
        assetExtension = assetExt == null ? "" : assetExt;
        this.assetPath = assetPath;
        // cache the names of the asset files that have the asset extension
        assetFiles = new TreeSet<String>();
        if (assetPath != null) {
            try {
                // Only the direct children of assetPath are listed, as bare names. The set is
                // filled once, and an IOException leaves it empty.
                String[] list = context.getAssets().list(assetPath);
                for (String filename : list) {
                    if (filename.endsWith(assetExtension)) {
                        assetFiles.add(filename);
                    }
                }
            } catch (IOException e) {
                Logger.error(this, "Error listing assets in " + assetPath, e);
            }
        }
        expansionAssetPath = expansionSubFolder == null ? "" : expansionSubFolder;
        expansionValid = setupExpansionFiles(mainExpansionVersion, unpackMainExpansion, patchExpansionVersion, unpackPatchExpansion);
    }

    private boolean setupExpansionFiles(int mainExpansionVersion, boolean unpackMainExpansion, int patchExpansionVersion,
            boolean unpackPatchExpansion) {
        // Starts true and only an exception clears it. Unmounted storage, a missing obb folder or
        // version 0 also give true even though nothing was found.
        boolean expansionValid = true;
        String packageName = context.getPackageName();
        // the expansion files are only looked up on mounted external storage
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String externalStorageDir = Environment.getExternalStorageDirectory().getPath();
            File obbDir = new File(externalStorageDir + "/Android/obb/" + packageName);
            // if the expansion folder doesn't exist, don't even bother
            if (obbDir.exists()) {
                try {
                    // prep file names
                    if (mainExpansionVersion > 0) {
                        // Version 3 of package org.sample.app gives "main.3.org.sample.app.obb"
                        // inside <external>/Android/obb/org.sample.app.
                        String mainExpansionPath = "main." + mainExpansionVersion + "." + packageName + ".obb";
                        File mainExpansionFile = new File(obbDir + fileSeparator + mainExpansionPath);
                        if (mainExpansionFile.isFile()) {
                            if (unpackMainExpansion) {
                                // unpack into the app's external files folder
                                final File unpackedFile = new File(context.getExternalFilesDir(null), mainExpansionPath);
                                // Any existing directory with this name counts as already
                                // unpacked, and its contents are never compared with the .obb.
                                // Because unpackZip creates the folder first, delete the folder to
                                // force a fresh unpack.
                                if (!unpackedFile.isDirectory()) {
                                    unpackZip(mainExpansionFile, unpackedFile);
                                }
                                // The unpacked folder is named like the .obb, e.g.
                                // "main.3.org.sample.app.obb", and sits under the app's external
                                // files folder. The subfolder is appended; an empty subfolder
                                // leaves the folder itself.
                                this.mainExpansionPath = new File(unpackedFile, expansionAssetPath).toString();
                            } else {
                                // reference the file as a zip
                                this.mainExpansionFile = new FileZip(mainExpansionFile.toString());
                            }
                        }
                    }
                    // are we using a patch expansion asset?
                    if (patchExpansionVersion > 0) {
                        String patchExpansionPath = "patch." + patchExpansionVersion + "." + packageName + ".obb";
                        File patchExpansionFile = new File(obbDir + fileSeparator + patchExpansionPath);
                        if (patchExpansionFile.isFile()) {
                            if (unpackPatchExpansion) {
                                // unpack into the app's external files folder
                                final File unpackedFile = new File(context.getExternalFilesDir(null), patchExpansionPath);
                                if (!unpackedFile.isDirectory()) {
                                    unpackZip(patchExpansionFile, unpackedFile);
                                }
                                this.patchExpansionPath = new File(unpackedFile, expansionAssetPath).toString();
                            } else {
                                // reference the file as a zip
                                this.patchExpansionFile = new FileZip(patchExpansionFile.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    expansionValid = false;
                    Logger.warn(this, "Unable to parse expansion files.");
                }
            }
        }
        return expansionValid;
    }

    /**
     * Make sure that all subdirectories of dir exist and create any that don't.
     * 
     * @param dir
     * @return true if successful
     */
    private boolean ensureDirectory(File dir) {
        if (dir == null)
            return false;
        if (dir.isDirectory()) {
            return true;
        }
        File parentDir = dir.getParentFile();
        // Recursion climbs to the nearest existing directory and creates each missing level on the
        // way back. For a/b/c with only a present, b is made, then c. A path component that exists
        // as a plain file makes the result false.
        if (parentDir != null && (parentDir.isDirectory() || ensureDirectory(parentDir))) {
            return dir.mkdir();
        }
        return false;
    }

    private String[] listMatchingFiles(FilenameFilter filter) {
        try {

            ArrayList<String> result = new ArrayList<String>();

            // get matches from app expansion
            if (patchExpansionFile != null) {
                FileZip.ZipEntryRO[] entries = patchExpansionFile.listEntries(expansionAssetPath + fileSeparator);
                if (entries != null) {
                    for (FileZip.ZipEntryRO entry : entries) {
                        // Filters receive a null directory here and must judge only the name. The
                        // same name can appear once per location where it exists. The order is
                        // patch zip, main zip, assets, internal, external, patch folder, main
                        // folder.
                        if (filter.accept(null, entry.mFileName)) {
                            result.add(entry.mFileName);
                        }
                    }
                }
            }
            if (mainExpansionFile != null) {
                FileZip.ZipEntryRO[] entries = mainExpansionFile.listEntries(expansionAssetPath + fileSeparator);
                if (entries != null) {
                    for (FileZip.ZipEntryRO entry : entries) {
                        if (filter.accept(null, entry.mFileName)) {
                            result.add(entry.mFileName);
                        }
                    }
                }
            }

            if (assetPath != null) {
                for (String fn : assetFiles) {
                    // trim the extension from the real file name if it shows to save the caller the trouble.
                    int endIdx = fn.endsWith(assetExtension) ? fn.length() - assetExtension.length() : fn.length();
                    fn = fn.substring(0, endIdx);
                    if (filter.accept(null, fn)) {
                        result.add(fn);
                    }
                }
            }
            if (internalFilePath != null) {
                String[] matches = new File(internalFilePath).list(filter);
                if (matches != null) {
                    for (String str : matches) {
                        result.add(str);
                    }
                }
            }
            if (externalFilePath != null) {
                String[] matches = new File(externalFilePath).list(filter);
                if (matches != null) {
                    for (String str : matches) {
                        result.add(str);
                    }
                }
            }
            if (patchExpansionPath != null) {
                String[] matches = new File(patchExpansionPath).list(filter);
                if (matches != null) {
                    for (String str : matches) {
                        result.add(str);
                    }
                }
            }
            if (mainExpansionPath != null) {
                String[] matches = new File(mainExpansionPath).list(filter);
                if (matches != null) {
                    for (String str : matches) {
                        result.add(str);
                    }
                }
            }
            // No match gives null, never an empty array, and so does any exception. Callers must
            // check for null.
            if (result.size() > 0) {
                String[] files = new String[result.size()];
                result.toArray(files);
                return files;
            } else {
                StringBuilder b = new StringBuilder();
                b.append("No file matches \"").append(filter.toString()).append("\" pattern.");
                return null;
            }
        } catch (Exception e) {
            Logger.error(this, "Error while searching for files with a pattern.", e);
            return null;
        }
    }

    /**
     * Searches all possible locations for files that have the substring.
     * 
     * @param substring The substring to search.
     * @return A list of files that have the substring. Returns null if there are no files containing the substring.
     */
    public String[] findFiles(final String substring) {
        FilenameFilter filter = new FilenameFilter() {
            public String toString() {
                // describes the filter
                return substring;
            }

            public boolean accept(File dir, String filename) {
                // The match is case-sensitive, and an empty substring matches every name.
                return filename.contains(substring);
            }
        };
        return listMatchingFiles(filter);
    }

    /**
     * Searches all possible locations for files that match the pattern.
     * 
     * @param pattern The pattern to search.
     * @return A list of files that match the pattern. Returns null if there are no files containing matching the pattern.
     */
    public String[] findFiles(final Pattern pattern) {
        FilenameFilter filter = new FilenameFilter() {
            public String toString() {
                // describes the filter
                return pattern.pattern();
            }

            public boolean accept(File dir, String filename) {
                // matches() needs the whole name to fit, so "a.*" accepts "abc" but not "xabc".
                return pattern.matcher(filename).matches();
            }
        };
        return listMatchingFiles(filter);
    }

    /**
     * Searching order is: patch expansion file, main expansion file, asset folder. The method looks for the file with a pre-defined extension.
     * 
     * @param file The file name.
     * @param ext The file extension.
     * @return The {@link AssetFileDescriptor} object if a file is found.
     */
    protected AssetFileDescriptor getAssetFile(String file, String ext) {
        AssetFileDescriptor afd = null;
        if (patchExpansionFile != null) {
            // Remove the expansion files path from the file string so that we don't have to pass it in separately
            String fileAdjusted = file.replace(expansionAssetPath + fileSeparator, "");
            afd = patchExpansionFile.getAssetFileDescriptor(expansionAssetPath + fileSeparator + fileAdjusted);
            if (afd != null) {
                StringBuilder b = new StringBuilder();
                b.append("Found asset file (in patch expansion file) ").append(file);
                return afd;
            }
        }
        if (mainExpansionFile != null) {
            // Remove the expansion files path from the file string so that we don't have to pass it in separately
            String fileAdjusted = file.replace(expansionAssetPath + fileSeparator, "");
            afd = mainExpansionFile.getAssetFileDescriptor(expansionAssetPath + fileSeparator + fileAdjusted);
            if (afd != null) {
                StringBuilder b = new StringBuilder();
                b.append("Found asset file (in main expansion file) ").append(file);
                return afd;
            }
        }
        if (assetPath != null) {
            // The extension is appended only for the asset folder. Expansion zip lookups use the
            // name as passed, so names inside the zips must carry their own extension, while asset
            // names must not.
            file = file + ext;
            if (assetFiles.contains(file)) {
                // asset folder has been specified and file exists
                String fullPath = assetPath.length() == 0 ? file : assetPath + fileSeparator + file;
                try {
                    afd = context.getAssets().openFd(fullPath);
                    if (afd != null) {
                        StringBuilder b = new StringBuilder();
                        b.append("Found asset file ").append(file);
                        return afd;
                    } else {
                        Logger.error(this, "Unexpected error opening asset file " + file);
                    }
                } catch (IOException e) {
                    Logger.error(this, "Exception opening asset file " + file, e);
                }
            } else {
                StringBuilder b = new StringBuilder();
                b.append("Asset file ").append(file).append(" not found");
            }
        }
        return null;
    }

    public boolean getExpansionValidity() {
        return expansionValid;
    }

    FileJni getFileJni(String file, int mode) {
        File realFile = null;
        // Reading tries external, unpacked patch, unpacked main, internal, then getAssetFile
        // (patch zip, main zip, asset folder). Any mode other than MODE_READ skips straight to
        // internal storage and never reaches assets.
        if (mode == MODE_READ) {
            // If it's readable, it might be on external file storage
            realFile = getRealFile(externalFilePath, file, MODE_READ);
            if (realFile != null) {
                return new FileJni(realFile);
            }
            // If it's readable, it might be in patch expansion
            realFile = getRealFile(patchExpansionPath, file, MODE_READ);
            if (realFile != null) {
                return new FileJni(realFile);
            }
            // If it's readable, it might be in main expansion
            realFile = getRealFile(mainExpansionPath, file, MODE_READ);
            if (realFile != null) {
                return new FileJni(realFile);
            }
        }
        // Internal storage; the file is created for write access
        realFile = getRealFile(internalFilePath, file, mode);
        if (realFile != null) {
            return new FileJni(realFile);
        }
        // if we are read access, see if the file exists in the asset folder
        AssetFileDescriptor afd = null;
        if (mode == MODE_READ) {
            afd = getAssetFile(file, assetExtension);
        }
        if (afd != null) {
            return new FileJni(afd);
        }
        // file does not exist
        return null;
    }

    /**
     * Retrieve the file under directory
     * 
     * @param directory The folder
     * @param file The file.
     * @param permission The file permission. If it is MODE_WRITE and the file doesn't exist, create it.
     * @return The file {@link File} if found. Return null if the file can't be found, or if the file can't be created. If permission is {@link #MODE_READ}, only return the file if it
     *         exists (and return null otherwise). If it is {@link #MODE_WRITE}, create the file if it doesn't exist, and return the file.
     */
    protected File getRealFile(String directory, String file, int permission) {
        // A null directory gives null. An existing file is returned whatever the permission, and
        // it is not truncated here. Only MODE_WRITE creates the folder chain and an empty file;
        // other values act like a read.
        File realFile = null;

        if (directory != null) {
            realFile = new File(directory, file);

            if (!realFile.exists()) {
                if (permission == MODE_WRITE) {
                    try {
                        File folder = new File(directory);
                        if (!ensureDirectory(folder)) {
                            realFile = null;
                            Logger.warn(this, "Target folder: " + directory + " is not a directory.  Cannot create " + file);
                            return null;
                        }
                        realFile.createNewFile();
                    } catch (IOException e) {
                        realFile = null;
                        Logger.error(this, "File " + directory + fileSeparator + file + " could not be created: " + e);
                    }
                } else {
                    realFile = null;
                    StringBuilder b = new StringBuilder();
                    b.append("File ").append(file).append(" not found");
                }
            }

            if (realFile != null) {
                StringBuilder b = new StringBuilder();
                b.append("Found file ").append(directory).append(fileSeparator).append(file);
            }
        }
        return realFile;
    }

    /**
     * Provides a hint to the caller about the size of the file, for when the exact length of the resulting FileInputStream is unknown. Note: This is an advisory hint, it is not necessarily the length of the
     * bytes the streams will return.
     * 
     * Match the FileInputStream's behavior by searching external, expansion, internal, asset, in that order.
     * 
     * @param fileName The relative name of the file.
     * @return The size of the file, or -1 on error.
     */
    public int getSize(String fileName) {
        // Gives -1 when the name is found nowhere. The order matches openFileForReading. The long
        // length is narrowed to int, so only sizes below 2 GiB come out right.
        int size = -1;

        // First search external
        if (externalFilePath != null) {
            File f = new File(externalFilePath, fileName);
            // If it exists, that's all we need
            if (f.exists()) {
                return (int) f.length();
            }
        }
        // Next search app expansion
        if (patchExpansionPath != null) {
            File f = new File(patchExpansionPath, fileName);
            // If it exists, that's all we need
            if (f.exists()) {
                return (int) f.length();
            }
        }
        if (mainExpansionPath != null) {
            File f = new File(mainExpansionPath, fileName);
            // If it exists, that's all we need
            if (f.exists()) {
                return (int) f.length();
            }
        }
        // Check internal
        if (internalFilePath != null) {
            File f = new File(internalFilePath, fileName);
            // If it exists, that's all we need
            if (f.exists()) {
                return (int) f.length();
            }
        }

        // Check asset file
        AssetFileDescriptor afd = getAssetFile(fileName, assetExtension);
        if (afd != null) {
            FileJni fj = new FileJni(afd);
            size = fj.getLength();
            fj.close();
        }

        return size;
    }

    /**
     * Tests if a file exists, checking the expansion zip files first, then assets, then internal application storage, then external SD card storage, then unpacked app expansion files
     * 
     * @param file The relative name of the file
     * @return <code>true</code> if the file exists, otherwise <code>false</code>
     */
    public boolean exists(String file) {
        // Here zip entries come first, then assets, internal, external and unpacked folders. That
        // order differs from the read path, so a true result does not show which copy
        // openFileForReading will open.
        if (patchExpansionFile != null) {
            for (FileZip.ZipEntryRO zer : patchExpansionFile.listEntries(expansionAssetPath + fileSeparator)) {
                if (zer.mFileName.equals(file)) {
                    return true;
                }
            }
        }

        if (mainExpansionFile != null) {
            for (FileZip.ZipEntryRO zer : mainExpansionFile.listEntries(expansionAssetPath + fileSeparator)) {
                if (zer.mFileName.equals(file)) {
                    return true;
                }
            }
        }

        // Assets are matched with the extension appended, so callers pass the name without it.
        if (assetPath == null || !assetFiles.contains(file + assetExtension)) {
            // asset folder has not been specified or file does not exist; search internal storage
            if (internalFilePath == null || !new File(internalFilePath, file).exists()) {
                // internal storage not specified or did not contain file; search external storage
                if (externalFilePath == null || !new File(externalFilePath, file).exists()) {
                    // external storage not specified or did not contain file; search for a file in app expansions folder
                    if (patchExpansionPath == null || !new File(patchExpansionPath, file).exists()) {
                        if (mainExpansionPath == null || !new File(mainExpansionPath, file).exists()) {
                            // nothing found
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Opens a file, checking for external storage first, then unpacked application expansion, then internal application storage, then assets
     * 
     * @param fileName The relative name of the file.
     * @return if the file is found, an initialized {@link FileInputStream} object. Otherwise null
     */
    public FileInputStream openFileForReading(String fileName) {
        // The order is external, unpacked patch, unpacked main, internal, then getAssetFile. The
        // first existing file wins, and later locations are not checked.
        Checks.checkNotNull("fileName", fileName);

        // first search external
        File file = null;
        if (externalFilePath != null) {
            File f = new File(externalFilePath, fileName);
            if (f.exists()) {
                file = f;
            }
        }
        // next search app expansion
        if (patchExpansionPath != null && file == null) {
            File f = new File(patchExpansionPath, fileName);
            if (f.exists()) {
                file = f;
            }
        }
        if (mainExpansionPath != null && file == null) {
            File f = new File(mainExpansionPath, fileName);
            if (f.exists()) {
                file = f;
            }
        }

        // check internal
        if (internalFilePath != null && file == null) {
            File f = new File(internalFilePath, fileName);
            if (f.exists()) {
                file = f;
            }
        }

        AssetFileDescriptor afd = null;
        // check asset
        if (file == null) {
            afd = getAssetFile(fileName, assetExtension);
        }

        FileInputStream fis = null;
        if (file != null || afd != null) {
            try {
                // A stream that fails to open is logged and null is returned, the same as not
                // found.
                fis = file != null ? new FileInputStream(file) : afd.createInputStream();
            } catch (Exception e) {
                Logger.error(this, "Unable to open input stream for file " + fileName);
            }
        }
        return fis;
    }

    /**
     * Opens a file for writing in an internal application storage folder
     * 
     * @param fileName The name of the file relative to the internal file storage folder to write to; if it does not exist, it will be created.
     * @return An initialized {@link FileOutputStream} object, or null if it can't be opened.
     */
    public FileOutputStream openFileForWriting(String fileName) {
        // Writes only ever go to internal storage.
        Checks.checkState(this, internalFilePath != null, "File manager isn't configured with an internal file path");
        Checks.checkNotNull("fileName", fileName);

        File f = new File(internalFilePath, fileName);
        FileOutputStream fos = null;
        // Missing parent folders are created, so "logs/a.txt" creates "logs". FileOutputStream
        // truncates an existing file, and if the parent cannot be made the result is null.
        if (ensureDirectory(f.getParentFile())) {
            // You don't need to create the file if it doesn't exist. That is taken care of when you FileOutputStream object is constructed.
            try {
                fos = new FileOutputStream(f);
            } catch (Exception e) {
                fos = null;
                Logger.error(this, "Unable to open output stream for file " + fileName);
            }
        }
        return fos;
    }

    /**
     * Deletes a file in an internal application storage folder
     * 
     * @param file The name of the file relative to the internal file storage folder to delete.
     * @return <code>true</code> if the file is deleted successfully, <code>false</code> otherwise
     */
    public boolean delete(String file) {
        if (internalFilePath != null) {
            // Only internal storage is touched. File.delete fails on a non-empty directory.
            return new File(internalFilePath, file).delete();
        }
        Logger.warn(this, "Unable to delete file " + file); 
        return false;
    }

    /**
     * Renames a file in an internal application storage folder
     * 
     * @param oldFileName The original file name.
     * @param newFileName The new file name.
     * @return <code>true</code> if renaming succeeded, <code>false</code> otherwise
     */
    public boolean rename(String oldFileName, String newFileName) {
        if (internalFilePath != null) {
            // Both names are taken relative to the internal path. renameTo reports failure as
            // false rather than throwing.
            return new File(internalFilePath, oldFileName).renameTo(new File(internalFilePath, newFileName));
        }
        Logger.warn(this, "Unable to rename file " + oldFileName + " to " + newFileName);
        return false;
    }

    /**
     * Only configuration fields take part, not the context. 1231 and 1237 are the values
     * Boolean.hashCode uses for true and false. The method is final so it stays consistent with
     * equals.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((assetExtension == null) ? 0 : assetExtension.hashCode());
        result = prime * result + ((assetPath == null) ? 0 : assetPath.hashCode());
        result = prime * result + ((assetFiles == null) ? 0 : assetFiles.hashCode());
        result = prime * result + ((expansionAssetPath == null) ? 0 : expansionAssetPath.hashCode());
        result = prime * result + (expansionValid ? 1231 : 1237);
        result = prime * result + ((externalFilePath == null) ? 0 : externalFilePath.hashCode());
        result = prime * result + ((internalFilePath == null) ? 0 : internalFilePath.hashCode());
        result = prime * result + ((mainExpansionFile == null) ? 0 : mainExpansionFile.hashCode());
        result = prime * result + ((mainExpansionPath == null) ? 0 : mainExpansionPath.hashCode());
        result = prime * result + ((patchExpansionFile == null) ? 0 : patchExpansionFile.hashCode());
        result = prime * result + ((patchExpansionPath == null) ? 0 : patchExpansionPath.hashCode());
        return result;
    }

    /**
     * Two managers are equal when every location field, the cached asset set and the validity flag
     * match. Keep the field list in step with hashCode.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileManager other = (FileManager) obj;
        if (assetExtension == null) {
            if (other.assetExtension != null)
                return false;
        } else if (!assetExtension.equals(other.assetExtension))
            return false;
        if (assetPath == null) {
            if (other.assetPath != null)
                return false;
        } else if (!assetPath.equals(other.assetPath))
            return false;
        if (assetFiles == null) {
            if (other.assetFiles != null)
                return false;
        } else if (!assetFiles.equals(other.assetFiles))
            return false;
        if (expansionAssetPath == null) {
            if (other.expansionAssetPath != null)
                return false;
        } else if (!expansionAssetPath.equals(other.expansionAssetPath))
            return false;
        if (expansionValid != other.expansionValid)
            return false;
        if (externalFilePath == null) {
            if (other.externalFilePath != null)
                return false;
        } else if (!externalFilePath.equals(other.externalFilePath))
            return false;
        if (internalFilePath == null) {
            if (other.internalFilePath != null)
                return false;
        } else if (!internalFilePath.equals(other.internalFilePath))
            return false;
        if (mainExpansionFile == null) {
            if (other.mainExpansionFile != null)
                return false;
        } else if (!mainExpansionFile.equals(other.mainExpansionFile))
            return false;
        if (mainExpansionPath == null) {
            if (other.mainExpansionPath != null)
                return false;
        } else if (!mainExpansionPath.equals(other.mainExpansionPath))
            return false;
        if (patchExpansionFile == null) {
            if (other.patchExpansionFile != null)
                return false;
        } else if (!patchExpansionFile.equals(other.patchExpansionFile))
            return false;
        if (patchExpansionPath == null) {
            if (other.patchExpansionPath != null)
                return false;
        } else if (!patchExpansionPath.equals(other.patchExpansionPath))
            return false;
        return true;
    }
}
