package as;

import ds.DataServer;
import ds.QueryException;
import ds.StringSet;
import ds.StringUtil;
import ds.UserSession;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * I attempt to get the data type of the data read from file,
 * i.e., a SQL date, time or date/time?  I will also attempt
 * to format the field value as a MySQL date/time literal.
 * I don't handle all date or time formats, just common ones.
 * 
 * <P>Assumes the machine that created the file may be different
 * from that of the imported application server but the locale
 * should be the same.  Specifically, assumes that the dates in
 * the imported file are formatted using the local rules for date
 * format.
 * 
 */
public class DateValidator {

    // The order of these formats matters: the first one that
    // matches is used.
    //
    // Date formats are used with a space char or colon char as the
    // separator between the date and time.
    private static final String dates[] = {
        "MM/dd/yy",
        "dd/MM/yy",
        "MMM dd yy",
        "dd MMM yy",
        "dd-MMM-yy",
        //
        "MM/dd/yyyy",
        "dd/MM/yyyy",
        "EEE MMM dd yyyy",
        "EEE dd MMM yyyy",
        "EEE dd-MMM-yyyy",
        "EEE dd MMM yyyy",
        "dd/MMM/yyyy",
        "MMM dd yyyy",
        "dd-MMM-yyyy",
        "dd MMM yyyy",
        "yyyy-MM-dd", 
        "yyyy.MM.dd",
        "yyyyMMdd",
        //
        "MM-dd-yyyy",
        "dd-MM-yyyy",
        "MM.dd.yyyy",
        "dd.MM.yyyy",
        "MM/dd/yyyy EEE",
        //
        "MMM yyyy",
        "MMM-yyyy",
        "MM/yyyy",
        "MM-yyyy",
    };
    
    // These are combined with each date format to make a full 
    // date/time format, e.g., "yyyy-MM-dd HH:mm".
    private static final String times[] = {
        "HH:mm", /* hours:minutes */
        "hh:mmaa", /* with AM/PM */
        "HH:mm z", /* minutes, zone */
        "hh:mmaa z", /* AM/PM, zone */
        "HH:mm:ss", /* hours:minutes:seconds */
        "hh:mm:ssaa", /* AM/PM */
        "HH:mm:ss z", /* seconds, zone */
        "hh:mm:ssaa z", /* AM/PM, zone */
        "HH:mm:ss.SSS", /* milliseconds */
        "hh:mm:ss.SSSaa", /* AM/PM */
        "HH:mm:ss.SSS z", /* seconds, zone */
        "hh:mm:ss.SSSaa z", /* AM/PM, zone */
    };
    
    // These formats do not need time formats combined to them.
    private static final String combinations[] = {
        "EEE MMM dd HH:mm:ss yyyy",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
    };
    
    /**
     * Non-lenient formatter whose pattern is switched for each test.
     */
    private SimpleDateFormat fDateFormat;

    /**
     * Month and day names in the MMM and EEE patterns match only in this locale. It is the user
     * session's locale when a session exists, and the JVM default otherwise.
     */
    public DateValidator() {
        UserSession session = DataServer.getUserSession();
        Locale locale = (session == null) ?  
            Locale.getDefault() : session.getLocale();

        // The starting pattern is replaced before every parse by applyPattern, so it only needs to
        // be a valid pattern.
        fDateFormat = new SimpleDateFormat(dates[0], locale);
        // Strict parsing makes "13/01/04" fail "MM/dd/yy" instead of rolling over into the next
        // year. This is what lets the order of the dates array tell month-first from day-first.
        fDateFormat.setLenient(false);
    }

    /**
     * Tests if all values in an array are the same type of date
     * format and, if so, will return that format so we know
     * what format to use to format a valid date/time literal for 
     * MySQL. We return the simplest pattern that applies to 
     * all values.
     * 
     * <P>Any value that is null, empty, "-", "NULL" or a zero
     * date is ignored.
     * 
     * 
     * @param values the string array
     * @return null if the array items dot not have the same
     * format or else the single pattern that would match any
     * of the values.
     */
    public String testDate(String values[]) {
        StringSet patterns = new StringSet();
        
        for (int i = 0; i < values.length; i++) {
            
            if (empty(values[i])) continue;
                
            String pattern = testDate(values[i]);
            
            // A single value that matches no format rejects the whole array, even if every other
            // value parses.
            if (pattern == null) return null; 
            
            patterns.add(pattern);
        }
        int size = patterns.size();
        
        // This would arise if all the data values are empty.
        if (size == 0) return null;
            
        // All items have the same pattern.
        String[] patternArray = patterns.toArray();
        if (size == 1) return patternArray[0];
        
        // More than two formats, we can't handle.
        if (size > 2) return null;
        
        // If it's comprised of two patterns, the search would have found them
        // in the reverses order and so we must test both ways.
        // 1. If one is MMdd* and the other is ddMM* then use ddMM* pattern.
        String p1 = patternArray[0];
        String p2 = patternArray[1];
        // Example: "01/02/04" matches "MM/dd/yy" first, but "25/02/04" can only match "dd/MM/yy".
        // An array holding both must be day-first, so the dd pattern is returned whichever order
        // the two appear in.
        if (p1.contains("MMM") || p2.contains("MMM")) return null;
        if (p1.startsWith("MM") && p2.startsWith("dd")) return p2;
        if (p1.startsWith("dd") && p2.startsWith("MM")) return p1;
        // Any other pair, such as a date-only pattern and a date/time pattern, has no single
        // pattern that fits both.
        return null;
    }
    
    /**
     * Test if value is an empty value, i.e., something
     * we will not convert from an input value to SQL.
     * 
     * @param value the value to test
     * @return true if is an empty value.
     */
    private boolean empty(String value) {
        if (StringUtil.empty(value)) return true;
        if (value.equals("-")) return true;
        if (value.equals("NULL")) return true;
        // MySQL zero dates would fail the strict parse, so they are treated as no value instead of
        // as bad input.
        if (value.equals("0000-00-00")) return true;
        if (value.equals("0000-00-00 00:00:00")) return true;
        return false;
    }

    /**
     * Normalize the string by removing any commas, 
     * converting any doubled spaces to single spaces and
     * removing the space before AM/PM markers.
     * 
     * @param str the string to normalize
     * @return the normalized string.
     */
    private String normalize(String str) {
        
        // Text for which StringUtil.empty holds is returned unchanged.
        if (StringUtil.empty(str)) return str;
        
        // Dropping commas lets "Wed, Feb 01, 2006" match "EEE MMM dd yyyy".
        str = str.replace(",", "");
        // This is a single pass, so a run of three or four spaces still leaves two spaces.
        str = str.replace("  ", " ");
        // The time patterns put "aa" right after the digits, as in "hh:mmaa", so "7:02 PM" becomes
        // "7:02PM" to match them.
        str = str.replace(" AM", "AM");
        str = str.replace(" am", "am");
        str = str.replace(" PM", "PM");
        str = str.replace(" pm", "pm");
        
        return str;
    }
    
    /**
     * Returns the test date format or null if the text does
     * not match any of the formats.  The search is ordered
     * so that the first format to match is the one returned.
     * For this reason, the formats are in some order so that
     * formats that are close in lengths but different return
     * success. Specically, "MM/dd/yy" must come earlier than
     * "MMM dd yy."  This differentiation is important when full 
     * arrays of date are tested as it allows the set of what
     * looks like all "MM/dd/yy" dates (look at the month numbers)
     * but only a few dates that are month day year like "02 04 04"
     * (look at the month numbers)
     * 
     * @param text the text to test
     * @return the test date format string.
     */
    public String testDate(String text) {
        
        // This normalization must stay the same as the one in mysqlLiteral, or a pattern found
        // here may not parse the same text there.
        text = normalize(text);
        
        // Test if the time is part of the text,
        // Try test all combinations of date format, time format.
        if (text.contains(":")) {
            // Date patterns form the outer loop, so an earlier date pattern wins with any time
            // pattern before a later date pattern is tried.
            for (int i = 0; i < dates.length; i++) {
                for (int j = 0; j < times.length; j++) {

                    // Try a space, then a colon, as the separator
                    // between the date and the time.
                    
                    String pattern = dates[i] + " " + times[j];
                    if (parse(pattern, text) != null) return pattern;
        
                    pattern = dates[i] + ":" + times[j];
                    if (parse(pattern, text) != null) return pattern;
                }
            }
            
            // For formats that are a complete format and do not
            // need to be combined with a time string.
            for (int i = 0; i < combinations.length; i++) 
                if (parse(combinations[i], text) != null) return combinations[i]; 
        }
        
        // Try test for just a date, e.g., "2008-01-01", "12/01/2004".
        for (int i = 0; i < dates.length; i++) 
            if (parse(dates[i], text) != null) return dates[i];

        // Null when nothing matches, which includes a time on its own such as "7:04:48 PM".
        return null;
    }

    /**
     * Parse the text with the pattern for a date/time value.
     * <P>Because calls SimpleDateFormat.parse() is performed with
     * a lenient value of false, values that do not form a valid
     * date get rejected.
     * <P>Since the SimpleDateFormat.parse() does not force the entire
     * string to parse, we check the text length vs. return pos.  If
     * the textlen is > ParsePosition.getIndex() after calling
     * SimpleDateFormat.parse() then only a truncated string was parsed
     * and so we reject it.
     * 
     * @param format the format to use
     * @param text the data to parse.
     * @return null on parse error or else the parsed format
     */
    private String parse(String format, String text) {

        // The shared formatter's pattern is changed on every call, so one instance must not be
        // used by two threads at once.
        fDateFormat.applyPattern(format);
        ParsePosition pos = new ParsePosition(0);
        // A failed parse returns null instead of throwing.
        if (fDateFormat.parse(text, pos) == null) return null;
            
        // If SimpleDateFormat.parse has bailed on the parse before 
        // the end of the text then the format was not correct.
        if (pos.getIndex() != text.length()) return null;
        return format;
    }
    
    /**
     * We want to form a MySQL date/time literal 
     * from the date/time format used to write the value to file.
     * 
     * <P>The original format looks like "Wed Feb 01 2006" or if
     * may include time "Thu Jul 14 2005 15:02:53.000" or "07/31/2005 7:02:48 PM" or
     * "7:04:48 PM"
     * 
     * @see java.text.SimpleDateFormat
     * @param text the text to parse
     * @param format the format to use
     * @param column the column name (for error reporting only)
     * @param row the row number (for error reporting only)
     * @return the text as a valid MySQL literal.
     * @throws QueryException on an unrecognized date format
     */
    public String mysqlLiteral(String text, String format, String column, int row) 
        throws QueryException {

        // Empty values have no literal.
        if (empty(text)) return null;
        
        // This must match the normalization in testDate; format is expected to be a pattern that
        // testDate returned.
        text = normalize(text);
        
        fDateFormat.applyPattern(format);
        
        ParsePosition pos = new ParsePosition(0);
        Date date = fDateFormat.parse(text, pos);
        
        // If the parse failed, retry in a zone with the same raw
        // offset but no daylight saving time, since a local time
        // skipped by a DST change is rejected by the strict parse.
        if (date == null) {
            // Store a temp. zone, and save.
            TimeZone storedZone = fDateFormat.getTimeZone();
            // Example: in a zone at UTC+1 that moves clocks forward at 02:00, a local time of
            // 02:30 on that day does not exist. The fixed +1h zone accepts it.
            SimpleTimeZone temporaryZone = new SimpleTimeZone(storedZone.getRawOffset(), "simple");
            fDateFormat.setTimeZone(temporaryZone);
            date = fDateFormat.parse(text, new ParsePosition(0));
            // The original zone is put back so later parses are not affected by the retry.
            fDateFormat.setTimeZone(storedZone);
            
            if (date == null) 
                throw new BadValueException("Bad value for date/time field: " + text + 
                        " in field " + column + " on row " + row);
        }

        return StringUtil.stringFromDate(date);
    }
}
