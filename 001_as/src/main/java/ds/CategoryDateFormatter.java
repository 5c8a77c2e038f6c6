/*
 * Turns a date or date-time interval value into a category label chosen by fPattern: a year, a
 * quarter, a month name with year, a date alone, or a time cut to minutes. The value is parsed
 * into the shared fCalendar before the pattern is checked, and a pattern that matches no branch
 * returns the value unchanged.
 */
package ds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CategoryDateFormatter extends Formatter implements IConstants 
{
  private SimpleDateFormat fDateFormatLong = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private SimpleDateFormat fDateFormatShort = new SimpleDateFormat("yyyy-MM-dd");
  private GregorianCalendar fCalendar = new GregorianCalendar();
  private MonthFormatter fMonthFormatter = new MonthFormatter();

  public CategoryDateFormatter(String intervalFunction)
  {
    super(intervalFunction);
  }

  public String format(String intervalValue, IRow row) throws QueryException
  {
    // An empty value or an empty pattern skips parsing and passes the value through as it is.
    if (StringUtil.empty(intervalValue) || StringUtil.empty(fPattern))
      return intervalValue;

    Date date;
    try {
      // A value with only a date part fails this parse and falls back to the short format; failing
      // both raises a QueryException.
      date = fDateFormatLong.parse(intervalValue);
    } catch (ParseException e) {
      try {
        date = fDateFormatShort.parse(intervalValue);
      } catch (ParseException e2) {
        throw new QueryException(e2);
      }
    }
    fCalendar.setTime(date);
    
    if (fPattern.equals("top_of_year")) {
      return String.valueOf(fCalendar.get(Calendar.YEAR));
    } else if (fPattern.equals("top_of_quarter")) {
      // Calendar.JANUARY (0) -> Calendar.DECEMBER (11)
      // This must be translated so that 1 represents the first quarter.
      int month = fCalendar.get(Calendar.MONTH);
      // Month indexes 0 to 2 give quarter 1; month index 4 gives 4/3+1 = 2, so the result reads
      // Q2- followed by the year.
      int qtr = (month / 3) + 1;
      return "Q" + String.valueOf(qtr) + "-" + String.valueOf(fCalendar.get(Calendar.YEAR));
    } else if (fPattern.equals("top_of_month")) {
      // Calendar.JANUARY (0) -> Calendar.DECEMBER (11)
      // This must be translated so that 1 represents January.
      int month = fCalendar.get(Calendar.MONTH)+1;
      return fMonthFormatter.format(String.valueOf(month)) + "-" + String.valueOf(fCalendar.get(Calendar.YEAR));
    } else  if (fPattern.equals("top_of_week_sunday") || fPattern.equals("top_of_week_monday") || 
              fPattern.equals("top_of_week_saturday") || fPattern.equals("top_of_day")) {
      String[] parts = intervalValue.split(" ");
      // Whatever precedes the first space is returned, so a long value loses its time part and a
      // short one comes back whole.
      return parts[0];
    } else if ((fPattern.equals("top_of_hour") || fPattern.equals("top_of_quarter_hour"))) {
      // In the long format the colon before the seconds sits at index 16, so cutting there keeps
      // hours and minutes and drops the seconds.
      if (intervalValue.length() >= 19 && intervalValue.charAt(16) == ':')
        intervalValue = intervalValue.substring(0, 16);
    }
    
    // Passed the tests so assume it is okay and just return it.
    return intervalValue;
  }
}
