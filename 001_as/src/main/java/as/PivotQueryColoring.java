package as;

import ds.DataServerException;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.math.BigDecimal;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Process colors for a pivot result.
 */
public class PivotQueryColoring extends PivotPostProcess {

	// Current pass (processing is done in two passes).
	private int fPass;

	// Current coloring rule (row from coloring rules rowset)
	private IRow fColoringRule;

	// Value field this coloring rule is associated with.
	private IRow fValueField;

	// Max and min values in the range
	private BigDecimal fRangeMax;
	/**
	 * Both are null until a non-total cell with a value is seen, and they are always set together.
	 */
	private BigDecimal fRangeMin;

	// Binning in effect for the coloring rule we're processing
	private ColoringRule fBinning;

	// True if display as percent for the value field
	private boolean fDisplayAsPercent;
	
	/**
	 * Constructor.
	 * 
	 * @param transform -- results transform object
	 * @param rowset -- result rowset being processed
	 * @param table -- table descriptor for result
	 * @param pivotFields -- pivot fields rowset
	 * @param view -- view
	 * @param pivotQuery -- pivot query
	 */
	public PivotQueryColoring(PivotQueryTransform transform, RowSet rowset, TableDescriptor table, RowSet pivotFields, View view, PivotQuery pivotQuery) throws QueryException {
		super(transform, rowset, table, pivotFields, view, pivotQuery);
	}

	/**
	 * Process colors for the result.
	 */
	public void process() throws QueryException, JSONException {
		RowSet coloringRules = fView.getColoring().getColoringRules();
		for (IRow coloringRule : coloringRules) {
			process(coloringRule);
		}
	}

	/**
	 * Process a coloring rule.
	 * 
	 * @param coloringRule
	 */
	private void process(IRow coloringRule) throws QueryException, JSONException {
		String valueFieldId = coloringRule.getValue("value_field");
		IRow valueField = fPivotFields.findRow("ds_id", valueFieldId);
		
		// Coloring rule may be out of sync
		if (valueField == null) {
			// The stale rule is skipped silently, so the rest of the coloring still applies.
			return;
		}

		try {
			process(coloringRule, valueField);
		} catch (DataServerException e) {
			// A QueryException is rethrown as is. Other DataServerExceptions and ParseExceptions
			// are wrapped.
			if (e instanceof QueryException) {
				throw (QueryException)e;
			}
			throw new QueryException(e);
		} catch (ParseException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Process a coloring rule
	 * 
	 * @param coloringRule
	 * @param valueField
	 */
	private void process(IRow coloringRule, IRow valueField) throws DataServerException, ParseException, JSONException {
		fColoringRule = coloringRule;

		// Set value field and reset range values
		fValueField = valueField;
		// Range is reset per rule, so each rule's bins come from its own value field only.
		fRangeMax = null;
		fRangeMin = null;
		
		// Display as percent?
		fDisplayAsPercent = PivotQueryDisplayAs.isPercent(StringUtil.nullToBlank(valueField.getValue("display_as")));

		// The first pass determines min and max
		fPass = 1;
		for (int x=0; x < fRows.size(); x++) {
			processRow(x);
		}

		// Set up binning for the coloring rule. This uses min and max.
		fBinning = new ColoringRule(fColoringRule);
		fBinning.setDataType(fView.getPivot().getValueFieldDataType(valueField));
		fBinning.setTimeZone(fView.getTimeZone());
		// User defined binning keeps its own ranges. Otherwise the range is only set when pass 1
		// found at least one value. Checking min alone is enough because max is set with it.
		if (!fBinning.getType().equals("user defined") && fRangeMin != null) {
			fBinning.setRange(fRangeMin.toPlainString(), fRangeMax.toPlainString());
		}

		// The second pass applies colors to rows and columns.
		fPass = 2;
		for (int x=0; x < fRows.size(); x++) {
			processRow(x);
		}
	}

	/**
	 * Process a row
	 * 
	 * @param x -- row index
	 */
	private void processRow(int x) throws QueryException {
		IRow row = fRows.getRow(x);
		
		// If we aren't in the right row, skip it
		if (fValuesFieldInRowArea && fValueAreaSize > 1 && !row.getValue("ds_values").equals(fValueField.getValue("label"))) {
			return;
		}
		
		// Iterate over columns
		for (int y=0; y < fColumns.size(); y++) {
			processCell(x, y);
		}
	}

	/**
	 * Process a cell.
	 * 
	 * @param x -- row index
	 * @param y -- column index
	 */
	private void processCell(int x, int y) throws QueryException {
		// Row area columns hold row labels, not values.
		if (fColumns.get(y).getAttachedMetaData("area").equals("row")) {
			return;
		}
		
		// If we aren't in the right column, skip it
		if (!fValuesFieldInRowArea && fValueAreaSize > 1 && !getColumnValueFieldId(y).equals(fValueField.getUniqueId())) {
			return;
		}
		
		action(x, y);
	}

	/**
	 * Perform action on a cell.
	 * 
	 * @param x -- row index
	 * @param y -- column index
	 */
	private void action(int x, int y) throws QueryException {
		String colName = fColumns.get(y).getName();
		String value = fRows.getRow(x).getValue(colName);
		boolean totalsRow = isTotalsRow(fRows.getRow(x));
		boolean totalsColumn = isTotalsColumn(fColumns.get(y));

		//
		// If the value field has empty to zero set, attach a color
		// (if applicable) to the empty cell.
		//
		if (StringUtil.empty(value) && StringUtil.checkTrue(fValueField.getValue("empty_to_zero"))) {
			// This applies in both passes, so empty cells also affect the min and max and can
			// receive a color.
			value = "0";
		}
		
		// If we didn't get a value, don't (or can't) apply color.
		if (StringUtil.empty(value)) {
			return;
		}
		
		// Take appropriate action
		if (fPass == 1) {
			action1(x, y, colName, new BigDecimal(value), totalsRow, totalsColumn);
		} else {
			action2(x, colName, new BigDecimal(value), totalsRow, totalsColumn);
		}
	}

	/**
	 * Perform action for the first pass. The only thing we're doing here is
	 * determining max and min values.
	 * 
	 * @param x -- row index
	 * @param y -- column index
	 * @param colName -- column name
	 * @param value -- the numeric value
	 * @param totalsRow -- if true it's in a totals row
	 * @param totalsColumn -- if true it's in a totals column
	 */
	private void action1(int x, int y, String colName, BigDecimal value, boolean totalsRow, boolean totalsColumn) {
		// Totals are left out of the range so they don't stretch it beyond the body cells.
		if (totalsRow || totalsColumn) {
			return;
		}

		// If displayed as percent, use the same scale as the bin lookup in the second pass.
		if (fDisplayAsPercent) {
			value = value.multiply(new BigDecimal(100));
		}

		// Determine max and min
		if (fRangeMax == null || fRangeMax.compareTo(value) < 0 ) {
			fRangeMax = value;
		}
		if (fRangeMin == null || fRangeMin.compareTo(value) > 0) {
			fRangeMin = value;
		}
	}

	/**
	 * Perform action for the second pass. This is where we actually apply the colors
	 * based on the value. Also, we ignore totals rows and columns.
	 * 
	 * @param x -- row index
	 * @param colName -- column name
	 * @param value -- the numeric value
	 * @param totalsRow -- if true it's in a totals row
	 * @param totalsColumn -- if true it's in a totals column
	 */
	private void action2(int x, String colName, BigDecimal value, boolean totalsRow, boolean totalsColumn) throws QueryException {
		if (totalsRow || totalsColumn) {
			return;
		}

		Row row = Row.rowFromIRow(fRows.getRow(x));
		
		// If displayed as percent, scale the value to the displayed percentage.
		if (fDisplayAsPercent) {
			// Example: 0.25 becomes 25 before the bin lookup.
			value = value.multiply(new BigDecimal(100));
		}
		
		// Find proper bin for value
		int bin = fBinning.findProperBinForValue(value.toPlainString());
		// A value of -1 means no bin matches, and the cell is left uncolored.
		if (bin == -1) {
			return;
		}

		// Get foreground color and apply it.
		String color = fBinning.getColors().get(bin);
		if (!StringUtil.empty(color)) {
			row.putFieldAttachedMetaData(colName, "color", color);
		}

		// Get background color and apply it.
		String bgColor = fBinning.getBgColors().get(bin);
		if (!StringUtil.empty(bgColor)) {
			row.putFieldAttachedMetaData(colName, "bgcolor", bgColor);
		}

		// Get bold option.
		String bold = fBinning.getFontWeights().get(bin);
		// Only the weight bold is recorded. Other weights are ignored.
		if (StringUtil.nullToBlank(bold).equals("bold")) {
			row.putFieldAttachedMetaData(colName, "bold", bold);
		}
	}

}
