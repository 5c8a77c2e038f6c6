package com.ellefen.jdbc.ddcloudbase;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * A value held as a Java object: a parameter set by the application, or the copy of a column
 * value that a row buffer keeps.
 */
public class ObjectValue extends DataValue {
    private final Object value;

    public ObjectValue(Object value, int sqlType) {
        super(null, 0);
        this.value = value;
        this.sqlType = sqlType;
        this.isNull = value == null;
    }

    public ObjectValue(Object value, BaseExceptions messages) {
        this(value, typeOf(value));
    }

    @Override
    protected Object toObject() {
        return value;
    }

    @Override
    public DataValue getValue() {
        return this;
    }

    /** The JDBC type of a Java object, as setObject maps it. */
    public static int typeOf(Object o) {
        if (o instanceof String) return Types.VARCHAR;
        if (o instanceof Integer) return Types.INTEGER;
        if (o instanceof Long) return Types.BIGINT;
        if (o instanceof Short) return Types.SMALLINT;
        if (o instanceof Byte) return Types.TINYINT;
        if (o instanceof Boolean) return Types.BOOLEAN;
        if (o instanceof Float) return Types.REAL;
        if (o instanceof Double) return Types.DOUBLE;
        if (o instanceof BigDecimal) return Types.DECIMAL;
        if (o instanceof java.sql.Date) return Types.DATE;
        if (o instanceof java.sql.Time) return Types.TIME;
        if (o instanceof java.util.Date) return Types.TIMESTAMP;
        if (o instanceof byte[]) return Types.VARBINARY;
        return o == null ? Types.NULL : Types.OTHER;
    }
}
