/*
 * Keeps a word list in step with a cache file so that callers can send only changes. It holds the
 * full list, the last accepted list and the difference between them, and hands out iterators over
 * either the full list or that difference. initializeWords must run first, because iterator,
 * checksum and update queries block until it has. Accepting an iterator marks an update pending; a
 * task on the executor then commits it and writes the accepted words, checksum and content key to
 * the cache file. The caller's lock guards all list fields, while initLock guards only the
 * initialization flags.
 */
package com.ixnotec.dragon.toolkit.grammar.content;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.WordAction;
import com.ixnotec.dragon.toolkit.grammar.WordList;
import com.ixnotec.dragon.toolkit.util.Logger;
import com.ixnotec.dragon.toolkit.util.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.SerialExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class CachedWordList extends WordList {
    /**
     * Written first in the cache file; a file whose first int differs is ignored on load.
     */
    private static int FILE_VERSION = 0;
    private final boolean ignoreCache;
    /**
     * Set as soon as an iterator is accepted, before the executor commits the words, so
     * getAcceptedChecksum reports it at once.
     */
    int acceptedChecksum;
    List<WordAction> acceptedWords;
    private CacheWordIterator currentIterator;
    private final FileManager fileManager;
    private final String fileName;
    /**
     * The complete word list from the last initializeWords or setFullWords call.
     */
    List<WordAction> fullWords;
    /**
     * True between an accepted iterator and the executor task that commits it; while true, new
     * modified iterators and fullUpdateRequired use the pending lists.
     */
    boolean updatePending;
    List<WordAction> pendingWords;
    List<WordAction> pendingModifiedWords;
    /**
     * Result of applyChanges(fullWords, acceptedWords): full entries not yet accepted, plus
     * removal actions for accepted words no longer in the full list.
     */
    List<WordAction> modifiedWords;
    private final SerialExecutor executor;
    private boolean initialized;
    private boolean initializing;
    /**
     * Supplied by the caller, so it may be shared with other objects; it guards every list,
     * checksum and pending field here.
     */
    final Object lock;
    private final Object initLock = new Object();
    String contentKey;

    /**
     * Walks the reference list while building the new accepted word list from the base list.
     */
    private final class CacheWordIterator implements WordIterator {
        /**
         * Starts at zero; next adds the hash of each added word and subtracts it for each removal
         * that actually drops a word.
         */
        private int checksum;
        private boolean finished;
        private final List<WordAction> referenceWords;
        private final List<WordAction> baseWords;
        private final List<WordAction> addedWords;
        private int position;
        private final Iterator<WordAction> wordIterator;
        private final int count;

        CacheWordIterator(List<WordAction> base, List<WordAction> reference) {
            this.referenceWords = reference;
            this.baseWords = base;
            // Starts as the base words and gains every added word; on accept it becomes the new
            // accepted list.
            this.addedWords = new ArrayList(this.referenceWords.size() + this.baseWords.size());
            this.addedWords.addAll(this.baseWords);
            this.position = 0;
            this.wordIterator = this.referenceWords.iterator();
            this.count = this.referenceWords.size();
        }

        @Override
        public final int getChecksum() {
            return this.checksum;
        }

        @Override
        public final int getCount() {
            return this.count;
        }

        @Override
        public final boolean hasNext() {
            return this.wordIterator.hasNext();
        }

        @Override
        public final Object next() {
            final WordAction action = this.wordIterator.next();
            this.position++;
            if (action.isAdded()) {
                this.checksum += action.getWord().hashCode();
                this.addedWords.add(action);
            } else {
                // A removal counts only if a matching added entry is present, so removing an
                // unknown word leaves the checksum unchanged.
                boolean changesAccepted = this.addedWords.remove(new WordAction(action.getWord(), true));
                if (changesAccepted) {
                    this.checksum -= action.getWord().hashCode();
                }
            }
            return action;
        }

        @Override
        public final void remove() {
        }

        @Override
        public final void acceptChanges() {
            // Accepting before any next call is treated like a discard, so an untouched iterator
            // never replaces the accepted list.
            finish(this.position > 0);
        }

        @Override
        public final void discardChanges() {
            finish(false);
        }

        private void finish(boolean save) {
            // A second accept or discard on the same iterator fails this state check.
            Checker.checkState(this, !this.finished);
            this.finished = true;
            final int checksumValue = getChecksum();
            final List<WordAction> changes = save ? this.addedWords : null;
            synchronized (CachedWordList.this.lock) {
                // Only the most recently created iterator may commit; creating another iterator
                // makes this one stale, and a stale one changes nothing.
                if (this != CachedWordList.this.currentIterator) {
                    Logger.error(CachedWordList.this, "Can't accept changes on old iterator");
                    return;
                }
                CachedWordList.this.currentIterator = null;
                if (changes != null) {
                    CachedWordList.this.updatePending = true;
                    CachedWordList.this.pendingWords = changes;
                    // Computed now so that an iterator created before the commit task runs already
                    // sees the difference against the pending list.
                    CachedWordList.this.pendingModifiedWords = CachedWordList.applyChanges(CachedWordList.this.fullWords, changes);
                    CachedWordList.this.acceptedChecksum = checksumValue;
                    CachedWordList.this.executor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            List<WordAction> committedWords;
                            int committedChecksum;
                            synchronized (CachedWordList.this.lock) {
                                // If two accepts queue tasks before either runs, the first task
                                // commits the latest pending list, and the second finds the flag
                                // cleared and returns.
                                if (CachedWordList.this.updatePending) {
                                    committedWords = CachedWordList.this.pendingWords;
                                    committedChecksum = CachedWordList.this.acceptedChecksum;
                                    CachedWordList.this.acceptedWords = committedWords;
                                    CachedWordList.this.modifiedWords = CachedWordList.applyChanges(CachedWordList.this.fullWords, committedWords);
                                    CachedWordList.this.pendingWords = null;
                                    CachedWordList.this.pendingModifiedWords = null;
                                    CachedWordList.this.updatePending = false;
                                } else {
                                    Logger.error(CachedWordList.this, "Accepting unexpectedly interrupted");
                                    return;
                                }
                            }
                            // The save runs outside the lock on values copied inside it, so file
                            // I/O does not hold the lock.
                            CachedWordList.this.saveCache(new CacheContents(committedWords, committedChecksum, CachedWordList.this.contentKey));
                        }
                    });
                }
            }
        }
    }

    /**
     * Holds what one cache file stores: accepted words, their checksum and the content key they
     * were built for.
     */
    static final class CacheContents {
        final List<WordAction> words;
        final int checksum;
        final String contentKey;

        CacheContents(List<WordAction> words, int checksum, String contentKey) {
            this.words = words;
            this.checksum = checksum;
            this.contentKey = contentKey;
        }
    }

    /**
     * initializing is set here so that a thread calling an iterator or checksum method before
     * initializeWords waits rather than failing.
     */
    CachedWordList(FileManager fileManager, String fileName, boolean ignoreCache, Object lock) {
        this.fileManager = fileManager;
        this.fileName = fileName;
        this.ignoreCache = ignoreCache;
        this.executor = new SerialExecutor();
        this.lock = lock;
        synchronized (this.initLock) {
            this.initializing = true;
        }
    }

    /**
     * A full iterator starts from an empty base and walks all full words; a modified iterator
     * starts from the accepted or pending list and walks only the difference. Either way it
     * becomes currentIterator, which makes any earlier iterator stale.
     */
    private WordIterator createIterator(boolean full) {
        awaitInitialized();
        WordIterator iterator;
        synchronized (this.lock) {
            if (full) {
                this.currentIterator = new CacheWordIterator(new ArrayList(0), this.fullWords);
            } else if (this.updatePending) {
                this.currentIterator = new CacheWordIterator(this.pendingWords, this.pendingModifiedWords);
            } else {
                this.currentIterator = new CacheWordIterator(this.acceptedWords, this.modifiedWords);
            }
            iterator = this.currentIterator;
        }
        return iterator;
    }

    private void awaitInitialized() {
        synchronized (this.initLock) {
            while (true) {
                if (this.initialized) {
                    break;
                } else if (this.initializing) {
                    try {
                        // Woken by notifyAll in initializeWords; an interrupt is ignored and the
                        // loop waits again.
                        this.initLock.wait();
                    } catch (InterruptedException e) {
                    }
                } else {
                    Logger.error(this, "Not initialized or initializing!");
                    break;
                }
            }
        }
    }

    /**
     * The file layout is a version int, the content key, a checksum int, then the word list, and
     * loadCache reads them in the same order. Returns false if a write throws; close errors are
     * ignored.
     */
    private boolean saveCache(CacheContents contents) {
        boolean success = false;
        Logger.info(this, "Writing to file " + this.fileName);
        ObjectOutputStream out = ContentManager.openOutputStream(this.fileManager, this.fileName);
        if (out != null) {
            try {
                out.writeInt(FILE_VERSION);
                out.writeUTF(contents.contentKey);
                out.writeInt(contents.checksum);
                WordAction.writeListTo(contents.words, out);
                new StringBuilder("Saved ").append(contents.words.size()).append(" items");
                success = true;
            } catch (IOException e) {
                Logger.error(this, "Error reading to file " + this.fileName, e);
            }
            try {
                out.close();
            } catch (IOException e2) {
            }
        }
        return success;
    }

    private CacheContents loadCache() {
        List<WordAction> loadedWords = null;
        String loadedKey = null;
        int loadedChecksum = 0;
        Logger.info(this, "Reading from file " + this.fileName);
        ObjectInputStream in = ContentManager.openInputStream(this.fileManager, this.fileName);
        if (in != null) {
            try {
                // A different version yields no words, so the method returns null and
                // initializeWords falls back to an empty accepted list.
                if (in.readInt() == FILE_VERSION) {
                    loadedKey = in.readUTF();
                    loadedChecksum = in.readInt();
                    loadedWords = WordAction.readListFrom(in);
                    new StringBuilder("Loaded ").append(loadedWords.size()).append(" items");
                }
            } catch (IOException ex) {
                Logger.error(this, "Error reading from file " + this.fileName, ex);
            }
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        if (loadedWords != null) {
            return new CacheContents(loadedWords, loadedChecksum, loadedKey);
        }
        return null;
    }

    /**
     * Returns the entries of baseList not matched in changes, followed by removals for the
     * unmatched changes; baseList itself when there are no changes.
     */
    static List<WordAction> applyChanges(List<WordAction> baseList, List<WordAction> changes) {
        // Matching uses WordAction.equals and consumes one change per match, so duplicates pair
        // off one by one. Example: base additions A, B, C with changes B, D give A, C plus a
        // removal action for D.
        if (!changes.isEmpty()) {
            List<WordAction> newList = new ArrayList();
            List<WordAction> leftoverChanges = new ArrayList(changes);
            for (WordAction baseChange : baseList) {
                if (leftoverChanges.contains(baseChange)) {
                    leftoverChanges.remove(baseChange);
                } else {
                    newList.add(baseChange);
                }
            }
            for (WordAction newWord : leftoverChanges) {
                newList.add(new WordAction(newWord.getWord(), false));
            }
            baseList = newList;
        }
        return baseList;
    }

    /**
     * Queued on the same executor as the commit tasks rather than applied at once; it then
     * recomputes the difference against the accepted words.
     */
    final void setFullWords(final List<WordAction> words) {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                synchronized (CachedWordList.this.lock) {
                    CachedWordList.this.fullWords = words;
                    CachedWordList.this.modifiedWords = CachedWordList.applyChanges(CachedWordList.this.fullWords, CachedWordList.this.acceptedWords);
                }
            }
        });
    }

    final void initializeWords(List<WordAction> words, String contentKey, boolean overwrite) {
        CacheContents contents;
        int checksum = 0;
        List<WordAction> newAcceptedWords = null;
        List<WordAction> newModifiedWords;
        this.contentKey = contentKey;
        // The cache is read only when neither overwrite nor ignoreCache is set, and it is used
        // only if its stored content key equals the one passed in.
        if (!overwrite) {
            if (!this.ignoreCache) {
                contents = loadCache();
                if (contents != null && contentKey.equals(contents.contentKey)) {
                    newAcceptedWords = contents.words;
                    checksum = contents.checksum;
                }
            }
        }
        if (newAcceptedWords == null) {
            // With no usable cache, the file is deleted, nothing counts as accepted, every word is
            // in the difference and the checksum stays zero.
            newAcceptedWords = new ArrayList(0);
            this.fileManager.delete(this.fileName);
            newModifiedWords = words;
        } else {
            newModifiedWords = applyChanges(words, newAcceptedWords);
        }
        synchronized (this.lock) {
            this.acceptedChecksum = checksum;
            this.acceptedWords = newAcceptedWords;
            this.fullWords = words;
            this.modifiedWords = newModifiedWords;
        }
        // Only the first call flips the flags and wakes waiters; later calls just replace the
        // lists.
        synchronized (this.initLock) {
            if (!this.initialized) {
                this.initializing = false;
                this.initialized = true;
                this.initLock.notifyAll();
            }
        }
    }

    /**
     * Returns false while an update is pending, and true when nothing is accepted yet but full
     * words exist. Otherwise it returns true when the difference outgrows the full list. With F
     * full words, A accepted words and m matches, the difference has (F - m) + (A - m) entries, so
     * it exceeds F when A > 2m; for F = 10, A = 6, m = 2 it has 12 entries and a full update is
     * required.
     */
    @Override
    public final boolean fullUpdateRequired() {
        awaitInitialized();
        synchronized (this.lock) {
            if (this.updatePending) {
                return false;
            } else if (this.acceptedWords.isEmpty() && !this.fullWords.isEmpty()) {
                return true;
            } else {
                return this.modifiedWords.size() > this.fullWords.size();
            }
        }
    }

    /**
     * Waits for initialization, then reads the checksum under the lock.
     */
    @Override
    public final int getAcceptedChecksum() {
        awaitInitialized();
        int i;
        synchronized (this.lock) {
            i = this.acceptedChecksum;
        }
        return i;
    }

    @Override
    public final WordIterator getFullIterator() {
        return createIterator(true);
    }

    @Override
    public final WordIterator getModifiedIterator() {
        return createIterator(false);
    }
}
