/*
 * Orders JSON objects by the string value of one named field, ascending or descending. compare
 * delegates to the static compareBasedOnField, which callers can also use without an instance; on
 * any exception compare logs both objects and returns 1.
 */
package ds;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFieldComparator implements Comparator<JSONObject>, IConstants
	{
	private String fFieldName;
	private String fDirection;

	public JSONFieldComparator(String fieldName, String direction)
		{
		fFieldName = fieldName;
		fDirection = direction;
		}

	public int compare(JSONObject obj1, JSONObject obj2)
		{
		try
			{
			return (compareBasedOnField(obj1, obj2, fFieldName, fDirection));
			}
		catch (Exception e)
			{
			DataServer.logError(e, "this object: " + obj1 + " other object: " + obj2);
			return (1);
			}
		}

	/**
	Compares the values of the specified fields in the specified JSON objects.
	*/

	public static int compareBasedOnField(JSONObject obj1, JSONObject obj2, String fieldName, String direction)
			throws JSONException
		{
		String thisValue;
		String otherValue;

		// A missing field counts as an empty string, so with ascending order objects lacking it
		// sort with empty values.
		thisValue = obj1.has(fieldName) ? obj1.getString(fieldName) : "";
		otherValue = obj2.has(fieldName) ? obj2.getString(fieldName) : "";
		// A null direction or "ascending" keeps StringUtil's order; any other string, such as
		// "descending", flips the sign.
		return ((direction == null || direction.equals("ascending") ?
				+1 : -1) * StringUtil.compareStrings(thisValue, otherValue));
		}
	}
