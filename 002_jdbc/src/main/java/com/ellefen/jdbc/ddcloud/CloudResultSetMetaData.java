/*
 * Serves one executor's result to a BaseResultSet, choosing on each call between the rows the
 * executor buffered and the rows it still reads from the reply stream.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.jdbc.ddcloudbase.BaseResultSetMetaData;
import com.ellefen.jdbc.ddcloudbase.ColumnMetadata;
import com.ellefen.jdbc.ddcloudbase.DataValue;

import java.sql.SQLException;

/**
 * The columns and rows of the result an executor holds: rows it buffered (reply 51), or rows
 * still on the reply stream (reply 10), fetched one by one.
 */
class CloudResultSetMetaData extends BaseResultSetMetaData {
    final DDCloudImplConnection connection;
    CloudExecutor cloudStatement;
    private int rowIndex = -1;
    private boolean done;

    CloudResultSetMetaData(DDCloudImplConnection connection) {
        this.connection = connection;
    }

    private boolean buffered() {
        return cloudStatement.rowBuffer != null;
    }

    @Override
    protected ColumnMetadata column(int column) {
        // Both lookups are 1-based: the buffered row set takes the column number, the columns
        // array takes column - 1.
        return buffered() ? cloudStatement.rowBuffer.rowSet.getColumn(column) : cloudStatement.columns[column - 1];
    }

    public int getColumnCount() {
        return buffered() ? cloudStatement.rowBuffer.rowSet.getColumnCount() : cloudStatement.columns.length;
    }

    @Override
    public boolean nextRow() throws SQLException {
        // Once a call has returned false, later calls return false without touching the executor
        // again.
        if (done) {
            return false;
        }
        // Buffered rows start before the first: with two rows, calls move rowIndex to 0 and 1 and
        // return true, then reach 2 and return false.
        boolean next = buffered() ? ++rowIndex < cloudStatement.rowBuffer.rows.size() : cloudStatement.fetchNext();
        done = !next;
        return next;
    }

    @Override
    public DataValue getValue(int column) throws SQLException {
        return buffered() ? cloudStatement.rowBuffer.rows.get(rowIndex)[column - 1]
                : cloudStatement.getColumn(column, 0).response;
    }

    @Override
    public void close() throws SQLException {
        cloudStatement.clear();
    }
}
