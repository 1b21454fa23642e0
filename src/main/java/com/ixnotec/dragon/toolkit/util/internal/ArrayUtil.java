package com.ixnotec.dragon.toolkit.util.internal;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * @return A copy of the samples from index from (inclusive) to index to (exclusive).
     */
    public static short[] copyRange(short[] samples, int from, int to) {
        return Arrays.copyOfRange(samples, from, to);
    }
}
