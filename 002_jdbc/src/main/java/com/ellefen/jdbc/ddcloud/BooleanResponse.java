/*
 * Decodes a boolean column value from a statement's message reader. A single signed byte carries
 * both the marker and the value, so a non-null boolean takes up exactly one byte.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseBooleanValue;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;

import java.io.IOException;
import java.sql.SQLException;

public class BooleanResponse extends BaseBooleanValue implements ValueVisitor {
    public BooleanResponse(final BaseConnection conn) {
        super(conn, 55);
    }

    @Override
    public void readFrom(final CloudExecutor stmt) throws SQLException {
        final MessageReader reader = stmt.reader;
        try {
            final byte val = reader.readByte();
            // Only the sign picks the path. -3 returns and leaves isNull and value as they were.
            // -1 marks null. Any other negative byte is followed by an error message, which is
            // read and thrown as an SQLException through the connection.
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
            // Any non-negative byte other than zero counts as true. For example, 1 or 7 give true
            // and 0 gives false.
            value = (val != 0);
        }
        catch (IOException ex) {
            throw connection.getExceptions().create(ex);
        }
    }
    
    @Override
    public void skipFrom(final CloudExecutor stmt) throws SQLException {
        // Skipping still reads and stores the value, so the reader stays aligned and server errors
        // are still thrown.
        readFrom(stmt);
    }
}
