/*
 * Bridges the Vocon native library to Java. nativeHandle holds the engine made by create and is 0
 * when none exists. Without an engine, addContext, deleteContext, startRecognizing and getResult
 * log an error and return false or null, and stopRecognizing does nothing. destroy frees the
 * engine and resets the handle, which allows a new create. File and model lookups need no engine
 * and work through FileManager name patterns.
 */
package com.ixnotec.dragon.toolkit.recognizer.vocon;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSink;
import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.recognizer.Entry;
import com.ixnotec.dragon.toolkit.recognizer.NativeModelInfo;
import com.ixnotec.dragon.toolkit.recognizer.NbestList;
import com.ixnotec.dragon.toolkit.recognizer.RecogResult;
import com.ixnotec.dragon.toolkit.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper around the native Vocon engine.
 */
class NativeVoconImpl implements NativeVocon {

    static {
        // Runs once when the class is first initialized; if the library cannot be loaded, an
        // UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("dmt_vocon");
    }

    /**
     * getResult calls this once per index with the same list, later wraps that list as the n-best
     * list, and treats any nonzero return as failure.
     */
    private native int nativeGetNbestListEntry(long vocon, int entryNum, List<VoconEntry> enties);

    private native int nativeVoconAddContext(long vocon, FileManager fileManager, final String settings);

    private native long nativeVoconCreate(FileManager fileManager, final String language, final String parameters);

    private native int nativeVoconDeleteContext(long vocon);

    private native void nativeVoconDestroy(long vocon);

    private native long nativeVoconGetChoiceCount(long vocon);

    private native int nativeVoconStartRecognizing(long vocon, AudioSink<AudioChunk> inputAudioSource, int defaultTimeout);

    private native void nativeVoconStopRecognizing(long vocon, int omitDone);

    /**
     * Passed to the native create and addContext calls and used for every file search.
     */
    FileManager fileManager;

    /** Handle of the native Vocon object, 0 if none exists */
    private long nativeHandle;

    public NativeVoconImpl(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    /**
     * Returns the first name FileManager reports for the language's pattern, or null when the
     * search gives null or no names; when several names match, the pick depends on FileManager's
     * order.
     */
    @Override
    public final String findFile(String language) {
        Pattern filePattern = Pattern.compile(LanguageConstants.getFilePattern(language));
        String[] files = fileManager.findFiles(filePattern);
        return files != null && files.length > 0 ? files[0] : null;
    }

    @Override
    public final String findFile(String language, int frequency) {
        Pattern filePattern = Pattern.compile(LanguageConstants.getFilePattern(language, frequency));
        String[] files = fileManager.findFiles(filePattern);
        return files != null && files.length > 0 ? files[0] : null;
    }

    @Override
    public final void destroy() {
        // Calling destroy twice, or before create, only logs an error.
        if (nativeHandle == 0) {
            Logger.error(this, "Error destroy Vocon: native Vocon does not exist!");
        } else {
            nativeVoconDestroy(nativeHandle);
            nativeHandle = 0;
        }
    }

    @Override
    public final void stopRecognizing(boolean omitDone) {
        if (nativeHandle != 0) {
            // invoke the native vocon stopRecognizing
            nativeVoconStopRecognizing(nativeHandle, omitDone ? 1 : 0);
        }
    }

    @Override
    public final boolean startRecognizing(Object audioSource, int timeout) {
        // Returns false when no engine exists or the source is not an AudioSink; otherwise returns
        // true only when the native start returns 0. The type argument of the cast is not checked.
        boolean success = false;
        if (nativeHandle == 0) {
            Logger.error(this, "Error starting recognizer: native Vocon does not exist.");
            return false;
        } else if (!(audioSource instanceof AudioSink<?>)) {
            Logger.error(this, "Error starting recognizer: invalid audio sink");
        } else {
            success =
                    nativeVoconStartRecognizing(nativeHandle, (AudioSink<AudioChunk>) audioSource, timeout) == 0;
        }
        return success;

    }


    @Override
    public final boolean listModels(List<NativeModelInfo> models) {
        // Names must start with acmod and hold two numeric groups, a three-letter lowercase group,
        // two lowercase word groups, and f followed by digits, then any suffix before .dat.
        Pattern filePattern = Pattern.compile("acmod(\\d+)_(\\d+)_([a-z]{3})_([a-z]+)_([a-z]+)_f(\\d+)(.*)\\.dat");
        String[] files = fileManager.findFiles(filePattern);
        if (files != null) {
            // Extract the language codes
            for (final String file : files) {
                // matches requires the whole name to fit the pattern before LanguageConstants
                // reads the groups.
                Matcher modelFileMatcher = filePattern.matcher(file);
                // Ensure current file name is matching.
                if (modelFileMatcher.matches()) {
                    String language = LanguageConstants.getLanguage(modelFileMatcher);
                    String frequency = LanguageConstants.getFrequency(modelFileMatcher);
                    // There is a file for this model
                    if (language != null && frequency != null) {
                        // Models are appended to the caller's list without clearing it or removing
                        // duplicates.
                        models.add(new NativeModelInfo(language, Integer.parseInt(frequency)));
                    }
                }
            }
        }
        // Returns true even when no model file was found.
        return true;
    }

    @Override
    public final boolean deleteContext() {
        boolean success = false;
        if (nativeHandle == 0) {
            Logger.error(this, "deleteContext: native Vocon does not exist!");
        } else {
            success = nativeVoconDeleteContext(nativeHandle) == 0;
        }
        return success;
    }

    @Override
    public final boolean create(String parameters) {
        boolean success = false;

        // A second create without destroy fails and leaves the existing engine in place. A null
        // parameters string also fails, because the handle stays 0.
        if (nativeHandle != 0) {
            Logger.error(this, "Error create vocon: native Vocon already exists.");
        } else {
            if (parameters != null) {
                nativeHandle = nativeVoconCreate(fileManager, parameters, null);
            }
            if (nativeHandle != 0) {
                success = true;
            } else {
                Logger.error(this, "Unable to create native Vocon");
            }
        }

        return success;
    }

    @Override
    public final RecogResult getResult() {

        RecogResult result = null;
        NbestList<Entry> alternatives = null;

        /*
         * Query the ASR Engine for the number of recognition alternatives.
         */
        if (nativeHandle == 0) {
            Logger.error(this, "getResult: native Vocon does not exist.");
            return null;
        } else {
            long numChoices = nativeVoconGetChoiceCount(nativeHandle);
            // A negative count is an engine error and zero means no alternatives; both end with a
            // null result.
            if (numChoices < 0) {
                Logger.error(this, "getResult: error retrieving choices.");
            } else if (numChoices == 0 || numChoices <= 0) {
                // no choices available
            } else {
                new StringBuilder().append("getResult: ").append(numChoices).append(" choices.");

                ArrayList<VoconEntry> entries = new ArrayList<VoconEntry>((int) numChoices);
                for (int i = 0; i < numChoices; i++) {
                    // At the first failing index the loop stops without retrying, and whatever the
                    // list already holds is still used as the n-best list.
                    if (nativeGetNbestListEntry(nativeHandle, i, entries) != 0) {
                        Logger.error(this, "vocon result error.");
                        break;
                    }
                }

                alternatives = new NbestList<Entry>((List) entries);
            }

            // Callers get null for an error, for no choices and for an empty list alike.
            if (alternatives != null && !alternatives.isEmpty()) {
                result = new RecogResult(alternatives);
            } else {
                Logger.warn(this, "No nbest results.");
            }

            return result;
        }
    }

    @Override
    public final boolean addContext(String settings) {
        boolean success = false;
        if (nativeHandle == 0) {
            Logger.error(this, "addContext (" + settings + "): native Vocon does not exist!");
        } else {
            success = nativeVoconAddContext(nativeHandle, fileManager, settings) == 0;
        }
        return success;
    }

}
