/*
 * Turns date-time strings into grouping keys: either one part of the date (year, quarter, month,
 * day of month, day of week, hour) or the start of the year, quarter, month, week, day, hour or
 * quarter hour that contains it. The constructor maps a function name to a code once, and apply
 * dispatches on that code for each value. Most helpers cut the text at fixed positions of the form
 * YYYY-MM-DD HH:MM:SS, while day of week and the week starts parse it into a Date and move a
 * shared Calendar. applyIntervalFunctions and applyToRowSet rewrite the chosen fields of a RowSet
 * in place.
 */
package ds;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

//----------------------------------------------------------------------------

//----------------------------------------------------------------------------

public class IntervalFunction implements IConstants {
  /**
   * The codes only need to be distinct for the switch in apply; the constructor is the only place
   * names are mapped to them.
   */
  private static final int CODE_NO_GROUPING      = 0;
  private static final int CODE_INTERVAL_YEAR    = 1;
  private static final int CODE_INTERVAL_QUARTER = 2;
  private static final int CODE_INTERVAL_MONTH   = 3;
  private static final int CODE_INTERVAL_DAY_OF_MONTH = 4;
  private static final int CODE_INTERVAL_DAY_OF_WEEK = 5;
  private static final int CODE_INTERVAL_HOUR_OF_DAY = 15;

  private static final int CODE_TOP_OF_YEAR      = 6;
  private static final int CODE_TOP_OF_QUARTER   = 7;
  private static final int CODE_TOP_OF_MONTH     = 8;
  private static final int CODE_TOP_OF_WEEK_SUNDAY   = 9;
  private static final int CODE_TOP_OF_WEEK_MONDAY   = 10;
  private static final int CODE_TOP_OF_WEEK_SATURDAY = 14;
  private static final int CODE_TOP_OF_DAY       = 11;
  private static final int CODE_TOP_OF_HOUR      = 12;
  private static final int CODE_TOP_OF_QUARTER_HOUR   = 13;

  /**
   * MessageFormat pattern: {0} is the offending value and {1} names the part being taken.
   */
  private static final String INVALID_DATE =
      "Invalid date value \"{0}\" in date interval function {1}";

  private static final String INVALID_TIME =
      "Datetime value missing the time part in date interval function";
  
  private int fIntervalFunction;

  /**
   * Shared by every calendar-based call on this instance; each call resets it with setTime before
   * reading or moving it.
   */
  private Calendar fCalendar;

  //--------------------------------------------------------------------------

  public IntervalFunction(String intervalFunction) throws QueryException {
    if (intervalFunction == null)
      throw new QueryException("null date interval function");
    if (intervalFunction.equals("no_grouping"))
      fIntervalFunction = CODE_NO_GROUPING;
    else if (intervalFunction.equals("year"))
      fIntervalFunction = CODE_INTERVAL_YEAR;
    else if (intervalFunction.equals("quarter"))
      fIntervalFunction = CODE_INTERVAL_QUARTER;
    else if (intervalFunction.equals("month"))
      fIntervalFunction = CODE_INTERVAL_MONTH;
    else if (intervalFunction.equals("day_of_month"))
      fIntervalFunction = CODE_INTERVAL_DAY_OF_MONTH;
    else if (intervalFunction.equals("day_of_week"))
      fIntervalFunction = CODE_INTERVAL_DAY_OF_WEEK;
    else if (intervalFunction.equals("hour_of_day"))
      fIntervalFunction = CODE_INTERVAL_HOUR_OF_DAY;

    else if (intervalFunction.equals("top_of_year"))
      fIntervalFunction = CODE_TOP_OF_YEAR;
    else if (intervalFunction.equals("top_of_quarter"))
      fIntervalFunction = CODE_TOP_OF_QUARTER;
    else if (intervalFunction.equals("top_of_month"))
      fIntervalFunction = CODE_TOP_OF_MONTH;
    else if (intervalFunction.equals("top_of_week_sunday"))
      fIntervalFunction = CODE_TOP_OF_WEEK_SUNDAY;
    else if (intervalFunction.equals("top_of_week_monday"))
      fIntervalFunction = CODE_TOP_OF_WEEK_MONDAY;
    else if (intervalFunction.equals("top_of_week_saturday"))
      fIntervalFunction = CODE_TOP_OF_WEEK_SATURDAY;
    else if (intervalFunction.equals("top_of_day"))
      fIntervalFunction = CODE_TOP_OF_DAY;
    else if (intervalFunction.equals("top_of_hour"))
      fIntervalFunction = CODE_TOP_OF_HOUR;
    else if (intervalFunction.equals("top_of_quarter_hour"))
      fIntervalFunction = CODE_TOP_OF_QUARTER_HOUR;

    else
      throw new QueryException("unrecognized date interval function: " + intervalFunction);

    // Uses the default time zone and locale, which decide how a parsed date maps to a day of the
    // week.
    fCalendar = new GregorianCalendar();
  }
  
  //--------------------------------------------------------------------------

  public String apply(String date) throws QueryException {
    // Null or empty input gives an empty string for every function, no_grouping included.
    if (StringUtil.empty(date))
      return "";
    switch (fIntervalFunction) {
    case CODE_INTERVAL_YEAR:
      return year(date);
    case CODE_INTERVAL_QUARTER:
      return quarter(date);
    case CODE_INTERVAL_MONTH:
      return month(date);
    case CODE_INTERVAL_DAY_OF_MONTH:
      return dayOfMonth(date);
    case CODE_INTERVAL_DAY_OF_WEEK:
      return dayOfWeek(date);
    case CODE_INTERVAL_HOUR_OF_DAY:
      return hourOfDay(date);

    case CODE_TOP_OF_YEAR:
      return topOfYear(date);
    case CODE_TOP_OF_QUARTER:
      return topOfQuarter(date);
    case CODE_TOP_OF_MONTH:
      return topOfMonth(date);
    case CODE_TOP_OF_WEEK_SUNDAY:
      return topOfWeekSunday(date);
    case CODE_TOP_OF_WEEK_MONDAY:
      return topOfWeekMonday(date);
    case CODE_TOP_OF_WEEK_SATURDAY:
      return topOfWeekSaturday(date);
    case CODE_TOP_OF_DAY:
      return topOfDay(date);
    case CODE_TOP_OF_HOUR:
      return topOfHour(date);
    case CODE_TOP_OF_QUARTER_HOUR:
      return topOfQuarterHour(date);

    // Only CODE_NO_GROUPING reaches here, since the constructor sets no other unhandled code; the
    // value is returned unchanged.
    default: // no grouping
      return date;
    }    
  }

  //--------------------------------------------------------------------------

  public static void applyIntervalFunctions(RowSet rows, SelectList selectList) throws QueryException {
    // interval functions apply only to items without an aggregate
    for (SelectListItem item : selectList) {
      if (item.getAggregate() == null) {
        String func = item.getFunction();
        // Only functions that DBSQL reports as date interval functions are applied; an item with
        // any other function keeps its values.
        if (DBSQL.isDateIntervalFunction(func))
          IntervalFunction.applyToRowSet(rows, item.getAlias(), func);
      }
    }
  }

  //--------------------------------------------------------------------------

  public static void applyToRowSet(RowSet rows, String fieldName, String intervalFunction) throws QueryException {
    // Built before the loop, so an unknown function name throws before any row changes, and one
    // instance serves every row.
    IntervalFunction ifunc = new IntervalFunction(intervalFunction);
    for (IRow row : rows) {
      // Reads the formatted value and writes the key back under the same field name, replacing the
      // row's original value.
      row.setValue(fieldName, ifunc.apply(row.getFormattedValue(fieldName)));
    }
  }

  //--------------------------------------------------------------------------

  private String year(String date) throws QueryException {
    // Takes the first four characters without checking that they are digits.
    if (date.length() < 4)
      throw new QueryException(MessageFormat.format(INVALID_DATE, date, "year"));
    return date.substring(0, 4);
  }

  //--------------------------------------------------------------------------

  private String quarter(String date) throws QueryException {
    // Month 11 gives (11-1)/3 + 1 = 4, and month 01 gives 1.
    int q = (Integer.parseInt(month(date))-1)/3 + 1;
    return String.valueOf(q);
  }

  //--------------------------------------------------------------------------

  private String month(String date) throws QueryException {
    // Checks only the length and the dash after the year; the two month characters are returned as
    // they are, keeping any leading zero.
    if (date.length() < 7 || date.charAt(4) != '-')
      throw new QueryException(MessageFormat.format(INVALID_DATE, date, "month"));
    return date.substring(5, 7);
  }

  //--------------------------------------------------------------------------

  private String dayOfMonth(String date) throws QueryException {
    if (date.length() < 10 || date.charAt(7) != '-')
      throw new QueryException(MessageFormat.format(INVALID_DATE, date, "day of month"));
    // Drops a leading zero, so day 07 becomes "7", unlike month, which keeps "07".
    if (date.charAt(8) == '0')
      return date.substring(9, 10);
    else
      return date.substring(8, 10);
  }

  //--------------------------------------------------------------------------

  private String hourOfDay(String date) throws QueryException {
    if (date.length() < 10 || date.charAt(7) != '-')
      throw new QueryException(MessageFormat.format(INVALID_DATE, date, "hour of day"));
    // A value with no time part passes the first check but fails here, since a full HH:MM:SS value
    // needs 19 characters; positions 11 and 12 hold the hour.
    if (date.length() < 19)
      throw new QueryException(INVALID_TIME);
    return date.substring(11, 13);
  }

  //--------------------------------------------------------------------------

  private String dayOfWeek(String date) throws QueryException {
    try {
      Date d = StringUtil.dateFromString(date);
      fCalendar.setTime(d);
      int dayOfWeek = fCalendar.get(Calendar.DAY_OF_WEEK);
      // The keys run from 1 for Sunday to 7 for Saturday.
      switch (dayOfWeek) {
      case Calendar.SUNDAY:
        return "1";
      case Calendar.MONDAY:
        return "2";
      case Calendar.TUESDAY:
        return "3";
      case Calendar.WEDNESDAY:
        return "4";
      case Calendar.THURSDAY:
        return "5";
      case Calendar.FRIDAY:
        return "6";
      case Calendar.SATURDAY:
        return "7";
      default:
        throw new QueryException(MessageFormat.format(INVALID_DATE, date, "day of week"));
      }
    } catch (ParseException e) {
      // Parse failures from StringUtil.dateFromString are wrapped so callers see only
      // QueryException.
      throw new QueryException(e);
    }
  }

  //--------------------------------------------------------------------------

  private String topOfYear(String date) throws QueryException {
    return year(date) + "-01-01 00:00:00";
  }

  //--------------------------------------------------------------------------

  private String topOfQuarter(String date) throws QueryException {
    // q is the zero-based quarter and m its first month: month 08 gives q = 2 and m = 7, written
    // "07" because m is below 10.
    int q = (Integer.parseInt(month(date))-1)/3;
    int m = q*3 + 1;
    return year(date) + "-" + (m<10? "0":"") + String.valueOf(m) + "-01 00:00:00";
  }

  //--------------------------------------------------------------------------

  private String topOfMonth(String date) throws QueryException {
    if (date.length() < 7 || date.charAt(4) != '-')
      throw new QueryException(MessageFormat.format(INVALID_DATE, date, "month start"));
    // Keeps the year and month and sets the day to 01 at midnight.
    return date.substring(0, 7) + "-01 00:00:00";
  }

  //--------------------------------------------------------------------------

  private String topOfWeekSunday(String date) throws QueryException {
    try {
      Date d = StringUtil.dateFromString(date);
      fCalendar.setTime(d);
      // Sunday gives 0 and Wednesday 3, the number of days to step back to the Sunday that starts
      // the week.
      int dayOfWeek = fCalendar.get(Calendar.DAY_OF_WEEK) - 1; // sunday at zero
      // Adding a negative day count rolls across month and year boundaries, which plain string
      // editing could not do.
      fCalendar.add(Calendar.DAY_OF_MONTH, 0-dayOfWeek);
      // Only the date part of the formatted result is kept, and the time is forced to midnight.
      return StringUtil.stringFromDate(fCalendar.getTime()).substring(0, 10) + " 00:00:00";
    } catch (ParseException e) {
      throw new QueryException(e);
    }
  }

  //--------------------------------------------------------------------------

  private String topOfWeekMonday(String date) throws QueryException {
    try {
      Date d = StringUtil.dateFromString(date);
      fCalendar.setTime(d);
      int dayOfWeek = fCalendar.get(Calendar.DAY_OF_WEEK) - 2; // monday at zero
      // Sunday gives 1 - 2 = -1; mapping it to 6 puts a Sunday in the week that began on the
      // Monday six days earlier.
      if (dayOfWeek == -1) {
        dayOfWeek = 6;
      }
      fCalendar.add(Calendar.DAY_OF_MONTH, 0-dayOfWeek);
      return StringUtil.stringFromDate(fCalendar.getTime()).substring(0, 10) + " 00:00:00";
    } catch (ParseException e) {
      throw new QueryException(e);
    }
  }

  //--------------------------------------------------------------------------

  private String topOfWeekSaturday(String date) throws QueryException {
    try {
      Date d = StringUtil.dateFromString(date);
      fCalendar.setTime(d);
      int dayOfWeek = fCalendar.get(Calendar.DAY_OF_WEEK) - 7; // saturday at zero
      // Only Saturday gives 0 here; Friday gives 6 - 7 = -1, moved to 6, so it steps back six days
      // to Saturday.
      if (dayOfWeek < 0)
        dayOfWeek += 7;
      fCalendar.add(Calendar.DAY_OF_MONTH, 0-dayOfWeek);
      return StringUtil.stringFromDate(fCalendar.getTime()).substring(0, 10) + " 00:00:00";
    } catch (ParseException e) {
      throw new QueryException(e);
    }
  }

  //--------------------------------------------------------------------------

  private String topOfDay(String date) throws QueryException {
    if (date.length() < 10 || date.charAt(7) != '-')
      throw new QueryException(MessageFormat.format(INVALID_DATE, date, "date"));
    return date.substring(0, 10) + " 00:00:00";
  }

  //--------------------------------------------------------------------------

  private String topOfHour(String date) throws QueryException {
    // Requires the space between date and time at position 10; the first 13 characters run through
    // the hour.
    if (date.length() < 13 || date.charAt(10) != ' ')
      throw new QueryException(MessageFormat.format(INVALID_DATE, date, "top of the hour"));
    return date.substring(0, 13) + ":00:00";
  }

  //--------------------------------------------------------------------------

  private String topOfQuarterHour(String date) throws QueryException {
    if (date.length() < 16 || date.charAt(13) != ':')
      throw new QueryException(MessageFormat.format(INVALID_DATE, date, "quarter hour"));

    int minutes = Integer.parseInt(date.substring(14, 16));
    // Integer division floors to the quarter hour: minute 37 gives 37 / 15 = 2, then 2 * 15 = 30.
    minutes = (minutes / 15) * 15;
    // Only 0 needs padding, since 15, 30 and 45 already have two digits; seconds are set to 00.
    String m = minutes == 0 ? "00" : String.valueOf(minutes);
    return date.substring(0, 14) + m + ":00";
  }

}

//----------------------------------------------------------------------------
