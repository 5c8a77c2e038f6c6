package as;

import ds.DataServerException;
import ds.DurationFormatter;
import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.Formatter;
import ds.IConstants;
import ds.IRow;
import ds.QueryDefinition;
import ds.QueryException;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;

/**
 * Process calculated values in a pivot.
 */
public class PivotQueryCalculateValues implements IConstants, IAppConstants {

	/**
	 * Calculated columns are named with this prefix plus their table position. Each insert lands
	 * after the earlier ones, so the suffix stays equal to the final position and names stay
	 * unique.
	 */
	private static final String COL_NAME_PREFIX = "calc_val_"; // prefix for calculated value column names in the result table

	public static final String CIRCULAR_OR_SELF_REFERENCE = "Calculated value has circular or self reference.";

	private View fView;

	// Row set for values and totals
	private RowSet fRowSet;

	// Table descriptor for data table.
	private TableDescriptor fTable;

	// Pivot rows
	private RowSet fPivotRows;

	// List of pivot field ids that are included in the data table rows. Each
	// position corresponds to a field in the table descriptor. Fields without
	// an id are stored as blank entries.
	private StringArray fPivotFieldId;

	// Map of pivot field ids to field names. This does not include non-pivot
	// field names.
	private StringHashMap fPivotFieldIdToFieldName;

	// Lookups for fields
	private int fFirstValueFieldPosition;

	// Calculation trackers
	private int fCalculatedValueCount;
	/**
	 * Table positions of calculated value fields, in pivot order. They remain valid after all
	 * inserts because each insert lands after the earlier ones.
	 */
	private ArrayList<Integer> fCalculatedValuePosition;
	/**
	 * Calculated value positions in the order they must be evaluated. Index i here matches index i
	 * of fCalculationOrderId and fCalculator.
	 */
	private ArrayList<Integer> fCalculationOrderPosition;
	private StringArray fCalculationOrderId;

	// Calculators as they're created.
	private Calculator[] fCalculator;

	/**
	 * Constructor.
	 * 
	 * @param view -- view
	 * @param rowSet -- row set to process
	 */
	public PivotQueryCalculateValues(View view, RowSet rowSet) throws QueryException {
		fView = view;
		fRowSet = rowSet;
		fPivotFieldId = new StringArray();
		fPivotFieldIdToFieldName = new StringHashMap();
		fTable = rowSet.getTableDescriptor();
		fPivotRows = fView.getPivot().getAggregateRows();
		fCalculatedValuePosition = new ArrayList<Integer>();
		fCalculationOrderPosition = new ArrayList<Integer>();
		fCalculationOrderId = new StringArray();
	}

	/**
	 * Calculate the values.
	 */
	public void calculate() throws QueryException {
		// The order matters. Lookups and inserted columns must exist before dependencies resolve.
		// Circular references are rejected before setDataType, whose recursion through calculated
		// references would otherwise not end.
		try {
			buildPivotFieldLookups();
			addCalculatedValuesToTableDescriptor();
			determineCalculationOrder();
			setDataType();
			runCalculations();
		} catch (Exception e) {
			// A QueryException is rethrown as is; any other exception is wrapped.
			if (e instanceof QueryException) {
				throw (QueryException)e;
			}
			throw new QueryException(e);
		}
	}

	/**
	 * Return the pivot field id list for the data table.
	 */
	public StringArray getPivotFieldIdList() {
		return fPivotFieldId;
	}

	/**
	 * Build lookups for pivot fields.
	 */
	private void buildPivotFieldLookups() throws QueryException {

		boolean firstValueFieldFound = false;
		
		FieldDescriptorArray fields = fTable.getFieldList();
		for (int i=0; i < fields.size(); i++) {
			FieldDescriptor field = fields.get(i);
			String id = StringUtil.nullToBlank(field.getId());
			String fieldName = field.getName();

			// Add to the the pivot field lookups
			fPivotFieldId.add(id);
			if (!StringUtil.empty(id)) {
				fPivotFieldIdToFieldName.put(id, fieldName);
			}
			
			// Get the position of the first value field. We need this
			// to know where to put calculated values that are in the
			// value area of the pivot.
			if (!firstValueFieldFound) {
				String area = field.getAttachedMetaData("area");
				if (area != null && area.equals("value")) {
					firstValueFieldFound = true;
					fFirstValueFieldPosition = i;
				}
			}
		}
		
		// If we didn't find a value field, it must be placed in the last position.
		if (!firstValueFieldFound) {
			// With no value field, calculated values are appended after the last field.
			fFirstValueFieldPosition = fields.size();
		}
	}

	/**
	 * Add calculated values to the table descriptor. Calculated values are inserted
	 * wherever the first value field is located.
	 */
	private void addCalculatedValuesToTableDescriptor() throws DataServerException {
		// This assumes the non-calculated value fields in the table follow the pivot's value row
		// order, starting at fFirstValueFieldPosition.
		fCalculatedValueCount = 0;
		int position = fFirstValueFieldPosition;
		for (int i=0; i < fPivotRows.size(); i++) {
			IRow pivotRow = fPivotRows.getRow(i);
			if (pivotRow.getValue("area").equals("value")) {
				if (Pivot.isCalculated(pivotRow)) {
					fCalculatedValueCount++;
					addFieldToTableDescriptor(position, pivotRow);

					// Add reference to calculated values field lookups.
					fPivotFieldId.add(position, pivotRow.getUniqueId());
					// The field must already be inserted, so that getFieldName(position) returns
					// the calc_val_ name.
					fPivotFieldIdToFieldName.put(pivotRow.getUniqueId(), fTable.getFieldName(position));
					fCalculatedValuePosition.add(position);
				}
				
				// Position advances for every value row, calculated or not, so a calculated value
				// lands in its pivot order among the value fields. Example: first value field at
				// 3, value rows A, calc C, B gives A at 3, C inserted at 4, and B shifted to 5.
				position++;
			}
		}
	}

	/**
	 * Add a field to the table descriptor.
	 * 
	 * @param position -- position where calculated value field will be inserted
	 * @param pivotRow -- pivot row describing calculated value
	 */
	private void addFieldToTableDescriptor(int position, IRow pivotRow) throws DataServerException {
		FieldDescriptor field = new FieldDescriptor();
		field.setId(pivotRow.getUniqueId());
		field.setName(COL_NAME_PREFIX + position);
		field.setLabel(pivotRow.getValue("label"));
		field.putAttachedMetaData("area", "value");
		field.putAttachedMetaData("fullName", field.getName());
		field.putAttachedMetaData("interval_function", "");
		field.putAttachedMetaData("aggregate", "sum");
		field.putAttachedMetaData("calculated", "true");
		field.putAttachedMetaData("hide", pivotRow.getValue("hide"));
		field.putAttachedMetaData("reference_line_type", pivotRow.getValue("reference_line_type"));
		field.putAttachedMetaData("reference_line_threshold", pivotRow.getValue("reference_line_threshold"));
		field.putAttachedMetaData("empty_to_zero", pivotRow.getValue("empty_to_zero"));
		field.putAttachedMetaData("format", pivotRow.getValue("format"));
		field.setTable(fTable);
		fTable.getFieldList().add(position, field);
	}

	/**
	 * Determine calculation order.
	 */
	private void determineCalculationOrder() throws DataServerException, JSONException {

		// With no calculated values the loop never runs, skipped stays false and nothing is
		// thrown.
		boolean skipped = false;

		// We need to run through the calculated values n times, where n is the
		// number of calculated values. We are trying to find the calculation
		// order.
		for (int attempt=0; attempt < fCalculatedValueCount; attempt++) {

			// Reset skipped
			skipped = false;

			// Position is the the location of the calculated value in the result table
			for (int position : fCalculatedValuePosition) {
				// Calculated values already placed in an earlier pass are not revisited.
				if (fCalculationOrderPosition.contains(position)) {
					continue;
				}

				// Get expression
				IRow pivotRow = getPivotRowByPosition(position);
				Expression expression = getExpression(pivotRow);

				// Get references to pivot fields required for calculations
				StringSet requirements = expression.getPivotFieldIds();

				// Check for any references to calculated values that have not yet been added to the
				// calculation order. Skip this calculated value if so and try again on the next pass.
				// Otherwise, add to the calculation order.
				if (checkRequiredPivotFields(requirements)) {
					// Each pass places at least one value unless there is a cycle, so n passes are
					// enough. Example: C1 needs C2 and C2 needs C3, listed C1, C2, C3. Pass 1
					// places C3, pass 2 places C2, pass 3 places C1.
					fCalculationOrderPosition.add(position);
					fCalculationOrderId.add(pivotRow.getUniqueId());
				} else {
					skipped = true;
				}
			}
			
			// If we didn't skip anything, it means we added all calculated values.
			if (!skipped) {
				break;
			}
		}
		
		// If we skipped something, there was a circular reference or self reference.
		if (skipped) {
			// A self reference never passes checkRequiredPivotFields, because the value requires
			// itself before it is in the order.
			throw new QueryException(CIRCULAR_OR_SELF_REFERENCE, null);
		}
	}

	/**
	 * Return true if every calculated value in the required pivot fields set is
	 * already in the calculation order.
	 * 
	 * @param requirements -- set of required pivot field ids
	 * @return false if a required calculated value is not yet in the calculation order
	 */
	private boolean checkRequiredPivotFields(StringSet requirements) throws QueryException {
		for (String required : requirements) {

			// References to non-calculated fields never block ordering. isCalculated also throws
			// for an id missing from the pivot, so every reference is known to exist once ordering
			// succeeds.
			if (!isCalculated(required)) {
				continue;
			}
			
			// Get the position of this reference.
			int location = getFieldIdPosition(required);
			
			// Calculated values are compared by table position, which matches
			// fCalculationOrderPosition.
			if (!fCalculationOrderPosition.contains(location)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Determine the required data type and set formatter based on calculation order. 
	 * Assumes the table descriptor has been updated and calculation order
	 * determined.
	 */
	private void setDataType() throws DataServerException, JSONException {
		for (int position : fCalculationOrderPosition) {
			IRow pivotRow = getPivotRowByPosition(position);
			String type = calculateDataType(pivotRow);
			FieldDescriptor field = fTable.getField(position);
			field.setType(type);
			
			// Set formatter if necessary
			String format = pivotRow.getValue("format");
			Formatter formatter = getFormatterForType(fView, type, format);
			
			// The empty to zero wrapper is applied on top of whatever the type-based choice
			// returned.
			boolean emptyToZero = StringUtil.checkTrue(field.getAttachedMetaData("empty_to_zero"));
			if (emptyToZero) {
				formatter = PivotQueryFormatter.addEmptyToZeroFormatter(formatter);
			}
			
			// Decimal values in a non-pivot view get no formatter, so none is set.
			if (formatter != null) {
				fRowSet.setFormatter(field.getName(), formatter);
			}
		}
	}

	/**
	 * Return formatter for the data type. Return a special integer formatter for numbers that are expressed as integers.
	 * Return a special duration formatter for duration data type.
	 * 
	 * @param view -- view (to see what type -- crosstab or pivot)
	 * @param type -- data type
	 * @param format -- user defined format (Pivot only)
	 * @return formatter, or null if none applies
	 * @throws QueryException 
	 */
	public static Formatter getFormatterForType(View view, String type, String format) throws QueryException {
		Formatter formatter = null;

		// Type is never null here. calculateDataType always returns int, decimal, duration or a
		// table field type.
		if (type.equals("duration")) {
			if (view.isViewTypePivot()) {
				formatter = new DurationFormatter(format);
			} else {
				formatter = PivotQuery.getIntegerFormatter();
			}
		} else if (type.equals("int")) {
			if (view.isViewTypePivot()) {
				if (CustomNumberFormatter.isNumberFormat(format)) {
					formatter = CustomNumberFormatter.getFormatter(format);
				} else {
					formatter = PivotQuery.getIntegerWithSeparatorsFormatter();
				}
			} else {
				formatter = PivotQuery.getIntegerFormatter();
			}
		} else {
			if (view.isViewTypePivot()) {
				if (CustomNumberFormatter.isNumberFormat(format)) {
					formatter = CustomNumberFormatter.getFormatter(format);
				} else {
					formatter = PivotQuery.getDecimalFormatter();
				}
			}
		}
		return formatter;
	}

	/**
	 * Calculate the data type of the calculated value.
	 */
	private String calculateDataType(IRow row) throws DataServerException, JSONException {
		String calculationDataType = StringUtil.nullToBlank(row.getValue("calculation_data_type"));
		// An explicit calculation_data_type overrides inference from the expression.
		if (calculationDataType.equals("int")) {
			return "int";
		} else if (calculationDataType.equals("decimal")) {
			return "decimal";		
		} else if (calculationDataType.equals("duration")) {
			return "duration";
		}

		Expression expression = getExpression(row);
		boolean anyDecimals = false;

		// Get pivot field ids from expression
		StringSet pivotFieldIds = expression.getPivotFieldIds();
		for (String id : pivotFieldIds) {

			// Get the field data type
			String dataType = getValueFieldDataType(id);

			// Duration wins over decimal, even if a decimal reference was already seen.
			if (dataType.equals("duration")) {
				// If any time fields are part of the equation then the result would be a duration which
				// is a special integer type. This needs to be handled differently.
				return "duration";
			} else if (dataType.equals("decimal")) {
				anyDecimals = true;
			}
		}

		if (anyDecimals) {
			// If any of the field values are decimals, the total calculated value is also a decimal.
			return "decimal";
		}

		//
		// If there are any division operations or constants that contain fractions, it means we have a decimal
		// result.
		//
		if (expression.hasDivision() || expression.anyConstantsWithFraction()) {
			return "decimal";
		}

		return "int";
	}

	/**
	 * Get pivot field data type.
	 * 
	 * @param id -- field id to find data type for
	 * @return pivot field data type
	 * @throws JSONException 
	 * @throws DataServerException 
	 */
	private String getValueFieldDataType(String id) throws DataServerException, JSONException {
		// The row exists, because ordering already checked every referenced id through
		// isCalculated.
		IRow pivotField = fPivotRows.findRow("ds_id", id);

		// If pivot field is a calculated value, we delegate the determination of
		// the data type. Otherwise, we use the data type out of the
		// table descriptor.
		boolean calculated = pivotField.getValue("type").equals("calculated");
		if (calculated) {
			// Recursion over calculated references ends because circular references were rejected
			// earlier.
			return calculateDataType(pivotField);
		} else {
			String aggregate = pivotField.getValue("aggregate");
			// Count aggregates are integers whatever the underlying column type.
			if (QueryDefinition.isCount(aggregate)) {
				return "int";
			}
			
			int position = getFieldIdPosition(id);

			FieldDescriptor field = fTable.getField(position);
			// This is checked before the aggregate, so an average or median of a duration stays a
			// duration.
			if (field.getType().equals("duration")) {
				return "duration";
			}
			if (aggregate.equals("average") || aggregate.equals("median")) {
				return "decimal";
			} else if (aggregate.equals("percentile")) {
				PivotFieldOptions o = new PivotFieldOptions(pivotField.getValue("options"));
				// Only continuous percentiles interpolate between values. Other percentile types
				// keep the field type.
				if (o.getAggregateOptions().getType().equals(("continuous"))) {
					return "decimal";
				}
			}
			return field.getType();
		}
	}

	/**
	 * Return calculated value expression (from the JSON calculation column)
	 * 
	 * @param row -- pivot row for the calculated value
	 */
	public static Expression getExpression(IRow row) throws QueryException, DataServerException, JSONException {
		String calculation = row.getValue("calculation");
		return Expression.fromJSONString(calculation);
	}

	/**
	 * Find field id position in list of pivot fields. 
	 * 
	 * @param id -- pivot field id
	 * @return position
	 * @throws QueryException (if not found)
	 */
	private int getFieldIdPosition(String id) throws QueryException {
		// The first match is returned. Blank entries stand for fields without an id.
		for (int i=0; i < fPivotFieldId.size(); i++) {
			if (fPivotFieldId.get(i).equals(id)) {
				return i;
			}
		}
		throw new QueryException("Calculated value has reference to an invalid pivot field id: " + id, null);
	}

	/**
	 * Run calculations.
	 */
	private void runCalculations() throws DataServerException, JSONException {

		// Retrieve a calculator for all calculated values, in calculation order
		fCalculator = new Calculator[fCalculatedValueCount];
		// Calculators are built in calculation order. A calculated value used by a later one is
		// then already written into the row when the later one reads it.
		for (int i=0; i < fCalculatedValueCount; i++) {
			int position = fCalculationOrderPosition.get(i);
			fCalculator[i] = getCalculator(position);
		}

		// Run the calculations for every row.
		for (IRow row : fRowSet) {
			// The same calculators are reused for every row and later for row and column totals,
			// so calculate() must run before the totals methods.
			doCalculations(row, fCalculator);
		}
	}

	/**
	 * Return a calculator for the calculated value at the given position.
	 * 
	 * @param position of calculated value
	 * @return calculator
	 */
	private Calculator getCalculator(int position) throws DataServerException, JSONException {
		IRow pivotRow = getPivotRowByPosition(position);
		Expression expression = getExpression(pivotRow);

		// Create the calculator
		Calculator calculator = new Calculator();
		calculator.setCalculation(expression);

		// Get references to pivot fields required for calculations
		StringHashMap map = new StringHashMap();
		StringSet pivotFieldIds = expression.getPivotFieldIds();
		for (String id : pivotFieldIds) {
			// Keys fix which fields the calculator reads. Blank values are overwritten per row in
			// doCalculations.
			map.put(id, "");
		}

		calculator.setValues(map);

		return calculator;
	}
	
	/**
	 * Do calculations for row values. The row contains the source values.
	 * 
	 * @param row -- row
	 * @param calculator -- array of calculators
	 */
	private void doCalculations(IRow row, Calculator[] calculator) throws QueryException {
		for (int i=0; i < fCalculatedValueCount; i++) {

			Calculator calc = calculator[i];
			
			// Set source values
			StringHashMap map = calc.getValues();
			Set<String> pivotFieldIds = map.keySet();
			for (String id : pivotFieldIds) {
				// Calculated value ids map to their calc_val_ column, so earlier results feed
				// later expressions.
				String fieldName = fPivotFieldIdToFieldName.get(id);
				String value = row.getValue(fieldName);
				map.put(id, value);
			}
			calc.setValues(map);

			// Calculate the value
			String result = calc.calculate();
			
			// Set the value
			int position = fCalculationOrderPosition.get(i);
			String valueFieldName = fTable.getFieldName(position);
			row.setValue(valueFieldName, result);
		}
	}

	/**
	 * Do calculations for column totals.
	 * 
	 * @param columnTotals -- column totals (with shadow column totals, if applicable)
	 * @param shadowColumnTotals -- shadow column totals if applicable, else null
	 */
	public void calculateColumnTotals(PivotQueryColumnTotals columnTotals, PivotQueryColumnTotals shadowColumnTotals) throws QueryException {

		//
		// If we have a shadow column total, it is calculated first.
		// Then the column totals are calculated based on the shadow totals.
		//
		if (shadowColumnTotals != null) {
			// The shadow totals must be complete before they serve as the source for the visible
			// totals.
			calculateColumnTotals0(shadowColumnTotals, shadowColumnTotals);
			calculateColumnTotals0(columnTotals, shadowColumnTotals);
		} else {
			calculateColumnTotals0(columnTotals, columnTotals);
		}
	}

	/**
	 * Do calculations for column totals, using the given column totals as the source data.
	 * 
	 * @param columnTotals -- column totals to process
	 * @param sourceColumnTotals -- column totals to use as the source data
	 */
	private void calculateColumnTotals0(PivotQueryColumnTotals columnTotals, PivotQueryColumnTotals sourceColumnTotals) throws QueryException {
		for (int i=0; i < fCalculationOrderId.size(); i++) {

			// Determine the value for the calculated value and insert it
			// into column totals
			String calculatedValueId = fCalculationOrderId.get(i);
			// fCalculator shares its index with fCalculationOrderId, since both follow the
			// calculation order.
			Calculator calculator = fCalculator[i];
			columnTotals.calculatedValueTotals(calculatedValueId, calculator, sourceColumnTotals);
		}
	}

	/**
	 * Do calculations for row totals.
	 * 
	 * @param rowTotals -- row totals (with shadow row totals, if applicable)
	 * @param shadowRowTotals -- shadow row totals if applicable, else null
	 */
	public void calculateRowTotals(PivotQueryRowTotals rowTotals, PivotQueryRowTotals shadowRowTotals) throws QueryException {

		//
		// If we have a shadow row total, it is calculated first.
		// Then the row totals are calculated based on the shadow totals.
		//
		if (shadowRowTotals != null) {
			calculateRowTotals0(shadowRowTotals, shadowRowTotals);
			calculateRowTotals0(rowTotals, shadowRowTotals);
		} else {
			calculateRowTotals0(rowTotals, rowTotals);
		}
	}

	/**
	 * Do calculations for row totals, using the given row totals as the source data.
	 * 
	 * @param rowTotals -- row totals to process
	 * @param sourceRowTotals -- row totals to use as the source data
	 */
	private void calculateRowTotals0(PivotQueryRowTotals rowTotals, PivotQueryRowTotals sourceRowTotals) throws QueryException {
		for (int i=0; i < fCalculationOrderId.size(); i++) {

			// Determine the value for the calculated value and insert it
			// into row totals
			String calculatedValueId = fCalculationOrderId.get(i);
			// fCalculator shares its index with fCalculationOrderId, since both follow the
			// calculation order.
			Calculator calculator = fCalculator[i];
			rowTotals.calculatedValueTotals(calculatedValueId, calculator, sourceRowTotals);
		}
	}

	/**
	 * Return true if the pivot field is a calculated value.
	 * @param pivotFieldId -- pivot field id
	 * @return true if calculated value
	 */
	private boolean isCalculated(String pivotFieldId) throws QueryException {
		IRow pivotRow = fPivotRows.findRow("ds_id", pivotFieldId);
		if (pivotRow == null) {
			throw new QueryException("Your view has a calculated value that uses a field that no longer exists", null);
		}
		return Pivot.isCalculated(pivotRow);
	}

	/**
	 * Return pivot row by table field position.
	 * 
	 * @param position in data table
	 * @return pivot row
	 */
	private IRow getPivotRowByPosition(int position) throws QueryException {
		// This relies on fPivotFieldId being aligned with table field positions.
		String id = fPivotFieldId.get(position);
		return fPivotRows.findRow("ds_id", id);
	}

}
