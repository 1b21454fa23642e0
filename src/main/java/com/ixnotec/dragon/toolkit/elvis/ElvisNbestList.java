package com.ixnotec.dragon.toolkit.elvis;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The phrases a recognition may have heard, best first.
 */
public final class ElvisNbestList extends AbstractList<ElvisNbestList.Entry> {

    /**
     * One phrase of the grammar with the recognizer's confidence in it (0 to 100). Its string form
     * is the phrase.
     */
    public static final class Entry {
        private final String text;
        private final int confidence;

        public Entry(String text, int confidence) {
            this.text = text;
            this.confidence = confidence;
        }

        public int getConfidence() {
            return confidence;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final List<Entry> entries;

    /**
     * @param entries The entries, best first.
     */
    public ElvisNbestList(List<Entry> entries) {
        this.entries = new ArrayList<Entry>(entries);
    }

    @Override
    public Entry get(int index) {
        return entries.get(index);
    }

    @Override
    public int size() {
        return entries.size();
    }
}
