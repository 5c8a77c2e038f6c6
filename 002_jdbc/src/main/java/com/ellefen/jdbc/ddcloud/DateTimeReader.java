/*
 * Reads one DATETIME value from the reply stream into the inherited data buffer and decodes it
 * only when a DateTimeValue is requested, so readFrom must run first to fill the data, dataLength
 * and isNull fields that decodeDate and the base class rely on.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseTimestampData;
import com.ellefen.jdbc.ddcloudbase.DateTimeValue;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Reads data originating from a DATETIME column.
 */
public class DateTimeReader extends BaseTimestampData implements ValueVisitor {
    /**
     * Full payload: two year bytes, five one-byte fields (month through second), then four
     * nanosecond bytes.
     */
    static final int WIRE_LENGTH = 11;

    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int nanos;
    
    public DateTimeReader(BaseConnection connection, int role) {
        super(connection, 151, role, WIRE_LENGTH);
    }

    public void readFrom(CloudExecutor in) throws SQLException {
        MessageReader reader = in.reader;
        try {
            byte length = reader.readByte();
            if (length < 0) {
                // Length -3 returns without touching isNull or data, so the previous value stays
                // in place; any other negative value except -1 means an error record follows,
                // which is read and thrown.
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
        decodeDate();
        return new DateTimeValue(year, month, day, hour, minute, second, nanos, calendar);
    }

    
    final void decodeDate() {
        // The year is big-endian and unsigned, so bytes 0x01, 0x02 give 256 + 2 = 258.
        year = ((0xff & data[0]) << 8) + ((0xff & data[1]) << 0);
        month = data[2] - 1; // Calendar.month is 0 based
        day = data[3];
        hour = data[4];
        minute = data[5];
        second = data[6];
        // Nanos are read only for exactly 11 bytes; a 7-byte payload, or any other length, leaves
        // nanos at 0.
        if (dataLength == WIRE_LENGTH) {
            nanos = ((0xff & data[7]) << 24) + ((0xff & data[8]) << 16)
                    + ((0xff & data[9]) << 8) + ((0xff & data[10]) << 0);
        } else {
            nanos = 0;
        }
    }
}
