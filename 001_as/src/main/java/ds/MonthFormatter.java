package ds;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Allows a value in the form of a month (01-12) to be 
 * converted to an abreviated month name (ie. Jan, Feb, Mar, ...).
 * <p>
 * The default pattern is 'MMM'. The constructor supports
 * arbitrary date formats, but all are based on simple integers
 * for the month (01-12).
 */
public class MonthFormatter extends Formatter
{
	private SimpleDateFormat fFormat;
	/**
	 * Pattern "M" reads the month number in one or two digits, so "3" and "03" both parse.
	 */
	private SimpleDateFormat fParser = new SimpleDateFormat("M");
	
	/**
	 * Create a formatter that returns the month is abrreviated name form.
	 */
	public MonthFormatter()
	{
		this("MMM");
	}
	
	public MonthFormatter(String pattern)
	{
		super(pattern);
		// The output pattern should contain a month field. Any other field comes from the parsed
		// date, whose unset fields default to day 1 of 1970.
		fFormat = new SimpleDateFormat(pattern);
		fParser.setLenient(false);
	}

	/**
	 * Formats the specified string to the desired output format for
	 * this data. The value is assumed to be a numeric month.
	 * 
	 * @param value The piece of data as a string.
	 * @return String The formatted string using the desired output format.
	 */
	public String format(String value)
		throws QueryException
	{
		// A month needs no row to format.
		return format(value, null);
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
		if(StringUtil.empty(value))
			return "";

		// With a ParsePosition, parse returns null instead of throwing, and any text after the
		// digits is ignored. For example "3" gives March, which "MMM" prints as "Mar".
		Date date = fParser.parse(value, new ParsePosition(0));
		if(date == null)
			throw new QueryException("Error in Month Formatter, bad data: " + value);
		
		// return the name of the month (ie. Jan)
		return fFormat.format(date);
	}
}
