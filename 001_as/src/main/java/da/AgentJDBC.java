/*
 * Runs one data-access request on a JDBC connection and writes the result as newline-terminated
 * CSV text into a caller-supplied buffer. doDataAccessRequest picks one of three paths from flags
 * on the request given at construction: a table listing, a foreign-key listing, or running the
 * request's SQL with its bind variables. Each path writes a leading VERSION line and then three
 * header rows (column names, types, widths) before the data rows. The datetime-binding flag and
 * time zone are copied from the descriptor into fields at the start of each call, so
 * bindTheVariables relies on being reached through doDataAccessRequest.
 */
package da;

import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.IConstants;
import ds.JDBCDataAccess;
import ds.JDBCForeignKeys;
import ds.NotSupportedException;
import ds.QueryException;
import ds.RowSet;
import ds.StringUtil;
import ds.cs.AgentRequest;
import ds.cs.BindVariableArray;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class is used by AgentWorker to run the processRequest in a JDBC way.
 */
public class AgentJDBC implements IConstants, IAgentConstants {

    private AgentRequest fRequest;
    /**
     * Copied from the descriptor at the start of each doDataAccessRequest call and read only by
     * bindTheVariables; it keeps its default until the first call.
     */
    private boolean fBindDatetimeAsTimestamp;
    /**
     * Time zone ID from the descriptor; when it is empty, datetime values are bound without a
     * calendar.
     */
    private String fTimeZone;

    public AgentJDBC(AgentRequest request) {
        fRequest = request;
    }

    public void doDataAccessRequest(DataSourceDescriptor dsd,
                                    Connection connection, StringBuffer response,
                                    String version)
            throws QueryException, DataServerException, SQLException, java.text.ParseException {
        String dataSourceId = fRequest.getDataSourceId();
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            // The VERSION line is written first on every path, before any SQL runs, so it is
            // already in the buffer if a later step throws.
            response.append("VERSION:" + version + '\n');

            boolean oracle = dsd.isOracle();
            boolean db2 = dsd.isDB2();
            fBindDatetimeAsTimestamp = dsd.isBindDatetimeAsTimestamp();
            fTimeZone = dsd.getTimeZone();

            if (fRequest.isGetTables()) {
                response.append(getTablesHeading());
                response.append(getTables(connection, oracle, db2,
                        dsd.getCatalog()));
            }
            else if (fRequest.isGetForeignKeys()) {
                response.append(getForeignKeysHeader());
                response.append(getForeignKeys(connection, dsd.getRdbms(),
                        dataSourceId, dsd.getCatalog()));
            }
            else { // A query -- normal case.

                // Some Oracle database systems may have the nls_date_format
                // set to a format different than the one used by DataServer.
                // Thus we need to set the nls_date_format at the session level.
                // The setting in the session only lasts through the current
                // session.
                if (oracle) {
                    // Oracle only: this fixes the session date format so getString on date columns
                    // yields text in the 'YYYY-MM-DD HH24:MI:SS' layout. It must run before the
                    // query is prepared. Each setup statement is closed in its own finally, so the
                    // shared statement variable can be reused below.
                    statement = connection.prepareStatement(
                          "ALTER SESSION SET nls_date_format = " +
                              "'YYYY-MM-DD HH24:MI:SS'");
                    try { statement.execute(); }
                    finally { statement.close(); }

                    // A non-empty catalog becomes the Oracle current schema, so unqualified table
                    // names in the request SQL resolve against it; it is joined into the SQL text,
                    // not bound.
                    if (!StringUtil.empty(dsd.getCatalog())) {
                        PreparedStatement schemaStatement =
                                connection.prepareStatement(
                            "ALTER SESSION " +
                            "SET CURRENT_SCHEMA = " + dsd.getCatalog());
                        try { schemaStatement.execute(); }
                        finally { schemaStatement.close(); }
                    }
                }

                statement = connection.prepareStatement(fRequest.getSQL());
                // This debug line goes into the response itself, between the VERSION line and the
                // column-name row.
                response.append("DEBUG: SQL: " + fRequest.getSQL() + '\n');
                // Binding must come after prepare and before executeQuery; JDBC parameters count
                // from 1, so bind variable i goes to placeholder i + 1.
                bindTheVariables(statement);
                resultSet = statement.executeQuery();
                ResultSetMetaData rsmd = resultSet.getMetaData();
                int colCount = rsmd.getColumnCount();

                // Header row one holds the column labels (JDBC columns are 1-based, hence i + 1),
                // with newlines escaped so the row stays on one line.
                String[] columnName = new String[colCount];
                for (int i = 0; i < colCount; i++)
                    columnName[i] = StringUtil.escapeNewline
                            (rsmd.getColumnLabel(i + 1));
                response.append(StringUtil.joinCSV(columnName));
                response.append('\n');

                // Header row two holds type names mapped per RDBMS from the JDBC type and scale; a
                // "varbinary" entry also decides how that column's values are read below.
                String[] columnType = new String[colCount];
                for (int i = 0; i < colCount; i++)
                    columnType[i] = JDBCDataAccess.translateType
                            (rsmd.getColumnType(i + 1), rsmd.getScale(i + 1),
                                    dsd.getRdbms());
                response.append(StringUtil.joinCSV(columnType));
                response.append('\n');

                // Header row three holds the display widths as decimal strings.
                String[] displaySize = new String[colCount];
                for (int i = 0; i < colCount; i++)
                    displaySize[i] = String.valueOf
                            (rsmd.getColumnDisplaySize(i + 1));
                response.append(StringUtil.joinCSV(displaySize));
                response.append('\n');

                // With no-row-data set, the response ends after the three header rows, giving
                // column metadata only.
                if (!fRequest.isNoRowData()) {

                    // One array is reused for every row; each pass overwrites all colCount entries
                    // before joining, so no value carries over between rows.
                    String[] field = new String[colCount];
                    while (resultSet.next()) {
                        for (int i = 0; i < colCount; i++) {
                            String fieldValue = "";

                            // Binary columns are sent as Base64 text so raw bytes cannot break the
                            // CSV line; all other columns use the driver's string form.
                            if (columnType[i].equals("varbinary")) {
                                byte[] bytes = resultSet.getBytes(i + 1);
                                fieldValue = StringUtil.byteToBase64(bytes);
                            }
                            else {
                                fieldValue = resultSet.getString(i + 1);
                            }

                            // Carriage returns are dropped and newlines escaped so each row takes
                            // exactly one line of the response.
                            field[i] = StringUtil.escapeNewline
                                    (StringUtil.removeCarriageReturns(fieldValue));
                        }

                        response.append(StringUtil.joinCSV(field));
                        response.append('\n');
                    }
                }
            }
        }
        finally {
            // Runs on every path, including failure; both helpers ignore null, which covers the
            // table and foreign-key paths where neither variable is set.
            closeResultSet(resultSet);
            closeStatement(statement);
        }
    }


    /**
     * Binds each request variable in order. The timestamp marker is checked first, whatever the
     * flag says: a marked value is bound as a Timestamp. Next, a value typed "datetime" is bound
     * as a Timestamp only when the descriptor enables it. Anything else is bound as a string.
     */
    private void bindTheVariables(PreparedStatement statement)
        throws SQLException, java.text.ParseException {
        BindVariableArray bindVariables = fRequest.getBindVariables();

        for (int i = 0; i < bindVariables.size(); i++) {
            String value = bindVariables.get(i).getValue();
            String type = bindVariables.get(i).getType();
            // A marked value is exactly 31 characters. Removing the 8-character prefix and the
            // 4-character suffix leaves the 19 characters at indexes 8 through 26, and those are
            // parsed as the date.
            if (timestamp(value)) {
                // Strip the timestamp marker around the date text.
                String ts = value.substring(
                    "__{{ts \\".length(),
                    31 - "}}__".length()
                );
                Date date = StringUtil.dateFromString(ts);
                // No calendar is passed here, so the driver uses the JVM default time zone, even
                // when a time zone is configured.
                statement.setTimestamp(i + 1, new java.sql.Timestamp(date.getTime()));
            }
            else if (fBindDatetimeAsTimestamp
                    && type != null && type.equals("datetime")) {
                Date date = StringUtil.dateFromString(value);
                Timestamp ts = new Timestamp(date.getTime());
                if (!StringUtil.empty(fTimeZone)) {
                    java.util.Calendar cal = java.util.Calendar.getInstance(
                            TimeZone.getTimeZone(fTimeZone));
                    // The calendar tells the driver which zone to use for the stored value;
                    // TimeZone.getTimeZone returns GMT for an unrecognized ID.
                    statement.setTimestamp(i + 1, ts, cal);
                }
                else {
                    statement.setTimestamp(i + 1, ts);
                }
            }
            else {
                statement.setString(i + 1, value);
            }
        }
    }


    private boolean timestamp(String value) {
        // True only for a value of exactly 31 characters carrying both the exact prefix and the
        // exact suffix.
        return (value.length() == 31
                    && value.startsWith("__{{ts \\")
                    && value.endsWith("}}__") );
    }


    /**
     * A fixed header with the same three-row shape as the query path; getTables then supplies the
     * two-column rows.
     */
    private String getTablesHeading() {
        String heading = "\"name\",\"type\"\n";
        heading += "\"varchar\",\"varchar\"\n";
        heading += "\"30\",\"30\"\n";
        return heading;
    }


    /**
     * Lists tables, views, synonyms and aliases through DatabaseMetaData with no catalog filter
     * and a "%" name pattern. The schema filter depends on the database. Oracle asks only for the
     * given catalog, or for the user name when the catalog is empty. DB2 fetches every schema and
     * drops rows whose schema differs from the user name, ignoring case. Other databases get every
     * schema.
     */
    private String getTables(Connection connection, boolean oracle,
                             boolean db2, String catalog)
            throws SQLException {

        StringBuffer buf = new StringBuffer();
        ResultSet resultSet = null;

        try {
            DatabaseMetaData md = connection.getMetaData();

            String[] desiredTypes = new String[4];
            desiredTypes[0] = "TABLE";
            desiredTypes[1] = "VIEW";
            desiredTypes[2] = "SYNONYM";
            desiredTypes[3] = "ALIAS";

            String desiredSchema = null;
            String userName = connection.getMetaData().getUserName();
            if (oracle) {
                desiredSchema = (!StringUtil.empty(catalog))? catalog:
                        userName;
            }

            // In each result row, column 2 is the schema, column 3 the table name and column 4 the
            // table type, per the DatabaseMetaData.getTables layout.
            resultSet = md.getTables(null, desiredSchema, "%", desiredTypes);

            String[] line = new String[2];
            while (resultSet.next()) {
                String schema = StringUtil.nullToBlank(resultSet.getString(2));

                // For DB2, only list tables from this user's schema.
                if (db2 && !schema.equalsIgnoreCase(userName)) {
                    continue;
                }

                line[0] = resultSet.getString(3);

                // Views are reported as "view", everything else as "table".
                String type = resultSet.getString(4);
                // A SYNONYM or ALIAS row is therefore reported as "table".
                if (type.equals("VIEW")) {
                    line[1] = "view";
                }
                else {
                    line[1] = "table";
                }

                buf.append(StringUtil.joinCSV(line));
                buf.append('\n');
            }

            return buf.toString();
        }
        finally {
            closeResultSet(resultSet);
        }
    }


    /**
     * The same three-row header shape as the other paths, here for six columns with an integer
     * position last.
     */
    private String getForeignKeysHeader() {
        StringBuffer header = new StringBuffer();
        header.append(
                "\"fk_table\",\"fk_column\",\"ref_table\",\"ref_column\",\"name\",\"position\"\n"
        );
        header.append(
                "\"varchar\",\"varchar\",\"varchar\",\"varchar\",\"varchar\",\"int\"\n"
        );
        header.append(
                "\"200\",\"200\",\"200\",\"200\",\"200\",\"40\"\n"
        );
        return header.toString();
    }


    /**
     * Builds the rows with JDBCForeignKeys and writes every row, from index 0 up to list.size(),
     * as CSV text.
     */
    private String getForeignKeys(Connection connection, String rdbms,
                                  String dataSourceId, String catalog)
            throws QueryException, NotSupportedException {
        RowSet list = (
              new JDBCForeignKeys(connection, dataSourceId, rdbms, catalog)
        ).getForeignKeys();
        return list.toCSV(false, 0, list.size());
    }


    /**
     * Closes quietly: a close failure is ignored, so it cannot replace an exception already
     * leaving doDataAccessRequest through its finally.
     */
    private void closeStatement(PreparedStatement statement) {
        if (statement == null) return;
        try { statement.close(); }
        catch (SQLException e) { }
        finally { statement = null; }
    }


    /**
     * Closes quietly in the same way; null means no result set was opened on this path.
     */
    private void closeResultSet(ResultSet resultSet) {
        if (resultSet == null) return;
        try { resultSet.close(); }
        catch (SQLException e) { }
        finally { resultSet = null; }
    }

}
