package com.goterl.lazycode.lazysodium.utils;

import com.sun.jna.NativeLong;

/**
 * Helpers for checking lengths and bounds.
 */
public class BaseChecker {

    /**
     * Checks whether a and b are equal.
     * @param a The actual length.
     * @param b The expected length.
     * @return true if a equals b.
     */
    public static boolean correctLen(long a, long b) {
        return a == b;
    }

    /**
     * Checks that a parameter is between given constraints.
     * @param a The parameter.
     * @param min The minimum.
     * @param max The maximum.
     * @return true if a is between min and max.
     */
    public static boolean isBetween(long a, long min, long max) {
        // Both bounds are inclusive, so a value equal to min or max passes.
        return min <= a && a <= max;
    }

    /**
     * Checks that a parameter is between given constraints.
     * @param a The parameter.
     * @param min The minimum.
     * @param max The maximum.
     * @return true if a is between min and max.
     */
    public static boolean isBetween(NativeLong a, NativeLong min, NativeLong max) {
        // Compares as plain longs; a null argument throws NullPointerException.
        long aLong = a.longValue();
        return min.longValue() <= aLong && aLong <= max.longValue();
    }
}
