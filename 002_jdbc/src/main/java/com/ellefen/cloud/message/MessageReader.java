package com.ellefen.cloud.message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the primitives of a service message. Numbers are big-endian; a string is an int byte
 * count (-1 for null) followed by the bytes in the message charset; a length is an int whose
 * negative values are markers (-1 null, -2 error, -3 unchanged, -4 chunked or uploaded).
 */
public abstract class MessageReader {
    final Charset charset;
    DataInputStream in;

    MessageReader(Charset charset) {
        this.charset = charset;
    }

    void setStream(InputStream stream) {
        this.in = new DataInputStream(stream);
    }

    /** Signed byte, as status and length bytes of fixed-width values are read. */
    public byte readByte() throws IOException {
        return in.readByte();
    }

    /** Record codes run from 0 to 255. */
    public int readUnsignedByte() throws IOException {
        return in.readUnsignedByte();
    }

    public short readShort() throws IOException {
        return in.readShort();
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public long readLong() throws IOException {
        return in.readLong();
    }

    public float readFloat() throws IOException {
        return in.readFloat();
    }

    public double readDouble() throws IOException {
        return in.readDouble();
    }

    public boolean readBoolean() throws IOException {
        return in.readByte() != 0;
    }

    public int readLength() throws IOException {
        return in.readInt();
    }

    public long readLongLength() throws IOException {
        return in.readLong();
    }

    public String readString() throws IOException {
        int len = in.readInt();
        if (len < 0) {
            return null;
        }
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes, charset);
    }

    /** Reads exactly len bytes. */
    public void read(byte[] b, int off, int len) throws IOException {
        in.readFully(b, off, len);
    }

    /**
     * A record that sits inside a value (a continuation or an error) opens with its record code;
     * this consumes that code so that the record body can be read.
     */
    public void nextSection() throws IOException {
        in.readUnsignedByte();
    }
}
