package ds;

import java.text.DateFormatSymbols;

/**
 * Allows a value in the form of a day of the week (1-7, 1 being Sunday, as the day_of_week
 * interval function gives it) to be converted to an abbreviated day name (ie. Sun, Mon, Tue, ...).
 */
public class DayOfWeekFormatter extends Formatter
{
	/**
	 * Indexed by java.util.Calendar day numbers, which also run from 1 (Sunday) to 7 (Saturday).
	 */
	private String[] fDayNames = new DateFormatSymbols().getShortWeekdays();

	public DayOfWeekFormatter()
	{
		super("EEE");
	}

	@Override
	public String format(String value, IRow row)
		throws QueryException
	{
		if (StringUtil.empty(value))
			return "";

		int day;
		try {
			day = Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			day = 0;
		}
		if (day < 1 || day > 7)
			throw new QueryException("Error in Day of Week Formatter, bad data: " + value);

		// return the name of the day (ie. Sun)
		return fDayNames[day];
	}
}
