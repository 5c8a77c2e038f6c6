package as;

import ds.ChoiceDescriptor;
import ds.ChoiceFormatter;
import ds.ChoiceList;
import ds.Condition;
import ds.ConditionList;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.Formatter;
import ds.IConstants;
import ds.IRow;
import ds.IntervalFunctionUtil;
import ds.LogicalCondition;
import ds.Operator;
import ds.OrderByItem;
import ds.OrderByList;
import ds.PredicateCondition;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * Handle the query for a mashup view (view of views).
 *
 */
public class MashupPivotQueryQuery implements IPivotQueryQuery, IAppConstants, IConstants {
	//
	// Instance data
	//
	// The MashupView we are supposed to do the query for
	private MashupView fMashupView;

	// The input views to be combined
	private ArrayList<View> fInputViews;

	// The merged table descriptor
	private TableDescriptor fMashupTable;

	// The list of Pivot field IDs. This is in pivot table order.
	private StringArray fPivotFieldId;

	// The Pivot aggregate rows
	private RowSet fPivotRows;

	// The list of queries for the input views
	private ArrayList<IPivotQueryQuery> fInputViewQuery;

	// true if any calculated values in the mashup view
	private boolean fAnyCalculatedValues;

	// Map pivot field ID from each input pivot to the mashup pivot
	private StringHashMap fPivotFieldIdMap;

	// Map from our pivot field ID to the average count column name
	private StringHashMap fAverageCountColumns;

	// True if any hidden value fields
	private boolean fAnyHiddenValues;

	// true if any hidden values which need to be added to the query
	private boolean fAnyHiddenNeededForCalculation;

	// The number of column levels in the pivot table
	private int fColumnAreaSize;

	// True if we are fetching data to export
	private boolean fExportData;

	// True if we want a higher data limit
	private boolean fHighLimit;

	// The selected limit based on number of query columns
	private int fLimit;

	// The limit we want to query
	private int fQueryLimit;

	// The combined RowSet
	private RowSet fRowSet;

	// True if we hit the limit of returned rows
	private boolean fLimitReached;

	// True if all data points - no grouping
	private boolean fAllDataPoints;

	// True if any sort by values
	private boolean fSortByValueHere;

	// True if we have the output filter
	private boolean fHasOutputFilter;

	// Handles unevenness among the inputs which needs to be normalized
	private MashupUneven fMashupUneven;

	// No-data flag passed on to the input queries
	private boolean fNoData;

    // True if we need to ignore company separation
    private boolean fIgnoreCompanySeparation;

	//
	// Constructor
	//
	public MashupPivotQueryQuery(MashupView view) throws QueryException {
		fMashupView = view;
		fInputViews = fMashupView.getInputViews();
		// Validation reads fInputViews, so they must be set first. The first input view supplies
		// the view type and chart type, so the list must hold at least one view.
		validate();
		fPivotRows = fMashupView.getPivot().getAggregateRows();
		// Maps each input pivot field ID to the mashup pivot field ID. Field matching, condition
		// merging and average counts all depend on it.
		fPivotFieldIdMap = ((MashupPivot) fMashupView.getPivot()).getPivotFieldIdMap();
		// Built last. Every setter that forwards to the inputs needs this list.
		fInputViewQuery = getInputQueries();
	}

	//
	// Instance methods
	//
	/**
	 * @see as.IPivotQueryQuery#getFormalParameters()
	 */
	@Override
	public StringSet getFormalParameters() throws QueryException {
		return fMashupView.getFormalParameters();
	}

	/**
	 * Set the value of a formal parameter.
	 *
	 * @param name
	 *            The name of the parameter; not null
	 * @param value
	 *            The value for the parameter
	 */
	@Override
	public void setActualParameter(String name, String value) {
		// The mashup holds no parameter values itself. Each one is passed to every input query.
		for (IPivotQueryQuery inputQuery : fInputViewQuery) {
			inputQuery.setActualParameter(name, value);
		}
	}

	/**
	 * Validate the mashup view.
	 *
	 * @throws QueryException
	 *             When validation fails
	 */
	private void validate() throws QueryException {
		String viewType = fInputViews.get(0).getViewType();
		MashupViewValidation validation = new MashupViewValidation(viewType, fInputViews);
		validation.validate();

		String chartType = fInputViews.get(0).getChart().getValue("type");
		MashupPivotFields mashupPivotFields = new MashupPivotFields(fMashupView);
		mashupPivotFields.setInputViewList(fInputViews);
		mashupPivotFields.setViewType(viewType, chartType);
		mashupPivotFields.setAllDataPoints(viewType.equals("chart") && fMashupView.isChartAllDataPoints());

		// Mashup View Validation
		mashupPivotFields.setValidationDesired(true);
		try {
			// The merge is run only for its validation checks. The merged rows are not kept here.
			mashupPivotFields.mergeAggregateRows();
		} catch (DataServerException e) {
 			throw new QueryException(e);
		} catch (JSONException e) {
			throw new QueryException(e);
		}

	}

	/**
	 * Set whether query will produce all of the data points
	 *
	 * @param allDataPoints
	 *            True if all of the data points will be produced
	 */
	@Override
	public void setAllDataPoints(boolean allDataPoints) {
		for (IPivotQueryQuery inputQuery : fInputViewQuery) {
			inputQuery.setAllDataPoints(allDataPoints);
		}
		// When true, executeQuery skips grouping.
		fAllDataPoints = allDataPoints;
	}

	/**
	 * Build the query
	 *
	 * @throws DataServerException
	 * @throws JSONException
	 */
	@Override
	public void buildQuery() throws DataServerException, JSONException {
		fMashupTable = new TableDescriptor();
		for (IPivotQueryQuery inputQuery : fInputViewQuery) {
			inputQuery.buildQuery();
			// Each input may return more rows, because the mashup applies its own limit after
			// merging, grouping and sorting.
			inputQuery.setHighLimit(true);
			mergeTableDescriptor(inputQuery.getTableDescriptor());
		}
		// Only after every input has been merged: the sort rebuilds fMashupTable, and the later
		// steps read the final field list.
		sortTableDescriptor();
		gatherPivotFieldInfo();
		// Needs the average count maps of the built input queries.
		buildAverageCountColumnList();
	}

	/**
	 * Get the list of pivot field IDs for the fields in the query
	 *
	 * @return Pivot field ID list; not null
	 */
	@Override
	public StringArray getPivotFieldId() {
		return fPivotFieldId;
	}

	/**
	 * Get the table descriptor for the query
	 *
	 * @return Table descriptor; not null
	 * @throws QueryException
	 *             On error
	 */
	@Override
	public TableDescriptor getTableDescriptor() throws QueryException {
		return fMashupTable;
	}

	/**
	 * Return true if all of the value fields have "As Normal" for Display As
	 *
	 * @return True if all values fields are "As Normal"
	 * @throws QueryException
	 *             On error
	 */
	@Override
	public boolean isAllValuesDisplayAsNormal() throws QueryException {
		RowSet rows = fMashupView.getPivot().getAggregateRowsForArea("value");
		for (IRow row : rows) {
			String displayAs = row.getValue("display_as");
			// An empty display_as counts as normal.
			if (!StringUtil.empty(displayAs) && !displayAs.equals("normal")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Return true if there are any calculated value fields.
	 *
	 * @return True if calculated values
	 */
	@Override
	public boolean isAnyCalculatedValues() {
		return fAnyCalculatedValues;
	}

	/**
	 * Are we using any value fields which are hidden?
	 *
	 * @return True if any hidden value fields
	 */
	@Override
	public boolean isAnyHiddenValues() {
		return fAnyHiddenValues;
	}

	/**
	 * Do we need to include any hidden value fields in the query?
	 *
	 * @return True if some hidden value fields need to be included
	 */
	@Override
	public boolean isAnyHiddenNeededForCalculation() {
		return fAnyHiddenNeededForCalculation;
	}

	/**
	 * Set whether we are fetching data for export.
	 *
	 * @param exportData
	 *            True if we are fetching data for export
	 */
	@Override
	public void setExportData(boolean exportData) {
		fExportData = exportData;
		for (IPivotQueryQuery inputQuery : fInputViewQuery) {
			inputQuery.setExportData(exportData);
		}
	}

	/**
	 * True if this will sort by value
	 *
	 * @param sortByValueHere
	 *            True if sorting by value here
	 */
	@Override
	public void setSortByValueHere(boolean sortByValueHere) {
		fSortByValueHere = sortByValueHere;
		for (IPivotQueryQuery inputQuery : fInputViewQuery) {
			inputQuery.setSortByValueHere(sortByValueHere);
		}
	}

	/**
	 * True if this mashup view has an output filter
	 *
	 * @param hasOutputFilter
	 *            True if has the output filter
	 */
	@Override
	public void setHasOutputFilter(boolean hasOutputFilter) {
		fHasOutputFilter = hasOutputFilter;
		for (IPivotQueryQuery inputQuery : fInputViewQuery) {
			inputQuery.setHasOutputFilter(hasOutputFilter);
		}
	}

	/**
	 * Return the number of column areas.
	 *
	 * @return Number of column areas
	 */
	@Override
	public int getColumnAreaSize() {
		return fColumnAreaSize;
	}

	/**
	 * Sort by value is not supported for mashup views.
	 *
	 * @throws QueryException
	 *             Always
	 */
	@Override
	public void sortByValue() throws QueryException {
		// Sorting by value is done after the query by PivotSort instead.
		throw new QueryException("database sortByValue is not supported for mashup views; let PivotSort do the sorting");
	}

	/**
	 * Execute the query and return the rows.
	 *
	 * @return Rows; not null
	 * @throws QueryException
	 *             On query error
	 */
	@Override
	public RowSet executeQuery() throws QueryException {
		// The filter must reach the input queries before they execute, and the limit is fixed from
		// the merged field count before rows are combined.
		applyFilterToInputs();
		determineQueryLimit();
		TableDescriptor outputTD = getTableDescriptor();
		fRowSet = new RowSet(outputTD);
		ArrayList<TableDescriptor> inputTDArray = new ArrayList<TableDescriptor>();
		ArrayList<RowSet> inputRowsArray = new ArrayList<RowSet>();
		ArrayList<StringHashMap> mapFieldsArray = new ArrayList<StringHashMap>();
		for (IPivotQueryQuery inputQuery : fInputViewQuery) {
			TableDescriptor inputTD = inputQuery.getTableDescriptor();
			inputTDArray.add(inputTD);
			// The no-data flag and company separation are passed only here, so they must be set
			// before executeQuery.
			inputQuery.setNoData(fNoData);
			inputQuery.setIgnoreCompanySeparation(isIgnoreCompanySeparation());
			inputRowsArray.add(inputQuery.executeQuery());
			if (inputQuery.isLimitReached()) {
				fLimitReached = true;
			}
			mapFieldsArray.add(mapFields(inputTD, outputTD));
		}
		// Built only after every input has been queried, because it is given the table
		// descriptors, rows and field maps of all inputs at once.
		fMashupUneven = new MashupUneven(this, outputTD, inputTDArray, inputRowsArray, mapFieldsArray);
		for (int inputIndex = 0; inputIndex < fInputViewQuery.size(); inputIndex++) {
			IPivotQueryQuery inputQuery = fInputViewQuery.get(inputIndex);
			TableDescriptor inputTD = inputTDArray.get(inputIndex);
			RowSet inputRows = inputRowsArray.get(inputIndex);
			StringHashMap mapFields = mapFieldsArray.get(inputIndex);
			if (inputRows.size() > 0) {
				StringHashMap inputAverageCountColumns = inputQuery.getAverageCountColumns();
				mergeRows(fRowSet, outputTD, inputRows, inputTD, mapFields, inputAverageCountColumns, inputIndex);
			}
			// Runs even when the input returned no rows, so its formatters and choices still reach
			// the output.
			mergeFormatters(fRowSet, inputRows, mapFields);
		}
		// Rows are sorted on every non-value field, in page, row, column order, before grouping.
		// Grouping is skipped when all data points are wanted.
		fRowSet.sort(getOrderByList());
		if (!fAllDataPoints) {
			fRowSet = new PivotGroupBy().group(fRowSet, outputTD, fAverageCountColumns);
		}
		// With sort by value or an output filter, rows are kept whole because those later steps
		// can change which rows belong in the result. In that case fQueryLimit is the high limit
		// instead.
		if (!fSortByValueHere && !fHasOutputFilter && fLimit < fRowSet.size()) {
			fRowSet.truncate(fLimit);
			fLimitReached = true;
		}
		return fRowSet;
	}

	/**
	 * Merge the input row set formatters into the output mashup row Set.
	 *
	 * @param rowSet
	 *            The mashup view row set which accumulates the answer
	 * @param inputRows
	 *            The output row set from the query of the input view
	 * @param mapFields
	 *            The map from input fields to output fields
	 */
	private void mergeFormatters(RowSet rowSet, RowSet inputRows, StringHashMap mapFields) {
		for (String inputFieldName : inputRows.getFormatterFieldList()) {
			Formatter formatter = inputRows.getFormatter(inputFieldName);
			if (formatter != null) {
				String outputFieldName = mapFields.get(inputFieldName);
				Formatter outputFormatter = rowSet.getFormatter(outputFieldName);
				if (outputFormatter == null) {
					rowSet.setFormatter(outputFieldName, formatter);
				} else {
					// Both inputs formatted this field, so their choices are merged rather than
					// the first one winning.
					ChoiceFormatter.mergeChoiceFormatterChoices(outputFormatter, formatter);
				}
			}
		}
	}

	/**
	 * Add input rows to the final output.
	 *
	 * @param outputRows
	 *            End result rows to add to; not null
	 * @param outputTD
	 *            Output table descriptor; not null
	 * @param inputRows
	 *            Input rows to merge; not null
	 * @param inputTD
	 *            Input table descriptor; not null
	 * @param mapFields
	 *            Validated map from input fields to output fields; not null
	 * @param inputAverageCountColumns
	 *            List of input count columns for averages; null if no averages
	 *            or empty
	 * @param inputIndex
	 *            The input view index
	 * @throws QueryException
	 *             On error combining rows
	 */
	private void mergeRows(RowSet outputRows, TableDescriptor outputTD, RowSet inputRows, TableDescriptor inputTD,
			StringHashMap mapFields, StringHashMap inputAverageCountColumns, int inputIndex) throws QueryException {
		for (IRow inputRow : inputRows) {
			outputRows.add(makeOutputRow(outputTD, inputRow, mapFields, inputAverageCountColumns, inputIndex));
		}
	}

	/**
	 * Create an output row with one input row
	 *
	 * @param outputTD
	 *            Output table descriptor; not null
	 * @param inputRow
	 *            An input row; not null
	 * @param mapFields
	 *            Validate map from input fields to output fields; not null
	 * @param inputAverageCountColumns
	 *            List of input count columns for averages; null if no averages
	 *            or empty
	 * @param inputIndex
	 *            The input view index
	 * @throws QueryException
	 * @return Output row; not null
	 */
	private IRow makeOutputRow(TableDescriptor outputTD, IRow inputRow, StringHashMap mapFields,
			StringHashMap inputAverageCountColumns, int inputIndex) throws QueryException {
		Row outputRow = new Row(outputTD);
		// The as_cnt_for_avg_ columns are never added to outputTD, so name validation is turned
		// off to let copyValue store them in this row.
		outputRow.setFieldNameValidation(false);
		for (String inputFieldName : mapFields.keySet()) {
			String outputFieldName = mapFields.get(inputFieldName);
			outputRow.copyValue(outputFieldName, inputRow, inputFieldName);
			if (inputRow instanceof Row) {
				Formatter formatter = ((Row) inputRow).getFormatter(inputFieldName);
				if (formatter != null) {
					outputRow.setFormatter(outputFieldName, formatter);
				}
			}
		}
		if (inputAverageCountColumns != null) {
			// Each input's count column is keyed by its own pivot field ID. It is mapped to the
			// mashup ID and then to the shared count column, so every input averaging the same
			// mashup field writes to one column.
			for (String inputPivotFieldId : inputAverageCountColumns.keySet()) {
				String inputFieldName = inputAverageCountColumns.get(inputPivotFieldId);
				String outputPivotFieldId = fPivotFieldIdMap.get(inputPivotFieldId);
				String outputFieldName = fAverageCountColumns.get(outputPivotFieldId);
				outputRow.copyValue(outputFieldName, inputRow, inputFieldName);
			}
		}
		if (fMashupUneven.isUnevenProcessingApplicable()) {
			fMashupUneven.addMissingCategoryValues(inputIndex, inputRow, outputRow, mapFields);
		}
		return outputRow;
	}

	/**
	 * Map the field names to output field names.
	 *
	 * @param inputTD
	 *            Input table descriptor; not null
	 * @param outputTD
	 *            Output table descriptor; not null
	 * @return Map from input field names to output field names; not null
	 * @throws QueryException
	 *             On error
	 **/
	private StringHashMap mapFields(TableDescriptor inputTD, TableDescriptor outputTD) throws QueryException {
		StringHashMap mapFields = new StringHashMap();
		for (FieldDescriptor inputField : inputTD.getFieldList()) {
			FieldDescriptor outputField = findFieldDescriptor(outputTD, inputField);
			// Binned choice lists are merged here, at execution time, because the binned choices
			// come from each input's executed query.
			mergeBinnedFieldChoiceList(inputField, outputField);
			// Every input field was merged into outputTD by buildQuery, so a matching output field
			// is expected here.
			mapFields.put(inputField.getName(), outputField.getName());
		}
		return mapFields;
	}

	/**
	 * Merge a choice list for both time series and multi-pass binned field.
	 *
	 * @param inputField
	 *            Input field descriptor
	 * @param outputField
	 *            Output field descriptor from the output table descriptor
	 * @throws QueryException
	 *             On error
	 */
	private void mergeBinnedFieldChoiceList(FieldDescriptor inputField, FieldDescriptor outputField)
			throws QueryException {
		if (!isBinned(inputField)) {
			return;
		}
		if (isBinned(outputField)) {
			mergeChoices(outputField, inputField);
		} else {
			// The first binned input turns the output field into a choice field. Sorting by
			// "order" keeps the bins in list order rather than by name.
			outputField.setType("choice");
			outputField.setChoiceList(inputField.getChoiceList());
			outputField.setChoiceSortBy("order");
			try {
				outputField.putAttachedMetaData("binning", "true");
			} catch (DataServerException e) {
				throw new QueryException(e);
			}
		}
	}

	/**
	 * Is this a binned field. This could be a field that has a time series
	 * function with binned intervals or it could be a multi-pass binned field.
	 *
	 * @param field
	 *            Table descriptor for a field
	 * @return True if the field is binned
	 */
	private boolean isBinned(FieldDescriptor field) {
		return StringUtil.checkTrue(field.getAttachedMetaData("binning"));
	}

	/**
	 * Get the filter from the mashup view and apply it to the input view
	 * queries
	 *
	 * @throws QueryException
	 *             On error
	 */
	private void applyFilterToInputs() throws QueryException {
		Condition filter = fMashupView.getFilter();
		if (filter == null) {
			return;
		}
		applyConditionToInputs(filter);
	}

	/**
	 * Apply a condition to the input views.
	 *
	 * @param filter
	 *            Condition; not null
	 * @throws QueryException
	 *             On unsupported condition
	 */
	private void applyConditionToInputs(Condition filter) throws QueryException {
		if (filter instanceof PredicateCondition) {
			mergeCondition((PredicateCondition) filter);
		} else if (filter instanceof LogicalCondition) {
			applyLogicalConditionToInputs((LogicalCondition) filter);
		}
	}

	/**
	 * Apply a logical condition to the input views. They will be anded together
	 *
	 * @param filter
	 *            Logical condition; not null
	 * @throws QueryException
	 *             On unsupported logical operator
	 */
	private void applyLogicalConditionToInputs(LogicalCondition filter) throws QueryException {
		// Each operand is pushed to the inputs on its own, which only gives the same result under
		// AND.
		if (!filter.getOperator().equals(Operator.AND)) {
			throw new QueryException("Unsupported logical operator in mashup view filter");
		}
		ConditionList conditions = filter.getOperands();
		for (Condition condition : conditions) {
			applyConditionToInputs(condition);
		}
	}

	/**
	 * Merge a condition into the input queries which have the matching field.
	 *
	 * @param condition
	 *            Condition to be merged; not null
	 * @throws QueryException
	 *             If the field is not found in the mashup query
	 */
	@Override
	public void mergeCondition(PredicateCondition condition) throws QueryException {
		String fullName = condition.getFieldFullName();
		String intervalFunction = condition.getFunction();
		FieldDescriptor outputField = findFieldDescriptorByFullNameAndFunction(fullName, intervalFunction);
		if (outputField == null) {
			throw new QueryException("Field " + fullName + " with function " + intervalFunction
					+ " not found in mashup query");
		}
		for (IPivotQueryQuery inputQuery : fInputViewQuery) {
			TableDescriptor inputTD = inputQuery.getTableDescriptor();
			FieldDescriptor inputField = findInputFieldDescriptor(inputTD, outputField);
			// An input without the field gets no condition and is not filtered on it.
			if (inputField != null) {
				// The condition is cloned for each input, so renaming the field to that input's
				// full name changes neither the original nor the copies sent to other inputs.
				PredicateCondition c2 = condition.clone();
				c2.setFieldName(inputField.getAttachedMetaData("fullName"));
				inputQuery.mergeCondition(c2);
			}
		}
	}

	/**
	 * Find the input field which corresponds to an output field.
	 *
	 * @param inputTD
	 *            The input table descriptor; not null
	 * @param outputField
	 *            The output field descriptor; not null
	 * @return Field descriptor for the input field; null if not found
	 */
	private FieldDescriptor findInputFieldDescriptor(TableDescriptor inputTD, FieldDescriptor outputField) {
		String outputFieldArea = PivotQueryQuery.getFieldArea(outputField);
		String outputPivotFieldId = outputField.getId();
		for (FieldDescriptor inputField : inputTD.getFieldList()) {
			String inputFieldArea = PivotQueryQuery.getFieldArea(inputField);
			// All page fields count as one field, so the first page field of the input matches any
			// page output field.
			if (inputFieldArea.equals("page") && outputFieldArea.equals("page")) {
				return inputField;
			}
			// Every input field ID must have an entry in fPivotFieldIdMap.
			if (fPivotFieldIdMap.get(inputField.getId()).equals(outputPivotFieldId)) {
				return inputField;
			}
		}
		return null;
	}

	/**
	 * Generate an order by list from the output table descriptor
	 *
	 * @return Order by list; not null
	 * @throws QueryException
	 *             On error
	 */
	@Override
	public OrderByList getOrderByList() throws QueryException {
		OrderByList orderBy = new OrderByList();
		// Value fields are left out. The order follows the table descriptor, which
		// sortTableDescriptor put in page, row, column order.
		for (FieldDescriptor outputField : getTableDescriptor().getFieldList()) {
			String area = PivotQueryQuery.getFieldArea(outputField);
			if (area.equals("value")) {
				continue;
			}
			OrderByItem item = new OrderByItem();
			item.setAlias(outputField.getName());
			item.setFunction(outputField.getAttachedMetaData("interval_function"));
			item.setDirection(outputField.getAttachedMetaData("sort_direction"));
			orderBy.add(item);
		}
		return orderBy;
	}

	/**
	 * Return a map of average count columns.
	 *
	 * @return A map from pivot field ID to column name in query; null if none
	 */
	@Override
	public StringHashMap getAverageCountColumns() {
		// Callers receive null, never an empty map.
		if (fAverageCountColumns == null || fAverageCountColumns.size() == 0) {
			return null;
		}
		return fAverageCountColumns;
	}

	/**
	 * @see as.IPivotQueryQuery#hasPageLevel()
	 */
	@Override
	public boolean hasPageLevel() throws QueryException {
		return fMashupView.getPivot().hasPageLevel();
	}

	/**
	 * Return the selected row limit. This might not be the limit set in the
	 * query.
	 *
	 * @return Limit
	 */
	@Override
	public int getLimit() {
		return fLimit;
	}

	/**
	 * Return true if we reached the query limit in rows
	 *
	 * @return True if reached the query limit
	 */
	@Override
	public boolean isLimitReached() {
		// Valid only after executeQuery has set fRowSet. A result that exactly fills the query
		// limit also counts as limited.
		return fLimitReached || fRowSet.size() == fQueryLimit;
	}

	/**
	 * Return the query warning if any
	 *
	 * @return Query warning; null if none
	 */
	@Override
	public String getQueryWarning() {
		for (IPivotQueryQuery pivotQueryQuery : fInputViewQuery) {
			String warning = pivotQueryQuery.getQueryWarning();
			// The first warning wins, in input view order.
			if (warning != null) {
				return warning;
			}
		}
		return null;
	}

	/**
	 * Get a list of the PivotQueryQuery for each of the input views
	 *
	 * @return List of the PivotQueryQueries; not null
	 * @throws QueryException
	 *             On error
	 */
	private ArrayList<IPivotQueryQuery> getInputQueries() throws QueryException {
		ArrayList<IPivotQueryQuery> queries = new ArrayList<IPivotQueryQuery>();
		for (View view : fInputViews) {
			queries.add(PivotQueryQuery.getPivotQueryQuery(view));
		}
		return queries;
	}

	/**
	 * Set whether a higher limit is allowed.
	 *
	 * @param highLimit
	 *            True if a higher limit is allowed
	 */
	@Override
	public void setHighLimit(boolean highLimit) {
		// Not forwarded: buildQuery always allows the inputs a high limit.
		fHighLimit = highLimit;
	}

	/**
	 * Merge an input table descriptor into the mashup table descriptor.
	 *
	 * @param inputTable
	 *            The input table descriptor
	 * @throws DataServerException
	 */
	private void mergeTableDescriptor(TableDescriptor inputTable) throws DataServerException {
		for (FieldDescriptor inputField : inputTable.getFieldList()) {
			FieldDescriptor existing = findFieldDescriptor(fMashupTable, inputField);
			if (existing != null) {
				mergeField(existing, inputField);
			} else {
				addNewField(inputField);
			}
		}
	}

	/**
	 * Find a field in the table descriptor with the mashup pivot field ID of
	 * the input field. All page fields are interpreted as the same field.
	 *
	 * @param table
	 *            Table descriptor; not null
	 * @param inputField
	 *            Field descriptor from an input view; not null
	 * @return Common field descriptor; null if not found
	 */
	protected FieldDescriptor findFieldDescriptor(TableDescriptor table, FieldDescriptor inputField) {
		String fieldArea = PivotQueryQuery.getFieldArea(inputField);
		String pivotFieldId = inputField.getId();
		pivotFieldId = fPivotFieldIdMap.get(pivotFieldId);
		for (FieldDescriptor existing : table.getFieldList()) {
			String existingArea = PivotQueryQuery.getFieldArea(existing);
			// All page fields merge into the first page field found.
			if (existingArea.equals("page")) {
				if (fieldArea.equals("page")) {
					return existing;
				}
			} else {
				// If the input ID has no mapping, pivotFieldId is null and never matches, so the
				// field is added as new.
				if (existing.getId().equals(pivotFieldId)) {
					return existing;
				}
			}
		}
		return null;
	}

	/**
	 * Merge an input field into an existing field
	 *
	 * @param existing
	 *            Existing field descriptor
	 * @param field
	 *            Input field descriptor
	 * @throws DataServerException
	 *             On error
	 */
	private void mergeField(FieldDescriptor existing, FieldDescriptor field) throws DataServerException {
		// Merge the choice lists
		String existingType = existing.getType();
		String fieldType = field.getType();
		// Both are choice fields: their choices are united before any type change.
		if (existingType.equals("choice") && fieldType.equals("choice")) {
			mergeChoices(existing, field);
		}

		// Set the type if not the same
		if (!fieldType.equals(existingType)) {
			// For example, int and decimal give decimal, int and duration give int, and any other
			// mix, such as choice and date, gives varchar.
			existing.setType(commonDenominatorType(existingType, fieldType));
		}

		// Set the time series interval function if more granular
		String intervalFunction = existing.getAttachedMetaData("interval_function");
		String intervalFunction2 = field.getAttachedMetaData("interval_function");
		if (!StringUtil.empty(intervalFunction) && !StringUtil.empty(intervalFunction2)
				&& !IntervalFunctionUtil.isSameIntervalFunction(intervalFunction, intervalFunction2)) {
			// Keep the more granular interval function
			if (IntervalFunctionUtil.timeGranularity(intervalFunction2) > IntervalFunctionUtil
					.timeGranularity(intervalFunction)) {
				existing.putAttachedMetaData("interval_function", intervalFunction2);
			}
		}
	}

	/**
	 * Given two types, return the type which both can be converted to.
	 *
	 * @param existingType
	 * @param fieldType
	 * @return Common type
	 */
	private String commonDenominatorType(String existingType, String fieldType) {
		if (existingType.equals("int") && fieldType.equals("decimal") || existingType.equals("decimal") && fieldType.equals("int")) {
			return "decimal";
		}
		if (existingType.equals("int") && fieldType.equals("duration") || existingType.equals("duration") && fieldType.equals("int")) {
			return "int";
		}
		return "varchar";
	}

	/**
	 * Merge an existing field choice list with an input field choice list.
	 *
	 * @param existing
	 *            Existing field descriptor
	 * @param field
	 *            Input field descriptor
	 */
	private void mergeChoices(FieldDescriptor existing, FieldDescriptor field) {
		ChoiceList existingChoices = existing.getChoiceList();
		// The existing list is copied and then replaced, so the list it came from is not changed.
		// Existing order is kept and new names are appended: [A,B] merged with [B,C] gives
		// [A,B,C].
		ChoiceList merged = existingChoices.makeACopy();
		ChoiceList inputChoices = field.getChoiceList();
		for (ChoiceDescriptor choice : inputChoices) {
			if (merged.findByName(choice.getName()) == null) {
				merged.add(new ChoiceDescriptor(choice));
			}
		}
		existing.setChoiceList(merged);
	}

	/**
	 * Add a copy of a field, with its choice list, to the mashup table
	 * descriptor. A duplicate name gets the field count appended.
	 *
	 * @param field
	 *            Input field descriptor; not null
	 * @throws DataServerException
	 *             On error
	 */
	private void addNewField(FieldDescriptor field) throws DataServerException {
		FieldDescriptor addedField = field.copyWithChoiceList();
		// A clashing name gets the current field count appended. With three fields, a second
		// "amount" becomes "amount3".
		if (fMashupTable.getField(addedField.getName()) != null) {
			addedField.setName(addedField.getName() + fMashupTable.getFieldCount());
		}
		fMashupTable.addField(addedField);
	}

	/**
	 * Sort the table descriptor fields to match the order by Page, Row, Column,
	 * Value.
	 *
	 * @throws QueryException
	 */
	private void sortTableDescriptor() throws QueryException {
		TableDescriptor unsorted = fMashupTable;
		fMashupTable = new TableDescriptor();
		// The page, row, column, value order is what getOrderByList and the pivot rely on. Fields
		// in any other area are not carried into the new descriptor.
		addAreaFields(unsorted, "page");
		addAreaFields(unsorted, "row");
		addAreaFields(unsorted, "column");
		addAreaFields(unsorted, "value");
	}

	/**
	 * Add a field to the table descriptor as the next column
	 *
	 * @param field
	 *            The field; not null
	 */
	private void addField(FieldDescriptor field) {
		fMashupTable.addField(field);
		// The table back-reference is reset so the field points at the rebuilt descriptor.
		field.setTable(fMashupTable);
	}

	/**
	 * Add all the fields of a specified area, first in the order of the Pivot
	 * rows, then any remaining fields of that area in their original order.
	 *
	 * @param unsorted
	 *            Unsorted original table descriptor
	 * @param area
	 *            Area
	 * @throws QueryException
	 *             On Query Error
	 */
	private void addAreaFields(TableDescriptor unsorted, String area) throws QueryException {
		FieldDescriptorArray areaFields = new FieldDescriptorArray();
		for (FieldDescriptor field : unsorted.getFieldList()) {
			String fieldArea = PivotQueryQuery.getFieldArea(field);
			if (fieldArea.equals(area)) {
				areaFields.add(field);
			}
		}
		// Fields listed in the pivot come first in pivot order. Fields in the area that the pivot
		// does not list follow in their merged order.
		for (IRow row : fPivotRows) {
			if (row.getValue("area").equals(area)) {
				String id = row.getUniqueId();
				FieldDescriptor field = areaFields.findById(id);
				if (field != null) {
					areaFields.remove(field);
					addField(field);
				}
			}
		}
		for (FieldDescriptor field : areaFields) {
			addField(field);
		}
	}

	/**
	 * Find a field by full name and interval function. This is used for the
	 * pivot criteria fields, so we search all except the Value area.
	 *
	 * @param fullName
	 *            Full name of field; not null
	 * @param intervalFunction
	 *            Interval function; might be null or empty
	 * @return FieldDescriptor; null if not found
	 */
	private FieldDescriptor findFieldDescriptorByFullNameAndFunction(String fullName, String intervalFunction) {
		for (FieldDescriptor existing : fMashupTable.getFieldList()) {
			String area = PivotQueryQuery.getFieldArea(existing);
			if (area.equals("value")) {
				continue;
			}
			String existingFullName = existing.getAttachedMetaData("fullName");
			if (!StringUtil.nullToBlank(existingFullName).equals(fullName)) {
				continue;
			}
			if (StringUtil.empty(intervalFunction)) {
				return existing;
			}
			String existingIntervalFunction = existing.getAttachedMetaData("interval_function");
			if (IntervalFunctionUtil.isSameIntervalFunction(existingIntervalFunction, intervalFunction)) {
				return existing;
			}
		}
		return null;
	}

	/**
	 * Gather some Pivot field information
	 *
	 * @throws DataServerException
	 * @throws JSONException
	 */
	private void gatherPivotFieldInfo() throws DataServerException, JSONException {
		fPivotFieldId = new StringArray();
		fColumnAreaSize = 0;
		for (IRow row : fPivotRows) {
			String area = row.getValue("area");
			// Page rows, rows with no area and the "values" row are not query fields.
			if (StringUtil.empty(area) || area.equals("page") || row.getValue("type").equals("values")) {
				continue;
			}
			if (StringUtil.checkTrue(row.getValue("hide"))) {
				fAnyHiddenValues = true;
				// The dependants lookup is skipped once one hidden field is known to be needed.
				if (!fAnyHiddenNeededForCalculation) {
					if (neededInCalculation(row)) {
						fAnyHiddenNeededForCalculation = true;
					}
				}
			}
			// Calculated fields are not query columns, so they are neither listed in fPivotFieldId
			// nor counted as column levels.
			if (row.getValue("type").equals("calculated")) {
				fAnyCalculatedValues = true;
			} else {
				if (area.equals("column")) {
					fColumnAreaSize++;
				}
				fPivotFieldId.add(row.getUniqueId());
			}
		}
	}

	/**
	 * Does any value field depend on this hidden value field?
	 */
	private boolean neededInCalculation(IRow hiddenValueField) throws QueryException, DataServerException, JSONException {
		JSONArray depdendants = PivotProcessor.getDependantValueFields(fMashupView, hiddenValueField.getUniqueId());
		return depdendants.length() > 0;
	}

	/**
	 * Populate the list of average count columns
	 */
	private void buildAverageCountColumnList() {
		fAverageCountColumns = new StringHashMap();
		int sequence = 1;
		for (IPivotQueryQuery inputQuery : fInputViewQuery) {
			StringHashMap map = inputQuery.getAverageCountColumns();
			if (map == null) {
				continue;
			}
			for (String inputPivotFieldId : map.keySet()) {
				String outputPivotFieldId = fPivotFieldIdMap.get(inputPivotFieldId);
				// One count column per mashup field, even when several inputs average it. If
				// inputs average a and b, and a second input's field also maps to b, the result is
				// as_cnt_for_avg_1 and as_cnt_for_avg_2.
				if (!fAverageCountColumns.containsKey(outputPivotFieldId)) {
					String colName = "as_cnt_for_avg_" + sequence++;
					fAverageCountColumns.put(outputPivotFieldId, colName);
				}
			}
		}
	}

	/**
	 * @see as.IPivotQueryQuery#needToSortChoices()
	 */
	@Override
	public boolean needToSortChoices() throws QueryException {
		// Choices are already merged across inputs, so no choice sort is requested.
		return false;
	}

	/**
	 * Determine the query limit. Export and high-limit queries get the export
	 * limit. For pivot tables the limit depends upon whether we have the column
	 * area filled in; charts have their own limit. Then we figure out the
	 * number of fields we are getting and apply the number to that.
	 *
	 * @throws QueryException
	 */
	private void determineQueryLimit() throws QueryException {
		int columns = getTableDescriptor().getFieldCount();
		// Field counts of five or fewer are treated as five, so a narrow query gets no more rows
		// than a five-column one. With 10 fields the limit is MAX_PIVOT_EXPORT_DATA_CELLS / 10.
		int highLimit = columns <= 5 ? PivotQueryQuery.MAX_PIVOT_EXPORT_DATA_CELLS / 5 : PivotQueryQuery.MAX_PIVOT_EXPORT_DATA_CELLS / columns;
		if (isExportData() || isHighLimit()) {
			fLimit = highLimit;
		} else if (fMashupView.isViewTypePivot()) {
			if (!fMashupView.getPivot().isColumnAreaEmpty()) {
				fLimit = columns <= 5 ? PivotQueryQuery.MAX_PIVOT_WITH_COLUMN_DATA_CELLS / 5 : PivotQueryQuery.MAX_PIVOT_WITH_COLUMN_DATA_CELLS / columns;
			} else {
				fLimit = columns <= 5 ? PivotQueryQuery.MAX_PIVOT_DATA_CELLS / 5 : PivotQueryQuery.MAX_PIVOT_DATA_CELLS / columns;
			}
		} else {
			// Charts clamp at two fields instead of five.
			fLimit = columns <= 2 ? PivotQueryQuery.MAX_CHART_DATA_POINTS / 2 : PivotQueryQuery.MAX_CHART_DATA_POINTS / columns;
		}
		// When rows are sorted by value or filtered later, the full high limit is queried, since
		// truncating here could drop rows that belong in the result.
		fQueryLimit = fSortByValueHere || fHasOutputFilter ? highLimit : fLimit;
	}

	/**
	 * Is a higher limit allowed?
	 *
	 * @return True if a higher limit is allowed
	 */
	private boolean isHighLimit() {
		return fHighLimit;
	}

	/**
	 * Is this a query that will export data?
	 *
	 * @return True if exporting data
	 */
	private boolean isExportData() {
		return fExportData;
	}

	/**
	 * Forwarded to the inputs only. The mashup keeps no total flag itself.
	 */
	@Override
	public void setAnyTotal(Boolean anyTotals) {
		for (IPivotQueryQuery inputQuery : fInputViewQuery) {
			inputQuery.setAnyTotal(anyTotals);
		}
	}

	/**
	 * Set the no-data flag that is passed on to the input queries.
	 *
	 * @param noData
	 *            The no-data flag
	 */
	@Override
	public void setNoData(boolean noData) {
		// Stored here and passed on to the inputs only when executeQuery runs.
		fNoData = noData;
	}

	/**
	 * Are we ignoring company separation, either as set here or by the mashup
	 * view?
	 *
	 * @return True if ignoring company separation
	 * @throws QueryException
	 *             On error
	 */
	public boolean isIgnoreCompanySeparation() throws QueryException {
		// True if either this query or the mashup view asks for it. The view's own setting cannot
		// be turned off here.
		return fIgnoreCompanySeparation || fMashupView.isIgnoreCompanySeparation();
	}

	/**
	 * Set whether to ignore company separation, in addition to the mashup
	 * view's own setting.
	 *
	 * @param ignoreCompanySeparation
	 *            True if ignoring company separation
	 */
	@Override
	public void setIgnoreCompanySeparation(boolean ignoreCompanySeparation) {
		fIgnoreCompanySeparation = ignoreCompanySeparation;
	}

}
