/*
 * Adds UTC copies of datetime values to table data for calendar charts. Only datetime pivot
 * columns without interval grouping are converted. Each non-empty value is parsed in the data
 * source time zone and stored as a UTC string under the column name plus "_utc". The data is left
 * unchanged for non-chart views, non-calendar charts, or when the data source has no time zone.
 */
package as;

import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.IntervalFunctionUtil;
import ds.StringUtil;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveDataUtil implements IConstants, IAppConstants {
	
	private static final String UTC_SUFFIX = "_utc";
	
	public static void addUTCDates(View view, JSONArray tableData, PivotQueryColumnArray pivotColumns) throws JSONException, DataServerException, ParseException {
		if (!view.getViewType().equals("chart"))
			return;
		IRow chart = view.getChart();
		String chartType = chart.getValue("type");
		if (!chartType.equals("calendar"))
			return;
		String timeZone = view.getDataSourceTimeZone();
		if (timeZone == null)
			return;
		for (PivotColumn column : pivotColumns) {
			if (!column.getType().equals("datetime"))
				continue;
			String intervalFunction = column.getIntervalFunction();
			if (IntervalFunctionUtil.isNoGrouping(intervalFunction)) {
				String columnName = column.getField();
				addUTCDates(timeZone, tableData, columnName);
			}
		}
	}
	
	/**
	 * For column "created" the UTC value goes into "created_utc". Rows without the column are
	 * skipped.
	 */
	private static void addUTCDates(String timeZone, JSONArray tableData, String columnName) throws JSONException, ParseException {
		String utcColumnName = columnName + UTC_SUFFIX;		
		for (int i = 0; i < tableData.length(); i++) {
			JSONObject item = tableData.getJSONObject(i);
			if (item.has(columnName)) {
				if (isEmptyValue(item, columnName))
					continue;
				String value = item.getString(columnName);
				Date date =  StringUtil.dateFromString(value, timeZone);
				String utcValue = StringUtil.stringFromDateUTC(date);
				item.put(utcColumnName, utcValue);
			}
		}
	}

	/**
	 * Emptiness is judged on the "_unformatted" companion when present, otherwise on the value
	 * itself, so a formatted display string cannot hide an empty raw value.
	 */
	private static boolean isEmptyValue(JSONObject item, String columnName) throws JSONException {
		String value = item.getString(columnName);
		String columnNameUnformatted = columnName + "_unformatted";
		String unformatted = item.has(columnNameUnformatted) ? item.getString(columnNameUnformatted) : value;
		if (StringUtil.empty(unformatted)) 
			return true;
		return false;
	}

}
