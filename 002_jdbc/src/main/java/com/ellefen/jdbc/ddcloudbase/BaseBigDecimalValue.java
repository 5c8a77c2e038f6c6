package com.ellefen.jdbc.ddcloudbase;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * A decimal column value kept in its wire form in bytes; subclasses decode it.
 */
public abstract class BaseBigDecimalValue extends DataValue {
    public final byte[] bytes;
    public int length;

    protected BaseBigDecimalValue(BaseConnection connection, int typeCode, int bufferLength) {
        super(connection, typeCode);
        bytes = new byte[bufferLength];
    }

    protected abstract BigDecimal getBigDecimal() throws SQLException;

    @Override
    protected Object toObject() throws SQLException {
        return getBigDecimal();
    }
}
