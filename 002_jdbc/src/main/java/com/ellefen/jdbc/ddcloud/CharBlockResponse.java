/*
 * Reads a length-prefixed byte sequence and decodes it with a character converter into the base
 * class's char array. It keeps the decoded char count in length.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.ddcloudutil.ConversionException;
import com.ellefen.ddcloudutil.CharacterConverter;
import com.ellefen.jdbc.ddcloudbase.BaseCharValue;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;

import java.io.IOException;
import java.sql.SQLException;

public class CharBlockResponse extends BaseCharValue implements ValueVisitor {
    /**
     * Supplies the scratch byte buffer for the raw input and converts those bytes into chars.
     */
    final CharacterConverter decoder;
    
    protected CharBlockResponse(final BaseConnection conn, final int size, final CharacterConverter decoder) {
        super(conn, 51, size);
        this.decoder = decoder;
    }

    @Override
    public void readFrom(final CloudExecutor stmt) throws SQLException {
        final MessageReader reader = stmt.reader;
        try {
            final int len = reader.readLength();
            // -3 returns with the previous value untouched and -1 marks null. Any other negative
            // length precedes an error message that is read and thrown.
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
            isNull = false;
            // The converter's buffer is asked for at least len bytes, and the raw bytes live there
            // only until they are decoded.
            final byte[] bbuf = this.decoder.getByteBuffer(len);
            reader.read(bbuf, 0, len);
            // length is the number of chars written by decode, which can differ from len when
            // several bytes form one char.
            length = this.decoder.decode(bbuf, 0, len, chars, 0);
        } catch (IOException ex) {
            throw connection.getExceptions().create(ex);
        } catch (ConversionException cex) {
            // Decoding failures are wrapped in an SQLException the same way as I/O failures.
            throw connection.getExceptions().create(cex);
        }
    }

    @Override
    public void skipFrom(final CloudExecutor stmt) throws SQLException {
        readFrom(stmt);
    }
}
