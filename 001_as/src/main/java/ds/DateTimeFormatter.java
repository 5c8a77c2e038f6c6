package ds;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting support class
 *
 */
public class DateTimeFormatter extends Formatter
{
    public static final String NOT_A_VALID_DATE = "The data value \"{0}\" is not a valid date or date/time value.";
    public static final String CUSTOM = "custom";

/*
 * Constructors
 */

    // -----------------------------------------------------------------------------------
    // DateTimeFormtter
    // -----------------------------------------------------------------------------------
    /**
     * Constructs a formatter object with an empty format. Values are then returned unformatted.
     */
    public DateTimeFormatter()
    {
        super("");
    }


	// -----------------------------------------------------------------------------------
	// DateTimeFormatter
	// -----------------------------------------------------------------------------------
	/**
	 * Constructor.
	 * 
	 * @param pattern the comma-delimited pattern of the date/time representation
	 *
	 */
	public DateTimeFormatter(String pattern)
	{
		super(pattern);
    }

    /**
     * Passes a null row; this class never reads the row.
     */
    public String format(String value) throws QueryException
    {
        return format(value,null);
    }
    
	/**
	 * Gets the date the given date string represents formatted according to the pattern specified.
	 * The pattern is comma-delimited and will have two entries normally. If the first entry is
	 * "custom" then the second entry is used as the pattern. If there are two entries, this is
	 * the date and time representation; otherwise the single entry is used directly.
	 *
	 * @param value the date or date/time represented as a string
	 * @return the formatted date or date/time
	 * @throws QueryException if the value is not a valid date or date/time
	 */
	@Override
	public String format(String value, IRow row) throws QueryException
	{
	    // Empty values and all-zero dates, in any of the three textual forms checked, become an
	    // empty string instead of a parse error.
	    if (StringUtil.empty(value) || value.equals("0000-00-00") || value.equals("0000-00-00 00:00:00") || value.equals("0000-00-00 00:00:00.0"))
	        return "";
		String pattern = fPattern;					// get the date/time pattern for this time value

		// With no pattern the value is returned as-is and never parsed, so an invalid date only
		// raises QueryException when a pattern is set.
		if (StringUtil.empty(pattern))
			return value;
			
		Date date;

		try
		{
			date = StringUtil.dateFromString(value);		// parse the date/time value
		}
		catch (ParseException e)
		{
			throw new QueryException(MessageFormat.format(NOT_A_VALID_DATE,value),null);
		}
		
		String[] dt = StringUtil.splitCSV(pattern);	// split up the pattern around the commas

		// A "custom" pattern must have a second entry holding the actual SimpleDateFormat pattern.
		// Otherwise "MM/dd/yyyy,hh:mm:ss" becomes "MM/dd/yyyy hh:mm:ss", and a missing or empty
		// second entry leaves just the first.
		if (dt[0].equals(CUSTOM))
			pattern = dt[1];
		else if (dt.length == 1 || StringUtil.empty(dt[1]))	// if there is only one entry,
			pattern = dt[0];	// just use the name/value directly
		else 
			pattern = dt[0] + ' ' + dt[1];	// use both entries to construct the DateFormat
											// pattern (e.g. "MM/dd/yyyy hh:mm:ss")

		// - - - - - - - - - - - - - - - - - - - -
		// Format the date using the built-in date/time formatter
		// - - - - - - - - - - - - - - - - - - - -
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		// A new SimpleDateFormat per call keeps that non-thread-safe class unshared. A pattern it
		// rejects raises IllegalArgumentException, not QueryException.
		return dateFormat.format(date);				// format the date with the simple formatter
	}

	// -----------------------------------------------------------------------------------
	// formatDate
	// -----------------------------------------------------------------------------------
	/**
	 * Formats the date part of the date/time string according to the pattern given
	 * @param value the date or date/time value as a string
	 * @return the date part of the value only according to the pattern
	 * @throws QueryException if pattern matching fails to apply with the pattern
	 * 
     * @see #format(String)
	 */
    public String formatDate(String value) throws QueryException
	{
		return formatPart(value,0);
	}
	
	// -----------------------------------------------------------------------------------
	// formatTime
	// -----------------------------------------------------------------------------------
	/**
	 * Formats the time part of the date/time string according to the pattern given
	 * @param value the date or date/time value as a string
	 * @return the time part of the value only according to the pattern (if there is no time, then the first part)
	 * @throws QueryException if pattern matching fails to apply with the pattern
	 * 
     * @see #format(String)
	 */
    public String formatTime(String value) throws QueryException
	{
		return formatPart(value,1);
	}
	
	// -----------------------------------------------------------------------------------
	// formatPart
	// -----------------------------------------------------------------------------------
	private String formatPart(String value, int index) throws QueryException
	{
		// Splits the fully formatted text at spaces, taking the first piece as the date and the
		// second as the time. Spaces inside either part shift the result: with "MMM d, yyyy" the
		// date is only the month name. With no time part, formatTime returns the date.
		String s = format(value);	// format the entire date/time value
		
		if (s.length() == 0)
			return s;
		
		String[] parts = StringUtil.splitCSV(s,' ');
		
		if (index == 0 || parts.length == 1)
			return parts[0];
		else
			return parts[1];
	}
}
