/*
 * Reads one TIMESTAMP value from the reply stream and, on demand, decodes its eight-byte
 * millisecond count and four-byte nanosecond field into a Timestamp wrapped in a DateTimeValue.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseTimestampData;
import com.ellefen.jdbc.ddcloudbase.DateTimeValue;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Reads data originating from a TIMESTAMP column.
 */
public class TimestampReader extends BaseTimestampData implements ValueVisitor {
    /**
     * Eight bytes of milliseconds plus four of nanoseconds; shorter payloads decode with nanos 0.
     */
    static final int WIRE_LENGTH = 12;
    
    private long millis;
    private int nanos;
    
    public TimestampReader(BaseConnection connection, int role) {
        super(connection, 152, role, WIRE_LENGTH);
    }

    public void readFrom(CloudExecutor in) throws SQLException {
        MessageReader reader = in.reader;
        try {
            byte length = reader.readByte();
            if (length < 0) {
                // Length -3 leaves the previous value in place, and other negatives except -1 read
                // and throw an error record.
                if (length == -3) {
                    return;
                } else if (length != -1) {
                    ErrorMessage er = new ErrorMessage(5);
                    er.read(reader);
                    throw ((DDCloudImplConnection) connection.implConnection).createException(er);
                }
                isNull = true;
            } else {
                isNull = false;
                reader.read(data, 0, length);
                dataLength = length;
            }
        } catch (IOException ex) {
            throw connection.getExceptions().create(ex);
        }
    }

    public void skipFrom(CloudExecutor in) throws SQLException {
        readFrom(in);
    }

    @Override
    protected DateTimeValue getDateTime(Calendar calendar) throws SQLException {
        decodeTimestamp();
        Timestamp stamp = new Timestamp(millis);
        // setNanos replaces the fractional second taken from millis with the decoded nanosecond
        // value.
        stamp.setNanos(nanos);
        return new DateTimeValue(stamp, calendar);
    }

    
    final void decodeTimestamp() {
        // Big-endian signed 64-bit value: byte 0 keeps its sign, and the low four bytes are
        // combined as an int and masked with 0xFFFFFFFFL so a high bit there does not sign-extend;
        // bytes 4 to 7 of 0x80 00 00 00 add 2147483648, not -2147483648.
        millis = (((long)data[0] << 56) +
                 ((long)(data[1] & 255) << 48) +
                 ((long)(data[2] & 255) << 40) +
                 ((long)(data[3] & 255) << 32) +
                 ((long)((data[4] << 24) +
                         ((data[5] & 255) << 16) +
                         ((data[6] & 255) <<  8) +
                         ((data[7] & 255) <<  0)) & 0xFFFFFFFFL));
        if (dataLength >= WIRE_LENGTH) {
            nanos = (data[8] << 24) +
                    ((data[ 9] & 255) << 16) +
                    ((data[10] & 255) <<  8) +
                    ((data[11] & 255) <<  0);
        } else {
            nanos = 0;
        }
    }
}
