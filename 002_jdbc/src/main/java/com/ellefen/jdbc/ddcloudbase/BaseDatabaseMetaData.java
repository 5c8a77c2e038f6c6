/*
 * Answers JDBC metadata for one connection. The four driver-identity getters read
 * driver.properties from the package of the concrete subclass. The static getVersionNumber reads
 * the same file by the key DriverFactory gives a driver object. getConnection hands back the
 * connection given at construction. Every other method this class defines throws
 * SQLFeatureNotSupportedException whatever its arguments and whether or not the connection is
 * closed, so callers that browse schemas or probe capabilities must catch it as an SQLException.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

/**
 * DatabaseMetaData of a connection. The driver's name and version come from driver.properties in
 * the driver's package (com/ellefen/jdbc/&lt;driver key&gt;/).
 */
public abstract class BaseDatabaseMetaData extends BaseWrapper implements DatabaseMetaData {
    /**
     * Held only for getConnection; no method here reads its state, so metadata calls behave the
     * same after the connection closes.
     */
    protected final BaseConnection connection;

    protected BaseDatabaseMetaData(BaseConnection connection) {
        this.connection = connection;
    }

    /** Without the file no version is known: the numbers read as 0. */
    static Properties driverInfo(String driverKey) {
        // Each call goes back to DriverFactory.loadProperties; this class keeps no copy of the
        // result.
        return DriverFactory.loadProperties(driverKey, "driver.properties");
    }

    /**
     * Falls back to "0" only when the entry is absent; a present but non-numeric entry still makes
     * Integer.parseInt throw NumberFormatException. For example, an entry of 3 under the given
     * name yields 3. Being static, it needs a BaseDriver but no connection.
     */
    public static int getVersionNumber(String name, BaseDriver driver) {
        return Integer.parseInt(driverInfo(DriverFactory.getDriverKey(driver)).getProperty(name, "0"));
    }

    private String info(String name) {
        // The runtime class's package decides the key. A subclass in com.ellefen.jdbc.ddcloud
        // reads the ddcloud file, so moving a subclass to another package changes which file it
        // reads.
        String key = getClass().getPackage().getName();
        return driverInfo(key.substring(key.lastIndexOf('.') + 1)).getProperty(name);
    }

    public String getDriverVersion() {
        // Returns null when the entry is absent, since Properties.getProperty without a default
        // yields null.
        return info("driverVersion");
    }

    public String getDriverName() {
        return info("driverName");
    }

    public int getDriverMajorVersion() {
        // Unlike getVersionNumber there is no "0" default: an absent entry passes null to
        // Integer.parseInt, which throws the unchecked NumberFormatException rather than
        // SQLException.
        return Integer.parseInt(info("driverMajorVersion"));
    }

    public int getDriverMinorVersion() {
        // Same rule as the major version: the entry must be present and a plain decimal integer
        // such as 2.
        return Integer.parseInt(info("driverMinorVersion"));
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    // JDBC methods this driver does not offer.

    public boolean allProceduresAreCallable() throws SQLException {
        // Every query from here to the end throws the same exception type regardless of arguments.
        // Callers that catch SQLException also catch it, since SQLFeatureNotSupportedException is
        // a subclass.
        throw new SQLFeatureNotSupportedException();
    }

    public boolean allTablesAreSelectable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The int is a ResultSet type constant; no value is accepted, including the forward-only type
     * BaseConnection uses by default.
     */
    public boolean deletesAreDetected(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Consistent with BaseConnection, whose generated-key prepareStatement overloads also throw.
     */
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Like every ResultSet-returning query below, no result set is built; the caller gets the
     * exception before any row.
     */
    public ResultSet getAttributes(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The scope and nullable arguments are not examined any more than the names.
     */
    public ResultSet getBestRowIdentifier(String arg0, String arg1, String arg2, int arg3, boolean arg4) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getCatalogSeparator() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getCatalogTerm() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Catalogs, schemas and table types cannot be listed: getCatalogs, both getSchemas overloads
     * and getTableTypes throw.
     */
    public ResultSet getCatalogs() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getColumnPrivileges(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Column listings are not answered, so code that describes a table before querying it must
     * handle the exception.
     */
    public ResultSet getColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The six arguments name the parent and foreign tables; none is looked at.
     */
    public ResultSet getCrossReference(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Only the driver's own version is known, through driver.properties above. The database's
     * version numbers, product name and product version are not reported.
     */
    public int getDatabaseMajorVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getDatabaseMinorVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getDatabaseProductName() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getDatabaseProductVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Matches BaseConnection, whose getTransactionIsolation and setTransactionIsolation also
     * throw.
     */
    public int getDefaultTransactionIsolation() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getExportedKeys(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getExtraNameCharacters() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getFunctionColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getFunctions(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * JDBC defines a single space as the answer for "quoting not supported". This method gives no
     * string at all, so code that builds quoted SQL must catch the exception.
     */
    public String getIdentifierQuoteString() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getIndexInfo(String arg0, String arg1, String arg2, boolean arg3, boolean arg4) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The JDBC version is not reported either, though the driver's own major and minor numbers
     * are.
     */
    public int getJDBCMajorVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getJDBCMinorVersion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The getMax methods in this run never return a number, so the JDBC convention of 0 for "no
     * limit or unknown" is never returned. Each call ends in the exception.
     */
    public int getMaxBinaryLiteralLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxCatalogNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxCharLiteralLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxColumnNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxColumnsInIndex() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxColumnsInSelect() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxColumnsInTable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Connection pools that size themselves from this value get the exception instead of a count.
     */
    public int getMaxConnections() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxCursorNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxIndexLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxProcedureNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxRowSize() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxSchemaNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxStatementLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxStatements() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxTableNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxTablesInSelect() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public int getMaxUserNameLength() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * In JDBC each of the four function-list getters (numeric, string, system, time and date)
     * returns a comma-separated list; none produces a list here.
     */
    public String getNumericFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Key and index discovery (primary keys, exported keys, cross references, index info) is not
     * answered by any method of this class.
     */
    public ResultSet getPrimaryKeys(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getProcedureColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getProcedureTerm() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Matches BaseConnection, whose prepareCall overloads all throw, so procedures can be neither
     * listed nor called.
     */
    public ResultSet getProcedures(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getPseudoColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * BaseConnection's getHoldability and setHoldability throw as well.
     */
    public int getResultSetHoldability() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getSQLKeywords() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * JDBC expects sqlStateXOpen or sqlStateSQL. Neither is given, so a caller cannot learn here
     * which SQLState convention the driver's exceptions follow.
     */
    public int getSQLStateType() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getSchemaTerm() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getSchemas() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getSchemas(String arg0, String arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getSearchStringEscape() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getStringFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getSuperTables(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getSuperTypes(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getSystemFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getTablePrivileges(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getTableTypes() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public String getTimeDateFunctions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The SQL types the driver handles cannot be discovered through this method.
     */
    public ResultSet getTypeInfo() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getUDTs(String arg0, String arg1, String arg2, int[] arg3) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The connection URL is neither kept nor reported by this class.
     */
    public String getURL() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public ResultSet getVersionColumns(String arg0, String arg1, String arg2) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean insertsAreDetected(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean isCatalogAtStart() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Differs from BaseConnection.isReadOnly, which returns false on an open connection; ask the
     * connection rather than its metadata.
     */
    public boolean isReadOnly() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean locatorsUpdateCopy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * None of the four null-ordering queries answers, so a caller cannot learn where NULLs sort.
     */
    public boolean nullsAreSortedAtEnd() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean nullsAreSortedAtStart() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean nullsAreSortedHigh() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean nullsAreSortedLow() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The six visibility queries take a ResultSet type constant and answer for none, including
     * TYPE_FORWARD_ONLY.
     */
    public boolean othersDeletesAreVisible(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean othersInsertsAreVisible(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean othersUpdatesAreVisible(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean ownDeletesAreVisible(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean ownInsertsAreVisible(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean ownUpdatesAreVisible(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * None of the six identifier-case queries answers, so code that adjusts identifier case before
     * a lookup must choose a case itself.
     */
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * No SQL grammar level is declared: not the three ANSI-92 levels, nor the minimum, core and
     * extended grammars.
     */
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Callers that check this before batching get the exception, not false.
     */
    public boolean supportsBatchUpdates() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The five catalog-placement queries, in data manipulation, index, privilege, procedure and
     * table definitions, all throw; the schema ones further down do the same.
     */
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsColumnAliasing() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsConvert() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Both arguments are java.sql.Types codes; no pair is reported as convertible.
     */
    public boolean supportsConvert(int arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Agrees with generatedKeyAlwaysReturned above: generated-key support is not reported either
     * way.
     */
    public boolean supportsGetGeneratedKeys() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsGroupBy() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsLikeEscapeClause() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Neither multiple open results nor multiple result sets is reported.
     */
    public boolean supportsMultipleOpenResults() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsMultipleResultSets() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsNamedParameters() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The four cursor and statement survival queries across commit and rollback give no answer.
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsOuterJoins() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsPositionedDelete() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Even TYPE_FORWARD_ONLY with CONCUR_READ_ONLY, the pair BaseConnection.createStatement()
     * uses, gets the exception rather than true.
     */
    public boolean supportsResultSetConcurrency(int arg0, int arg1) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsResultSetHoldability(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * No result set type is confirmed, including the forward-only type the connection's default
     * statements use.
     */
    public boolean supportsResultSetType(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * BaseConnection's setSavepoint, rollback(Savepoint) and releaseSavepoint throw too, so
     * savepoints are absent at both levels.
     */
    public boolean supportsSavepoints() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Statement pooling is neither confirmed nor denied.
     */
    public boolean supportsStatementPooling() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsStoredProcedures() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The four subquery queries (comparisons, EXISTS, IN, quantified) all throw.
     */
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The int is a Connection.TRANSACTION_* level; none is confirmed, in line with
     * setTransactionIsolation on the connection.
     */
    public boolean supportsTransactionIsolationLevel(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Transaction support is not reported; a caller must learn it from the connection's own
     * behaviour.
     */
    public boolean supportsTransactions() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean supportsUnion() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Neither UNION nor UNION ALL support is reported.
     */
    public boolean supportsUnionAll() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean updatesAreDetected(int arg0) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * The last two queries, on local file storage, also give no answer; like every method in this
     * run they reach the throw without needing an open connection.
     */
    public boolean usesLocalFilePerTable() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    public boolean usesLocalFiles() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
