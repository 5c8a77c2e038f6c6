package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * A timestamp column value kept in its wire form in data; subclasses decode it.
 */
public abstract class BaseTimestampData extends DataValue {
    protected final byte[] data;
    protected int dataLength;
    /** Fractional second digits of the column. */
    protected final int scale;

    protected BaseTimestampData(BaseConnection connection, int typeCode, int scale, int maxLength) {
        super(connection, typeCode);
        this.scale = scale;
        data = new byte[maxLength];
    }

    protected abstract DateTimeValue getDateTime(Calendar calendar) throws SQLException;

    @Override
    protected Object toObject() throws SQLException {
        return getDateTime(null).getTimestamp();
    }

    @Override
    public DateTimeValue getTimestamp(BaseExceptions ex) throws SQLException {
        return isNull ? null : getDateTime(null);
    }
}
