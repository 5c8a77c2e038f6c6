/*
 * Holds a time column's raw bytes in data for subclasses to decode, and routes the object getter
 * and the timestamp getter to the two abstract decoders.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

/**
 * A time column value kept in its wire form in data; subclasses decode it.
 */
public abstract class BaseTimeData extends DataValue {
    protected final byte[] data;
    protected int dataLength;
    protected final int scale;
    protected final boolean withTimeZone;

    protected BaseTimeData(BaseConnection connection, int typeCode, int scale, int maxLength, boolean withTimeZone) {
        super(connection, typeCode);
        this.scale = scale;
        this.withTimeZone = withTimeZone;
        // Sized once to maxLength; dataLength records how much of it is in use.
        data = new byte[maxLength];
    }

    protected abstract DateTimeValue getDateTime(Calendar calendar) throws SQLException;

    protected abstract Time getTime(Calendar calendar);

    @Override
    protected Object toObject() {
        // The cast selects getTime(Calendar) over the inherited getTime(BaseExceptions), which a
        // bare null would make ambiguous.
        return getTime((Calendar) null);
    }

    @Override
    public DateTimeValue getTimestamp(BaseExceptions ex) throws SQLException {
        return isNull ? null : getDateTime(null);
    }
}
