/*
 * Lists a data source's foreign-key relationships as rows of fk_table, fk_column, ref_table and
 * ref_column, dropping composite keys so each row is a single-column reference. The public
 * getForeignKeys picks a strategy from the RDBMS name: JDBC DatabaseMetaData for Oracle and
 * several other drivers, an information-schema query for MySQL, SQL Server and PostgreSQL, an
 * empty list for MS Access and Cirro, and NotSupportedException for the rest. The caller owns the
 * connection; only the statements and result sets opened here are closed.
 */
package ds;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class JDBCForeignKeys
                implements IConstants
    {
    private Connection fConnection;
    private String fDataSourceId;
    private String fRdbms;
    /**
     * The schema to use for Oracle. When it is empty, the connection's user name is used instead.
     */
    private String fCatalog;               
    
    public JDBCForeignKeys (Connection connection, String dataSourceId, String rdbms, String catalog)
        {
        fConnection = connection;
        fDataSourceId = dataSourceId;
        fRdbms = rdbms;
        fCatalog = catalog;
        }
    
    public RowSet getForeignKeys ()
        throws QueryException, NotSupportedException
        {
        return getForeignKeys(fRdbms, fDataSourceId, fConnection);
        }
    
    /**
     * The checks run in order, so Oracle returns through the metadata path before any SQL is
     * chosen. Each flag matches the exact RDBMS name, except cdata, which matches any name
     * starting with "cdata_".
     */
    private RowSet getForeignKeys (String rdbms, String dataSourceId, Connection connection)
        throws QueryException, NotSupportedException
        {
        boolean oracle = rdbms.equals("oracle");
        boolean mysql = rdbms.equals("mysql");
        boolean msaccess = rdbms.equals("msaccess");
        boolean sqlite = rdbms.equals("sqlite");
        boolean mssql = rdbms.equals("mssql");
        boolean cirro = rdbms.equals("cirro");
        boolean progresql = rdbms.equals("postgresql");
        boolean ddcloud = rdbms.equals("data_direct_cloud");
        boolean db2 = rdbms.equals("db2");
        boolean informix = rdbms.equals("informix");
        boolean cdata = rdbms.startsWith("cdata_");
        
        TableDescriptor table = new ForeignKeyListTableDescriptor(dataSourceId);
        RowSet rows = new RowSet(table);
        PreparedStatement stmt;

        // A null schema is passed, so tables from every schema are listed.
        if (ddcloud || db2 || sqlite || informix || cdata)
            return getForeignKeys(connection, rows, null);

        if (oracle)
            return getForeignKeys(connection, rows, getOracleDesiredSchema(connection));
        
        // No foreign keys are reported for these; the result is an empty list.
        if (msaccess || cirro)
            return rows;
        
        // Only MySQL, SQL Server and PostgreSQL go on to the SQL query below.
        if (!mysql && !mssql && !progresql)
            throw new NotSupportedException();
        
        String sql = null;
        if (oracle)
            sql = "SELECT col.table_name fk_table, col.column_name fk_column, "
                + "    rel.table_name ref_table, rel.column_name ref_column, "
                + "    cc.constraint_name, con.position FROM user_tab_columns col JOIN user_cons_columns con "
                + "      ON col.table_name = con.table_name AND col.column_name = con.column_name "
                + "    JOIN user_constraints cc ON con.constraint_name = cc.constraint_name "
                + "    JOIN user_cons_columns rel "
                + "      ON cc.r_constraint_name = rel.constraint_name AND con.position = rel.position WHERE cc.constraint_type = 'R' "
                + "ORDER BY cc.constraint_name, con.position DESC";
        else if (mysql)
            sql = "SELECT table_name, column_name, referenced_table_name, referenced_column_name, constraint_name, position_in_unique_constraint "
                + "FROM   information_schema.key_column_usage WHERE  table_schema = ? and referenced_table_name is not null ORDER BY constraint_name, position_in_unique_constraint DESC";
        else if (mssql || progresql)
            sql = "SELECT KCU1.TABLE_NAME AS fk_table, "
                + "   KCU1.COLUMN_NAME AS fk_column, "
                + "   KCU2.TABLE_NAME AS ref_table, "
                + "   KCU2.COLUMN_NAME AS ref_column, "
                + "   KCU1.CONSTRAINT_NAME, "
                + "   KCU1.ORDINAL_POSITION "
                + "FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS RC "
                + "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KCU1 "
                + "ON KCU1.CONSTRAINT_CATALOG = RC.CONSTRAINT_CATALOG "
                + "   AND KCU1.CONSTRAINT_SCHEMA = RC.CONSTRAINT_SCHEMA "
                + "   AND KCU1.CONSTRAINT_NAME = RC.CONSTRAINT_NAME "
                + "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KCU2 "
                + "ON KCU2.CONSTRAINT_CATALOG = RC.UNIQUE_CONSTRAINT_CATALOG "
                + "   AND KCU2.CONSTRAINT_SCHEMA = RC.UNIQUE_CONSTRAINT_SCHEMA "
                + "   AND KCU2.CONSTRAINT_NAME = RC.UNIQUE_CONSTRAINT_NAME "
                + "   AND KCU2.ORDINAL_POSITION = KCU1.ORDINAL_POSITION "
                + "ORDER BY KCU1.CONSTRAINT_NAME, KCU1.ORDINAL_POSITION DESC";

        stmt = null;
        try
            {
            String table_name, column_name, referenced_table_name, referenced_column_name, constraint_name;
            int position;
            boolean skipping = false; // true while skipping the remaining columns of a composite key
            stmt = connection.prepareStatement(sql);
            // For MySQL, connection.getCatalog() fills the table_schema placeholder, which limits
            // the query to the current database.
            if (mysql)
                stmt.setString(1, connection.getCatalog());
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
                {
                table_name = rs.getString(1);
                column_name = rs.getString(2);
                referenced_table_name = rs.getString(3);
                referenced_column_name = rs.getString(4);
                constraint_name = rs.getString(5);
                position = rs.getInt(6);
                // Rows arrive sorted by constraint name with positions descending, so a composite
                // key shows its highest position first. Example: key C with positions 2 and 1
                // arrives as 2, which starts skipping, then 1, which ends skipping and is skipped
                // too. A following single-column key D at position 1 is added.
                if (skipping)
                    {
                    if (position == 1)
                        skipping = false;
                    continue;
                    }
                if (position > 1)
                    {
                    skipping = true;
                    continue;
                    }
                IRow row = new Row(table);
                row.setValue("fk_table", table_name);
                row.setValue("fk_column", column_name);
                row.setValue("ref_table", referenced_table_name);
                row.setValue("ref_column", referenced_column_name);
                rows.add(row);
                }
            return rows;
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        finally
            {
            // Closing the statement also closes its result set, so rs needs no separate close.
            if (stmt != null)
                try {stmt.close(); } catch (SQLException e) { }
            }
        }
    
    /**
     * The configured catalog wins; otherwise the connection's user name is the schema.
     */
    private String getOracleDesiredSchema (Connection connection)
        throws QueryException
        {
        try
            {
            if (!StringUtil.empty(fCatalog))
                return fCatalog;
            return connection.getMetaData().getUserName();
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        }

    /**
     * For each table, candidate rows with KEY_SEQ 1 are held by key name until all its keys are read.
     * A KEY_SEQ above 1 discards its key's candidate, so a composite key's first column is never
     * added. Example: key A (seq 1), then key B (seq 1, 2): A is added, and B1 is dropped when B2
     * arrives.
     */
    private RowSet getForeignKeys (Connection connection, RowSet rows, String desiredSchema)
        throws QueryException
        {
        ResultSet resultSet = null;
        ResultSet keys = null;
        try
            {
            DatabaseMetaData metaData = connection.getMetaData();
            String [] desiredTypes = new String []{"TABLE"};
            String catalog, schema, table, ref_table, ref_column, fk_table, fk_column;
            resultSet = metaData.getTables(null, desiredSchema, "%", desiredTypes);
            while (resultSet.next())
                {
                catalog = resultSet.getString(1);
                schema = resultSet.getString(2); // may be null
                table = resultSet.getString(3);
                keys = metaData.getImportedKeys(catalog, schema, table);
                // Keyed by FK name, or by a fresh Object for an unnamed key, so each unnamed key
                // gets its own slot. LinkedHashMap keeps the metadata order when the rows are
                // copied out.
                Map<Object, IRow> candidates = new LinkedHashMap<Object, IRow>();
                Object last = null;
                while (keys.next())
                    {
                    ref_table = keys.getString("PKTABLE_NAME");
                    ref_column = keys.getString("PKCOLUMN_NAME");
                    fk_table = keys.getString("FKTABLE_NAME");
                    fk_column = keys.getString("FKCOLUMN_NAME");
                    int position = keys.getInt("KEY_SEQ");
                    String fkName = keys.getString("FK_NAME");
                    if (position > 1)
                        {
                        // An unnamed continuation row can only be matched to the most recent
                        // candidate, held in last.
                        candidates.remove(!StringUtil.empty(fkName) ? fkName : last); // skip composite keys
                        continue;
                        }
                    last = !StringUtil.empty(fkName) ? fkName : new Object();
                    IRow row = new Row(rows.getTableDescriptor());
                    row.setValue("fk_table", fk_table);
                    row.setValue("fk_column", fk_column);
                    row.setValue("ref_table", ref_table);
                    row.setValue("ref_column", ref_column);
                    candidates.put(last, row);
                    }
                // Only candidates that no later row removed reach the result, and only after every
                // key of this table has been read.
                for (IRow row : candidates.values())
                    rows.add(row);
                // Closed once per table; the finally block covers a failure part way through.
                keys.close();
                }
            resultSet.close();
            return rows;
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        finally
            {
            if (keys != null)
                try {keys.close(); } catch (SQLException e) { }
            if (resultSet != null)
                try {resultSet.close(); } catch (SQLException e) { }
            }
        }

    }
