/*
 * Reads a length-prefixed binary value into the fixed byte array set up by the base class. It
 * records in length how many leading bytes are valid.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseBinaryValue;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;

import java.io.IOException;
import java.sql.SQLException;

public class BytesResponse extends BaseBinaryValue implements ValueVisitor {
    BytesResponse(final BaseConnection conn, final int fieldLength) {
        super(conn, 156, fieldLength);
    }
    
    @Override
    public void readFrom(final CloudExecutor stmt) throws SQLException {
        final MessageReader reader = stmt.reader;
        try {
            final int len = reader.readLength();
            // Negative lengths are markers. -3 keeps the previous state and -1 marks null. Any
            // other negative value comes before an error message, which is thrown.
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
            // The array size comes from fieldLength at construction. A longer value raises an
            // IOException, which the catch below turns into an SQLException.
            if (len > bytes.length) {
                throw new IOException("Invalid field length: " + len);
            }
            isNull = false;
            reader.read(bytes, 0, len);
            // Bytes past length still hold data from earlier rows, so readers of the array must
            // stop at length.
            length = len;
        } catch (IOException ex) {
            throw connection.getExceptions().create(ex);
        }
    }

    @Override
    public void skipFrom(final CloudExecutor stmt) throws SQLException {
        readFrom(stmt);
    }
}
