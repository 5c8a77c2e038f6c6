package ds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil implements IConstants {

    public static final String SYSTEM_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String EMAIL_VALIDATION_REGEX = "[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}"; 

    private static final int MIN_PASSWORD_LENGTH = 8;
    public static final String MINIMUM_PASSWORD_MESSAGE =
            "The password must contain at least 8 characters with at least one letter and at least one digit";

    public static final String PASSWORD_POLICY_ERROR = "The password does not meet the password policy. " +
            MINIMUM_PASSWORD_MESSAGE;

    public static final String CANT_COMPARE_VALUES = "Can''t compare values for type \"{0}\". Type must be integer, " +
            "decimal, duration, or datetime.";

    /**
     * Parse an ISO format date string
     *
     * @param str date as a string in ISO format
     * @return java.util.Date
     * @throws ParseException There is a problem parsing the date
     */
    public static Date dateFromString(String str) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SYSTEM_DATE_FORMAT);
        // lack of full date format data time is OK
        if (str.length() < 11) {
            str = str+" 00:00:00";
        }
        return dateFormat.parse(str);
    }

    /**
     * Parse an ISO format date string as if it were UTC time
     *
     * @param str date as a string in ISO format
     * @return java.util.Date in UTC
     * @throws ParseException There is a problem parsing the date
     */
    public static Date dateFromStringUTC(String str) throws ParseException {
        return dateFromString(str, "UTC");
    }

    /**
     * Parse an ISO format date string in the specified time zone.
     *
     * @param str date as a string in ISO format
     * @param timeZone The time zone to use.
     * @return java.util.Date
     * @throws ParseException There is a problem parsing the date
     */
    public static Date dateFromString(String str, String timeZone) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SYSTEM_DATE_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        // lack of full date format data time is OK
        if (str.length() < 11) {
            str = str+" 00:00:00";
        }
        return dateFormat.parse(str);
    }

    /**
     * Format an ISO format date string.
     *
     * @param d date as a java.util.Date object
     * @return date as a string in ISO format
     */
    public static String stringFromDate(Date d) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SYSTEM_DATE_FORMAT);
        return dateFormat.format(d);
    }

    /**
     * Format an ISO format date string stored as UTC time.
     *
     * @param d date as a java.util.Date object
     * @return date as a string in ISO format
     */
    public static String stringFromDateUTC(Date d) {
        return stringFromDate(d, "UTC");
    }

    /**
     * Format an ISO format date string in the specified time zone
     *
     * @param d date as a java.util.Date object
     * @param timeZone The time zone to use
     * @return date as a string in ISO format
     */
    public static String stringFromDate(Date d, String timeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SYSTEM_DATE_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        return dateFormat.format(d);
    }

    /**
     * Calculate age in seconds
     *
     * @param now The current date/time
     * @param value The ISO date to calculate the age from
     * @param timeZone The time zone to use
     * @return Age, in seconds
     * @throws ParseException
     */
    public static String calculateAge(Date now, String value, String timeZone) throws ParseException {
        if (empty(value)) {
            return "";
        } else {
            Date date = dateFromString(value, timeZone);
            long seconds = (now.getTime() - date.getTime()) / 1000;
            return String.valueOf(seconds);
        }
    }

    /**
     * Return the ISO format date for the specified age
     * @param now The current date/time
     * @param seconds Age, in seconds
     * @param timeZone The time zone to use
     * @return The ISO format date for the specified age
     */
    public static String ageToDate(Date now, String seconds, String timeZone) {
        long millisec = Long.parseLong(seconds)*1000;
        millisec = now.getTime() - millisec;
        Date date = new Date(millisec);
        return stringFromDate(date, timeZone);
    }

    /**
     * Create a friendly label from a field name
     *
     * e.g "health_status" --> "Health Status"
     *
     * @param name The field name
     * @return The friendly label
     */
    public static String labelFromName(String name) {
        if (empty(name)) {
            return "";
        } else {
            name = name.replace('_', ' ');
            if (name.length() > 1 && !name.contains(" ")) {
                name = addSpacesInCamelCase(name);
            }
            String[] chunks = name.split(" ");
            for (int i=0; i<chunks.length; i++) {
                chunks[i] = StringUtil.initcap(chunks[i]);
            }
            return join(chunks, " ");
        }
    }

    public static String addSpacesInCamelCase(String name) {
        if (empty(name)) {
            return name;
        } else {
            StringBuffer result = new StringBuffer(name.length()*2);
            result.append(name.charAt(0));
            for (int i=1; i<name.length(); i++) {
                if (Character.isLowerCase(name.charAt(i-1)) && Character.isUpperCase(name.charAt(i))) {
                    result.append(' ');
                }
                result.append(name.charAt(i));
            }
            return result.toString();
        }
    }

    public static String join(String[] chunks, String glue) {
        StringBuffer buffer = new StringBuffer();
        boolean firstChunk = true;
        for (String chunk : chunks) {
            if (firstChunk) {
                firstChunk = false;
            } else {
                buffer.append(glue);
            }
            buffer.append(chunk);
        }
        return buffer.toString();
    }

    public static String join(String[] chunks, String glue, int count) {
        StringBuffer buffer = new StringBuffer();
        boolean firstChunk = true;
        for (int i=0; i<count; i++) {
            String chunk = chunks[i];
            if (firstChunk) {
                firstChunk = false;
            } else {
                buffer.append(glue);
            }
            buffer.append(chunk);
        }
        return buffer.toString();
    }

    /**
     * Tests String for null or zero length
     *
     * @param s The String to test
     * @return True if the String is null or zero length
     */
    public static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    public static String emptyToNull(String s) {
        if (empty(s)) {
            return null;
        } else {
            return s;
        }
    }

    /**
     * Capitalize the first letter of a string and lower-case the rest
     *
     * @param s The String to capitalize
     * @return The string with the first letter capitalized
     */
    public static String initcap(String s) {
        if (s.length() > 0) {
            s = s.substring(0, 1).toUpperCase() + s.substring(1, s.length()).toLowerCase();
        }
        return s;
    }

    /**
     * Generate an uuid, as 32 lower-case hex characters without any dashes.
     * @return A valid uuid
     */
    public static String genUUID() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static boolean isUUID(String str) {
        if (empty(str)) {
            return false;
        } else if (str.length() != 32) {
            return false;
        } else {
            for (int i=0; i<32; i++) {
                char c = str.charAt(i);
                if (!Character.isDigit(c) && (c < 'a' || c > 'f')) {
                    return false;
                }
            }
            return true;
        }
    }

    public static String getSetterMethodName(String nodeName) {

        if (nodeName.startsWith("ds_")) {
            nodeName = nodeName.substring("ds_".length());
        }

        String s = "set";
        String[] parts = nodeName.split("_");
        for (int i=0; i<parts.length; i++) {
            s += StringUtil.initcap(parts[i]);
        }
        return s;
    }

    public static String getGetterMethodName(String nodeName) {

        if (nodeName.startsWith("ds_")) {
            nodeName = nodeName.substring("ds_".length());
        }

        String s = "get";
        String[] parts = nodeName.split("_");
        for (int i=0; i<parts.length; i++) {
            s += StringUtil.initcap(parts[i]);
        }
        return s;
    }

    public static String[] getPathItems(String servletPath) {
        if (servletPath == null || servletPath.length() < 2) {
            return new String[0];
        } else {
            if (servletPath.startsWith("/")) {
                servletPath = servletPath.substring(1);
            }
            if (servletPath.endsWith("/")) {
                servletPath = servletPath.substring(0, servletPath.length()-1);
            }
            return servletPath.split("/");
        }
    }

    /**
     * Count occurrences of a characters in a String
     *
     * @param haystack The String to search
     * @param needle The character to count
     * @return The number of occurrences of the character in the String
     */
    public static int countOccurrences(String haystack, char needle) {
        int count = 0;
        for (int i=0; i<haystack.length(); i++) {
            if (haystack.charAt(i) == needle) {
                count++;
            }
        }
        return count;
    }

    /**
     * Join the values of a StringArray into a CSV String.
     * Double Quotes in the data value are escaped
     *
     * @param fields The StringArray
     * @return The CSV String
     */
    public static String joinCSV(StringArray fields) {
        if (fields == null) {
            return "";
        }
        return joinCSV(fields.toArray());
    }

    /**
     * Join the values of a StringSet into a CSV String.
     * Double Quotes in the data value are escaped
     *
     * @param fields The StringSet
     * @return The CSV String
     */
    public static String joinCSV(StringSet fields) {
        if (fields == null) {
            return "";
        }
        return joinCSV(fields.toArray());
    }

    /**
     * Join the items of a String array into a CSV String.
     *
     * Double Quotes in the data value are escaped
     *
     * @param fields The String array
     * @return The CSV String
     */
    public static String joinCSV(String[] fields) {
        if (fields == null) {
            return "";
        }
        return joinCSV(fields, fields.length);
    }

    /**
     * Join the items of a String array into a CSV String.
     *
     * Double Quotes in the data value are escaped
     *
     * @param fields The String array
     * @param count The number of fields to consider
     * @return The CSV String
     */
    public static String joinCSV(String[] fields, int count) {
        StringBuffer buf = new StringBuffer();
        for (int i=0; i<count; i++) {
            if (i > 0) {
                buf.append(',');
            }
            buf.append('"');
            buf.append(escapeDoubleQuotes(fields[i]));
            buf.append('"');
        }
        return buf.toString();
    }

    /**
     * Escape double quotes by double quoting them.
     *
     * null returns the empty string ("")
     *
     * @param field The String
     * @return The String with quotes escaped
     */
    public static String escapeDoubleQuotes(String field) {
        if (field == null) {
            return "";
        } else {
            return field.replace("\"", "\"\"");
        }
    }

    public static String escapeNewline(String field) {
        if (field == null) {
            return "";
        } else {
            return field.replace("\n", "\\\n");
        }
    }

    public static String removeCarriageReturns(String field) {
        if (field == null) {
            return "";
        } else {
            return field.replace("\r", "");
        }
    }

    public static String escapeQuotesWithBackslash(String str) {
        if (str == null) {
            return null;
        } else {
            return str.replace("\"", "\\\"");
        }
    }

    /**
     * Split a CSV line into data items.
     *
     * Split on commas not inside quoted strings, and strip quotes.
     *
     * @param line The CSV String
     * @return An array of data items parsed from the String
     */
    public static String[] splitCSV(String line) {
        return splitCSV(line, ',');
    }

    /**
     * Split a CSV line into data items.
     *
     * Split on commas not inside quoted strings, and strip quotes and surrounding spaces if trim == true
     *
     * @param line The CSV String
     * @return An array of data items parsed from the String
     */
    public static String[] splitCSV(String line, boolean trim) {
        return splitCSV(line, ',', trim);
    }

    public static String[] splitCSV(String line, char separator) {
        return splitCSV(line, separator, false);
    }

    /**
     * Split a CSV line into data items.
     *
     * Split on separators not inside quoted strings, and strip quotes and surrounding spaces if trim == true
     *
     * @param line The CSV String
     * @return An array of data items parsed from the String
     */
    public static String[] splitCSV(String line, char separator, boolean trim) {
        StringArray fields = new StringArray();
        boolean quotes = false;
        int len = line.length();
        int j=0;
        for (int i=0; i<len; i++) {
            if (line.charAt(i) == '"') {
                quotes = !quotes;
            }
            if (!quotes) {
                if (line.charAt(i) == separator) {
                    String field = line.substring(j, i);
                    fields.add(stripQuotes(field, trim));
                    j = i + 1;
                }
            }
            if (i == len-1) {
                String field = line.substring(j, i+1);
                fields.add(stripQuotes(field, trim));
            }
        }
        return fields.toArray();
    }

    public static String stripQuotes(String field) {
        return stripQuotes(field, false);
    }

    private static String stripQuotes(String field, boolean trim) {
        if (trim) {
            field = field.trim();
        }
        if (field.equals("\"\"")) {
            return "";
        } else {
            field = field.replace("\"\"", "\"");
            if (field.length() > 2 && field.charAt(0) == '"' &&
                field.charAt(field.length()-1) == '"') {
                return field.substring(1, field.length()-1);
            } else {
                return field;
            }
        }
    }

    public static String stripSingleQuotes(String field) {
        if (field.equals("''")) {
            return "";
        } else {
            field = field.replace("''", "'");
            if (field.length() > 2 && field.charAt(0) == '\'' &&
                field.charAt(field.length()-1) == '\'') {
                return field.substring(1, field.length()-1);
            } else {
                return field;
            }
        }
    }

    /**
     * Return comma-separated data field, with the surrounding spaces of each data field trimmed.
     *
     * @param tags The comma-separated data fields
     * @return The comma-separated data field with the surrounding spaces of each data field trimmed.
     */
    public static String trimCSV(String tags) {
        return joinCSV(splitCSV(tags, true));
    }

    /**
     * Return empty string if a String is null, otherwise the original String.
     *
     * @param value The String
     * @return empty string if the String is null, otherwise the original String
     */
    public static String nullToBlank(String value) {
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    public static String[] removeEmpty(String[] keyValue) {
        StringArray result = new StringArray();
        for (String v : keyValue) {
            if (v.length() > 0) {
                result.add(v);
            }
        }
        return result.toArray();
    }

    public static boolean hasEmpty(String[] keyValue) {
        return Arrays.asList(keyValue).contains("");
    }

    /**
     * Return HTML escaped String, suitable for inclusion in an HTML document
     *
     * @param s The String to escape
     * @return The escaped String
     */
    public static String escapeHTML(String s) {
        if (s == null) {
            return null;
        } else {
            StringBuilder result = new StringBuilder();
            StringCharacterIterator iterator = new StringCharacterIterator(s);
            char c = iterator.current();
            while (c != StringCharacterIterator.DONE) {
                switch (c) {
                    case '<': result.append("&lt;"); break;
                    case '>': result.append("&gt;"); break;
                    case '\"': result.append("&quot;"); break;
                    case '\'': result.append("&#39;"); break;
                    case '&': result.append("&amp;"); break;
                    default: result.append(c);
                }
                c = iterator.next();
            }
            return result.toString();
        }
    }

    /**
     * Replace first occurrence of item in string.
     *
     * @param string The String in which to perform the replacement
     * @param pattern The String to replace
     * @param replacement The replacement String
     * @return The new String with the pattern replaced.
     */
    public static String replace(String string, String pattern, String replacement) {
        int i = string.indexOf(pattern);
        if (i == -1) {
            return string;
        } else {
            return string.substring(0, i) + replacement +
                    string.substring(i + pattern.length());
        }
    }

    /**
     * Replace all occurrence of item in string.
     *
     * @param string The String in which to perform the replacement
     * @param pattern The String to replace
     * @param replacement The replacement String
     * @return The new String with all instances of the pattern replaced.
     */
    public static String replaceAll(String string, String pattern, String replacement) {
        int i = string.indexOf(pattern);
        if (i == -1) {
            return string;
        } else {
            return string.replace(pattern, replacement);
        }
    }

    /**
     * Replace all occurrence of item in string. (Case insensitive)
     *
     * @param text The String in which to perform the replacement
     * @param item The String to replace
     * @param replacement The replacement String
     * @return The new String with all instances of the item replaced.
     */
    public static String caseInsensitiveReplaceAll(String text, String item, String replacement) {
        if (item.length() == 0) {
            return text;
        }
        String lowerText = text.toLowerCase();
        String lowerItem = item.toLowerCase();
        StringBuilder result = new StringBuilder();
        int start = 0;
        int index;
        while ((index = lowerText.indexOf(lowerItem, start)) != -1) {
            result.append(text, start, index).append(replacement);
            start = index + item.length();
        }
        return result.append(text.substring(start)).toString();
    }

    /**
     * Convert base64 string to byte array
     *
     * @param data The base64 data
     * @return The byte array
     * @throws ds.DataServerException
     */
    public static byte[] base64ToByte(String data) throws DataServerException {
        Base64 encoder = new Base64();
        try {
            byte[] bytes = data.getBytes("UTF-8");
            return encoder.decode(bytes);
        } catch (UnsupportedEncodingException e) {
            throw new DataServerException(e);
        }
    }

    /**
     * Convert byte array to base64 string
     *
     * @param data The byte array
     * @return The base64 string
     * @throws ds.DataServerException
     */
    public static String byteToBase64(byte[] data) throws DataServerException {
        if (data == null) {
            return null;
        } else {
            Base64 encoder = new Base64();
            try {
                return new String(encoder.encode(data), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new DataServerException(e);
            }
        }
    }

    /**
     * Check if the given String is a valid email address
     * @param email The email address.
     * @return True if the email address is valid.
     */
    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile(EMAIL_VALIDATION_REGEX, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Check if the given String matches the password policy. The password must contain at least
     * 8 characters with at least one letter and at least one digit
     * @param password The password.
     * @return True if the password matches the policy.
     */
    public static boolean passwordMeetsPolicy(String password) {
        if (password == null) {
            return false;
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return false;
        }

        boolean hasDigits = false;
        boolean hasLetters = false;
        for (int i=0; i<password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isDigit(c)) {
                hasDigits = true;
            } else if (Character.isLetter(c)) {
                hasLetters = true;
            }
        }
        return hasDigits && hasLetters;
    }

    /**
     * Check if the specified String is the literal 'true'.
     *
     * @param value The String to check.
     * @return True if the String is the literal 'true'.
     */
    public static boolean checkTrue(String value) {
        return value != null && value.equals("true");
    }

    /**
     * Return the HTTP or HTTPS address of the given servlet request.
     *
     * @param request The servlet request.
     * @return The http or https address of the servlet request, e.g. https://localhost:8443
     */
    public static String servletAddress(HttpServletRequest request) {
        boolean secure = request.isSecure();
        return (secure ? "https://" : "http://")+servletHost(request);
    }

    public static String servletHost(HttpServletRequest request) {
        boolean secure = request.isSecure();
        String s = request.getServerName();
        int port = request.getServerPort();
        if ((secure && port != 443) || (!secure && port != 80)) {
            s = s + ":" + port;
        }
        return s;
    }

    /**
     * Return the HTTP or HTTPS address of the given servlet request, with the given link appended.
     *
     * @param request The servlet request.
     * @param link The link to appended the servlet address.
     * @return The http or https address of the given servlet request, with the given link appended.
     */
    public static String servletAddressWithLink(HttpServletRequest request, String link) {
        return servletAddress(request)+(link.startsWith("/")?link:"/"+link);
    }

    /**
     * Return the contents of the InputStream as a String in UTF-8 encoding
     *
     * @param is The InputStream
     * @return The contents of the InputStream as a String in UTF-8 encoding
     * @throws IOException
     */
    public static String streamToString(InputStream is) throws IOException {
        if (is == null) {
            return "";
        } else {
            StringWriter writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        }
    }

    /**
     * Left-pad a String with the given character to the given width
     *
     * @param s The String to pad
     * @param c The character used to pad the String
     * @param width The desired width of the padded String
     * @return The padded String
     */
    public static String lpad(String s, char c, int width) {
        if (s == null) {
            s = "";
        }
        if (s.length() >= width) {
            return s;
        } else {
            StringBuffer buf = new StringBuffer(width);
            for (int i=0; i<width-s.length(); i++) {
                buf.append(c);
            }
            buf.append(s);
            return buf.toString();
        }
    }

    /**
     * Left-pad Strings with the given character to the given width
     *
     * @param s The Strings to pad
     * @param c The character used to pad the String
     * @param width The desired width of the padded Strings
     * @return The padded Strings
     */
    public static String[] lpad(String[] s, char c, int width) {
        String[] answer = new String[s.length];
        for (int i=0; i<s.length; i++) {
            answer[i] = lpad(s[i], c, width);
        }
        return answer;
    }

    /**
     * Strip accents from a String.
     *
     * @param s The String to strip accents from
     * @return The String with accents stripped
     */
    public static String stripAccents(String s) {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return s;
    }

    /**
	 * Escape a String for an SQL literal: backslashes, single quotes, NUL and Ctrl-Z characters are escaped.
	 * @param s The string to escape
	 * @return String escaped and enclosed in single quotes, ready to include in an SQL statement
	 */
    public static String escapeSQLLiteral(String s) {
		if (s == null) {
			return "NULL";
		} else {
			s = replaceAll(s, "\\", "\\\\");
			s = replaceAll(s, "'", "''");
			s = replaceAll(s, "\u0000", "\\\u0000");
			s = replaceAll(s, "\u001a", "\\\u001a");
			return "'"+s+"'";
		}
	}

	public static int compareDecimals(String v1, String v2) {
		// This if for decimal as well as integer data fields
		v1 = nullToBlank(v1).trim();
		v2 = nullToBlank(v2).trim();
		if (v1.length() == 0 && v2.length() == 0) {
			return 0;
		} else if (v1.length() == 0) {
			return -1;
		} else if (v2.length() == 0) {
			return 1;
		} else {
			return new BigDecimal(v1).compareTo(new BigDecimal(v2));
		}
	}

	public static int compareIntegers(String v1, String v2) {
		return compareDecimals(v1, v2);
	}

	public static int compareChoiceFields(String v1, String v2, FieldDescriptor field) {
		String choiceSortBy = nullToBlank(field.getChoiceSortBy());
		ChoiceList choiceList = field.getChoiceList();
		return compareChoiceFields(v1, v2, choiceSortBy, choiceList);
	}

	public static int compareChoiceFields(String v1, String v2, String choiceSortBy, ChoiceList choiceList) {
		if (empty(choiceSortBy) || choiceSortBy.equals("name")) {
			return compareStrings(v1, v2);
		} else {
			if (v1 == null && v2 != null && v2.length() == 0) {
				return -1;
			} else if (v2 == null && v1 != null && v1.length() == 0) {
				return 1;
			}
			v1 = nullToBlank(v1); v2 = nullToBlank(v2);
            ChoiceDescriptor cd1 = choiceList.findByName(v1);
            ChoiceDescriptor cd2 = choiceList.findByName(v2);
			if (choiceSortBy.equals("label")) {
				v1 = cd1 == null ? v1 : cd1.getLabel();
				v2 = cd2 == null ? v2 : cd2.getLabel();
				return compareStrings(v1, v2);
			} else {
				if (cd1 == null && cd2 == null) {
					return compareStrings(v1, v2);
				} else if (cd1 == null) {
					return v1.length() == 0 ? -1 : 1;
				} else if (cd2 == null) {
					return v2.length() == 0 ? 1 : -1;
				} else {
					return cd1.getOrder() - cd2.getOrder();
				}
			}
		}
	}

	public static int compareStrings(String v1, String v2) {
		if (v1 == null && v2 != null && v2.length() == 0) {
			return -1;
		} else if (v2 == null && v1 != null && v1.length() == 0) {
			return 1;
		}
		v1 = nullToBlank(v1); v2 = nullToBlank(v2);
		if (v1.length() == 0 && v2.length() == 0) {
			return 0;
		} else if (v1.length() == 0) {
			return -1;
		} else if (v2.length() == 0) {
			return 1;
		} else {
			return v1.compareToIgnoreCase(v2);
		}
	}

	public static int compareDates(String v1, String v2) throws ParseException {
		v1 = nullToBlank(v1);  v2 = nullToBlank(v2);
		if (v1.length() == 0 && v2.length() == 0) {
			return 0;
		} else if (v1.length() == 0) {
			return -1;
		} else if (v2.length() == 0) {
			return 1;
		} else {
			Date d1 = dateFromStringUTC(v1);
			Date d2 = dateFromStringUTC(v2);
			return d1.compareTo(d2);
		}
	}

	public static int compareValues(String dataType, String v1, String v2) throws QueryException, ParseException {
		if (dataType.equals("int")) {
			return compareIntegers(v1, v2);
		} else if (dataType.equals("decimal") || dataType.equals("duration")) {
			return compareDecimals(v1, v2);
		} else if (dataType.equals("datetime")) {
			return compareDates(v1, v2);
		} else {
			throw new QueryException(MessageFormat.format(CANT_COMPARE_VALUES, dataType));
		}
	}

    public static String cleanViewName(String name) {
        return name.replaceAll("[\\\\/&<>\"'\\?]", "");
    }

    public static String cleanFileName(String name) {
        return name.replaceAll("[\\\\/&<>:\\|\\*\"'\\?]", "");
    }

	public static String stripFileNameExtension(String fileName) {
		int period = fileName.lastIndexOf('.');
		if (period == -1) {
			return fileName;
		} else {
			return fileName.substring(0, period);
		}
	}

    public static void sendDownloadHeaders(HttpServletResponse response, String fileName) {
        response.setHeader("Pragma", "cache");
        response.setHeader("Cache-Control", "private, must-revalidate");
        response.setHeader("Content-Disposition", "attachment; filename=\""+fileName+"\"");
        response.setHeader("Content-Transfer-Encoding", "binary");
    }

    public static String addOne(String value) {
        int i = Integer.parseInt(value);
        return String.valueOf(i+1);
    }

    public static String subtractOne(String value) {
        int i = Integer.parseInt(value);
        return String.valueOf(i-1);
    }

    public static JSONObject valueAndLabel(String value, String label) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("value", value);
        obj.put("label", label);
        return obj;
    }

    public static JSONObject nameAndLabel(String name, String label) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", name);
        obj.put("label", label);
        return obj;
    }

    public static String addURLQueryParameter(String url, String parameterName, String value)
            throws UnsupportedEncodingException {
        return addURLQueryParameter(url, parameterName, value, true);
    }

    public static String addURLQueryParameter(String url, String parameterName, String value, boolean encode)
            throws UnsupportedEncodingException {
        String separator = url.contains("?")?"&":"?";
        return url+separator+parameterName+"="+(encode?URLEncoder.encode(value, "UTF-8"):value);
    }

    public static String addURLQueryParameters(String url, String urlParameters) throws UnsupportedEncodingException {
        String result = url;
        String[] params = urlParameters.split("&");
        for (String p : params) {
            if (!empty(p)) {
                String[] item = p.split("=", 2);
                if (item.length == 2) {
                    result = addURLQueryParameter(result, item[0], item[1], false);
                } else if (item.length == 1) {
                  result = addURLQueryParameter(result, item[0], "", false);
                }
            }
        }
        return result;
    }

    public static String dateOnly(String value) {
        if (empty(value)) {
            return value;
        } else {
            if (value.length() > 10 && value.charAt(10) == ' ') {
                return value.substring(0, 10);
            } else {
                return value;
            }
        }
    }

    public static String now() {
        return stringFromDate(new Date());
    }

    public static int intFromString(String value) {
        if (empty(value)) {
            return 0;
        } else {
            return Integer.parseInt(value);
        }
    }

    public static boolean isWhiteSpace(char c) {
        return c == ' ' || c == '\n' || c == '\t' || c == '\r';
    }

    public static boolean isEqual(String[] tuple1, String[] tuple2) {
        if (tuple1 == null && tuple2 == null) {
            return true;
        } else if (tuple1 != null && tuple2 != null) {
            if (tuple1.length != tuple2.length) {
                return false;
            }
            for (int i=0; i<tuple1.length; i++) {
                if (!tuple1[i].equals(tuple2[i])) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public static String[] arrayInsert(String[] array, int position, String item) {
        String[] result = new String[array.length+1];

        for (int i=0; i<position; i++) {
            result[i] = array[i];
        }
        result[position] = item;
        for (int i=position; i<array.length; i++) {
            result[i+1] = array[i];
        }
        return result;
    }

    public static int random16bit() throws NoSuchAlgorithmException {
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		byte[] bytes = new byte[2];
		random.nextBytes(bytes);
		int num = (bytes[0]+128)*256 + bytes[1]+128;
		return num;
	}

	public static String durationToSeconds(String value) throws NumberFormatException, DataServerException {
		value = value.trim();
		if (value.length() == 0) {
			return "";
		} else {
			boolean negative = false;
			if (value.charAt(0) == '-') {
				negative = true; value = value.substring(1); value = value.trim();
			}
			long seconds = 0;
			String[] parts = value.split(" ");
			if (parts.length == 3) {
				// Probably format "1 days, 00:00:00"
				long days = Long.parseLong(parts[0]);
				seconds += days * 24 * 60 * 60;
				seconds += hoursToSeconds(parts[2]);
			} else if (parts.length == 1) {
				// Probably format "00:00:00"
				seconds += hoursToSeconds(parts[0]);
			} else {
				throw new DataServerException("Bad duration");
			}
			String result = String.valueOf(seconds);
			return negative?"-"+result:result;
		}
	}

	private static long hoursToSeconds(String value) throws DataServerException {
		String[] parts = value.split(":");
		if (parts.length != 3) {
			throw new DataServerException("Bad duration. Hours:minutes:seconds expected");
		} else {
			return Long.parseLong(parts[0]) * 60 * 60 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
		}
	}

    public static String trimTrailingZeroes(String str) {
        if (empty(str)) {
            return str;
        } else {
            int period = str.indexOf('.');
            if (period == -1) {
                return str;
            } else {
                int last = str.length() - 1;
                while (last > period && str.charAt(last) == '0') {
                    last--;
                }
                if (last == period) {
                    last--;
                }
                return str.substring(0, last+1);
            }
        }
    }

    public static String trimTrailingSpaces(String str) {
        if (empty(str)) {
            return str;
        } else {
            int last = str.length() - 1;
            while (last >= 0 && str.charAt(last) == ' ') {
                last--;
            }
            return str.substring(0, last+1);
        }
    }

    public static int indexOf(String[] array, String string) {
        for (int index=0; index<array.length; index++) {
            if (array[index].equals(string)) {
                return index;
            }
        }
        return -1;
    }

    public static String formatPriceWithSeparators(double price) throws QueryException {
        return formatPriceWithSeparators(String.valueOf(price));
    }

    public static String formatPriceWithSeparators(String price) throws QueryException {
        return new DecimalFormatter().format(price, null);
    }

    public static String formatPriceWithoutSeparator(double price) throws QueryException {
        return formatPriceWithoutSeparator(String.valueOf(price));
    }

    public static String formatPriceWithoutSeparator(String price) throws QueryException {
        return new DecimalFormatter("#0.00").format(price, null);
    }

    public static String cleanDecimal(String text) throws DataServerException {
        text = text.trim();
        if (empty(text)) {
            return text; // empty
        } else {
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            if (!(nf instanceof DecimalFormat)) {
                throw new DataServerException("DecimalFormat expected");
            } else {
                DecimalFormat fDecimalFormat = (DecimalFormat) nf;
                fDecimalFormat.applyPattern("#,###.#");
                ParsePosition pos = new ParsePosition(0);
                Number number = fDecimalFormat.parse(text, pos);
                if (number == null || pos.getIndex() != text.length()) {
                    throw new DataServerException("Bad decimal value : \""+text+"\"", null);
                } else {
                    if (number instanceof Long) {
                        return String.valueOf(number.longValue());
                    } else {
                        return String.valueOf(number.doubleValue());
                    }
                }
            }
        }
    }

    public static String formatDate(String date) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEEE, MMMMM d, yyyy");
        return dateFormat.format(dateFromString(date));
    }

    public static int roundIntegerFromString(String number) {
        double d = Double.parseDouble(number);
        return (int) d;
    }

    public static String getStringDateQuarter(String value) throws QueryException {
        if (value.length() < 10) {
            throw new QueryException("Date \""+value+"\" does not appear to be formatted as an ISO date");
        } else {
            int month = Integer.parseInt(value.substring(5, 7));
            int quarter = (month-1)/3 + 1;
            return String.valueOf(quarter);
        }
    }

    public static String getStringDateMonth(String value) throws QueryException {
        if (value.length() < 10) {
            throw new QueryException("Date \""+value+"\" does not appear to be formatted as an ISO date");
        } else {
            return value.substring(5, 7);
        }
    }

    public static boolean isInteger(String value) {
        if (empty(value)) {
            return false;
        } else {
            try {
                Integer.parseInt(value);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static boolean matchTags(String checkForTags, String tags, boolean all) {
        String[] wantedArray = splitCSV(checkForTags);
        if (empty(tags)) {
            return false;
        } else {
            String[] tagsArray = splitCSV(tags.toLowerCase());

            for (String wanted : wantedArray) {
                if (Arrays.asList(tagsArray).contains(wanted.toLowerCase())) {
                    if (!all) {
                        return true;
                    }
                } else {
                    if (all) {
                        return false;
                    }
                }
            }

            return all;
        }
    }

    public static String mergeTags(String tags1, String tags2) {
        if (empty(tags1)) {
            return tags2;
        } else if (empty(tags2)) {
            return tags1;
        } else {
            String[] list1 = splitCSV(tags1);
            String[] list2 = splitCSV(tags2);
            StringArray list = new StringArray();
            StringArray lowerCaseList = new StringArray();
            list.addAll(list1);
            for (String tag : list1) {
                lowerCaseList.add(tag.toLowerCase());
            }
            for (String tag : list2) {
                if (!lowerCaseList.contains(tag.toLowerCase())) {
                    list.add(tag);
                }
            }
            return joinCSV(list);
        }
    }

    public static boolean fieldNameVariables(String fieldName) {
        fieldName = StringUtil.nullToBlank(fieldName);
        return fieldName.equals("variables") || fieldName.endsWith(".variables");
    }

    /**
     * Look for a GET or POST parameter, and return the first one with a case-insensitive match.
     * When you really need to accept both INFO=42 AND info=42 and iNfO=42, even if in the spec
     * the parameter is "INFO".
     *
     * @param request The servlet request.
     * @param name The name of the parameter to return, irrespective of case sensitivity.
     * @return The value of the first matching parameter, or null if no parameter was found.
     */
    public static String getRequestParameterCaseInsensitive(HttpServletRequest request, String name) {
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String item = names.nextElement();
            if (item.equalsIgnoreCase(name)) {
                return request.getParameter(item);
            }
        }
        return null;
    }

}
