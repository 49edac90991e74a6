/*
 * Holds one shared Random for long values and converts signed bytes to unsigned ints.
 */
package com.garvelin.android.utils;

import java.util.Random;

public class RandomUtils {

    private static Random RANDOM;

    static {
        RANDOM = new Random();
    }

    public static int toUnsignedInt(byte x) {
        // Masking keeps the low eight bits, so byte -1 gives 255.
        return ((int) x) & 0xff;
    }

    public static long nextRandomLong() {
        return RANDOM.nextLong();
    }
}
