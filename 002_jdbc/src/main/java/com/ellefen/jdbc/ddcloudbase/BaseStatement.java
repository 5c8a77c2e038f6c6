/*
 * Runs plain SQL text through the BaseImplStatement held in impl and turns its outcome into either
 * a BaseResultSet or an update count. Each execute method calls checkOpen, clearResults,
 * impl.initialize and run, in that order. resultSet and updateCount are the only result state, and
 * clearResults resets both. Row limits and timeouts live on impl rather than here, and
 * getMoreResults ends the result sequence after the first result.
 */
package com.ellefen.jdbc.ddcloudbase;

import com.ellefen.ddcloudutil.ObjectList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A JDBC Statement that runs its SQL through a BaseImplStatement. A result is either rows that
 * follow (state 2), rows the implementation holds (getResultRow), or an update count.
 */
public class BaseStatement extends BaseWrapper implements Statement {
    /**
     * Message codes passed to connection.exceptions.create: STATEMENT_CLOSED from checkOpen,
     * NO_RESULT_SET from executeQuery and RESULT_SET_RETURNED from executeUpdate.
     */
    static final int STATEMENT_CLOSED = 6002;
    static final int NO_RESULT_SET = 6009;
    static final int RESULT_SET_RETURNED = 6014;

    protected final BaseConnection connection;
    protected final BaseImplStatement impl;
    private final int resultSetType;
    private final int resultSetConcurrency;
    private BaseResultSet resultSet;
    /**
     * -1 means no update count; it is reset before each run and stays -1 whenever the result is a
     * row set.
     */
    private int updateCount = -1;
    /**
     * Only echoed back by getFetchSize; the value that takes effect reaches impl through
     * setAcceptSize.
     */
    private int fetchSize;
    private boolean closed;

    /**
     * Writes the cursor type, a new warning chain and an empty parameter list into impl, so a
     * second statement built on the same impl would replace them.
     */
    public BaseStatement(BaseConnection connection, BaseImplStatement impl, int resultSetType, int resultSetConcurrency) {
        this.connection = connection;
        this.impl = impl;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        impl.cursorType = resultSetType;
        impl.warnings = new BaseWarnings(connection.exceptions);
        impl.parameterSets = new ObjectList();
    }

    protected void checkOpen() throws SQLException {
        // A statement counts as closed once its connection is, even if close was never called on
        // it.
        if (closed || connection.isClosed()) {
            throw connection.exceptions.create(STATEMENT_CLOSED);
        }
    }

    /** Closes the result of the previous execution. */
    protected void clearResults() throws SQLException {
        // A live result set is closed through its own close; impl.clearResults is called directly
        // only when there is none.
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        } else {
            impl.clearResults();
        }
        updateCount = -1;
    }

    /** Runs the implementation and takes its result. */
    protected void run() throws SQLException {
        impl.execute();
        int state = impl.getResultState();
        // State 2, or a row the implementation already holds, both mean the execution produced
        // rows; anything else is read as an update count.
        if (state == 2 || impl.getResultRow() != null) {
            BaseResultSetMetaData rows = impl.createResultSetMetaData();
            // When impl has column metadata it is used for the columns, otherwise the created
            // metadata fills both roles; impl.maxRows is passed by value at this point, so a later
            // setMaxRows does not change this argument.
            BaseResultSetMetaData columns = impl.getResultSetMetaData();
            resultSet = new BaseResultSet(this, rows, columns != null ? columns : rows, impl.maxRows, connection.exceptions);
        } else {
            updateCount = impl.getUpdateCount();
        }
    }

    private void runDirect(String sql) throws SQLException {
        checkOpen();
        // Clearing comes before initialize, so the earlier result is closed before impl is set up
        // for the new SQL.
        clearResults();
        impl.initialize(new StatementInfo(sql, Statement.NO_GENERATED_KEYS));
        run();
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        runDirect(sql);
        // SQL that yields only an update count still runs to completion before this throws
        // NO_RESULT_SET.
        return requireResultSet();
    }

    public int executeUpdate(String sql) throws SQLException {
        runDirect(sql);
        return requireUpdateCount();
    }

    public boolean execute(String sql) throws SQLException {
        runDirect(sql);
        // True only when run built a result set; an update count, even -1, gives false.
        return resultSet != null;
    }

    protected ResultSet requireResultSet() throws SQLException {
        if (resultSet == null) {
            throw connection.exceptions.create(NO_RESULT_SET);
        }
        return resultSet;
    }

    protected int requireUpdateCount() throws SQLException {
        // The unwanted rows are closed before the exception, so they do not remain the statement's
        // current result.
        if (resultSet != null) {
            clearResults();
            throw connection.exceptions.create(RESULT_SET_RETURNED);
        }
        // A count of -1 from impl is returned as 0; zero and positive counts pass through
        // unchanged.
        return Math.max(updateCount, 0);
    }

    public ResultSet getResultSet() throws SQLException {
        checkOpen();
        return resultSet;
    }

    public int getUpdateCount() throws SQLException {
        checkOpen();
        // Callers that loop until this is -1 stop at once while a result set is current.
        return resultSet != null ? -1 : updateCount;
    }

    public boolean getMoreResults() throws SQLException {
        checkOpen();
        // Each execution has a single result: the current one is closed and false is returned,
        // after which getResultSet gives null and getUpdateCount gives -1.
        clearResults();
        return false;
    }

    public void close() throws SQLException {
        if (!closed) {
            try {
                // With the connection already closed, the result is not cleared. closed is set in
                // finally, so a failing clearResults still leaves the statement closed and a
                // second close does nothing.
                if (!connection.isClosed()) {
                    clearResults();
                }
            } finally {
                closed = true;
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public Connection getConnection() throws SQLException {
        checkOpen();
        return connection;
    }

    public int getMaxRows() throws SQLException {
        checkOpen();
        return impl.maxRows;
    }

    public void setMaxRows(int max) throws SQLException {
        checkOpen();
        impl.maxRows = max;
    }

    public int getQueryTimeout() throws SQLException {
        checkOpen();
        return impl.queryTimeout;
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        checkOpen();
        impl.queryTimeout = seconds;
    }

    public int getFetchSize() throws SQLException {
        checkOpen();
        return fetchSize;
    }

    /** The number of rows the caller wants per round trip; passed to the implementation. */
    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        // No range check: zero or a negative number is stored and forwarded to setAcceptSize as
        // given.
        fetchSize = rows;
        impl.setAcceptSize(rows);
    }

    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return impl.warnings.get();
    }

    public void clearWarnings() throws SQLException {
        checkOpen();
        impl.warnings.clear();
    }

    /**
     * This and getResultSetConcurrency skip checkOpen and still answer after close.
     */
    public int getResultSetType() throws SQLException {
        return resultSetType;
    }

    public int getResultSetConcurrency() throws SQLException {
        return resultSetConcurrency;
    }

    // JDBC methods this driver does not offer.

    public void addBatch(String arg0) throws SQLException {
        // Each method from here on throws SQLFeatureNotSupportedException unconditionally, so
        // batches, generated keys, cancel and cursor names cannot be used through this class.
        throw new SQLFeatureNotSupportedException();
    }

    public void cancel() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void clearBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void closeOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean execute(String arg0, int[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean execute(String arg0, String[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean execute(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int[] executeBatch() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int executeUpdate(String arg0, int[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int executeUpdate(String arg0, String[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int executeUpdate(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getFetchDirection() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxFieldSize() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean getMoreResults(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getResultSetHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean isCloseOnCompletion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean isPoolable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setCursorName(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setEscapeProcessing(boolean arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setFetchDirection(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setMaxFieldSize(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setPoolable(boolean arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
