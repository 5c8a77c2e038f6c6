/*
 * Merges the pivot field rows of several input views into one ordered set of as_pivot_field rows
 * for a mashup view. Callers set the view type (required), the input views and the validation,
 * warning and all-data-points flags, then call mergeAggregateRows. For each input field it picks
 * an existing merged field to combine with, by area rule, chart position, chart role or label, and
 * checks compatibility. It also records in fPivotFieldIdMap which merged row each input field id
 * now resolves to. After the mashup's own calculated fields are added, the values field is placed
 * and every area is renumbered, value-field references are rewritten through that map. Warnings
 * collect in one string that getWarningMessage hands back.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.IntervalFunctionUtil;
import ds.QueryDefinition;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringHashMap;
import ds.StringUtil;
import ds.TableDescriptor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;

/**
 * One instance holds the settings and the id map of one merge; the map is rebuilt on each
 * mergeAggregateRows call.
 */
public class MashupPivotFields implements IAppConstants, IConstants {

	/**
	 * The doubled apostrophes are MessageFormat escapes and print as a single apostrophe; {0}
	 * receives the label of the merged field.
	 */
	private final static String USER_ERROR_CALCULATED_WITH_NON_CALCULATED =
		"Cannot mashup the calculated value field \"{0}\" with a field that''s not calculated.";

	private final static String USER_ERROR_GROUPED_BY_DIFFERENT_INTERVALS =
		"Cannot mashup the date field \"{0}\" because it''s grouped by a " +
			"different time interval from the date field with which it''s " +
			"being merged.";

	/**
	 * Warning texts end in a space because several may be concatenated into fWarningMessage before
	 * the closing question is appended.
	 */
	private final static String USER_WARNING_GROUPED_BY_DIFFERENT_INTERVALS =
		"Timeline date field \"{0}\" is grouped by a different time interval from the " +
		"date field with which it''s being merged. ";

	private final static String USER_ERROR_INCOMPATIBLE_AGGREGATE =
		"Cannot mashup a value field with \"{0}\" calculation with a field " +
			"with \"{1}\" calculation.";

	private final static String USER_ERROR_MERGE_COUNT_DISTINCT =
		"Cannot mashup the field \"{0}\" with the field \"{1}\" because a combined " +
			"\"Count Distinct values\" cannot be computed.";

	private final static String USER_WARNING_DURATION_WITH_NON_DURATION =
		"The field \"{0}\" has a type of duration in one view but not in another. ";

	public final static String USER_WARNING_INCOMPATIBLE_TYPES =
		"The field \"{0}\" has a type of {1} in one view and a type of {2} in another. ";

	/**
	 * Role names are the keys of the role-to-row map in mergeAggregateRows, so a later view's
	 * field with the same role merges into whichever field first claimed that role.
	 */
	private static final String ROLE_LOCATION1 = "location1";
	private static final String ROLE_LOCATION2 = "location2";
	private static final String ROLE_PIE_CATEGORY = "pie_category";
	private static final String ROLE_COLOR = "color";
	private static final String ROLE_MARKER = "marker";
	private static final String ROLE_MAP_CATEGORY = "map_category";
	private static final String ROLE_CALENDAR_START_TIME = "calendar_start_time";
	private static final String ROLE_CALENDAR_END_TIME = "calendar_end_time";
	private static final String ROLE_CALENDAR_TITLE = "calendar_title";
	private static final String ROLE_CALENDAR_SUBTITLE = "calendar_subtitle";

	/**
	 * Maps each input pivot field's unique id to the unique id of the merged row that now stands
	 * for it; null until mergeAggregateRows runs.
	 */
	private StringHashMap fPivotFieldIdMap;

	// the mashup view
	private MashupView fMashup;
	// list of input view objects
	private ArrayList<View> fInputViews;
	/**
	 * Chart flags are derived in setViewType; all stay false for any view type other than "chart".
	 */
	private boolean fTimelineChart;
	private boolean fCategoryChart;
	private boolean fMapChart;
	private boolean fXYChart;
	private boolean fParetoChart;
	private boolean fCalendarChart;
	private boolean fTimelineOrCategoryChart;

	/**
	 * Starts empty in the constructor and is only appended to afterwards, so warnings from
	 * repeated merges on the same instance accumulate.
	 */
	private String fWarningMessage;
	private boolean fWarningDesired;
	private boolean fValidationDesired;
	private boolean fAllDataPoints;
	private String fViewType;

	public MashupPivotFields(MashupView mashup) {
		fMashup = mashup;
		fWarningMessage = "";
	}

	/**
	 * viewType must be non-null, and chartType must be non-null when viewType is "chart" because
	 * equals is called on both.
	 */
	public void setViewType(String viewType, String chartType) {
		fViewType = viewType;
		if (viewType.equals("chart")) {
			fTimelineChart= chartType.equals("timeline");
			fCategoryChart= chartType.equals("category");
			fMapChart= chartType.equals("map");
			fXYChart= chartType.equals("xy");
			fParetoChart = chartType.equals("pareto");
			fCalendarChart = chartType.equals("calendar");
		}
		else {
			fTimelineChart=false;
			fCategoryChart=false;
			fMapChart=false;
			fXYChart=false;
			fParetoChart=false;
			fCalendarChart=false;
		}
		// Cached because timeline and category charts share the row/column slot-matching logic in
		// mergeAggregateRows.
		fTimelineOrCategoryChart= fTimelineChart || fCategoryChart;
	}

	public void setAllDataPoints(boolean allDataPoints)  {
		fAllDataPoints = allDataPoints;
	}
	public void setWarningDesired(boolean warningDesired)  {
		fWarningDesired = warningDesired;
	}

	public void setValidationDesired(boolean validationDesired)  {
		fValidationDesired = validationDesired;
	}


	public void setInputViewList(ArrayList<View> inputViews)
		 {
		fInputViews= inputViews;
	}

	public StringHashMap getPivotFieldIdMap() {
		return fPivotFieldIdMap;
	}

	/**
	 * Returns null when nothing was warned, so callers can test for null instead of an empty
	 * string.
	 */
	public String getWarningMessage() {
		if (StringUtil.empty(fWarningMessage)) {
			return null;
		}
		else {
			return fWarningMessage + "Are you sure that you want to proceed to create this mashup view?";
		}
	}

	/**
	 * Walks every input view's aggregate rows in list order, routing each field into one of four
	 * area row sets, then adds calculated fields, places the values field, renumbers and
	 * concatenates the areas.
	 */
	public RowSet mergeAggregateRows() throws DataServerException, JSONException {
		// The chart flags and the aggregate rows both depend on the view type, so merging without
		// it is refused.
		if (fViewType == null) {
			throw new QueryException("You must call setViewType before calling mergeAggregateRows");
		}

		TableDescriptor table;
		try {
			table = DataServer.getSystemTableDescriptor("as_pivot_field");
		}
		catch (DataServerException e) {
			// The lookup failure is rewrapped so callers only see a QueryException.
			throw new QueryException(e);
		}
		RowSet merged = new RowSet(table);

		// One row set per area name; a field's "area" value selects which set it is merged into.
		HashMap<String, RowSet> pivotArea = new HashMap<String, RowSet>();
		pivotArea.put("page", new RowSet(table));
		pivotArea.put("row", new RowSet(table));
		pivotArea.put("column", new RowSet(table));
		pivotArea.put("value", new RowSet(table));

		fPivotFieldIdMap = new StringHashMap();

		// True as soon as any input view shows more than one value field; in that case the values
		// field keeps its own area instead of being moved to the column area.
		boolean valuesExplicitlyPlaced = false;
		for (View input: fInputViews) {
			if (input.getPivot().getNonHiddenValueAreaSize() > 1) {
				valuesExplicitlyPlaced = true;
			}
		}

		// roleToRow remembers the first field for each chart role; valuesOnHold is the first
		// values field seen when none was placed explicitly; valuesAlreadyMerged stops later
		// values fields being added.
		HashMap<String, IRow> roleToRow = new HashMap<String, IRow>();
		IRow valuesOnHold = null;
		boolean valuesAlreadyMerged = false;
		for (View input: fInputViews) {
			Pivot pivot = input.getPivot();
			RowSet pivotFields = pivot.getAggregateRows(fViewType);
			pivot.clearRowsCache();

			for (IRow pivotField : pivotFields) {
				String area = pivotField.getValue("area");
				String label = pivotField.getValue("label");
				RowSet areaRowSet = pivotArea.get(area);

				// The "values" pseudo-field never reaches the matching logic below. For example,
				// with two views each showing one value field in a non-pivot view type, nothing is
				// added here and the first view's values field is held for the column area.
				if ( pivotField.getValue("type").equals("values") ) {
					// only one "values" field is kept in the mashup; relies on sequential iteration
					if ( valuesAlreadyMerged ) continue;
					// Uses this input's own count, so when only a later view shows several value
					// fields, that later view's values field is the one kept.
					if ( valuesExplicitlyPlaced && input.getPivot().getNonHiddenValueAreaSize() > 1 ) {
						areaRowSet.add(pivotField);
						valuesAlreadyMerged = true;
					}
					
					// try to detect when values is explicitly placed in pivot area by the input. Valid for pivot views only
					if ( !valuesExplicitlyPlaced && fViewType.equals("pivot") 
							&& PivotFieldOptions.isValuesExplicitlyPlacedForMashup(pivotField) ) {
						areaRowSet.add(pivotField);
						valuesAlreadyMerged = true;
						valuesExplicitlyPlaced = true;
					}
					if (!valuesExplicitlyPlaced && valuesOnHold == null) {
						// Keep the first found values field on hold
						valuesOnHold = pivotField;
					}
					continue;
				}

				// Page fields, and some visible value fields depending on chart kind, merge into
				// one slot whatever their label: two views with a page field each yield a single
				// page field.
				if (okToMergeFieldWithoutRegardsToLabel(input, pivotField, area)) {
					// page or values
					// always compare/merge against first (non-hidden) row
					IRow existing;
					// In the value area the first visible row is the target; if every row so far
					// is hidden, existing is null and the field is added as a new row.
					if (area.equals("value")) {
						existing = findFirstNonHidden(areaRowSet);
					}
					else {
						existing = areaRowSet.size() > 0 ? areaRowSet.getRow(0) : null;
					}
					mergeWithExistingOrAdd(pivotField, areaRowSet, existing);
				}
				else if ( ((area.equals("row") || area.equals("column")) && fTimelineOrCategoryChart) ||
						area.equals("row") && fParetoChart ) {
					// The row field with order "1" in each view merges into position 0 of the
					// merged row area.
					if (isFirstRowAreaField(pivotField)) {
						// always compare/merge against first row
						IRow existing = areaRowSet.size() > 0 ? areaRowSet.getRow(0) : null;
						mergeWithExistingOrAdd(pivotField, areaRowSet, existing);
					}
					else {
						// Looks for a label match at column position 0 or row position 1; if both
						// slots are filled and neither label matches, the column field is returned
						// anyway.
						IRow existing = matchTimelineCategoryByLabel(pivotArea, pivotField);
						if (existing == null) {
							// With no match, the field may change area to reach a free slot: a row
							// field goes to the column area when the merged row area already has
							// two fields, and a column field goes to the row area when the column
							// area is non-empty.
							String newArea = determineAreaForTimelineCategory(pivotArea, pivotField);
							if (!newArea.equals(area)) {
								pivotField.setValue("area", newArea);
								area= newArea;
								areaRowSet= pivotArea.get(newArea);
							}
						}
						mergeWithExistingOrAdd(pivotField, areaRowSet, existing);
					}
				}
				else {
					// Positional matching applies only to XY value fields; -1 means no position
					// applies.
					int position;
					if ((position= matchByPosition(input, pivotField, area)) >= 0) {
						// If the merged value area has fewer rows than the position, the field is
						// added as a new row.
						IRow existing = areaRowSet.size() > position ? areaRowSet.getRow(position) : null;
						mergeWithExistingOrAdd(pivotField, areaRowSet, existing);
					}
					else {
						String role;
						if ((role= matchByRole(input, pivotField, area)) != null) {
							// The first field seen for a role is stored after being added, so
							// later views' fields with that role merge into it.
							IRow existing = roleToRow.get(role);
							mergeWithExistingOrAdd(pivotField, areaRowSet, existing);
							if (existing == null) {
								roleToRow.put(role, pivotField);
							}
						}
						else {
							// match by label
							IRow existing = areaRowSet.findRow("label", label);
							mergeWithExistingOrAdd(pivotField, areaRowSet, existing);
						}
					}
				}
			}
		}

		// add the mashup's own calculated value fields
		if ( fMashup != null ) {
			MashupPivot pivot = (MashupPivot) fMashup.getPivot();
			RowSet pivotFields = pivot.getOwnAggregateRows(fViewType);
			for (IRow pivotField : pivotFields ) {
				if ( pivotField.getValue("area").equals("value")
					&& pivotField.getValue("type").equals("calculated")) {
					String label = pivotField.getValue("label");
					RowSet areaRowSet = pivotArea.get("value");
					// verify calculated field does not have same label as another value field
					IRow existing = areaRowSet.findRow("label", label);
					// A clash with an input value field's label is an error, so existing is always
					// null past this check and the field is always added.
					if (existing != null) {
						throw new QueryException("Error: mashup calculated value field has same label as another value field."+
								" Please re-label the calculated value field", null);
					}
					mergeWithExistingOrAdd(pivotField, areaRowSet, existing);
				}
			}
		}

		// Move the values field to column area unless explicitly placed
		if (!valuesExplicitlyPlaced) {
			valuesOnHold.setValue("area", "column");
			pivotArea.get("column").add(valuesOnHold);
		}

		// with more than one visible value field, the column field is moved to the row area
		if (fTimelineOrCategoryChart) {
			adjustTimelineCategory3DChart(pivotArea);
		}

		// fixOrder first sets each row's order to its list position, so the sort in
		// reOrderForMashup only departs from list order where order_in_mashup is positive.
		// Example: rows with orders 1,2,3 where the first has order_in_mashup 5 give keys 5,2,3,
		// end up second, third, first and are renumbered 1,2,3.
		fixOrder(pivotArea.get("page"));
		fixOrder(pivotArea.get("row"));
		fixOrder(pivotArea.get("column"));
		fixOrder(pivotArea.get("value"));
		reOrderForMashup(pivotArea.get("page"));
		reOrderForMashup(pivotArea.get("row"));
		reOrderForMashup(pivotArea.get("column"));
		reOrderForMashup(pivotArea.get("value"));
		// Runs last because the id map only becomes final after every merge and any slot swap in
		// adjustTimelineCategory3DChart.
		fixReferencesInValueFields(pivotArea.get("value"), fPivotFieldIdMap);

		// add to the main ordered row set
		merged.add(pivotArea.get("page"));
		merged.add(pivotArea.get("row"));
		merged.add(pivotArea.get("column"));
		merged.add(pivotArea.get("value"));

		return merged;
	}

	/**
	 * The incoming row is only added when there is nothing to merge with; otherwise its attributes
	 * are folded into the existing row and its id maps to that row's id.
	 */
	private void mergeWithExistingOrAdd(IRow pivotField, RowSet areaRowSet, IRow existing)
		throws QueryException {
		if (existing == null) {
			areaRowSet.add(pivotField);
			fPivotFieldIdMap.put(pivotField.getUniqueId(), pivotField.getUniqueId());
		}
		else {
			// Compatibility is checked before merging, so a validation error leaves the existing
			// row unchanged; the incoming row's area may already have been rewritten by the
			// timeline/category routing.
			checkCompatible(existing, pivotField, pivotField.getValue("area"));
			mergePivotField(existing, pivotField);
			fPivotFieldIdMap.put(pivotField.getUniqueId(), existing.getUniqueId());
		}
	}

	/**
	 * The row area's free slot is position 1 (position 0 holds the first row field) and the column
	 * area's is position 0; a slot that is already taken sends the field to the other area.
	 */
	private String determineAreaForTimelineCategory(HashMap<String, RowSet> pivotArea, IRow pivotField)
		throws QueryException {
		String area = pivotField.getValue("area");
		RowSet areaFields= pivotArea.get(area);
		int position= area.equals("row") ? 1 : 0;
		if (areaFields.size() <= position) {
			return area;
		}
		else {
			return area.equals("row") ? "column" : "row";
		}
	}

	/**
	 * Labels are compared ignoring case, unlike the label match in mergeAggregateRows.
	 */
	private IRow matchTimelineCategoryByLabel(HashMap<String, RowSet> pivotArea, IRow pivotField)
		throws QueryException {
		String label = pivotField.getValue("label");

		boolean columnPositionUsed = false;
		boolean rowPositionUsed = false;
		RowSet columnArea = pivotArea.get("column");
		if (columnArea.size() > 0) {
			columnPositionUsed= true;
			IRow columnField = columnArea.getRow(0);
			if (columnField.getValue("label").equalsIgnoreCase(label)) {
				return columnField;
			}
		}
		RowSet rowArea = pivotArea.get("row");
		if (rowArea.size() > 1) {
			rowPositionUsed= true;
			IRow rowField = rowArea.getRow(1);
			if (rowField.getValue("label").equalsIgnoreCase(label)) {
				return rowField;
			}
		}
		// When both slots are occupied there is no free slot to route to, so the field is merged
		// into the column field.
		if (rowPositionUsed && columnPositionUsed) {
			return columnArea.getRow(0);
		}

		return null;
	}

	/**
	 * When more than one value field is visible, the last non-values column field is moved into
	 * the row area, merging with or replacing the second row field.
	 */
	private void adjustTimelineCategory3DChart(HashMap<String, RowSet> pivotArea)
		throws QueryException {

		// with only one visible value field there is no need to move the column field
		RowSet valueArea = pivotArea.get("value");
		// Hidden value fields do not count toward the visible total.
		int valueAreaSize= 0;
		for (IRow row: valueArea) {
			if (!StringUtil.checkTrue(row.getValue("hide"))) {
				valueAreaSize++;
			}
		}
		if (valueAreaSize <= 1) {
			return;
		}

		// find the last column field besides values
		RowSet columnArea = pivotArea.get("column");
		IRow fieldToMove = null;
		int columnAreaSize= 0;
		// The loop keeps overwriting fieldToMove, so the last regular column field is chosen.
		for (IRow row: columnArea) {
			if (!row.getValue("type").equals("values")) {
				columnAreaSize++;
				fieldToMove= row;
			}
		}
		if (columnAreaSize == 0) {
			// no regular fields in column area (i.e., just values field)
			return;
		}

		// move to row area
		RowSet rowArea = pivotArea.get("row");
		// The field is detached from the column area before its area is rewritten to "row".
		columnArea.remove(fieldToMove);
		fieldToMove.setValue("area", "row");

		// if a second field is already in row area, merge with it; unless the existing field
		// appears earlier or comes from the same view, the moved field takes its place
		if (rowArea.size() > 1) {
			IRow existing = rowArea.getRow(1);
			// May throw or add warnings before either field is changed.
			checkCompatible(existing, fieldToMove, "row");
			if (appearsBefore(existing, fieldToMove)
				|| existing.getValue("view").equals(fieldToMove.getValue("view"))) {
				mergePivotField(existing, fieldToMove);
				// Mappings that pointed at the moved field are redirected to the surviving row.
				updatePivotIdMap(fieldToMove.getUniqueId(), existing.getUniqueId());
			}
			else {
				rowArea.remove(existing);
				fieldToMove.setValue("order", "2");
				rowArea.add(fieldToMove);
				mergePivotField(fieldToMove, existing);
				// The replaced row's mappings, including those already pointing at it, are
				// redirected to the moved field.
				updatePivotIdMap(existing.getUniqueId(), fieldToMove.getUniqueId());
			}
		}
		else {
			rowArea.add(fieldToMove);
		}
	}

	/**
	 * True means the field merges into the first slot of its area regardless of label.
	 */
	private boolean okToMergeFieldWithoutRegardsToLabel(View input, IRow pivotField, String area)
		throws QueryException
	{
		// page
		if (area.equals("page")) {
			return true;
		}

		// values
		if (area.equals("value") && !StringUtil.checkTrue(pivotField.getValue("hide"))) {

			// bubble map (or scatter map) values area cases
			if (fMapChart && isMapTypePoints(input) && isBubble(input)) {
				return true;
			}

			// non-points maps not colored by category
			if (fMapChart && !isMapTypePoints(input) &&
				!isColorByCategory(input))
			{
				return true;
			}

			if ( fParetoChart) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks run in order and the first match wins, so a field that is both a location and a color
	 * field gets a location role.
	 */
	private String matchByRole(View input, IRow pivotField, String area) throws QueryException {

		// maps
		if (fMapChart && area.equals("row")) {
			if (fieldIsLocation1(input, pivotField)) {
				return ROLE_LOCATION1;
			}
			else if (fieldIsLocation2(input, pivotField)) {
				return ROLE_LOCATION2;
			}
			else if (isMapTypePoints(input)) {
				if (isBubble(input) && isMapPie(input)
					&& fieldIsMapCategory(input, pivotField))
				{
					return ROLE_PIE_CATEGORY;
				}
				else if ((!isBubble(input) || (isBubble(input) && !isMapPie(input)))
					&& fieldIsMarkerCategory(input, pivotField))
				{
					return ROLE_MARKER;
				}
				else if (!isBubble(input) && fieldIsColorCategory(input, pivotField))
				{
					return ROLE_COLOR;
				}
			}
			else {
				// color-by-category map
				if (isColorByCategory(input) &&
					fieldIsMapCategory(input, pivotField))
				{
					return ROLE_MAP_CATEGORY;
				}
			}
		}

		// Calendar roles only apply to event-type calendars.
		if (fCalendarChart && area.equals("row") && isCalendarTypeEvent(input)) {
			if (fieldIsCalendarStartTime(input, pivotField)) {
				return ROLE_CALENDAR_START_TIME;
			}
			else if (fieldIsCalendarEndTime(input, pivotField)) {
				return ROLE_CALENDAR_END_TIME;
			}
			else if (fieldIsCalendarTitle(input, pivotField)) {
				return ROLE_CALENDAR_TITLE;
			}
			else if (fieldIsCalendarSubtitle(input, pivotField)) {
				return ROLE_CALENDAR_SUBTITLE;
			}
			else if (fieldIsColorCategory(input, pivotField)) {
				return ROLE_COLOR;
			}
		}

		// For XY charts the color role is checked before the marker role.
		if (fXYChart && area.equals("row")) {
			if (fieldIsColorCategory(input, pivotField))
			{
				return ROLE_COLOR;
			}
			else if (fieldIsMarkerCategory(input, pivotField))
			{
				return ROLE_MARKER;
			}
		}

		return null;
	}

	/**
	 * Returns the field's index among its own view's visible value fields, matched by unique id.
	 * Example: the second visible value field of a later view merges with the row at index 1 of
	 * the merged value area.
	 */
	private int matchByPosition(View input, IRow pivotField, String area) throws QueryException {
		if (fXYChart && area.equals("value")) {
			RowSet valueFields = input.getPivot().getNonHiddenValueAreaRows(fViewType);
			for (int i=0; i < valueFields.size(); i++) {
				if (valueFields.getRow(i).getUniqueId().equals(pivotField.getUniqueId())) {
					return i;
				}
			}
		}
		return -1;
	}


	/**
	 * Folds an incoming field's hide flag, timeline interval and drill list into the surviving
	 * row; the incoming row itself is not kept.
	 */
	private void mergePivotField(IRow existing, IRow input) throws QueryException {

		// visibility -- stays hidden only if both existing and input are hidden
		if (StringUtil.checkTrue(existing.getValue("hide"))) {
			existing.setValue("hide", input.getValue("hide"));
		}

		// For the first row field of a timeline, differing intervals are resolved by keeping the
		// one with the higher timeGranularity value, e.g. existing 2 and incoming 3 keep the
		// incoming interval.
		if (fTimelineChart && isFirstRowAreaField(existing)) {
			String intervalFunction = existing.getValue("interval_function");
			String intervalFunction2 = input.getValue("interval_function");
			if (!IntervalFunctionUtil.isSameIntervalFunction(intervalFunction, intervalFunction2) &&
				IntervalFunctionUtil.timeGranularity(intervalFunction2) >
				IntervalFunctionUtil.timeGranularity(intervalFunction))
			{
				existing.setValue("interval_function", intervalFunction2);
			}
		}

		// intersect drill lists
		try {
			// An empty drill list on the existing row is left empty; otherwise only entries shared
			// with the incoming row remain.
			DrillList existingDL = new DrillList(existing);
			if (!existingDL.isEmpty()) {
				DrillList inputDL = new DrillList(input);
				DrillList intersection = DrillList.intersection(existingDL, inputDL);
				intersection.copyTo(existing);
			}
		}
		catch (JSONException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Order is compared as the string "1", so it must be stored without padding or decimals.
	 */
	private boolean isFirstRowAreaField(IRow pivotField) throws QueryException {
		return pivotField.getValue("area").equals("row")
			&& pivotField.getValue("order").equals("1");
	}

	/**
	 * Renumbers orders from 1 to match the current list position.
	 */
	private void fixOrder(RowSet rowSet) throws QueryException {
		for (int i=0; i < rowSet.size(); i++) {
			IRow row = rowSet.getRow(i);
			row.setValue("order", String.valueOf(i+1));
		}
	}

	private void reOrderForMashup(RowSet areaRows) throws QueryException {
		areaRows.sort(new MashupPivotFieldOrderComparator());
		fixOrder(areaRows);
	}
	/**
	 * Sorts by order_in_mashup when positive, otherwise by the row's order.
	 */
	class MashupPivotFieldOrderComparator implements Comparator<IRow>{

		@Override
		public int compare(IRow thisRow, IRow otherRow) {
			try {
				int thisOrder= getOrder(thisRow);
				int otherOrder= getOrder(otherRow);
				// Subtraction is adequate because both values are small positions or overrides.
				return thisOrder - otherOrder;
			}
			catch (Exception e) {
				DataServer.logDebug("Mashup pivot fields order: " + e.getMessage() + ": this row " + thisRow
					+ " otherRow " + otherRow);
				// Unreadable orders are logged and the first row is treated as after the other.
				return 1;
			}
		}

		// a positive "order_in_mashup" overrides the field's own order
		private int getOrder(IRow row) throws QueryException {
			int order= row.getIntValue("order", 0);
			int override= row.getIntValue("order_in_mashup", 0);
			return override > 0 ? override : order;
		}

	}

	/**
	 * Rewrites base_field and the pivot field ids inside calculation expressions so they point at
	 * merged rows rather than input rows.
	 */
	private void fixReferencesInValueFields(RowSet rowSet, StringHashMap pivotFieldIdMap) throws DataServerException, JSONException {
		for (int i=0; i < rowSet.size(); i++) {
			IRow row = rowSet.getRow(i);
			String baseFieldId = row.getValue("base_field");
			if (baseFieldId != null) {
				row.setValue("base_field", pivotFieldIdMap.get(baseFieldId));
			}

			boolean calculated = row.getValue("type").equals("calculated");
			if (calculated) {
				// The expression is parsed from JSON, its ids substituted through the map, then
				// serialized back into the row.
				Expression expression = Expression.fromJSONString(row.getValue("calculation"));
				expression.substitutePivotFieldIds(pivotFieldIdMap);
				row.setValue("calculation", expression.toJSONString());
			}
		}
	}

	/**
	 * Validation errors are thrown only when fValidationDesired is set; warnings are appended only
	 * when fWarningDesired is set; a calendar type mismatch throws only when both are set.
	 */
	private void checkCompatible(IRow existing, IRow pivotField, String area)
		throws QueryException {
		if (fValidationDesired) {
			// The area is read from the existing row, while the warning checks below use the area
			// argument.
			if (existing.getValue("area").equals("value")) {
				// values are not allowed to be combined with count-distinct aggregates
				String aggregate= existing.getValue("aggregate");
				String aggregate2= pivotField.getValue("aggregate");
				// A count of distinct values cannot be combined across views, so either side
				// having it is an error; e.g. "sum" with "count distinct values" fails.
				if (aggregate.equals("count distinct values") ||
					aggregate2.equals("count distinct values"))
				{
					String label= existing.getValue("label");
					String label2= pivotField.getValue("label");
					throw new QueryException(MessageFormat.format(USER_ERROR_MERGE_COUNT_DISTINCT, label, label2), null);
				}

				// mutually exclusive aggregate types should not be paired up
				if (!aggregate.equals(aggregate2) &&
					(mutuallyExclusiveAggregate(aggregate) ||
					mutuallyExclusiveAggregate(aggregate2)))
				{
					throw new QueryException(MessageFormat.format(USER_ERROR_INCOMPATIBLE_AGGREGATE,
						aggregate, aggregate2), null);
				}

				// a calculated value field can't be combined with a value field that is not calculated
				boolean calculated = existing.getValue("type").equals("calculated");
				boolean calculated2 = pivotField.getValue("type").equals("calculated");
				if (calculated != calculated2) {
					String label = existing.getValue("label");
					throw new QueryException(MessageFormat.format(USER_ERROR_CALCULATED_WITH_NON_CALCULATED, label), null);
				}
			}
			else if (!fTimelineChart || !isFirstRowAreaField(existing)) {
				String intervalFunction = existing.getValue("interval_function");
				String intervalFunction2 = pivotField.getValue("interval_function");
				if ( !IntervalFunctionUtil.isSameIntervalFunction(intervalFunction, intervalFunction2) ) {
					String label = existing.getValue("label");
					throw new QueryException(MessageFormat.format(USER_ERROR_GROUPED_BY_DIFFERENT_INTERVALS, label), null);
				}
			}
		}

		String incompatibleTypesMessage= null;
		if (fWarningDesired && !area.equals("value")) {

			// warn if pivot field type does not match
			String type = ((Row) existing).getAttachedMetaData("type");
			String type2 = ((Row)pivotField).getAttachedMetaData("type");
			if (!type.equals(type2)) {

				// always allow int and decimal to mix
				boolean compatible = (type.equals("int") && type2.equals("decimal")) ||
					(type.equals("decimal") && type2.equals("int"));

				// warn if incompatible types merged when either is duration, datetime or numeric
				if (!compatible &&
					(type.equals("duration") || type.equals("datetime") || FieldDescriptor.isNumeric(type) ||
					type2.equals("duration") || type2.equals("datetime") || FieldDescriptor.isNumeric(type2))
					) {
					String label= existing.getValue("label");
					try {
						incompatibleTypesMessage= MessageFormat.format(USER_WARNING_INCOMPATIBLE_TYPES, label,
							FieldDescriptor.getTypeLabel(type),
							FieldDescriptor.getTypeLabel(type2));
						fWarningMessage += incompatibleTypesMessage;
					} catch (DataServerException e) {
						throw new QueryException(e);
					}
				}
			}
			if (fTimelineChart && isFirstRowAreaField(existing)) {

				// warn if the timeline date fields are grouped by different intervals
				String intervalFunction= existing.getValue("interval_function");
				String intervalFunction2= pivotField.getValue("interval_function");
				if (!IntervalFunctionUtil.isSameIntervalFunction(intervalFunction, intervalFunction2)) {
					String label= existing.getValue("label");
					fWarningMessage += MessageFormat.format(USER_WARNING_GROUPED_BY_DIFFERENT_INTERVALS, label);
				}
			}
		}

		// On calendar charts a type mismatch found above becomes an error.
		if (fValidationDesired && incompatibleTypesMessage != null && fCalendarChart) {
			throw new QueryException("Mashup cannot be created. "+incompatibleTypesMessage,null);
		}

		// For value fields, only a change between duration and non-duration result types is warned
		// about.
		if (fWarningDesired && area.equals("value")) {

			// warn if pivot field aggregate type does not match
			String type = ((Row)existing).getAttachedMetaData("type");
			String type2 = ((Row)pivotField).getAttachedMetaData("type");

			String aggregate = existing.getValue("aggregate");
			String aggregate2 = pivotField.getValue("aggregate");
			boolean calculated = existing.getValue("type").equals("calculated");
			boolean calculated2 = pivotField.getValue("type").equals("calculated");

			// don't worry about aggregate type of a calculated field
			if (!calculated && !calculated2) {
				// for count and average, the aggregate type can differ from the field type
				type= getAggregateType(type, aggregate, fAllDataPoints);
				type2= getAggregateType(type2, aggregate2, fAllDataPoints);

				if (!type.equals(type2) &&
					(type.equals("duration") || type2.equals("duration"))) {
					String label= existing.getValue("label");
					fWarningMessage += MessageFormat.format(USER_WARNING_DURATION_WITH_NON_DURATION, label);
				}
			}
		}
	}

	/**
	 * Orders two fields by their views' positions in the input list and, within one view, by their
	 * position in that view's aggregate rows; throws when a view or field cannot be found.
	 */
	private boolean appearsBefore(IRow field1, IRow field2) throws QueryException {
		String view1Id = field1.getValue("view");
		String view2Id = field2.getValue("view");
		int view1Index = -1, view2Index = -1;
		for (int i = 0; i < fInputViews.size(); i++) {
			String id = fInputViews.get(i).getViewRow().getUniqueId();
			if (id.equals(view1Id)) view1Index = i;
			if (id.equals(view2Id)) view2Index = i;
		}
		if (view1Index == -1) throw new QueryException("Mashup pivot input view not found: " + view1Id);
		if (view2Index == -1) throw new QueryException("Mashup pivot input view not found: " + view2Id);
		if (view1Index < view2Index) return true;
		if (view1Index > view2Index) return false;
		RowSet pivotFields = fInputViews.get(view1Index).getPivot().getAggregateRows(fViewType);
		for (IRow pivotField: pivotFields) {
			if (pivotField.getUniqueId().equals(field1.getUniqueId())) return true;
			if (pivotField.getUniqueId().equals(field2.getUniqueId())) return false;
		}
		throw new QueryException("Mashup pivot field not found: " + field1.getUniqueId());
	}

	/**
	 * Redirects every map entry whose target is fromId, so ids merged into a field earlier follow
	 * it to its new row.
	 */
	private void updatePivotIdMap(String fromId, String toId) {
		for (String id: fPivotFieldIdMap.keySet()) {
			if (fPivotFieldIdMap.get(id).equals(fromId)) {
				fPivotFieldIdMap.put(id, toId);
			}
		}
	}

	/**
	 * With allDataPoints the raw type is kept; otherwise counts yield int and an int field's
	 * average or median yields decimal, e.g. ("int","average") gives "decimal".
	 */
	private String getAggregateType(String type, String aggregate, boolean allDataPoints) {
		if (allDataPoints) {
			return type;
		}
		else {
			if (QueryDefinition.isCount(aggregate)) {
				return "int";
			}
			else if (type.equals("int") && (
					aggregate.equals("average") ||
					aggregate.equals("median"))){
				return "decimal";
			}
			else {
				return type;
			}
		}
	}

	/**
	 * Aggregates in this list may only be merged with the same aggregate.
	 */
	private boolean mutuallyExclusiveAggregate(String aggregate) {
		return aggregate.equals("max") ||
			aggregate.equals("min") ||
			aggregate.equals("average") ||
			aggregate.equals("max age") ||
			aggregate.equals("min age") ||
			aggregate.equals("average age") ||
			aggregate.equals("sum of age") ||
			aggregate.equals("median") ||
			aggregate.equals("percentile");
	}

	/**
	 * Chart setting helpers read the input view's own chart configuration, not the mashup's.
	 */
	private boolean isMapTypePoints(View input) throws QueryException {
		return input.getChartMap().getValue("type").equals("points");
	}
	private boolean isCalendarTypeEvent(View input) throws QueryException {
		return input.getChartCalendar().getValue("type").equals("event");
	}

	private boolean isBubble(View input) throws QueryException {
		return StringUtil.checkTrue(input.getChart().getValue("bubble"));
	}

	private boolean isMapPie(View input) throws QueryException {
		return StringUtil.checkTrue(input.getChartMap().getValue("pie"));
	}

	private boolean isColorByCategory(View input) throws QueryException {
		return StringUtil.nullToBlank(input.getChartMap().getValue("color_by")).equals("category");
	}

	/**
	 * An explicit pivot field id takes precedence; otherwise name, interval function and variable
	 * must all match, with null variables treated as blank.
	 */
	private boolean fieldIsColorCategory(View input, IRow pivotField) throws QueryException {
		String colorFieldPivotField= input.getChart().getValue("color_field_pivot_field");
		if (colorFieldPivotField != null) {
			return colorFieldPivotField.equals(pivotField.getUniqueId());
		}
		else {
			String colorField= input.getChart().getValue("color_field");
			String colorFunction= input.getChart().getValue("color_field_interval_function");
			String colorVariable= input.getChart().getValue("color_field_variable");
			return pivotField.getValue("name").equals(colorField) &&
				IntervalFunctionUtil.isSameIntervalFunction(colorFunction, pivotField.getValue("interval_function")) &&
				isSameValue(colorVariable, pivotField.getValue("variable"));
		}
	}

	private boolean fieldIsMarkerCategory(View input, IRow pivotField) throws QueryException {
		String markerFieldPivotField= input.getChart().getValue("marker_field_pivot_field");
		if (markerFieldPivotField != null) {
			return markerFieldPivotField.equals(pivotField.getUniqueId());
		}
		else {
			String markerField= input.getChart().getValue("marker_field");
			String markerFunction= input.getChart().getValue("marker_field_interval_function");
			String markerVariable= input.getChart().getValue("marker_field_variable");
			return pivotField.getValue("name").equals(markerField) &&
				IntervalFunctionUtil.isSameIntervalFunction(markerFunction, pivotField.getValue("interval_function")) &&
				isSameValue(markerVariable, pivotField.getValue("variable"));
		}
	}

	/**
	 * Calendar roles match only by explicit pivot field id; an unset id never matches.
	 */
	private boolean fieldIsCalendarStartTime(View input, IRow pivotField)
		throws QueryException {

		String startTimePivotField =
			input.getChartCalendar().getValue(
			"start_time_pivot_field");

		if (startTimePivotField == null) {
			return false;
		}
		else {
			return startTimePivotField.equals(pivotField.getUniqueId());
		}
	}

	private boolean fieldIsCalendarEndTime(View input, IRow pivotField)
		throws QueryException {

		String endTimePivotField =
			input.getChartCalendar().getValue(
			"end_time_pivot_field");

		if (endTimePivotField == null) {
			return false;
		}
		else {
			return endTimePivotField.equals(pivotField.getUniqueId());
		}
	}

	private boolean fieldIsCalendarTitle(View input, IRow pivotField)
		throws QueryException {

		String titlePivotField =
			input.getChartCalendar().getValue(
			"title_pivot_field");

		if (titlePivotField == null) {
			return false;
		}
		else {
			return titlePivotField.equals(pivotField.getUniqueId());
		}
	}

	private boolean fieldIsCalendarSubtitle(View input, IRow pivotField)
		throws QueryException {

		String subtitlePivotField =
			input.getChartCalendar().getValue(
			"subtitle_pivot_field");

		if (subtitlePivotField == null) {
			return false;
		}
		else {
			return subtitlePivotField.equals(pivotField.getUniqueId());
		}
	}

	/**
	 * Falls back to name and interval function only; unlike color and marker, the variable is not
	 * compared.
	 */
	private boolean fieldIsMapCategory(View input, IRow pivotField) throws QueryException {
		String categoryPivotField= input.getChartMap().getValue("category_field_pivot_field");
		if (categoryPivotField != null) {
			return categoryPivotField.equals(pivotField.getUniqueId());
		}
		else {
			String categoryField= input.getChartMap().getValue("category_field");
			String categoryFunction= input.getChartMap().getValue("category_field_interval_function");
			return pivotField.getValue("name").equals(categoryField) &&
				IntervalFunctionUtil.isSameIntervalFunction(categoryFunction, pivotField.getValue("interval_function"));
		}
	}

	/**
	 * Location fields match by field name only; an empty setting never matches.
	 */
	private boolean fieldIsLocation1(View input, IRow pivotField) throws QueryException {
		String location1Field = input.getChartMap().getValue("location1_field");
		if (StringUtil.empty(location1Field)) {
			return false;
		}
		else {
			return pivotField.getValue("name").equals(location1Field);
		}
	}

	private boolean fieldIsLocation2(View input, IRow pivotField) throws QueryException {
		String location2Field = input.getChartMap().getValue("location2_field");
		if (StringUtil.empty(location2Field)) {
			return false;
		}
		else {
			return pivotField.getValue("name").equals(location2Field);
		}
	}


	/**
	 * Treats null and blank as equal.
	 */
	private boolean isSameValue(String value, String value2) {
		return StringUtil.nullToBlank(value).equals(StringUtil.nullToBlank(value2));
	}

	/**
	 * Returns null when every row is hidden or the set is empty, which makes the caller add the
	 * field as a new row.
	 */
	private IRow findFirstNonHidden(RowSet areaRowSet) throws QueryException {
		for (IRow row: areaRowSet) {
			if (!StringUtil.checkTrue(row.getValue("hide"))) {
				return row;
			}
		}
		return null;
	}

}
