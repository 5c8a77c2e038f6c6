/*
 * Turns a count of seconds into readable text in a style chosen at construction, either from the
 * plain word "compact" or from a JSON object with "hoursPerDay" and "type". format rounds decimal
 * input to a whole second, strips the sign, hands the magnitude to a style method and then puts a
 * leading '-' back. The styles build on one another: stockFormat splits seconds into days, hours,
 * minutes and seconds using the configured day length, stockSansSeconds rounds that to the minute
 * and drops the seconds, verboseFormat turns that result into words, and compactFormat picks a
 * form by the day count. Any unrecognised type falls back to stock.
 */
package ds;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Duration formatting support class
 *
 */
public class DurationFormatter extends Formatter
{
    private static final String NOT_A_VALID_DURATION = "The data value \"{0}\" cannot be formatted as a numeric value.";
    private static final String HOURS_PER_DAY = "hoursPerDay";
    private static final String TYPE = "type";
    private static final String FORMAT_COMPACT = "compact";
    private static final String FORMAT_STOCK = "stock";
    private static final String FORMAT_STOCK_SANS_SECONDS = "stock_sans_seconds";
    private static final String FORMAT_HH_MM_SS = "hh_mm_ss";
    private static final String FORMAT_VERBOSE = "verbose";
    
    /**
     * Sets the length of a day for stock and compact output; with 8, for example, 28800 seconds
     * count as one day.
     */
    private double fHoursPerDay = 24;
    /**
     * Any value not matched in format, including a misspelled type, produces stock output.
     */
    private String fType = FORMAT_STOCK;
    
/*
 * Constructors
 */

    // -----------------------------------------------------------------------------------
    // DurationFormtter
    // -----------------------------------------------------------------------------------
    /**
     * Constructs a formatter object with an empty format (stock formatting).
     */
    public DurationFormatter()
    {
        super("");
    }


    // -----------------------------------------------------------------------------------
    // DurationFormatter
    // -----------------------------------------------------------------------------------
    /**
     * The format is either "compact" or a JSON object with optional "hoursPerDay" and "type" properties.
     */
    public DurationFormatter(String format)
    {
        super(format);

        if (!StringUtil.empty(format))
        {
            // The exact word "compact" is matched before JSON parsing; a bare word such as
            // "hh_mm_ss" is not JSON and leaves the stock defaults.
            if (format.equals(FORMAT_COMPACT))
            {
                fType = FORMAT_COMPACT;
            }
            else
            {
                try
                {
                    JSONObject json = new JSONObject(format);
                    
                    if (json.has(HOURS_PER_DAY))
                        fHoursPerDay = json.getDouble(HOURS_PER_DAY);
                    
                    if (json.has(TYPE))
                        fType = json.getString(TYPE);
                }
                catch (JSONException e)
                {
                    // just fall back to stock
                }
            }
        }
    }

    /**
     * Empty input returns "" here as well as in the two-argument overload.
     */
    public String format(String value) throws QueryException
    {
        if (StringUtil.empty(value))
            return "";
        return format(value,null);
    }
    
    // -----------------------------------------------------------------------------------
    // format
    // -----------------------------------------------------------------------------------
    /**
     * Gets a string that represents the duration in number of seconds specified.
     * @param value the duration in number of seconds (represented as a string, can be negative; decimals are rounded)
     * @return the formatted duration
     * @throws QueryException when the value is not numeric
     */
    @Override
    public String format(String value, IRow row) throws QueryException
    {
        if (StringUtil.empty(value))
            return "";

        try
        {
            long duration;
            
            // Text containing a dot is rounded half up, so "90.5" gives 91 and "-90.5" gives -90;
            // other text must be a plain long, so "1e3" fails and becomes a QueryException.
            if (value.contains("."))
            {
                duration = Math.round(Double.valueOf(value));
            }
            else
                duration = Long.parseLong(value);
            
            boolean negative = duration < 0;
                
            if (negative)
                duration = -duration;

            String s;
            
            if (fType.equals(FORMAT_STOCK_SANS_SECONDS))
                s = stockSansSeconds(duration);
            else if (fType.equals(FORMAT_HH_MM_SS))
                s = hhmmssFormat(duration);
            else if (fType.equals(FORMAT_VERBOSE))
                s = verboseFormat(duration);
            else if (fType.equals(FORMAT_COMPACT))
                s = compactFormat(duration);
            else
                s = stockFormat(duration);
        
            // The sign is added to the finished text, so -3725 in stock style gives "-01:02:05".
            return (negative?"-":"") + s;
        }
        catch (NumberFormatException e)
        {
            throw new QueryException(MessageFormat.format(NOT_A_VALID_DURATION,value),null);
        }
    }
    
    private String verboseFormat(long duration)
    {
        // Below one minute the seconds count is given directly, so 45 gives "45 seconds".
        if (duration < 60)
            return duration + " seconds";
        
        String s = stockSansSeconds(duration);

        // The colon splits "[N day(s) ]HH:MM"; for 90061 seconds this is "1 day 01:01", so i is 8,
        // daysPart is "1 day", and the result is "1 day 1 hour 1 minute".
        final int i = s.indexOf(':');
        final String daysPart = i < 3 ? "" : s.substring(0, i - 3);

        final int hours = Integer.valueOf(s.substring(i-2,i));
        final int minutes = Integer.valueOf(s.substring(i+1,i+3));
        
        return (daysPart + (hours == 0 ? "" : hours == 1 ? " 1 hour" : " " + hours + " hours") + (minutes == 0 ? "" : minutes == 1 ? " 1 minute" : " " + minutes + " minutes")).trim();
    }
    
    private String hhmmssFormat(long duration)
    {
        // Hours are never folded into days, so 90061 gives "25:01:01".
        final long hours =  duration/3600;
        duration -= hours*3600;

        final long minutes =  duration/60%60;
        final long seconds =  duration%60;
        
        return shortFormat(seconds,minutes,hours,0);
    }

    private String stockSansSeconds(long duration)
    {
        // Rounds half up to a minute, so 89 becomes 60 and 90 becomes 120, and the trailing ":SS"
        // is then cut off.
        duration = Math.round(duration/60D)*60;     // round to nearest minute
        
        final String s = stockFormat(duration);
        return s.substring(0, s.length() - 3);
    }

    private String stockFormat(long duration)
    {
        // note: this code will make fHoursPerDay = 0 do something other than cause a DivideByZero exception

        final long days =  Math.round(Math.floor(duration/(3600D * fHoursPerDay)));
        // Flooring keeps fractional day lengths exact: with 8 hours per day, 30000 seconds give 1
        // day and a 1200-second remainder, shown as "1 day 00:20:00".
        duration -= Math.round(Math.floor(days * 3600D * fHoursPerDay));
        
        final long hours =  duration/3600;
        duration -= hours*3600;

        final long minutes =  duration/60%60;
        final long seconds =  duration%60;
        
        return shortFormat(seconds,minutes,hours,days);
    }

    private String shortFormat(long seconds,long minutes,long hours,long days)
    {
        // The day part appears only for one day or more and is singular only at exactly 1.
        if (days > 0)
        {
            return String.format("%d %s %02d:%02d:%02d",days,days == 1 ? "day" : "days",hours,minutes,seconds);
        }
        else
        {
            return String.format("%02d:%02d:%02d",hours,minutes,seconds);
        }
    }

    private String compactFormat(long duration)
    {
        // note: this code will make fHoursPerDay = 0 do something other than cause a DivideByZero exception

        final double exactDays = duration/(3600D * fHoursPerDay);
        
        final long days =  Math.round(Math.floor(exactDays));
        final boolean wholeDays = Math.floor(exactDays) == exactDays;
        
        // At 24 hours per day, 8640000 seconds give "100 days", 259200 give "3.0 days", 86400 give
        // "1.0 day", 129600 give "1 day 12:00", and anything under a day uses stock form; %.1f
        // follows the default locale's decimal separator.
        if (days >= 100)
            return String.format("%d days",days);
        else if (days >= 2)
            return String.format("%.1f days",exactDays);
        else if (days >= 1)
            return wholeDays ? "1.0 day" : stockSansSeconds(duration);
        else
            return stockFormat(duration);
    }
}
