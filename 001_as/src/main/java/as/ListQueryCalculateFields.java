/*
 * Computes calculated list columns for a single row or a whole row set. The constructor indexes
 * the columns, works out an order in which each calculated column depends only on plain columns or
 * on calculated columns earlier in that order, and builds one prepared Calculator per calculated
 * column in that order. At calculation time, formatters for the result fields are installed first.
 * Then, for each row, the calculators run in order, each writing its result back into the row, so
 * later calculations read earlier results. Failures other than QueryException are wrapped in a
 * QueryException.
 */
package as;

import ds.ChoiceDescriptor;
import ds.DataServerException;
import ds.DateTimeFormatter;
import ds.DurationFormatter;
import ds.Formatter;
import ds.IConstants;
import ds.IRow;
import ds.Preference;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringHashMap;
import ds.StringSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class ListQueryCalculateFields implements IConstants, IAppConstants {

	public static final String CIRCULAR_OR_SELF_REFERENCE = "Calculated field has circular or self reference.";

	private ListColumnArray fListColumnArray;
	/**
	 * Number of calculated columns; it sizes fCalculator and caps the ordering passes.
	 */
	private int fCalculatedFieldCount;
	/**
	 * Maps every column's list field id to its field name, so operand values can be read from rows
	 * by id.
	 */
	private StringHashMap fListFieldIdToFieldName;
	/**
	 * Indexes of calculated columns, in column order.
	 */
	private ArrayList<Integer> fCalculatedFieldPosition;
	/**
	 * The same indexes in dependency order; entry i belongs to fCalculator[i].
	 */
	private ArrayList<Integer> fCalculationOrderPosition;
	private String fTimeZone;
	private Calculator[] fCalculator;

	/**
	 * The steps must run in this order: ordering needs the gathered positions, and calculators are
	 * built from the finished order.
	 */
	public ListQueryCalculateFields(ListColumnArray listColumnArray, String timezone) throws QueryException {
		fListColumnArray = listColumnArray;
		fTimeZone = timezone;
		fListFieldIdToFieldName = new StringHashMap();
		fCalculatedFieldPosition = new ArrayList<Integer>();
		fCalculationOrderPosition = new ArrayList<Integer>();
		try {
			preProcessListColumnArray();
			determineCalculationOrder();
			prepareCalculators();
		} catch (Exception e) {
			if (e instanceof QueryException)
				throw (QueryException)e;
			throw new QueryException(e);
		}
	}

	public boolean isAnyCalculatedFields() {
		return fCalculatedFieldCount > 0;
	}

	public void calculate(IRow row) throws QueryException {
		try {
			setFormatters(row);
			runCalculations(row);
		} catch (Exception e) {
			if (e instanceof QueryException)
				throw (QueryException)e;
			throw new QueryException(e);
		}
	}

	/**
	 * Formatters are installed on the row set once, before the row loop; only hyperlink formatters
	 * whose key starts with "as_calc_" are applied.
	 */
	public void calculate(RowSet rows, HashMap<String, Formatter> hyperlinkFormatters) throws QueryException {
		try {
			setFormatters(rows);
			setHyperlinkFormatters(rows, hyperlinkFormatters);
			for (IRow row : rows) {
				runCalculations(row);
			}
		} catch (Exception e) {
			if (e instanceof QueryException)
				throw (QueryException)e;
			throw new QueryException(e);
		}
	}

	/**
	 * Every column is mapped, not only calculated ones, because calculations may reference plain
	 * columns.
	 */
	private void preProcessListColumnArray() throws DataServerException {
		fCalculatedFieldCount = 0;
		for (int i = 0; i < fListColumnArray.size(); i++) {
			ListColumn column = fListColumnArray.get(i);
			if (column.isCalculated()) {
				fCalculatedFieldCount++;
				fCalculatedFieldPosition.add(Integer.valueOf(i));
			}
			fListFieldIdToFieldName.put(column.getFieldId(), column.getField());
		}
	}

	/**
	 * Each pass adds every pending column whose calculated requirements are already ordered,
	 * including ones added earlier in the same pass. Example with positions C, B, A, where C needs
	 * B and B needs A: pass 1 adds A, pass 2 adds B, pass 3 adds C. If A needs B and B needs A, or
	 * A needs itself, neither is ever added, skipped stays true after the last pass, and the
	 * circular reference error is thrown. With no calculated columns no pass runs.
	 */
	private void determineCalculationOrder() throws DataServerException, JSONException {
		boolean skipped = false;
		for (int attempt = 0; attempt < fCalculatedFieldCount; attempt++) {
			skipped = false;
			for (int position : fCalculatedFieldPosition) {
				if (fCalculationOrderPosition.contains(position))
					continue;
				Expression expression = getExpression(fListColumnArray.get(position));
				StringSet requirements = expression.getListFieldIds();
				if (checkRequiredListFields(requirements))
					fCalculationOrderPosition.add(position);
				else
					skipped = true;
			}
			if (!skipped)
				break;
		}
		if (skipped)
			throw new QueryException(CIRCULAR_OR_SELF_REFERENCE, null);
	}

	/**
	 * Plain columns always satisfy a requirement. An id that matches no column throws from
	 * findColumnByViewFieldId rather than returning false.
	 */
	private boolean checkRequiredListFields(StringSet requirements) throws QueryException {
		for (String required : requirements) {
			int i = findColumnByViewFieldId(required);
			ListColumn listColumn = fListColumnArray.get(i);
			if (listColumn.isCalculated()) {
				if (!fCalculationOrderPosition.contains(i))
					return false;
			}
		}
		return true;
	}

	/**
	 * Linear scan that skips columns with a null field id and returns the first match. It never
	 * returns -1 and throws for an unknown id.
	 */
	public int findColumnByViewFieldId(String viewFieldId) throws QueryException {
		for (int i = 0; i < fListColumnArray.size(); i++) {
			String columnFieldId = fListColumnArray.get(i).getFieldId();
			if (columnFieldId == null)
				continue;
			if (columnFieldId.equals(viewFieldId))
				return i;
		}
		throw new QueryException("List field calculation includes a reference to an invalid id: " + viewFieldId);
	}

	/**
	 * Each formatter is set on the row through whichever of Query or Row it is. Columns whose type
	 * yields no formatter are left unchanged.
	 */
	private void setFormatters(IRow row) throws DataServerException, JSONException {
		for (int position : fCalculationOrderPosition) {
			ListColumn column = fListColumnArray.get(position);
			Formatter formatter = getFormatterForType(column);
			if (formatter != null) {
				if (row instanceof Query)
					((Query)row).setFormatter(column.getField(), formatter);
				if (row instanceof Row)
					((Row)row).setFormatter(column.getField(), formatter);
			}
		}
	}

	private void setFormatters(RowSet rows) throws DataServerException, JSONException {
		for (int position : fCalculationOrderPosition) {
			ListColumn column = fListColumnArray.get(position);
			Formatter formatter = getFormatterForType(column);
			if (formatter != null) {
				rows.setFormatter(column.getField(), formatter);
			}
		}
	}

	private void setHyperlinkFormatters(RowSet rows, HashMap<String, Formatter> hyperlinkFormatters) {
		for (Map.Entry<String, Formatter> pair : hyperlinkFormatters.entrySet()) {
			String key = pair.getKey();
			if (key.startsWith("as_calc_")) {
				rows.setFormatter(pair.getKey(), pair.getValue(), true);
			}
		}
	}

	/**
	 * The duration, int and decimal types use the column's own format. The datetime type uses the
	 * user's "datetime format" preference, falling back to "yyyy-MM-dd HH:mm:ss". Any other type
	 * gets null.
	 */
	static private Formatter getFormatterForType(ListColumn column) throws DataServerException {
		String type = column.getType();
		if (type.equals("duration")) {
			return new DurationFormatter(column.getFormat());
		}
		if (type.equals("int")) {
			return ListQuery.getIntegerFormatter(column.getFormat());
		}
		if (type.equals("decimal")) {
			return ListQuery.getDecimalFormatter(column.getFormat());
		}
		if (type.equals("datetime")) {
			String globalDateFormat = new Preference().getUserPreference("datetime format", null);
			String dateFormat = globalDateFormat != null ? globalDateFormat : "yyyy-MM-dd HH:mm:ss";
			return new DateTimeFormatter(dateFormat);
		}
		return null;
	}

	/**
	 * Fills fCalculator in dependency order, so that calculator i matches
	 * fCalculationOrderPosition entry i.
	 */
	private void prepareCalculators() throws DataServerException, JSONException {
		fCalculator = new Calculator[fCalculatedFieldCount];
		for (int i = 0; i < fCalculatedFieldCount; i++) {
			int position = fCalculationOrderPosition.get(i).intValue();
			fCalculator[i] = getCalculator(position);
		}
	}

	/**
	 * The values map is seeded with each referenced id mapped to an empty string. Its key set
	 * later tells doCalculations which fields to read, and prepare runs once here, not per row.
	 */
	private Calculator getCalculator(int position) throws DataServerException, JSONException {
		Expression expression = getExpression(fListColumnArray.get(position));
		Calculator calculator = new Calculator();
		calculator.setCalculation(expression);
		calculator.setTimeZone(fTimeZone);
		StringHashMap map = new StringHashMap();
		StringSet listFieldIds = expression.getListFieldIds();
		for (String id : listFieldIds) {
			map.put(id, "");
		}
		calculator.setValues(map);
		calculator.getCalculation().prepare();
		return calculator;
	}

	private void runCalculations(IRow row) throws DataServerException, JSONException {
		doCalculations(row, fCalculator);
	}

	/**
	 * The calculator's values map is reused and overwritten for each row. For a choice column, the
	 * display value is the label of the matching choice, and the last match wins. Otherwise it is
	 * the row's display value. An id with no column is typed "automatic".
	 */
	private void doCalculations(IRow row, Calculator[] calculator) throws QueryException {
		for (int i = 0; i < fCalculatedFieldCount; i++) {
			Calculator calc = calculator[i];
			StringHashMap map = calc.getValues();
			StringHashMap displayMap = new StringHashMap();
			StringHashMap typeMap = new StringHashMap();
			Set<String> listFieldIds = map.keySet();
			for (String id : listFieldIds) {
				String fieldName = fListFieldIdToFieldName.get(id);
				String value = row.getValue(fieldName);
				map.put(id, value);
				Column col = fListColumnArray.findColumnByViewFieldId(id);
				String type = col == null ? "automatic" : col.getType();
				String display = null;
				if (value != null && type != null && type.equals("choice")) {
					for (ChoiceDescriptor choice : col.getChoiceList()) {
						if (choice.getName().equals(value)) {
							display = choice.getLabel();
						}
					}
				}
				if (display == null)
					display = Row.rowFromIRow(row).getDisplayValue(fieldName);
				displayMap.put(id, display);
				typeMap.put(id, type);
			}
			calc.setValues(map);
			calc.setDisplayValues(displayMap);
			calc.setListFieldDataTypes(typeMap);
			String result = calc.calculate();
			int position = fCalculationOrderPosition.get(i).intValue();
			String valueFieldName = fListColumnArray.get(position).getField();
			// Field name validation is switched off on Row or Query rows before the result is
			// written to the column's field.
			if (row instanceof Row)
				((Row)row).setFieldNameValidation(false);
			else if (row instanceof Query)
				((Query)row).setFieldNameValidation(false);
			row.setValue(valueFieldName, result);
		}
	}

	/**
	 * Parses the column's calculation JSON string into an Expression tree.
	 */
	static public Expression getExpression(ListColumn listColumn) throws QueryException, DataServerException, JSONException {
		String calculation = listColumn.getCalculation();
		return Expression.fromJSONString(calculation);
	}

}
