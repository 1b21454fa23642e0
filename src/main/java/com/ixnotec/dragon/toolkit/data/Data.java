package com.ixnotec.dragon.toolkit.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree of values: a {@link Dictionary} maps keys to values, a {@link Sequence} lists values, in
 * insertion order. Values are strings or other Data.
 */
public abstract class Data {

    Data() {
    }

    /**
     * Keys mapped to values; putting a key again replaces its value.
     */
    public static class Dictionary extends Data {
        private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

        public void put(String key, String value) {
            entries.put(key, value);
        }

        public void put(String key, Data value) {
            entries.put(key, value);
        }

        @Override
        public String toString() {
            return entries.toString();
        }
    }

    /**
     * A list of values.
     */
    public static class Sequence extends Data {
        private final List<Object> items = new ArrayList<Object>();

        public void add(String value) {
            items.add(value);
        }

        @Override
        public String toString() {
            return items.toString();
        }
    }
}
