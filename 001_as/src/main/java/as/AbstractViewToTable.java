package as;

import ds.DataServer;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.QueryException;
import ds.Row;
import ds.StringUtil;
import ds.TableDescriptor;
import ds.TableUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Base for copying a view's results into a table in Explore. prepare must run before the table
 * name, the table descriptor or fNow are used.
 */
public abstract class AbstractViewToTable implements IAppConstants, IConstants {

	public final static String DATE_FIELD_NAME = "as_date";
	public final static String OLD_DATE_FIELD_NAME = "date";
	protected final static String DATE_FIELD_LABEL = "Date";

	protected final static String MESSAGE_TRUNCATION = "Results were not saved because the view returned more rows than the limit and results were truncated";
	private final static String MESSAGE_TRUNCATION_WITH_LIMIT = "Results were not saved because the view returned more rows than the limit of {0} and results were truncated";

	/*
	 * View from which to create a table.
	 */
	protected View fView;

	/*
	 * Current task being run. Used for constructing error messages.
	 */
	protected String fTaskName;

	/*
	 * Whether to replace or to append records. Applicable in the case where target
	 * table already exists.
	 */
	protected boolean fReplace;

	protected boolean fTableCreated;

	/*
	 * Actual name of the created table (distinct from table name in Explore).
	 */
	protected String fActualTableName;

	/*
	 * Whether to add a date field holding the timestamp of the rows
	 */
	protected boolean fAddDateField;

	/*
	 * Total data length inserted. Used to adjust the table data length.
	 */
	protected int fDataLength;

	/*
	 * Timestamp value of all rows
	 */
	protected String fNow;

	/*
	 * As a convenience, we obtain the explore_data_source UUID here once.
	 */
	protected String fExploreDataSourceId;

	protected String fTableName;

	protected TableDescriptor fTable;

	/*
	 * Indicates that only the table should be created.
	 */
	protected boolean fCreateTableOnly;

	public AbstractViewToTable(View view) {
		this.fView = view;
	}

	public abstract void process(String tableName, String tableLabel) throws JSONException, IOException,
			DataServerException, ParseException;

	public void setTaskName(String taskName) {
		this.fTaskName = taskName;
	}

	public String getTaskName() {
		return fTaskName;
	}

	public void setActualTableName(String actualTableName) {
		this.fActualTableName = actualTableName;
	}

	public String getActualTableName() {
		return fActualTableName;
	}

	public void setTableCreated(boolean tableCreated) {
		this.fTableCreated = tableCreated;
	}

	public boolean isTableCreated() {
		return fTableCreated;
	}

	public void setAddDateField(boolean addDateField) {
		this.fAddDateField = addDateField;
	}

	public boolean isAddDateField() {
		return fAddDateField;
	}

	public void setReplace(boolean replace) {
		this.fReplace = replace;
	}

	public boolean isReplace() {
		return fReplace;
	}

	public boolean isCreateTableOnly() {
		return fCreateTableOnly;
	}

	public void setCreateTableOnly(boolean createTableOnly) {
		this.fCreateTableOnly = createTableOnly;
	}

	protected void prepare(String tableName, String tableLabel) throws QueryException, DataServerException {

		// One timestamp is taken per run, so every row written in that run gets the same date
		// value.
		fNow = StringUtil.now();
		ExploreDataSource eds = new ExploreDataSource();
		fExploreDataSourceId = eds.getExploreDataSourceId(true);

		/*
		 * Correct table name if necessary.
		 */
		if (StringUtil.empty(tableName)) {
			fTableName = TableUtil.stripIllegalNameCharacters(tableLabel);
		} else {
			fTableName = tableName;
		}

		/*
		 * Check to see whether table exists - by comparing to the non-truncated
		 * table name.
		 */
		fTable = null;
		if (tableExists(fTableName)) {
			fTable = DataServer.getTableDescriptor(fExploreDataSourceId, fTableName);
		}
	}

	protected String makeErrorMessage(String message) {
		return fTaskName + ": " + message;
	}

	protected String makeTruncationErrorMessage(int rowLimit) {
		return fTaskName + ": " + MessageFormat.format(MESSAGE_TRUNCATION_WITH_LIMIT, rowLimit);
	}

	protected void accountForDataLength(Row record) throws QueryException {
		fDataLength += record.getRowDataLength();
	}

	protected void updateTableDataLength(TableDescriptor table) throws DataServerException {

		int previousSize = table.getDataLength();
		// For example, 1500 bytes gives 2 KB, 1024 bytes gives 1 KB and 0 bytes gives 0 KB.
		// fDataLength is not reset here, so each call adds the whole running total.
		int addedSizeKB = (fDataLength + 1023) / 1024; // round up to next KB
		int newSize = previousSize + addedSizeKB;
		table.setDataLength(newSize);
		DataServer.saveTableDataLength(table);
	}

	protected void setDateFieldValueToNow(Row record) throws QueryException {
		// Tables without the as_date field get the value in the older "date" field instead.
		if (record.getTableDescriptor().getField(DATE_FIELD_NAME) != null) {
			record.setValue(DATE_FIELD_NAME, fNow);
		} else {
			/* For compatibility with "date" field name */
			record.setValue(OLD_DATE_FIELD_NAME, fNow);
		}
	}

	/**
	 * Return whether the table already exists in Explore.
	 * 
	 * @throws QueryException
	 */
	protected boolean tableExists(String tableName) throws QueryException {
		ExploreDataSource eds = new ExploreDataSource();
		return eds.existsInExploreExactMatch(tableName);
	}

	/**
	 * Truncate a table name longer than 64 characters and append the given index
	 * to keep truncated names distinct.
	 */
	protected String truncateIfNeeded(String tableName, int occurence) {

		if (tableName.length() <= 64) {
			return tableName;
		}

		// For example, a 70-character name with occurrence 3 becomes its first 59 characters plus
		// "_3", which is 61 characters. The result fits in 64 characters for occurrences from 0 to
		// 9999.
		tableName = tableName.substring(0, 59) + "_" + occurence;

		return tableName;
	}

	protected TableDescriptor createTableDescriptor(String exploreDataSourceId, String tableName, String tableLabel)
			throws QueryException {

		TableDescriptor td = new TableDescriptor();
		td.setDataSource(exploreDataSourceId);
		td.setName(tableName);
		td.setLabel(tableLabel);
		td.setOwner(DataServer.getUserDsId());

		return td;
	}

	/**
	 * Returns the next free field order, which is unchanged when no date field is added. The date
	 * field is marked as a key field.
	 */
	protected int addDateFieldToTableDescriptor(TableDescriptor table, int fieldOrder) {
		if (fAddDateField) {
			/* Create date field descriptor */
			FieldDescriptor field = new FieldDescriptor();
			field.setOrder(fieldOrder++);
			field.setName(DATE_FIELD_NAME);
			field.setLabel(DATE_FIELD_LABEL);
			field.setType("datetime");
			field.setHasKey("true");
			field.setTable(table);
			table.addField(field);
		}
		return fieldOrder;
	}
}
