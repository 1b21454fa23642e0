package com.ixnotec.dragon.toolkit.grammar;

import java.util.Iterator;

/**
 * A list of words that can be attached to a word slot and that changes over time. A recognizer
 * compiles either the whole list or only the changes since the last accepted compile, then accepts
 * or discards those changes through the iterator it used.
 */
public abstract class WordList {

    /**
     * Iterates over the word actions of a list.
     */
    public interface WordIterator extends Iterator<WordAction> {
        @Override
        WordAction next();

        /**
         * The words iterated were compiled: they become the list's accepted state.
         */
        void acceptChanges();

        /**
         * The words iterated were not compiled: the accepted state stays as it was.
         */
        void discardChanges();
    }

    /**
     * @return True if the list must be compiled in full rather than from its changes.
     */
    public abstract boolean fullUpdateRequired();

    /**
     * @return An iterator adding every word of the list.
     */
    public abstract WordIterator getFullIterator();

    /**
     * @return An iterator over the additions and removals since the last accepted changes.
     */
    public abstract WordIterator getModifiedIterator();
}
