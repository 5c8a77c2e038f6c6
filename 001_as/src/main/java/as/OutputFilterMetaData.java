package as;

import ds.Condition;
import ds.IConstants;
import ds.LogicalCondition;
import ds.PredicateCondition;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the meta data structure for a pivot query with the fields that are referenced in the output filter.
 * Adds any fields that are in the output filter and not already present
 *
 */
public class OutputFilterMetaData implements IAppConstants, IConstants {
	private View fView;
	private PivotQuery fPivotQuery;
	private PivotQueryTransform fTransform;
	private PivotQueryColumnArray fColumnArray;
	private int fAdditionalColumnHeadingRows;

	public OutputFilterMetaData(View view, PivotQuery pivotQuery, PivotQueryColumnArray columnArray, PivotQueryTransform transform) throws QueryException {
		fView = view;
		fPivotQuery = pivotQuery;
		fTransform = transform;
		fColumnArray = columnArray;
		// The heading row count is read once here; every value column's fullName later gets this
		// many leading labels, so the count must match the query these columns came from.
		fAdditionalColumnHeadingRows = fPivotQuery.numberOfAdditionalColumnHeadingRows();
	}

	/**
	 * Adds pivot columns to the meta data that are missing but required to support the output filter declaration
	 * @param outputFilterMetaData 
	 * @throws QueryException
	 * @throws JSONException
	 */
	public JSONArray mergeMetaData(JSONArray outputFilterMetaData) throws QueryException, JSONException {
		JSONArray metaData = getMetaData();
		return merge(outputFilterMetaData, metaData);
	}

	//merge metaData fields in turn into outputFilterMetaData based on their fullName
	private JSONArray merge(JSONArray outputFilterMetaData, JSONArray metaData) throws JSONException {
		// Entries from outputFilterMetaData always come first and win on a duplicate fullName. New
		// entries keep the list sorted only if the incoming array is already sorted by fullName.
		ArrayList<JSONObject> array = new ArrayList<JSONObject>();
		// outputFilterMetaData
		for (int i = 0; i < outputFilterMetaData.length(); i++) {
			array.add(outputFilterMetaData.getJSONObject(i));
		}
		// metaData
		for (int i = 0; i < metaData.length(); i++) {
			JSONObject newItem = metaData.getJSONObject(i);
			String fullName = newItem.getString("fullName");
			boolean found = false;
			for (int j = 0; j < array.size(); j++) {
				JSONObject existing = array.get(j);
				if (existing.getString("fullName").equals(fullName)) {
					found = true;
					break; // no need to insert
				}
				else if (!found && existing.getString("fullName").compareTo(fullName) > 0) {
					array.add(j, newItem); // insert
					found = true;
					break;
				}

			}
			if (!found) {
				array.add(newItem);
			}
		}
		// convert the ArrayList back to a JSONArray
		JSONArray result = new JSONArray();
		for (JSONObject item : array) {
			result.put(item);
		}
		return result;
	}

	/**
	 * @return metadata for the value, column, row and page fields of the report plus the fields used in the output filter that are not already included
	 * @throws JSONException
	 * @throws QueryException
	 */
	public JSONArray getMetaData() throws JSONException, QueryException {
		JSONArray metaData = new JSONArray();
		for (int index = 0; index < fColumnArray.size(); index++) {
			PivotColumn column = fColumnArray.get(index);
			// Value and column entries need a non-empty label, while row and page entries need a
			// data source function. Columns with a null area are skipped.
			if (column.getArea() != null && (column.getArea().equals("value") || column.getArea().equals("column")) && !StringUtil.empty(column.getColumnLabel())) {
				metaData.put(getValueMetaData(column, index));
			}
			if (column.getArea() != null && (column.getArea().equals("row") || column.getArea().equals("page")) && column.getDataSourceFunction() != null) {
				metaData.put(getCategoryMetaData(column));
			}
		}
		// Filter fields are added last so that report columns keep their real type; a field
		// already present by fullName is not replaced with the decimal default.
		Condition outputFilter = fView.getOutputFilter();
		addMissingFields(metaData, outputFilter);
		return metaData;
	}

	public void addAnimationField(JSONArray metaData, PivotColumn pageColumn) throws QueryException, JSONException {
		if (pageColumn.getDataSourceFunction() != null) {
			JSONObject fieldAttributes = getCategoryMetaData(pageColumn);
			// Marks the page field so that no value picker is offered for it.
			fieldAttributes.put("no_picker", true);
			metaData.put(fieldAttributes);
		}
	}

	/**
	 * Add fields found in the output filter that are missing in the meta data
	 *  (facts, non-numeric, and non-row and page fields (value and column fields))
	 * @param metaData
	 * @param condition (output filter)
	 * @throws JSONException 
	 */
	private void addMissingFields(JSONArray metaData, Condition condition) throws JSONException {
		// look at condition to see if field name needs to be added
		if (condition instanceof LogicalCondition) {
			for (Condition c : ((LogicalCondition) condition).getOperands()) {
				addMissingFields(metaData, c);
			}
		}
		// Fields known only from the filter are typed "decimal". The contains check runs before
		// each add, so a field referenced twice is added once. A null condition adds nothing.
		if (condition instanceof PredicateCondition) {
			PredicateCondition pc = (PredicateCondition) condition;
			String name = pc.getFieldName();
			if (!metaDataContains(metaData, name)) {
				JSONObject fieldAttributes = new JSONObject();
				String label = labelFromName(name);
				fieldAttributes.put("name", name);
				fieldAttributes.put("label", label);
				fieldAttributes.put("fullName", name);
				fieldAttributes.put("fullLabel", label);
				fieldAttributes.put("type", "decimal");
				metaData.put(fieldAttributes);
			}
			String otherName = pc.getOtherFieldName();
			if (otherName != null && !metaDataContains(metaData, otherName)) {
				JSONObject fieldAttributes = new JSONObject();
				String label = labelFromName(otherName);
				fieldAttributes.put("name", otherName);
				fieldAttributes.put("label", label);
				fieldAttributes.put("fullName", otherName);
				fieldAttributes.put("fullLabel", label);
				fieldAttributes.put("type", "decimal");
				metaData.put(fieldAttributes);
			}
		}
	}

	/**
	 * Derive the label from the name
	 * @param name (could be a csv)
	 */
	private String labelFromName(String name) {
		// The name may be a CSV of location labels, e.g. "North,Sales" gives the label "North
		// Sales".
		String[] parts = StringUtil.splitCSV(name);
		StringArray array = new StringArray(parts);
		return createLabel(array);
	}

	/**
	 * Determine if metadata contains a column with the specified fullName
	 * @param metaData
	 * @param fullName
	 * @throws JSONException
	 */
	private boolean metaDataContains(JSONArray metaData, String fullName) throws JSONException {
		for (int i = 0; i < metaData.length(); i++) {
			JSONObject fieldAttributes = metaData.getJSONObject(i);
			// getString throws JSONException if an entry has no fullName.
			if (fieldAttributes.getString("fullName").equals(fullName)) {
				return true; // field found
			}
		}
		return false;
	}

	private JSONObject getValueMetaData(PivotColumn column, int index) throws JSONException, QueryException {
		JSONObject fieldAttributes = new JSONObject();
		fieldAttributes.put("name", column.getColumnLabel());
		fieldAttributes.put("label", column.getColumnLabel());
		// full name, label, and type
		StringArray labels = new StringArray();
		// With two heading rows labelled "A" and "B" and column label "Revenue", fullName is the
		// CSV join of A, B, Revenue and fullLabel is "A B Revenue".
		for (int row = 0; row < fAdditionalColumnHeadingRows; row++) {
			labels.add(additionalColumnHeadingLabel(row, index));
		}
		labels.add(column.getColumnLabel());
		fieldAttributes.put("fullName", StringUtil.joinCSV(labels));
		fieldAttributes.put("fullLabel", createLabel(labels));
		fieldAttributes.put("type", column.getType());
		return fieldAttributes;
	}

	private String additionalColumnHeadingLabel(int row, int col) throws QueryException {
		// The transform's labels take precedence when a transform is present.
		if (fTransform != null) {
			return fTransform.additionalColumnHeadingLabel(row, col, false);
		}
		return fPivotQuery.additionalColumnHeadingLabel(row, col);
	}

	private JSONObject getCategoryMetaData(PivotColumn column) throws JSONException, QueryException {
		JSONObject fieldAttributes = new JSONObject();
		fieldAttributes.put("name", column.getColumnLabel());
		fieldAttributes.put("label", column.getColumnLabel());
		fieldAttributes.put("fullName", column.getColumnLabel());
		fieldAttributes.put("fullLabel", column.getColumnLabel());
		fieldAttributes.put("type", column.getType());
		return fieldAttributes;
	}

	private String createLabel(StringArray labels) {
		String label = "";
		for (String l : labels) {
			// A space is added only once the label is non-empty, so empty leading elements add no
			// leading space.
			label += (label.length() > 0 ? " " : "") + l;
		}
		return label;
	}
}
