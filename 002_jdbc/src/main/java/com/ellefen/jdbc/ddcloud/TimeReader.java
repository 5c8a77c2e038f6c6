/*
 * Reads one TIME value of three bytes (hour, minute, second) from the reply stream and decodes it
 * on each getDateTime or getTime call, both of which depend on the data filled by readFrom.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseTimeData;
import com.ellefen.jdbc.ddcloudbase.DateTimeValue;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Reads data originating from a TIME column.
 */
public class TimeReader extends BaseTimeData implements ValueVisitor {
    private static final int WIRE_LENGTH = 3;

    private int hour;
    private int minute;
    private int second;
    private GregorianCalendar calendar;
    
    TimeReader(BaseConnection connection) {
        super(connection, 154, 0, WIRE_LENGTH, false);
    }
    
    public void readFrom(CloudExecutor in) throws SQLException {
        MessageReader reader = in.reader;
        try {
            byte length = reader.readByte();
            if (length < 0) {
                // Length -3 returns with isNull and data unchanged; any negative other than -1 is
                // an error record that is read and thrown.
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
    protected DateTimeValue getDateTime(Calendar calendar) {
        decodeTime();
        // The date part is fixed at January 1, 1970, with zero nanoseconds.
        return new DateTimeValue(1970, Calendar.JANUARY, 1, hour, minute, second, 0, calendar);
    }

    @Override
    protected Time getTime(Calendar cal) {
        decodeTime();

        // Without a calendar from the caller, one GregorianCalendar is created lazily and reused
        // by later calls.
        if (cal == null) {
            if (calendar == null)
                calendar = new GregorianCalendar();
            cal = calendar;
        }

        // Clearing first resets every field, including the date, so only the decoded time is set;
        // a calendar passed by the caller is changed by this call.
        cal.clear();
        cal.set(Calendar.HOUR, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);

        return new Time(cal.getTimeInMillis());
    }

    final void decodeTime() {
        hour = data[0];
        minute = data[1];
        second = data[2];
    }
}
