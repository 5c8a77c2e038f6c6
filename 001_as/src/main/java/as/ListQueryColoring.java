/*
 * Applies a view's coloring rules to a row set by attaching color, background color and bold
 * metadata to cells. Each rule targets a list column by id and is skipped when that column is
 * missing or hidden. Next the column's numeric minimum and maximum across all rows are found, and
 * they become the rule's range unless the rule type is "user defined". Each non-empty cell is then
 * placed in a bin, and that bin's styles are attached. DataServerException and ParseException are
 * rethrown as QueryException.
 */
package as;

import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringUtil;

import java.math.BigDecimal;
import java.text.ParseException;

import org.json.JSONException;

public class ListQueryColoring implements IConstants, IAppConstants {

	private RowSet fRowSet;
	private ListColumnArray fListColumnArray;
	private View fView;
	private BigDecimal fRangeMax;
	private BigDecimal fRangeMin;

	public ListQueryColoring(RowSet rowSet, ListColumnArray listColumnArray, View view) {
		fRowSet = rowSet;
		fListColumnArray = listColumnArray;
		fView = view;
	}

	public void process() throws QueryException, JSONException {
		RowSet coloringRules = fView.getColoring().getColoringRules();
		for (IRow coloringRule : coloringRules) {
			process(coloringRule);
		}
	}

	private void process(IRow coloringRule) throws QueryException, JSONException {
		String listFieldId = coloringRule.getValue("list_field");
		ListColumn column = fListColumnArray.findColumnByViewFieldId(listFieldId);
		if (column == null || column.isHidden())
			return;
		try {
			process(coloringRule, column);
		} catch (DataServerException e) {
			if (e instanceof QueryException)
				throw (QueryException)e;
			throw new QueryException(e);
		} catch (ParseException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * The range is reset for each rule so one rule's bounds never carry into the next. Empty cells
	 * are ignored: values "3", "", "10", "-2" give min -2 and max 10. If every cell is empty,
	 * fRangeMin stays null and no range is set.
	 */
	private void process(IRow coloringRule, ListColumn column) throws ParseException, DataServerException {
		fRangeMax = null;
		fRangeMin = null;
		String colName = column.getField();
		for (IRow row : fRowSet) {
			String value = row.getValue(colName);
			if (StringUtil.empty(value))
				continue;
			BigDecimal v = new BigDecimal(value);
			if (fRangeMax == null || fRangeMax.compareTo(v) < 0)
				fRangeMax = v;
			if (fRangeMin == null || fRangeMin.compareTo(v) > 0)
				fRangeMin = v;
		}
		ColoringRule coloring = new ColoringRule(coloringRule);
		coloring.setDataType(column.getType());
		coloring.setTimeZone(fView.getTimeZone());
		if (fRangeMin != null && !coloring.getType().equals("user defined")) {
			coloring.setRange(fRangeMin.toPlainString(), fRangeMax.toPlainString());
		}
		for (IRow row : fRowSet) {
			process(coloring, row, colName);
		}
	}

	/**
	 * A bin of -1 means the value fits no bin, and the cell is left untouched. Each style is
	 * attached only when its entry is non-empty, and bold only when the entry equals "bold".
	 */
	private void process(ColoringRule coloring, IRow iRow, String colName) throws QueryException {
		String value = iRow.getValue(colName);
		if (StringUtil.empty(value))
			return;
		Row row = Row.rowFromIRow(iRow);
		int bin = coloring.findProperBinForValue(value);
		if (bin == -1) {
			return;
		}
		String color = coloring.getColors().get(bin);
		if (!StringUtil.empty(color)) {
			row.putFieldAttachedMetaData(colName, "color", color);
		}
		String bgColor = coloring.getBgColors().get(bin);
		if (!StringUtil.empty(bgColor)) {
			row.putFieldAttachedMetaData(colName, "bgcolor", bgColor);
		}
		String bold = coloring.getFontWeights().get(bin);
		if (StringUtil.nullToBlank(bold).equals("bold")) {
			row.putFieldAttachedMetaData(colName, "bold", bold);
		}
	}

}
