/*
 * Formats field values so that null and empty strings show as distinct visible labels, (empty) and
 * [empty] by default. Each instance can override them with nullLabel and emptyLabel keys in a JSON
 * format string.
 */
package ds;

import org.json.JSONException;
import org.json.JSONObject;

public class EmptyFormatter extends Formatter
{
	private static final String NULL_EMPTY = "(empty)"; // displayed for null values of NULLABLE fields
	private static final String NON_NULL_EMPTY = "[empty]"; // displayed for "" values of NULLABLE fields
	
	// attributes
	
	private static final String NULL_LABEL = "nullLabel";
	private static final String EMPTY_LABEL = "emptyLabel";

	private String fNullLabel = NULL_EMPTY;
	private String fNonNullEmptyLabel = NON_NULL_EMPTY;

	public EmptyFormatter()
	{
		super("");
	}

	public EmptyFormatter(String format)
	{
		super(format);
		if (!StringUtil.empty(format))
		{
			// A format that is not valid JSON is ignored, and the default labels stay.
			try
			{
				JSONObject json = new JSONObject(format);
				if (json.has(NULL_LABEL))
				{
					fNullLabel = json.getString(NULL_LABEL);
				}
				if (json.has(EMPTY_LABEL))
				{
					fNonNullEmptyLabel = json.getString(EMPTY_LABEL);
				}
			}
			catch (JSONException e)
			{
			}
		}
	}

	public String format(String value) throws QueryException
	{
		return(format(value,null));
	}

	/**
	 * Always uses the default labels, whatever any instance is configured with.
	 */
	public static String staticFormat(String value)
	{
		if (value == null)
		{
			return(NULL_EMPTY);
		}
		if (value.length() == 0)
		{
			return(NON_NULL_EMPTY);
		}
		return(value);
	}

	@Override
	public String format(String value, IRow row) throws QueryException
	{
		
		if (value == null)
		{
			return(fNullLabel);
		}
		if (value.length() == 0)
		{
			return(fNonNullEmptyLabel);
		}
		return(value);
	}
	
	/**
	 * Recognizes only the default labels, so text produced with custom labels is not detected.
	 */
	static public boolean isEmpty(String str)
	{
		return(str.equals(NULL_EMPTY) || str.equals(NON_NULL_EMPTY));
	}

	static public boolean isNull(String str)
	{
		return(str.equals(NULL_EMPTY));
	}
}
