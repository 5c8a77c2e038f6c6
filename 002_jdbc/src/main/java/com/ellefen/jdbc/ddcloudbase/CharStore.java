/*
 * Buffers characters in a growable array and tracks the highest position written as the length.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Character value of any length, written at absolute positions.
 */
public class CharStore {
    private final BaseExceptions exceptions;
    private char[] chars;
    private int length;

    public CharStore(int capacity, BaseExceptions exceptions) {
        this.chars = new char[capacity];
        this.exceptions = exceptions;
    }

    public void clear() {
        length = 0;
    }

    public void write(long pos, char[] c, int off, int len) throws SQLException {
        long end = pos + len;
        if (end > Integer.MAX_VALUE - 8) {
            throw exceptions.create(18001);
        }
        if (end > chars.length) {
            // Grows to at least end, or to double the current size when that is larger, with the
            // same cap as above; capacity 10 and a write ending at 13 give 20.
            chars = Arrays.copyOf(chars, (int) Math.max(end, Math.min(Integer.MAX_VALUE - 8, 2L * chars.length)));
        }
        System.arraycopy(c, off, chars, (int) pos, len);
        // Writing below the current length overwrites in place and leaves length unchanged.
        length = Math.max(length, (int) end);
    }

    public long length() {
        return length;
    }

    @Override
    public String toString() {
        return new String(chars, 0, length);
    }
}
