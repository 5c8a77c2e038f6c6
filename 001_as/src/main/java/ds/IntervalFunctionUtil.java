/*
 * Compares and ranks interval functions, the names that say how date-time values are grouped.
 * Every method treats a null or empty name as "no_grouping". timeGranularity maps each known name
 * to a bucket count, so callers can order functions from coarse to fine.
 */
package ds;

public class IntervalFunctionUtil
                implements IConstants
    {
    /**
     * Two empty names are equal, and an empty name equals "no_grouping". Otherwise the names are
     * compared case-sensitively.
     */
    public static boolean isSameIntervalFunction (String intervalFunction1, String intervalFunction2)
        {
        if (StringUtil.empty(intervalFunction1))
            intervalFunction1 = "no_grouping";
        if (StringUtil.empty(intervalFunction2))
            intervalFunction2 = "no_grouping";
        return intervalFunction1.equals(intervalFunction2);
        }
        
    /**
     * Larger results mean finer grouping: top_of_hour gives 8760 = 365 × 24, and
     * top_of_quarter_hour gives 35040 = 8760 × 4. The three week variants all give 52, so they
     * rank equal. An unknown name gives 0, which ranks below "year".
     */
    public static int timeGranularity (String intervalFunction)
        {
        if (StringUtil.empty(intervalFunction))
            intervalFunction = "no_grouping";
        if (intervalFunction.equals("year"))
            return 1;
        if (intervalFunction.equals("quarter"))
            return 4;
        if (intervalFunction.equals("day_of_week"))
            return 7;
        if (intervalFunction.equals("month"))
            return 12;
        if (intervalFunction.equals("hour_of_day"))
            return 24;
        if (intervalFunction.equals("day_of_month"))
            return 31;
        if (intervalFunction.equals("top_of_year"))
            return 1;
        if (intervalFunction.equals("top_of_quarter"))
            return 4;
        if (intervalFunction.equals("top_of_month"))
            return 12;
        if (intervalFunction.equals("top_of_week_sunday"))
            return 52;
        if (intervalFunction.equals("top_of_week_monday"))
            return 52;
        if (intervalFunction.equals("top_of_week_saturday"))
            return 52;
        if (intervalFunction.equals("top_of_day"))
            return 365;
        if (intervalFunction.equals("top_of_hour"))
            return 8760;
        if (intervalFunction.equals("top_of_quarter_hour"))
            return 35040;
        if (intervalFunction.equals("no_grouping"))
            return 34164000; // some arbitrary big number
        return 0;
        }
    
    public static boolean isNoGrouping (String intervalFunction)
        {
        return StringUtil.empty(intervalFunction) || intervalFunction.equals("no_grouping");
        }
    
    }
