/*
 * Factory through which the base driver obtains this driver's connection, statements, metadata and
 * exception objects. Each statement, plain or prepared, is backed by a fresh
 * CloudPreparedStatement bound to the connection that creates it, and metadata is a
 * CloudDatabaseMetaData on that connection. Every pooling, wrapping, proxy, row-set and
 * parameter-value method throws instead of building an object: those declaring SQLException throw
 * SQLFeatureNotSupportedException, the others the unchecked UnsupportedOperationException.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.jdbc.ddcloudbase.BaseClassCreator;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseDatabaseMetaData;
import com.ellefen.jdbc.ddcloudbase.BaseExceptions;
import com.ellefen.jdbc.ddcloudbase.BaseMessages;
import com.ellefen.jdbc.ddcloudbase.BasePreparedStatement;
import com.ellefen.jdbc.ddcloudbase.BaseResultSetMetaData;
import com.ellefen.jdbc.ddcloudbase.BaseStatement;
import com.ellefen.jdbc.ddcloudbase.ConnectionHandle;
import com.ellefen.jdbc.ddcloudbase.ConnectionInternal;
import com.ellefen.jdbc.ddcloudbase.ObjectValue;
import com.ellefen.jdbc.ddcloudbase.ParameterDescriptor;
import com.ellefen.jdbc.ddcloudbase.ParameterValues;
import com.ellefen.jdbc.ddcloudbase.PreparedStatementProxy;
import com.ellefen.jdbc.ddcloudbase.ResultRow;
import com.ellefen.jdbc.ddcloudbase.RowSetImpl;
import com.ellefen.jdbc.ddcloudbase.RowSetResultSet;
import com.ellefen.jdbc.ddcloudbase.StatementOptions;
import com.ellefen.jdbc.ddcloudbase.StatementProxy;
import com.ellefen.jdbcx.ddcloudbase.PooledConnectionSource;
import com.ellefen.jdbcx.ddcloudbase.WrappedCallableStatement;
import com.ellefen.jdbcx.ddcloudbase.WrappedConnection;
import com.ellefen.jdbcx.ddcloudbase.WrappedDatabaseMetaData;
import com.ellefen.jdbcx.ddcloudbase.WrappedPooledConnection;
import com.ellefen.jdbcx.ddcloudbase.WrappedPreparedStatement;
import com.ellefen.jdbcx.ddcloudbase.WrappedResultSet;
import com.ellefen.jdbcx.ddcloudbase.WrappedStatement;
import com.ellefen.jdbcx.ddcloudbase.WrapperUtilities;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

/**
 * Creates the objects of the cloud SQL driver. Statements pair the base JDBC statement with a
 * CloudPreparedStatement; pooled, wrapped and row-set objects are not offered.
 */
class DDCloudClassCreator implements BaseClassCreator {
    public BaseConnection createConnection() {
        // Returned unopened; the session with the service starts only when open is called on it.
        return new DDCloudImplConnection();
    }

    public BaseExceptions createExceptions(String url) throws SQLException {
        // The url is the only input to the messages; no encoding choice is made here.
        return new BaseExceptions(new BaseMessages(url));
    }

    public BaseExceptions createEncodedExceptions(BaseMessages messages, boolean utf8Encoding) throws SQLException {
        // The utf8Encoding flag is ignored and the given messages are used as they are.
        return new BaseExceptions(messages);
    }

    public BaseDatabaseMetaData createDatabaseMetaData(BaseConnection conn, ConnectionInternal connectionInternal)
            throws SQLException {
        // The cast means conn must come from createConnection, else a ClassCastException is
        // thrown; connectionInternal is not used.
        return new CloudDatabaseMetaData((DDCloudImplConnection) conn);
    }

    public BaseStatement createStatement(BaseConnection conn, String schema, int i, int j) throws SQLException {
        // The schema argument is not used; i and j pass to the base statement unchanged.
        return new BaseStatement(conn, new CloudPreparedStatement((DDCloudImplConnection) conn), i, j);
    }

    public BasePreparedStatement createPreparedStatement(BaseConnection conn, String stmt, int i, int j,
            boolean isCallableSQL, ResultRow params, String[] paramNameList) throws SQLException {
        // Callable statements get the same pair as prepared ones: isCallableSQL, params and
        // paramNameList are not used, and stmt goes to the base statement.
        return new BasePreparedStatement(conn, new CloudPreparedStatement((DDCloudImplConnection) conn), stmt, i, j);
    }

    public ObjectValue createObjectValue(Object sourceObject, BaseExceptions messages) {
        return new ObjectValue(sourceObject, messages);
    }

    public WrappedPooledConnection createWrappedPooledConnection(PooledConnectionSource source, BaseConnection conn)
            throws SQLException {
        // Checked, because the method declares SQLException, so callers see a
        // feature-not-supported error they can catch as an SQLException.
        throw new SQLFeatureNotSupportedException();
    }

    public WrappedStatement createWrappedStatement(WrappedConnection connectionProps, Statement stmt) {
        // Unchecked, because this method declares no checked exception; a caller catching only
        // SQLException will not catch it.
        throw new UnsupportedOperationException();
    }

    public WrappedConnection createWrappedConnection(WrapperUtilities utils, BaseExceptions messages) {
        throw new UnsupportedOperationException();
    }

    public StatementProxy createStatementProxy(BaseStatement stmt, StatementOptions props) {
        throw new UnsupportedOperationException();
    }

    public RowSetImpl createRowSet(BaseConnection conn, int i, int j) throws SQLException {
        // No row set can be had from this factory, as createRowSetResultSet throws as well.
        throw new SQLFeatureNotSupportedException();
    }

    public ConnectionHandle createConnectionHandle(Connection conn) {
        throw new UnsupportedOperationException();
    }

    public WrappedResultSet createWrappedResultSet(WrappedStatement stmt, ResultSet sjResultSet,
            WrappedConnection connectionProps) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Wrapping an existing result set fails the same way as creating a wrapped one.
     */
    public WrappedResultSet wrapResultSet(ResultSet sjResultSet, WrappedConnection connectionProps) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ParameterValues createParameterValues(ParameterDescriptor parameterDescriptor) {
        // No parameter-value holder is built here; any caller reaching this gets an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    public PreparedStatementProxy createPreparedStatementProxy(BasePreparedStatement stmt, StatementOptions props) {
        throw new UnsupportedOperationException();
    }

    public RowSetResultSet createRowSetResultSet(RowSetImpl rowSetImpl, ResultRow resultsRow,
            BaseResultSetMetaData rsetMetaData) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public WrappedCallableStatement createWrappedCallableStatement(WrappedConnection connectionProps,
            CallableStatement statement) {
        throw new UnsupportedOperationException();
    }

    public WrappedDatabaseMetaData createWrappedDatabaseMetaData(DatabaseMetaData metaData,
            WrappedConnection connectionProps) {
        throw new UnsupportedOperationException();
    }

    public WrapperUtilities createWrapperUtilities(BaseConnection conn) {
        // Wrapper utilities are unavailable too, so no wrapped object can be built through this
        // factory.
        throw new UnsupportedOperationException();
    }

    public WrappedPreparedStatement createWrappedPreparedStatement(WrappedConnection connectionProps,
            PreparedStatement statement) {
        throw new UnsupportedOperationException();
    }
}
