/*
 * Turns a View's pivot definition into a grouped, aggregated Query, runs it and post-processes the
 * rows. Callers set options and parameters, call buildQuery, may call sortByValue or
 * mergeCondition, then executeQuery; all of these use fQuery, so buildQuery must come first.
 * buildQuery adds page, row and column fields as group-bys and value fields as aggregates,
 * recording pivot row ids in result-column order, and processFieldDescriptors renames result
 * fields to those ids with pivot metadata. executeQuery derives a row limit, queries, attaches a
 * PivotQueryFormatter per column and normalizes.
 */
package as;

import ds.AggregateFunction;
import ds.Binning;
import ds.DataAccess;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.DataSourceFunction;
import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.Formatter;
import ds.IConstants;
import ds.IDataAccess;
import ds.IRow;
import ds.OrderByList;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PivotQueryQuery implements IPivotQueryQuery, IAppConstants, IConstants {
	private View fView;
	private Query fQuery;
	private StringArray fPivotFieldId;
	private RowSet fPivotRows;
	/**
	 * Page row grouped and ordered by buildQuery but given no fPivotFieldId entry, which is why
	 * result field i maps to fPivotFieldId index i-1 when this is set.
	 */
	private IRow fPageLevel;
	private boolean fAllValuesDisplayAsNormal;
	private boolean fAnyCalculatedValues;
	private boolean fAllDataPoints;
	/**
	 * Cached result of anyTotals; null means not yet computed, and setAnyTotal can preset or reset
	 * it.
	 */
	private Boolean fAnyTotals;
	/**
	 * Maps a value field's pivot row id to the name of its count-non-empty column; it stays null
	 * unless some average needs counts, and can be empty when the data source lacks that
	 * aggregate.
	 */
	private StringHashMap fAverageCountColumns;
	private boolean fAnyHiddenValues;
	private boolean fAnyHiddenNeededForCalculation;
	private int fColumnAreaSize;

	private ViewParameters fViewParameters;
	private boolean fExportData;
	private boolean fHighLimit;
	private int fLimit;
	private int fQueryLimit;

	private boolean fSortByValueHere;
	private boolean fHasOutputFilter;
	private String fWarning;

	// executeQuery sets and returns this.
	private RowSet fRowSet;

	private boolean fNoData;

	private boolean fIgnoreCompanySeparation;

	/**
	 * Cell budgets read from server properties; executeQuery divides them by the result column
	 * count to get a row limit.
	 */
	public static final int MAX_PIVOT_DATA_CELLS = Integer.parseInt(DataServer.getProperty("as.max_pivot_data_cells", "18000"));
	public static final int MAX_PIVOT_WITH_COLUMN_DATA_CELLS = Integer.parseInt(DataServer.getProperty("as.max_pivot_with_column_data_cells", "54000"));

	public static final int MAX_PIVOT_EXPORT_DATA_CELLS = Integer.parseInt(DataServer.getProperty("as.max_pivot_export_data_cells", "360000"));
	public static final int MAX_CHART_DATA_POINTS = Integer.parseInt(DataServer.getProperty("as.max_chart_data_points", "360000"));

	public PivotQueryQuery(View view) throws QueryException {
		fView = view;
		fPivotRows = view.getPivot().getAggregateRows();
		fViewParameters = new ViewParameters();
	}

	/**
	 * Mashup views get their own implementation; every other view uses this class.
	 */
	public static IPivotQueryQuery getPivotQueryQuery(View view) throws QueryException {
		if (view instanceof MashupView) {
			return new MashupPivotQueryQuery((MashupView) view);
		} else {
			return new PivotQueryQuery(view);
		}
	}

	@Override
	public StringSet getFormalParameters() throws QueryException {
		return fView.getFormalParameters();
	}

	@Override
	public void setActualParameter(String name, String value) {
		fViewParameters.put(name, value);
	}

	@Override
	public void buildQuery() throws DataServerException, JSONException {
		TableDescriptor table = fView.getViewTableDescriptor();
		fQuery = new Query(table);
		fQuery.addCondition(fView.getFilter());

		fViewParameters.apply(fView.getViewParameters(), fQuery);

		fQuery.setObject("as_view", fView.getViewRow().getUniqueId(), fView.getViewRow().getValue("label"));

		fPivotFieldId = new StringArray();
		// Page fields first, then row fields, then column fields.
		for (int i = 0; i < fPivotRows.size(); i++) {
			IRow row = fPivotRows.getRow(i);
			String area = row.getValue("area");
			if (area.equals("page")) {
				// With more than one page row, the last one found is kept here.
				fPageLevel = row;
				addGroupByToQuery(row);
			}
		}
		for (int i = 0; i < fPivotRows.size(); i++) {
			IRow row = fPivotRows.getRow(i);
			String area = row.getValue("area");
			if (area.equals("row")) {
				addGroupByToQuery(row);
			}
		}
		for (int i = 0; i < fPivotRows.size(); i++) {
			IRow row = fPivotRows.getRow(i);
			String area = row.getValue("area");
			if (area.equals("column")) {
				addGroupByToQuery(row);
			}
		}
		fAllValuesDisplayAsNormal = true;
		for (int i = 0; i < fPivotRows.size(); i++) {
			IRow row = fPivotRows.getRow(i);
			String area = row.getValue("area");
			if (area.equals("value")) {
				boolean calculated = row.getValue("type").equals("calculated");
				if (calculated) {
					fAnyCalculatedValues = true;
				} else {
					// In all-data-points mode every value field is averaged whatever its
					// configured aggregate, so setAllDataPoints must be called before buildQuery.
					String aggregate = fAllDataPoints ? "average" : row.getValue("aggregate");
					PivotFieldOptions options = new PivotFieldOptions(row.getValue("options"));
					fQuery.addGroupExpression(row.getValue("name"), aggregate, options.getAggregateOptions(), row.getValue("label"), row.getValue("variable"));
					fPivotFieldId.add(row.getUniqueId());

					// Add a count field if we're doing average and (any totals, any calculated columns, not a system table and is service-now or case sensitive, abstract mashup input view, binning or animated with all)
					if ((anyTotals() || anyCalculatedColumns() || (!table.isSystemTable() && (table.getDataSourceDescriptor().isServiceNow() || table.getDataSourceDescriptor().isCaseSensitive())) 
							|| View.isAbstractMashupInputView( fView.getViewRow()) 
							|| anyBinnedFields()
							|| animatedWithAll()
							) && AggregateFunction.isTypeOfAverage(aggregate)) {
						// Runs before the hide handling below, which relies on this call removing
						// its count field again so the value field just added is still last.
						addAverageCountColumn(row);
					}
				}
				String displayAs = row.getValue("display_as");
				if (!StringUtil.empty(displayAs) && !displayAs.equals("normal")) {
					fAllValuesDisplayAsNormal = false;
				}

				boolean hidden = StringUtil.checkTrue(row.getValue("hide"));
				if (hidden) {
					fAnyHiddenValues = true;
					if (!fAnyHiddenNeededForCalculation && neededInCalculation(row))
						fAnyHiddenNeededForCalculation = true;

					// If field is not calculated, set "hide" attached meta-data
					if (!calculated) {
						FieldDescriptorArray fields = fQuery.getQueryDefinition().getGroupByTableDescriptor().getFieldList();
						// The field just added is the last one
						FieldDescriptor field = fields.get(fields.size() - 1);

						try {
							field.putAttachedMetaData("hide", "true");
						} catch (DataServerException e) {
							throw new QueryException(e);
						}
					}
				}
			}
		}

		processFieldDescriptors();
	}

	// Copy view meta data to field descriptors of the pivot query result.
	private void processFieldDescriptors() throws DataServerException {
		// Example: with a page field, a row field and two values, the result has four fields and
		// fPivotFieldId three ids; field 0 keeps its table id and gets no pivot metadata, fields 1
		// to 3 take ids 0 to 2. A percent display_as turns an int value field into decimal before
		// formatters are chosen.
		fColumnAreaSize = 0;
		FieldDescriptorArray fields = getTableDescriptor().getFieldList();
		for (int i = 0; i < fields.size(); i++) {
			FieldDescriptor field = fields.get(i);
			String tableFieldId = field.getId();
			int index = hasPageLevel() ? i - 1 : i;
			if (index >= 0) {
				String pivotFieldId = fPivotFieldId.get(index);
				field.setId(pivotFieldId);
				if (tableFieldId != null) {
					field.putAttachedMetaData("table_field_id", tableFieldId);
				}
				IRow row = fView.getPivot().getPivotRowById(pivotFieldId);
				String area = row.getValue("area");
				field.putAttachedMetaData("area", area);
				field.putAttachedMetaData("label", row.getValue("label"));
				field.putAttachedMetaData("reference_line_type", row.getValue("reference_line_type"));
				field.putAttachedMetaData("reference_line_threshold", row.getValue("reference_line_threshold"));
				field.putAttachedMetaData("empty_to_zero", row.getValue("empty_to_zero"));
				field.putAttachedMetaData("format", row.getValue("format"));
				if (area.equals("value")) {
					if (field.getType().equals("int")) {
						String displayAs = StringUtil.nullToBlank(row.getValue("display_as"));
						if (PivotQueryDisplayAs.isPercent(displayAs)) {
							field.setType("decimal");
						}
					}
				}
				if (area.equals("column")) {
					fColumnAreaSize++;
				}
			}
		}
	}

	@Override
	public RowSet executeQuery() throws QueryException {
		FieldDescriptorArray fields = getTableDescriptor().getFieldList();
		// With default properties and 6 result fields, highLimit is 360000 / 6 = 60000 rows; a
		// pivot with column fields gets 54000 / 6 = 9000, without them 18000 / 6 = 3000, and a
		// chart 60000. Two or fewer fields always divide by 2.
		int highLimit = fields.size() <= 2 ? MAX_PIVOT_EXPORT_DATA_CELLS / 2 : MAX_PIVOT_EXPORT_DATA_CELLS / fields.size();
		if (isExportData() || isHighLimit())
			fLimit = highLimit;
		else {
			if (fView.isViewTypePivot()) {
				if (!fView.getPivot().isColumnAreaEmpty()) {
					fLimit = fields.size() <= 2 ? MAX_PIVOT_WITH_COLUMN_DATA_CELLS / 2 : MAX_PIVOT_WITH_COLUMN_DATA_CELLS / fields.size();
				} else {
					fLimit = fields.size() <= 2 ? MAX_PIVOT_DATA_CELLS / 2 : MAX_PIVOT_DATA_CELLS / fields.size();
				}
			} else {
				fLimit = fields.size() <= 2 ? MAX_CHART_DATA_POINTS / 2 : MAX_CHART_DATA_POINTS / fields.size();
			}
		}
		// When sorting by value or an output filter is applied here, the query fetches up to
		// highLimit rows while getLimit still reports the smaller fLimit.
		fQueryLimit = !fSortByValueHere && !fHasOutputFilter ? fLimit : highLimit;
		fQuery.setLimit(fQueryLimit);
		if (fAllDataPoints)
			fQuery.setAllDataPoints(true);
		fQuery.setNoData(fNoData);
		fQuery.setOverrideCompanySeparation(isIgnoreCompanySeparation());
		fQuery.query();
		fWarning = fQuery.getWarning();

		// Formatters are chosen after the query runs, from descriptors that
		// processFieldDescriptors filled with area, format and empty_to_zero metadata.
		for (int i = 0; i < fields.size(); i++) {
			FieldDescriptor field = fields.get(i);
			Formatter formatter = (new PivotQueryFormatter(fView, field)).getFormatter();
			fQuery.setFormatter(field.getName(), formatter);
		}

		fRowSet = fQuery.getRowSet();

		// All-data-points results skip normalization and are returned as the query produced them.
		if (!fAllDataPoints) {
			fRowSet = (new NormalizePivotQueryResults()).normalize(fRowSet, fView, getOrderByList(), fAverageCountColumns);
		}

		return fRowSet;
	}

	@Override
	public void sortByValue() throws QueryException {
		// Removing every order-by also drops the page field's ordering, so it is re-added first
		// and rows stay ordered by page before the value ordering.
		fQuery.removeOrderBy();

		if (fPageLevel != null) { // Re-added after removing OrderByList
			fQuery.addOrderBy(fPageLevel.getValue("name"), StringUtil.emptyToNull(fPageLevel.getValue("interval_function")), null, fPageLevel.getValue("sort_direction"), fPageLevel.getValue("label"));
		}

		IRow pivotSort = fView.getPivotSort();
		String valueField = pivotSort.getValue("value_field");
		String sortDirection = pivotSort.getValue("sort_direction");
		// The sort row's value_field holds the pivot row's ds_id; ordering uses that field's
		// aggregate, so rows sort by the aggregated value.
		IRow row = fPivotRows.findRow("ds_id", valueField);
		String fieldName = row.getValue("name");
		String aggregate = row.getValue("aggregate");
		String label = row.getValue("label");
		fQuery.addOrderBy(fieldName, null, aggregate, sortDirection, label);
	}

	@Override
	public void mergeCondition(PredicateCondition condition) throws QueryException {
		fQuery.mergeCondition(condition);
	}

	@Override
	public OrderByList getOrderByList() throws QueryException {
		return fQuery.getQueryDefinition().getOrderByList();
	}

	private void addGroupByToQuery(IRow row) throws DataServerException, JSONException {
		// Rows of type values add no group-by, no ordering and no fPivotFieldId entry.
		if (row.getValue("type").equals("values"))
			return;
		String area = row.getValue("area");
		String intervalFunction = row.getValue("interval_function");
		String fieldName = row.getValue("name");
		String variable = row.getValue("variable");

		String dataSourceFunctionStr = row.getValue("data_source_function");
		DataSourceFunction dataSourceFunction = StringUtil.empty(dataSourceFunctionStr) ? null : DataSourceFunction.fromJSON(new JSONObject(dataSourceFunctionStr));

		String label = row.getValue("label");
		if (StringUtil.empty(intervalFunction))
			intervalFunction = null;
		boolean hasBinning = row.getBooleanValue("binning");
		// Binning replaces the interval function, so a binned field is grouped and ordered with no
		// interval function.
		Binning binning = hasBinning ? new BinningRow(row) : null;
		if (hasBinning)
			intervalFunction = null;
		boolean fillMissingCategories = row.getBooleanValue("fill_missing_categories");
		fQuery.addGroupBy(fieldName, intervalFunction, label, variable, binning, fillMissingCategories, dataSourceFunction);
		fQuery.addOrderBy(fieldName, intervalFunction, null, row.getValue("sort_direction"), label);
		// Row and column ids are appended in call order, which buildQuery makes page, row, column;
		// page fields get no entry.
		if (!area.equals("page")) {
			fPivotFieldId.add(row.getUniqueId());
		}
	}

	/**
	 * A non-pivot view caches false; a pivot with no options row or with row or column totals
	 * caches true; otherwise the pivot's subtotals decide.
	 */
	private boolean anyTotals() throws QueryException {
		if (fAnyTotals != null)
			return fAnyTotals.booleanValue();
		fAnyTotals = false;
		if (!fView.isViewTypePivot())
			return false;
		IRow options = fView.getPivotOptions();
		if (options == null) {
			fAnyTotals = true;
			return true;
		}
		if (options.getBooleanValue("column_totals") || options.getBooleanValue("row_totals")) {
			fAnyTotals = true;
			return true;
		}
		fAnyTotals = fView.getPivot().anySubtotals();
		return fAnyTotals;
	}

	private void addAverageCountColumn(IRow pivotFieldRow) throws QueryException {
		if (fAverageCountColumns == null)
			fAverageCountColumns = new StringHashMap();
		// The map exists from here on even when the data source cannot count non-empty values, in
		// which case no column is added.
		if (!dataSourceSupportsCountNonEmpty())
			return;
		fQuery.addGroupExpression(pivotFieldRow.getValue("name"), "count non-empty values", pivotFieldRow.getValue("label"));
		FieldDescriptorArray fields = fQuery.getQueryDefinition().getGroupByTableDescriptor().getFieldList();
		// The field just added is the last one
		FieldDescriptor cnt = fields.get(fields.size() - 1);
		// The count column is then dropped from the group-by field list so that list keeps lining
		// up with fPivotFieldId, which gets no entry for it; callers reach it through this map by
		// name.
		fAverageCountColumns.put(pivotFieldRow.getUniqueId(), cnt.getName());
		// Remove the count field from the group by field descriptors.
		fields.remove(fields.size() - 1);
	}

	/**
	 * Opens a data access object for the view table only to read its supported aggregate list,
	 * closing it in finally whether or not the lookup succeeds.
	 */
	private boolean dataSourceSupportsCountNonEmpty() throws QueryException {
		IDataAccess dataAccess = null;
		try {
			dataAccess = (new DataAccess()).getDataAccess(fView.getViewTableDescriptor());
			String[] supportedAggregateFunctions = dataAccess.getSupportedAggregateFunctions();
			return Arrays.asList(supportedAggregateFunctions).contains("count non-empty values");
		} catch (DataServerException e) {
			throw new QueryException(e);
		} finally {
			if (dataAccess != null)
				dataAccess.close();
		}
	}

	/**
	 * A hidden value field is needed when PivotProcessor lists at least one value field depending
	 * on it.
	 */
	private boolean neededInCalculation(IRow hiddenValueField) throws QueryException, DataServerException, JSONException {
		JSONArray depdendants = PivotProcessor.getDependantValueFields(fView, hiddenValueField.getUniqueId());
		return depdendants.length() > 0;
	}

	@Override
	public StringHashMap getAverageCountColumns() {
		return fAverageCountColumns;
	}

	private boolean anyCalculatedColumns() throws QueryException {
		return fView.getPivot().anyCalculatedColumns();
	}

	private boolean anyBinnedFields() throws QueryException {
		return fView.getPivot().anyBinnedFields();
	}

	private boolean animatedWithAll() throws QueryException {
		// Pivots read animation_all from the pivot options row, other views from the chart row.
		return fView.isViewTypePivot() ? StringUtil.checkTrue(fView.getPivotOptions().getValue("animation_all")) : (StringUtil.checkTrue(fView.getChart().getValue("animation_all")));
	}

	@Override
	public StringArray getPivotFieldId() {
		return fPivotFieldId;
	}

	@Override
	public boolean hasPageLevel() throws QueryException {
		return fPageLevel != null;
	}

	@Override
	public boolean isAllValuesDisplayAsNormal() throws QueryException {
		return fAllValuesDisplayAsNormal;
	}

	@Override
	public boolean isAnyCalculatedValues() {
		return fAnyCalculatedValues;
	}

	@Override
	public void setAllDataPoints(boolean allDataPoints) {
		fAllDataPoints = allDataPoints;
	}

	@Override
	public boolean isAnyHiddenValues() {
		return fAnyHiddenValues;
	}

	@Override
	public boolean isAnyHiddenNeededForCalculation() {
		return fAnyHiddenNeededForCalculation;
	}

	private boolean isExportData() {
		return fExportData;
	}

	@Override
	public void setExportData(boolean exportData) {
		fExportData = exportData;
	}

	@Override
	public void setSortByValueHere(boolean sortByValueHere) {
		fSortByValueHere = sortByValueHere;
	}

	@Override
	public void setHasOutputFilter(boolean hasOutputFilter) {
		fHasOutputFilter = hasOutputFilter;
	}

	@Override
	public int getLimit() {
		return fLimit;
	}

	/**
	 * Compares with fQueryLimit, the limit actually sent, not fLimit; it relies on executeQuery
	 * having set fRowSet.
	 */
	@Override
	public boolean isLimitReached() {
		return fRowSet.size() == fQueryLimit;
	}

	@Override
	public String getQueryWarning() {
		return fWarning;
	}

	@Override
	public TableDescriptor getTableDescriptor() throws QueryException {
		return fQuery.getQueryDefinition().getGroupByTableDescriptor();
	}

	/**
	 * An empty string area is returned as is, not mapped to page.
	 */
	public static String getFieldArea(FieldDescriptor field) {
		String area = field.getAttachedMetaData("area");
		if (area == null)
			area = "page"; // Fields without an attached area count as page fields
		return area;
	}

	@Override
	public int getColumnAreaSize() {
		return fColumnAreaSize;
	}

	@Override
	public void setHighLimit(boolean highLimit) {
		fHighLimit = highLimit;
	}

	private boolean isHighLimit() {
		return fHighLimit;
	}

	@Override
	public boolean needToSortChoices() throws QueryException {
		try {
			TableDescriptor table = getTableDescriptor();
			DataSourceDescriptor dsd = table.getDataSourceDescriptor();
			if (dsd != null && dsd.getType().equals("servicenow"))
				return false;
			for (FieldDescriptor field : table.getFieldList()) {
				String area = getFieldArea(field);
				if (!area.equals("value") && field.getType().equals("choice")) {
					String sortBy = field.getChoiceSortBy();
					if (!sortBy.equals("name"))
						return true;
				}
			}
			return false;
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
	}

	@Override
	public void setAnyTotal(Boolean anyTotals) {
		fAnyTotals = anyTotals;
	}

	@Override
	public void setNoData(boolean noData) {
		fNoData = noData;
	}

	/**
	 * True when either this query or the view asks to ignore company separation; executeQuery
	 * passes the result to the Query.
	 */
	public boolean isIgnoreCompanySeparation() throws QueryException {
		return fIgnoreCompanySeparation || fView.isIgnoreCompanySeparation();
	}

	@Override
	public void setIgnoreCompanySeparation(boolean ignoreCompanySeparation) {
		fIgnoreCompanySeparation = ignoreCompanySeparation;
	}
}
