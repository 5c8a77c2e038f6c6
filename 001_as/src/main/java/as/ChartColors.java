package as;

import ds.IRow;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;

/**
 * Accessor for colors for a chart.
 */
public class ChartColors implements IAppConstants {
	/**
	 * Parallel to fColor by position.
	 */
	StringArray fCategory;
	StringArray fColor;

	/**
	 * Constructor takes a row of chart colors.
	 * 
	 * @param chartColors
	 *            A row with comma-separated category and color values, or null.
	 * @throws QueryException
	 */
	public ChartColors(IRow chartColors) throws QueryException {
		// Split category and color values into arrays.
		fCategory = new StringArray(
				chartColors == null ? new String[0] : StringUtil
						.splitCSV(chartColors.getValue("category")));
		// Split separately from categories. The two counts are not checked to match.
		fColor = new StringArray(
				chartColors == null ? new String[0] : StringUtil
						.splitCSV(chartColors.getValue("color")));
	}

	/**
	 * Get a StringArray of categories.
	 * 
	 * @return A StringArray of categories.
	 */
	public StringArray getCategory() {
		// Empty, never null, when the constructor got a null row.
		return fCategory;
	}

	/**
	 * Get a StringArray of colors.
	 * 
	 * @return A StringArray of colors.
	 */
	public StringArray getColor() {
		return fColor;
	}
}
