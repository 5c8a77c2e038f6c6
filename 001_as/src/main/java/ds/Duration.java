/*
 * Wraps a string that names either a relative period or an interval unit, and checks candidate
 * strings against two fixed sets of named constants. isValidDuring accepts the nineteen period
 * names, such as "today" or "last quarter to date", while isValidDuringLastInterval accepts the
 * eight unit names, such as "hours" or "full months". Matching is exact and case-sensitive, going
 * through equals(Duration), which compares the wrapped text.
 */
package ds;

public class Duration
{
    /**
     * These constants form the accepted sets; a new one is recognised only after it is also added
     * to the matching isValid check below.
     */
    public static final Duration TODAY = new Duration("today");
    public static final Duration YESTERDAY = new Duration("yesterday");
    public static final Duration TOMORROW = new Duration("tomorrow");
    public static final Duration THIS_WEEK = new Duration("this week");
    public static final Duration THIS_MONTH = new Duration("this month");
    public static final Duration THIS_QUARTER = new Duration("this quarter");
    public static final Duration THIS_YEAR = new Duration("this year");
    public static final Duration LAST_WEEK = new Duration("last week");
    public static final Duration LAST_MONTH = new Duration("last month");
    public static final Duration LAST_QUARTER = new Duration("last quarter");
    public static final Duration LAST_YEAR = new Duration("last year");
    public static final Duration NEXT_WEEK = new Duration("next week");
    public static final Duration NEXT_MONTH = new Duration("next month");
    public static final Duration NEXT_QUARTER = new Duration("next quarter");
    public static final Duration NEXT_YEAR = new Duration("next year");
    public static final Duration THIS_YEAR_TO_DATE = new Duration("this year to date");
    public static final Duration LAST_YEAR_TO_DATE = new Duration("last year to date");
    public static final Duration THIS_QUARTER_TO_DATE = new Duration("this quarter to date");
    public static final Duration LAST_QUARTER_TO_DATE = new Duration("last quarter to date");
    public static final Duration MINUTES = new Duration("minutes");
    public static final Duration HOURS = new Duration("hours");
    public static final Duration DAYS = new Duration("days");
    public static final Duration WEEKS = new Duration("weeks");
    public static final Duration MONTHS = new Duration("months");
    public static final Duration YEARS = new Duration("years");
    public static final Duration QUARTERS = new Duration("quarters");
    public static final Duration FULL_MONTHS = new Duration("full months");
    
    private String fDuration;
    
    /**
     * Accepts any string without checking it against the constants.
     */
    public Duration(String duration)
    {
        fDuration = duration;
    }
    
    @Override
    public String toString()
    {
        return fDuration;
    }

    /**
     * Overloads equals with a Duration parameter rather than overriding Object.equals, so
     * collections and Object.equals callers still compare identity; "Today" does not match TODAY.
     */
    public boolean equals(Duration duration)
    {
        return fDuration.equals(duration.toString());
    }

    public static boolean isValidDuring(String duration)
    {
        // An empty input returns false before any Duration is built.
        if (StringUtil.empty(duration))
            return false;
        
        Duration d = new Duration(duration);
        
        // For example "this week" matches THIS_WEEK and returns true, while "this  week" with two
        // spaces returns false.
        return  d.equals(TODAY) ||
                d.equals(YESTERDAY) ||
                d.equals(TOMORROW) ||
                d.equals(THIS_WEEK) ||
                d.equals(THIS_MONTH) ||
                d.equals(THIS_QUARTER) ||
                d.equals(THIS_YEAR) ||
                d.equals(LAST_WEEK) ||
                d.equals(LAST_MONTH) ||
                d.equals(LAST_QUARTER) ||
                d.equals(LAST_YEAR) ||
                d.equals(NEXT_WEEK) ||
                d.equals(NEXT_MONTH) ||
                d.equals(NEXT_QUARTER) ||
                d.equals(NEXT_YEAR) ||
                d.equals(THIS_YEAR_TO_DATE) ||
                d.equals(LAST_YEAR_TO_DATE) ||
                d.equals(THIS_QUARTER_TO_DATE) ||
                d.equals(LAST_QUARTER_TO_DATE);
    }

    public static boolean isValidDuringLastInterval(String duration)
    {
        if (StringUtil.empty(duration))
            return false;
        
        Duration d = new Duration(duration);
        
        // Unit names are plural only, so "hour" returns false while "hours" returns true.
        return  d.equals(MINUTES) ||
                d.equals(HOURS) ||
                d.equals(DAYS) ||
                d.equals(WEEKS) ||
                d.equals(MONTHS) ||
                d.equals(YEARS) ||
                d.equals(QUARTERS) ||
                d.equals(FULL_MONTHS);
    }
}
