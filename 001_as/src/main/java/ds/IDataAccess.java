/*
 * Contract for a database backend that prepares a statement, binds variables, executes it and then
 * walks result rows and columns. The Informix implementations read their select-list type arrays
 * at idx-1, so column indexes there start at 1. They also capture per-query state in prepareSelect
 * that getColumnStringValue depends on, so a prepare call comes before execute and before any
 * column reads.
 */
package ds;

//----------------------------------------------------------------------------

public interface IDataAccess {
  void connect() throws QueryException;
  void prepareSelect(QueryDefinition queryDefinition) throws QueryException;
  void prepareUpdate(String[] fieldList) throws QueryException;
  void prepareInsert(String[] fieldList) throws QueryException;
  void prepareDelete(String[] pk) throws QueryException;
  void prepareDeleteAll(QueryDefinition queryDefinition) throws QueryException;
  void prepareCall(CallDefinition call) throws QueryException;

  void bindStringVariable(int idx, String type, String value) throws QueryException;
  void bindBinaryVariable(int idx, byte[] value) throws QueryException;

  void execute() throws QueryException;

  int getColumnCount() throws QueryException;
  String getColumnName(int idx) throws QueryException;
  String getColumnLabel(int idx) throws QueryException;
  String getColumnType(int idx) throws QueryException;
  int getColumnDisplaySize(int idx) throws QueryException;
  String getColumnReferenceTable(int idx) throws QueryException;
  String getColumnReferenceField(int idx) throws QueryException;
  String getColumnUseAsLabel(int idx) throws QueryException;
  ChoiceList getColumnChoiceList(int idx) throws QueryException;

  boolean next() throws QueryException;

  /**
   * Formatted and plain string reads are separate so an implementation can convert the raw text,
   * as the Informix classes do for duration columns in getColumnStringValue.
   */
  String getColumnFormattedValue(int idx) throws QueryException;
  String getColumnStringValue(int idx) throws QueryException;
  byte[] getColumnBinaryValue(int idx) throws QueryException;

  void close();

  RowSet getTables() throws QueryException;
  RowSet getForeignKeys() throws QueryException, NotSupportedException;

  void addBatch() throws QueryException;

  void addIndexIfNotExists(String tableName, String indexName, boolean allowDuplicateValues) throws QueryException;

  String[] getSupportedAggregateFunctions();

  String getSQL();

  String getVersion() throws QueryException;

  String getWarning();
}

//----------------------------------------------------------------------------
