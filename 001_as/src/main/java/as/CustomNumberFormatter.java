/*
 * Interprets a JSON format description whose "type" is decimal, int, percent, duration or custom.
 * isNumberFormat tests whether one of these types is present, and getFormatter builds the matching
 * Formatter. The decimal, int and percent types use fixed patterns from the inherited constants,
 * while custom uses the pattern under "format".
 */
package as;

import ds.DecimalFormatter;
import ds.DurationFormatter;
import ds.Formatter;
import ds.IConstants;
import ds.QueryException;
import ds.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomNumberFormatter implements IConstants, IAppConstants
{
	public static boolean isNumberFormat(String inFormatJson) throws QueryException
	{
		// Empty input or JSON without a type is simply not a number format, while malformed JSON
		// raises QueryException.
		if (StringUtil.empty(inFormatJson)) return false;
		
		try
		{
			JSONObject json = new JSONObject(inFormatJson);
			
			if (!json.has("type")) return false;
			
			String type = json.getString("type");
			
			return (type.equals("decimal") || type.equals("int") || type.equals("percent")
					|| type.equals("duration") || type.equals("custom"));
		}
		catch (JSONException e)
		{
			throw new QueryException(e);
		}
	}
	
	public static Formatter getFormatter(String inFormatJson) throws QueryException
	{
		if (StringUtil.empty(inFormatJson))
		{
			throw new QueryException("Action failed due to missing or invalid parameter");
		}

		try
		{
			JSONObject json = new JSONObject(inFormatJson);
			// A missing "type", or a missing "format" for custom, throws JSONException, which is
			// rethrown as QueryException.
			String type = json.getString("type");

			if (type.equals("decimal"))
			{
				return new DecimalFormatter(DECIMAL_WITH_SEPARATORS_FORMAT);
			}
			else if (type.equals("int"))
			{
				return new DecimalFormatter(INTEGER_WITH_SEPARATORS_FORMAT);
			}
			else if (type.equals("percent"))
			{
				return new DecimalFormatter(PERCENT_FORMAT);
			}
			else if (type.equals("duration"))
			{
				return new DurationFormatter();
			}
			else if (type.equals("custom"))
			{
				return new DecimalFormatter(json.getString("format"));
			}
			else 
			{
				throw new QueryException("Invalid format type: " + type);
			}
		}
		catch (JSONException e)
		{
			throw new QueryException(e);
		}
	}
}
