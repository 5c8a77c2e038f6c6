package as;

import ds.DBInit;
import ds.DataServer;
import ds.DataServerException;
import ds.DecimalFormatter;
import ds.Dictionary;
import ds.EmptyFormatter;
import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.IRow;
import ds.MonthFormatter;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringUtil;
import ds.TableDescriptor;
import ds.TableUtil;

import java.io.IOException;
import java.text.MessageFormat;

import org.json.JSONException;

/**
 * View to Table utility type.
 * <br>
 *  From a list, chart, and pivot view, a new table
 * can be created, and that table can be loaded with the view data.
 * <br><br> 
 * The fields of the table will correspond to the 
 * columns or rows of the view.
 */
public class ViewToTable extends AbstractViewToTable {

  private static final String PAGE_LEVEL_FIELD_NAME = "page_level";

  /**
   * Also the minimum size for page and row varchar fields.
   */
  private static final int DEFAULT_DATE_VARCHAR_SIZE = 255;

  private static final String MESSAGE_TREND_ON_TREND_TABLE = 
		  "{0}: cannot track-trend "+
		  "on a trend view (a view defined on a table that was created "+
		  "using track-trend).";
  
  private static final String MESSAGE_ONLY_ONE_COLUMN_FIELD = 
		  "{0}: only one column-labels field is allowed in your pivot. "+
		  "For the purpose of {0}, you can move column-labels field to row-labels.";

  private static final String MESSAGE_ONLY_ONE_VALUE_FIELD =
		  "{0}: when using a column-labels field, only one value field is allowed. "+
		  "For the purpose of {0}, you can move column-labels field to row-labels.";

  private static final String MESSAGE_VALUES_MUST_BE_IN_COLUMNS = 
		  "{0}: with multiple value fields, the values must be in the columns and not in the rows.";
  
  /**
   * In MessageFormat, '' prints a single apostrophe.
   */
  private static final String MESSAGE_MAX_FIELDS_EXCEEDED =
		  "Track trend: can''t add a new field for \"{0}\". The maximum number of field, {1}, was exceeded.";

  /**
   * Date up to which the old method of creating column names should be used.
   */
  private static final String CUTOFF_DATE_FOR_DB_COLUMN_NAMING = "2015-09-26";

  private DecimalFormatter fPctFormatter;

  private String fTableDate;
  
  
  public ViewToTable(View view) throws QueryException {
    super(view);
    fPctFormatter = new DecimalFormatter("#0.00%");
  }


  /**
   * Gets the view to table object for a view
   * @param view The view
   * @return The view to table object
   * @throws QueryException on error
   */
  public static AbstractViewToTable getViewToTable(View view) throws QueryException {
    // Scorecard views are handled by ScorecardToTable, and every other view by this class.
    if (view instanceof ScorecardView) {
      return new ScorecardToTable(view);
    } else {
      return new ViewToTable(view);
    }
  }

  
  
  /**
   * Process the view to table load
   * @param tableName The table name
   * @param tableLabel The table label
   * @throws JSONException
   * @throws IOException
   * @throws DataServerException
   */
  @Override
  public void process(String tableName, String tableLabel) throws JSONException, IOException, DataServerException {

    prepare(tableName, tableLabel);
    
    // Get the table date (if we have a real table)
    getTableDate();
    
    if (fView.getViewType().equals("list")) {
      validateView(fView, fTaskName);
      IListQuery listQuery = ListQuery.getListQuery(fView);
      listQuery.setExportData(true);
      listQuery.prepare();
      ListColumnArray listColumns = listQuery.getListColumnArray();
      RowSet rowset = listQuery.execute();
      // A full result with no top-N limit is treated as truncated, so the load fails instead of
      // writing partial data.
      if (rowset.size() == listQuery.getLimit() &&
          ! listQuery.isTopN()) {
    	throw new QueryException(makeTruncationErrorMessage(listQuery.getLimit()), null);
      }
      if (fTable == null) {
        fTable = createTable(fExploreDataSourceId, fTableName, tableLabel, listColumns, null, null, true);
      } else {
        fTable = updateTableForListView(fTable, listColumns);
      }
      if (isCreateTableOnly()) {
        // return - create the table only, do not load it
        return;
      }

      if (isReplace()) {
        // clear out the table
        DBInit.truncateTable(fTable);
      }
      Row row = new Row(fTable);
      RowSet rows = new RowSet(fTable);
      // The date value is set once on the reused row, so every copied row carries it.
      if (fAddDateField) {
        setDateFieldValueToNow(row);
      }
      for (IRow r: rowset) {
        for (int i=0; i<listColumns.size(); i++) {
          ListColumn listColumn = listColumns.get(i);
          if (listColumn.isHidden()) {
            continue;
          }
          String name = listColumn.getField();
          String label = listColumn.getColumnLabel();
          String formatted = r.getFormattedValue(name);
          String unformatted = r.getValue(name);
          String type = listColumn.getType();
          // Text-like columns take the formatted value. All other types take the raw value.
          String value = (type.equals("varchar") || type.equals("reference")) ? formatted : unformatted; 
          // Look up the table field by label first
          FieldDescriptor field = getFieldByLabelSkipSystemFields(fTable, label);
          String tableFieldName = null;
          if (field!=null) {
            tableFieldName = field.getName();  // name from an existing table
          } else {
            // no field with that label: use the generated column name
            tableFieldName = TableUtil.makeValidColumnName(name, i);
          }
          // Empty strings are stored as null.
          row.setValue(tableFieldName, StringUtil.emptyToNull(value));
        }
        // Widening happens before the copy, so the copy holds the widened descriptor. The one Row
        // object is reused for every data row and its fields are overwritten on each pass, which
        // is why a copy is stored.
        preventTruncation(row);
        rows.add(row.makeCopy());
        accountForDataLength(row);
        // Rows are flushed in batches of INSERT_MAX_ROWSET_SIZE. Any remainder is inserted after
        // the loop.
        if (rows.size() == Query.INSERT_MAX_ROWSET_SIZE) {
          Query.insert(rows);
          rows.clear();
        }
      }
      if (rows.size() > 0) {
        Query.insert(rows);
      }
    } else {
      validateView(fView, fTaskName);
      PivotQuery pivotQuery = fView.getPivotQuery(null);
      boolean chart = fView.getViewType().equals("chart");
      if (chart && fView.isChartAllDataPoints()) {
    	// Export all data points if the chart asks for them
        pivotQuery.setAllDataPoints(true);
      }
      pivotQuery.setExportData(true);
      pivotQuery.setSuppressAnimationAllPage(true);  // suppress any animation if chart

      // get the rowset (include chart all data points if requested)
      RowSet rowset = pivotQuery.getQueryRowSet();
      if (pivotQuery.didTruncationOccur()) {
        throw new QueryException(makeTruncationErrorMessage(pivotQuery.getLimit()), null);
      }
      // pivot or chart
      if (pivotQuery.hasPageLevel()) {
        PivotRowSetBook pages = pivotQuery.getPivotRowSetBook();
        PivotQueryColumnArray tableColumns = null;
        PivotColumn pageLevel = null; // page-level field
        Row row = null;
        for (int p=0; p<pages.size(); p++) {
          String col0Value = pages.getValue(p);
          String col0Label = pages.getLabel(p);
          // an empty page value with an empty label becomes null
          String col0 = StringUtil.empty(col0Value) && EmptyFormatter.isEmpty(col0Label) ? null : col0Label;
          tableColumns = pivotQuery.getPageColumnArray(p);
          // Only the first page creates the table and reads the page-level column. Later pages can
          // only add columns.
          if (p==0) {
            pageLevel = pivotQuery.getPageLevelFieldColumn(); // always the same
            if (fTable == null) {
              fTable = createTable(fExploreDataSourceId, fTableName, tableLabel, null, tableColumns, pageLevel, false);
            } else {
              fTable = updateTableForPivotChart(fTable, tableColumns);
            }
          } else {
            fTable = updateTableForPivotChart(fTable, tableColumns);
          }
          // This returns during the first page, so in create-only mode the table is shaped by page
          // 0 alone.
          if (isCreateTableOnly()) {
            // return - create the table only, do not load it
            return;
          }
          if (isReplace() && p == 0) {
            // clear out the table
            DBInit.truncateTable(fTable);
          }
          // A new Row is built per page because earlier pages may have changed the table
          // descriptor.
          row = new Row(fTable);
          if (fAddDateField) {
            setDateFieldValueToNow(row);
          }
          String type = pageLevel.getType();
          // For varchar, the label is stored (or null when both value and label are empty). For
          // any other type, the raw page value is stored.
          String pageValue = ((type.equals("varchar"))) ? col0 : col0Value; // use the value, except for varchar
          row.setValue(PAGE_LEVEL_FIELD_NAME, StringUtil.emptyToNull(pageValue));
          insertRows(tableColumns, row, pages.getPage(p));
        }
      } else {
        // there is no page level
        PivotQueryColumnArray tableColumns = pivotQuery.getColumnArray();
        if (fTable == null) {
          fTable = createTable(fExploreDataSourceId, fTableName, tableLabel, null, tableColumns, null, false);
        } else {
          fTable = updateTableForPivotChart(fTable, tableColumns);
        }
        if (isCreateTableOnly()) {
          // return - create the table only, do not load it
          return;
        }
        if (isReplace()) {
          // clear out the table
          DBInit.truncateTable(fTable);
        }
        Row row = new Row(fTable);
        if (fAddDateField) {
          setDateFieldValueToNow(row);
        }
        insertRows(tableColumns, row, rowset);
      }
    }
    // record the data length of the table for reference:
    updateTableDataLength(fTable);
  }
  
  
  
  
	  /**
	   * Given a table and a label of the field, return the field descriptor
	   * @param table The table
	   * @param label The label of the field
	   * @return The field descriptor
	   */
	  private FieldDescriptor getFieldByLabelSkipSystemFields(TableDescriptor table, String label) {
	    for (FieldDescriptor fd: table.getFieldList()) {
	      // The as_date field is skipped so that a view column with the same label never maps onto
	      // it.
	      if (fd.getName().equals("as_date")) {
			  continue;
	      }
	      if (fd.getLabel().equals(label)) {
	        return fd;
	      }
	    }
	    return null;
	  }


  
  
  /**
   * Insert rows in a loop
   * @param tableColumns
   * @param newRow
   * @param rowset
   * @throws DataServerException
   */
  private void insertRows(PivotQueryColumnArray tableColumns, Row newRow, RowSet rowset) throws DataServerException {
	RowSet rows = new RowSet(fTable);
    for (IRow dataRow: rowset) {
      // Grand-total and subtotal rows are never loaded.
      if (totalsRow(dataRow)) {
        continue;
      }
      for (int c=0; c<tableColumns.size(); c++) {
        PivotColumn column = tableColumns.get(c);
        if (column.isSubtotalColumn() || column.isGrandTotalColumn()) {
          continue; // do not export any subtotal or column grand total colums to the table
        }
        String area = column.getArea();
        String alias = column.getField();
        String tableField;
        // Column-labels fields are named from their label. Other fields are matched by label
        // first, then by generated name. Names must come out the same as in
        // prepareTableDescriptorForPivotChart and updateTableForPivotChart, which is why the same
        // index c is used.
        if (area.equals("column")) {
          tableField = makeDBFieldNameForPivotColumn(column, c);
        } else {
          FieldDescriptor field = getFieldByLabelSkipSystemFields(fTable, column.getColumnLabel());
          if (field != null) {
            tableField = field.getName();  // name from an existing table
          } else {
            // no field with that label: use the generated column name
            tableField = TableUtil.makeValidColumnName(alias, c);
          }
        }
        String value = StringUtil.emptyToNull(dataRow.getValue(alias));
        String type = column.getType();
        // Every target field must already exist in the row's table. Otherwise the load stops.
        if (newRow.hasFieldName(tableField)) {
          ; // keep going
        } else {
          throw new QueryException("Cannot load data: the view is not compatible with the existing table", null);
        }
        // The order matters. Percent is checked first, then value and column areas take the raw
        // value, then text-like row fields take formatted text, and everything else takes the raw
        // value.
        if (column.isPercent()) {
          newRow.setValue(tableField, formatPct(value));
          continue;
        }
        if ((area.equals("value") || area.equals("column"))) {
          newRow.setValue(tableField, value);
          continue;
        }
        // These types are stored as varchar (see setFieldDataType), so the formatted text is
        // loaded. Month columns are excluded and keep their raw value, which is matched against
        // the choice list from populateMonthChoiceList.
        if ((type.equals("varchar") || type.equals("reference") ||
   		    (type.equals("datetime")&&!column.isTypeProperDate()))
            && ! isMonth(column)) {
          newRow.setValue(tableField, StringUtil.emptyToNull(undoEmptyFormatter(dataRow, alias)));
          continue;
        }
        newRow.setValue(tableField, value);
      }
      preventTruncation(newRow);
      rows.add(newRow.makeCopy());
      accountForDataLength(newRow);
      if (rows.size() == Query.INSERT_MAX_ROWSET_SIZE) {
        Query.insert(rows);
        rows.clear();
      }
    }
    if (rows.size() > 0) {
      Query.insert(rows);
    }
  }

  
  
  
  
  /**
   * Validate the view to make sure it is valid and has columns/rows to provision the table with
   * @param view The view
   * @param taskName Name of the task
   */
  public static void validateView(View view, String taskName) throws DataServerException {
	 if (view instanceof ScorecardView) {
		 ScorecardToTable.validateView(view, taskName);
	 } else {
      if (view.getViewType().equals("chart") || view.getViewType().equals("pivot")) {
        validatePivotChartView(view, taskName);
      }
      if (view.getViewType().equals("list")) {
        validateListView(view, taskName);
      }
	 }
  }


  
  
  /**
   * Validate the view as being able to provision columns in the table
   * @param view   The view
   * @param taskName The name of the task
   */
  private static void validateListView(View view, String taskName) throws DataServerException {
    IListQuery listQuery = ListQuery.getListQuery(view);
    listQuery.prepare();
    ListColumnArray listColumns = listQuery.getListColumnArray();
    for (ListColumn listColumn: listColumns) {
      if (listColumn.isHidden()) {
        continue;
      }
      // A visible as_date column means the view is on a track-trend table.
      if (listColumn.getName().equals("as_date")) {
        throw new QueryException(MessageFormat.format(MESSAGE_TREND_ON_TREND_TABLE, taskName), null);
      }
    }
  }

  
  
  
  /**
   * Validate the view as being able to provision columns in the table
   * @param view The view
   * @param taskName The name of the task
   * @throws QueryException on error
   */
  private static void validatePivotChartView(View view, String taskName) throws QueryException {
    Pivot pivot = view.getPivot();
    int columnAreaSize = pivot.getPivotColumnAreaSize("column");
    int valueAreaSize = pivot.getNonHiddenValueAreaSize();
    boolean valuesFieldInRowArea = pivot.isValuesFieldInRowArea();
    // Rules: at most one column-labels field. When there is one, only one non-hidden value field
    // is allowed. Multiple value fields may not sit in the row area.
    if (columnAreaSize > 1) {
      throw new QueryException(MessageFormat.format(MESSAGE_ONLY_ONE_COLUMN_FIELD, taskName), null);
    } else if (columnAreaSize == 1 && valueAreaSize > 1) {
      throw new QueryException(MessageFormat.format(MESSAGE_ONLY_ONE_VALUE_FIELD, taskName), null);
    } else if (valuesFieldInRowArea && valueAreaSize > 1) {
      throw new QueryException(MessageFormat.format(MESSAGE_VALUES_MUST_BE_IN_COLUMNS, taskName), null);
    }
    // A view that already uses as_date was built on a track-trend table and is rejected.
    for (IRow row: pivot.getAggregateRows()) {
      if (row.getValue("name").equals("as_date")) {
        throw new QueryException(MessageFormat.format(MESSAGE_TREND_ON_TREND_TABLE, taskName), null);
      }
    }
    
  }

  
  
  /**
   * Create a new table
   * @param exploreDataSourceId table's explore data source
   * @param tableName The table name
   * @param tableLabel The table label
   * @param listColumns list view: columns
   * @param tableColumns pivot chart report: columns
   * @param pageLevel pivot chart report: page-level column
   * @param listView List view
   * @return the table
   * @throws DataServerException on error
   */
  private TableDescriptor createTable(
	String exploreDataSourceId,
    String tableName,
	String tableLabel, 
	ListColumnArray listColumns, 
	PivotQueryColumnArray tableColumns, 
	PivotColumn pageLevel,
	boolean listView) throws DataServerException {
	  
	// The name may change here to stay unique. The final name is recorded below.
	tableName = TableUtil.uniqueTableName(tableName);
	  
    TableDescriptor td;
    if (listView) {
      td = prepareTableDescriptorForList(exploreDataSourceId, tableName, tableLabel, listColumns);
    } else {
      td = prepareTableDescriptorForPivotChart(exploreDataSourceId, tableName, tableLabel, tableColumns, pageLevel);
    }

    try {
      DBInit.createUserTable(td);
    } catch (DataServerException e) {
      // Create failures surface as QueryException.
      throw new QueryException(e);
    }
    Dictionary dict = new Dictionary();
    // The table was just created, so the existence check is skipped.
    dict.setSkipCheckForExisting(true);
    dict.put(td);
    setTableCreated(true);
    setActualTableName(tableName);
    return td;
  }



  /**
   * Get a table descriptor for a pivot chart view
   * @param explorDataSourceId   The explore data source for the table
   * @param tableName The name of the table
   * @param tableLabel The table label
   * @param tableColumns The columns to get available in the table as fields
   * @param pageLevel The page level column (if any)
   * @return The table descriptor
   * @throw DataServerException on error
   */
  private TableDescriptor prepareTableDescriptorForPivotChart(
	String explorDataSourceId,
    String tableName,
    String tableLabel,
    PivotQueryColumnArray tableColumns,
    PivotColumn pageLevel) throws DataServerException {
    TableDescriptor td = createTableDescriptor(explorDataSourceId, tableName, tableLabel);
    // Field order starts at 1. The date field comes first if added, then page_level, then the
    // visible non-total columns.
    int index = 1;
    index = addDateFieldToTableDescriptor(td, index);
    if (pageLevel != null) {
      FieldDescriptor page = new FieldDescriptor();
      page.setOrder(index++);
      page.setName(PAGE_LEVEL_FIELD_NAME);
      page.setLabel(pageLevel.getPivotFieldLabel());
      setFieldDataType(page, pageLevel);
      page.setTable(td);
      td.addField(page);
    }
    for (int i=0; i<tableColumns.size(); i++) {
      PivotColumn column = tableColumns.get(i);
      if (column.isSubtotalColumn() || column.isGrandTotalColumn()) {
        continue; // do not export any subtotal or column grand total colums to the table
      }
      FieldDescriptor field = new FieldDescriptor();
      String area = column.getArea();
      if (area.equals("column")) {
        // i counts skipped total columns too, so generated names are numbered by column position.
        // insertRows and updateTableForPivotChart use the same position.
        field.setName(makeDBFieldNameForPivotColumn(column, i));
      } else {
        String tableField = TableUtil.makeValidColumnName(column.getField(), i);
        field.setName(tableField);
      }
      field.setOrder(index++);
      field.setLabel(column.getColumnLabel());
      setFieldDataType(field, column);
      field.setTable(td);
      td.addField(field);
    }
    return td;
  }
  
  /**
   * Get a name that can be a db column
   * @param column The pivot column
   * @param index The current index of the column
   * @return The name that fits the column
   */
  private String makeDBFieldNameForPivotColumn(PivotColumn column, int index) {
    String label = column.getColumnLabel();
    // Tables created before the cutoff keep the old naming so their existing column-labels fields
    // still match by name. The check is a plain string comparison, so it relies on the yyyy-MM-dd
    // prefix. For example, "2015-09-25 10:00" counts as before the cutoff, while "2015-09-26
    // 00:00" does not.
    if (beforeCutoffDateForPivotColumnNaming()) {
      // Use the old naming method
	  String columnName = TableUtil.stripIllegalNameCharacters(label);
      return truncateIfNeeded(columnName, index);
    }
    // The new naming keeps at most 64 characters of the label, then drops trailing spaces. For
    // example, a 70-character label becomes its first 64 characters.
    if (label.length() > 64) {  // take at most 64 chars
      label = label.substring(0, 64);
    }
    return StringUtil.trimTrailingSpaces(label);
  }
  

  
  /**
   * Get the date the table was created
   * @throws QueryException on error
   */
  private void getTableDate() throws QueryException {
    // With no table yet, the current time is used, so a new table always gets the new naming.
    if (fTable == null) {
      fTableDate = fNow;
    } else {
      IRow tableRow = Query.querySingleRow("ds_table", fTable.getId());
      // A table with no ds_table row is dated now as well.
      if (tableRow == null) {
        fTableDate = fNow;
      } else {
        fTableDate = tableRow.getValue("ds_created");
      }
    }
  }
  
  
  /**
   * Return true if the table date is before the cutoff for pivot column naming
   * @return true if the table date is before the cutoff for pivot column naming
   */
  private boolean beforeCutoffDateForPivotColumnNaming() {
    // Lexical comparison of date strings. A created date equal to the cutoff or later uses the new
    // naming.
    return (fTableDate.compareTo(CUTOFF_DATE_FOR_DB_COLUMN_NAMING) < 0) ? true : false;
  }



  /**
   * Set the field data type based on the pivot column
   * @param field The field
   * @param column The pivot column
   * @throws QueryException on error
   */
  private void setFieldDataType(FieldDescriptor field, PivotColumn column) throws QueryException{
    String type = column.getType();
    String area = column.getArea();
    int size = column.getSize();
    int scale = column.getScale();
    // Reference columns are stored as varchar.
    if (type.equals("reference")) {
      type = "varchar";
    }
    field.setType(type);
    // Percent columns become decimal regardless of area and skip the row/page sizing below.
    if (column.isPercent()) {
      type = "decimal"; // force percent from pivot as decimal
      field.setType(type);
    } else if ((area==null) || (area.equals("page") || area.equals("row"))) {
      // Page and row fields get at least 255 characters.
      field.setSize(Math.max(column.getSize(), DEFAULT_DATE_VARCHAR_SIZE));   // at least the default varchar size
      if (type.equals("choice")) {
    	 // copy the choice list
    	 field.copyChoiceList(column.getChoiceList());
    	 field.setChoiceSortBy(column.getChoiceSortBy());
      }
      // Month columns become a choice field, keyed by two-digit month and sorted by name.
      if (isMonth(column)) {
        type = "choice";
        field.setType(type);
        field.setChoiceSortBy("name");
        populateMonthChoiceList(field);
      } else if (type.equals("datetime") && !column.isTypeProperDate()) {
        // a datetime that is not a proper date is stored as varchar
        type = "varchar";
        field.setType(type);
        field.setSize(DEFAULT_DATE_VARCHAR_SIZE);
      }
    }
    if (type.equals("int")) {
      field.setSize(size);
    }
    // For decimal, the size is at least 32 and the scale defaults to 16 when not positive. For
    // example, size 10 with scale 0 becomes 32 and 16.
    if (type.equals("decimal")) {
      field.setSize(Math.max(size, 32));
      field.setScale(scale > 0 ? scale : 16);
    }
  }
  
  
  
  /**
   * Create a table descriptor for a list view
   * @param exploreDataSourceId   The explore data source id for the table
   * @param tableName The name of the table
   * @param tableLabel The table label
   * @param listColumns The list columns
   * @return The table descriptor
   * @throws DataServerException on error
   */
  private TableDescriptor prepareTableDescriptorForList(
    String exploreDataSourceId,
    String tableName,
    String tableLabel,
    ListColumnArray listColumns) throws DataServerException {
    TableDescriptor td = createTableDescriptor(exploreDataSourceId, tableName, tableLabel);
    int index = 1;
    index = addDateFieldToTableDescriptor(td, index);
    for (int i=0; i<listColumns.size(); i++) {
      ListColumn listColumn = listColumns.get(i);
      if (listColumn.isHidden()) {
        continue;
      }
      createFieldDescriptorForListView(td, index++, listColumn, i);
    }
    return td;
  }
  
  
  
  /**
   * Create a field descriptor for a list view and add it to the table
   * @param table The table
   * @param index The field order
   * @param listColumn The list column
   * @param listColumnIndex The index of the list column
   * @throws DataServerException on error
   */
  private void createFieldDescriptorForListView(
    TableDescriptor table,
    int index,
    ListColumn listColumn,
    int listColumnIndex) throws DataServerException {
    FieldDescriptor field = new FieldDescriptor();
    String tableField = TableUtil.makeValidColumnName(listColumn.getField(), listColumnIndex);
    field.setName(tableField);
    field.setOrder(index);
    field.setLabel(listColumn.getColumnLabel());
    String type = listColumn.getType();
    if (type.equals("reference")) {
      type = "varchar";
    }
    field.setType(type);
    if (type.equals("choice")) {
       // copy the choice list
   	 field.copyChoiceList(listColumn.getChoiceList());
   	 field.setChoiceSortBy(listColumn.getChoiceSortBy());
     }
    boolean serviceNowVariable = listColumn.isServiceNowVariable();
    // ServiceNow variables always get size 255, whatever the column reports.
    field.setSize(serviceNowVariable ? DEFAULT_DATE_VARCHAR_SIZE : listColumn.getSize());
    // List-view decimals always get scale 6.
    field.setScale(type.equals("decimal") ? 6 : listColumn.getScale());
    field.setTable(table);
    table.addField(field);
  }
  
  

  /**
   * Update the table for a list view
   * @param table The table
   * @param listColumns The list columns
   * @return The new table
   * @throws DataServerException on error
   */
  private TableDescriptor updateTableForListView(
    TableDescriptor table,
    ListColumnArray listColumns) throws DataServerException {
	  
    boolean alterNeeded = false;
    boolean choiceListChanged = false;
    // Changes are made on the copy returned by copyWithFields. The copy is what gets altered,
    // stored and returned.
    table = table.copyWithFields();
    for (int i=0; i<listColumns.size(); i++) {
        ListColumn listColumn = listColumns.get(i);
        if (listColumn.isHidden()) {
          continue;
        }
        String fieldLabel = listColumn.getColumnLabel();
        FieldDescriptor existing = null;
        // We look for the field using the label first (new method for getting columns)
        // then using the field name, assuming an old table
        existing = getFieldByLabelSkipSystemFields(table, fieldLabel);
        if (existing == null) {
          String fieldName = TableUtil.makeValidColumnName(listColumn.getField(), i);
          existing = table.getField(fieldName);
        }
        if (existing!= null) {
          // compare types
          if (existing.getType().equals("choice") && listColumn.getType().equals("choice")) {
            // merge the choice list
            if (! existing.getChoiceList().equalsTo(listColumn.getChoiceList())) {
            	if (existing.getChoiceList().merge(listColumn.getChoiceList(), existing)) {
                    choiceListChanged = true;
                }	
            }
          }
        } else {
          alterNeeded = true;
          // New fields are appended after the current last field.
          createFieldDescriptorForListView(table, table.getFieldCount()+1, listColumn, i);  // i is the index of the list column
        }
      
    }
    if (alterNeeded) {
      DBInit.alterUserTable(table);
    }
    // A choice-list merge alone still rewrites the dictionary and drops the cached descriptor, but
    // it needs no ALTER.
    if (alterNeeded || choiceListChanged) {
      new Dictionary().put(table);
      DataServer.removeTableDescriptorFromCache(table);
    }
    return table;
  }
  
  /**
   * Update a table for a pivot chart report add table columns as necessary
   * @param table The table
   * @param tableColumns The table columns
   * @return The updated table
   * @throws DataServerException on error
   */
  private TableDescriptor updateTableForPivotChart(
    TableDescriptor table,
    PivotQueryColumnArray tableColumns) throws DataServerException {
    boolean alterNeeded = false;
    boolean choiceListChanged = false;
    table = table.copyWithFields();
    for (int i=0; i<tableColumns.size(); i++) {
      String fieldName = null;
      PivotColumn column = tableColumns.get(i);
      if (column.isSubtotalColumn() || column.isGrandTotalColumn()) {
        continue; // do not export any subtotal or column grand total columns to the table
      }
      boolean columnArea = column.getArea().equals("column");
      boolean rowArea = column.getArea().equals("row");
      FieldDescriptor existing = null;
      if (columnArea) {
        // column-labels field: match by the generated field name
        fieldName = makeDBFieldNameForPivotColumn(column, i);
        existing = table.getField(fieldName);
      } else {
        // other fields: just match by label
        existing = getFieldByLabelSkipSystemFields(table, column.getColumnLabel());
      }
      if (existing != null) {
        // compare types
        if (existing.getType().equals("choice") && column.getType().equals("choice")) {
          // merge the choice list
          if (! existing.getChoiceList().equalsTo(column.getChoiceList())) {
        	if (existing.getChoiceList().merge(column.getChoiceList(), existing)) {
              choiceListChanged = true;
        	}	
          }
        }
      } else if (columnArea || rowArea) {
    	// row field: make a column name that is unique in the table
    	if (rowArea) {
          // A row field gets a name unique within the table, so it cannot collide with an existing
          // column.
          fieldName = TableUtil.makeValidAndUniqueColumnName(column.getField(), i, table);
    	}
        alterNeeded = true;
        FieldDescriptor field = new FieldDescriptor();
        field.setName(fieldName);
        field.setOrder(table.getFieldCount()+1);
        field.setLabel(column.getColumnLabel());
        setFieldDataType(field, column);
        field.setTable(table);
        table.addField(field);
        // The limit is checked after each addition and before any ALTER. When it is exceeded,
        // nothing is altered.
        if (table.getFieldCount() > PivotQuery.MAX_PIVOT_COLUMN_COUNT) {
        	throw new QueryException(MessageFormat.format(
        			MESSAGE_MAX_FIELDS_EXCEEDED, column.getColumnLabel(),
        			PivotQuery.MAX_PIVOT_COLUMN_COUNT), null);
        }
      }
    }
    if (alterNeeded) {
      DBInit.alterUserTable(table);
    }
    if (alterNeeded || choiceListChanged) {
      new Dictionary().put(table);
      DataServer.removeTableDescriptorFromCache(table);
    }
    return table;
  }

  /**
   * Return true if the Row is a totals row
   * @param row The row
   * @return true if the Row is a totals row
   */
  private boolean totalsRow(IRow row) {
    Row r = (Row) row;
    String metaDataValue = r.getAttachedMetaData("grand_total_row");
    if (StringUtil.checkTrue(metaDataValue) == true) {
      return true;
    }
    metaDataValue = r.getAttachedMetaData("subtotal_row");
    if (StringUtil.checkTrue(metaDataValue) == true) {
      return true;
    }
    return false;
  }

  /**
   * Prevent truncation errors by increasing the size of fields where the data violates the size of the field
   * @param row The row being inserted
   * @throws DataServerException on error
   */
  private void preventTruncation(Row row) throws DataServerException {
    TableDescriptor table = row.getTableDescriptor();
    FieldDescriptorArray fieldList = table.getFieldList();
    boolean alterNeeded = false;
    for (FieldDescriptor field: fieldList) {
      // Only insertable varchar fields are checked. Empty and null values are ignored.
      if (field.isInsertable() == false) {
        continue; // don't worry about the fields we are not inserting
      }
      if (! field.getType().equals("varchar")) {
        continue; // "Prevent trunctation" applies only to varchar
      }
      String value = row.getValue(field.getName());
      if (StringUtil.empty(value)) {
        continue;
      }
      int fieldSize = field.getSize();
      int valueSize = value.length();
      if (valueSize > fieldSize) {
        // copy the table before the first change
        if (alterNeeded == false) {
          table = table.copyWithFields();
          alterNeeded = true;
        }
        // The field grows to the exact value length. For example, a 255-character field receiving
        // a 300-character value becomes 300.
        table.getField(field.getName()).setSize(valueSize);
      }
    }
    if (alterNeeded == true) {
      DBInit.alterUserTable(table);
      new Dictionary().put(table);
      DataServer.removeTableDescriptorFromCache(table);
      // The row takes the widened descriptor, so later rows are checked against the new sizes.
      row.setTableDescriptor(table);
      fTable = table;
    }
  }
  
  /**
   * Format a numeric value as a percent
   * @param value The value
   * @return The formatted value
   */
  private String formatPct(String value) throws QueryException{
    if (StringUtil.empty(value)) {
      return null;
    }
    // The percent sign is removed so the text fits a decimal field. For example, a formatted
    // "12.34%" is stored as "12.34". An empty input gives null.
    String v = fPctFormatter.format(value, null).replace("%", "");
    return StringUtil.emptyToNull(v);
  }

  /**
   * Undo the EmptyFormatter (make it look like the original database value)
   * @param data The unformatted data object
   * @param alias The alias of the field
   */
  private String undoEmptyFormatter(IRow data, String alias) throws QueryException {
    String formatted = data.getFormattedValue(alias);
    // An empty raw value shown through the empty formatter maps back to "", which the caller turns
    // into null.
    if (StringUtil.empty(data.getValue(alias)) && EmptyFormatter.isEmpty(formatted)) {
      return "";
    }
    return formatted;
  }
  
  /**
   * Return true if the column is a month
   * @param column The column
   * @return true if the column is a month
   */
  private boolean isMonth(PivotColumn column) {
    return StringUtil.nullToBlank(column.getIntervalFunction()).equals("month");
  }

  
  /**
   * populate the month choice list for a field
   * @param field The field
   * @throws QueryException on error
   */
  private void populateMonthChoiceList(FieldDescriptor field) throws QueryException {
    MonthFormatter formatter = new MonthFormatter();
    field.clearChoiceList();
    // Keys run "01" to "12". Labels come from MonthFormatter.
    for (int i=1; i<=12; i++) {
      field.addChoice(twoDigit(i), formatter.format(String.valueOf(i)));
    }
  }

  /**
   * Format the integer as a two digit integer
   * @param in The incoming integer
   * @return The two digit string
   */
  private String twoDigit(int in) {
    String ii = String.valueOf(in);
    // Pads single digits. For example, 7 becomes "07" and 12 stays "12".
    return (in<10) ? "0"+ii : ii;
  }
}
