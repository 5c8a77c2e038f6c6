/*
 * Holds the state and shared behaviour of a driver's JDBC connection: the exceptions factory, the
 * property template, the closed flag and a warning chain fed through addWarning. checkOpen guards
 * warning access and statement creation. Plain and prepared statements are built by
 * DriverFactory.classCreator with forward-only, read-only defaults. The optional JDBC features
 * below throw SQLFeatureNotSupportedException, or SQLClientInfoException for the client-info
 * setters.
 */
package com.ellefen.jdbc.ddcloudbase;

import com.ellefen.ddcloudutil.DriverLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Properties;

/**
 * A JDBC Connection of a driver. BaseDriver configures it, applies the defaults of its property
 * template and opens it; statements come from DriverFactory.classCreator.
 */
public abstract class BaseConnection extends BaseWrapper implements Connection {
    /**
     * Message number passed to exceptions.create by checkOpen once closed is set.
     */
    static final int CONNECTION_CLOSED = 6001;

    /**
     * Nothing here assigns it, so getConnectionProperties returns whatever the driver set, or
     * null.
     */
    public ConnectionPropertySet propertyTemplate;
    /** By default attaches the driver's messages to the connection. */
    public ConnectionConfigurator configurator = new ConnectionConfigurator() {
        // A replacement configurator must assign connection.exceptions itself. checkOpen, and
        // through it getWarnings, clearWarnings and the statement factories, call
        // exceptions.create on a closed connection.
        public void configure(DriverProperties properties, BaseConnection connection, BaseExceptions exceptions) {
            connection.exceptions = exceptions;
        }
    };
    public BaseImplConnection implConnection;
    public BaseExceptions exceptions;
    /** Passed to the stream getters of values; values of this driver keep their data in memory. */
    public Object streamContext;
    /**
     * volatile so that a close on one thread is seen by checkOpen and isClosed on another without
     * locking.
     */
    protected volatile boolean closed;
    /** Warnings of the service arrive whole, so the chain needs no message texts. */
    private final BaseWarnings warnings = new BaseWarnings(null);

    public ConnectionPropertySet getConnectionProperties() {
        return propertyTemplate;
    }

    public BaseExceptions getExceptions() {
        return exceptions;
    }

    public abstract void open(DriverProperties properties, BaseExceptions exceptions, DriverLogger logger) throws SQLException;

    /** "name=value;name=value" as Properties. */
    public static Properties parseAttributes(String attributes) {
        // Splits on ';' and then on the first '=' of each part, so values may contain '='. For
        // example "a=1; b = x=y ;c" yields a=1 and b=x=y and drops c. A later duplicate name
        // overwrites an earlier one, and "" gives empty Properties.
        Properties p = new Properties();
        for (String part : attributes.split(";")) {
            int eq = part.indexOf('=');
            // eq > 0 skips parts with no '=' and parts with an empty name such as "=v".
            if (eq > 0) {
                p.setProperty(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return p;
    }

    /**
     * Public methods that call this fail once the connection is closed; addWarning and isClosed
     * deliberately do not call it.
     */
    protected void checkOpen() throws SQLException {
        if (closed) {
            throw exceptions.create(CONNECTION_CLOSED);
        }
    }

    /**
     * No closed check, so warnings can still be appended after close, though they can no longer be
     * read.
     */
    public void addWarning(SQLWarning warning) {
        warnings.add(warning);
    }

    /**
     * JDBC requires an SQLException here on a closed connection, which checkOpen supplies before
     * the chain is read.
     */
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return warnings.get();
    }

    public void clearWarnings() throws SQLException {
        checkOpen();
        warnings.clear();
    }

    public boolean isClosed() {
        return closed;
    }

    public Statement createStatement() throws SQLException {
        // Delegates so that the closed check and the factory call live in one overload.
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOpen();
        // null sits where prepareStatement passes its SQL text.
        return DriverFactory.classCreator.createStatement(this, null, resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        checkOpen();
        return DriverFactory.classCreator.createPreparedStatement(this, sql, resultSetType, resultSetConcurrency, false, null, null);
    }

    /**
     * Reports false without asking the service; since setReadOnly throws, this cannot change.
     */
    public boolean isReadOnly() throws SQLException {
        checkOpen();
        return false;
    }

    // JDBC methods this driver does not offer.

    public void abort(java.util.concurrent.Executor arg0) throws SQLException {
        // abort and every method from here down skip checkOpen. On a closed connection they report
        // the unsupported feature rather than CONNECTION_CLOSED.
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * None of the array, LOB, SQLXML or struct factories builds an object, so such values cannot
     * be created through this connection.
     */
    public java.sql.Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The holdability overload throws, while the two-argument form has a working path.
     */
    public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.Struct createStruct(String arg0, Object[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public Properties getClientInfo() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getClientInfo(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Holdability can be neither read nor set; setHoldability below throws as well.
     */
    public int getHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getNetworkTimeout() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getSchema() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Isolation is neither reported nor settable, matching setTransactionIsolation below.
     */
    public int getTransactionIsolation() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * A liveness probe gets the exception rather than true or false; isClosed only reports the
     * local flag.
     */
    public boolean isValid(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * SQL is not translated; prepareStatement hands its text to the class creator as given.
     */
    public String nativeSQL(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * All three prepareCall overloads throw, so no CallableStatement can be obtained.
     */
    public java.sql.CallableStatement prepareCall(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The generated-key variants, by column index, by column name or by flag, all throw; only the
     * plain forms above create statements.
     */
    public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The holdability form of prepareStatement throws like its createStatement counterpart.
     */
    public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void releaseSavepoint(java.sql.Savepoint arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Savepoints are absent: setSavepoint, rollback(Savepoint) and releaseSavepoint all throw.
     */
    public void rollback(java.sql.Savepoint arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setClientInfo(String arg0, String arg1) throws java.sql.SQLClientInfoException {
        // Throws SQLClientInfoException because the Connection interface declares that type for
        // both setClientInfo overloads.
        throw new java.sql.SQLClientInfoException();
    }

    public void setClientInfo(Properties arg0) throws java.sql.SQLClientInfoException {
        throw new java.sql.SQLClientInfoException();
    }

    public void setHoldability(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setNetworkTimeout(java.util.concurrent.Executor arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Read-only mode cannot be requested; isReadOnly reports false for any open connection.
     */
    public void setReadOnly(boolean arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.Savepoint setSavepoint() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public java.sql.Savepoint setSavepoint(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setSchema(String arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public void setTransactionIsolation(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Custom type maps are refused, and getTypeMap throws too.
     */
    public void setTypeMap(java.util.Map<String, Class<?>> arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
