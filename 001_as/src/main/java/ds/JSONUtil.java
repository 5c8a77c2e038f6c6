package ds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
This class contains functions to serialize and un-serialize JSON objects
and arrays.
*/

public class JSONUtil implements IConstants
	{
	public static final String DS_METADATA = "ds_metadata";

	/**
	Materializes the specified query containing record into a JSON structured array.
	<p>
	The query must contain a select list, and the select list items must refer to actual database fields.
	*/

	public static JSONArray queryToJSONArray(Query query, boolean escapeHTML) throws QueryException, JSONException
		{
		JSONArray jsonArray = new JSONArray();
		SelectList columns = query.getSelectList();
		String columnName, formatted, unformatted;
		boolean systemTable = query.getTableDescriptor().isSystemTable();

		while (query.next())
			{
			JSONObject json = new JSONObject();
			for (SelectListItem column : columns)
				{
				columnName = column.getColumnName();
				// On system tables, columns starting with "ds_" are dropped, and hidden columns
				// are dropped on every table. "ds_id" passes both tests.
				if ((!systemTable || !columnName.startsWith("ds_") || columnName.equals("ds_id")) &&
						(!column.isHidden() || column.getColumnName().equals("ds_id")))
					{
					// Output keys are aliases rather than column names, so two items sharing an
					// alias overwrite each other.
					formatted = (escapeHTML ? query.getFormattedHTMLValue(column.getAlias()) : query.getFormattedValue(column.getAlias()));
					json.put(column.getAlias(), formatted);

					// if the unformatted version is different add it to the output
					unformatted = StringUtil.nullToBlank(query.getValue(column.getAlias()));
					if (escapeHTML)
						{
						unformatted = StringUtil.escapeHTML(unformatted);
						}
					// The raw value is escaped the same way as the formatted one before the
					// comparison, so only a real formatting difference adds a key. For example,
					// formatted "1,234" against raw "1234" adds "amount_unformatted": "1234". A
					// null raw value compares as "".
					if (!unformatted.equals(formatted))
						{
						json.put(column.getAlias() + "_unformatted", unformatted);
						}
					}
				}
			jsonArray.put(json);
			}
		return (jsonArray);
		}

	/**
	Materializes the specified rowset containing record into a JSON structured array.
	*/

	public static JSONArray rowsetToJSONArray(RowSet rowset, boolean escapeHTML)
			throws QueryException, JSONException
		{
		return (rowsetToJSONArray(rowset, false, escapeHTML));
		}

	/**
	Materializes the specified rowset containing record into a JSON structured array.
	*/

	public static JSONArray rowsetToJSONArray(RowSet rowset, boolean excludeSystemFields,
			boolean escapeHTML) throws QueryException, JSONException
		{
		JSONArray jsonArray = new JSONArray();
		IRow row;
		FieldDescriptorArray fields = rowset.getTableDescriptor().getFieldList();
		String fieldName, formatted, unformatted;

		for (int i = 0; i < rowset.size(); i++)
			{
			row = rowset.getRow(i);
			JSONObject json = new JSONObject();
			for (FieldDescriptor field : fields)
				{
				fieldName = field.getName();
				if (!excludeSystemFields || !fieldName.startsWith("ds_") || fieldName.equals("ds_id"))
					{
					formatted = (escapeHTML ? row.getFormattedHTMLValue(fieldName) : row.getFormattedValue(fieldName));
					json.put(fieldName, formatted);

					// if the unformatted version is different add it to the output
					unformatted = StringUtil.nullToBlank(row.getValue(fieldName));
					if (escapeHTML)
						{
						unformatted = StringUtil.escapeHTML(unformatted);
						}
					if (!unformatted.equals(formatted))
						{
						json.put(fieldName+"_unformatted", unformatted);
						}
					// add field metadata if it exists
					if (row instanceof Row)
						{
						// we don't format the metadata in this case
						if (((Row)row).hasFieldMetaData(fieldName))
							{
							json.put(fieldName+"_ds_metadata", ((Row)row).getFieldAttachedMetaData(fieldName));
							}
						}
					}
				}
			// add json metadata if it exists
			if (row instanceof Row)
				{
				// we don't format the metadata in this case
				JSONObject metadata = ((Row)row).getAttachedMetaData();
				if (metadata != null)
					{
					// Stored under the key "ds_metadata", which replaces any field of the same
					// name put earlier.
					json.put(DS_METADATA, metadata);
					}
				}

			jsonArray.put(json);
			}
		return (jsonArray);
		}

	/**
	Converts a JSON array to a standard Java string array.
	*/

	public static String[] stringArray(JSONArray json) throws JSONException
		{
		String[] result = new String[json.length()];
		for(int i = 0; i < json.length(); i++)
			{
			result[i] = json.getString(i);
			}
		return(result);
		}

	/**
	Converts a JSON array to a standard Java array list.
	*/

	public static StringArray arrayList(JSONArray json) throws JSONException
		{
		StringArray result = new StringArray();
		for(int i = 0; i < json.length(); i++)
			{
			result.add(json.getString(i));
			}
		return(result);
		}

	/**
	Converts a Row or instance of the IRow interface to a JSON object.
	*/

	public static JSONObject rowToJSON(IRow row) throws QueryException, JSONException
		{
		return (rowToJSON(row, false));
		}

	/**
	 * Puts raw, unformatted values. JSONObject.put with a null value removes the key, so null
	 * fields are left out.
	 */
	public static JSONObject rowToJSON(IRow row, boolean excludeSystemFields) throws QueryException, JSONException
		{
		JSONObject json = new JSONObject();
		String[] fields = row.getFieldList();
		for (String field : fields)
			{
			if (!excludeSystemFields || !field.startsWith("ds_") || field.equals("ds_id"))
				{
				json.put(field, row.getValue(field));
				}
			}
		return (json);
		}

	/**
	Merges two JSONObjects to a single JSONObject.
	*/

	public static JSONObject merge(JSONObject first, JSONObject second) throws JSONException
		{
		JSONObject merger = new JSONObject();
		// getNames returns null for an empty object
		String[] firstNames = JSONObject.getNames(first);
		if (firstNames != null)
			{
			for(String key : firstNames)
				{
				merger.put(key, first.get(key));
				}
			}
		String[] secondNames = JSONObject.getNames(second);
		if (secondNames != null)
			{
			for(String key : secondNames)
				{
				merger.put(key, second.get(key));
				}
			}
		return(merger);
		}

	/**
	Convert a string set to a JSON array.
	*/

	public static JSONArray stringSetToJSONArray(StringSet set)
		{
		JSONArray list = new JSONArray();
		for (String item : set)
			{
			list.put(item);
			}
		return (list);
		}
	}
