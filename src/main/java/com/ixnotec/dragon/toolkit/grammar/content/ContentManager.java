/*
 * Keeps a list of word actions built from a subclass-supplied iterator, caches it as a gzipped
 * object file through a FileManager, and pushes it to CachedWordList instances held by weak
 * reference. initialize starts watching for updates and queues loadContent on workQueue;
 * loadContent reads or deletes the cache, publishes what it has, and a non-persistent manager then
 * drains the platform iterator on rebuildQueue and hands the finished list back to workQueue to
 * install and save. onContentUpdate delays refreshes through UpdateTimer, and forceRefresh
 * triggers one directly. wordActions and currentVersion are guarded by lock, which each word list
 * shares. Completion callbacks go through handler, and release saves the current words, sets
 * wordActions to null and stops both queues.
 */
package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.GrowingList;
import com.ixnotec.dragon.toolkit.util.internal.TaskQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The abstract base class for all content managers.
 *
 * A content manager is responsible for maintaining and updating a list of words. WordLists created by
 * {@link #createWordList(FileManager, String, boolean)} receive their content from the ContentManager.
 *
 */
public abstract class ContentManager {

    /**
     * The interface for a listener that will receive initialization and update callbacks from a ContentManager.
     */
    public interface SyncListener {

        /**
         * Notifies listeners that the initial or updated content is ready.
         * 
         * @param source The ContentManager that sent the callback
         */
        void onDone(ContentManager source);
    }

    /**
     * Supplied by subclasses for each load or refresh; getSize sets the initial capacity of the
     * lists built from it, and refreshContent treats a negative size as zero.
     */
    protected interface PlatformFullIterator extends Iterator<WordAction> {
        int getSize();
    }

    /**
     * Holds the application context taken from the constructor argument; it is what the watch and
     * stop-watching hooks receive.
     */
    protected final Context _context;

    /**
     * Set by notifyListeners; createWordList uses it to decide whether a new list gets the current
     * words at once or waits for the first publish.
     */
    private boolean contentPublished;
    /**
     * Version saved with the cache file; a fresh random UUID when nothing was loaded, and read
     * under lock before each write.
     */
    String currentVersion;
    /**
     * True between initialize and release; createWordList, forceRefresh and release check it.
     */
    private boolean initialized;
    private SyncListener initListener;
    /**
     * Cache file of this manager; createWordList rejects a word list file with the same name.
     */
    final String fileName;
    final FileManager fileManager;
    /**
     * Guards wordActions and currentVersion, and is handed to each CachedWordList so they
     * synchronize on the same object.
     */
    final Object lock = new Object();
    /**
     * Weak references let a word list that is no longer referenced elsewhere be collected; cleared
     * entries are pruned while iterating in notifyListeners and updateFullWords.
     */
    final List<WeakReference<CachedWordList>> listeners;
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so notifyDone
     * callbacks run on that thread, and construction needs a thread with a Looper.
     */
    private final Handler handler;
    /**
     * Set by the task notifyDone posts; once true, setInitListener calls the listener at once
     * instead of storing it.
     */
    private boolean ready;
    /**
     * Drains the platform iterator; each result is handed back to workQueue to be installed.
     */
    private final TaskQueue rebuildQueue;
    private final boolean persistent;
    /**
     * Pending delayed refresh; once it fires or is cancelled its cancelled flag is set and the
     * next onContentUpdate replaces it.
     */
    UpdateTimer updateTimer;
    private SyncListener updateListener;

    /**
     * Replaced, never changed in place, by loads and refreshes; release sets it to null, which
     * queued refresh tasks check before installing.
     */
    List<WordAction> wordActions;
    /**
     * Runs loading, registration of word lists, installing rebuilt lists and release in the order
     * they were posted.
     */
    final TaskQueue workQueue;

    /**
     * Creates a ContentManager.
     *
     * @param fileName the name of a file for caching loaded data. When loading data, the ContentManager will first attempt to
     *            load from the file, if the file exists.
     * @param fileManager the FileManager containing the data file
     * @param persistent <code>true</code> if the ContentManager is not to rebuild its content on
     *            {@link ContentManager#onContentUpdate()}
     * @param context the Android context
     */
    public ContentManager(final String fileName, final FileManager fileManager, final boolean persistent, final Context context) {
        Checker.checkArgNotNull("fileName", fileName);
        Checker.checkArgNotNull("fileManager", fileManager);
        Checker.checkArgNotNull("context", context);

        this.fileName = fileName;
        this.fileManager = fileManager;
        this.persistent = persistent;
        this._context = context.getApplicationContext();
        this.listeners = new ArrayList<WeakReference<CachedWordList>>();
        this.handler = new Handler();
        this.rebuildQueue = new TaskQueue();
        this.workQueue = new TaskQueue();
        // Starts as an empty list rather than null, because null is what marks a released manager.
        this.wordActions = new ArrayList<WordAction>(0);
    }

    /**
     * Wraps the file first in a gzip stream and then an object stream, both of which read their
     * headers on construction; on a missing file or a bad header it returns null after closing
     * what was opened.
     */
    static ObjectInputStream openInputStream(final FileManager fm, final String fileName) {
        ObjectInputStream stream = null;
        final InputStream in = fm.openFileForReading(fileName);
        if (in == null) {
            Logger.warn(ContentManager.class, "Fail to open read-stream for file " + fileName);
        } else {
            GZIPInputStream gzstream = null;
            try {
                gzstream = new GZIPInputStream(in);
                stream = new ObjectInputStream(gzstream);
            } catch (final Exception e) {
                Logger.error(ContentManager.class, "Error creating read-stream for file " + fileName, e);
                try {
                    if (gzstream != null) {
                        gzstream.close();
                    }
                } catch (final IOException ignored) {
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (final IOException ignored) {
                }
            }
        }
        return stream;
    }

    /**
     * Three hops: on workQueue fetch a fresh iterator and stop if there is none, on rebuildQueue
     * copy every word into a new list, then back on workQueue install it under lock, pass it to
     * word lists via updateFullWords, save it and call notifyDone. Word lists see nothing of the
     * new content until the whole list is built.
     */
    private void refreshContent() {
        workQueue.post(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                final PlatformFullIterator iter = getPlatformFullIterator();
                if (iter == null) {
                    return;
                }
                rebuildQueue.post(new Runnable() {

                    @Override
                    public void run() {
                        // ArrayList throws IllegalArgumentException on a negative capacity, so a
                        // negative size is clamped to zero.
                        int size = iter.getSize();
                        if (size < 0) {
                            size = 0;
                        }
                        final List<WordAction> builtWords = new ArrayList<WordAction>(size);

                        while (iter.hasNext()) {
                            final WordAction w = iter.next();
                            builtWords.add(w);
                        }

                        workQueue.post(new Runnable() {

                            @Override
                            public void run() {
                                String version = null;

                                synchronized (lock) {
                                    // if release has been called, wordActions will be null
                                    if (wordActions == null) {
                                        return;
                                    }

                                    wordActions = builtWords;
                                    // The version is taken inside the lock together with the
                                    // install, while the file write that uses it happens outside
                                    // the lock.
                                    version = currentVersion;
                                    updateFullWords(ContentManager.this, builtWords);
                                }
                                writeToFile(ContentManager.this, builtWords, version);
                                notifyDone();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Layout is a header int, the version as UTF, then the list through WordAction.writeListTo;
     * readFromFile reads the same order. Failures are only logged, and nothing is written if the
     * stream cannot be opened.
     */
    static void writeToFile(final ContentManager contentManager, final List<WordAction> words, final String version) {
        Logger.info(contentManager, "Writing to file " + contentManager.fileName);
        final ObjectOutputStream outStream = openOutputStream(contentManager.fileManager, contentManager.fileName);
        if (outStream != null) {
            try {
                outStream.writeInt(12345);
                outStream.writeUTF(version);
                WordAction.writeListTo(words, outStream);

            } catch (final IOException e) {
                Logger.error(contentManager, "Error writing to file " + contentManager.fileName, e);
            }
            try {
                outStream.close();
            } catch (final IOException e) {
                Logger.error(contentManager, "Error saving file " + contentManager.fileName, e);
            }
        }
    }

    /**
     * Runs on workQueue. With forceBuild the cache is deleted and not read; otherwise saved words
     * are installed and published with pending false. A persistent manager without a cache
     * publishes an empty pending list and stops; a non-persistent one rebuilds from the platform
     * iterator.
     */
    static void loadContent(final ContentManager contentManager, final boolean forceBuild) {
        List<WordAction> savedWords = null;
        String version = null;
        boolean listenerNotified = false;
        if (forceBuild) {
            contentManager.fileManager.delete(contentManager.fileName);
        } else {
            final Pair<List<WordAction>, String> wordsAndVersion = contentManager.readFromFile();
            if (wordsAndVersion != null) {
                savedWords = wordsAndVersion.first;
                version = wordsAndVersion.second;
            }
        }

        if (savedWords != null) {

            synchronized (contentManager.lock) {
                contentManager.wordActions = savedWords;
                contentManager.currentVersion = version;
            }

            contentManager.notifyListeners(savedWords, version, false);
            listenerNotified = true;
        }

        // With no cached version every fresh build gets its own random version.
        if (version == null) {
            version = UUID.randomUUID().toString();
        }

        // No rebuild follows for a persistent manager, and onContentUpdate ignores it, so its
        // content only comes from the cache or from forceRefresh.
        if (contentManager.persistent && savedWords == null) {

            final List<WordAction> emptyWords = new ArrayList<WordAction>(0);
            synchronized (contentManager.lock) {
                contentManager.wordActions = emptyWords;
                contentManager.currentVersion = version;
            }

            contentManager.notifyListeners(emptyWords, version, true);
            listenerNotified = true;
        }

        if (!contentManager.persistent) {
            final PlatformFullIterator iter = contentManager.getPlatformFullIterator();
            // No platform content: wordActions keeps the saved words or the initial empty list,
            // only the version is recorded, and an empty list is published only if nothing was
            // published yet.
            if (iter == null || !iter.hasNext()) {
                synchronized (contentManager.lock) {
                    contentManager.currentVersion = version;
                }

                if (!listenerNotified) {
                    contentManager.notifyListeners(new ArrayList<WordAction>(0), version, false);
                }
            } else {
                // Sized by getSize and published as pending before any word is added; the rebuild
                // task appends into it.
                final GrowingList<WordAction> rebuilt = new GrowingList<WordAction>(iter.getSize());

                // With saved words, those stay current during the rebuild; only without a cache
                // does the growing list become wordActions.
                if (savedWords == null) {
                    synchronized (contentManager.lock) {
                        contentManager.wordActions = rebuilt;
                        contentManager.currentVersion = version;
                    }
                }

                if (!listenerNotified) {
                    contentManager.notifyListeners(rebuilt, version, true);
                }

                // Snapshot of the current list when the rebuild is queued; if wordActions differs
                // when the rebuild finishes, for example after refreshContent installed another
                // list or release set it to null, the result is dropped.
                final List<WordAction> originalContent = contentManager.wordActions;

                contentManager.rebuildQueue.post(new Runnable() {

                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void run() {
                        final ArrayList<WordAction> newWords = new ArrayList<WordAction>();
                        boolean hasNext = true;
                        // next is called before hasNext because this branch is only reached when
                        // the iterator had a first element; append gets true only for the last
                        // word, so three words give false, false, true.
                        while (hasNext) {
                            final WordAction w = iter.next();
                            hasNext = iter.hasNext();
                            rebuilt.append(w, !hasNext);
                            newWords.add(w);
                        }

                        contentManager.workQueue.post(new Runnable() {

                            @SuppressWarnings("hiding")
                            @Override
                            public void run() {

                                if (contentManager.wordActions != originalContent) {
                                    // The content has been changed since this rebuild started.
                                    Logger.warn(contentManager, "Rebuild finished, but appears to have been aborted");
                                    return;
                                }

                                String version = null;

                                synchronized (contentManager.lock) {

                                    version = contentManager.currentVersion;

                                    // If the growing list is current, word lists already received
                                    // it through notifyListeners and only the reference is
                                    // swapped; otherwise they were showing saved words and get the
                                    // new list through updateFullWords.
                                    if (rebuilt == contentManager.wordActions) {
                                        contentManager.wordActions = newWords;
                                    } else {
                                        updateFullWords(contentManager, newWords);
                                        contentManager.wordActions = newWords;
                                    }
                                }

                                // No notifyDone here; it already ran when notifyListeners
                                // published the saved or growing list.
                                writeToFile(contentManager, newWords, version);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Under lock, marks content as published and gives the list, version and pending flag to each
     * live word list, then schedules notifyDone. Decrementing i after a removal keeps the index on
     * the element that moved into the freed slot.
     */
    private void notifyListeners(final List<WordAction> words, final String version, final boolean pending) {
        synchronized (this.lock) {
            contentPublished = true;
            for (int i = 0; i < listeners.size(); ++i) {
                final WeakReference<CachedWordList> ref = listeners.get(i);
                final CachedWordList w = ref.get();
                if (w != null) {
                    w.initializeWords(words, version, pending);
                } else {
                    /* garbage collected */
                    listeners.remove(i);
                    --i;
                }
            }
        }
        notifyDone();
    }

    /**
     * Mirror of openInputStream: gzip then object stream, which writes its header on construction;
     * returns null on failure after closing what was opened.
     */
    static ObjectOutputStream openOutputStream(final FileManager fm, final String fileName) {
        ObjectOutputStream stream = null;
        final OutputStream out = fm.openFileForWriting(fileName);
        if (out == null) {
            Logger.warn(ContentManager.class, "Fail to open write-stream for file " + fileName);
        } else {
            GZIPOutputStream gzstream = null;
            try {
                gzstream = new GZIPOutputStream(out);
                stream = new ObjectOutputStream(gzstream);
            } catch (final Exception e) {
                Logger.error(ContentManager.class, "Error creating write-stream for file " + fileName, e);
                try {
                    if (gzstream != null) {
                        gzstream.close();
                    }
                } catch (final IOException ignored) {
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (final IOException ignored) {
                }
            }
        }
        return stream;
    }

    /**
     * Posted to handler so listeners run on its thread; sets ready, calls initListener once and
     * clears it, and calls updateListener every time.
     */
    final void notifyDone() {
        handler.post(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                ready = true;
                if (initListener != null) {
                    initListener.onDone(ContentManager.this);
                    initListener = null;
                }
                if (updateListener != null) {
                    updateListener.onDone(ContentManager.this);
                }
            }
        });
    }

    /**
     * Both callers hold lock while calling this; collected entries are pruned the same way as in
     * notifyListeners.
     */
    static void updateFullWords(final ContentManager cm, final List<WordAction> fullWords) {
        for (int i = 0; i < cm.listeners.size(); ++i) {
            final WeakReference<CachedWordList> ref = cm.listeners.get(i);
            final CachedWordList w = ref.get();
            if (w != null) {
                w.setFullWords(fullWords);
            } else {
                /* garbage collected */
                cm.listeners.remove(i);
                --i;
            }
        }
    }

    /**
     * Returns null unless the header int matches and the list is read; a mismatched header yields
     * null without logging an error.
     */
    private Pair<List<WordAction>, String> readFromFile() {
        Pair<List<WordAction>, String> out = null;
        Logger.info(this, "Reading from file " + fileName);
        List<WordAction> savedWords = null;
        String version = null;
        final ObjectInputStream inStream = openInputStream(fileManager, fileName);
        if (inStream != null) {
            try {
                if (inStream.readInt() == 12345) {
                    version = inStream.readUTF();
                    savedWords = WordAction.readListFrom(inStream);
                }
            } catch (final IOException e) {
                Logger.error(this, "Error reading from file " + fileName, e);
            }
            try {
                inStream.close();
            } catch (final IOException e) {
                Logger.error(this, "Error closing file " + fileName, e);
            }
        }

        if (savedWords != null) {
            out = new Pair<List<WordAction>, String>(savedWords, version);
        }

        return out;
    }

    /**
     * Creates a WordList that receives data from this ContentManager.
     *
     * @param fileManager the FileManager containing the data file for the WordList
     * @param fileName The data file for the WordList
     * @param normalForm whether the WordList is in normal form (see {@link WordList#isNormalForm()})
     * @return the new WordList
     */
    public WordList createWordList(final FileManager fileManager, final String fileName, final boolean normalForm) {
        // Only valid between initialize and release, and the list's file must differ from this
        // manager's cache file.
        Checker.checkState(this, initialized, "Not initialized");
        Checker.checkArgNotNull("fileManager", fileManager);
        Checker.checkArgNotNull("fileName", fileName);
        Checker.checkArg(fileName, "different from the ContentManager's file name", !fileName.equals(this.fileName));

        final CachedWordList wordList = new CachedWordList(fileManager, fileName, normalForm, lock);

        // Registration runs on workQueue, so it is ordered after loadContent and earlier installs;
        // if content was published already the new list gets the current words and version at
        // once, otherwise it waits for notifyListeners.
        workQueue.post(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                listeners.add(new WeakReference<CachedWordList>(wordList));
                if (contentPublished) {
                    wordList.initializeWords(wordActions, currentVersion, false);
                }
            }
        });

        return wordList;
    }

    /**
     * Forces the ContentManager to load the latest content from its source.
     */
    public void forceRefresh() {
        // Unlike onContentUpdate, this rebuilds persistent managers too.
        Checker.checkState(this, initialized, "Not initialized");
        refreshContent();
    }

    /**
     * Returns the PlatformFullIterator for the ContentManager
     */
    protected abstract PlatformFullIterator getPlatformFullIterator();

    /**
     * Initializes the ContentManager.
     * 
     * @param forceBuild Whether to force re-building the content
     */
    protected void initialize(final boolean forceBuild) {
        // Allowed once until release; watching starts before the load is queued, and any refresh
        // that results is posted to workQueue after loadContent.
        Checker.checkState(this, !initialized, "Already initialized");
        initialized = true;

        watchForContentUpdates(_context);

        workQueue.post(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                loadContent(ContentManager.this, forceBuild);
            }
        });
    }

    /**
     * Notifies subclasses that the content has changed.
     */
    protected void onContentUpdate() {
        // First call starts a 10000 ms timer; calls while it is pending only set requested, which
        // the timer clears before its callback, so they fold into one refresh. For updates at 0 s
        // and 3 s, one refresh runs at about 10 s and the next update creates a new timer.
        if (!persistent) {
            if (updateTimer != null && !updateTimer.cancelled) {
                updateTimer.request();
            } else {
                updateTimer = new UpdateTimer(new UpdateTimer.Callback() {

                    @SuppressWarnings("synthetic-access")
                    @Override
                    public void onTimeout() {
                        refreshContent();
                    }
                });
            }
        }
    }

    /**
     * Releases the ContentManager.
     */
    public void release() {
        // Watching and the timer stop at once; the rest runs on workQueue after earlier work: drop
        // listeners, save current words and version, null wordActions so queued refreshes bail
        // out, then stop both queues.
        Checker.checkState(this, initialized, "Not initialized");
        initialized = false;

        stopWatchingForContentUpdates(_context);

        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        workQueue.post(new Runnable() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                listeners.clear();
                writeToFile(ContentManager.this, wordActions, currentVersion);
                wordActions = null;
                rebuildQueue.stop();
                workQueue.stop();
            }
        });
    }

    /**
     * Sets the initialization listener.
     */
    public void setInitListener(final String source, final SyncListener initListener) {
        // Ignored unless source matches one fixed tag; if content is already ready the listener is
        // called at once and not stored.
        if (source == null || !source.equals("GrammarDepot")) {
            return;
        }
        if (ready) {
            if (initListener != null) {
                initListener.onDone(this);
            }
            return;
        }
        this.initListener = initListener;
    }

    /**
     * Sets a listener for receiving the callback when the ContentManager's content is updated.
     *
     * @param updateListener the listener
     */
    public void setUpdateListener(final SyncListener updateListener) {
        // Unlike the init listener, it is kept and called on every notifyDone.
        this.updateListener = updateListener;
    }

    /**
     * Subclasses should override this method to stop receiving content update callback.
     *
     * @param context the Android context
     */
    protected abstract void stopWatchingForContentUpdates(Context context);

    /**
     * Subclasses should override this method to start receiving content update callback.
     *
     * @param context the Android context
     */
    protected abstract void watchForContentUpdates(Context context);

    /**
     * One-shot delay of 10000 ms on a Handler bound to the creating thread; onContentUpdate reuses
     * it only while neither fired nor cancelled.
     */
    private static final class UpdateTimer {

        interface Callback {
            void onTimeout();
        }

        boolean requested;
        boolean cancelled;
        final Handler handler = new Handler();
        final Runnable task;

        UpdateTimer(final Callback callback) {
            task = new Runnable() {

                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {
                    requested = false;
                    cancelled = true;
                    callback.onTimeout();
                    // requested was cleared just before the callback, so only a request made
                    // during onTimeout itself schedules another run.
                    if (requested) {
                        handler.postDelayed(task, 10000);
                    }
                }
            };

            handler.postDelayed(task, 10000);
        }

        final void request() {
            requested = true;
        }

        /**
         * Removes a task not yet run; cancelled is also set by the task itself, so onContentUpdate
         * treats a fired timer as finished.
         */
        final void cancel() {
            cancelled = true;
            handler.removeCallbacks(task);
        }
    }
}
