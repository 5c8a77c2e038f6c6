package com.ellefen.jdbc.ddcloudbase;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * A date column value kept in its wire form in bytes; subclasses decode it in a calendar (the
 * default time zone when null).
 */
public abstract class BaseDateValue extends DataValue {
    protected final byte[] bytes;
    protected int length;

    protected BaseDateValue(BaseConnection connection, int typeCode, int maxLength) {
        super(connection, typeCode);
        bytes = new byte[maxLength];
    }

    protected abstract DateTimeValue getTimestamp(Calendar calendar);

    protected abstract Date getDate(Calendar calendar);

    @Override
    protected Object toObject() {
        return getDate((Calendar) null);
    }

    @Override
    public DateTimeValue getTimestamp(BaseExceptions ex) throws SQLException {
        return isNull ? null : getTimestamp((Calendar) null);
    }
}
