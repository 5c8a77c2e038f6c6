/*
 * Answers a query on a composite view by running its input view in memory instead of issuing SQL.
 * prepareSelect stores the select list, condition, ordering, grouping and limit. execute then
 * loads the input view's rows into fRowSet, keyed by select-list aliases, and filters, optionally
 * groups, sorts and truncates them. next moves a cursor that starts at -1, and the column getters
 * read the current row using one-based column indexes. Writes, binary values and metadata lookups
 * throw a QueryException wrapping NotSupportedException, so the only supported order is
 * prepareSelect, execute, then next and the getters.
 */
package as;

import ds.CallDefinition;
import ds.ChoiceList;
import ds.Condition;
import ds.ConditionEvaluator;
import ds.DataServer;
import ds.DataServerException;
import ds.GroupBy;
import ds.IConstants;
import ds.IDataAccess;
import ds.IRow;
import ds.IntervalFunction;
import ds.LogicalCondition;
import ds.NotSupportedException;
import ds.OrderByList;
import ds.PredicateCondition;
import ds.QueryDefinition;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.SelectList;
import ds.SelectListItem;
import ds.StringHashMap;
import ds.StringUtil;
import ds.TableDescriptor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;

/**
* Database Manager class of supporting composite views.
* Input view's data is loaded in memory.
*
*/
public class ViewDataAccess implements IDataAccess, IConstants, IAppConstants {

	private static final String INPUT_VIEW_NOT_FOUND = "Error in composite view: input view not found";
	private static final String INPUT_VIEW_LIMIT_REACHED = "Error in composite view: input view size limit was reached";
	
	private TableDescriptor fTable;
	private RowSet fRowSet;
	/**
	 * Index of the current row in fRowSet; it stays at -1 until the first successful next().
	 */
	private int fCurrentRow;
	private SelectList fSelectList;
	/**
	 * Columns that rows actually carry: the select list plus hidden varchar items for fields the
	 * condition uses but the select list lacks. Column getters report only fSelectList.
	 */
	private SelectList fExtendedSelectList;
	private TableDescriptor fGroupByTableDescriptor;
	private boolean fGroupByQuery;
	/**
	 * Read only when fGroupByQuery is true; when set, execute skips grouping.
	 */
	private boolean fAllDataPoints;
	private Condition fCondition;
	private OrderByList fOrderBy;
	/**
	 * -1 means no limit, so applyLimit leaves the row set whole.
	 */
	private int fLimit;
	/**
	 * The query definition's text form, reported by getSQL because no real SQL runs.
	 */
	private String fMockSQL;
	/**
	 * Reference time for duration ages, fixed once per prepareSelect so every row in a query is
	 * aged against the same instant.
	 */
	private Date fNow;

	public ViewDataAccess(TableDescriptor table) {
		fTable = table;
		fCurrentRow = -1;
	}

	@Override
	public void connect() throws QueryException {
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#prepareSelect(ds.QueryDefinition)
	 */
	@Override
	public void prepareSelect(QueryDefinition queryDefinition) throws QueryException {
		
		fSelectList = queryDefinition.getSelectList();
		// Condition-only fields are later added to this copy, while fSelectList stays the list of
		// columns reported to the caller.
		fExtendedSelectList = fSelectList.copyShallow();
		fCondition = queryDefinition.getCondition();
		fOrderBy = queryDefinition.getOrderByList();
		fGroupByQuery = queryDefinition.isGroupByQuery();
		
		// These two fields are only refreshed for group-by queries; otherwise getTableDescriptor
		// ignores fGroupByTableDescriptor and execute never reads fAllDataPoints.
		if(fGroupByQuery) {
			fAllDataPoints = queryDefinition.isAllDataPoints();
			fGroupByTableDescriptor = queryDefinition.getGroupByTableDescriptor();
		}
		
		fLimit = queryDefinition.getLimit();
		fMockSQL = queryDefinition.toString();
		fNow = new Date();
		DataServer.logDebug("SQL: " + getSQL());
	}
	
	/* (non-Javadoc)
	 * @see ds.IDataAccess#prepareUpdate(java.lang.String[])
	 */
	@Override
	public void prepareUpdate(String[] fieldList)throws QueryException {
		throw new QueryException(new NotSupportedException());
	}
	
	/* (non-Javadoc)
	 * @see ds.IDataAccess#prepareInsert(java.lang.String[])
	 */
	@Override
	public void prepareInsert(String[] fieldList)throws QueryException {
		throw new QueryException(new NotSupportedException());
	}
	
	/* (non-Javadoc)
	 * @see ds.IDataAccess#prepareDelete(java.lang.String[])
	 */
	@Override
	public void prepareDelete(String[] fieldList)throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#prepareDeleteAll(ds.QueryDefinition)
	 */
	@Override
	public void prepareDeleteAll(QueryDefinition queryDefinition) throws QueryException
	{
		throw new QueryException(new NotSupportedException());
	}
	
	/* (non-Javadoc)
	 * @see ds.IDataAccess#prepareCall(ds.CallDefinition)
	 */
	@Override
	public void prepareCall(CallDefinition callDefinition) throws QueryException
	{
		throw new QueryException(new NotSupportedException());
	}
	
	/* (non-Javadoc)
	 * @see ds.IDataAccess#bindStringVariable(int, java.lang.String, java.lang.String)
	 */
	@Override
	public void bindStringVariable(int idx, String value, String type) throws QueryException{
		// nothing to do
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#bindBinaryVariable(int, byte[])
	 */
	@Override
	public void bindBinaryVariable(int idx, byte [] value) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#execute()
	 */
	@Override
	public void execute() throws QueryException {
		// The order matters: filtering runs on the raw copied rows, where condition fields still
		// exist under their aliases. Grouping then collapses the filtered rows, sorting orders the
		// final rows, and the limit counts rows only after sorting. A QueryException is rethrown
		// unchanged, and any other exception is wrapped in one.
		try {
			View view = getSourceView();
			runTheQuery(view);
			filterTheData();
			if(fGroupByQuery && !fAllDataPoints)
				groupTheData();
			sortTheData();
			applyLimit();
		} catch (Exception e) {
			if(e instanceof QueryException)
				throw (QueryException) e;
			throw new QueryException(e);
		} 
	}

	/**
	 * The table descriptor's name is used as the view id; when no as_view row has it, the query
	 * fails with INPUT_VIEW_NOT_FOUND.
	 */
	private View getSourceView() throws QueryException {
		View view = new ViewFactory().getViewById(fTable.getName());
		if(view ==null)
			throw new QueryException(INPUT_VIEW_NOT_FOUND, null);
		return view;
	}
	
	private void runTheQuery(View view) throws QueryException, DataServerException, JSONException, ParseException {
		RunAView runner = new RunAView(null, view);
		runner.run();
		ArrayList<Column> colomns = runner.getColumns();
		RowSet rows = runner.getRows();
		// A truncated input is rejected rather than filtered or aggregated as if it were complete.
		if(runner.didTruncationOccurr())
			throw new QueryException(INPUT_VIEW_LIMIT_REACHED,null);
		
		// This must run before readResponseData so that condition-only fields get aliases and are
		// copied into each row.
		extendTheSelectList();
		
		readResponseData(rows, colomns);
	}
	
	/**
	 * Each condition field missing from the extended list gets an alias built from the list's
	 * current size. For example, with three items the first added field becomes composite_3 and
	 * the next becomes composite_4.
	 */
	private void extendTheSelectList() {
		if (fCondition == null)
			return;
		String[] fieldNames = fCondition.getFieldNameArray().toArray();
		for (String name:fieldNames){
			if(fExtendedSelectList.findByName(name) == null){
				SelectListItem item = new SelectListItem();
				item.setName(name);
				item.setAlias("composite_"+ fExtendedSelectList.size());
				item.setType("varchar");
				fExtendedSelectList.add(item);
			}
		}
	}

	/**
	 * The map goes from output alias to the input column's field, matched by item name against
	 * column label; if several columns share a label, the last one wins. Items with no matching
	 * column are never set in the output rows.
	 */
	private void readResponseData(RowSet rows, ArrayList<Column> colomns) throws QueryException, ParseException {
		StringHashMap map = new StringHashMap();
		for(SelectListItem item:fExtendedSelectList){
			String name = item.getName();
			for(Column inputField:colomns){
				if(inputField.getColumnLabel().equals(name)){
					map.put(item.getAlias(), inputField.getField());
				}
			}
		}
		
		TableDescriptor td = getTableDescriptor();
		fRowSet = new RowSet(td);
		for (IRow row : rows) {
			Row outputRow = new Row(td);
			outputRow.setSelectList(fExtendedSelectList);
			outputRow.setRowSet(fRowSet);
			for(SelectListItem item:fExtendedSelectList){
				String alias = item.getAlias();
				String inputAlias = map.get(alias);
				if(inputAlias!=null){
					// A duration item over a datetime field stores the age in seconds instead of
					// the raw date.
					if (item.getType().equals("duration") && item.getTableFieldType().equals("datetime")) {
						outputRow.setValue(alias, calculateAge(row.getValue(inputAlias)));
					} else {
						outputRow.copyValue(alias, row, inputAlias);
					}
				}
			}
			fRowSet.add(outputRow);
		}
	}
	
	private void filterTheData() throws DataServerException {
		if (fCondition == null)
			return;
		// The condition is cloned because its field names are rewritten to aliases, and fCondition
		// must keep the original names.
		Condition condition = fCondition.clone();
		StringHashMap map = new StringHashMap();
		for(SelectListItem item:fExtendedSelectList){
			String name = item.getName();
			String alias = item.getAlias();
			map.put(name, alias);
		}
		substituteConditionAliases(condition, map);
		// The data source's time zone is used when the evaluator compares dates; filterInPlace
		// removes non-matching rows from fRowSet itself.
		TimeZone tz = fTable.getDataSourceDescriptor().getTimeZoneObject();
		ConditionEvaluator evaluator = new ConditionEvaluator(condition, tz);
		evaluator.filterInPlace(fRowSet);
	}
	
	/**
	 * Walks the condition tree, replacing field names with the aliases rows are stored under. A
	 * predicate's second field name is replaced only when it is present, and logical conditions
	 * recurse into each operand.
	 */
	private void substituteConditionAliases(Condition condition, StringHashMap map) {
		if(condition instanceof PredicateCondition){
			((PredicateCondition)condition).setFieldName(map.get(((PredicateCondition)condition).getFieldName()));
			String otherFieldName = ((PredicateCondition)condition).getOtherFieldName();
			if(otherFieldName!=null)
				((PredicateCondition)condition).setOtherFieldName(map.get(otherFieldName));
		}
		if(condition instanceof LogicalCondition){
			for(Condition operand : ((LogicalCondition)condition).getOperands()){
				substituteConditionAliases(operand, map);
			}
		}
	}

	/**
	 * Interval functions run first so grouped values reflect them, and sorting by the group-by
	 * fields places equal keys next to each other before GroupBy merges them. The grouped row set
	 * replaces fRowSet.
	 */
	private void groupTheData() throws QueryException {
		IntervalFunction.applyIntervalFunctions(fRowSet, fSelectList);
		fRowSet.sortByGroupByFields(fSelectList);
		GroupBy groupBy = new GroupBy();
		groupBy.setPartiallyGroupedBy(false);
		fRowSet = groupBy.group(fRowSet, fSelectList);
	}

	private void sortTheData() {
		fRowSet.sort(fOrderBy);
	}

	private void applyLimit() {
		if (fLimit != -1)
			fRowSet.truncate(fLimit);
	}
	
	/* (non-Javadoc)
	 * @see ds.IDataAccess#getColumnCount()
	 */
	@Override
	public int getColumnCount() throws QueryException {
		return fSelectList.size();
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#getColumnName(int)
	 */
	@Override
	public String getColumnName(int idx) throws QueryException {
		// Indexes are one-based: with three columns, only 1, 2 and 3 are accepted, and 0 or 4
		// throws.
		if(idx>0 && idx<=fSelectList.size())
			return fSelectList.get(idx-1).getName();
		throw new QueryException("index out of bounds");
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#getColumnLabel(int)
	 */
	@Override
	public String getColumnLabel(int idx) throws QueryException {
		if(idx>0 && idx<=fSelectList.size())
			return fSelectList.get(idx-1).getLabel();
		throw new QueryException("index out of bounds");
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#getColumnType(int)
	 */
	@Override
	public String getColumnType(int idx) throws QueryException {
		if(idx>0 && idx<=fSelectList.size())
			return fSelectList.get(idx-1).getType();
		throw new QueryException("index out of bounds");
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#getColumnDisplaySize(int)
	 */
	@Override
	public int getColumnDisplaySize(int idx) throws QueryException {
		if(idx>0 && idx<=fSelectList.size())
			return fSelectList.get(idx-1).getSize();
		throw new QueryException("index out of bounds");
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#getColumnReferenceTable(int)
	 */
	@Override
	public String getColumnReferenceTable(int idx) throws QueryException {
		return null;
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#getColumnReferenceField(int)
	 */
	@Override
	public String getColumnReferenceField(int idx) throws QueryException {
		return null;
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#getColumnUseAsLabel(int)
	 */
	@Override
	public String getColumnUseAsLabel(int idx) throws QueryException {
		return null;
	}
	/* (non-Javadoc)
	 * @see ds.IDataAccess#getColumnChoiceList(int)
	 */
	@Override
	public ChoiceList getColumnChoiceList(int idx)throws QueryException {
		return null;
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#getColumnFormattedValue(int)
	 */
	@Override
	public String getColumnFormattedValue(int idx) throws QueryException {
		// Returns null when there is no formatted value or it equals the raw string, so callers
		// get text only when formatting changed it. Like the other value getters, it needs next()
		// to have returned true.
		IRow r = fRowSet.getRow(fCurrentRow);
		String formatted = r.getFormattedValue(getColumnAlias(idx));
		if(formatted == null) 
			return null;
		String value = getColumnStringValue(idx);
		if(formatted.equals(value)) 
			return null;
		return formatted;
	}


	/* (non-Javadoc)
	 * @see ds.IDataAccess#getColumnStringValue(int)
	 */
	@Override
	public String getColumnStringValue(int idx) throws QueryException {
		IRow r = fRowSet.getRow(fCurrentRow);
		return r.getValue(getColumnAlias(idx));
	}

	/**
	 * The alias is the key each row stores its value under, so value getters look values up
	 * through it rather than by name.
	 */
	public String getColumnAlias(int idx) throws QueryException {
		if(idx>0 && idx<=fSelectList.size())
			return fSelectList.get(idx-1).getAlias();
		throw new QueryException("index out of bounds");
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#getColumnBinaryValue(int)
	 */
	@Override
	public byte [] getColumnBinaryValue(int idx)throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#next()
	 */
	@Override
	public boolean next() throws QueryException {	//advance the current row index 
		// With two rows, successive calls return true, true, false, and a false call leaves the
		// cursor on the last row.
		if(fRowSet.size()>fCurrentRow+1){
			fCurrentRow++;
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#close()
	 */
	@Override
	public void close() {
	}
	
	/* (non-Javadoc)
	 * @see ds.IDataAccess#getTables()
	 */
	@Override
	public RowSet getTables() throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#getForeignKeys()
	 */
	@Override
	public RowSet getForeignKeys() throws QueryException, NotSupportedException {
		throw new QueryException(new NotSupportedException());
	}
	
	@Override
	public void addBatch() throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	@Override
	public void addIndexIfNotExists(String tableName, final String columnName, boolean unique) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	@Override
	public String[] getSupportedAggregateFunctions(){
		// Aggregate function names accepted by this in-memory path.
		return new String[]{"sum", "count rows", "count distinct values", "count non-empty values", 
				"average", "min", "max", "min datetime", "max datetime", "average age", 
				"max age", "min age", "median", "percentile"};
	}
	
	/* (non-Javadoc)
	 * @see ds.IDataAccess#getSQL()
	 */
	@Override
	public String getSQL() {
		// Before prepareSelect no query text exists, so a fixed placeholder is returned.
		return fMockSQL!=null?fMockSQL:"Composite View (SQL Unavailable)";
	}

	/* (non-Javadoc)
	 * @see ds.IDataAccess#getVersion()
	 */
	@Override
	public String getVersion() throws QueryException {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see ds.IDataAccess#getWarning()
	 */
	@Override
	public String getWarning() {
		return null;
	}

	private TableDescriptor getTableDescriptor(){
		// Rows of a grouped query are built against the group-by descriptor, and all others
		// against the view's own table.
		return fGroupByQuery ? fGroupByTableDescriptor : fTable;
	}
	/**
	 * An empty value gives an empty string. Otherwise the value is parsed as UTC, and whole
	 * seconds before fNow are returned, truncated by integer division. For example, a date 90,500
	 * ms before fNow gives "90"; a date after fNow gives a negative number.
	 */
	private String calculateAge(String value) throws ParseException {
		if (StringUtil.empty(value))
			return "";
		Date date = StringUtil.dateFromStringUTC(value);
		long seconds = (fNow.getTime() - date.getTime()) / 1000;
		return String.valueOf(seconds);
	}
}
