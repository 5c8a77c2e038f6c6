package com.ellefen.cloud.message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes the primitives of a service message in the encoding MessageReader reads.
 */
public abstract class MessageWriter {
    public static final int NULL = -1;
    public static final int UNCHANGED = -3;

    final Charset charset;
    DataOutputStream out;

    MessageWriter(Charset charset) {
        this.charset = charset;
    }

    void setStream(OutputStream stream) {
        this.out = new DataOutputStream(stream);
    }

    public void writeByte(int v) throws IOException {
        out.writeByte(v);
    }

    public void writeShort(int v) throws IOException {
        out.writeShort(v);
    }

    public void writeInt(int v) throws IOException {
        out.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        out.writeLong(v);
    }

    public void writeFloat(float v) throws IOException {
        out.writeFloat(v);
    }

    public void writeDouble(double v) throws IOException {
        out.writeDouble(v);
    }

    public void writeString(String s) throws IOException {
        if (s == null) {
            out.writeInt(NULL);
            return;
        }
        byte[] bytes = s.getBytes(charset);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** A status byte that is the value itself (booleans) or announces the value that follows. */
    public void writeFlag(int flag) throws IOException {
        out.writeByte(flag);
    }

    /** Null of a fixed-width value. */
    public void writeNull() throws IOException {
        out.writeByte(NULL);
    }

    /** A fixed-width value equal to the one of the previous row. */
    public void writeUnchanged() throws IOException {
        out.writeByte(UNCHANGED);
    }

    /** Null of a variable-length value. */
    public void writeNullData() throws IOException {
        out.writeInt(NULL);
    }

    /** A variable-length value equal to the one of the previous row. */
    public void writeUnchangedString() throws IOException {
        out.writeInt(UNCHANGED);
    }

    public void writeLength(int len) throws IOException {
        out.writeInt(len);
    }

    /** The total length of a value sent through uploads. */
    public void writeLength(long len) throws IOException {
        out.writeLong(len);
    }

    public void writeBytes(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    /** Bytes written since the message was started. */
    public int size() {
        return out.size();
    }
}
