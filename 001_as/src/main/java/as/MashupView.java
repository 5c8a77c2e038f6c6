package as;

import ds.ChoiceDescriptor;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mashup view combines multiple input views.
 */
public class MashupView extends AbstractMashupView {

	private static final String OPERATION_NOT_SUPPORTED_FOR_MASHUP_VIEW = "Error: the requested operation is not available for a mashup view";

	/**
	 * Construct a mashup view from a row.
	 * 
	 * @param viewRow
	 *            The as_view row of the mashup view.
	 */
	public MashupView(IRow viewRow) throws QueryException {
		super(viewRow);
	}

	@Override
	public TableDescriptor getViewTableDescriptor() throws DataServerException {
		// Always throws. A mashup view offers no table descriptor, so callers must handle the
		// QueryException.
		throw new QueryException(OPERATION_NOT_SUPPORTED_FOR_MASHUP_VIEW);
	}

	@Override
	public JSONArray tableFieldsMetaData() throws DataServerException, JSONException {
		JSONArray tableMetaData = new JSONArray();

		String type = getViewType();
		// Any other type (pivot or chart) builds its metadata from the pivot aggregate rows for
		// that type.
		if (type.equals("list")) {
			listViewTableFieldsMetaData(tableMetaData);
		} else {
			pivotViewTableFieldsMetaData(tableMetaData, type);
		}
		return tableMetaData;
	}

	public void copyDefaultsFromInputsWhenCreating() throws QueryException {
		// Called before fInputViews is read below. The returned list itself is not used.
		getInputViews();
		if (fInputViews.size() == 0) {
			throw new QueryException("Can't copy defaults for a MashupView because there are no input views defined");
		}

		// Copy the default sort from the first input.
		View firstInputView = fInputViews.get(0);
		// Only the first input's sort is copied. If that input has no sort, the mashup's own sort
		// is left as it is.
		IRow pivotSort = firstInputView.getPivotSort();
		if (pivotSort != null) {
			copyPivotSort(pivotSort);
		}

		// Each of the seven chart rows gets the first input's values and is saved right away.
		if (getViewType().equals("chart")) {
			IRow chart = getChart();
			IRow firstViewChart = firstInputView.getChart();
			copyRowValues(chart, firstViewChart);
			chart.update();

			IRow timeline = getChartTimeline();
			IRow firstViewTimeline = firstInputView.getChartTimeline();
			copyRowValues(timeline, firstViewTimeline);
			timeline.update();

			IRow category = getChartCategory();
			IRow firstViewCategory = firstInputView.getChartCategory();
			copyRowValues(category, firstViewCategory);
			category.update();

			IRow xy = getChartXY();
			IRow firstViewXY = firstInputView.getChartXY();
			copyRowValues(xy, firstViewXY);
			xy.update();

			IRow map = getChartMap();
			IRow firstViewMap = firstInputView.getChartMap();
			copyRowValues(map, firstViewMap);
			map.update();

			IRow pareto = getChartPareto();
			IRow firstViewPareto = firstInputView.getChartPareto();
			copyRowValues(pareto, firstViewPareto);
			pareto.update();

			IRow calendar = getChartCalendar();
			IRow firstViewCalendar = firstInputView.getChartCalendar();
			copyRowValues(calendar, firstViewCalendar);
			calendar.update();

			// Read after the copy above, so this is the first input's chart type.
			String chartType = chart.getValue("type");
			if (chartType.equals("timeline")) {
				// If combo_line_label is not set, copy the label of the first non hidden value
				// of the first input view that has a single dimension.
				String comboLineLabel = timeline.getValue("combo_line_label");
				// Only when the copied timeline row left combo_line_label unset.
				if (comboLineLabel == null) {
					// The first input with a single dimension wins. If no input qualifies, the
					// label stays unset and nothing more is saved.
					for (View input : fInputViews) {
						if (singleDimension(input)) {
							comboLineLabel = input.getPivot().getFirstNonHiddenValueAreaField().getValue("label");
							break;
						}
					}
					if (comboLineLabel != null) {
						// A second save is needed because the timeline row was already updated
						// above.
						timeline.setValue("combo_line_label", comboLineLabel);
						timeline.update();
					}
				}
			}
		}
	}

	/**
	 * Replace the pivot field ids referenced by the own aggregate rows of a mashup pivot, both in
	 * the base field and inside the calculation.
	 * 
	 * @param pivotFieldIdMap
	 *            Maps the old pivot field ids to the new ones.
	 * @throws QueryException
	 *             If the calculation cannot be read or the rows cannot be updated.
	 */
	@Override
	public void fixPivotFieldIdsAfterCopy(StringHashMap pivotFieldIdMap) throws QueryException {
		Pivot pivot = getPivot();
		// Only a mashup pivot has own aggregate rows to rewrite. For any other pivot this method
		// does nothing.
		if (pivot instanceof MashupPivot) {
			RowSet rowsToFix = ((MashupPivot) pivot).getOwnAggregateRows(null);
			for (IRow field : rowsToFix) {
				boolean needToUpdate = false;

				String baseFieldId = field.getValue("base_field");
				if (baseFieldId != null) {
					// Every base field that is present is rewritten through the map, so the map
					// must cover each old id in use.
					field.setValue("base_field", pivotFieldIdMap.get(baseFieldId));
					needToUpdate = true;
				}

				String calculation = field.getValue("calculation");
				if (calculation != null) {
					try {
						Expression expression = Expression.fromJSONString(calculation);
						expression.substitutePivotFieldIds(pivotFieldIdMap);
						calculation = expression.toJSONString();
					} catch (Exception e) {
						// A QueryException is rethrown as is, and anything else is wrapped, so
						// callers only ever see QueryException.
						if (e instanceof QueryException) {
							throw (QueryException) e;
						}
						throw new QueryException(e);
					}
					field.setValue("calculation", calculation);
					needToUpdate = true;
				}

				// A row is saved only when its base field or calculation was rewritten.
				if (needToUpdate) {
					field.update();
				}
			}
		}
	}

	/**
	 * Replace the list field ids referenced by the calculations of the view fields.
	 * 
	 * @param listFieldIdMap
	 *            Maps the old list field ids to the new ones.
	 * @throws QueryException
	 *             If the calculation cannot be read or the rows cannot be updated.
	 */
	@Override
	public void fixListFieldIdsAfterCopy(StringHashMap listFieldIdMap) throws QueryException {
		RowSet rowsToFix = getViewFields();
		for (IRow field : rowsToFix) {
			String calculation = field.getValue("calculation");
			String fieldName = field.getValue("name");
			// Fields whose name StringUtil.fieldNameVariables accepts are skipped even when they
			// carry a calculation.
			if (calculation != null && !StringUtil.fieldNameVariables(fieldName)) {
				try {
					Expression expression = Expression.fromJSONString(calculation);
					expression.substituteListFieldIds(listFieldIdMap);
					calculation = expression.toJSONString();
					field.setValue("calculation", calculation);
					// Each row is saved inside the loop, so a failure on a later row leaves the
					// earlier rows already rewritten.
					field.update();
				} catch (Exception e) {
					if (e instanceof QueryException) {
						throw (QueryException) e;
					}
					throw new QueryException(e);
				}
			}
		}
	}

	/**
	 * Checks to see whether the pivot is a single dimension chart, that is one having a single
	 * non hidden value area field and no column area fields.
	 * 
	 * @param input
	 *            The view to be tested for a single dimension.
	 * @return Whether the chart is a single dimension.
	 * @throws QueryException
	 *             If there is a problem reading the metadata about the pivot.
	 */
	private boolean singleDimension(View input) throws QueryException {
		Pivot pivot = input.getPivot();
		// Single dimension means exactly one non hidden value field and zero column fields.
		if (pivot.getNonHiddenValueAreaSize() != 1) {
			return false;
		}
		if (pivot.getColumnAreaSize() != 0) {
			return false;
		}
		return true;
	}

	/**
	 * Copy the sort specification from pivotSort.
	 * 
	 * @param pivotSort
	 *            A row containing the sort we are going to copy.
	 */
	private void copyPivotSort(IRow pivotSort) throws QueryException {
		IRow row = getPivotSort();
		// When the mashup has no sort row yet, a new as_pivot_sort row tied to this view is built
		// here.
		if (row == null) {
			row = new Query("as_pivot_sort");
			row.setValue("view", getViewRow().getUniqueId());
		}

		row.setValue("view_type", pivotSort.getValue("view_type"));
		row.setValue("value_field", pivotSort.getValue("value_field"));
		row.setValue("sort_axis", pivotSort.getValue("sort_axis"));
		row.setValue("sort_direction", pivotSort.getValue("sort_direction"));
		row.setValue("location_labels", pivotSort.getValue("location_labels"));
		row.setValue("entire_column", pivotSort.getValue("entire_column"));

		// The row built above is a Query and gets inserted. A row of any other class is updated in
		// place.
		if (row instanceof Query) {
			row.insert();
		} else {
			row.update();
		}
	}

	/**
	 * Copies the values of all fields, except ds_ fields and references, from one row to another.
	 * 
	 * @param row
	 *            The row to which details are being written
	 * @param firstViewRow
	 *            The row of the first input view the values are read from
	 * @throws QueryException
	 *             If there is a recording problem
	 */
	private void copyRowValues(IRow row, IRow firstViewRow) throws QueryException {
		// Fields are taken from the source row's table. The target row is expected to have the
		// same fields.
		for (FieldDescriptor fd : firstViewRow.getTableDescriptor().getFieldList()) {
			String field = fd.getName();
			// ds_ fields and reference fields are skipped, so the target keeps its own values for
			// those.
			if (!field.startsWith("ds_") && !fd.getType().equals("reference")) {
				row.setValue(field, firstViewRow.getValue(field));
			}
		}
	}

	private void listViewTableFieldsMetaData(JSONArray tableMetaData) throws DataServerException, JSONException {
		MashupListQuery listQuery = new MashupListQuery(this);
		listQuery.prepare();

		ListColumnArray listColumnArray = listQuery.getListColumnArray();
		for (ListColumn listColumn : listColumnArray) {

			String fieldName = listColumn.getName();
			// The first column with a given name wins and later duplicates are dropped. The check
			// scans the whole array each time.
			if (metaDataContainsFieldName(tableMetaData, fieldName)) {
				// Ignore duplicate field names
				continue;
			}

			JSONObject metaData = new JSONObject();
			metaData.put("ds_id", listColumn.getTableFieldId());
			metaData.put("name", fieldName);
			String type = listColumn.getType();
			// Reference columns are reported as varchar.
			metaData.put("type", type.equals("reference") ? "varchar" : type);
			metaData.put("label", listColumn.getColumnLabel());
			if (listColumn.getType().equals("choice")) {
				JSONArray choices = new JSONArray();
				for (ChoiceDescriptor choice : listColumn.getChoiceList()) {
					JSONObject c = new JSONObject();
					c.put("name", choice.getName());
					c.put("label", choice.getLabel());
					choices.put(c);
				}
				metaData.put("choice_list", choices);
			}
			tableMetaData.put(metaData);
		}
	}

	private void pivotViewTableFieldsMetaData(JSONArray tableMetaData, String viewType) throws DataServerException,
			JSONException {

		RowSet pivotRows = getPivot().getAggregateRows(viewType);
		for (IRow row : pivotRows) {
			String fieldName = row.getValue("name");

			if (metaDataContainsFieldName(tableMetaData, fieldName)) {
				// Ignore duplicate field names
				continue;
			}

			JSONObject metaData = new JSONObject();
			// Pivot fields have no table field id. ds_id is left blank and the type is always
			// varchar.
			metaData.put("ds_id", "");
			metaData.put("name", fieldName);
			metaData.put("type", "varchar");
			metaData.put("label", row.getValue("label"));
			tableMetaData.put(metaData);
		}
	}

	private boolean metaDataContainsFieldName(JSONArray tableMetaData, String fieldName) throws JSONException {
		for (int i = 0; i < tableMetaData.length(); i++) {
			JSONObject metaData = tableMetaData.getJSONObject(i);
			if (metaData.getString("name").equals(fieldName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Function to filter the input views ONLY by a list of value field labels
	 * 
	 * <p>
	 * 
	 * This function is used to ensure that the mashup input views for a drill view are consistent
	 * with the source value field that is being drilled down
	 * 
	 * @param valueFieldLabel
	 *            is the list of value field labels for filtering
	 * @param viewType
	 *            Whether the list or pivot version of the pivot aggregates data, be should be
	 *            used.
	 */
	public void filterDrillViewInputViewsByValueFieldLabel(StringArray valueFieldLabel, String viewType)
			throws DataServerException, JSONException {
		// A null or empty label list leaves every input view in place.
		if ((valueFieldLabel == null) || valueFieldLabel.size() == 0) {
			return;
		}

		ArrayList<View> inputViews = getInputViews();

		ArrayList<View> inputViewsToRemove = new ArrayList<View>();

		// check each input view for the valueFieldLabel
		for (View input : inputViews) {

			// Get the pivot for this input view
			Pivot pivot = input.getPivot();

			// Get the pivot aggregate rows for this input view
			RowSet rows = pivot.getAggregateRows(viewType);

			boolean found = false;
			// Check each aggregate row
			for (IRow row : rows) {

				// Check the aggregate area is a value field
				if (row.getValue("area").equals("value") && (valueFieldLabel.containsIgnoreCase(row.getValue("label"))
						&& !row.getBooleanValue("hide"))) {
					found = true;
					break; // exit for loop if the value field label was found
				}
			}

			// Add the input view to a seperate list if requested label was not found
			if (!found) {
				inputViewsToRemove.add(input);
			}
		}

		// If all of the input views were to be removed, do nothing
		if (inputViewsToRemove.size() == inputViews.size()) {
			return;
		}

		// Remove the input view
		for (View inputViewToRemove : inputViewsToRemove) {
			// Removal waits until the scan is done, so the loop above never runs over a list that
			// is being changed.
			unregisterAndDeleteInputView(inputViewToRemove);
		}
	}
}
