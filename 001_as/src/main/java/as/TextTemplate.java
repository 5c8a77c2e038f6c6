/*
 * Expands ${name} placeholders in a string and lists the placeholder names found in it. process
 * and parse scan the text in the same way. After "${" they count nested braces, so a placeholder
 * ends at the first "}" at depth zero; an unclosed placeholder is copied as it is by process and
 * skipped by parse. get supplies each value: it checks the built-in date names first unless they
 * are disabled, then the map filled by setVariable. The time zone set on the instance applies to
 * every date variable.
 */
package as;

import ds.StringHashMap;
import ds.StringSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TextTemplate
{
    /**
     * A name that starts with this prefix is formatted with the rest of the name as a
     * SimpleDateFormat pattern, so ${date:yyyy} gives the current year.
     */
    private static final String DATE_VARIABLE_PREFIX = "date:";
    private static final String NICE_DATE_FORMAT = "MMMM d, yyyy";
    private final static String DATE = "date";

    public TextTemplate()
    {
    }

    public void setVariable(String name, String value)
    {
        fVariables.put(name, value);
    }

    /**
     * Copies text one character at a time, replacing each closed placeholder with the value from
     * get.
     */
    public String process(String text)
    {
        StringBuffer buf = new StringBuffer();
        int length = text.length();

        for(int i=0; i<length; i++)
        {
            char c = text.charAt(i);
            // The i != length-1 test keeps charAt(i+1) inside the string, so a '$' as the last
            // character is copied as a plain character.
            if (c == '$' && (i != (length-1)) && (text.charAt(i+1) == '{'))
            {
                // Skips past "${" so that start points at the first character of the name.
                i += 2;
                int start = i;

                int depth = 0;
                // For "${a{b}c}" the inner "{" raises depth to 1 and its "}" lowers it to 0, so
                // the scan stops only at the last "}" and the name is "a{b}c".
                while ((i < length) && 
                       (depth > 0 || text.charAt(i) != '}'))
                {
                    if (text.charAt(i) == '{')
                    {
                        depth++;
                    } else {
                        if (text.charAt(i) == '}')
                        {
                            depth--;
                        } 
                    }
                    i++;
                }

                // For "x${a" the scan reaches the end, so the text from start-2 ("${a") is
                // appended, and the for loop also ends because i equals length.
                if (i == length)
                {
                    // It is missing the final curly brace. Keep that part as it is.
                    buf.append(text.substring(start-2));
                } else {
                    // The name leaves out both braces, and "${}" gives an empty name. The for
                    // loop's i++ then steps past the closing brace.
                    String name = text.substring(start, i);
                    String value = get(name);
                    buf.append(value);
                }
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Uses the same brace scan as process, but only collects the names and builds no output.
     */
    public StringSet parse(String text)
    {
        StringSet variables = new StringSet();
        int length = text.length();

        for(int i=0; i<length; i++)
        {
            char c = text.charAt(i);
            if (c == '$' && (i != (length-1)) && (text.charAt(i+1) == '{'))
            {
                i += 2;
                int start = i;

                int depth = 0;
                while ((i < length) && 
                       (depth > 0 || text.charAt(i) != '}'))
                {
                    if (text.charAt(i) == '{')
                    {
                        depth++;
                    } else {
                        if (text.charAt(i) == '}')
                        {
                            depth--;
                        } 
                    }
                    i++;
                }

                // A variable missing its final curly brace is ignored.
                if (i != length)
                {
                    String name = text.substring(start, i);
                    variables.add(name);
                }
            } else {
                // Ignore it because it isn't a variable.
            }
        }
        return variables;
    }

    /**
     * Built-in names win over set variables with the same name unless built-ins are disabled. An
     * unknown name becomes "N/A", and a name mapped to null becomes "".
     */
    private String get(String name)
    {
        if (!isDisableBuiltInVariables())
        {
            if (name.startsWith(DATE_VARIABLE_PREFIX))
            {
                return getDate(name.substring(DATE_VARIABLE_PREFIX.length()));
            } else if (name.equals(DATE)) {
                return getDate(NICE_DATE_FORMAT);
            }
        }
        String value = fVariables.get(name);
        if (value == null)
        {
            // Check if variable exists but is empty
            if (fVariables.containsKey(name))
            {
                value = "";
            } else {
                value = "N/A";
            }
        }
        return value;
    }

    /**
     * Formats the current time on each call. An invalid pattern makes the SimpleDateFormat
     * constructor throw IllegalArgumentException.
     */
    private String getDate(String format)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        // With no zone set, the JVM default zone is used. TimeZone.getTimeZone maps an unknown id
        // to GMT.
        if (fTimeZone != null)
        {
            dateFormat.setTimeZone(TimeZone.getTimeZone(fTimeZone));
        }
        return dateFormat.format(new Date());
    }

    public String getTimeZone()
    {
        return fTimeZone;
    }

    public void setTimeZone(String timeZone)
    {
        fTimeZone = timeZone;
    }

    public void setDisableBuiltInVariables(boolean disableBuiltInVariables)
    {
        fDisableBuiltInVariables = disableBuiltInVariables;
    }

    public boolean isDisableBuiltInVariables()
    {
        return fDisableBuiltInVariables;
    }

    private StringHashMap fVariables = new StringHashMap();
    private String fTimeZone;
    private boolean fDisableBuiltInVariables;
}
