package as;

import ds.Condition;
import ds.DataServerException;
import ds.DataSourceFunction;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.IntervalFunctionUtil;
import ds.JSONUtil;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds drill filter conditions from clicked values and adds them to a ViewFilters. The view, its
 * view row and its pivot are read together in setView and used by every method here.
 */
public class DrillAction implements IConstants, IAppConstants {

	protected static final String DRILL_DOWN = "drill_down";
	protected static final String DRILL_UP = "drill_up";
	protected static final String FOCUS_AND_DRILL_DOWN = "focus_and_drill_down";
	public static final String DRILL_THROUGH = "drill_through";
	private static final String YEAR_OVER_YEAR_PREFIX = "!!YOY!!";
	/**
	 * Thrown by addConditionToCondition when the resulting condition is more than 4 levels deep.
	 */
	private static final String DRILL_ACTION_TOO_COMPLEX = 
		"Could not perform the drill action because the complexity of the resulting filter condition "
			+ "exceeds the maximum. Try drilling on a single item.";
	// Used by addConditionToCondition
	public static final boolean IS_ARRAY = true;
	public static final boolean NOT_ARRAY = false;
	
	protected View fView;
	protected IRow fViewRow;
	protected Pivot fPivot;
	
	public DrillAction(View view) throws QueryException {
		setView(view);
	}

	public void setView(View view) throws QueryException {
		fView = view;
		// The view row and pivot are read again whenever the view changes, so all three fields
		// always refer to the same view.
		fViewRow = view.getViewRow();
		fPivot = view.getPivot();	
	}

/**
 * Adds the charts drill conditions to the existing filter.
 */
	@SuppressWarnings("null")
	protected void addChartDrillConditions(ViewFilters viewFilters, String action, JSONObject json)
		throws JSONException, DataServerException {
		
		IRow chart = fView.getChart();
		String chartType = chart.getValue("type");

//  Apply the page conditions to the filter
		if (json.has("page_value")) {
			String pageValue = json.getString("page_value");
			// A single page value is wrapped in a one-element array, so addDrillConditions stops
			// once the first page field has consumed it.
			String[] pageValueArray = { pageValue };
			addDrillConditions(viewFilters, action, "page", pageValueArray, "chart");
		}

// Apply the color field condition to the filter
		if (chartType.equals("xy") && json.has("color_value")) {
			String colorValue = json.getString("color_value");		// the value of the clicked item on the color legend
			IRow chartRow = fView.getChart();
			String colorField = chartRow.getValue("color_field");
			String colorIntervalFunction = chartRow.getValue("color_field_interval_function");
			String colorVariable = chartRow.getValue("color_field_variable");
			RowSet pivotFields = fPivot.getAggregateRowsForArea("row", "chart");
			IRow pivotField = null;
			// Prefer the row field that matches both name and interval function, since the same
			// field can appear more than once with different interval functions.
			for (IRow pf : pivotFields) {
				if (pf.getValue("name").equals(colorField) && 
						IntervalFunctionUtil.isSameIntervalFunction(pf.getValue("interval_function"), colorIntervalFunction)) {
					pivotField = pf;
					break;
				}
			}
			
			if (pivotField == null) {		// Fall back to matching by name only
				 pivotField = pivotFields.findRow("name", colorField);
			}
			String dataSourceFunction = pivotField.getValue("data_source_function");
			String fieldLabel = pivotField.getValue("label");
			boolean colorBinned = pivotField.getBooleanValue("binning");
			addConditionToCondition(viewFilters, action, colorField, NOT_ARRAY, colorValue, null, 
				colorIntervalFunction, colorVariable, colorBinned, dataSourceFunction, fieldLabel);
		}

// Apply the location fields to the condition
		if (chartType.equals("map")) {
			if (json.has("location1")) {
				String location1Value = json.getString("location1");
				// location2 may be absent from the click, in which case null is passed as the
				// value of the second condition.
				String location2Value = (json.has("location2")) ? json.getString("location2") : null;

				IRow map = fView.getChartMap();
				String location1Field = map.getValue("location1_field");
				String location2Field = map.getValue("location2_field");

				IRow r1 = fPivot.findPivotFieldByViewTypeAreaAndName("chart", "row",
					location1Field);
				String v1 = r1.getValue("variable");
				addConditionToCondition(viewFilters, action, location1Field, NOT_ARRAY, location1Value,
					null, null, v1, false, null, null);

				// The second location condition is only added when the map has a location2 field
				// configured.
				if (!StringUtil.empty(location2Field)) {
					IRow r2 = fPivot.findPivotFieldByViewTypeAreaAndName("chart", "row",
						location2Field);
					String v2 = r2.getValue("variable");
					addConditionToCondition(viewFilters, action, location2Field, NOT_ARRAY, location2Value,
						null, null, v2, false, null, null);
				}
			}
		} else {
//  Apply the row fields to the filter
			if (json.has("row_values")) {
				String[] rowValueArray = JSONUtil.stringArray(json.getJSONArray("row_values"));
				addDrillConditions(viewFilters, action, "row", rowValueArray, "chart");
			}
//  Apply the row field to the filter when the first X row item has more than one field
			if (json.has("row_multiple_values")) {
				String[] rowMultipleValueArray = JSONUtil.stringArray(json.getJSONArray("row_multiple_values"));
				// getRow(0) is null when the row area is empty, and then row_multiple_values is
				// ignored.
				IRow row = fPivot.getAggregateRowsForArea("row", "chart").getRow(0);
				if (row != null) {
					String fieldName = row.getValue("name");
					String intervalFunction = row.getValue("interval_function");
					String variable = row.getValue("variable");
					boolean binned = StringUtil.checkTrue(row.getValue("binning"));
					String dataSourceFunction = row.getValue("data_source_function");
					String fieldLabel = row.getValue("label");
					addConditionToCondition(viewFilters, action, fieldName, IS_ARRAY, null, rowMultipleValueArray, 
						intervalFunction, variable, binned, dataSourceFunction, fieldLabel);
				}
			}
//  Apply the row2 fields to the filter
			if (json.has("row2_values")) {
				String[] row2ValueArray = JSONUtil.stringArray(json.getJSONArray("row2_values"));
				RowSet rowAreaRows = fPivot.getAggregateRowsForArea("row", "chart");
				// row2 values belong to the second row field and are ignored when there are fewer
				// than two row fields.
				if (rowAreaRows.size() >= 2) {
					IRow row = rowAreaRows.getRow(1);
					String fieldName = row.getValue("name");
					String intervalFunction = row.getValue("interval_function");
					String variable = row.getValue("variable");
					boolean binned = StringUtil.checkTrue(row.getValue("binning"));
					String dataSourceFunction = row.getValue("data_source_function");
					String fieldLabel = row.getValue("label");
					addConditionToCondition(viewFilters, action, fieldName, IS_ARRAY, null, row2ValueArray, 
						intervalFunction, variable, binned, dataSourceFunction, fieldLabel);
				}
			}
		}
		
//  Apply the value field to the value condition.
		
		if (chartType.equals("xy"))
			if (StringUtil.checkTrue(chart.getValue("all_data_points"))) {
				if (json.has("value_values")) {
					String[] valueValueArray = JSONUtil.stringArray(json.getJSONArray("value_values"));
					addDrillConditions(viewFilters, action, "value", valueValueArray, "chart");
				}
			}		
		
// Add the column fields to the condition
// For map type the column field determines the category within the location poly/bubble. It is not
// a grouping of polys/bubbles. So this is treated like category type and added to the condition.

		if (json.has("column_values")) {
			String[] columnValueArray = JSONUtil.stringArray(json.getJSONArray("column_values"));
			String columnField = null;
			String columnFieldIntervalFunction = null;
			IRow row = null;
			// A map takes the column values from its category field. Timeline and category charts
			// take them from the first column field. For any other chart type row stays null and
			// the column values are dropped.
			if (chartType.equals("map")) {
				IRow map = fView.getChartMap();
				columnField = map.getValue("category_field");
				columnFieldIntervalFunction = map.getValue("category_field_interval_function");
				row = findMapCategoryPivotField(columnField, columnFieldIntervalFunction);
			}
			if (chartType.equals("timeline") || chartType.equals("category")) {
				if (fPivot.isColumnAreaEmpty("chart")) {
//  Add the label of the clicked item to the value field labels in viewFilters
					viewFilters.setValueFieldLabel(columnValueArray);
				} else {
					row = fPivot.getFirstColumnField("chart");
					columnField = row.getValue("name");
					columnFieldIntervalFunction = row.getValue("interval_function");
				}
			}

			// row is also null when the map category field is not found among the row fields.
			if (row != null) {
				boolean columnFieldBinned = StringUtil.checkTrue(row.getValue("binning"));
				String variable = row.getValue("variable");
				String dataSourceFunction = row.getValue("data_source_function");
				String fieldLabel = row.getValue("label");
				addConditionToCondition(viewFilters, action, columnField, IS_ARRAY, null, columnValueArray,
						columnFieldIntervalFunction, variable, columnFieldBinned, dataSourceFunction, fieldLabel);
			}
		}

	}

/**
 * Add the drill conditions from the area and the values passed to the viewFilters object.
 */
	protected void addDrillConditions(ViewFilters filters, String action, String area, String[] valueArray, String viewType)
		throws DataServerException, JSONException {
		// Position in valueArray. It advances left to right with each consuming pivot field of the
		// area, so valueArray[i] belongs to the i-th consuming field.
		int index = 0;
		RowSet rows = fPivot.getAggregateRows(viewType);
		
		for (IRow row : rows) {
			if (!row.getValue("area").equals(area))
				continue;

			if (row.getValue("type").equals("values")) {
			// Only consume a value for the values field when more than one value field is shown
				if (fPivot.getNonHiddenValueAreaSize(viewType) > 1) {
					filters.setValueFieldLabel(valueArray[index]);
					index++;
				}
			} else {
			// Don't add individual terms of calculated expressions
				if (area.equals("value") && Pivot.isCalculated(row)) {
					// Calculated value fields still consume their value so that the fields after
					// them stay aligned.
					index++;
				} else {
					String fieldName = row.getValue("name");
					String value = valueArray[index];
					String intervalFunction = row.getValue("interval_function");
					String variable = row.getValue("variable");

// A year over year value carries the prefix followed by the actual value. Use the actual value in the
// drill condition and replace the interval function with a month or a quarter.
					if (!StringUtil.empty(intervalFunction) && value.startsWith(YEAR_OVER_YEAR_PREFIX)) {
						value = value.substring(YEAR_OVER_YEAR_PREFIX.length());
						if (intervalFunction.equals("top_of_quarter")) {
							intervalFunction = "quarter";
							value = StringUtil.getStringDateQuarter(value);
						}
						if (intervalFunction.equals("top_of_month")) {
							intervalFunction = "month";
							value = StringUtil.getStringDateMonth(value);
						}
					}
											
					boolean binned = StringUtil.checkTrue(row.getValue("binning"));
					String dataSourceFunction = row.getValue("data_source_function");
					String fieldLabel = row.getValue("label");
					addConditionToCondition(filters, action, fieldName, NOT_ARRAY,
						value, null,
						intervalFunction, variable, binned, dataSourceFunction, fieldLabel);
					index++;
				}
			}
			// Stop as soon as every value has been consumed.
			if (index == valueArray.length)
				break;
			
		/** 
		 * We are looping through matching pivot fields from the left and the filter values from the
		 * right. Break out of the pivot field loop if there are no more filter values. An example:
		 * COST,EXPENSE_CODE. Only COST has interesting data of more than zero. The only pivot/value 
		 * field we can click on in the table is COST. The aggregate call returns a zero value of COST
		 * and a plus value of EXPENSE_CODE. But then we go through this loop creating filters from
		 * the matching pivot fields: row 0 COST = 0, row 1 EXPENSE_CODE = 21111. Since there is only
		 * one filter value (0), row 1 would create filter EXPENSE_CODE = null which yields no results
		 * and is wrong. "0" is not an array type so that row 1 throws an exception.
		 */

		}
	}

	/**
	 * Adds one field's drill condition to the filter and output filter of filters, then writes
	 * both back. array selects valueArray over value. For mashup views the condition goes to the
	 * pivot inputs, and the filter is not changed.
	 */
	protected void addConditionToCondition(ViewFilters filters, String action, String fieldName, boolean array,
		String value, String[] valueArray, String intervalFunction, String variable, boolean binned, String dataSourceFunction,
		String fieldLabel) 
		throws DataServerException, JSONException {

		Condition condition = filters.getFilter();
		Condition outputFilter = filters.getOutputFilter();
		
		if (dataSourceFunction != null) {
			// dataSourceFunction holds JSON text.
			DataSourceFunction dsf = DataSourceFunction.fromJSON((new JSONObject(dataSourceFunction)));
			// Append (n) as necessary to keep the list field unique
			String newFieldLabel = action.equals(DRILL_THROUGH) ? makeUniqueListFieldLabel(fieldLabel) : fieldLabel;
			
			if (fView instanceof MashupView) {
				if (action.equals(DRILL_THROUGH))
				((MashupPivot)fView.getPivot()).addListFieldForOutputFilterToInputs(fieldLabel, newFieldLabel);
			} else {
				condition = addDataSourceFunctionFilterToCondition(condition, fieldName, dsf, false, array,
					value, valueArray);
				if (action.equals(DRILL_THROUGH))
					addListFieldForOutputFilter(fieldName, newFieldLabel, dsf);
			}
			// The output filter is extended for both mashup and other views.
			outputFilter = addDataSourceFunctionFilterToOutputFilter(outputFilter, dsf, newFieldLabel,
				array, value, valueArray,  false, action);
		} else {
			if (fView instanceof MashupView) {
				if (array) {
					((MashupPivot) fView.getPivot()).addDrillConditionToInputs(fieldName, valueArray,
						intervalFunction, variable, binned);
				} else {
					// A binned field with an empty value falls through to the plain drill
					// condition.
					if (binned && (!StringUtil.empty(value))) {
						((MashupPivot) fView.getPivot()).addBinnedDrillConditionToInputs(fieldName, value);
					} else {
						((MashupPivot) fView.getPivot()).addDrillConditionToInputs(fieldName, value,
							intervalFunction, variable);
					}
				}
			} else {
				// Looked up before any condition is built; throws QueryException when the field is
				// not in the view table.
				String type = getTableFieldType(fieldName);
				if (array) {
					// An empty array on a binned field falls back to addCondition.
					if (binned && (valueArray.length != 0)) {
						condition = Condition.addBinCondition(condition, fieldName, valueArray, type);
					} else {
						condition = Condition.addCondition(condition, fieldName, valueArray, intervalFunction,
							variable, true, type);
					}
				} else {
					if (binned && (!StringUtil.empty(value))) {
						condition = Condition.addBinCondition(condition, fieldName, value);
					} else {
						condition = Condition.addCondition(condition, fieldName, value, intervalFunction,
							variable, true, type);
					}
				}
				// Throw an exception to the Web App if the filter is too complicated.
				if (condition.getDepth() > 4) {
					throw new QueryException(DRILL_ACTION_TOO_COMPLEX, null);
				}
			}
		}
		// Both filters are written back even when unchanged.
		filters.setFilter(condition);
		filters.setOutputFilter(outputFilter);		
	}
	
/**
 * Add the data source function's matching filter to the condition. The condition is returned unchanged
 * when the value is empty, the filter is an exclusion or the view is a mashup view.
 */
	public Condition addDataSourceFunctionFilterToCondition(Condition condition, String keyField,
	DataSourceFunction dsf, boolean exclude, boolean array, String value, String[] valueArray) 
	throws QueryException, DataServerException, JSONException {
		if (array) {
			// One empty element in the array skips the whole array.
			if (valueArray.length == 0 || StringUtil.hasEmpty(valueArray))
				return condition;
		} else {
			if (StringUtil.empty(value))
				return condition;
		}
		if (exclude || (fView instanceof AbstractMashupView))
			return condition;

		// dsf must be a BusinessServiceField; any other subtype fails with ClassCastException.
		Condition dsfCondition = ((BusinessServiceField)dsf).generateMatchingFilter(keyField, array, value, valueArray, exclude);
		return Condition.addCondition(condition, dsfCondition, true);
	}
	
/**
 * Add condition for the output filter.
 */
public Condition addDataSourceFunctionFilterToOutputFilter(Condition outputFilter, DataSourceFunction dsf,
	String fieldLabel, boolean array, String value, String[] valueArray, boolean exclude, String action) {

	Condition outputCondition;
	
	// There is no empty-value check here, so the generated output condition is always added.
	if (array) {
		outputCondition = ((BusinessServiceField)dsf).generateMatchingOutputFilter(
				fieldLabel, valueArray, exclude, action);
	} else {
		outputCondition = ((BusinessServiceField)dsf).generateMatchingOutputFilter(
				fieldLabel, value, exclude, action);
	}		
	return Condition.addCondition(outputFilter, outputCondition, true);
}

/**
 * Return the row area pivot field matching the input field name and, when given, the interval function.
*/
	private IRow findMapCategoryPivotField(String name, String intervalFunction)
	throws QueryException {
	
		RowSet rows = fPivot.getAggregateRows("chart");
		for (IRow row : rows) {
			if (row.getValue("area").equals("row") && row.getValue("name").equals(name)) {
				// With no interval function, the first row field with a matching name is returned.
				if (StringUtil.empty(intervalFunction))
					return row;
				if (row.getValue("interval_function").equals(intervalFunction))
					return row;
			}
		}
		// null makes addChartDrillConditions ignore the column values.
		return null;
	}

//drill_through
	private void addListFieldForOutputFilter(String fieldName, String fieldLabel, DataSourceFunction dataSourceFunction)
	throws DataServerException {
		addListFieldForOutputFilter(fView.getViewRow().getUniqueId(), fieldName, fieldLabel, dataSourceFunction);
	}

/**
 * Insert a row into the as_view_field table for this view with the field name, list label and a condensed
 * copy of the data source function.
 */	
	public static void addListFieldForOutputFilter(String viewId, String fieldName, String fieldLabel,
	DataSourceFunction dataSourceFunction) throws DataServerException {

		Query query = new Query("as_view_field");

		query.setValue("view", viewId);
		query.setValue("name", fieldName);
		query.setValue("label", fieldLabel);
		// setCondensed is applied to the result of clone(), not to the argument.
		dataSourceFunction = dataSourceFunction.clone();
		((BusinessServiceField)dataSourceFunction).setCondensed(true);
		query.setValue("data_source_function", dataSourceFunction.toJSON().toString());
		// Computed before the insert, so the new row is not counted in the maximum.
		query.setValue("display_order", getDisplayOrder(viewId));
		query.insert();		
	}
	
/**
 * Return the next display order for the view's fields.
 */
private static String getDisplayOrder(String viewId) throws QueryException {
	Query query = new Query("as_view_field");
	try {
		query.addCondition("view", viewId);
		query.addGroupExpression("display_order", "max", "display_order");
		query.query();
		// Returning null leaves the display order unset on the new row.
		if (!query.next())
			return null;
		String value = query.getValue("display_order");
		// The view has no fields yet, so numbering starts at "1".
		if (StringUtil.empty(value))
			return "1";
		else
			return StringUtil.addOne(value);
	} finally {
		query.close();
	}
}
	
// If the label exists, append "(n)" until it is unique
	private String makeUniqueListFieldLabel(String fieldLabel) throws QueryException {
		RowSet viewFields = fView.getViewFields();
		String base = fieldLabel;
		// If "Cost" and "Cost(2)" already exist, the result is "Cost(3)". A label not in use is
		// returned unchanged.
		int index = 2;
		while (viewFields.findRow("label", fieldLabel) != null) {
			fieldLabel = base + "(" + (index++) + ")";
		}
		return fieldLabel;
	}

	/**
	 * Return the type of the field. If the field is not found, throw an exception.
	 */
	private String getTableFieldType(String pageFieldName)
		throws DataServerException, QueryException {

		// The name may be a dotted path, which getFieldDotWalk follows.
		FieldDescriptor fd = fView.getViewTableDescriptor().getFieldDotWalk(pageFieldName);
		if (fd == null)
			throw new QueryException("Field " + pageFieldName + " not found");
		return fd.getType();
	}
}
