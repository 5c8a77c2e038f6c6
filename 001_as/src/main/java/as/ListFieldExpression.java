package as;

import ds.DataServerException;
import ds.QueryException;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a calculated field expression which references a list field.
 */
public class ListFieldExpression extends Expression
{
	/**
	 * The ID of the list field.
	 */
	private String fListFieldId;
	
	/**
	 * True if the display value should be used. False if the actual value should be used.
	 */
	private boolean fGetDisplayValue;
	
	/**
	 * Error message to use if an id attribute is missing in the JSON.
	 */
	private static final String MESSAGE_ID_ATTRIBUTE_MISSING = "id attribute missing in list field expression";
	
	/**
	 * Constructs an empty list field expression.
	 */
	public ListFieldExpression()
	{
	}
	
	/**
	 * Constructs a list field expression which references the specified field.
	 */
	public ListFieldExpression(String listFieldId)
	{
		// The display-value flag starts false in every constructor.
		fListFieldId = listFieldId;
	}
	
	/**
	 * Constructs a list field expression from the given JSON.
	 * 
	 * @param json     JSON representation of the list field expression
	 */
	public ListFieldExpression(JSONObject json) throws QueryException, JSONException
	{
		// Checked first so a missing id raises a QueryException with a clear message instead of a
		// JSONException.
		if (!json.has("id"))
		{
			throw new QueryException(MESSAGE_ID_ATTRIBUTE_MISSING);
		}
		fListFieldId = json.getString("id");
	}
	
	/**
	 * Returns a JSON representation of this calculated field expression.
	 */
	@Override
	public JSONObject toJSON() throws DataServerException
	{
		// Only type and id are written. fGetDisplayValue is not part of the JSON, and the JSON
		// constructor does not read it.
		JSONObject json = new JSONObject();
		try
		{
			json.put("type", "list_field");
			json.put("id", fListFieldId);
		}
		catch (JSONException je)
		{
			throw new DataServerException(je);
		}
		return json;
	}
	
	/**
	 * Checks that all the required attributes have been set. Throws an exception if some are missing.
     * 
     * @throws QueryException   if any required attribute is missing
	 */
	@Override
	public void validate() throws QueryException
	{
		// no required attributes
	}
	
	/**
	 * @return A set of list field IDs referenced by this expression.
	 */
	@Override
	public StringSet getListFieldIds() throws QueryException
	{
		StringSet stringSet = new StringSet();
		stringSet.add(fListFieldId);
		return stringSet;
	}
	
	/**
	 * Substitutes all list field IDs by other list field IDs according to the provided map.
	 * 
	 * @param listFieldIds   map of list field id substitutions
	 */
	@Override
	public void substituteListFieldIds(StringHashMap listFieldIds) throws QueryException
	{
		// Every referenced id needs a mapping. If one is missing, this throws and the old id stays
		// in place.
		String newId = listFieldIds.get(fListFieldId);
		if (newId == null)
		{
			throw new QueryException("Calculated field: failed to substitute a reference to a list field id. " +
					"A substitution was not provided for this id: " + fListFieldId);
		}
		fListFieldId = newId;
	}
	
	/**
	 * Sets the data type of all list fields referenced in the expression.
     * 
     * @param listFieldDataTypes   map of (list field ID => data type) entries.
	 */
	@Override
	public void setListFieldDataTypes(StringHashMap listFieldDataTypes) throws QueryException
	{
		String type = listFieldDataTypes.get(fListFieldId);
		if (type == null)
		{
			throw new QueryException("Calculated field: failed to assign a type to a list field id. " +
					"A substitution was not provided for this id: " + fListFieldId);
		}
		// fDataType is inherited from Expression. A missing entry throws before it is changed.
		fDataType = type;
	}
	
	/**
	 * Returns the id of the list field referenced by the expression.
	 */
	public String getListFieldId()
	{
		return fListFieldId;
	}
	
	/**
	 * Sets the id of the list field referenced by the expression.
	 */
	public void setListFieldId(String listFieldId)
	{
		fListFieldId = listFieldId;
	}

	/**
	 * Sets whether the display value should be used. 
	 * 
	 * @param getDisplayValue true to use the display value
	 */
	public void setGetDisplayValue(boolean getDisplayValue)
	{
		fGetDisplayValue = getDisplayValue;
	}

	/**
	 * Returns true if the display value should be used, false if the actual value should be used.
	 */
	public boolean isGetDisplayValue()
	{
		return fGetDisplayValue;
	}

	/**
	 * Returns a SQL representation of this calculated field expression.
	 */
	@Override
	public String toString()
	{
		// return as a field name enclosed in quotes
		return "\"" + StringUtil.escapeDoubleQuotes(fListFieldId) + "\"";
	}
}
