/*
 * Computes one scorecard value from a pivot result rowset, chosen by a function name. The choices
 * are the latest or previous row value, a percent change, a grand total lookup, the latest time
 * period, or a single pivot cell. Row-based functions find the column by label, walk the rowset
 * backwards past grand-total and subtotal rows, and format the raw value by the column's type and
 * format. The pivot cell search is delegated to PivotRowSetLocator. Missing columns, rows or
 * values give null results, and a missing row also leaves a message for getMessage.
 */
package as;

import ds.DecimalFormatter;
import ds.DurationFormatter;
import ds.IConstants;
import ds.JSONUtil;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Extracts a value for:
 * 
 * Latest Value
 * Previous Value
 * Percent Change from Previous value
 * Grand Total
 * Latest Time Period
 * Pivot Cell
 * Main Indicator Percent Change from Trend
 * 
 */
public class PivotRowSetExtractor implements IAppConstants, IConstants {
	/**
	 * Set only by getRowFromTheEnd when no row qualifies and never cleared, so it carries over to
	 * later extract calls on the same instance.
	 */
	private String fMessage;
	
	/**
	 * dataItemCoordinates is a column label for the row-based functions, a map key for
	 * grand_total, and JSON text for pivot_cell. A null column array returns null even for
	 * grand_total.
	 */
	public Value extract(RowSet rowset, HashMap<String, Value> grandTotals, PivotQueryColumnArray columns, JSONArray additionalColumnHeadings, String function, String dataItemCoordinates, Value mainIndicatorValue) throws QueryException, JSONException {	
		if (columns == null)
			return null;
		// Get a value from the last row of the set
		if (function.equals("latest_value"))
			return extractValueFromTheEnd(rowset, columns, dataItemCoordinates, 0);
		// Get a value from the second to the last row of the set
		else if (function.equals("previous_value"))
			return extractValueFromTheEnd(rowset, columns, dataItemCoordinates, 1);
		else if (function.equals("percent_change_from_previous_value"))
			return extractPercentChangeFromPreviousValue(rowset, columns, dataItemCoordinates);
		else if (function.equals("grand_total"))
			return grandTotals.get(dataItemCoordinates);
		else if (function.equals("latest_time_period"))
			return extractLatestTimePeriod(rowset, columns);
		else if (function.equals("pivot_cell"))
			return extractPivotCell(rowset, columns, additionalColumnHeadings, dataItemCoordinates);
		else if (function.equals("main_indicator_percent_change_from_trend"))
			return extractMainIndicatorPercentChangeFromTrend(rowset, columns, dataItemCoordinates, mainIndicatorValue);
		// Unrecognised function names fall through to null.
		return null;
	}
	
	private Value extractPercentChangeFromPreviousValue(RowSet rowset, PivotQueryColumnArray columns, String requestedLabel) throws QueryException {
		// Index 0 is the last data row and index 1 the one before it, so this compares the two
		// most recent rows.
		Value latest = extractValueFromTheEnd(rowset, columns, requestedLabel, 0);
		Value previous = extractValueFromTheEnd(rowset, columns, requestedLabel, 1);
		return latestPercentChangeFromPrevious(latest, previous);
	}
	
	private Value extractMainIndicatorPercentChangeFromTrend(RowSet rowset, PivotQueryColumnArray columns, String requestedLabel, Value mainIndicatorValue) throws QueryException {
		Value latest = mainIndicatorValue;
		// Here the main indicator is the new value and the latest trend row is the base it is
		// compared against.
		Value previous = extractValueFromTheEnd(rowset, columns, requestedLabel, 0);
		return latestPercentChangeFromPrevious(latest, previous);
	}
	
	/**
	 * Returns null when either value or its raw text is missing, or when the previous value is
	 * zero, which avoids dividing by zero.
	 */
	private Value latestPercentChangeFromPrevious(Value latest, Value previous) throws QueryException {
		if (previous == null || previous.getUnformattedValue() == null || latest == null || latest.getUnformattedValue() == null)
			return null;
		BigDecimal l = new BigDecimal(latest.getUnformattedValue());
		BigDecimal p = new BigDecimal(previous.getUnformattedValue());
		BigDecimal delta = l.subtract(p);
		if (p.compareTo(BigDecimal.ZERO) == 0)
			return null;
		// See if substracting p from l produced a negative number
		boolean deltaIsNegative = delta.compareTo(BigDecimal.ZERO) < 0;
		// Six decimal places, rounded half up. For latest 90 and previous -100, delta is 190 and
		// 190 / -100 gives -1.9; the sign doesn't match the delta, so it is negated to 1.9.
		BigDecimal percent = delta.divide(p, 6, RoundingMode.HALF_UP);
		// The sign of the percent follows the sign of the delta
		boolean percentIsNegative = percent.compareTo(BigDecimal.ZERO) < 0;
		if (deltaIsNegative != percentIsNegative)
			percent = percent.negate();
		Value result = new Value();
		String plain = percent.toPlainString();
		// The formatted percent is signed, +10% or -10%, except for no change which shows 0%
		String formatted = new DecimalFormatter("+#,##0.##%;-#,##0.##%").format(plain, null);
		if (formatted.equals("+0%"))
			formatted = "0%";
		result.setFormattedValue(formatted);
		result.setUnformattedValue(plain);
		result.setType("decimal");
		return result;
	}
	
	/**
	 * Returns null when no column has the label or the column has no field; a missing row or an
	 * empty or "Grand Total" value instead gives a Value whose raw and formatted values are null.
	 */
	private Value extractValueFromTheEnd(RowSet rowset, PivotQueryColumnArray columns, String requestedLabel, int index) throws QueryException {
		PivotColumn column = findColumn(columns, requestedLabel);
		if (column == null)
			return null;
		String columnName = column.getField();
		if (columnName == null)
			return null;
		Row lastRow = getRowFromTheEnd(rowset, index);
		String value = getValueFromRow(lastRow, columnName);
		Value result = new Value();
		String formatted = formatValue(column, value);
		result.setFormattedValue(formatted);
		result.setUnformattedValue(value);
		result.setType(column.getType());
		return result;
	}

	private Value extractLatestTimePeriod(RowSet rowset, PivotQueryColumnArray columns) throws QueryException {
		// The time period is taken from the first column
		PivotColumn column = columns.get(0);
		if (column == null)
			return null;
		String columnName = column.getField();
		if (columnName == null)
			return null;
		Row lastRow = getRowFromTheEnd(rowset, 0);
		String value = getValueFromRow(lastRow, columnName);
		Value result = new Value();
		String formatted = formatTimePeriod(lastRow, column, value);
		result.setFormattedValue(formatted);
		result.setUnformattedValue(value);
		result.setType(column.getType());
		return result;
	}
	
	/**
	 * The coordinates are a JSON object such as {"row_values":["East"],"column_values":["Sales"]};
	 * the locator's formatted value is replaced by formatValue applied to the raw value.
	 */
	private Value extractPivotCell(RowSet rowset, PivotQueryColumnArray columns, JSONArray additionalColumnHeadings, String dataItemCoordinates) throws JSONException, QueryException {
		if (StringUtil.empty(dataItemCoordinates))
			return null;
		JSONObject json = new JSONObject(dataItemCoordinates);
		String[] rowValues = JSONUtil.stringArray(json.getJSONArray("row_values"));
		String[] columnValues = JSONUtil.stringArray(json.getJSONArray("column_values"));		
		PivotRowSetLocator locator = new PivotRowSetLocator(rowset, columns, additionalColumnHeadings);
		if (!locator.locate(rowValues, columnValues))
			return null;
		PivotColumn column = locator.getLocatedColumn();
		Value result = locator.getLocatedValue();
		String value = result.getUnformattedValue();
		result.setFormattedValue(formatValue(column, value));
		return result;
	}
	
	/**
	 * top_of_year gives "2020", top_of_quarter "Q2 2020", top_of_month the full month name and
	 * year, top_of_day "2020-06-15"; any other interval uses the row's own formatted value.
	 */
	private String formatTimePeriod(Row lastRow, PivotColumn column, String value) throws QueryException {
		if (StringUtil.empty(value))
			return value;
		String columnName = column.getField();
		String intervalFunction = StringUtil.nullToBlank(column.getIntervalFunction());
		if (intervalFunction.equals("top_of_year"))
			return formatChartDate(value, "yyyy");
		else if (intervalFunction.equals("top_of_quarter"))
			return formatChartDate(value, "Q");
		else if (intervalFunction.equals("top_of_month"))
			return formatChartDate(value, "MMMMM yyyy");
		else if (intervalFunction.equals("top_of_day"))
			return formatChartDate(value, "yyyy-MM-dd");
		return getFormattedValueFromRow(lastRow, columnName);
	}
	
	private String formatChartDate(String value, String format) throws QueryException {
		Date date = null;
		try {
			date = StringUtil.dateFromString(value);
		} catch (ParseException e) {
			throw new QueryException(e);
		}
		// Quarters are shown as "Q2 2020"
		if (format.equals("Q")) {
			Calendar cal = new GregorianCalendar();
			cal.setTime(date);
			int month = cal.get(Calendar.MONTH);
			// Calendar months start at 0, so May (4) gives 4 / 3 + 1 = 2, that is, Q2.
			int quarter = (month / 3) + 1;
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
			String year = dateFormat.format(date);
			return "Q" + quarter + " " + year;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(date);		
	}
	
	/**
	 * Labels must match exactly, case included; the first match wins.
	 */
	private PivotColumn findColumn(PivotQueryColumnArray columns, String requestedLabel) {
		for (PivotColumn column : columns) {
			String label = column.getColumnLabel();
			if (label != null && label.equals(requestedLabel))
				return column;
		}
		return null;
	}
	
	/**
	 * An empty value or the text "Grand Total" both come back as null, so totals never count as
	 * data.
	 */
	private String getValueFromRow(Row row, String columnName) throws QueryException {
		if (row ==  null)
			return null;
		String value = row.getValue(columnName);
		if (StringUtil.empty(value))
			return null;
		// Not a grand total row
		if (value.equals("Grand Total"))
			return null;
		return value;
	}
	
	private String getFormattedValueFromRow(Row row, String columnName) throws QueryException {
		if (row ==  null)
			return null;
		String value = row.getFormattedValue(columnName);
		if (StringUtil.empty(value))
			return null;
		// Not a grand total row
		if (value.equals("Grand Total"))
			return null;
		return value;
	}
	/*
	 * Returns the nth row from the end, skipping grand total and subtotal rows
	 */
	private Row getRowFromTheEnd(RowSet rowset, int index) {
		// For rows [a, b, subtotal, c, grand total] and index 1, the grand total and subtotal are
		// skipped, c counts as 0 and b as 1, so b is returned.
		Row row = null;
		int count = 0;
		for (int i = rowset.size() - 1; i >= 0; i--) {
			Row r = (Row) rowset.getRow(i);
			if (StringUtil.checkTrue(r.getAttachedMetaData("grand_total_row")))
				continue;
			if (StringUtil.checkTrue(r.getAttachedMetaData("subtotal_row")))
				continue;
			// The post-increment compares the count before raising it, so index 0 takes the first
			// data row met.
			if (count++ == index) {
				row = r;
				break;
			}
		}
		if (row == null)
			fMessage = "Insufficient Data for scorecard calculation";
		return row;
	}
	
	/**
	 * Checks run in order: percent, then duration, then a custom number format, then int, and any
	 * other type falls back to the decimal formatter.
	 */
	private String formatValue(PivotColumn column, String value) throws QueryException {
		String columnType = column.getType();
		boolean percent = column.isPercent();
		String format = column.getFormat();
		if (value == null)
			return null;
		if (percent)
			value = new DecimalFormatter(PERCENT_FORMAT).format(value, null);
		else if (columnType.equals("duration"))
			value = new DurationFormatter(format).format(value);
		else if (CustomNumberFormatter.isNumberFormat(format))
			value = CustomNumberFormatter.getFormatter(format).format(value, null);
		else if (columnType.equals("int"))
			value = PivotQuery.getIntegerWithSeparatorsFormatter().format(value, null);
		else value = PivotQuery.getDecimalFormatter().format(value, null);
		return value;
	}


	public String getMessage() {
		return fMessage;
	}
}
