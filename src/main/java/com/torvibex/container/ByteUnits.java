package com.torvibex.container;

/**
 * Binary byte units.
 */
public class ByteUnits {
    /**
     * Each unit is 1024 times the one before, so a gigabyte is 1073741824 bytes.
     */
    public static final long kilobyte = 1024L;
    public static final long megabyte = 1024L * kilobyte;
    public static final long gigabyte = 1024L * megabyte;
}
