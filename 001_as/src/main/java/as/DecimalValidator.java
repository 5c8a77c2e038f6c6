package as;

import ds.QueryException;
import ds.StringUtil;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * I attempt to tell whether the values read from a file are integers, codes (digits that must
 * keep their leading zeros) or decimals, and I turn a decimal value into a plain SQL literal.
 * 
 * <P>A decimal may carry a currency symbol or a code of up to three letters before or after the
 * number, a minus sign, parentheses for a negative amount, a percent sign, digit grouping and an
 * exponent. Either the dot or the comma may be the decimal separator; the other one then groups
 * the digits by three.
 * 
 * <P>The pattern of a decimal column is "Sure;" or "NotSure;" followed by "#,###.#" (decimal
 * dot) or "#.###,#" (decimal comma). NotSure means every value reads either way, as "1,234" or
 * "1995" do; such values are then read with the decimal dot.
 */
public class DecimalValidator {

    private static final String SURE = "Sure";
    private static final String NOT_SURE = "NotSure";
    private static final String DECIMAL_DOT = "#,###.#";
    private static final String DECIMAL_COMMA = "#.###,#";

    private static final String CURRENCY = "(?:[$\u20ac\u00a3\u00a5#]|[A-Za-z]{1,3})";
    private static final String NUMBER = "([0-9.,]+)((?:[eE][+-]?[0-9]+)?)";

    // Currency, then the number; a minus sign may come before or after the currency:
    // "-$ 1,234.56", "$ -1,234.56", "USD 1,234.56".
    private static final Pattern CURRENCY_BEFORE = Pattern.compile("(-?)(?:" + CURRENCY + " ?)?(-?)" + NUMBER);
    // The number, then the currency: "-1,234.56 USD", "0.99$".
    private static final Pattern CURRENCY_AFTER = Pattern.compile("(-?)" + NUMBER + " ?" + CURRENCY);
    // A negative amount in parentheses: "$(1,234.56)", "($1,234.56)".
    private static final Pattern PARENTHESES = Pattern.compile(CURRENCY + "?\\(" + CURRENCY + "?" + NUMBER + "\\)");
    // A percentage: "-12.2 %".
    private static final Pattern PERCENT = Pattern.compile("(-?)" + NUMBER + " ?%");

    private static final Pattern INTEGER = Pattern.compile("[-+]?(0|[1-9][0-9]*)");
    private static final Pattern CODE = Pattern.compile("0[0-9]+");

    /**
     * The pieces of a decimal value: its sign, its digits with their separators, its exponent and
     * whether it is a percentage.
     */
    private static class Parts {
        boolean negative;
        boolean percent;
        String mantissa;
        String exponent;
    }

    /**
     * True if every non-empty value is an integer without leading zeros that fits a long, and
     * there is at least one such value.
     */
    public boolean testInteger(String values[]) {
        boolean any = false;
        for (String value : values) {
            if (StringUtil.empty(value)) continue;
            if (!INTEGER.matcher(value).matches()) return false;
            try {
                Long.parseLong(value);
            } catch (NumberFormatException e) {
                return false;
            }
            any = true;
        }
        return any;
    }

    /**
     * True if any value is a code: digits with a leading zero, such as a postal code "02134",
     * which would lose the zero as a number.
     */
    public boolean testCode(String values[]) {
        for (String value : values) {
            if (!StringUtil.empty(value) && CODE.matcher(value).matches()) return true;
        }
        return false;
    }

    /**
     * Returns the pattern that reads every non-empty value as a decimal, or null if some value is
     * not a decimal, if the values disagree on the decimal separator, or if all are empty.
     */
    public String testDecimal(String values[]) {
        boolean dot = true;
        boolean comma = true;
        boolean any = false;
        for (String value : values) {
            if (StringUtil.empty(value)) continue;
            Parts parts = split(value);
            if (parts == null) return null;
            dot = dot && isValid(parts.mantissa, '.', ',');
            comma = comma && isValid(parts.mantissa, ',', '.');
            any = true;
        }
        if (!any) return null;
        if (dot && comma) return NOT_SURE + ";" + DECIMAL_DOT;
        if (dot) return SURE + ";" + DECIMAL_DOT;
        if (comma) return SURE + ";" + DECIMAL_COMMA;
        return null;
    }

    /**
     * Returns the pattern that reads the text as a decimal, or null if it is not one.
     */
    public String testDecimal(String text) {
        return testDecimal(new String[] { text });
    }

    /**
     * Turns the text into a plain decimal literal, e.g. "$(1,234.50)" into "-1234.50" and "12%"
     * into "0.12", reading it with the decimal separator of the pattern.
     * 
     * @param text the text to convert
     * @param pattern a pattern returned by testDecimal
     * @param column the column name (for error reporting only)
     * @param row the row number (for error reporting only)
     * @return the literal, or null for an empty text
     * @throws QueryException when the text is not a decimal under the pattern
     */
    public String cleanDecimal(String text, String pattern, String column, int row)
        throws QueryException {

        if (StringUtil.empty(text)) return null;

        String format = pattern.substring(pattern.indexOf(';') + 1);
        char decimalSeparator = format.equals(DECIMAL_COMMA) ? ',' : '.';
        char groupingSeparator = (decimalSeparator == ',') ? '.' : ',';

        Parts parts = split(text);
        if (parts == null || !isValid(parts.mantissa, decimalSeparator, groupingSeparator))
            throw new BadValueException("Bad value for decimal field: " + text +
                    " in field " + column + " on row " + row);

        String number = parts.mantissa.replace(String.valueOf(groupingSeparator), "")
            .replace(decimalSeparator, '.');
        BigDecimal value = new BigDecimal(number + parts.exponent);
        if (parts.negative) value = value.negate();
        if (parts.percent) value = value.movePointLeft(2);
        return value.toPlainString();
    }

    /**
     * Splits the text into sign, digits, exponent and percent, or returns null when the text has
     * none of the accepted forms.
     */
    private Parts split(String text) {
        text = text.trim();
        Parts parts = new Parts();
        Matcher m = CURRENCY_BEFORE.matcher(text);
        if (m.matches()) {
            // One minus sign at most.
            if (m.group(1).length() > 0 && m.group(2).length() > 0) return null;
            parts.negative = m.group(1).length() > 0 || m.group(2).length() > 0;
            return number(parts, m.group(3), m.group(4));
        }
        m = CURRENCY_AFTER.matcher(text);
        if (m.matches()) {
            parts.negative = m.group(1).length() > 0;
            return number(parts, m.group(2), m.group(3));
        }
        m = PARENTHESES.matcher(text);
        if (m.matches()) {
            parts.negative = true;
            return number(parts, m.group(1), m.group(2));
        }
        m = PERCENT.matcher(text);
        if (m.matches()) {
            parts.negative = m.group(1).length() > 0;
            parts.percent = true;
            return number(parts, m.group(2), m.group(3));
        }
        return null;
    }

    private Parts number(Parts parts, String mantissa, String exponent) {
        parts.mantissa = mantissa;
        parts.exponent = exponent;
        return parts;
    }

    /**
     * Tests the digits and separators of a number: at most one decimal separator followed by
     * digits, and before it either plain digits or digits grouped by three. The integer part may
     * be empty (".56"), or start with a group (".123,123"), only when a fraction follows.
     */
    private boolean isValid(String mantissa, char decimalSeparator, char groupingSeparator) {
        int index = mantissa.indexOf(decimalSeparator);
        if (index != mantissa.lastIndexOf(decimalSeparator)) return false;
        String integerPart = (index < 0) ? mantissa : mantissa.substring(0, index);
        String fraction = (index < 0) ? null : mantissa.substring(index + 1);
        if (fraction != null && !fraction.matches("[0-9]+")) return false;
        if (integerPart.length() == 0) return fraction != null;
        if (integerPart.matches("[0-9]+")) return true;
        String group = "\\" + groupingSeparator + "[0-9]{3}";
        if (integerPart.matches("[0-9]{1,3}(" + group + ")+")) return true;
        return fraction != null && integerPart.matches("(" + group + ")+");
    }
}
