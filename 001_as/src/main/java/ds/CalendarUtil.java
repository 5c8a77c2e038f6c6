/*
 * Computes boundary timestamps, returned as strings, for relative date filters such as this month,
 * last quarter or the last N days, measured from now in an optional requester time zone. Each
 * public method that reads fCalendar first calls init to reset it to the current moment. Named
 * periods yield an inclusive begin and an end that is the start of the following period, mostly
 * found by counting days from today's midnight. A second family shifts the current moment by a
 * count of units, optionally wrapped in a timestamp marker, and static helpers give interval end
 * times and week numbers.
 */
package ds;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalendarUtil implements IConstants
{
   /**
    * minutesAgo and the during/earlier methods shift this calendar in place, so between calls it
    * holds whatever the last call left until init runs again.
    */
   Calendar fCalendar;    // The calendar of "now".
   TimeZone fTimeZone;    // Allow calculations based on the "requester"'s time zone, rather than the executing server's time zone.

   public CalendarUtil()
   {
       init();
   }

   public CalendarUtil(TimeZone tz)
   {
       fTimeZone = tz;
       init();
   }

   public CalendarUtil(String timeZone)
   {
       // A null ID leaves fTimeZone null and the JVM default zone applies; TimeZone.getTimeZone
       // maps an unknown ID to GMT.
       if (timeZone != null)
           fTimeZone = TimeZone.getTimeZone(timeZone);

       init();
   }

   private void init()
   {
       fCalendar = getCalendar();
   }


   /**
    * Gives a fresh calendar at the current instant in fTimeZone, or in the default zone when none
    * is set.
    */
   private Calendar getCalendar()
   {
       if (fTimeZone == null)
           return new GregorianCalendar();
       else
           return new GregorianCalendar(fTimeZone);
   }

   private String stringFromDate(Calendar calendar)
   {
       if (fTimeZone == null)
           return StringUtil.stringFromDate(calendar.getTime());
       else
           return StringUtil.stringFromDate(calendar.getTime(), fTimeZone.getID());
   }

   /**
    * Returns the inclusive start of the named period, or null for a duration not listed; each
    * TO_DATE variant shares its begin with the matching whole period.
    */
   public String getDurationBeginDate(Duration duration)
   {
       init();

       if (duration.equals(Duration.TODAY))
           return today();

       if (duration.equals(Duration.YESTERDAY))
           return yesterday();
       
       if (duration.equals(Duration.TOMORROW))
           return tomorrow();

       if (duration.equals(Duration.THIS_WEEK))
           return startOfThisWeek();

       if (duration.equals(Duration.THIS_MONTH))
           return startOfThisMonth();

       if (duration.equals(Duration.THIS_QUARTER))
           return startOfThisQuarter();

       if (duration.equals(Duration.THIS_YEAR))
           return januaryFirst();

       if (duration.equals(Duration.LAST_WEEK))
           return startOfLastWeek();

       if (duration.equals(Duration.LAST_MONTH))
           return lastMonth();

       if (duration.equals(Duration.LAST_QUARTER))
           return lastQuarter();

       if (duration.equals(Duration.LAST_YEAR))
           return lastJanuaryFirst();

       if (duration.equals(Duration.NEXT_WEEK))
           return startOfNextWeek();

       if (duration.equals(Duration.NEXT_MONTH))
           return startOfNextMonth();

       if (duration.equals(Duration.NEXT_QUARTER))
           return startOfNextQuarter();

       if (duration.equals(Duration.NEXT_YEAR))
           return nextJanuaryFirst();

       if (duration.equals(Duration.THIS_YEAR_TO_DATE))
           return januaryFirst();

       if (duration.equals(Duration.LAST_YEAR_TO_DATE))
           return lastJanuaryFirst();

       if (duration.equals(Duration.THIS_QUARTER_TO_DATE))
           return startOfThisQuarter();

       if (duration.equals(Duration.LAST_QUARTER_TO_DATE))
           return lastQuarter();

       return null;
   }

   /**
    * Returns the exclusive end, the first instant after the period: TODAY ends at tomorrow's
    * midnight and LAST_WEEK at the start of this week. The this-period TO_DATE cases end at
    * tomorrow's midnight so that today is included, and an unlisted duration gives null.
    */
   public String getDurationEndDate(Duration duration)
   {
       init();

       if (duration.equals(Duration.TODAY))
           return tomorrow();

       if (duration.equals(Duration.YESTERDAY))
           return today();
       
       if (duration.equals(Duration.TOMORROW))
           return daysFromToday(2);

       if (duration.equals(Duration.THIS_WEEK))
           return startOfNextWeek();

       if (duration.equals(Duration.THIS_MONTH))
           return startOfNextMonth();

       if (duration.equals(Duration.THIS_QUARTER))
           return startOfNextQuarter();

       if (duration.equals(Duration.THIS_YEAR))
           return nextJanuaryFirst();

       if (duration.equals(Duration.LAST_WEEK))
           return startOfThisWeek();

       if (duration.equals(Duration.LAST_MONTH))
           return startOfThisMonth();

       if (duration.equals(Duration.LAST_QUARTER))
           return startOfThisQuarter();

       if (duration.equals(Duration.LAST_YEAR))
           return januaryFirst();

       if (duration.equals(Duration.NEXT_WEEK))
           return startOfTwoWeekFromNow();

       if (duration.equals(Duration.NEXT_MONTH))
           return startOfTwoMonthsFromNow();

       if (duration.equals(Duration.NEXT_QUARTER))
           return startOfTwoQuartersFromNow();

       if (duration.equals(Duration.NEXT_YEAR))
           return startOfTwoYearsFromNow();

       if (duration.equals(Duration.THIS_YEAR_TO_DATE))
           return tomorrow();

       if (duration.equals(Duration.LAST_YEAR_TO_DATE))
           return lastYearToDate();

       if (duration.equals(Duration.THIS_QUARTER_TO_DATE))
           return tomorrow();

       if (duration.equals(Duration.LAST_QUARTER_TO_DATE))
           return lastQuarterToDate();

       return null;
   }

   /*
    * Work out the end date (time) given a start date (time) and a interval function
    */
   public static String getEndDate(Date begin, String intervalFunction)
   {
        /*
         * If the duration is fixed (we know the format)
         */

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(begin);

        // The fixed-length cases write the end string directly as 23:59:59 on the last day of the
        // period holding begin.
        if (intervalFunction.equals("top_of_year"))
        {
            int year = calendar.get(Calendar.YEAR);
            return String.format("%04d-12-31 23:59:59", year);
        }

        if (intervalFunction.equals("top_of_quarter"))
        {
            // begin's month is taken as the quarter's first month: month index 3 builds cal2 in
            // month index 5, whose last day is 30, and writes month field 06 (index 5 plus one)
            // with day 30.
            int year  = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);

            Calendar cal2 = new GregorianCalendar(year, month + 2, 1);
            int      last = cal2.getActualMaximum(Calendar.DAY_OF_MONTH);

            return String.format("%04d-%02d-%02d 23:59:59", year, month + 3, last);
        }

        if (intervalFunction.equals("top_of_month"))
        {
            int year  = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int last  = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            return String.format("%04d-%02d-%02d 23:59:59", year, month + 1, last);
        }
            

        /*
         * Otherwise, the duration is day, week etc so we can make a simple hueristic calculation
         */

        if (intervalFunction.equals("top_of_week_sunday")   ||
            intervalFunction.equals("top_of_week_monday")   ||
            intervalFunction.equals("top_of_week_saturday"))
        {
            // The start weekday plays no part here: all three weekly functions add seven days to
            // begin.
            calendar.add(Calendar.DATE, 7);
        }

        if (intervalFunction.equals("top_of_day"))
            calendar.add(Calendar.DATE, 1);

        if (intervalFunction.equals("top_of_hour"))
            calendar.add(Calendar.HOUR, 1);

        if (intervalFunction.equals("top_of_quarter_hour"))
            calendar.add(Calendar.MINUTE, 15);

        // Stepping back one second turns the next interval's start into this one's last second, so
        // a top_of_hour begin at 10:00:00 yields 10:59:59. An unrecognised function gets only this
        // step and returns one second before begin.
        calendar.add(Calendar.SECOND, -1);/* Assuming second is lowest resolution */

        return StringUtil.stringFromDate(calendar.getTime());
   }

   /**
    * Day 15 of a month gives 14, the number of days to step back to the 1st.
    */
   private int daysSinceFirstDayOfThisMonth()
   {
       int today = fCalendar.get(Calendar.DAY_OF_MONTH);
       return today - 1;
   }

   /**
    * Counts the days forward to the next 1st: on day 28 of a 30-day month, 30 - 28 + 1 = 3.
    */
   private int daysTillNextMonth()
   {
       int today = fCalendar.get(Calendar.DAY_OF_MONTH);
       int last = fCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);    
       return last - today + 1;
   }

   /**
    * Counts the days forward to the 1st two months ahead by day-of-year difference. November and
    * December cross the year end: November counts to the next January 1st, and December adds
    * January's 31 days to land on February 1st. Earlier months build the target 1st in the same
    * year.
    */
   private int daysTillTwoMonthsFromNow()
   {
       int year = fCalendar.get(Calendar.YEAR);
       int month = fCalendar.get(Calendar.MONTH);
       int day = fCalendar.get(Calendar.DAY_OF_YEAR);

       if (month >= Calendar.NOVEMBER)
       {
           int last = fCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
           if (month == Calendar.NOVEMBER)
               return last - day + 1;
           else
               return last - day + 1 + 31; // Add the days of January
       }

       int futureMonth = month + 2;
       Calendar cal2 = new GregorianCalendar(year, futureMonth, 1);
       int day2 = cal2.get(Calendar.DAY_OF_YEAR);
       return day2 - day;
   }

   private String lastMonth()
   {
       int year = fCalendar.get(Calendar.YEAR);
       int month = fCalendar.get(Calendar.MONTH);
       // January wraps to the prior year with month set to 12, so month - 1 below yields index 11,
       // December; otherwise month - 1 is simply the previous month.
       if (month == Calendar.JANUARY)
       {
           year = year - 1;
           month = 12;
       }

       return ymd(year, month - 1, 1);
   }

   /*
    * Remember that month number in range [0-11]
    */
   private String ymd(int year, int month, int day)
   {
       // Builds midnight in the JVM default zone and formats it without the requester's zone,
       // unlike the helpers based on todayCalendar.
       return StringUtil.stringFromDate(new GregorianCalendar(year, month, day).getTime());
   }

   /*
    * Remember that month number in range [0-11]
    */
   private String lastQuarter()
   {
       int year = fCalendar.get(Calendar.YEAR);
       int month = fCalendar.get(Calendar.MONTH);
       // The first quarter maps to October of the prior year; otherwise month index 7 gives (7 /
       // 3) * 3 - 3 = 3, the previous quarter's first month.
       if (month < Calendar.APRIL)
       {
           year = year - 1;
           month = Calendar.OCTOBER;
       } else
           month = (month / 3) * 3 - 3;

       return ymd(year, month, 1);
   }

   /**
    * Subtracts day-of-year values; month index 4 gives quarter month (4 / 3) * 3 = 3, and today's
    * day-of-year minus that month's 1st gives the days elapsed.
    */
   private int daysSinceFirstDayOfThisQuarter()
   {
       int year = fCalendar.get(Calendar.YEAR);
       int month = fCalendar.get(Calendar.MONTH);
       int day = fCalendar.get(Calendar.DAY_OF_YEAR);
       int qtrMonth = (month / 3) * 3;
       Calendar cal2 = new GregorianCalendar(year, qtrMonth, 1);
       int day2 = cal2.get(Calendar.DAY_OF_YEAR);

       return day - day2;
   }

   private int daysTillNextQuarter()
   {
       int year = fCalendar.get(Calendar.YEAR);
       int month = fCalendar.get(Calendar.MONTH);
       int day = fCalendar.get(Calendar.DAY_OF_YEAR);
       // A fourth-quarter date has no later quarter start in this year, so it counts to next
       // January 1st: the days left plus one.
       if (month >= Calendar.OCTOBER)
       {
           int last = fCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
           return last - day + 1;
       }

       // Month index 5 gives (5 / 3) * 3 + 3 = 6, the next quarter's first month.
       int nextQtrMonth = (month / 3) * 3 + 3;
       Calendar cal2 = new GregorianCalendar(year, nextQtrMonth, 1);
       int day2 = cal2.get(Calendar.DAY_OF_YEAR);

       return day2 - day;
   }

   private int daysTillTwoQuartersFromNow()
   {
       int year = fCalendar.get(Calendar.YEAR);
       int month = fCalendar.get(Calendar.MONTH);
       int day = fCalendar.get(Calendar.DAY_OF_YEAR);
       int futureMonth = (month / 3) * 3 + 6;

       // From July on the target falls in the next year: quarter start 6 maps to January (12 - 12)
       // and 9 maps to April (15 - 12). last - day counts the days left in this year, and day2,
       // the target's day-of-year, carries on from there, so a January 1st target adds 1.
       if (month >= Calendar.JULY)
       {
           Calendar cal2 = new GregorianCalendar(year + 1, futureMonth - 12, 1);
           int day2 = cal2.get(Calendar.DAY_OF_YEAR);
           int last = fCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
           return last - day + day2;
       }

       Calendar cal2 = new GregorianCalendar(year, futureMonth, 1);
       int day2 = cal2.get(Calendar.DAY_OF_YEAR);
       return day2 - day;
   }

   /**
    * Midnight today in the requester's zone; every day-offset helper starts here, so its results
    * carry no time of day.
    */
   private Calendar todayCalendar()
   {
       Calendar cal = getCalendar();
       truncate(cal);
       return cal;
   }

   private void truncate(Calendar cal)
   {
       cal.set(Calendar.HOUR_OF_DAY, 0);
       cal.set(Calendar.MINUTE, 0);
       cal.set(Calendar.SECOND, 0);
       cal.set(Calendar.MILLISECOND, 0);
   }

   public String today()
   {
       return stringFromDate(todayCalendar());
   }

   public String yesterday()
   {
       return daysAgo(1);
   }

   private String startOfThisWeek()
   {
       int today = fCalendar.get(Calendar.DAY_OF_WEEK);
       int first = fCalendar.getFirstDayOfWeek();
       // Gives the days since the week's first day for the default locale: with Sunday first (1)
       // and Wednesday today (4), (4 - 1 + 7) % 7 = 3. Adding 7 keeps the dividend positive.
       int delta = (today - first + 7) % 7;
       return daysAgo(delta);
   }

   private String startOfThisMonth()
   {
       int days = daysSinceFirstDayOfThisMonth();
       return daysAgo(days);
   }

   private String startOfThisQuarter()
   {
       int days = daysSinceFirstDayOfThisQuarter();
       return daysAgo(days);
   }

   private String startOfLastWeek()
   {
       int today = fCalendar.get(Calendar.DAY_OF_WEEK);
       int first = fCalendar.getFirstDayOfWeek();
       int delta = (today - first + 7) % 7;
       return daysAgo(delta + 7);
   }

   private String startOfNextWeek()
   {
       int today = fCalendar.get(Calendar.DAY_OF_WEEK);
       int first = fCalendar.getFirstDayOfWeek();
       // On the week's first day the inner term is 0, so delta is 7 and the result is the
       // following week's start, not today.
       int delta = 7 - (today - first + 7) % 7;
       return daysFromToday(delta);
   }

   private String startOfTwoWeekFromNow()
   {
       int today = fCalendar.get(Calendar.DAY_OF_WEEK);
       int first = fCalendar.getFirstDayOfWeek();
       int delta = 7 - (today - first + 7) % 7;
       return daysFromToday(delta + 7);
   }

   private String startOfNextMonth()
   {
       int days = daysTillNextMonth();
       return daysFromToday(days);
   }

   private String startOfTwoMonthsFromNow()
   {
       int days = daysTillTwoMonthsFromNow();
       return daysFromToday(days);
   }

   private String startOfNextQuarter()
   {
       int days = daysTillNextQuarter();
       return daysFromToday(days);
   }

   private String startOfTwoQuartersFromNow()
   {
       int days = daysTillTwoQuartersFromNow();
       return daysFromToday(days);
   }

   /**
    * Counts from midnight today, so daysAgo(0) is the start of today.
    */
   private String daysAgo(int days)
   {
       Calendar c = todayCalendar();
       c.add(Calendar.DATE, 0 - days);
       return stringFromDate(c);
   }

   /**
    * Unlike the day helpers, this keeps the current time of day and shifts fCalendar itself.
    */
   public String minutesAgo(int minutes)
   {
       init();
       fCalendar.add(Calendar.MINUTE, 0 - minutes);
       return stringFromDate(fCalendar);
   }

   public String daysFromToday(int days)
   {
       Calendar c = todayCalendar();
       c.add(Calendar.DATE, days);
       return stringFromDate(c);
   }

   private String tomorrow()
   {
       Calendar c = todayCalendar();
       c.add(Calendar.DATE, 1);
       return stringFromDate(c);
   }

   /**
    * The year comes from fCalendar in the requester's zone, but the date is built and formatted in
    * the default zone, as in ymd.
    */
   private String januaryFirst()
   {
       int year = fCalendar.get(Calendar.YEAR);
       return StringUtil.stringFromDate(new GregorianCalendar(year, Calendar.JANUARY, 1).getTime());
   }

   private String nextJanuaryFirst()
   {
       int year = fCalendar.get(Calendar.YEAR);
       return StringUtil.stringFromDate(new GregorianCalendar(year + 1, Calendar.JANUARY, 1).getTime());
   }

   private String startOfTwoYearsFromNow()
   {
       int year = fCalendar.get(Calendar.YEAR);
       return StringUtil.stringFromDate(new GregorianCalendar(year + 2, Calendar.JANUARY, 1).getTime());
   }

   private String lastJanuaryFirst()
   {
       int year = fCalendar.get(Calendar.YEAR);
       return StringUtil.stringFromDate(new GregorianCalendar(year - 1, Calendar.JANUARY, 1).getTime());
   }

   /**
    * Adds the day before going back a year, so the end is the midnight after today's counterpart
    * last year and that day is included.
    */
   private String lastYearToDate()
   {
       Calendar c = todayCalendar();
       c.add(Calendar.DATE, 1);
       c.add(Calendar.YEAR, -1);
       return stringFromDate(c);
   }

   /**
    * Uses the same ordering one quarter back: three months before tomorrow's midnight.
    */
   private String lastQuarterToDate()
   {
       Calendar c = todayCalendar();
       c.add(Calendar.DATE, 1);
       c.add(Calendar.MONTH, -3);
       return stringFromDate(c);
   }

   public String getDuringLastBeginDate(String count, Duration duration)
   {
       return getDuringLastOrNextDate(count, duration, -1);
   }

   public String getDuringNextEndDate(String count, Duration duration)
   {
       return getDuringLastOrNextDate(count, duration, 1);
   }

   /*
    * Note: expresses date in local time.
    */
   private String getDuringLastOrNextDate(String count, Duration duration, int factor)
   {
       init();

       // count must be a decimal integer; otherwise Integer.parseInt throws NumberFormatException,
       // which nothing here catches.
       int cnt = Integer.parseInt(count);
       
       // factor is -1 for last and 1 for next, so count 3 with DAYS and factor -1 moves now back
       // three days and keeps the time of day. A duration not listed leaves now unchanged.
       if (duration.equals(Duration.HOURS))
           fCalendar.add(Calendar.HOUR, factor * cnt);
       else if (duration.equals(Duration.DAYS))
           fCalendar.add(Calendar.DAY_OF_MONTH, factor * cnt);
       else if (duration.equals(Duration.WEEKS))
           fCalendar.add(Calendar.DAY_OF_MONTH, factor * 7 * cnt);
       else if (duration.equals(Duration.MONTHS))
           fCalendar.add(Calendar.MONTH, factor * cnt);
       else if (duration.equals(Duration.YEARS))
           fCalendar.add(Calendar.YEAR, factor * cnt);
       
       return stringFromDate(fCalendar);
   }

    public String getDuringLastBeginDateLocalTime(String count, Duration duration)
    {
        return getDuringLastOrNextDateLocalTime(count, duration, -1);
    }

    public String getDuringNextEndDateLocalTime(String count, Duration duration)
    {
        return getDuringLastOrNextDateLocalTime(count, duration, 1);
    }

    private String getDuringLastOrNextDateLocalTime(String count, Duration duration, int factor)
    {
        String dateTime = getDuringLastOrNextDate(count, duration, factor);
        // The literal \\ yields one backslash, so the text reads __{{ts \ followed by the
        // timestamp and then }}__.
        return "__{{ts \\" + dateTime + "}}__";
    }

   public String getDuringLastFullBegin(String count, Duration duration)
   {
       init();

       int cnt = Integer.parseInt(count);
       
       // Only FULL_MONTHS shifts: count 2 from month index 4 moves to month index 2, steps back to
       // its 1st and truncates to midnight. Any other duration returns the current moment.
       if (duration.equals(Duration.FULL_MONTHS))
       {
           fCalendar.add(Calendar.MONTH, 0 - cnt);
           int days = fCalendar.get(Calendar.DAY_OF_MONTH) - 1;
           fCalendar.add(Calendar.DAY_OF_MONTH, 0 - days);
           truncate(fCalendar);
       }
       
       return stringFromDate(fCalendar);
   }

   public String getDuringLastFullEnd(String count, Duration duration)
   {
       init();
       
       // The result is the previous month's last second: midnight on this month's 1st minus one
       // second.
       if (duration.equals(Duration.FULL_MONTHS))
       {
           truncate(fCalendar); // Start at hh:mm:ss = 00:00:00
           fCalendar.set(Calendar.DAY_OF_MONTH, 1); // start the first of month.
           fCalendar.add(Calendar.SECOND, -1);
       }
       
       return stringFromDate(fCalendar);
   }

    public String getEarlierThanDateLocalTime(boolean ago, String count, Duration duration)
    {
        String argument = getEarlierThanDate(ago, count, duration);
        return "__{{ts \\" + argument + "}}__";
    }
  
    public String getEarlierThanDate(boolean ago, String count, Duration duration)
    {
        init();

        int cnt = Integer.parseInt(count);
        // ago reverses the direction, so count 2 with QUARTERS and ago true moves six months back.
        if (ago)
            cnt = -1 * cnt;
           
        // MINUTES stands outside the else-if chain, but no later test matches it, so only one
        // shift applies.
        if (duration.equals(Duration.MINUTES))
            fCalendar.add(Calendar.MINUTE, cnt);
        
        if (duration.equals(Duration.HOURS))
            fCalendar.add(Calendar.HOUR, cnt);
        else if (duration.equals(Duration.DAYS))
            fCalendar.add(Calendar.DAY_OF_MONTH, cnt);
        else if (duration.equals(Duration.WEEKS))
            fCalendar.add(Calendar.DAY_OF_MONTH, cnt * 7);
        else if (duration.equals(Duration.MONTHS))
            fCalendar.add(Calendar.MONTH, cnt);
        else if (duration.equals(Duration.QUARTERS))
            fCalendar.add(Calendar.MONTH, cnt * 3);
        else if (duration.equals(Duration.YEARS))
            fCalendar.add(Calendar.YEAR, cnt);
       
        return stringFromDate(fCalendar);
    }

    /**
     * Week-of-year under the given rules; Calendar.MONDAY with a minimum of 4 days follows ISO
     * 8601 week numbering.
     */
    public static int weekNumber(Date date, int firstDayOfWeek, int minimalDaysInFirstWeek)
    {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.setFirstDayOfWeek(firstDayOfWeek);
        calendar.setMinimalDaysInFirstWeek(minimalDaysInFirstWeek);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }
}
