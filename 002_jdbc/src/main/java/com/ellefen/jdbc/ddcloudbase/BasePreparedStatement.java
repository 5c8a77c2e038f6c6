/*
 * Implements JDBC PreparedStatement over a BaseImplStatement. The constructor counts the ? markers
 * in the SQL, sizes a ParameterDescriptor to that count and initializes the implementation with
 * the SQL. Setters store each value with its JDBC type code at a 1-based slot. A single execution
 * first requires every slot to be filled, then hands the descriptor itself to the implementation
 * as its only parameter set and runs through BaseStatement. addBatch queues copies instead, and
 * executeBatch hands over the whole queue and then empties it. Streams, LOBs and several other
 * setter kinds are rejected.
 */
package com.ellefen.jdbc.ddcloudbase;

import com.ellefen.ddcloudutil.ObjectList;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A JDBC PreparedStatement. The values set are kept in a ParameterDescriptor; addBatch keeps a copy
 * of it per row.
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement {
    /**
     * Error codes whose messages take the offending 1-based parameter index as argument {0}: one
     * for an index out of range, one for a slot still empty at execute or addBatch.
     */
    static final int PARAMETER_INDEX = 6007;
    static final int PARAMETER_NOT_SET = 6013;

    private final String sql;
    private final ParameterDescriptor parameters;
    /**
     * Rows queued by addBatch; emptied by clearBatch and after each executeBatch.
     */
    private final ObjectList batch = new ObjectList();

    public BasePreparedStatement(BaseConnection connection, BaseImplStatement impl, String sql, int resultSetType,
            int resultSetConcurrency) throws SQLException {
        super(connection, impl, resultSetType, resultSetConcurrency);
        this.sql = sql;
        // The descriptor's count is fixed here, and set checks every index against it, so SQL with
        // no markers accepts no setters at all.
        this.parameters = new ParameterDescriptor(countParameters(sql));
        impl.initialize(new StatementInfo(sql, Statement.NO_GENERATED_KEYS));
        // Only SQL with at least one marker is flagged to the implementation as parameterized.
        if (parameters.getCount() > 0) {
            impl.setParameterized();
        }
    }

    /** Counts the ? markers outside quoted text and comments. */
    static int countParameters(String sql) {
        // Quoted text and comments are skipped by moving i onto their last character, which the
        // loop's i++ then steps past. For SELECT * FROM t WHERE a = ? AND b = '?' -- ? the first ?
        // counts, but the quoted one and the one in the line comment do not, so the result is 1.
        // An unclosed quote or comment swallows the rest of the text.
        int count = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                i = end < 0 ? sql.length() : end;
            } else if (c == '-' && sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? sql.length() : end;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? sql.length() : end + 1;
            } else if (c == '?') {
                count++;
            }
        }
        return count;
    }

    /**
     * A null slot means no setter reached it, while setNull stores a value object, so an explicit
     * SQL NULL counts as set. The first gap is reported, e.g. index 2 when only 1 and 3 are set.
     */
    private void checkSet(ParameterDescriptor p) throws SQLException {
        for (int i = 1; i <= p.getCount(); i++) {
            if (p.getParameter(i) == null) {
                throw connection.exceptions.createWithArgs(PARAMETER_NOT_SET, new String[] {Integer.toString(i)});
            }
        }
    }

    /**
     * Old results are cleared before the parameter sets are replaced, and exactly one set is
     * passed for the run: the live descriptor rather than a copy.
     */
    private void runPrepared() throws SQLException {
        checkOpen();
        checkSet(parameters);
        clearResults();
        impl.parameterSets.clear();
        impl.parameterSets.add(parameters);
        run();
    }

    public ResultSet executeQuery() throws SQLException {
        runPrepared();
        return requireResultSet();
    }

    public int executeUpdate() throws SQLException {
        runPrepared();
        return requireUpdateCount();
    }

    public boolean execute() throws SQLException {
        runPrepared();
        // True when getResultSet yields a result set after the run.
        return getResultSet() != null;
    }

    public void addBatch() throws SQLException {
        checkOpen();
        checkSet(parameters);
        // A copy is queued so that setters for the next row go to the live descriptor and not to
        // this row.
        batch.add(parameters.copy());
    }

    public void clearBatch() throws SQLException {
        checkOpen();
        batch.clear();
    }

    /**
     * No completeness check runs here because addBatch checked each row. An empty queue reaches
     * the implementation as an empty list of parameter sets.
     */
    public int[] executeBatch() throws SQLException {
        checkOpen();
        clearResults();
        impl.parameterSets.clear();
        impl.parameterSets.addAll(batch);
        try {
            impl.executeBatch();
            return impl.getUpdateCounts();
        } finally {
            // The queue is emptied whether the batch succeeds or throws, so a failed batch must be
            // rebuilt with addBatch before retrying.
            batch.clear();
        }
    }

    public void clearParameters() throws SQLException {
        checkOpen();
        parameters.clearParameters();
    }

    /** Before execution the service describes the result columns. */
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Works before any execute, since the columns come from the implementation's describe call
        // rather than from a result.
        return new BasicResultSetMetaData(impl.describeColumns(null));
    }

    private void set(int index, Object value, int sqlType) throws SQLException {
        checkOpen();
        // Indexes are 1-based: with three markers only 1 to 3 pass, and 0 or 4 raise
        // PARAMETER_INDEX with that index.
        if (index < 1 || index > parameters.getCount()) {
            throw connection.exceptions.createWithArgs(PARAMETER_INDEX, new String[] {Integer.toString(index)});
        }
        // Primitives arrive boxed, and the value is kept with the JDBC type code the setter chose.
        parameters.setParameter(index, new ObjectValue(value, sqlType));
    }

    /**
     * A null value with a type still fills the slot, so checkSet accepts it.
     */
    public void setNull(int index, int sqlType) throws SQLException {
        set(index, null, sqlType);
    }

    public void setBoolean(int index, boolean x) throws SQLException {
        set(index, x, Types.BOOLEAN);
    }

    public void setByte(int index, byte x) throws SQLException {
        set(index, x, Types.TINYINT);
    }

    public void setShort(int index, short x) throws SQLException {
        set(index, x, Types.SMALLINT);
    }

    public void setInt(int index, int x) throws SQLException {
        set(index, x, Types.INTEGER);
    }

    public void setLong(int index, long x) throws SQLException {
        set(index, x, Types.BIGINT);
    }

    public void setFloat(int index, float x) throws SQLException {
        set(index, x, Types.REAL);
    }

    public void setDouble(int index, double x) throws SQLException {
        set(index, x, Types.DOUBLE);
    }

    public void setBigDecimal(int index, BigDecimal x) throws SQLException {
        set(index, x, Types.DECIMAL);
    }

    public void setString(int index, String x) throws SQLException {
        set(index, x, Types.VARCHAR);
    }

    public void setBytes(int index, byte[] x) throws SQLException {
        set(index, x, Types.VARBINARY);
    }

    public void setDate(int index, Date x) throws SQLException {
        set(index, x, Types.DATE);
    }

    public void setTime(int index, Time x) throws SQLException {
        set(index, x, Types.TIME);
    }

    public void setTimestamp(int index, Timestamp x) throws SQLException {
        set(index, x, Types.TIMESTAMP);
    }

    /** The time of day of x in the calendar's time zone is what the service receives. */
    public void setTimestamp(int index, Timestamp x, java.util.Calendar cal) throws SQLException {
        // Without a calendar, or for a null timestamp, the value is stored as given.
        if (x == null || cal == null) {
            setTimestamp(index, x);
        } else {
            // The instant is read as wall-clock time in the calendar's zone, and that local time
            // is rebuilt as a Timestamp in the default zone, keeping the nanoseconds. For 12:00
            // UTC and a calendar at UTC+2, the stored Timestamp reads 14:00.
            setTimestamp(index, Timestamp.valueOf(x.toInstant().atZone(cal.getTimeZone().toZoneId()).toLocalDateTime()));
        }
    }

    /**
     * The JDBC type comes from ObjectValue.typeOf applied to x. The overload below takes the
     * caller's type and stores x as given, without converting it.
     */
    public void setObject(int index, Object x) throws SQLException {
        set(index, x, ObjectValue.typeOf(x));
    }

    public void setObject(int index, Object x, int targetSqlType) throws SQLException {
        set(index, x, targetSqlType);
    }

    // JDBC methods this driver does not offer.

    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
        // From here to the end, every method only throws SQLFeatureNotSupportedException, before
        // any open or index check.
        throw new SQLFeatureNotSupportedException();
    }

    public void setArray(int arg0, java.sql.Array arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setAsciiStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setAsciiStream(int arg0, java.io.InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBinaryStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBinaryStream(int arg0, java.io.InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBlob(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBlob(int arg0, java.io.InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setBlob(int arg0, java.sql.Blob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setCharacterStream(int arg0, java.io.Reader arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setCharacterStream(int arg0, java.io.Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setClob(int arg0, java.io.Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setClob(int arg0, java.sql.Clob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setDate(int arg0, Date arg1, java.util.Calendar arg2) throws SQLException {
        // Unlike setTimestamp, date and time values with a calendar are rejected; the forms
        // without a calendar are supported.
        throw new SQLFeatureNotSupportedException();
    }

    public void setNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNCharacterStream(int arg0, java.io.Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNClob(int arg0, java.io.Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNClob(int arg0, java.sql.NClob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNString(int arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNull(int arg0, int arg1, String arg2) throws SQLException {
        // setNull with a type name is rejected; the two-argument form works.
        throw new SQLFeatureNotSupportedException();
    }

    public void setObject(int arg0, Object arg1, int arg2, int arg3) throws SQLException {
        // Of the setObject forms, only the one taking a fourth argument is rejected.
        throw new SQLFeatureNotSupportedException();
    }

    public void setRef(int arg0, java.sql.Ref arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setRowId(int arg0, java.sql.RowId arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setSQLXML(int arg0, java.sql.SQLXML arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setTime(int arg0, Time arg1, java.util.Calendar arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setURL(int arg0, java.net.URL arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setUnicodeStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
