/*
 * Formats an hour of the day from 0 to 23 as a two-digit string; empty input returns empty, and
 * other numbers are rejected.
 */
package ds;

public class HourOfDayFormatter extends Formatter {
    
    public HourOfDayFormatter() {
        super("");
    }
    
    public String format(String value) throws QueryException {
        return format(value, null);
    }
    
    @Override
    public String format(String value, IRow row) throws QueryException {
        if (StringUtil.empty(value)) {
            return "";
        } else {
            // A non-numeric value throws NumberFormatException from parseInt rather than
            // QueryException.
            int hour = Integer.parseInt(value);
            if (hour < 0 || hour > 23) {
                throw new QueryException("Bad hour of the day value: " + value);
            } else {
                String formatted = String.valueOf(hour);
                // Single digits get a leading zero, so 7 becomes 07 while 23 stays 23.
                if (formatted.length() == 1) {
                    formatted = "0" + formatted;
                }
                return formatted;
            }
        }
    }
}
