/*
 * Runs read-only SQL against a remote data source by sending an AgentRequest and parsing the text
 * reply into a RowSet. Call order matters: connect builds the request and SQL dialect,
 * prepareSelect and bindStringVariable fill it in, execute calls the subclass's process to set
 * fResponse and then parses it, and next plus the getColumn methods walk the rows. Table lists,
 * foreign keys, column metadata and the version reuse the same request and execute path. Inserts,
 * updates, deletes, calls and binary binds are rejected with NotSupportedException.
 */
package ds;

import ds.cs.AgentRequest;
import ds.cs.AgentResponse;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Access data from a remote data source via an agent.
 *
 */
public abstract class AbstractAgentSQLDataAccess implements IDataAccess, IConstants {

	/**
	 * Built in connect and changed by every later prepare, metadata and list call, so it holds all
	 * settings made so far.
	 */
	protected AgentRequest fRequest;
	protected DataSourceDescriptor fDataSource;
	/**
	 * Set by process(); execute treats null as a timeout.
	 */
	protected AgentResponse fResponse;
	private DBSQL fDBSQL;
	private TableDescriptor fTable;
	private TableDescriptor fGroupByTableDescriptor;
	private SelectList fSelectList;
	private String[] fFieldNames;
	private String[] fFieldSizes;
	private String[] fFieldTypes;
	private RowSet fRowSet;
	/**
	 * Starts at -1 so that the first next() moves to row 0.
	 */
	private int fCurrentRow;
	private boolean fGroupByQuery;
	private String fSQL;
	private String fVersion;
	private ds.ConnectionPermit fConnection;

	/**
	 * The row set starts empty for the given table; prepareSelect replaces it for group-by
	 * queries.
	 */
	public AbstractAgentSQLDataAccess(TableDescriptor table) {
		fTable = table;
		fRowSet = new RowSet(fTable);
		fCurrentRow = -1;
	}

	@Override
	public void connect() throws QueryException {
		try {
			fRequest = new AgentRequest();
			fDataSource = this.fTable.getDataSourceDescriptor();
			// Agent user, data source id and key are copied from the table's data source onto the
			// request.
			fRequest.setAgentUserId(fDataSource.getAgent());
			fRequest.setDataSourceId(fDataSource.getId());
			fRequest.setAgentKey(fDataSource.getKey());
			// The SQL builder matches the data source's RDBMS so that quoting and syntax fit the
			// remote database.
			fDBSQL = new DBSQL(fDataSource.getRdbms());
			getAConnection();
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
	}

	/*
	 * Establish a connection to the data source.
	 */
	private void getAConnection() throws QueryException {

		try {
			fConnection = DataServer.getPermit(fTable.getDataSource());
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
		// A null permit is reported as a failure, so no query runs without one.
		if (fConnection == null)
			throw new QueryException(
					"AbstractAgentSQLDataAccess: could not obtain a connection");
	}

	@Override
	public void prepareSelect(QueryDefinition queryDefinition) throws QueryException {
		fSQL = fDBSQL.createSelect(queryDefinition);
		fRequest.setSQL(fSQL);
		fRequest.setLimit(queryDefinition.getLimit());
		fSelectList = queryDefinition.getSelectList();
		fGroupByQuery = queryDefinition.isGroupByQuery();
		// Group-by rows have their own column layout, so rows are built from the group-by
		// descriptor instead of the base table.
		if (fGroupByQuery) {
			fGroupByTableDescriptor = queryDefinition
					.getGroupByTableDescriptor();
			fRowSet = new RowSet(fGroupByTableDescriptor);
		}
	}

	@Override
	public void bindStringVariable(int idx, String value, String type) throws QueryException {
		fRequest.addBindVariable(idx, value, type);
	}

	/**
	 * Must send fRequest and set fResponse, or leave it null if no reply came.
	 */
	public abstract void process() throws InterruptedException,
			DataServerException;

	@Override
	public void execute() throws QueryException {
		// Cleared first so that a reply from an earlier call cannot be parsed again or hide a
		// timeout.
		fResponse = null;
		try {
			process();
			if (fResponse != null) {
				BufferedReader reader = fResponse.getReader();
				readResponseData(reader);
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored. fResponse stays null, so the call ends in
			// QueryTimedOutException below.
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			throw new QueryException(e);
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
		if (fResponse == null)
			throw new QueryTimedOutException("Request timed out");
	}

	/**
	 * The reply holds three header lines (field names, types, sizes) and then one CSV line per
	 * row. A data line ending in a backslash goes on to the next line: with "a,b\" then "c", the
	 * backslash is dropped and a newline joins them, giving "a,b\nc". Values are matched to
	 * columns by position against the header names.
	 */
	private void readResponseData(BufferedReader reader)
			throws DataServerException, IOException {
		String line = null;
		String exLine = null;
		RemoteDataAccessUtil util = new RemoteDataAccessUtil();
		try {
			fFieldNames = util.readHeaderLineFields(reader);
			fFieldTypes = util.readHeaderLineFields(reader);
			fFieldSizes = util.readHeaderLineFields(reader);
			while ((line = util.readLine(reader)) != null) {
				exLine = line;
				while (line != null && line.charAt(line.length() - 1) == '\\') {// join
					line = util.readLine(reader);// lines
					if (line != null)
						exLine = exLine.substring(0, exLine.length() - 1) + "\n" + line;
				}
				String[] fieldValues = StringUtil.splitCSV(exLine);
				Row row =
						fGroupByQuery ? new Row(fGroupByTableDescriptor) : new Row(
								fTable);
				row.setSelectList(fSelectList);
				for (int i = 0; i < fFieldNames.length; i++)
					row.setValue(fFieldNames[i], fieldValues[i]);
				fRowSet.add(row);
			}
		} finally {
			// The version the agent reported is kept and the reader closed even when parsing
			// fails.
			setVersion(util.getVersion());
			reader.close();
		}

	}

	@Override
	public int getColumnCount() throws QueryException {
		this.getColumnMetaData();
		return fFieldNames.length;
	}

	@Override
	public String getColumnName(int idx) throws QueryException {
		this.getColumnMetaData();
		// Column indexes are 1-based: with 3 fields, 1 to 3 are valid, and 0 or 4 throw.
		if (idx > 0 && idx <= fFieldNames.length)
			return fFieldNames[idx - 1];
		throw new QueryException("AgentSQLDataAccess: getColumnName failed");
	}

	@Override
	public String getColumnLabel(int idx) throws QueryException {
		return null;
	}

	@Override
	public String getColumnType(int idx) throws QueryException {
		this.getColumnMetaData();
		if (idx > 0 && idx <= fFieldNames.length)
			return fFieldTypes[idx - 1];
		throw new QueryException("AgentSQLDataAccess: getColumnType failed");
	}

	@Override
	public int getColumnDisplaySize(int idx) throws QueryException {
		this.getColumnMetaData();
		if (idx > 0 && idx <= fFieldNames.length)
			return Integer.parseInt(fFieldSizes[idx - 1]);
		throw new QueryException(
				"AgentSQLDataAccess: getColumnDisplaySize failed");
	}

	@Override
	public String getColumnReferenceTable(int idx) throws QueryException {
		return null;
	}

	@Override
	public String getColumnReferenceField(int idx) throws QueryException {
		return null;
	}

	@Override
	public String getColumnUseAsLabel(int idx) throws QueryException {
		return null;
	}

	@Override
	public ChoiceList getColumnChoiceList(int idx) throws QueryException {
		return null;
	}

	@Override
	public String getColumnFormattedValue(int idx) throws QueryException {
		return null;
	}

	@Override
	public String getColumnStringValue(int idx) throws QueryException {
		// Reads from the row that the last next() selected, by 1-based column index.
		IRow r = fRowSet.getRow(fCurrentRow);
		return r.getValue(fFieldNames[idx - 1]);
	}

	@Override
	public byte[] getColumnBinaryValue(int idx) throws QueryException {
		IRow r = fRowSet.getRow(fCurrentRow);
		// Binary values travel as Base64 text and are decoded here; null stays null.
		String base64value = r.getValue(fFieldNames[idx - 1]);
		if (base64value == null)
			return null;
		try {
			return StringUtil.base64ToByte(base64value);
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
	}

	@Override
	public boolean next() throws QueryException {
		// With 2 rows and fCurrentRow -1, next returns true twice, moving to 0 and then 1, and
		// false after that.
		if (fRowSet.size() > fCurrentRow + 1) {
			fCurrentRow++;
			return true;
		}
		return false;
	}

	private void getColumnMetaData() throws QueryException {
		// Headers are fetched only when no query has filled them. The condition 1 = 2 returns
		// column headers but no rows, and setNoRowData asks the agent to skip row data.
		if (fFieldNames == null) {
			fSQL =
					"SELECT * FROM " + fDBSQL.addIdentifierQuotes(fTable.getName())
							+ " WHERE 1 = 2";
			fRequest.setSQL(fSQL);
			fRequest.setNoRowData(true);
			execute();
		}

	}

	@Override
	public RowSet getTables() throws QueryException {
		// The list is read into a fresh row set for the table-list layout. fTable is switched so
		// that parsed rows use that layout, and the finally block puts it back.
		fGroupByQuery = false;
		TableDescriptor saved = fTable;
		TableDescriptor table = new TableListTableDescriptor(fTable.getDataSource());
		try {
			fSQL = "get tables";
			fRequest.setSQL("");
			fRequest.setGetTables(true);
			fRowSet = new RowSet(table);
			fTable = table;
			execute();
			for (int i = 0; i < fRowSet.size(); i++) {
				IRow row = fRowSet.getRow(i);
				// Any type other than a case-insensitive "view" is reported as "table", so callers
				// see exactly two values.
				if (row.getValue("type").equalsIgnoreCase("view"))
					row.setValue("type", "view");
				else
					row.setValue("type", "table");
			}
			return fRowSet;
		} catch (DataServerException e) {
			throw new QueryException(e);
		} finally {
			fTable = saved;
		}
	}

	@Override
	public RowSet getForeignKeys() throws NotSupportedException,
			QueryException {
		fGroupByQuery = false;
		TableDescriptor saved = fTable;
		TableDescriptor table = new ForeignKeyListTableDescriptor(fTable.getDataSource());
		try {
			fSQL = "get foreign keys";
			fRequest.setSQL("");
			fRequest.setGetForeignKeys(true);
			fRowSet = new RowSet(table);
			fTable = table;
			execute();

			fRowSet = new RowSet(table);
			fTable = table;
			BufferedReader reader = fResponse.getReader();
			readResponseData(reader);
			return fRowSet;

		} catch (IOException e) {
			throw new QueryException(e);
		} catch (DataServerException e) {
			throw new QueryException(e);
		} finally {
			fTable = saved;
		}
	}

	/**
	 * The permit is released once and the field cleared even if close throws, so a second call
	 * does nothing.
	 */
	@Override
	public void close() {
		if (fConnection == null)
			return;
		try {
			fConnection.close();
		} finally {
			fConnection = null;
		}
	}

	@Override
	public void prepareInsert(String[] fieldList) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	@Override
	public void prepareDelete(String[] fieldList) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	@Override
	public void prepareDeleteAll(QueryDefinition queryDefinition) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	@Override
	public void prepareUpdate(String[] fieldList) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	@Override
	public void bindBinaryVariable(int idx, byte[] value) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	@Override
	public void addBatch() throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	@Override
	public void addIndexIfNotExists(String tableName, String columnName,
			boolean unique) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	@Override
	public void prepareCall(CallDefinition callDefinition) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	@Override
	public String[] getSupportedAggregateFunctions() {
		return new String[] { "sum", "count rows", "count distinct values",
				"count non-empty values", "average", "min", "max" };
	}

	@Override
	public String getSQL() {
		return StringUtil.nullToBlank(fSQL);
	}

	public void setVersion(String version) {
		fVersion = version;
	}

	@Override
	public String getVersion() throws QueryException {
		// Asks the agent only when no reply has set a version yet. A failed request gives the
		// fixed message instead of an error.
		if (fVersion == null) {
			fRequest.setGetVersion(true);
			try {
				execute();
			} catch (DataServerException e) {
			}
		}
		return (fVersion != null ? fVersion : "Version information is not available.");
	}

	@Override
	public String getWarning() {
		return null;
	}
}
