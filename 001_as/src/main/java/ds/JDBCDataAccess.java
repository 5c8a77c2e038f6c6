/*
 * Runs queries, inserts, updates and deletes against one table of a JDBC data source, reads back
 * rows and column metadata, and wraps SQL failures in QueryException. A caller connects, prepares
 * one statement, binds parameters by index, then executes. A select leaves a result set that next
 * and the column getters read; updates run at once or, after addBatch, as one committed batch. The
 * connection, statement and result set live in fields, so each prepare replaces the current
 * statement and close releases all three. SQL text comes from a DBSQL built for the data source's
 * RDBMS.
 */
package ds;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class JDBCDataAccess
                implements IDataAccess, IConstants
    {
    /**
     * A local timestamp value is this prefix, then 19 characters of date-time text, then the
     * suffix: 8 + 19 + 4 = 31. The prefix is 8 characters long because "\\" is a single backslash
     * in Java source.
     */
    static public final String LOCAL_TIMESTAMP_PREFIX = "__{{ts \\";
    static public final String LOCAL_TIMESTAMP_SUFFIX = "}}__";
    /**
     * This must equal prefix length plus suffix length plus the 19-character inner text, because
     * bindStringVariable cuts the inner text at fixed offsets.
     */
    static public final int LOCAL_TIMESTAMP_LENGTH = 31;

    /**
     * Supplies the table name for generated SQL, and the data source id and descriptor used by
     * connect, getTables and getForeignKeys.
     */
    private TableDescriptor fTable;
    /**
     * Set only in connect, together with fConnection, so every prepare method needs connect to
     * have run first.
     */
    private DBSQL fDBSQL;
    private String fRdbms;
    private Connection fConnection;
    /**
     * The single current statement. Each prepare method and getColumnMetaData overwrite it, and
     * the bind methods, addBatch and execute act on it.
     */
    private PreparedStatement fStatement;
    /**
     * Set by execute for a select, by getColumnMetaData's empty probe query, or for the duration
     * of getTables and addIndexIfNotExists.
     */
    private ResultSet fResultSet;
    /**
     * Chosen by the prepare method. True makes execute call executeUpdate or run the batch; false
     * makes it call executeQuery.
     */
    private boolean fUpdate;
    /**
     * True from the first addBatch until execute finishes the batch. While it is true, the
     * connection runs with auto-commit off.
     */
    private boolean fBatchExecution;
    /**
     * The auto-commit setting saved by the first addBatch of a batch and restored by execute.
     */
    private boolean fAutoCommit;
    private String fSQL;
    /**
     * When the data source descriptor enables it, values of type "datetime" are parsed and bound
     * as timestamps instead of strings.
     */
    private boolean fBindDatatimeAsTimestamp;
    /**
     * The data source's time zone ID. When it is non-empty, datetime values are bound through a
     * Calendar in this zone; TimeZone.getTimeZone gives GMT for an unrecognised ID.
     */
    private String fTimeZone;
    
    public JDBCDataAccess (TableDescriptor table)
        {
        fTable = table;
        }

    /**
     * Releases any earlier connection, statement and result set first, so connect can be called
     * again on the same object. Without a descriptor, values bind as plain strings and the RDBMS
     * falls back to DataServer's system RDBMS.
     */
    public void connect ()
        throws QueryException
        {
        close();
        Connection connection = null;
        try
            {
            String dataSourceId = fTable.getDataSource();
            connection = DataServer.getConnection(dataSourceId);
            DataSourceDescriptor dsd = fTable.getDataSourceDescriptor();
            fBindDatatimeAsTimestamp = dsd == null ? false : dsd.isBindDatetimeAsTimestamp();
            fTimeZone = dsd == null ? null : dsd.getTimeZone();
            fRdbms = dsd == null ? DataServer.getSystemRdbms() : dsd.getRdbms();
            fDBSQL = new DBSQL(fRdbms);
            // For Oracle, the session date format is fixed to 'YYYY-MM-DD HH24:MI:SS', so dates
            // converted to text on this connection use that pattern.
            if (fRdbms.equals("oracle"))
                {
                PreparedStatement s = connection.prepareStatement("ALTER SESSION SET nls_date_format = 'YYYY-MM-DD HH24:MI:SS'");
                try
                    {
                    s.execute();
                    }
                finally
                    {
                    s.close();
                    }
                // the catalog of the data source, if set, is used as the current schema
                if (!StringUtil.empty(dsd.getCatalog()))
                    {
                    PreparedStatement s2 = connection.prepareStatement("ALTER SESSION SET CURRENT_SCHEMA = " + dsd.getCatalog());
                    try
                        {
                        s2.execute();
                        }
                    finally
                        {
                        s2.close();
                        }
                    }
                }
            }
        catch (DataServerException e)
            {
            throw new QueryException(e);
            }
        catch (SQLException e)
            {
            // The connection was obtained but session setup failed, so it goes back to DataServer
            // before the error propagates, and fConnection stays null.
            if (connection != null)
                DataServer.freeConnection(connection);
            throw new QueryException(e);
            }
        // A null from DataServer is reported as an error rather than stored, and fConnection keeps
        // the null that close left.
        if (connection == null)
            throw new QueryException("could not obtain a connection");
        fConnection = connection;
        }

    /**
     * The generated SQL is kept in fSQL for getSQL. Parameters must be bound and execute called
     * before next can read rows.
     */
    public void prepareSelect (QueryDefinition queryDefinition)
        throws QueryException
        {
        fSQL = fDBSQL.createSelect(queryDefinition);
        try
            {
            fStatement = fConnection.prepareStatement(fSQL);
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        setUpdate(false);
        }

    /**
     * Marks the statement as an update, so execute runs it with executeUpdate or as part of a
     * batch.
     */
    public void prepareInsert (String[] fieldList)
        throws QueryException
        {
        fSQL = fDBSQL.createInsert(fTable.getName(), fieldList);
        try
            {
            fStatement = fConnection.prepareStatement(fSQL);
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        setUpdate(true);
        }

    public void prepareDelete (String[] fieldList)
        throws QueryException
        {
        String sql = fDBSQL.createDelete(fTable.getName(), fieldList);
        try
            {
            fStatement = fConnection.prepareStatement(sql);
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        setUpdate(true);
        }

    /**
     * The SQL is built from a whole query definition, as in prepareSelect, but the statement runs
     * as an update.
     */
    public void prepareDeleteAll (QueryDefinition queryDefinition)
        throws QueryException
        {
        fSQL = fDBSQL.createDeleteAll(queryDefinition);
        try
            {
            fStatement = fConnection.prepareStatement(fSQL);
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        setUpdate(true);
        }

    /**
     * Chooses one of four bindings: null becomes a VARCHAR null, a wrapped local timestamp becomes
     * a Timestamp, a "datetime" value becomes a Timestamp when the data source asks for it, and
     * anything else is bound as a string. Date text that fails to parse is reported as
     * QueryException.
     */
    public void bindStringVariable (int idx, String value, String type)
        throws QueryException
        {
        try
            {
            if (value == null)
                fStatement.setNull(idx, Types.VARCHAR);
            else if (timestamp(value)) // value is a local (client-request), absolute date-time
                {
                // Worked offsets: substring(8, 31 - 4) is substring(8, 27), which keeps the 19
                // characters between prefix and suffix. The timestamp check has already confirmed
                // the length is 31.
                String ts = value.substring(LOCAL_TIMESTAMP_PREFIX.length(), LOCAL_TIMESTAMP_LENGTH - LOCAL_TIMESTAMP_SUFFIX.length()); // exclude prefix & suffix
                Date d = StringUtil.dateFromString(ts);
                // Bound without a Calendar, so the driver uses the JVM's default time zone, unlike
                // the datetime branch below.
                fStatement.setTimestamp(idx, new Timestamp(d.getTime()));
                }
            else if (fBindDatatimeAsTimestamp && type != null && type.equals("datetime")) // value is a server-defined date-time
                {
                Date d = StringUtil.dateFromString(value);
                Timestamp ts = new Timestamp(d.getTime());
                if (!StringUtil.empty(fTimeZone))
                    {
                    // bind in the data source's time zone
                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(fTimeZone));
                    // The Calendar tells the driver which zone to use when it builds the SQL
                    // timestamp value.
                    fStatement.setTimestamp(idx, ts, cal);
                    }
                else
                    {
                    fStatement.setTimestamp(idx, ts);
                    }
                }
            else
                fStatement.setString(idx, value);
            }
        catch (ParseException e)
            {
            throw new QueryException(e);
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        }
    
    /**
     * All three checks must pass. A 31-character value with other delimiters is bound as an
     * ordinary string.
     */
    private boolean timestamp (String value)
        {
        return value.length() == LOCAL_TIMESTAMP_LENGTH && value.startsWith(LOCAL_TIMESTAMP_PREFIX) && value.endsWith(LOCAL_TIMESTAMP_SUFFIX);
        }

    public void bindBinaryVariable (int idx, byte [] value)
        throws QueryException
        {
        try
            {
            fStatement.setBytes(idx, value);
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        }

    /**
     * In batch mode an update runs as one transaction: it commits on success, and rolls back and
     * rethrows on failure.
     */
    public void execute()
        throws QueryException
        {
        try
            {
            if (isUpdate())
                {
                if (fBatchExecution)
                    {
                    try
                        {
                        fStatement.executeBatch();
                        fConnection.commit();
                        }
                    catch (SQLException e)
                        {
                        fConnection.rollback();
                        throw e;
                        }
                    finally
                        {
                        // Runs on success and failure alike. The next addBatch then starts a new
                        // batch, and the connection gets back the auto-commit setting saved by the
                        // first addBatch.
                        fBatchExecution = false;
                        fConnection.setAutoCommit(fAutoCommit);
                        fStatement.clearBatch();
                        }
                    }
                else
                    fStatement.executeUpdate();
                }
            else
                fResultSet = fStatement.executeQuery();
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        }

    public int getColumnCount ()
        throws QueryException
        {
        getColumnMetaData();
        try
            {
            ResultSetMetaData rsmd = fResultSet.getMetaData();
            return rsmd.getColumnCount();
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        }

    /**
     * Returns JDBC's column label, which is the AS alias when the SQL gives one and otherwise the
     * column name.
     */
    public String getColumnName (int idx)
        throws QueryException
        {
        getColumnMetaData();
        try
            {
            ResultSetMetaData rsmd = fResultSet.getMetaData();
            return rsmd.getColumnLabel(idx);
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        }
    
    /**
     * This class supplies no separate labels; getColumnName already returns the JDBC label.
     */
    public String getColumnLabel (int idx)
        throws QueryException
        {
        return null;
        }

    /**
     * Maps the driver's type code and scale to one of the names produced by translateType.
     */
    public String getColumnType (int idx)
        throws QueryException
        {
        getColumnMetaData();
        try
            {
            ResultSetMetaData rsmd = fResultSet.getMetaData();
            return translateType(rsmd.getColumnType(idx), rsmd.getScale(idx), fRdbms);
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        }

    public int getColumnDisplaySize (int idx)
        throws QueryException
        {
        getColumnMetaData();
        try
            {
            ResultSetMetaData rsmd = fResultSet.getMetaData();
            return rsmd.getColumnDisplaySize(idx);
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        }

    /**
     * Reference tables, reference fields, label columns, choice lists and formatted values are not
     * derived from JDBC metadata here, so these getters return null.
     */
    public String getColumnReferenceTable (int idx)
        throws QueryException
        {
        return null;
        }
    
    public String getColumnReferenceField (int idx)
        throws QueryException
        {
        return null;
        }

    public String getColumnUseAsLabel (int idx)
        throws QueryException
        {
        return null;
        }

    public ChoiceList getColumnChoiceList (int idx)
        throws QueryException
        {
        return null;
        }

    public String getColumnFormattedValue (int idx)
        throws QueryException
        {
        return null;
        }

    /**
     * Reads from the current row, so next must have returned true first.
     */
    public String getColumnStringValue (int idx)
        throws QueryException
        {
        try 
            {
            return fResultSet.getString(idx);
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        }
    
    public byte [] getColumnBinaryValue (int idx)
        throws QueryException
        {
        try 
            {
            return fResultSet.getBytes(idx);
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        }
    
    /**
     * Advances the result set of the last select; false means there are no more rows.
     */
    public boolean next ()
        throws QueryException
        {
        try 
            {
            return fResultSet.next();
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        }
    
    /**
     * Closes in order: result set, then statement, then connection. Each helper skips a null field
     * and nulls it afterwards, so close can be called repeatedly.
     */
    public void close ()
        {
        closeResultSet();
        closeStatement();
        closeConnection();
        }
    
    /**
     * Errors from close are dropped, and the finally block clears the field even then.
     */
    private void closeStatement ()
        {
        if (fStatement == null)
            return;
        try
            {
            fStatement.close();
            }
        catch (SQLException e)
            {
            // ignore
            }
        finally
            {
            fStatement = null;
            }
        }
    
    private void closeResultSet ()
        {
        if (fResultSet == null)
            return;
        try
            {
            fResultSet.close();
            }
        catch (SQLException e)
            {
            // ignore
            }
        finally
            {
            fResultSet = null;
            }
        }
    
    /**
     * Hands the connection back to DataServer instead of closing it directly.
     */
    private void closeConnection ()
        {
        if (fConnection == null)
            return;
        try
            {
            DataServer.freeConnection(fConnection);
            }
        finally
            {
            fConnection = null;
            }
        }

    /**
     * A last-chance release for an object that was never closed; the logged error records that a
     * connection was still held.
     */
    public void finalize ()
        {
        if (fConnection != null)
            {
            DataServer.logError("JDBCDataAccess.finalize: still had a connection");
            close();
            }
        }
    
    private void setUpdate (boolean update)
        {
        fUpdate = update;
        }
    
    private boolean isUpdate ()
        {
        return fUpdate;
        }

    /**
     * Ensures fResultSet exists for the metadata getters. If there is none, it runs SELECT * on
     * the quoted table name with WHERE 1 = 2. That condition is always false, so no rows come
     * back, but the result set still describes every column.
     */
    private void getColumnMetaData ()
        throws QueryException
        {
        if (fConnection == null)
            throw new QueryException("Not connected to a data source");
        if (fResultSet == null)
            {
            try 
                {
                fStatement = fConnection.prepareStatement("SELECT * FROM " + fDBSQL.addIdentifierQuotes(fTable.getName()) + " WHERE 1 = 2");
                fResultSet = fStatement.executeQuery();
                }
            catch (SQLException e)
                {
                throw new QueryException(e);
                }
            }
        }
    
    /**
     * Maps JDBC type codes to this package's type names. Example: NUMERIC with scale 2 gives
     * "decimal", and scale 0 gives "int". On Oracle any negative scale also gives "int". BOOLEAN
     * stays "boolean" only for Informix, and any unlisted type becomes "varchar".
     */
    public static String translateType (int columnType, int scale, String rdbms)
        {
        boolean oracle = rdbms.equals("oracle");
        boolean informix = rdbms.equals("informix");
        switch (columnType)
            {
            case Types.BOOLEAN:
                return informix ? "boolean" : "varchar";
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.NVARCHAR:
            case Types.NCHAR:
                return "varchar";
            case Types.DATE: 
            case Types.TIMESTAMP:
                return "datetime";
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
                // && binds tighter than ||, so this reads as scale == 0 || (oracle && scale < 0).
                return scale == 0 || oracle && scale < 0 ? "int" : "decimal";
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.BIGINT:
            case Types.TINYINT:
                return "int";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "varbinary";
            default:
                return "varchar";
            }
        }

    /**
     * Same pattern as prepareInsert, with the SQL built by createUpdate and the statement marked
     * as an update.
     */
    public void prepareUpdate (String [] fieldList)
            throws QueryException
            {
            fSQL = fDBSQL.createUpdate(fTable.getName(), fieldList);
            try
                {
                fStatement = fConnection.prepareStatement(fSQL);
                }
            catch (SQLException e)
                {
                throw new QueryException(e);
                }
            setUpdate(true);
            }
        
    /**
     * Lists the data source's tables, views, synonyms and aliases as rows with name and type, plus
     * a label for Cirro. It borrows fResultSet and closes it in finally, so a select's result set
     * must be fully read before this is called.
     */
    public RowSet getTables ()
        throws QueryException
        {
        TableDescriptor table = new TableListTableDescriptor(fTable.getDataSource());
        RowSet rows = new RowSet(table);
        try
            {
            DatabaseMetaData md = fConnection.getMetaData();
            String [] desiredTypes = new String []{"TABLE","VIEW","SYNONYM","ALIAS"};
            String desiredSchema = null;
            // Also used below by the DB2 filter, which keeps only tables in the user's own schema.
            String userName = fConnection.getMetaData().getUserName();
            // Oracle is limited to one schema: the data source catalog if one is set, otherwise
            // the user name.
            if (fDBSQL.oracle())
                desiredSchema = getOracleDesiredSchema(userName);

            fResultSet = md.getTables(null, desiredSchema, "%", desiredTypes);
            while (fResultSet.next())
                {
                IRow row = new Row(table);
                String cat = fResultSet.getString(1);
                String schema = StringUtil.nullToBlank(fResultSet.getString(2));
                String name = fResultSet.getString(3);
                String label = name;
                
                // DB2: only list tables in the user's own schema
                if (fDBSQL.db2() && !schema.equalsIgnoreCase(userName))
                    continue;
                
                if (fDBSQL.cirro())
                    {
                    // Cirro names are fully qualified as catalog.schema.table, while the label is
                    // built from the bare table name.
                    name = cat + "." + schema + "." + name;
                    row.setValue("label", StringUtil.labelFromName(label));
                    }
                
                row.setValue("name", name);
                
                String type = fResultSet.getString(4);
                // Only VIEW keeps its own type; TABLE, SYNONYM and ALIAS all become "table".
                if (type.equals("VIEW"))
                    type = "view";
                else
                    type = "table";
                row.setValue("type", type);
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
            closeResultSet();
            }
        }
    
    private String getOracleDesiredSchema (String userName)
        throws QueryException
        {
        String catalog = getCatalog();
        if (!StringUtil.empty(catalog))
            return catalog;
        return userName;
        }

    /**
     * Errors from the descriptor lookup are rewrapped as QueryException.
     */
    private String getCatalog ()
        throws QueryException
        {
        try
            {
            return fTable.getDataSourceDescriptor().getCatalog();
            }
        catch (DataServerException e)
            {
            throw new QueryException(e);
            }
        }
    
    /**
     * Delegates to JDBCForeignKeys using this object's connection, so connect must have run first.
     */
    public RowSet getForeignKeys () 
        throws QueryException, NotSupportedException
        {
        return new JDBCForeignKeys(fConnection, fTable.getDataSource(), fDBSQL.getRdbms(), getCatalog()).getForeignKeys();
        }
    

    /**
     * The first call of a batch saves the auto-commit setting and turns auto-commit off, so
     * execute can commit or roll back the whole batch. Later calls only add the currently bound
     * parameters.
     */
    public void addBatch () throws QueryException
        {
        try
            {
            if (!fBatchExecution)
                {
                fAutoCommit = fConnection.getAutoCommit();
                fConnection.setAutoCommit(false);
                }        
            fStatement.addBatch();
            fBatchExecution = true;
            }
        catch (SQLException e)
            {
            throw new QueryException(e);
            }
        }
    
    /**
     * Probes for an index on columnName with the show-index SQL, which takes one bound parameter;
     * any returned row means the index exists. Otherwise the index is created. If unique is
     * requested, a failure is reported as UniqueIndexException. The finally block closes the
     * statement on every path, including the early return.
     */
    public void addIndexIfNotExists (String tableName, String columnName, boolean unique)
        throws QueryException
        {
        fSQL = fDBSQL.createShowIndex(tableName);
        try
            {
            fStatement = fConnection.prepareStatement(fSQL);
            fStatement.setString(1, columnName);
            fResultSet = fStatement.executeQuery();
            if (fResultSet.next())
                return; // index already exists, nothing to do
            
            // The probe must be closed before fStatement and fResultSet are replaced by the create
            // statement.
            closeResultSet();
            closeStatement();
            fSQL = fDBSQL.createIndex(tableName, columnName, unique);
            fStatement = fConnection.prepareStatement(fSQL);
            fStatement.execute();
            }
        catch (SQLException e)
            {
            if (unique)
                throw new UniqueIndexException(e);
            throw new QueryException(e);
            }
        finally
            {
            closeResultSet();
            closeStatement();
            }
        }

    /**
     * Builds a new array on each call, so a caller that changes it does not affect later results.
     */
    public String[] getSupportedAggregateFunctions ()
        {
        String [] as = {"sum", "count rows", "count distinct values", "count non-empty values"
                        , "average", "min", "max"
                        };
        return as;
        }

    /**
     * Returns blank rather than null before any SQL has been prepared.
     */
    public String getSQL ()
        {
        return StringUtil.nullToBlank(fSQL);
        }
    
    public String getWarning ()
        {
        return null;
        }

    /**
     * Stored procedure calls are not supported, so this always throws.
     */
    public void prepareCall (CallDefinition callDefinition)
        throws QueryException
        {
        throw new QueryException(new NotSupportedException());
        }

    public String getVersion ()
        throws QueryException
        {
        return "Version information is not available.";
        }
    }
