/*
 * Answers catalog questions by sending them to the service as one request and exposing the reply
 * as a result set. Each call builds its own request buffer and its own CloudExecutor, and the
 * returned result set reads rows from that executor through a CloudResultSetMetaData.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.RequestMessage;
import com.ellefen.ddcloudutil.DataBuffer;
import com.ellefen.jdbc.ddcloudbase.BaseDatabaseMetaData;
import com.ellefen.jdbc.ddcloudbase.BaseResultSet;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Catalog information of the service. A catalog call is request 20 with the name of the
 * DatabaseMetaData method and its arguments as strings; the service answers with a result set.
 */
class CloudDatabaseMetaData extends BaseDatabaseMetaData {
    static final int OP_CATALOG = 20;

    private final DDCloudImplConnection connection;

    CloudDatabaseMetaData(DDCloudImplConnection connection) {
        super(connection);
        this.connection = connection;
    }

    private ResultSet catalogCall(String method, String... args) throws SQLException {
        CloudExecutor executor = new CloudExecutor(connection);
        RequestMessage message = new RequestMessage(connection.messageConfig);
        message.setOutput(new DataBuffer(256).getOutput());
        try {
            message.writeByte(OP_CATALOG);
            message.writeString(method);
            // The count includes null arguments, which writeString sends as length -1; getTables
            // always sends four.
            message.writeInt(args.length);
            for (String arg : args) {
                message.writeString(arg);
            }
        } catch (IOException e) {
            // Writing only fills an in-memory buffer, and the error is not marked fatal, so the
            // connection stays open.
            throw connection.handleIOException(e, false);
        }
        executor.sendRequest(message);
        CloudResultSetMetaData rows = new CloudResultSetMetaData(connection);
        rows.cloudStatement = executor;
        return new BaseResultSet(null, rows, rows, 0, connection.exceptions);
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        // Types are joined with commas, so {TABLE, VIEW} is sent as "TABLE,VIEW"; a null array
        // stays null.
        return catalogCall("getTables", catalog, schemaPattern, tableNamePattern, types == null ? null : String.join(",", types));
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return catalogCall("getImportedKeys", catalog, schema, table);
    }

    /**
     * Answered from the connection's user property without a request.
     */
    public String getUserName() throws SQLException {
        return connection.getUser();
    }

}
