/*
 * Reads a length-prefixed decimal whose first byte is the scale and whose remaining bytes are the
 * unscaled value. It converts the value to BigDecimal on request, using a scratch array per length
 * that is kept for reuse.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseBigDecimalValue;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseDecimalValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

public class DecimalResponse extends BaseDecimalValue implements ValueVisitor {

    DecimalResponse(final BaseConnection conn, final int precStart, final int precDelta, final int scale) {
        super(conn,155, precStart, precDelta, scale);
    }

    @Override
    public void readFrom(final CloudExecutor stmt) throws SQLException {
        final MessageReader reader = stmt.reader;
        try {
            final byte len = reader.readByte();
            // -3 keeps the previous bytes and -1 marks null. Any other negative length precedes an
            // error message that is read and thrown.
            if (len < 0) {
                if (len == -3) {
                    return;
                }
                else if (len == -1) {
                    isNull = true;
                    return;
                }
                else {
                    final ErrorMessage resp = new ErrorMessage(5);
                    resp.read(reader);
                    throw ((DDCloudImplConnection)connection.implConnection).createException(resp);
                }
            }
            // A length above the array size raises an IOException, which the catch wraps in an
            // SQLException.
            if (len > this.bytes.length) {
                throw new IOException("Invalid field length: " + len);
            }
            isNull = false;
            reader.read(this.bytes, 0, (int)len);
            this.length = (int)len;
        }
        catch (IOException ex) {
            throw connection.getExceptions().create(ex);
        }
    }
    
    @Override
    public void skipFrom(final CloudExecutor stmt) throws SQLException {
        readFrom(stmt);
    }

    // first byte is the scale, the rest is the unscaled value
    @Override
    protected BigDecimal getBigDecimal() throws SQLException {
        // The scale byte is signed, so negative scales can occur.
        final int scale = this.bytes[0];
        final int ulen = this.length - 1;
        // BigInteger(byte[]) reads the whole array as big-endian two's complement, which is why a
        // buffer of exactly ulen bytes is used. For example, bytes 2, 0x04, 0xD2 with length 3
        // give scale 2 and unscaled 1234, which is 12.34.
        final byte[] ubuf = getCacheBuffer(ulen);
        System.arraycopy(this.bytes, 1, ubuf, 0, ulen);
        final BigInteger unscaled = new BigInteger(ubuf);
        return new BigDecimal(unscaled, scale);
    }

    /**
     * Returns a buffer of exactly len bytes, creating it on first use and storing it at index len
     * - 1. len must be from 1 to BUFFER_COUNT. The array is shared, so its contents last only
     * until the next call with the same length.
     */
    private final byte[] getCacheBuffer(final int len) {
        if (buffers == null) {
            buffers = new byte[BUFFER_COUNT][];
        }
        byte[] buffer = buffers[len - 1];
        if (buffer == null) {
            buffer = new byte[len];
            buffers[len - 1] = buffer;
        }
        return buffer;
    }

    static final int MAX_PRECISION = 32;
    static final int MAX_LENGTH = 17;
    static final int BUFFER_COUNT = 17;

    /**
     * Scratch arrays indexed by length minus one, allocated lazily by getCacheBuffer.
     */
    byte[][] buffers;

}
