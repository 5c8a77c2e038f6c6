package com.ellefen.ddcloudutil;

import java.util.Arrays;

/**
 * Binary value of any length, written at absolute positions and kept in blocks so that a long
 * value is never copied as it grows.
 */
public class ByteStore {
    private final int blockSize;
    private byte[][] blocks = new byte[4][];
    private long length;

    public ByteStore(int blockSize) {
        this.blockSize = blockSize;
    }

    /** Empties the store, keeping at most keepBlocks blocks allocated for the next value. */
    public void reset(int keepBlocks) {
        for (int i = keepBlocks; i < blocks.length; i++) {
            blocks[i] = null;
        }
        length = 0;
    }

    public void write(long pos, byte[] b, int off, int len) {
        while (len > 0) {
            int block = (int) (pos / blockSize);
            int inBlock = (int) (pos % blockSize);
            if (block >= blocks.length) {
                blocks = Arrays.copyOf(blocks, Math.max(block + 1, blocks.length * 2));
            }
            if (blocks[block] == null) {
                blocks[block] = new byte[blockSize];
            }
            int n = Math.min(len, blockSize - inBlock);
            System.arraycopy(b, off, blocks[block], inBlock, n);
            pos += n;
            off += n;
            len -= n;
            length = Math.max(length, pos);
        }
    }

    public long length() {
        return length;
    }

    /** The whole value as one array. */
    public byte[] toByteArray() {
        byte[] result = new byte[(int) length];
        for (int pos = 0; pos < result.length; pos += blockSize) {
            System.arraycopy(blocks[pos / blockSize], 0, result, pos, Math.min(blockSize, result.length - pos));
        }
        return result;
    }
}
