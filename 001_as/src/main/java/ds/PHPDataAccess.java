/*
 * Runs read-only queries against a remote PHP script over HTTP and serves the reply as an
 * in-memory row set. prepareSelect copies the query parts into fields. execute then opens a
 * connection, posts those parts as URL-encoded form parameters and parses the reply into fRowSet,
 * which next and getColumnStringValue walk through. Each reply starts with three header lines
 * (field names, types, sizes) followed by one line per row. getTables, getForeignKeys and
 * getVersion reuse the same post-and-parse path by setting request flags and pointing fTable at a
 * descriptor that fits their result. Writes, binary values and calls are refused with a
 * QueryException.
 */
package ds;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

public class PHPDataAccess implements IDataAccess, IConstants {
	/**
	 * Its name is posted as the table parameter, and it describes the rows of non-grouped results.
	 */
	private TableDescriptor fTable;
	private Condition fCondition;
	private OrderByList fOrderBy;
	/**
	 * Row descriptor used instead of fTable when the query is grouped, since grouped result
	 * columns come from this descriptor.
	 */
	private TableDescriptor fGroupByTableDescriptor;
	private SelectList fSelectList;
	private FromList fFromList;
	private String[] fGroupBy;
	private String[] fGroupByFunction;
	private String[] fGroupByExpression;
	private String[] fGroupByExpressionAggregate;
	/**
	 * Values collected by bindStringVariable in call order, sent as one CSV string alongside the
	 * condition.
	 */
	private StringArray fBindVars;
	private String[] fFieldNames;
	private String[] fFieldSizes;
	private String[] fFieldTypes;
	private RowSet fRowSet;
	/**
	 * Index into fRowSet of the current row; -1 means next() has not yet been called.
	 */
	private int fCurrentRow;	
	/**
	 * Request flags below are each posted as "yes" or "no".
	 */
	private boolean fGroupByQuery;
	private boolean fAllDataPoints;
	private boolean fGetTables;
	private boolean fGetForeignKeys;
	private boolean fNoRowData;
	private boolean fGetVersion;
	private HTTPConnection fHTTPConn;

	private DataSourceDescriptor fDataSource;
	/**
	 * -1 means no limit and is posted as an empty value.
	 */
	private int fLimit;
	/**
	 * Created anew by each readResponseData, so getSQL and getRemoteVersion reflect only the
	 * latest reply.
	 */
	private RemoteDataAccessUtil fRemoteDataAccessUtil;
	/**
	 * These three are recomputed by checkNewGrouping on every execute from the group-by functions.
	 */
	private boolean fGroupingByDayOfWeek;
	private boolean fGroupingByDayOfMonth;
	private boolean fGroupingByHourOfDay;
	
	public PHPDataAccess(TableDescriptor table) {
		fTable = table;
		fBindVars = new StringArray();
		fRowSet = new RowSet(fTable);
		fCurrentRow = -1;
	}

	public void connect() throws QueryException {
	}

	/**
	 * For non-grouped queries the group arrays are set to empty, so sendPost posts blank group
	 * parameters.
	 */
	public void prepareSelect(QueryDefinition queryDefinition) 
			throws QueryException {
		fSelectList = queryDefinition.getSelectList();
		fFromList = queryDefinition.getFromList();
		fCondition = queryDefinition.getCondition();
		fOrderBy = queryDefinition.getOrderByList();
		fGroupByQuery = queryDefinition.isGroupByQuery();
		if (fGroupByQuery) {
			fAllDataPoints = queryDefinition.isAllDataPoints();
			fGroupByTableDescriptor = queryDefinition.getGroupByTableDescriptor();
			fGroupBy = queryDefinition.getGroupByFieldList();
			fGroupByFunction = queryDefinition.getGroupByFunctionList();
			fGroupByExpression = queryDefinition.getGroupByExpressionList();
			fGroupByExpressionAggregate = queryDefinition.getGroupByExpressionAggregateList();
		}
		else {
			fGroupBy = new String[0];
			fGroupByFunction = new String[0];
			fGroupByExpression = new String[0];
			fGroupByExpressionAggregate = new String[0];
		}
		fLimit = queryDefinition.getLimit();
	}

	public void prepareInsert(String[] fieldList) throws QueryException {
		throw new QueryException ("PHPDataAccess: insert not supported");
	}
	
	public void prepareDelete(String[] fieldList) throws QueryException {
		throw new QueryException ("PHPDataAccess: delete not supported");
	}
	
	public void prepareDeleteAll(QueryDefinition queryDefinition) 
			throws QueryException {
		throw new QueryException ("PHPDataAccess: deleteAll not supported");
	}

	/**
	 * idx and type are ignored; only the order of calls is kept, so values must be bound in the
	 * order the condition expects them.
	 */
	public void bindStringVariable(int idx, String value, String type) 
			throws QueryException {
		fBindVars.add(value);
	}	

	/**
	 * The steps must run in this order: sendPost reads fDataSource set by openConnection, and the
	 * version check needs the version parsed by readResponseData.
	 */
	public void execute() throws QueryException {
		try {
			openConnection();
			sendPost();
			checkNewGrouping();
			readResponseData();
			String remoteVersion = getRemoteVersion();
			// The remote version is compared as a string; a missing version blocks day-of-week and
			// day-of-month grouping, and a missing or lexically older one also blocks hour-of-day
			// grouping, even though the rows were already read.
			if ((remoteVersion == null && (fGroupingByDayOfWeek || fGroupingByDayOfMonth))
					|| ((remoteVersion == null || remoteVersion.compareTo("2015-12-17") < 0) 
							&& fGroupingByHourOfDay)) {
				throw new QueryException("To perform grouping by day of week or by day of " +
						"month, you need to upgrade the Data Connector PHP Script.", null);
			}
		} catch (IOException e) {
			throw new QueryException(e);
		} catch (HTTPErrorException e) {
			// Maps 403 and 500 responses to explanatory messages; any other status is wrapped as
			// is.
			int responseCode = e.getResponseCode();
			if (responseCode == 403) {
				throw new QueryException(e, "The PHP Script rejected the request as unauthorized. " +
						"This is typically because the user name or password do not match " +
						"the script configuration.");
			}
			else if (responseCode == 500) {
				throw new QueryException(e, "The request failed due to a Web Server Error. " +
						"Please try your request again later.");
			}
			throw new QueryException(e);
		} catch (HTTPConnectionException e) {
			throw new QueryException(e, "Connection to the Web Server failed with the " +
					"following error: " + e.getMessage());
		} catch (DataServerException e) {
			// Runs before the generic rethrow so that a failure caused by an older script gets the
			// more specific message.
			checkVersionForFieldComparison();
			throw new QueryException(e);
		}
	}

	/**
	 * Returns without error when the reply carried a version at or after the cutoff; with no
	 * version or an older one, it throws only if the condition compares two fields.
	 */
	private void checkVersionForFieldComparison() throws QueryException {
		if (getRemoteVersion() != null &&
				getRemoteVersion().compareTo("2014-12-05") >= 0) {
			return;
		}
		if (fCondition != null && hasFieldComparisonOperator(fCondition)) {
			throw new QueryException("To compare a field against another field in your filter " +
					"condition, your administrator will need to upgrade the Bluefield Reporting PHP " +
					"Script on the Web Server.", null);
		}
	}

	/**
	 * Depth-first search: a predicate leaf reports its operator flag, and any other condition is
	 * treated as a LogicalCondition whose operands are searched, stopping at the first match. For
	 * example, (a = 1 AND b > c) returns true when the b > c operator compares against another
	 * field.
	 */
	private boolean hasFieldComparisonOperator(Condition condition) {
		if (condition instanceof PredicateCondition) {
			return ((PredicateCondition)condition).getOperator().isCompareToAnotherField();
		}
		for (Condition c : ((LogicalCondition)condition).getOperands()) {
			if (hasFieldComparisonOperator(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces fRowSet contents by appending one Row per reply line after the three header lines.
	 */
	private void readResponseData() throws DataServerException, IOException {
		String line = null;
		String exLine = null;
		BufferedReader reader = fHTTPConn.getReader();
		try {
			fRemoteDataAccessUtil = new RemoteDataAccessUtil();
			fFieldNames = fRemoteDataAccessUtil.readHeaderLineFields(reader);
			fFieldTypes = translateDataTypes(fRemoteDataAccessUtil.readHeaderLineFields(
				reader));
			fFieldSizes = fRemoteDataAccessUtil.readHeaderLineFields(reader);
			while ((line = fRemoteDataAccessUtil.readLine(reader)) != null) {
				// Example: lines "x,ab\" and "cd" become exLine "x,ab" + newline + "cd", and the
				// loop stops because "cd" has no trailing backslash.
				exLine = line;
				// A trailing backslash continues the row on the next line: it stands for a newline
				while (line != null && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
					line = fRemoteDataAccessUtil.readLine(reader);
					if (line != null) {
						exLine = exLine.substring(0, exLine.length() - 1) + "\n" + line;
					}
				}
				// An empty line is one empty value.
				String[] fieldValues = exLine.length() == 0 ? new String[] {""} : StringUtil.splitCSV(exLine);
				Row row = fGroupByQuery ? new Row(fGroupByTableDescriptor) : new Row(fTable);
				row.setSelectList(fSelectList);
				// Values are matched to header names by position, so a line with fewer values than
				// names throws ArrayIndexOutOfBoundsException.
				for (int i = 0; i < fFieldNames.length; i++) {
					row.setValue(fFieldNames[i], fieldValues[i]);
				}
				fRowSet.add(row);
			}
		} finally {
			// Closed even when parsing fails, so the connection's stream is released on every
			// path.
			reader.close();
		}
	}

	/**
	 * Every parameter key is always posted, with an empty value when the part is absent, so the
	 * script always receives the same set of keys. Multi-valued parts are joined as CSV first and
	 * then URL-encoded as one value.
	 */
	private void sendPost() throws IOException, DataServerException {
		String content = "table=" + URLEncoder.encode(fTable.getName(), "UTF-8");
		String user = fDataSource.getUser();
		String pass = fDataSource.getPassword();
		String dbName = fDataSource.getCatalog();
		if (user != null) {
			content += "&user=" + URLEncoder.encode(user, "UTF-8");
		}
		else {
			content += "&user=";
		}
		if (pass != null) {
			content += "&pass=" + URLEncoder.encode(pass, "UTF-8");
		}
		else {
			content += "&pass=";
		}
		if (dbName != null) {
			content += "&db_name=" + URLEncoder.encode(dbName, "UTF-8");
		}
		else {
			content += "&db_name=";
		}
		content += "&get_tables=" + (fGetTables ? "yes" : "no");
		content += "&get_foreign_keys=" + (fGetForeignKeys ? "yes" : "no");
		content += "&no_row_data=" + (fNoRowData ? "yes" : "no");
		content += "&get_version=" + (fGetVersion ? "yes" : "no");

		// Bind values are only posted together with a condition; without one they are dropped.
		if (fCondition != null) {		
			content += "&condition=" + URLEncoder.encode(fCondition.toXMLString(), "UTF-8");
			content += "&condition_variables=" + URLEncoder.encode(StringUtil.joinCSV(
				fBindVars.toArray()), "UTF-8");
		}
		else {
			content += "&condition=";
			content += "&condition_variables=";
		}
		if (fOrderBy != null && fOrderBy.size() > 0) {		
			// The four arrays are parallel: entry i of each describes the same sort column.
			String[] columnName = fOrderBy.getColumnNameArray();
			String[] tableAlias = fOrderBy.getTableAliasArray();
			String[] direction = fOrderBy.getDirectionArray();
			String[] function = fOrderBy.getFunctionArray();
			content += "&order_by=" + URLEncoder.encode(StringUtil.joinCSV(columnName), "UTF-8");
			content += "&order_by_table_alias=" + URLEncoder.encode(StringUtil.joinCSV(tableAlias), "UTF-8");
			content += "&order_by_direction=" + URLEncoder.encode(StringUtil.joinCSV(direction), "UTF-8");
			content += "&order_by_function=" + URLEncoder.encode(StringUtil.joinCSV(function), "UTF-8");
		}
		else {
			content += "&order_by=";
			content += "&order_by_table_alias=";
			content += "&order_by_direction=";
			content += "&order_by_function=";
		}
		content += "&all_data_points=" + (fAllDataPoints ? "yes" : "no");
		// fGroupBy is null after a listing or version request and empty for non-grouped queries;
		// both post blanks.
		if (fGroupBy != null && fGroupBy.length > 0) {
			content += "&group_by=" + URLEncoder.encode(StringUtil.joinCSV(fGroupBy), 
				"UTF-8");
			content += "&group_by_function=" + URLEncoder.encode(
				StringUtil.joinCSV(fGroupByFunction), "UTF-8");
		}
		else {
			content += "&group_by=";
			content += "&group_by_function=";
		}
		if (fGroupByExpression != null && fGroupByExpression.length > 0) {
			content += "&group_by_expressions=" + URLEncoder.encode(
				StringUtil.joinCSV(fGroupByExpression), "UTF-8");
			content += "&group_by_expression_aggregates=" + URLEncoder.encode(
				StringUtil.joinCSV(fGroupByExpressionAggregate), "UTF-8");
		}
		else {
			content += "&group_by_expressions=";
			content += "&group_by_expression_aggregates=";
		}
		if (fSelectList != null) {
			String[] tableAlias = fSelectList.getTableAliasArray();
			String[] columnName = fSelectList.getColumnNameArray();
			String[] alias = fSelectList.getAliasArray();
			content += "&select_list_table_alias=" + URLEncoder.encode(
				StringUtil.joinCSV(tableAlias), "UTF-8");
			content += "&select_list_column_name=" + URLEncoder.encode(
				StringUtil.joinCSV(columnName), "UTF-8");
			content += "&select_list_alias=" + URLEncoder.encode(
					StringUtil.joinCSV(alias), "UTF-8");
		}
		else {
			content += "&select_list_table_alias=";
			content += "&select_list_column_name=";
			content += "&select_list_alias=";			
		}
		if (fFromList != null) {
			String[] tableName = fFromList.getTableNameArray();
			String[] alias = fFromList.getAliasArray();
			String[] primaryKey = fFromList.getPrimaryKeyArray();
			String[] leftForeignKey = fFromList.getLeftForeignKeyArray();
			String[] leftTableAlias = fFromList.getLeftTableAliasArray();
			content += "&from_list_table_name=" + URLEncoder.encode(StringUtil.joinCSV(tableName), "UTF-8");
			content += "&from_list_alias=" + URLEncoder.encode(StringUtil.joinCSV(alias), "UTF-8");
			content += "&from_list_primary_key=" + URLEncoder.encode(StringUtil.joinCSV(
				primaryKey), "UTF-8");
			content += "&from_list_left_foreign_key=" + URLEncoder.encode(
				StringUtil.joinCSV(leftForeignKey), "UTF-8");
			content += "&from_list_left_table_alias=" + URLEncoder.encode(
				StringUtil.joinCSV(leftTableAlias), "UTF-8");
		}
		else {
			content += "&from_list_table_name=";
			content += "&from_list_alias=";
			content += "&from_list_primary_key=";
			content += "&from_list_left_foreign_key=";
			content += "&from_list_left_table_alias=";
		}
		// Any value other than -1, including 0, is posted as a number.
		if (fLimit != -1) {
			content += "&limit=" + fLimit;
		}
		else {
			content += "&limit=";
		}
		fHTTPConn.post(content);
	}

	/**
	 * fDataSource is set here and read by sendPost, so this must run before every post.
	 */
	private void openConnection() 
			throws MalformedURLException, IOException, DataServerException {
		fDataSource = fTable.getDataSourceDescriptor();
		String url = fDataSource.getUrl();
		fHTTPConn = new HTTPConnection(url);
		fHTTPConn.openConnection();
	}

	/**
	 * Maps each header type in place; e.g. ["int","timestamp"] becomes ["int","datetime"].
	 */
	private String[] translateDataTypes(String[] phpTypes) {
		String[] s = new String[phpTypes.length];
		for (int i = 0; i < phpTypes.length; i++) {
			s[i] = translateDataType(phpTypes[i]);
		}
		return s;
	}

	/**
	 * "time" and "year" map to varchar, and any unrecognised name also falls back to varchar.
	 */
	private String translateDataType(String type) {
		if (type.equals("time") || type.equals("null") || type.equals("blob") ||
			type.equals("string") || type.equals("year") || type.equals("unknown")) {
			return "varchar";
		}
		else if (type.equals("int")) {
			return "int";
		}
		else if (type.equals("date") || type.equals("datetime") || type.equals("timestamp")) {
			return "datetime";					
		}
		else if (type.equals("real")) {
			return "decimal";
		}
		return "varchar";
	}

	/**
	 * Metadata getters trigger a metadata-only request through getColumnMetaData when no header
	 * has been read yet.
	 */
	public int getColumnCount() throws QueryException {
		getColumnMetaData();
		return fFieldNames.length;
	}

	public String getColumnName(int idx) throws QueryException {
		getColumnMetaData();
		// Indices are 1-based: idx 1 reads fFieldNames[0], and 0 or anything past the count
		// throws.
		if (idx > 0 && idx <= fFieldNames.length) {
			return fFieldNames[idx - 1];
		}
		throw new QueryException("PHPDataAccess getColumnName failed");
	}

	public String getColumnLabel(int idx) throws QueryException {
		return null;
	}

	public String getColumnType(int idx) throws QueryException {
		getColumnMetaData();
		if (idx > 0 && idx <= fFieldNames.length) {
			return fFieldTypes[idx - 1];
		}
		throw new QueryException("PHPDataAccess getColumnType failed");
	}

	public int getColumnDisplaySize(int idx) throws QueryException {
		getColumnMetaData();
		if (idx > 0 && idx <= fFieldNames.length) {
			// Sizes arrive as text, so a non-numeric entry throws NumberFormatException.
			return Integer.parseInt(fFieldSizes[idx - 1]);
		}
		throw new QueryException("PHPDataAccess getColumnDisplaySize failed");
	}

	public String getColumnReferenceTable(int idx) throws QueryException {
		return null;
	}

	public String getColumnReferenceField(int idx) throws QueryException {
		return null;
	}

	public String getColumnUseAsLabel(int idx) throws QueryException {
		return null;
	}
	
	public ChoiceList getColumnChoiceList(int idx) throws QueryException {
		return null;
	}

	public String getColumnFormattedValue(int idx) throws QueryException {
		return null;
	}

	/**
	 * Reads from the row selected by next(), so next() must have returned true first; idx is
	 * 1-based and not range-checked.
	 */
	public String getColumnStringValue(int idx) throws QueryException {
		IRow r = fRowSet.getRow(fCurrentRow);
		return r.getValue(fFieldNames[idx - 1]);
	}

	/**
	 * With 3 rows, successive calls move fCurrentRow to 0, 1 and 2 and return true, then return
	 * false.
	 */
	public boolean next() throws QueryException {
		if (fRowSet.size() > fCurrentRow + 1) {
			fCurrentRow++;
			return true;
		}
		return false;
	}
	
	public void close() {
		// No need to close anything
	}
	
	/**
	 * Sets fNoRowData so the script sends only the headers; this runs at most once while the names
	 * remain set.
	 */
	private void getColumnMetaData() throws QueryException {
		if (fFieldNames == null) {
			fNoRowData = true; 
			execute();
		}
	}

	public void prepareUpdate(String[] fieldList) throws QueryException {
		throw new QueryException ("PHPDataAccess: update not supported");
	}

	/**
	 * The post goes out while fTable is still the original, so the request names that table;
	 * fTable is swapped to the listing descriptor only for parsing and restored in finally, while
	 * fRowSet keeps the listing.
	 */
	public RowSet getTables() throws QueryException {
		fGroupByQuery = false;
		TableDescriptor saved = fTable;
		TableDescriptor table = new TableListTableDescriptor(fTable.getDataSource());
		try {
			openConnection();
			sendGetTablePost();
			fRowSet = new RowSet(table);
			fTable = table;
			readResponseData();
			for (int i = 0; i < fRowSet.size(); i++) {
				IRow row = fRowSet.getRow(i);
				// A type of "VIEW" in any case becomes "view"; every other value becomes "table".
				if (row.getValue("type").equalsIgnoreCase("view")) {
					row.setValue("type", "view");
				}
				else {
					row.setValue("type", "table");					
				}
			}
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
	 * Clears condition, ordering and grouping so the listing request carries none; a later execute
	 * therefore needs a fresh prepareSelect.
	 */
	private void sendGetTablePost() throws IOException, DataServerException {
		fCondition = null;
		fOrderBy = null;
		fGroupBy = null;
		fGroupByExpression = null;
		fGetTables = true;
		sendPost();
	}

	/**
	 * Same clearing as the table listing, and the version request asks for headers only.
	 */
	private void sendGetVersionPost() throws IOException, DataServerException {
		fCondition = null;
		fOrderBy = null;
		fGroupBy = null;
		fGroupByExpression = null;
		fNoRowData = true;
		fGetVersion = true;
		sendPost();
	}

	/**
	 * Follows the same swap-and-restore pattern as getTables, with the foreign-key descriptor in
	 * place during parsing and filtering.
	 */
	public RowSet getForeignKeys() 
			throws NotSupportedException, QueryException {
		fGroupByQuery = false;
		TableDescriptor saved = fTable;
		TableDescriptor table = new ForeignKeyListTableDescriptor(fTable.getDataSource());		
		try {
			openConnection();
			sendGetForeignKeysPost();
			fRowSet = new RowSet(table);
			fTable = table;
			readResponseData();
			removeMultiColumnFK();
			return fRowSet;
		} catch (IOException e) {
			throw new QueryException(e);
		} catch (DataServerException e) {
			throw new QueryException(e);
		} finally {
			fTable = saved;
		}
	}

	private void sendGetForeignKeysPost() throws IOException, DataServerException {
		fCondition = null;
		fOrderBy = null;
		fGroupBy = null;
		fGroupByExpression = null;
		fGetForeignKeys = true;
		sendPost();
	}

	/**
	 * Rebuilds fRowSet from the position column: a row with position above 1 starts skipping, the
	 * next position-1 row ends it without being added, and other position-1 rows are kept.
	 * Example: positions 1, 2, 1, 1 keep the first and fourth rows.
	 */
	private void removeMultiColumnFK() throws QueryException {
		RowSet rows = fRowSet;
		fRowSet = new RowSet(fTable);
		boolean skipping = false;
		for (int i = 0; i < rows.size(); i++) {
			IRow row = rows.getRow(i); 
			int position = Integer.parseInt(row.getValue(
				"position"));
			if (skipping) {
				if (position == 1) {
					skipping = false;
				}
			}
			else {
				if (position > 1) {
					skipping = true;
				}
				else {
					fRowSet.add(row);
				}
			}
		}
	}

	/**
	 * Flags are reset first so a grouping from an earlier execute does not linger;
	 * fGroupByFunction is read in parallel with fGroupBy and must be at least as long.
	 */
	private void checkNewGrouping() throws QueryException {
		fGroupingByDayOfWeek = false;
		fGroupingByDayOfMonth = false;
		fGroupingByHourOfDay = false;
		if (fGroupBy == null) {
			return;
		}
		for (int i = 0; i < fGroupBy.length; i++) {
			String function = fGroupByFunction[i];
			if (function != null && function.equals("day_of_week")) {
				fGroupingByDayOfWeek =  true;
			}
			if (function != null && function.equals("day_of_month")) {
				fGroupingByDayOfMonth =  true;
			}
			if (function != null && function.equals("hour_of_day")) {
				fGroupingByHourOfDay =  true;
			}
		}
	}

	public void bindBinaryVariable(int idx, byte[] value) 
			throws QueryException {
		throw new QueryException(new NotSupportedException());
	}
	
	public byte[] getColumnBinaryValue(int idx) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	public void addBatch() throws QueryException {
		throw new QueryException(new NotSupportedException());
	}	
	
	public void addIndexIfNotExists (	
			String tableName, String columnName, boolean unique) 
			throws QueryException {
		throw new QueryException(new NotSupportedException());
	}
	
	public void prepareCall(CallDefinition callDefinition) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	/**
	 * Fixed list of aggregate names this source offers to callers.
	 */
	public String[] getSupportedAggregateFunctions() {
		return new String[] {"sum", "count rows", "count distinct values", "count non-empty values", 
			"average", "min", "max"};
	}

	/**
	 * SQL reported by the script in its last reply; empty before any reply has been parsed.
	 */
	public String getSQL() {
		if (fRemoteDataAccessUtil == null) {
			return "";
		}
		return StringUtil.nullToBlank(fRemoteDataAccessUtil.getSQL());
	}

	public String getVersion() throws QueryException {
		try {
			openConnection();
			sendGetVersionPost();
			// A one-field descriptor named "1" gives readResponseData a table to build rows on;
			// the version itself comes from the parsed reply, not from the rows.
			TableDescriptor table = new TableDescriptor();
			FieldDescriptor field = new FieldDescriptor();
			field.setName("1");
			field.setTable(table);
			table.addField(field);
			fRowSet = new RowSet(table);
			fTable = table;
			readResponseData();
			return getRemoteVersion();		
		} catch (IOException e) {
			throw new QueryException(e);
		} catch (DataServerException e) {
			// Script errors here yield a fixed message instead of an exception, while I/O errors
			// still throw.
			return "Version information is not available.";
		}
	}

	/**
	 * Null until a reply has been parsed.
	 */
	private String getRemoteVersion() {
		if (fRemoteDataAccessUtil == null) {
			return null;
		}
		return fRemoteDataAccessUtil.getVersion();
	}

	public String getWarning() {
		return null;
	}

}
