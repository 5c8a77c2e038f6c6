package com.ellefen.jdbc.ddcloudbase;

import com.ellefen.ddcloudutil.ObjectList;

import java.sql.BatchUpdateException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The driver-specific side of a statement, driven by BaseStatement. After execute the result
 * state is 2 for a result set whose rows follow, 3 otherwise (an update count, or a result held
 * in getResultRow), and 1 once read.
 */
public abstract class BaseImplStatement {
    /** The parameter sets (ParameterDescriptor) of the next execute or executeBatch. */
    protected ObjectList parameterSets;
    protected int cursorType = ResultSet.TYPE_FORWARD_ONLY;
    protected int maxRows;
    /** 0 while the result columns are not yet known from an execution. */
    protected int describeMode;
    protected BaseWarnings warnings;
    int queryTimeout;

    public void initialize(StatementInfo stmtInfo) throws SQLException {
        describeMode = 0;
    }

    protected int getQueryTimeout() {
        return queryTimeout;
    }

    public abstract void setParameterized() throws SQLException;

    public abstract boolean canPrepare();

    public abstract void execute() throws SQLException;

    public abstract void executeBatch() throws SQLException, BatchUpdateException;

    public abstract int[] getUpdateCounts();

    public abstract ResultRow getResultRow() throws SQLException;

    public abstract BaseResultSetMetaData getResultSetMetaData() throws SQLException;

    public abstract void setAcceptSize(int acceptSize) throws SQLException;

    public abstract int getResultState() throws SQLException;

    public abstract void attachMetaData(BaseResultSetMetaData rd) throws SQLException;

    public abstract BaseResultSetMetaData createResultSetMetaData() throws SQLException;

    public abstract ResultRow describeColumns(ResultRow rs) throws SQLException;

    public abstract void describeParameters(ParameterDescriptor params) throws SQLException;

    public abstract int getUpdateCount() throws SQLException;

    public abstract void clearResults() throws SQLException;
}
