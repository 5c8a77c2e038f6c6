/*
 * Turns a column or parameter value into whatever Java type a JDBC getter asks for. Each getter
 * first checks isNull and returns null, false or 0. Otherwise it calls the subclass's toObject
 * once and branches on the class of what comes back. Anything it cannot convert ends in failed,
 * which builds the conversion error through the BaseExceptions passed in. The narrower integer and
 * floating getters and the two stream getters reuse getLong, getDouble, getBytes and getString, so
 * they follow the same conversion rules.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A value of a column or parameter. Subclasses hold the value as read from the service and hand
 * it out as a Java object; every getter converts from that object as JDBC allows.
 */
public abstract class DataValue {
    /** Error code of a value that cannot be converted to the type asked for. */
    static final int CONVERSION_FAILED = 6008;

    protected final BaseConnection connection;
    protected final int typeCode;
    /** The JDBC type of a parameter value. */
    public int sqlType;
    /**
     * Every getter tests this before calling toObject.
     */
    protected boolean isNull;

    protected DataValue(BaseConnection connection, int typeCode) {
        this.connection = connection;
        this.typeCode = typeCode;
    }

    /** The value as a Java object of the class JDBC maps its type to; not called when null. */
    protected abstract Object toObject() throws SQLException;

    public boolean isNull() {
        return isNull;
    }

    /** Vendor type codes that stand for a standard JDBC type. */
    public static int mapSqlType(int sqlType) {
        // Code 2100 maps to Types.TIMESTAMP; every other code passes through unchanged.
        return sqlType == 2100 ? Types.TIMESTAMP : sqlType;
    }

    /** A copy that keeps this value when this object is reused for the next row. */
    public DataValue getValue() throws SQLException {
        // Converted once, so the copy holds the Java object rather than this value's raw form; a
        // null value gives an ObjectValue holding null.
        ObjectValue copy = new ObjectValue(isNull ? null : toObject(), sqlType);
        return copy;
    }

    public Object getObject(BaseExceptions ex) throws SQLException {
        return isNull ? null : toObject();
    }

    public String getString(int maxLength, BaseExceptions ex) throws SQLException {
        if (isNull) {
            return null;
        }
        Object o = toObject();
        String s;
        // BigDecimal uses toPlainString, so large or small scales never appear in exponent form.
        if (o instanceof BigDecimal) {
            s = ((BigDecimal) o).toPlainString();
        } else if (o instanceof byte[]) {
            StringBuilder sb = new StringBuilder();
            for (byte b : (byte[]) o) {
                // Each byte becomes two lowercase hex digits, high nibble first: 0x1F gives "1f",
                // and -1 gives "ff" because the mask drops the sign bits.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            s = sb.toString();
        } else {
            s = o.toString();
        }
        // A negative maxLength means no limit; otherwise the text is cut to maxLength characters.
        return maxLength >= 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    public boolean getBoolean(BaseExceptions ex) throws SQLException {
        if (isNull) {
            return false;
        }
        Object o = toObject();
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        // Any nonzero number is true, including 0.5.
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        if (o instanceof String) {
            String s = ((String) o).trim();
            // After trimming, only true and false in any case, 1 and 0 are accepted; "yes" or "2"
            // ends in a conversion error.
            if (s.equalsIgnoreCase("true") || s.equals("1")) {
                return true;
            }
            if (s.equalsIgnoreCase("false") || s.equals("0")) {
                return false;
            }
        }
        throw failed(ex, o, "BOOLEAN");
    }

    public byte getByte(BaseExceptions ex) throws SQLException {
        // Plain narrowing cast with no range check: a long of 300 becomes the byte 44.
        return (byte) getLong(ex);
    }

    public short getShort(BaseExceptions ex) throws SQLException {
        return (short) getLong(ex);
    }

    public int getInt(BaseExceptions ex) throws SQLException {
        return (int) getLong(ex);
    }

    public long getLong(BaseExceptions ex) throws SQLException {
        if (isNull) {
            return 0;
        }
        Object o = toObject();
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        }
        if (o instanceof String) {
            try {
                // Parsed as a decimal, so "12.9" is accepted and truncated to 12 because longValue
                // drops the fraction.
                return new BigDecimal(((String) o).trim()).longValue();
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw failed(ex, o, "BIGINT");
    }

    public float getFloat(BaseExceptions ex) throws SQLException {
        return (float) getDouble(ex);
    }

    public double getDouble(BaseExceptions ex) throws SQLException {
        if (isNull) {
            return 0;
        }
        Object o = toObject();
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        }
        if (o instanceof String) {
            try {
                // A parse failure falls through to failed rather than propagating
                // NumberFormatException.
                return Double.parseDouble(((String) o).trim());
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw failed(ex, o, "DOUBLE");
    }

    public BigDecimal getBigDecimal(BaseExceptions ex) throws SQLException {
        if (isNull) {
            return null;
        }
        Object o = toObject();
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        // Floating values go through valueOf(double), which uses the double's string form, so 0.1
        // stays 0.1 instead of its full binary expansion.
        if (o instanceof Double || o instanceof Float) {
            return BigDecimal.valueOf(((Number) o).doubleValue());
        }
        // Remaining Number types, such as Integer or Long, are converted through longValue.
        if (o instanceof Number) {
            return BigDecimal.valueOf(((Number) o).longValue());
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (o instanceof String) {
            try {
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw failed(ex, o, "DECIMAL");
    }

    public byte[] getBytes(int maxLength, BaseExceptions ex) throws SQLException {
        if (isNull) {
            return null;
        }
        Object o = toObject();
        byte[] b;
        if (o instanceof byte[]) {
            b = (byte[]) o;
        } else if (o instanceof String) {
            // Text becomes its UTF-8 bytes; other objects, numbers included, cannot be read as
            // bytes.
            b = ((String) o).getBytes(StandardCharsets.UTF_8);
        } else {
            throw failed(ex, o, "VARBINARY");
        }
        // Same limit rule as getString, but counted in bytes.
        if (maxLength >= 0 && b.length > maxLength) {
            b = java.util.Arrays.copyOf(b, maxLength);
        }
        return b;
    }

    public Date getDate(BaseExceptions ex) throws SQLException {
        if (isNull) {
            return null;
        }
        Object o = toObject();
        if (o instanceof Date) {
            return (Date) o;
        }
        if (o instanceof Timestamp) {
            // Only the date part in the default time zone is kept; the time of day is dropped.
            return Date.valueOf(((Timestamp) o).toLocalDateTime().toLocalDate());
        }
        if (o instanceof String) {
            try {
                // Strings must be in the yyyy-[m]m-[d]d form that Date.valueOf accepts.
                return Date.valueOf(((String) o).trim());
            } catch (IllegalArgumentException e) {
                // reported below
            }
        }
        throw failed(ex, o, "DATE");
    }

    public Time getTime(BaseExceptions ex) throws SQLException {
        if (isNull) {
            return null;
        }
        Object o = toObject();
        if (o instanceof Time) {
            return (Time) o;
        }
        if (o instanceof Timestamp) {
            // Keeps the time of day and drops the date and any fraction of a second.
            return Time.valueOf(((Timestamp) o).toLocalDateTime().toLocalTime());
        }
        if (o instanceof String) {
            try {
                return Time.valueOf(((String) o).trim());
            } catch (IllegalArgumentException e) {
                // reported below
            }
        }
        throw failed(ex, o, "TIME");
    }

    public DateTimeValue getTimestamp(BaseExceptions ex) throws SQLException {
        if (isNull) {
            return null;
        }
        Object o = toObject();
        // Timestamp is tested before java.util.Date because it is a subclass, and the general
        // branch would keep only milliseconds and lose the nanos.
        if (o instanceof Timestamp) {
            return new DateTimeValue((Timestamp) o, null);
        }
        // Also covers Date and Time values, since both extend java.util.Date.
        if (o instanceof java.util.Date) {
            return new DateTimeValue(new Timestamp(((java.util.Date) o).getTime()), null);
        }
        if (o instanceof String) {
            try {
                return new DateTimeValue(Timestamp.valueOf(((String) o).trim()), null);
            } catch (IllegalArgumentException e) {
                // reported below
            }
        }
        throw failed(ex, o, "TIMESTAMP");
    }

    public InputStream getBinaryStream(int maxLength, Object streamContext, BaseExceptions ex) throws SQLException {
        // Streams are built in memory over the whole converted value; streamContext is not used.
        byte[] b = getBytes(maxLength, ex);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public Reader getCharacterStream(int maxLength, Object streamContext, BaseExceptions ex) throws SQLException {
        String s = getString(maxLength, ex);
        return s == null ? null : new StringReader(s);
    }

    static SQLException failed(BaseExceptions ex, Object o, String type) {
        // The message arguments are the value's text and the target type name, and the SQL state
        // is passed explicitly.
        return ex.createWithState(CONVERSION_FAILED, new String[] {String.valueOf(o), type}, "22018");
    }
}
