/*
 * Converts between chars and bytes of one charset, reporting malformed or unmappable input instead
 * of replacing it. Callers size the shared byte and char arrays with ensureCapacity or
 * getByteBuffer, then pass them to encode or decode, which run the whole input through the coder
 * in one call and return how much they wrote. Both arrays are reused and handed out directly, so a
 * value in them lasts only until the next conversion or growth.
 */
package com.ellefen.ddcloudutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Encodes and decodes text in the connection charset, with scratch buffers that the callers
 * reuse for every value.
 */
public class CharacterConverter {
    private final CharsetEncoder encoder;
    private final CharsetDecoder decoder;
    /**
     * Grown only when too small and never shrunk; growth replaces the array without copying, so
     * its old content is lost.
     */
    private byte[] bytes = new byte[256];
    private char[] chars = new char[256];

    public CharacterConverter(Charset charset) {
        encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
    }

    public int maxBytesPerChar() {
        return (int) Math.ceil(encoder.maxBytesPerChar());
    }

    /** Sizes both scratch buffers for len bytes or chars. */
    public void ensureCapacity(int len) {
        if (bytes.length < len) {
            bytes = new byte[len];
        }
        if (chars.length < len) {
            chars = new char[len];
        }
    }

    public byte[] getBuffer(int len) {
        return getByteBuffer(len);
    }

    public byte[] getByteBuffer(int len) {
        if (bytes.length < len) {
            bytes = new byte[len];
        }
        return bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public char[] getChars() {
        return chars;
    }

    public char[] getCharBuffer() {
        return chars;
    }

    /** Returns the number of bytes written to dst. */
    public int encode(char[] src, int off, int len, byte[] dst, int dstOff) throws ConversionException {
        ByteBuffer out = ByteBuffer.wrap(dst, dstOff, dst.length - dstOff);
        // Reset first so that state left by an earlier failed call cannot affect this value;
        // endOfInput true plus flush emits any output a stateful charset still holds.
        encoder.reset();
        check(encoder.encode(CharBuffer.wrap(src, off, len), out, true));
        check(encoder.flush(out));
        // The wrapped buffer's position starts at dstOff: with dstOff 10 and five bytes written it
        // is 15, giving 5.
        return out.position() - dstOff;
    }

    /** Returns the number of chars written to dst. */
    public int decode(byte[] src, int off, int len, char[] dst, int dstOff) throws ConversionException {
        CharBuffer out = CharBuffer.wrap(dst, dstOff, dst.length - dstOff);
        decoder.reset();
        check(decoder.decode(ByteBuffer.wrap(src, off, len), out, true));
        check(decoder.flush(out));
        return out.position() - dstOff;
    }

    private static void check(CoderResult result) throws ConversionException {
        if (result.isError() || result.isOverflow()) {
            try {
                result.throwException();
            } catch (CharacterCodingException e) {
                throw new ConversionException(e.toString());
            }
        }
    }
}
