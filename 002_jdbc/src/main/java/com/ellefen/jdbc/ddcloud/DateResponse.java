/*
 * Reads a length-prefixed date into the base class's byte array. On request it unpacks year, month
 * and day to build either a java.sql.Date or a DateTimeValue. Both getters call parseFields first,
 * so readFrom must have filled the bytes beforehand. The unpacked fields are overwritten on each
 * call.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseDateValue;
import com.ellefen.jdbc.ddcloudbase.DateTimeValue;

import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateResponse extends BaseDateValue implements ValueVisitor {
    private int year;
    private int month;
    private int day;
    /**
     * Created lazily and reused whenever getDate is called without a calendar.
     */
    private GregorianCalendar calendar;

    DateResponse(final BaseConnection conn) {
        super(conn, 153, FIELD_LENGTH);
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
            if (len > super.bytes.length) {
                throw new IOException("Invalid field length: " + len);
            }
            isNull = false;
            reader.read(super.bytes, 0, len);
            super.length = len;
        } catch (IOException ex) {
            throw connection.getExceptions().create(ex);
        }
    }
    
    @Override
    public void skipFrom(final CloudExecutor stmt) throws SQLException {
        readFrom(stmt);
    }

    @Override
    protected DateTimeValue getTimestamp(final Calendar defCal) {
        parseFields();
        // All time-of-day fields are zero, and defCal is passed on as given, even when it is null.
        return new DateTimeValue(year, month, day, 0, 0, 0, 0, defCal);
    }

    @Override
    protected Date getDate(Calendar defCal) {
        parseFields();
        // Without a caller calendar the cached one is used. A calendar passed in is cleared and
        // overwritten by this call.
        if (defCal == null) {
            if (calendar == null) {
                calendar = new GregorianCalendar();
            }
            defCal = calendar;
        }
        // clear() drops every field, including time of day, so the Date is midnight of that day in
        // the calendar's time zone. The set calls use Calendar.YEAR, MONTH and DAY_OF_MONTH.
        defCal.clear();
        defCal.set(1, year);
        defCal.set(2, month);
        defCal.set(5, day);
        return new Date(defCal.getTimeInMillis());
    }

    // two-byte big-endian year, one-based month, day
    final void parseFields() {
        // The year is big-endian, so bytes 0x01 0x00 give 256. The month byte is lowered by one to
        // match Calendar's zero-based months, so a byte of 1 becomes 0.
        year = ((super.bytes[0] & 0xFF) << 8) + (super.bytes[1] & 0xFF);
        month = super.bytes[2] - 1;
        day = super.bytes[3];
    }

    /**
     * Passed to the base constructor as the field length. It can be used there before this line
     * because it is a compile-time constant.
     */
    private static final int FIELD_LENGTH = 4;
}
