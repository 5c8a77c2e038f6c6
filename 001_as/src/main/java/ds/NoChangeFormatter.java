package ds;

/**
 * Returns values unchanged, except that empty input becomes an empty string.
 */
public class NoChangeFormatter extends Formatter
{
	public NoChangeFormatter()
	{
		// The pattern is never used by this formatter.
		this("");
	}

	public NoChangeFormatter(String pattern)
	{
		super(pattern);
	}

	/**
	 * Formats a specified string to the desired output format, if necessary, for the given 
	 * database table row.  Some formatters require more information than is contained in the
	 * formattable field itself.  For example the formatting of the text in a detail table may 
	 * depend on the value of the column before it.
	 * 
	 * @param value The piece of data as a string.
	 * @param row - A row object containing the row of data for this field.
	 * @return String The formatted string using the desired output format.
	 */
	@Override
	public String format(String value, IRow row)
			throws QueryException
	{
		// Empty input always yields "", never the input itself.
		if(StringUtil.empty(value))
			return "";
		
		return value;
	}

}
