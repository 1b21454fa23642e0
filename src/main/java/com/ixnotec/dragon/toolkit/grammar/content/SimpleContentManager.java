package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;

import com.ixnotec.dragon.toolkit.file.FileManager;
import com.ixnotec.dragon.toolkit.grammar.Word;
import com.ixnotec.dragon.toolkit.grammar.WordAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * A {@link ContentManager} that reads from fixed list of words.
 * </p>
 *
 */
public class SimpleContentManager extends ContentManager {

    /**
     * Iterates a copy, so words added or cleared on the caller's thread do not disturb a rebuild
     * running on another queue. The size comes from the list at snapshot time; remove only affects
     * the copy.
     */
    private static final class SnapshotIterator implements ContentManager.PlatformFullIterator {

        private final Iterator<WordAction> iterator;
        private final int size;

        SnapshotIterator(final List<WordAction> words) {
            iterator = new ArrayList<WordAction>(words).iterator();
            size = words.size();
        }

        @Override
        public final int getSize() {
            return size;
        }

        @Override
        public final boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public final WordAction next() {
            return iterator.next();
        }

        @Override
        public final void remove() {
            iterator.remove();
        }
    }

    private final ArrayList<WordAction> words;
    private boolean watching;
    private boolean pendingUpdate;

    /**
     * Create a new SimpleContentManager with a fixed list of words.
     * 
     * @param fileName the name of a file for caching loaded data. When loading data, the ContentManager will first attempt to
     *            load from the file, if the file exists.
     * @param fileManager the FileManager containing the data file
     * @param normalForm true if the content is to be rebuilt instead of loaded from the data file
     * @param buildBecomesIdentity true if the ContentManager is not to rebuild its content when the words change
     * @param context the Android context
     * @param words Array of {@link Word}s
     */
    public SimpleContentManager(final String fileName, final FileManager fileManager, final boolean normalForm,
            final boolean buildBecomesIdentity, final Context context, final Word... words) {
        // buildBecomesIdentity is passed as persistent. When it is true, onContentUpdate ignores
        // changes, so added words only appear through forceRefresh or a later load.
        super(fileName, fileManager, buildBecomesIdentity, context);
        this.words = new ArrayList<WordAction>(words.length);
        for (final Word word : words) {
            this.words.add(new WordAction(word, true));
        }
        // Must come after words is filled, because initialize queues a load that takes a snapshot
        // of words. normalForm is passed as forceBuild.
        initialize(normalForm);
    }

    /**
     * While not watching (after release), a change is remembered and replayed when watching starts
     * again.
     */
    private void refreshContent() {
        if (watching) {
            pendingUpdate = false;
            onContentUpdate();
        } else {
            pendingUpdate = true;
        }
    }

    /**
     * Adds list of words to the existing ContentManager
     * 
     * @param additionalWords Collection of Words to add
     */
    public void addContent(final Collection<? extends Word> additionalWords) {
        // Grows the backing array once instead of once per added word.
        words.ensureCapacity(words.size() + additionalWords.size());
        for (final Word word : additionalWords) {
            words.add(new WordAction(word, true));
        }
        refreshContent();
    }

    /**
     * Adds list of words to the existing ContentManager
     * 
     * @param additionalWords Array of Words to add
     */
    public void addContent(final Word... additionalWords) {
        words.ensureCapacity(words.size() + additionalWords.length);
        for (final Word word : additionalWords) {
            words.add(new WordAction(word, true));
        }
        refreshContent();
    }

    /**
     * Removes all words in the existing ContentManager
     */
    public void clearContent() {
        words.clear();
        refreshContent();
    }

    @Override
    protected PlatformFullIterator getPlatformFullIterator() {
        return new SnapshotIterator(words);
    }

    @Override
    protected void stopWatchingForContentUpdates(final Context context) {
        watching = false;
    }

    @Override
    protected void watchForContentUpdates(final Context context) {
        // Flushes a change made while unwatched. This runs from initialize, so an update made
        // before that point is not lost.
        watching = true;
        if (pendingUpdate) {
            refreshContent();
        }
    }
}
