/*
 * Decodes a double column value. A signed marker byte comes first, and when it is not negative the
 * reader's readDouble supplies the value.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseDoubleValue;

import java.io.IOException;
import java.sql.SQLException;

public class DoubleResponse extends BaseDoubleValue implements ValueVisitor {
    public DoubleResponse(final BaseConnection conn) {
        super(conn, 54);
    }
    
    @Override
    public void readFrom(final CloudExecutor stmt) throws SQLException {
        final MessageReader reader = stmt.reader;
        try {
            final byte len = reader.readByte();
            // -3 keeps the previous value and -1 marks null. Any other negative marker precedes an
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
            isNull = false;
            // Only the marker's sign matters; its size is not used before the double is read.
            value = reader.readDouble();
        }
        catch (IOException ex) {
            throw connection.getExceptions().create(ex);
        }
    }

    @Override
    public void skipFrom(final CloudExecutor stmt) throws SQLException {
        // Delegates to readFrom, so the value is consumed and stored and server errors still
        // throw.
        readFrom(stmt);
    }
}
