/*
 * Decodes a single-byte column value. A signed marker byte comes first, and when the marker is not
 * negative a second byte holds the actual value.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseByteValue;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;

import java.io.IOException;
import java.sql.SQLException;

public class ByteResponse extends BaseByteValue implements ValueVisitor {
    ByteResponse(final BaseConnection conn) {
        super(conn, 59);
    }

    @Override
    public void readFrom(final CloudExecutor stmt) throws SQLException {
        final MessageReader reader = stmt.reader;
        try {
            final byte val = reader.readByte();
            // -3 returns with the previous state untouched, and -1 marks null. Other negative
            // markers are followed by an error message that is read and thrown.
            if (val < 0) {
                if (val == -3) {
                    return;
               }
                else if (val == -1) {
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
            // Only the marker's sign is used, so markers 0 and 1 both lead here. The stored value
            // is the next byte.
            value = reader.readByte();
        } catch (IOException ex) {
            throw connection.getExceptions().create(ex);
        }
    }
    
    @Override
    public void skipFrom(final CloudExecutor stmt) throws SQLException {
        // Delegates to readFrom, so both bytes are consumed and stored even when the caller only
        // skips.
        readFrom(stmt);
    }
}
