/*
 * Presents rows pulled one at a time from a BaseResultSetMetaData cursor as a JDBC ResultSet that
 * only moves forward and cannot be updated. Two metadata objects are held: rows drives next, value
 * reads and close, while metaData answers the column count, label search and getMetaData. Each
 * typed getter by index goes through value, which checks that the set is open, sits on a row and
 * was given an in-range column, records the null flag, and leaves conversion to DataValue. Getters
 * by label first resolve the index with findColumn. A maxRows above zero stops next after that
 * many rows, close releases rows once, and scrolling, updating and several getter forms throw
 * SQLFeatureNotSupportedException.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A forward-only, read-only ResultSet whose rows come from the metadata object a statement
 * attached to its executor.
 */
public class BaseResultSet extends BaseWrapper implements ResultSet {
    /**
     * Error codes passed to exceptions.create or createWithArgs: checkOpen uses RESULT_SET_CLOSED,
     * value uses NO_CURRENT_ROW and COLUMN_INDEX with the bad index as its argument, and
     * findColumn uses COLUMN_NAME with the label that was not found.
     */
    static final int RESULT_SET_CLOSED = 6003;
    static final int COLUMN_INDEX = 6004;
    static final int COLUMN_NAME = 6005;
    static final int NO_CURRENT_ROW = 6006;

    /**
     * Held only to be returned by getStatement.
     */
    private final Statement statement;
    /**
     * Cursor over the data: next advances it, value reads from its current row and close releases
     * it.
     */
    private final BaseResultSetMetaData rows;
    /**
     * Column description used for the range check in value, the label search in findColumn and as
     * the getMetaData result; this class never advances or closes it.
     */
    private final BaseResultSetMetaData metaData;
    /**
     * Row cap applied in next; zero or a negative value means there is no cap.
     */
    private final int maxRows;
    private final BaseExceptions exceptions;
    /**
     * Number of rows next has reached, starting at zero; it only grows, since the cursor cannot
     * move back.
     */
    private int rowNumber;
    /**
     * True only while the last next call landed on a row; value refuses to read when it is false,
     * and getRow then reports 0.
     */
    private boolean onRow;
    /**
     * Set once by close and never cleared; checkOpen turns it into RESULT_SET_CLOSED.
     */
    private boolean closed;
    /**
     * Null flag of the most recent value read, kept until the next read so wasNull can report it;
     * it is false before any read.
     */
    private boolean wasNull;

    public BaseResultSet(Statement statement, BaseResultSetMetaData rows, BaseResultSetMetaData metaData, int maxRows,
            BaseExceptions exceptions) {
        // Stores the arguments without checks; the cursor starts before the first row, with
        // rowNumber 0 and onRow false.
        this.statement = statement;
        this.rows = rows;
        this.metaData = metaData;
        this.maxRows = maxRows;
        this.exceptions = exceptions;
    }

    /**
     * Guard called first by every method that reads state or data, so a closed set fails with
     * RESULT_SET_CLOSED before any other check and before any call reaches rows.
     */
    private void checkOpen() throws SQLException {
        if (closed) {
            throw exceptions.create(RESULT_SET_CLOSED);
        }
    }

    public boolean next() throws SQLException {
        checkOpen();
        // Once maxRows rows have been delivered, later calls return false without asking rows, so
        // the cursor underneath is not moved past the cap. With maxRows 2, the third call sees
        // rowNumber 2 >= 2 and returns false even if more rows exist.
        if (maxRows > 0 && rowNumber >= maxRows) {
            onRow = false;
            return false;
        }
        // rows.nextRow decides whether another row exists; the counter grows only on success, so
        // calls after the end leave rowNumber at the count of rows seen.
        onRow = rows.nextRow();
        if (onRow) {
            rowNumber++;
        }
        return onRow;
    }

    /**
     * Shared entry for every typed getter by index. The checks run in a fixed order: closed, then
     * no current row, then a column outside 1..getColumnCount of metaData, so a read before the
     * first next on an open set reports NO_CURRENT_ROW even for a bad index.
     */
    private DataValue value(int column) throws SQLException {
        checkOpen();
        if (!onRow) {
            throw exceptions.create(NO_CURRENT_ROW);
        }
        // With three columns, both 0 and 4 fail here with COLUMN_INDEX carrying the index as text.
        if (column < 1 || column > metaData.getColumnCount()) {
            throw exceptions.createWithArgs(COLUMN_INDEX, new String[] {Integer.toString(column)});
        }
        // wasNull is set from the raw value before the caller converts it, so the flag is updated
        // even when the conversion that follows throws.
        DataValue v = rows.getValue(column);
        wasNull = v.isNull();
        return v;
    }

    /**
     * Linear, case-insensitive search over the metaData labels from column 1 upward; with
     * duplicate labels the lowest index wins. With labels ID and Name, findColumn("name") returns
     * 2. A null label throws NullPointerException from equalsIgnoreCase, while a null column label
     * never matches.
     */
    public int findColumn(String label) throws SQLException {
        checkOpen();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (label.equalsIgnoreCase(metaData.getColumnLabel(i))) {
                return i;
            }
        }
        // Reached only when no label matched, which includes a result with zero columns.
        throw exceptions.createWithArgs(COLUMN_NAME, new String[] {label});
    }

    /**
     * Reports the flag stored by the last getter call, not a property of the current row; a getter
     * that failed its checks before reading leaves the earlier flag in place.
     */
    public boolean wasNull() throws SQLException {
        checkOpen();
        return wasNull;
    }

    /**
     * Closing twice does nothing the second time, so rows.close runs at most once; metaData is not
     * closed here.
     */
    public void close() throws SQLException {
        if (!closed) {
            closed = true;
            // The flag is set before rows.close, so if that call throws, the set still counts as
            // closed and later calls will not retry it.
            rows.close();
        }
    }

    /**
     * Has no checkOpen, so it still answers after close.
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Returns the held metaData object itself, so its column answers match what findColumn and
     * value check against.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return metaData;
    }

    /**
     * Has no checkOpen, so the statement is still returned after close.
     */
    public Statement getStatement() throws SQLException {
        return statement;
    }

    /**
     * Gives the 1-based number of the current row, or 0 before the first row or once next has
     * returned false. With three rows it is 3 after the third next; after a fourth next returns
     * false it is 0, although rowNumber stays 3.
     */
    public int getRow() throws SQLException {
        checkOpen();
        return onRow ? rowNumber : 0;
    }

    /**
     * Fixed answers with no checkOpen, so this one and the next two still answer after close; they
     * agree with the scrolling and update methods below being rejected.
     */
    public int getType() throws SQLException {
        return TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() throws SQLException {
        return CONCUR_READ_ONLY;
    }

    public int getFetchDirection() throws SQLException {
        return FETCH_FORWARD;
    }

    /**
     * No warnings are ever collected, but the call still fails on a closed set.
     */
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return null;
    }

    /**
     * Does nothing beyond the closed check.
     */
    public void clearWarnings() throws SQLException {
        checkOpen();
    }

    /**
     * Conversion to each Java type is done by DataValue, which receives exceptions so its failures
     * come from the same error source; value has already checked position and index.
     */
    public String getString(int column) throws SQLException {
        return value(column).getString(-1, exceptions);
    }

    public boolean getBoolean(int column) throws SQLException {
        return value(column).getBoolean(exceptions);
    }

    public byte getByte(int column) throws SQLException {
        return value(column).getByte(exceptions);
    }

    public short getShort(int column) throws SQLException {
        return value(column).getShort(exceptions);
    }

    public int getInt(int column) throws SQLException {
        return value(column).getInt(exceptions);
    }

    public long getLong(int column) throws SQLException {
        return value(column).getLong(exceptions);
    }

    public float getFloat(int column) throws SQLException {
        return value(column).getFloat(exceptions);
    }

    public double getDouble(int column) throws SQLException {
        return value(column).getDouble(exceptions);
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        return value(column).getBigDecimal(exceptions);
    }

    public byte[] getBytes(int column) throws SQLException {
        return value(column).getBytes(-1, exceptions);
    }

    public Date getDate(int column) throws SQLException {
        return value(column).getDate(exceptions);
    }

    public Time getTime(int column) throws SQLException {
        return value(column).getTime(exceptions);
    }

    public Timestamp getTimestamp(int column) throws SQLException {
        // DataValue hands back a DateTimeValue wrapper; a null wrapper becomes a null Timestamp
        // instead of being unwrapped.
        DateTimeValue v = value(column).getTimestamp(exceptions);
        return v == null ? null : v.getTimestamp();
    }

    /**
     * The Java type of the result is chosen by DataValue, not by this class.
     */
    public Object getObject(int column) throws SQLException {
        return value(column).getObject(exceptions);
    }

    /**
     * Both stream getters pass through value like the others, so the same position, index and
     * null-flag rules apply before DataValue builds the stream.
     */
    public InputStream getBinaryStream(int column) throws SQLException {
        return value(column).getBinaryStream(-1, null, exceptions);
    }

    public Reader getCharacterStream(int column) throws SQLException {
        return value(column).getCharacterStream(-1, null, exceptions);
    }

    /**
     * Every getter by label resolves the column with findColumn and then calls the getter by
     * index, so checkOpen runs twice. An unknown label fails with COLUMN_NAME even when there is
     * no current row, since the label search comes before the row check.
     */
    public String getString(String label) throws SQLException {
        return getString(findColumn(label));
    }

    public boolean getBoolean(String label) throws SQLException {
        return getBoolean(findColumn(label));
    }

    public byte getByte(String label) throws SQLException {
        return getByte(findColumn(label));
    }

    public short getShort(String label) throws SQLException {
        return getShort(findColumn(label));
    }

    public int getInt(String label) throws SQLException {
        return getInt(findColumn(label));
    }

    public long getLong(String label) throws SQLException {
        return getLong(findColumn(label));
    }

    public float getFloat(String label) throws SQLException {
        return getFloat(findColumn(label));
    }

    public double getDouble(String label) throws SQLException {
        return getDouble(findColumn(label));
    }

    public BigDecimal getBigDecimal(String label) throws SQLException {
        return getBigDecimal(findColumn(label));
    }

    public byte[] getBytes(String label) throws SQLException {
        return getBytes(findColumn(label));
    }

    public Date getDate(String label) throws SQLException {
        return getDate(findColumn(label));
    }

    public Time getTime(String label) throws SQLException {
        return getTime(findColumn(label));
    }

    public Timestamp getTimestamp(String label) throws SQLException {
        // Like the index version, yields null when DataValue returns no DateTimeValue.
        return getTimestamp(findColumn(label));
    }

    public Object getObject(String label) throws SQLException {
        return getObject(findColumn(label));
    }

    public InputStream getBinaryStream(String label) throws SQLException {
        return getBinaryStream(findColumn(label));
    }

    public Reader getCharacterStream(String label) throws SQLException {
        return getCharacterStream(findColumn(label));
    }

    // JDBC methods this driver does not offer.

    public boolean absolute(int arg0) throws SQLException {
        // Any move other than next is rejected, whatever the state, even on a closed set.
        throw new SQLFeatureNotSupportedException();
    }

    public void afterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void beforeFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void cancelRowUpdates() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void deleteRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean first() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.Array getArray(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.Array getArray(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public InputStream getAsciiStream(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public InputStream getAsciiStream(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The scale-taking getBigDecimal overloads are rejected; the one-argument getBigDecimal above
     * is the form that converts values.
     */
    public BigDecimal getBigDecimal(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.Blob getBlob(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.Blob getBlob(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.Clob getClob(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.Clob getClob(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getCursorName() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Getters that take a Calendar are rejected for dates, times and timestamps alike; only the
     * plain versions above convert values.
     */
    public Date getDate(String arg0, java.util.Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Date getDate(int arg0, java.util.Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Fetch size can be neither read nor set, unlike fetch direction, which has a fixed getter
     * above.
     */
    public int getFetchSize() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Reader getNCharacterStream(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Reader getNCharacterStream(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.NClob getNClob(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.NClob getNClob(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getNString(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getNString(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The typed and map-based getObject forms are rejected; only the plain getObject delegates to
     * DataValue.
     */
    public <T> T getObject(String arg0, Class<T> arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Object getObject(String arg0, java.util.Map<String, Class<?>> arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public <T> T getObject(int arg0, Class<T> arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Object getObject(int arg0, java.util.Map<String, Class<?>> arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.Ref getRef(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.Ref getRef(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.RowId getRowId(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.RowId getRowId(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.SQLXML getSQLXML(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.SQLXML getSQLXML(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Time getTime(String arg0, java.util.Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Time getTime(int arg0, java.util.Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Timestamp getTimestamp(String arg0, java.util.Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Timestamp getTimestamp(int arg0, java.util.Calendar arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.net.URL getURL(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.net.URL getURL(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public InputStream getUnicodeStream(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public InputStream getUnicodeStream(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Insert-row work is rejected, along with moveToInsertRow below.
     */
    public void insertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Position queries are rejected too; getRow is the only position report, and it returns 0 when
     * off a row.
     */
    public boolean isAfterLast() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean isBeforeFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean isFirst() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean isLast() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean last() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void moveToCurrentRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void moveToInsertRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean previous() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void refreshRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean relative(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean rowDeleted() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean rowInserted() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean rowUpdated() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Rejected even when the requested direction is FETCH_FORWARD, the value getFetchDirection
     * reports.
     */
    public void setFetchDirection(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setFetchSize(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Every update method throws, in line with the CONCUR_READ_ONLY that getConcurrency reports;
     * no change is held or sent.
     */
    public void updateArray(String arg0, java.sql.Array arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateArray(int arg0, java.sql.Array arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateAsciiStream(String arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateAsciiStream(String arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateAsciiStream(String arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateAsciiStream(int arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBigDecimal(String arg0, BigDecimal arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBigDecimal(int arg0, BigDecimal arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBinaryStream(String arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBinaryStream(String arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBinaryStream(String arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBinaryStream(int arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBlob(String arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBlob(String arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBlob(String arg0, java.sql.Blob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBlob(int arg0, InputStream arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBlob(int arg0, InputStream arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBlob(int arg0, java.sql.Blob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBoolean(String arg0, boolean arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBoolean(int arg0, boolean arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateByte(String arg0, byte arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateByte(int arg0, byte arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBytes(String arg0, byte[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateBytes(int arg0, byte[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateCharacterStream(String arg0, Reader arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateCharacterStream(String arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateCharacterStream(int arg0, Reader arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateCharacterStream(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateClob(String arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateClob(String arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateClob(String arg0, java.sql.Clob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateClob(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateClob(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateClob(int arg0, java.sql.Clob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateDate(String arg0, Date arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateDate(int arg0, Date arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateDouble(String arg0, double arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateDouble(int arg0, double arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateFloat(String arg0, float arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateFloat(int arg0, float arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateInt(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateInt(int arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateLong(String arg0, long arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateLong(int arg0, long arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateNCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateNCharacterStream(String arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateNCharacterStream(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateNClob(String arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateNClob(String arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateNClob(String arg0, java.sql.NClob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateNClob(int arg0, Reader arg1, long arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateNClob(int arg0, Reader arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateNClob(int arg0, java.sql.NClob arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateNString(String arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateNString(int arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateNull(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateNull(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateObject(String arg0, Object arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateObject(String arg0, Object arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateObject(int arg0, Object arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateObject(int arg0, Object arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateRef(String arg0, java.sql.Ref arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateRef(int arg0, java.sql.Ref arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Row-level writes are rejected as well, so nothing set by the column updates could be written
     * anyway.
     */
    public void updateRow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateRowId(String arg0, java.sql.RowId arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateRowId(int arg0, java.sql.RowId arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateSQLXML(String arg0, java.sql.SQLXML arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateSQLXML(int arg0, java.sql.SQLXML arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateShort(String arg0, short arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateShort(int arg0, short arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateString(String arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateString(int arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateTime(String arg0, Time arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateTime(int arg0, Time arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void updateTimestamp(String arg0, Timestamp arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Like every update method, it throws without checking the closed flag or its arguments.
     */
    public void updateTimestamp(int arg0, Timestamp arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
