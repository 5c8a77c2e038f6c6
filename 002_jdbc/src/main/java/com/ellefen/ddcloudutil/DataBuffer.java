package com.ellefen.ddcloudutil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A growable byte buffer that holds either the request being written or the reply just read.
 */
public class DataBuffer {
    private byte[] bytes;
    private int size;

    public DataBuffer(int capacity) {
        bytes = new byte[capacity];
    }

    /** Empties the buffer and returns a stream that appends to it. */
    public Output getOutput() {
        size = 0;
        return new Output();
    }

    /** A stream over the bytes the buffer holds now. */
    public InputStream getInput() {
        return new ByteArrayInputStream(bytes, 0, size);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int size() {
        return size;
    }

    public void ensureCapacity(int capacity) {
        if (capacity > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(capacity, bytes.length * 2));
        }
    }

    /** Replaces the content with everything the stream delivers. */
    public void fill(InputStream in) throws IOException {
        size = 0;
        int n;
        while (true) {
            if (size == bytes.length) {
                ensureCapacity(size + 1);
            }
            n = in.read(bytes, size, bytes.length - size);
            if (n < 0) {
                break;
            }
            size += n;
        }
    }

    public class Output extends OutputStream {
        @Override
        public void write(int b) {
            ensureCapacity(size + 1);
            bytes[size++] = (byte) b;
        }

        @Override
        public void write(byte[] b, int off, int len) {
            ensureCapacity(size + len);
            System.arraycopy(b, off, bytes, size, len);
            size += len;
        }

        public DataBuffer getBuffer() {
            return DataBuffer.this;
        }
    }
}
