package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scorecard mashup view. Its content lives in as_scorecard_item rows whose view field holds this
 * view's unique id. It has no table of its own.
 */
public class ScorecardView extends AbstractMashupView {

	private static final String OPERATION_NOT_SUPPORTED_FOR_SCORECARD_VIEW = "Error: the requested operation is not available for a scorecard view";
	/**
	 * Cached item rows for this view. Null means not yet read; getItems fills it and
	 * copyChildItemRecords clears it.
	 */
	private RowSet fItems;
	
	public ScorecardView(IRow viewRow) throws QueryException {
		super(viewRow);
	}

	@Override
	public TableDescriptor getViewTableDescriptor() throws DataServerException {
		// A scorecard has no table descriptor. Callers such as getScorecardSparklineTrendTask
		// catch the failure and treat it as no table.
		throw new QueryException(OPERATION_NOT_SUPPORTED_FOR_SCORECARD_VIEW);
	}

	@Override
	public JSONArray tableFieldsMetaData() throws DataServerException, JSONException {
		return new JSONArray();
	}

	/**
	 * Adds a trend indicator to this scorecard for the given explore job and trend task id,
	 * using ScorecardTrend to generate the items. Throws an exception if the scorecard already
	 * has a trend.
	 * 
	 * @param job
	 * @param taskId
	 * @throws DataServerException
	 * @throws JSONException
	 */
	public void addTrend(IRow job, String taskId)
		throws DataServerException, JSONException
	{
		// Only one trend per scorecard. The check runs before ScorecardTrend generates anything.
		if (hasTrend()) {
			throw new QueryException("This scorecard already has a trend indicator", null);
		}
		ScorecardTrend scorecardTrend = new ScorecardTrend(this, job, taskId);
		scorecardTrend.generate();
	}

	/**
	 * Returns true if this scorecard includes a trend secondary icon or sparkline
	 * @return
	 * @throws QueryException
	 */
	public boolean hasTrend() throws QueryException {
		// Items must have a non-null type, since the type is compared directly.
		for (IRow item : getItems()) {
			String type = item.getValue("type");
			// A sparkline or up_down item always counts as a trend. A secondary indicator counts
			// only if its calculation uses percent change.
			if (type.equals("sparkline") || type.equals("up_down")) {
				return true;
			}
			else if (type.equals("secondary_indicator")) {
				String calculation = item.getValue("calculation");
				if (hasChangeFunction(calculation)) return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the input text contains a reference to the percent change function
	 * @param calculation
	 * @return
	 */
	private boolean hasChangeFunction(String calculation) {
		// Null or blank calculations are never parsed.
		if (StringUtil.empty(calculation)) return false;
		StringSet variables = new TextTemplate().parse(calculation);
		for (String variable : variables) {
			ScorecardVariable v = new ScorecardVariable(variable);
			// Only three-part variables carry a function, in the form view:function:coordinates,
			// e.g. ${1:percent_change_from_previous_value:Sales}.
			if (v.isThreePartVariable() && v.getFunction().equals("percent_change_from_previous_value")) return true;
		}
		return false;
	}
	
	/**
	 * Adjusts labels, secondary indicator labels, sparkline value field labels, and value field references in
	 * the calculation field when an associated field's label has changed.
	 * @param inputViewRow
	 * @param oldLabel
	 * @param newLabel
	 * @throws QueryException
	 */
	public void adjustValueFieldReferences(IRow inputViewRow, String oldLabel, String newLabel) throws QueryException {
		// Throws if the input view is not one of this scorecard's inputs, before any item is
		// touched.
		String inputViewNumber = getInputViewNumber(inputViewRow); 
		for (IRow item : getItems()) {
			adjustValueFieldReferences(item, "label", inputViewNumber, oldLabel, newLabel, inputViewRow);
			adjustValueFieldReferences(item, "secondary_indicator_label", inputViewNumber, oldLabel, newLabel, inputViewRow);
			adjustValueFieldReferences(item, "calculation", inputViewNumber, oldLabel, newLabel, inputViewRow);
			if (item.getValue("type").equals("sparkline")) {		
				// The sparkline stores its input view number as a string, so it is compared with
				// the string from getInputViewNumber.
				if (inputViewNumber.equals(item.getValue("sparkline_input_view_number")) && item.getValue("sparkline_value_field").equals(oldLabel)) {					
					item.setValue("sparkline_value_field", newLabel);
					item.update();					
				}
			}
		}
	}

	/**
	 * Replaces references to the old value field label with references to the new label in the given
	 * item's field.
	 * @param item
	 * @param itemField
	 * @param inputViewNumber
	 * @param oldLabel
	 * @param newLabel
	 * @param inputViewRow 
	 * @throws QueryException 
	 */
	private void adjustValueFieldReferences(IRow item, String itemField, String inputViewNumber, String oldLabel,
			String newLabel, IRow inputViewRow) throws QueryException {
		String text = item.getValue(itemField);
		if (StringUtil.empty(text)) return;
		StringSet variables = new TextTemplate().parse(text);
		boolean adjusted = false;
		for (String variable : variables) {
			ScorecardVariable v = new ScorecardVariable(variable);
			// inputViewNumber always comes from getInputViewNumber, so it is a decimal index and
			// parseInt cannot fail on it.
			if (v.isThreePartVariable() &&
					v.getViewIndex() == Integer.parseInt(inputViewNumber)) {
				String coordinates = v.getDataItemCoordinates();
				// A plain reference whose coordinates equal the old label is rewritten directly.
				// For example, with oldLabel Revenue and newLabel Income,
				// ${0:percent_change_from_previous_value:Revenue} becomes
				// ${0:percent_change_from_previous_value:Income}.
				if (coordinates.equals(oldLabel)) {
					String adjustedVariable = inputViewNumber + ":" + v.getFunction() + ":" + newLabel;					
					// String.replace rewrites every occurrence of this variable in the text. The
					// parsed set holds each distinct variable once.
					text = text.replace("${" + variable + "}", "${" + adjustedVariable + "}");
					adjusted = true;
				}
				else if (itemField.equals("calculation") && v.getFunction().equals("pivot_cell") &&
				    coordinatesHasValueField(inputViewRow, coordinates, oldLabel)) {
					String adjustedVariable = inputViewNumber + ":" + v.getFunction() + ":" + coordinatesReplace(inputViewRow, coordinates, oldLabel, newLabel);					
					text = text.replace("${" + variable + "}", "${" + adjustedVariable + "}");
					adjusted = true;
				}
			}
		}
		// The row is written only when at least one reference changed.
		if (adjusted) {
			item.setValue(itemField, text);
			item.update();					
		}
	}

	/**
	 * Return true if the coordinates include the label (that is, if it's in the values row or column area)
	 * @param inputViewRow
	 * @param coordinates
	 * @param oldLabel
	 * @return
	 * @throws NumberFormatException
	 * @throws QueryException
	 */
	private boolean coordinatesHasValueField(IRow inputViewRow,
			String coordinates, String oldLabel) throws NumberFormatException,
			QueryException {
		// Get position of value field
		try {
			// Coordinates that are not JSON, lack the values array, or are too short to reach
			// index i all end in a JSONException. That yields false.
			JSONObject obj = new JSONObject(coordinates);
			View inputView = new ViewFactory().getView(inputViewRow);		
			Pivot pivot = inputView.getPivot();
			pivot.getAggregateRows();
			// The values field order is 1-based. Order "2" reads index 1 of row_values or
			// column_values, depending on which area holds the values field.
			int i = Integer.valueOf(pivot.getValuesField().getValue("order")) - 1;
			String label = obj.getJSONArray(pivot.isValuesFieldInRowArea() ? "row_values" : "column_values").getString(i);
			return label.equals(oldLabel);
		} catch (JSONException e) {
			return false; // not pivot cell
		}		
	}

	/**
	 * Replace value of the value field in the row/col values with new label
	 * @param inputViewRow
	 * @param coordinates
	 * @param oldLabel
	 * @param newLabel
	 * @return
	 * @throws QueryException
	 */
	private String coordinatesReplace(IRow inputViewRow, String coordinates,
			String oldLabel, String newLabel) throws QueryException {
		// Replace label
		try {
			// Called only after coordinatesHasValueField returned true for the same coordinates,
			// so parsing is expected to succeed.
			JSONObject obj = new JSONObject(coordinates);
			View inputView = new ViewFactory().getView(inputViewRow);		
			Pivot pivot = inputView.getPivot();
			pivot.getAggregateRows();
			int i = Integer.valueOf(pivot.getValuesField().getValue("order")) - 1;
			JSONArray values = obj.getJSONArray(pivot.isValuesFieldInRowArea() ? "row_values" : "column_values");
			// JSONArray.put with an index overwrites the entry at that index, leaving the other
			// coordinates unchanged.
			values.put(i, newLabel);
			return obj.toString();
		} catch (JSONException e) {
			throw new QueryException(e); 
		}		
	}

	/**
	 * Adjust labels, secondary indicator labels, sparkline value field labels, and 
	 * calculation value field references that no longer match a non-hidden value
	 * area field of the input view, replacing them with the first value field label.
	 * @param inputViewRow
	 * @param inputViewPivot
	 * @throws QueryException 
	 */
	public void adjustValueFieldReferences(IRow inputViewRow, Pivot inputViewPivot) throws QueryException {
		String inputViewNumber = getInputViewNumber(inputViewRow); 
		RowSet valueFields = inputViewPivot.getNonHiddenValueAreaRows();
	    // With no visible value field there is nothing to fall back to, so items stay unchanged.
	    if (valueFields.size() == 0) return;		
	    
		for (IRow item : getItems()) {
			adjustValueFieldReferences(item, "label", inputViewNumber, valueFields);
			adjustValueFieldReferences(item, "secondary_indicator_label", inputViewNumber, valueFields);
			adjustValueFieldReferences(item, "calculation", inputViewNumber, valueFields);
			if (item.getValue("type").equals("sparkline")) {		
				if (inputViewNumber.equals(item.getValue("sparkline_input_view_number")) && 
					  valueFieldLabelNotValid(item.getValue("sparkline_value_field"), valueFields)) {
					// An invalid sparkline field falls back to the first non-hidden value field.
					item.setValue("sparkline_value_field", valueFields.getRow(0).getValue("label"));
					item.update();					
				}
			}
		}
	}

	/**
	 * Replaces invalid references to the old value field label with references to the first
	 * value field label in the given item's field.
	 */
	private void adjustValueFieldReferences(IRow item, String itemField, String inputViewNumber,
			RowSet valueFields) throws QueryException {
		String text = item.getValue(itemField);
		if (StringUtil.empty(text)) return;
		StringSet variables = new TextTemplate().parse(text);
		boolean adjusted = false;
		for (String variable : variables) {
			ScorecardVariable v = new ScorecardVariable(variable);
			if (v.isThreePartVariable() &&
					v.getViewIndex() == Integer.parseInt(inputViewNumber) &&
					(! itemField.equals("calculation") || ! v.getFunction().equals("pivot_cell")) &&
					valueFieldLabelNotValid(v.getDataItemCoordinates(), valueFields)) {
				String adjustedVariable = inputViewNumber + ":" + v.getFunction() + ":" + valueFields.getRow(0).getValue("label");
				text = text.replace("${" + variable + "}", "${" + adjustedVariable + "}");
				adjusted = true;
			}
		}
		if (adjusted) {
			item.setValue(itemField, text);
			item.update();					
		}
	}

	/**
	 * Returns true if the given field label does not match the label for any value field in the valueFields row set
	 * @param label
	 * @param valueFields
	 * @return
	 * @throws QueryException
	 */
	private boolean valueFieldLabelNotValid(String label, RowSet valueFields) throws QueryException {
		// findRow returns null when no value field carries this label.
		return valueFields.findRow("label",  label) == null;
	}

	@Override
	public IRow makeAUserViewCopy(String newName, String newLabel, boolean addToFavorites,
			boolean checkCanCopy, boolean drillView) throws DataServerException {
		// Items are read from the source view first. copyChildItemRecords then re-points these
		// same row objects to the new view and inserts them.
		RowSet items = getItems();
		IRow newView = super.makeAUserViewCopy(newName, newLabel, addToFavorites, checkCanCopy, drillView);
		StringHashMap map = copyChildItemRecords(items, newView);
		// Coloring rules can only be remapped once the new item ids exist.
		fixColoringRules(newView, map);
		return newView;
	}
	
	@Override
	public IRow makeAPublishedCopy(String newName, String newLabel, String requireLogin, boolean overwrite,
			String publishedViewId, String subtitle, ViewPublishingOptions publishingOptions) throws DataServerException
	{
		RowSet items = getItems();
		IRow newView = super.makeAPublishedCopy(newName, newLabel, requireLogin, overwrite, publishedViewId, subtitle,
				publishingOptions);
		StringHashMap map = copyChildItemRecords(items, newView);
		fixColoringRules(newView, map);
		return newView;
	}

	
	/**
	 * Coloring rules of the new view still name the source view's item ids. Each one is switched
	 * to the matching copied item id. Rules without a scorecard_item are skipped.
	 */
	private void fixColoringRules(IRow newView, StringHashMap itemIdMap) throws QueryException {
		ScorecardView scorecardView = new ScorecardView(newView);	
		RowSet rules = scorecardView.getColoring().getColoringRules();
		for (IRow rule : rules) {
			String itemId = rule.getValue("scorecard_item");
			if (itemId != null) {
				rule.setValue("scorecard_item", itemIdMap.get(itemId));
				rule.update();
			}
		}		
	}

	/**
	 * Copy all the item records for a scorecard view and
	 * insert the copies for the new view created as a result of a view copy action. Returns
	 * a hash-map of item ID's for the original, non-copied rows to their new ID values
	 * in the copied rows.
	 * @param items
	 * @param newView
	 * @return
	 * @throws QueryException
	 */
	private StringHashMap copyChildItemRecords(RowSet items, IRow newView) throws QueryException {
		StringHashMap map = new StringHashMap();
		for (IRow item : items) {
			// The old id must be read before insert, because inserting the same row object gives
			// it the new id read below.
			String oldId = item.getUniqueId();
			item.setValue("view", newView.getUniqueId());
			item.insert();
			map.put(oldId, item.getUniqueId());
		}		
		// The cached rows now belong to the new view, so the cache is dropped and the next
		// getItems re-reads this view.
		fItems = null;
		return map;
	}

	/**
	 * Get the items for the view in "position", then "order" order, read once and cached
	 * @return
	 * @throws QueryException
	 */
	public RowSet getItems() throws QueryException {
		// Items inserted later through addItem do not appear in an already cached set.
		if (fItems != null) {
			return fItems; // cached
		}
		Query query = new Query("as_scorecard_item");
		try {
			query.addCondition("view", fViewRow.getUniqueId());
			query.addOrderBy("position");
			query.addOrderBy("order");
			query.query();
			fItems = query.getRowSet();
		}
		finally {
			query.close();
		}
		return fItems;
	}

	/**
	 * Add the new item (an as_scorecard_item row) to this scorecard view. Sets the item's view field to
	 * the scorecard view and inserts the item into the as_scorecard_item table.
	 * @param item
	 * @throws QueryException
	 */
	public void addItem(IRow item) throws QueryException {
		item.setValue("view", getViewRow().getUniqueId());
		item.insert();
	}
	
	/**
	 * Return the zero-based number for the input view for the row that is passed as a param 
	 * @param inputViewRow
	 * @return
	 * @throws QueryException
	 */
	private String getInputViewNumber(IRow inputViewRow) throws QueryException {
		// Get view number
		String inputViewId = inputViewRow.getUniqueId(); 
		// The position in getInputViews is the view number used in item variables. For example,
		// the third input view is "2".
		ArrayList<View> viewList = getInputViews();
		for (int i=0; i < viewList.size(); i++) {
			View input = viewList.get(i);
			if (input.getViewRow().getUniqueId().equals(inputViewId)) return String.valueOf(i);
		}		
		throw new QueryException("Input view not found in scorecard. Id=" + inputViewId); 
	}
	
	public IRow getMainIndicatorItem() throws QueryException {
		return getItemByType("main_indicator");
	}
	
	/**
	 * Returns the first match in position, then order sequence, or null when none exists.
	 */
	public IRow getItemByType(String itemType) throws QueryException {
		for (IRow item : getItems()) {
			if (item.getValue("type").equals(itemType)) {
				return item;
			}			
		}
		return null;
	}
	
	/**
	 * Return the input view referenced by the sparkline item of this scorecard view, else throw an exception
	 * @return
	 * @throws QueryException
	 */
	public View getSparklineInputView() throws QueryException {
		IRow item = getItemByType("sparkline");
		if (item == null) {
			throw new QueryException("Sparkline view not found in scorecard"); 
		}
		String num = item.getValue("sparkline_input_view_number");
		// A blank or non-numeric view number throws NumberFormatException. A number past the input
		// list throws an index error.
		return getInputViews().get(Integer.parseInt(num));
	}

	/**
	 * Generates a new, as yet unsaved item row of the requested type. If the row is title or subtitle
	 * type, set the label, position, and order fields appropriately. Adds the item row to this scorecard view.
	 * @param type
	 * @return the new item row 
	 * @throws DataServerException 
	 */
	public IRow generateNewItem(String type) throws DataServerException {
		Row item = new Row(DataServer.getSystemTableDescriptor("as_scorecard_item"));
		item.setValue("type", type);
		if (type.equals("title") || type.equals("subtitle")) {
			item.setValue("label", ""); // Avoid null value for label, use a blank string instead
			item.setValue("position", "above");
			// The title gets order 1 and the subtitle order 2, so the title comes first among
			// "above" items.
			item.setValue("order", type.equals("title") ? "1" : "2");
		}
		// addItem inserts the row, so the returned item is already stored.
		addItem(item);
		return item;
	}

	/**
	 * Return the AS trend table task associated with the sparkline view in a scorecard,
	 * null if there's no sparkline view for this scorecard OR if there's a sparkline view
	 * but no trend table has been defined.
	 * @return
	 * @throws DataServerException
	 */
	public IRow getScorecardSparklineTrendTask() throws DataServerException {
		IRow item = getItemByType("sparkline");
		if (item == null) return null; // no sparkline view in this scorecard
		// A missing view number falls back to -1, which means no trend task.
		int inputViewNumber = item.getIntValue("sparkline_input_view_number", -1);
		if (inputViewNumber == -1) return null;
		
		// Get sparkline input view
		ArrayList<View> inputs = getInputViews();
		// A stale index past the current input list yields null rather than an error.
		if (inputViewNumber >= inputs.size()) {
			return null;
		}
		View input = inputs.get(inputViewNumber);

		// Get actual table for sparkline input view, if it's an explore view
		TableDescriptor td = null;
		// An input whose table descriptor cannot be obtained, such as one that throws like this
		// class, has no trend task.
		try {
			td = input.getViewTableDescriptor();
		}
		catch (DataServerException e) {
			return null;
		}		
		// Trend tasks are looked up only for tables from explore data sources.
		if (td == null || td.getDataSourceDescriptor() == null || ! td.getDataSourceDescriptor().isExplore()) {
			return null;
		}
		String tableName = td.getName();
		
		// Find trend task associated with the actual table for the sparkline view
		Query query = new Query("as_view_track_trend_task");
		try {
			query.addCondition("actual_table_name", tableName);
			query.query();
			// Only the first task for the table is returned.
			if (! query.next()) {
				return null;
			}
			return query.getRow();
		}
		finally {
			query.close();
		}
	}



}
