package as;

import ds.CalendarUtil;
import ds.DateTimeFormatter;
import ds.DecimalFormatter;
import ds.DurationFormatter;
import ds.IConstants;
import ds.IRow;
import ds.IntervalFunction;
import ds.Operator;
import ds.Query;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;
import ds.TableDescriptor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** This class implements functions whose operands are decided at run time.
 */
public class FunctionCalculator implements IConstants {

  // function names
  private static final String ABS = "ABS";
  private static final String DURATION = "DURATION";
  private static final String NOW = "NOW";
  private static final String TODAY = "TODAY";
  private static final String DATE_ADD = "DATE_ADD";
  private static final String DATE_SUB = "DATE_SUB";
  private static final String YEAR = "YEAR";
  private static final String QUARTER = "QUARTER";
  private static final String MONTH = "MONTH";
  private static final String WEEK = "WEEK";
  private static final String DAY = "DAY";
  private static final String HOUR = "HOUR";
  private static final String MINUTE = "MINUTE";
  private static final String SECOND = "SECOND";
  private static final String REPLACE = "REPLACE";
  private static final String TRUNC = "TRUNC";
  private static final String ROUND = "ROUND";
  private static final String FLOOR = "FLOOR";
  private static final String CEILING = "CEILING";
  private static final String FORMAT = "FORMAT";
  private static final String FORMAT_DURATION = "FORMAT_DURATION";
  private static final String TO_DATE = "TO_DATE";
  private static final String CONCAT = "CONCAT";
  private static final String SEARCH = "SEARCH";
  private static final String CSV_SEARCH = "CSV_SEARCH";
  private static final String CSV_SELECT = "CSV_SELECT";
  private static final String DELIMITER_SEARCH = "DELIMITER_SEARCH";
  private static final String DELIMITER_SELECT = "DELIMITER_SELECT";
  private static final String IFNULL = "IFNULL";
  public static final String LOOKUP = "LOOKUP";
  private static final String TO_NUMBER = "TO_NUMBER";
  private static final String COMPARE = "COMPARE";
  private static final String TEXT_COMPARE = "TEXT_COMPARE";
  private static final String LEFT = "LEFT";
  private static final String RIGHT = "RIGHT";
  private static final String MID = "MID";
  private static final String INSTR = "INSTR";
  private static final String DISPLAY = "DISPLAY";
  private static final String CATEGORIZE = "CATEGORIZE";
  private static final String DECODE = "DECODE";
  private static final String IF = "IF";
  private static final String NOT = "NOT";
  private static final String AND = "AND";
  private static final String OR = "OR";
  private static final String CONVERT_TIME_ZONE = "CONVERT_TIME_ZONE";

  // function validation messages
  private static final String VALIDATION_ERROR_NON_DATETIME_OPERAND =
      "Validation Error: non-datetime operand in {0} function";
  private static final String VALIDATION_ERROR_NON_NUMERIC_OPERAND =
      "Validation Error: non-numeric operand in {0} function. " +
      "This function expects the parameter to be a number. " +
      "If the number is in a text field, " +
      "you can convert it to the number using the TO_NUMBER function.";
  private static final String VALIDATION_ERROR_NON_DATETIME_OR_NUMERIC_OPERAND =
      "Validation Error: {0} function expectes a date/time or numeric parameter";
  private static final String VALIDATION_ERROR_NON_DATETIME_OR_TEXT_OPERAND =
      "Validation Error: {0} function expects a text or date/time parameter";
  private static final String VALIDATION_ERROR_BAD_DATE =
      "Validation Error: {0} function expects a date in yyy-mm-dd or mm/dd/yyyy format: {1}";
  private static final String VALIDATION_ERROR_OPERAND_COUNT =
      "Validation Error: {0} function expects {1} parameter(s)";
  private static final String VALIDATION_ERROR_OPERAND_COUNT_BETWEEN =
      "Validation Error: {0} function expects between {1} and {2} parameters";
  private static final String VALIDATION_ERROR_OPERAND_COUNT_MIN =
      "Validation Error: {0} function expects at least {1} parameters";
  private static final String VALIDATION_INVALID_FUNCTION_NAME =
      "Calculation Validation Error: unrecognized function: {0}";
  private static final String VALIDATION_DATA_SOURCE_MUST_BE_LITERAL =
      "Validation Error: LOOKUP data source must be specified as a single-quoted text";

  // function calculation messages
  private static final String ERROR_VALUE_COUNT =
      "Calculation Error: {0} function expects {1} parameter(s)";
  private static final String ERROR_NON_NUMERIC_PARAMETER =
      "Error in calculation: a non-numeric parameter value ({0}) in {1} function";
  private static final String ERROR_NON_INTEGER_PARAMETER =
      "Error in calculation: a non-integer parameter value ({0}) in {1} function";
  private static final String ERROR_NEGATIVE_PARAMETER =
      "Error in calculation: a negative parameter value ({0}) in {1} function";
  private static final String ERROR_FIRST_DAY_OF_WEEK =
      "Error in calculation: the second parameter for {0} must be Sunday or Monday. not \"{1}\"";
  private static final String ERROR_WEEK_MODE =
      "Error in calculation: the third parameter for {0} must be 1, 4, or 7. not \"{1}\"";
  private static final String ERROR_INVALID_TIME_ZONE = 
      "Error in calculation: the value \"{0}\" is not a valid time zone specifier";
  
  // function parameter strings
  private static final String ONE_OR_TWO = "one or two";
  private static final String TWO_OR_THREE = "two or three";
  private static final String FIVE_OR_SIX = "five or six";

  // other support strings - non-translatable
  private static final String ERROR_VALUE_MASK =
      "Calculation Error: {0} function: \"{1}\" is not a valid date/time value for the given format \"{2}\"";
  private static final String ERROR_VALUE_MMDDYYYY =
      "Calculation Error: a non-date parameter value for {0} function: {1}";
  private static final String ERROR_INVALID_INTERVAL =
      "Calculation Error: unsupported interval in {0} function: {1}";
  private static final String WEEK_MONDAY = "WEEK_MONDAY";
  private static final String WEEK_SUNDAY = "WEEK_SUNDAY";
  private static final String EPOCH = "EPOCH";

  // members
  private String fTimeZone;
  /**
   * This is created on first LOOKUP and held for the life of the calculator.
   */
  private LookupManager fLookupManager;

  public FunctionCalculator() {
  }

  /** Return the data type of a function call implemented by this class.
   */
  public String getFunctionDataType(FunctionExpression functionExpression) throws QueryException {
    // Operand types are all gathered first. Each branch must check the operand count before
    // indexing operandType, or a short call would fail with an index error instead of a validation
    // message.
    String functionName = functionExpression.getFunctionName();
    // get data types for the operands
    StringArray operandType = new StringArray();
    for (Expression e : functionExpression.getOperands()) {
      operandType.add(e.getDataType());
    }

    if (functionName.equalsIgnoreCase(ABS)) {
      validateOperandCount(functionExpression, 1);
      String type = operandType.get(0);
      // we allow automatic types here, but we may not get an actual data type
      // until we populate the tables
      validateNumericType(functionName, type);
      return type;
    }
    if (functionName.equalsIgnoreCase(DURATION)) {
      validateOperandCount(functionExpression, 2);
      validateDatetimeType(functionName, operandType.get(0));
      validateDatetimeType(functionName, operandType.get(1));
      return "duration";
    }
    if (functionName.equalsIgnoreCase(NOW) || functionName.equalsIgnoreCase(TODAY)) {
      validateOperandCount(functionExpression, 0);
      return "datetime";
    }
    if (functionName.equalsIgnoreCase(DATE_ADD) || functionName.equalsIgnoreCase(DATE_SUB)) {
      // With two operands the second is a number of seconds; with three the second is the unit and
      // the third the count. Either way the amount is the last operand.
      validateOperandCount(functionExpression, 2, 3);
      validateDatetimeType(functionName, operandType.get(0));
      // the last operand is the amount to add or subtract
      int cnt = functionExpression.getOperands().size();
      validateNumericType(functionName, operandType.get(cnt - 1));
      return "datetime";
    }
    if (functionName.equalsIgnoreCase(YEAR) ||
        functionName.equalsIgnoreCase(QUARTER) ||
        functionName.equalsIgnoreCase(MONTH) ||
        functionName.equalsIgnoreCase(DAY) ||
        functionName.equalsIgnoreCase(HOUR) ||
        functionName.equalsIgnoreCase(MINUTE) ||
        functionName.equalsIgnoreCase(SECOND)) {
      validateOperandCount(functionExpression, 1);
      validateDatetimeType(functionName, operandType.get(0));
      return "int";
    }
    if (functionName.equalsIgnoreCase(REPLACE)) {
      validateOperandCount(functionExpression, 3);
      return "varchar";
    }
    if (functionName.equalsIgnoreCase(TRUNC)) {
      validateOperandCount(functionExpression, 1, 2);
    	String type = operandType.get(0);
      validateDatetimeOrNumericType(functionName, type);
      // Truncating a decimal yields an integer type. Datetime, int, duration and automatic keep
      // their own type.
      return type.equals("decimal") ? "int" : type;
    }
    if (functionName.equalsIgnoreCase(ROUND) || functionName.equalsIgnoreCase(FLOOR) || functionName.equalsIgnoreCase(CEILING)) {
      validateOperandCount(functionExpression, 1);
      validateNumericType(functionName, operandType.get(0));
      return "int";
    }
    if (functionName.equalsIgnoreCase(FORMAT)) {
      validateOperandCount(functionExpression, 2);
      validateDatetimeOrNumericType(functionName, operandType.get(0));
      return "varchar";
    }
    if (functionName.equalsIgnoreCase(FORMAT_DURATION)) {
      validateOperandCount(functionExpression, 1);
      validateNumericType(functionName, operandType.get(0));
      return "varchar";
    }
    if (functionName.equalsIgnoreCase(TO_DATE)) {
      validateOperandCount(functionExpression, 1, 2);
      validateDatetimeOrTextType(functionName, operandType.get(0));
      return "datetime";
    }
    // CONCAT accepts any number of operands, including none.
    if (functionName.equalsIgnoreCase(CONCAT)) {
      return "varchar";
    }
    if (functionName.equalsIgnoreCase(SEARCH) || functionName.equalsIgnoreCase(CSV_SEARCH)) {
      validateOperandCount(functionExpression, 4);
      return "varchar";
    }
    if (functionName.equalsIgnoreCase(CSV_SELECT)) {
      validateOperandCount(functionExpression, 2);
      validateNumericType(functionName, operandType.get(1));
      return "varchar";
    }
    if (functionName.equalsIgnoreCase(DELIMITER_SEARCH)) {
      validateOperandCount(functionExpression, 5);
      return "varchar";
    }
    if (functionName.equalsIgnoreCase(DELIMITER_SELECT)) {
      validateOperandCount(functionExpression, 3);
      validateNumericType(functionName, operandType.get(2));
      return "varchar";
    }
    if (functionName.equalsIgnoreCase(IFNULL)) {
      validateOperandCount(functionExpression, 2);
      // IFNULL takes the type of its first operand; the default is expected to fit it.
      return operandType.get(0);
    }
    if (functionName.equalsIgnoreCase(LOOKUP)) {
      validateOperandCount(functionExpression, 5, 6);
      // The count check must run first, because validateTable reads operands 1 through 4 directly.
      validateTable(functionExpression);
      return "varchar";      
    }
    if (functionName.equalsIgnoreCase(TO_NUMBER)) {
      // we do not require a number here, because the function may be used to convert
      // a text type to number
      validateOperandCount(functionExpression, 1);
      return "decimal";
    }
    if (functionName.equalsIgnoreCase(COMPARE) || functionName.equalsIgnoreCase(TEXT_COMPARE)) {
      // The operator is operand 1, so only operands 0 and 2 are type-checked for COMPARE.
      validateOperandCount(functionExpression, 3, 5);
      if (functionName.equalsIgnoreCase(COMPARE)) {
        // if the user used the numeric comparison, make sure the operands are numbers
        validateNumericType(functionName, operandType.get(0));
        validateNumericType(functionName, operandType.get(2));
      }
      return "varchar";
    }
    if (functionName.equalsIgnoreCase(LEFT) || functionName.equalsIgnoreCase(RIGHT)) {
      validateOperandCount(functionExpression, 2);
      validateNumericType(functionName, operandType.get(1));
      return "varchar";
    }
    if (functionName.equalsIgnoreCase(MID)) {
      validateOperandCount(functionExpression, 2, 3);
      validateNumericType(functionName, operandType.get(1));
      if (functionExpression.getOperands().size() > 2) {
        validateNumericType(functionName, operandType.get(2));
      }
      return "varchar";
    }
    if (functionName.equalsIgnoreCase(INSTR)) {
      validateOperandCount(functionExpression, 2, 3);
      if (functionExpression.getOperands().size() > 2) {
        validateNumericType(functionName, operandType.get(2));
      }
      return "int";        
    }
    if (functionName.equalsIgnoreCase(DISPLAY)) {
      validateOperandCount(functionExpression, 1);
      return "varchar";
    }
    if (functionName.equalsIgnoreCase(CATEGORIZE)) {
      validateOperandCountMin(functionExpression, 3);
      return "varchar";
    }
    if (functionName.equalsIgnoreCase(DECODE)) {
      validateOperandCountMin(functionExpression, 3);
      return "varchar";
    }
    if (functionName.equalsIgnoreCase(WEEK)) {
      validateOperandCount(functionExpression, 3);
      validateDatetimeType(functionName, operandType.get(0));
      return "int";            
    }
    if (functionName.equalsIgnoreCase(IF)) {
      validateOperandCount(functionExpression, 3);
      return "varchar";            
    }
    if (functionName.equalsIgnoreCase(NOT)) {
      validateOperandCount(functionExpression, 1);
      return "varchar";            
    }
    if (functionName.equalsIgnoreCase(AND)) {
      validateOperandCountMin(functionExpression, 2);
      return "varchar";            
    }
    if (functionName.equalsIgnoreCase(OR)) {
      validateOperandCountMin(functionExpression, 2);
      return "varchar";            
    }
    if (functionName.equalsIgnoreCase(CONVERT_TIME_ZONE)) {
      validateOperandCount(functionExpression, 3);
      validateDatetimeType(functionName, operandType.get(0));
      return "datetime";
    }
    // Any name without a branch here is rejected, so every function added to apply needs a
    // matching branch above.
    throw new QueryException(MessageFormat.format(VALIDATION_INVALID_FUNCTION_NAME, new Object[] {functionName}), null);
  }

  /** Perform any necessary preparation for the calculation.
   */
  public void prepare(FunctionExpression functionExpression) {
    String functionName = functionExpression.getFunctionName();
    // the only function that needs preparation now is DISPLAY,
    // so that later we know when to get the display value
    if (functionName.equalsIgnoreCase(DISPLAY)) {
      // The list field is told to produce its display value before values are computed, which lets
      // DISPLAY simply return its operand.
      Expression f = functionExpression.getOperand(0);
      if (f instanceof ListFieldExpression) {
        ((ListFieldExpression) f).setGetDisplayValue(true);
      }
    }
  }

  /** Apply the calculation of the function to the given values. 
   */
  public String apply(String functionName, StringArray values) throws QueryException {
    // Names are matched ignoring case and must be the same set that getFunctionDataType accepts.
    if (functionName.equalsIgnoreCase(ABS)) {
      return abs(values);
    }
    if (functionName.equalsIgnoreCase(DURATION)) {
      return duration(values);
    }
    if (functionName.equalsIgnoreCase(NOW)) {
      return now(values);
    }
    if (functionName.equalsIgnoreCase(TODAY)) {
      return today(values);
    }
    if (functionName.equalsIgnoreCase(DATE_ADD)) {
      return dateAdd(values);
    }
    if (functionName.equalsIgnoreCase(DATE_SUB)) {
      return dateSub(values);
    }
    if (functionName.equalsIgnoreCase(YEAR)) {
      return year(values);
    }
    if (functionName.equalsIgnoreCase(QUARTER)) {
      return quarter(values);
    }
    if (functionName.equalsIgnoreCase(MONTH)) {
      return month(values);
    }
    if (functionName.equalsIgnoreCase(DAY)) {
      return day(values);
    }
    if (functionName.equalsIgnoreCase(HOUR)) {
      return hour(values);
    }
    if (functionName.equalsIgnoreCase(MINUTE)) {
      return minute(values);
    }
    if (functionName.equalsIgnoreCase(SECOND)) {
      return second(values);
    }
    if (functionName.equalsIgnoreCase(REPLACE)) {
      return replace(values);
    }
    if (functionName.equalsIgnoreCase(TRUNC)) {
      return trunc(values);
    }
    if (functionName.equalsIgnoreCase(ROUND)) {
      return round(values);
    }
    if (functionName.equalsIgnoreCase(FLOOR)) {
      return floor(values);
    }
    if (functionName.equalsIgnoreCase(CEILING)) {
      return ceiling(values);
    }
    if (functionName.equalsIgnoreCase(FORMAT)) {
      return format(values);
    }
    if (functionName.equalsIgnoreCase(FORMAT_DURATION)) {
      return formatDuration(values);
    }
    if (functionName.equalsIgnoreCase(TO_DATE)) {
      return toDate(values);
    }
    if (functionName.equalsIgnoreCase(CONCAT)) {
      return concat(values);
    }
    if (functionName.equalsIgnoreCase(SEARCH)) {
      return search(values);
    }
    if (functionName.equalsIgnoreCase(CSV_SEARCH)) {
      return csvSearch(values);
    }
    if (functionName.equalsIgnoreCase(CSV_SELECT)) {
      return csvSelect(values);
    }
    if (functionName.equalsIgnoreCase(DELIMITER_SEARCH)) {
      return delimiterSearch(values);
    }
    if (functionName.equalsIgnoreCase(DELIMITER_SELECT)) {
      return delimiterSelect(values);
    }
    if (functionName.equalsIgnoreCase(IFNULL)) {
      return ifnull(values);
    }
    if (functionName.equalsIgnoreCase(LOOKUP)) {
      return lookup(values);
    }
    if (functionName.equalsIgnoreCase(TO_NUMBER)) {
      return toNumber(values);
    }
    if (functionName.equalsIgnoreCase(COMPARE) || functionName.equalsIgnoreCase(TEXT_COMPARE)) {
      return compare(functionName, values);
    }
    if (functionName.equalsIgnoreCase(LEFT) || functionName.equalsIgnoreCase(RIGHT)) {
      return leftOrRight(functionName, values);
    }
    if (functionName.equalsIgnoreCase(MID)) {
      return mid(values);
    }
    if (functionName.equalsIgnoreCase(INSTR)) {
      return instr(values);
    }
    if (functionName.equalsIgnoreCase(DISPLAY)) {
      return display(values);
    }
    if (functionName.equalsIgnoreCase(CATEGORIZE)) {
      return categorize(values);
    }
    if (functionName.equalsIgnoreCase(DECODE)) {
      return decode(values);
    }
    if (functionName.equalsIgnoreCase(WEEK)) {
      return week(values);
    }
    if (functionName.equalsIgnoreCase(IF)) {
      return ifFunction(values);
    }
    if (functionName.equalsIgnoreCase(NOT)) {
      return not(values);
    }
    if (functionName.equalsIgnoreCase(OR)) {
      return or(values);
    }
    if (functionName.equalsIgnoreCase(AND)) {
      return and(values);
    }
    if (functionName.equalsIgnoreCase(CONVERT_TIME_ZONE)) {
      return convertTimeZone(values);
    }
    // this should not happen... it means we got here with an unsupported function
    throw new QueryException(MessageFormat.format(VALIDATION_INVALID_FUNCTION_NAME, new Object[] {functionName}), null);
  }

  private String instr(StringArray values) throws QueryException {
    String text = values.get(0);
    String substring = values.get(1);
    // if any value is blank, the result is 0
    if (StringUtil.empty(text) || StringUtil.empty(substring)) {
      return "0";
    }
    // Positions are 1-based for the caller. Example: INSTR("abcabc", "C", 4) searches from Java
    // index 3, finds "c" at 5, and returns 6. Matching ignores case.
    int start = 1;
    // if there is a starting position
    if (values.size() > 2) {
      String position = values.get(2);
      validateNonNegativeInteger("INSTR", position);
      start = Integer.valueOf(position);
      // 0 and 1 are the same for INSTR
      if (start == 0) {
        // A start of 0 is treated as 1, so 0 never turns into Java index -1.
        start = 1;
      }
    }
    // Java indexes start from 0
    int index = start - 1;
    // if the index is too large, the result is 0
    if (index >= text.length()) {
      return "0";
    }
    // convert both parts to lower case (case-insensitive search)
    int pos = text.toLowerCase().indexOf(substring.toLowerCase(), index);
    // pos is now from Java indexes starting from 0
    // if not found, return 0
    if (pos == -1) {
      return "0";
    }
    // return the correct position (starting from 1 instead of 0)
    return String.valueOf(pos + 1);
  }

  private String mid(StringArray values) throws QueryException {
    String text = values.get(0);
    // if the string is blank, just return it
    if (StringUtil.empty(text)) {
      return text;
    }
    String start = values.get(1);
    // length is optional
    String length = null;
    validateNonNegativeInteger("MID", start);
    if (values.size() > 2) {
      length = values.get(2);
      validateNonNegativeInteger("MID", length);
    }
    // user positions start from 1, but Java positions start from 0
    // so subtract 1 from user position, so 0 is converted to -1
    // and that causes too low exception in Java
    int beginIndex = Integer.valueOf(start);
    // because of the conversion from user's position to Java's start position,
    // the user's position 1 is java's position 0
    beginIndex = beginIndex == 0 ? 0 : beginIndex - 1;
    // if the start is beyond the end of the string, there is nothing to return
    if (beginIndex >= text.length()) {
      return "";
    }
    // if user did not specify length, return the rest of the string
    int endIndex = text.length();
    if (!StringUtil.empty(length)) {
      int len = Integer.valueOf(length);
      endIndex = beginIndex + len;
      // if specified end index is beyond the end of the string, fix it
      if (endIndex > text.length()) {
        endIndex = text.length();
      }
    }
    // Example: MID("abcdef", 2, 3) has begin index 1 and end index 4 and gives "bcd". A length
    // running past the end is cut at the end of the text.
    return text.substring(beginIndex, endIndex);
  }

  private String leftOrRight(String functionName, StringArray values) throws QueryException {
    String text = values.get(0);
    // if the string is blank, just return it
    if (StringUtil.empty(text)) {
      return text;
    }
    String arg1 = values.get(1);
    validateNonNegativeInteger(functionName, arg1);
    // if the block size is 0, just return empty string
    int count = Integer.valueOf(arg1);
    if (count == 0) {
      return "";
    }
    // if the block size is larger than the string, return the whole string
    if (count > text.length()) {
      count = text.length();
    }
    if (functionName.equalsIgnoreCase(LEFT)) {
      return text.substring(0, count);
    }
    // RIGHT takes the last count characters. Example: RIGHT("abcdef", 2) is substring(4, 6), which
    // gives "ef".
    return text.substring(text.length() - count, text.length());
  }

  /** COMPARE and TEXT_COMPARE functions.
   * COMPARE(value1, op, value2, true, false)
   *  op can be any of: =, <>, >, >=, <, <=
   *  the fourth value is optional; if not specified, "true" is value
   *  the fifth value is optional; if not specified, "false" is value
   *  COMPARE compares numbers
   *  TEXT_COMPARE compares as Strings
   */
  private String compare(String functionName, StringArray values) throws QueryException {
    String value1 = values.get(0);
    String value2 = values.get(2);
    boolean numeric = functionName.equalsIgnoreCase(COMPARE);
    String operator = values.get(1);
    // Both helpers return a sign-style result (negative, zero or positive), and the operator tests
    // below read only its sign.
    int comparison = numeric ? StringUtil.compareDecimals(value1, value2) : StringUtil.compareStrings(value1, value2);
    boolean result;
    // The operator must equal one of the Operator SQL strings exactly; anything else is rejected
    // below.
    if (operator.equals(Operator.EQ.toSQLString())) {
      result = comparison == 0;
    } else if (operator.equals(Operator.NOT_EQ.toSQLString())) {
      result = comparison != 0;
    } else if (operator.equals(Operator.GT.toSQLString())) {
      result = comparison > 0;
    } else if (operator.equals(Operator.GE.toSQLString())) {
      result = comparison >= 0;
    } else if (operator.equals(Operator.LT.toSQLString())) {
      result = comparison < 0;
    } else if (operator.equals(Operator.LE.toSQLString())) {
      result = comparison <= 0;
    } else {
      throw new QueryException(MessageFormat.format("Unsupported operator \"{0}\" in {1}", new Object[] {operator, functionName}), null);
    }
    // The fourth and fifth operands, when given, replace "true" and "false" as the returned text.
    if (result) {
      // if a TRUE return value is not provided, return "true"
      return values.size() > 3 ? values.get(3) : "true";
    }
    // if a FALSE return value is not provided, return "false"
    return values.size() > 4 ?  values.get(4) : "false";
  }

  /** FORMAT_DURATION function.
   * Convert number of seconds to days, hours, minutes, seconds.
   */
  private String formatDuration(StringArray values) throws QueryException {
    String value = values.get(0);
    // if value is blank, return blank
    if (StringUtil.empty(value)) {
      return value;
    }
    // we have a value to convert
    validateNumeric("FORMAT_DURATION", value);
    DurationFormatter formatter = new DurationFormatter();
    return formatter.format(value);
  }

  /** TO_NUMBER function.
   * This function is used to convert text fields to numbers.
   */
  private String toNumber(StringArray values) throws QueryException {
    String value = values.get(0);
    if (!StringUtil.empty(value)) {
      validateNumeric("TO_NUMBER", value);
    }
    return value;    
  }

  /** LOOKUP function.
   */
  private String lookup(StringArray values) throws QueryException {
    // values are:
    // key value, data source, table, key field, field to get, optional default value
    if (values.size() < 5 || values.size() > 6) {
      throw new QueryException(MessageFormat.format(ERROR_VALUE_COUNT, new Object[] {LOOKUP, FIVE_OR_SIX}), null);
    }
    // The manager is created on first use and then reused for every LOOKUP on this calculator.
    if (fLookupManager == null) {
      fLookupManager = new LookupManager();
    }
    // Key, data source, table, key field and field to get are positional. A missing sixth operand
    // becomes an empty default.
    Lookup lookup = fLookupManager.getLookup(values.get(1), values.get(2), values.get(3), values.get(4), false, values.size() == 6 ? values.get(5) : "");
    return lookup.lookup(values.get(0));
  }

  /** IFNULL function.
   * Parameter is:
   * - expression
   * - default
   */
  private String ifnull(StringArray values) throws QueryException {
    checkValueCount(IFNULL, values, 2);
    String value1 = values.get(0);
    String value2 = values.get(1);
    if (StringUtil.empty(value1)) {
      return value2;
    }
    return value1;
  }

  /** CSV_SELECT function.
   * Parameters are:
   * - value
   * - position of value to return (1-based)
   */
  private String csvSelect(StringArray values) throws QueryException {
    checkValueCount(CSV_SELECT, values, 2);
    String value1 = values.get(0);
    if (StringUtil.empty(value1)) {
      // Empty input gives null rather than an empty string.
      return null;
    }
    // split the value to its parts
    String[] parts = StringUtil.splitCSV(value1, true); // remove quotes
    // value2 is the requested item in the list (start with 1)
    String value2 = values.get(1);
    validateInteger(CSV_SELECT, value2);
    // The position is 1-based. Zero, negative and past-the-end positions all give null rather than
    // an error.
    int n = Integer.parseInt(value2);
    // return value if number is valid
    if (n > 0 && n <= parts.length) {
      return parts[n - 1];
    }
    // number was out of range
    return null;
  }

  /** CSV_SEARCH function.
   * Parameters are:
   * - value
   * - item to find
   * - return value if found
   * - return value if not found
   */
  private String csvSearch(StringArray values) throws QueryException {
    checkValueCount(CSV_SEARCH, values, 4); // always 4 values to the internal function
    // split the value to its parts
    String text = values.get(0);
    // if value to search is null, return no match
    if (StringUtil.empty(text)) {
      return values.get(3);
    }
    String[] parts = StringUtil.splitCSV(text, true); // remove quotes
    // get the item to search
    String item1 = values.get(1);
    // if item to find is null, return no match
    if (StringUtil.empty(item1)) {
      return values.get(3);
    }
    // Each CSV part must equal the item as a whole, ignoring case. SEARCH, by contrast, matches
    // any substring.
    for (String part : parts) {
      if (part.equalsIgnoreCase(item1)) {
        return values.get(2);
      }
    }
    // no item was found
    return values.get(3);
  }

  /** DELIMITER_SELECT function.
   * Parameters are:
   * - delimiter
   * - value
   * - position of value to return (1-based)
   */
  private String delimiterSelect(StringArray values) throws QueryException {
    checkValueCount(CSV_SELECT, values, 3);
    String delimiter = values.get(0);
    String text = values.get(1);
    if (StringUtil.empty(delimiter) || StringUtil.empty(text)) {
      return null;
    }
    // An empty delimiter or text returns null before splitting, which keeps delimiterSplit from
    // looping forever.
    String[] parts = delimiterSplit(delimiter, text);
    // value2 is the requested item in the list (start with 1)
    String value2 = values.get(2);
    validateInteger(CSV_SELECT, value2);
    int n = Integer.parseInt(value2);
    // return value if number is valid
    if (n > 0 && n <= parts.length) {
      return parts[n - 1];
    }
    // number was out of range
    return null;
  }

  /** DELIMITER_SEARCH function.
   * Parameters are:
   * - delimiter
   * - value
   * - item to find
   * - return value if found
   * - return value if not found
   */
  private String delimiterSearch(StringArray values) throws QueryException {
    checkValueCount(CSV_SEARCH, values, 5);
    String delimiter = values.get(0);
    String text = values.get(1);
    String item1 = values.get(2);
    String item2 = values.get(3);
    String item3 = values.get(4);
    // if value to search is null, return no match
    if (StringUtil.empty(delimiter) || StringUtil.empty(text)) {
      return item3;
    }
    // The empty-delimiter check above must stay ahead of this split for the same reason.
    String[] parts = delimiterSplit(delimiter, text);
    // if item to find is null, return no match
    if (StringUtil.empty(item1)) {
      return item3;
    }
    for (String part : parts) {
      if (part.equalsIgnoreCase(item1)) {
        return item2;
      }
    }
    // no item was found
    return item3;
  }

  // split a string by the given delimiter
  private String[] delimiterSplit(String delimiter, String text) {
    // The delimiter must be non-empty: indexOf with an empty string returns 0 on every pass, so
    // the loop would never end. Both callers return early on an empty delimiter before reaching
    // here. Example: "a,,b," split on "," gives "a", "", "b" and a trailing "".
    StringArray parts = new StringArray();
    int pos;
    while ((pos = text.indexOf(delimiter)) >= 0) {
      // take the part until the delimiter
      parts.add(text.substring(0, pos));
      // move text to after the delimiter
      text = text.substring(pos + delimiter.length());
    }
    // add the rest of the text
    parts.add(text);
    return parts.toArray();
  }

  /** SEARCH function.
   * Parameters are:
   * - value
   * - item to find
   * - return value if found
   * - return value if not found
   */
  private String search(StringArray values) throws QueryException {
    checkValueCount(SEARCH, values, 4);
    // get the text to search in
    String text = StringUtil.nullToBlank(values.get(0));
    // get the item to search
    String item1 = values.get(1);
    // if item to find is null, return no match
    if (StringUtil.empty(item1)) {
      return values.get(3);
    }
    // The match is a case-insensitive substring test. A null text was turned into blank above, so
    // it simply does not match.
    if (text.toLowerCase().contains(item1.toLowerCase())) {
      return values.get(2);
    }
    // no item was found
    return values.get(3);
  }

  /** CONCAT function.
   * Concatenate the parts passed in.
   */
  private String concat(StringArray values) throws QueryException {
    StringBuilder result = new StringBuilder();
    // Null values contribute nothing. With no operands the result is the empty string.
    for (String value : values) {
      // concatenate the non-null values; null values are omitted
      result.append(StringUtil.nullToBlank(value));
    }
    return result.toString();
  }

  /** TO_DATE function.
   * If only a date string is provided, we convert it to a date-time string.
   * mm/dd/yyyy and yyyy-mm-dd formats are supported.
   * If a mask is specified, parse the date using that mask.
   * 
   */
  private String toDate(StringArray values) throws QueryException {
    String value = values.get(0);
    if (StringUtil.empty(value)) {
      return null;
    }
    String format = null;
    if (values.size() > 1) {
      format = StringUtil.emptyToNull(values.get(1));
    }
    // if used specified a mask for the date; parse using that mask
    if (format != null) {
      if (format.equalsIgnoreCase(EPOCH)) {
        try {
          // EPOCH input must be a whole number of seconds; "1.5" fails Long.valueOf and is
          // reported with the mask error. For example, 86400 becomes one day after the epoch.
          long d = Long.valueOf(value);
          // the parameter is UNIX epoch - seconds since Jan 1, 1970
          // multiply by 1000 to convert from seconds to milliseconds
          d *= 1000;
          Date date = new Date(d);
          // Unlike the other TO_DATE branches, the epoch result is formatted in UTC.
          return StringUtil.stringFromDateUTC(date);
        }
        catch (NumberFormatException e) {
          String message = MessageFormat.format(ERROR_VALUE_MASK, new Object[] {
              TO_DATE, value, format });
          throw new QueryException(message, null);          
        }
      }
      // use given mask to parse 
      try {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
        // them into the next year.
        dateFormat.setLenient(false);
        Date date = dateFormat.parse(value);
        return StringUtil.stringFromDate(date);
      }
      catch (ParseException e) {
        String message = MessageFormat.format(ERROR_VALUE_MASK, new Object[] {
            TO_DATE, value, format });
        throw new QueryException(message, null);
      }
    }
    // if value is less than 10 characters, raise an error
    if (value.length() < 10) {
      // Neither accepted form fits in fewer than 10 characters, and rejecting short input here
      // keeps the charAt(4) test below in range.
      String message = MessageFormat.format(VALIDATION_ERROR_BAD_DATE, new Object[] {
          TO_DATE, value });
      throw new QueryException(message, null);
    }
    // if we have yyyy-mm-dd format, parse it as such
    // validate the format
    if (value.charAt(4) == '-') {
      // A '-' at index 4 marks the yyyy-mm-dd form. Anything else is assumed to be mm/dd/yyyy.
      Date date = dateFromString(TO_DATE, value);
      return StringUtil.stringFromDate(date);
    }
    // we have mm/dd/yyyy format; parse it as a date
    try {
      // This formatter keeps SimpleDateFormat's default lenient parsing, unlike the mask branch
      // above, which turns leniency off.
      SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
      // if the date has no time part, add time part
      if (value.length() == 10) {
        // A date-only value gets a midnight time so the single pattern with a time part can parse
        // both lengths.
        value += " 00:00:00";
      }
      Date date = dateFormat.parse(value);
      return StringUtil.stringFromDate(date);
    }
    catch (ParseException e) {
      String message = MessageFormat.format(ERROR_VALUE_MMDDYYYY,
          new Object[] {TO_DATE, value});
      throw new QueryException(message, null);
    }
  }

  /** FORMAT function.
   * Parameters are:
   * - value to format
   * - mask; if no mask provided, no value is returned
   */
  private String format(StringArray values) throws QueryException {
    // must have exactly 2 values
    checkValueCount(FORMAT, values, 2);
    String text = values.get(0);
    String pattern = values.get(1);
    // if value or pattern is null, return no value
    if (StringUtil.empty(text) || StringUtil.empty(pattern)) {
      return null;
    }
    // try to parse as number
    try {
      // Numbers take priority: any text that BigDecimal accepts is formatted with the decimal
      // mask, and only the rest is treated as a date/time.
      new BigDecimal(text);
      DecimalFormatter formatter = new DecimalFormatter(pattern);
      return formatter.format(text, null);
    }
    catch (NumberFormatException e) {
    }
    // if value is less than 10 characters, raise an error
    if (text.length() < 10) {
      String message = MessageFormat.format(VALIDATION_ERROR_BAD_DATE, new Object[] {
          FORMAT, text });
      throw new QueryException(message, null);
    }
    // if the date has no time part, add time part
    if (text.length() == 10) {
      // Date-only text gets a midnight time so DateTimeFormatter always receives a full date-time.
      text += " 00:00:00";
    }
    DateTimeFormatter formatter = new DateTimeFormatter(pattern);
    return formatter.format(text);
  }

  /** 'round' function.
   * The function rounds to nearest integer.
   * It expects a single numeric parameter.
   * The function returns the number rounded to the nearest integer.
   */
  private String round(StringArray values) throws QueryException {
    checkValueCount(ROUND, values, 1);
    String value = values.get(0);
    if (StringUtil.empty(value)) {
      return null;
    }
    validateNumeric(ROUND, value);
    // HALF_UP rounds ties away from zero: 2.5 gives 3 and -2.5 gives -3.
    return new BigDecimal(value).setScale(0, RoundingMode.HALF_UP).toPlainString();
  }

  /** 'floor' function.
   * It expects a single numeric parameter.
   * The function returns the number rounded to next integer DOWN, meaning the integer before.
   */
  private String floor(StringArray values) throws QueryException {
    checkValueCount(FLOOR, values, 1);
    String value = values.get(0);
    if (StringUtil.empty(value)) {
      return null;
    }
    validateNumeric(FLOOR, value);
    // FLOOR moves toward negative infinity: -2.1 gives -3 and 2.9 gives 2.
    return new BigDecimal(value).setScale(0, RoundingMode.FLOOR).toPlainString();
  }

  /** 'ceiling' function.
   * It expects a single numeric parameter.
   * The function returns the number rounded to next integer UP, meaning the integer after.
   */
  private String ceiling(StringArray values) throws QueryException {
    checkValueCount(CEILING, values, 1);
    String value = values.get(0);
    if (StringUtil.empty(value)) {
      return null;
    }
    validateNumeric(CEILING, value);
    // CEILING moves toward positive infinity: -2.9 gives -2 and 2.1 gives 3.
    return new BigDecimal(value).setScale(0, RoundingMode.CEILING).toPlainString();
  }

  /** 'trunc' function.
   * We truncate the time portion of the date-time to produce the date portion of the date-time.
   * There are two versions of the function:
   * - a version that does not have an interval, and handles datetime an numeric
   * - a version that has an interval, and handles datetime only
   */
  private String trunc(StringArray values) throws QueryException {
    if (values.size() < 1 || values.size() > 2) {
      throw new QueryException(MessageFormat.format(ERROR_VALUE_COUNT, new Object[] {TRUNC, ONE_OR_TWO}), null);
    }
    String text = values.get(0);
    if (StringUtil.empty(text)) {
      return null;
    }
    // a single parameter function that handled numbers also; handle numbers if no interval
    if (values.size() == 1) {
      // Only the single-operand form tries numbers. With an interval, the first operand must be a
      // date/time.
      try {
        // DOWN truncates toward zero, so -2.7 becomes -2, whereas FLOOR would give -3.
        return new BigDecimal(text).setScale(0, RoundingMode.DOWN).toPlainString();
      }
      catch (NumberFormatException e) {
      }
    }
    // if text is less than 10 characters, raise an error
    if (text.length() < 10) {
      String message = MessageFormat.format(VALIDATION_ERROR_BAD_DATE, new Object[] {
          TRUNC, text });
      throw new QueryException(message, null);
    }
    // if we have date interval, use interval functions to find the closest date
    if (values.size() == 2) {
      String interval = values.get(1);
      // An empty interval falls through to the plain date-part result below.
      if (!StringUtil.empty(interval)) {
        IntervalFunction ifunc = new IntervalFunction(
            translateIntervalFunction(TRUNC, interval));
        String result = ifunc.apply(text);
        // this may be a date-time; if it has midnight for the time part, return just the date part
        if (result.endsWith(" 00:00:00")) {
          // The first 10 characters are the yyyy-mm-dd part, so a midnight result is shortened to
          // a date.
          result = result.substring(0, 10);
        }
        return result;
      }
    }
    // we have date; just return the date part
    return text.substring(0, 10);
  }

  /** Convert an interval keyword to an appropriate interval function name. */
  private String translateIntervalFunction(String functionName, String interval)
      throws QueryException {
    if (interval.equalsIgnoreCase(YEAR)) {
      return "top_of_year";
    }
    if (interval.equalsIgnoreCase(QUARTER)) {
      return "top_of_quarter";
    }
    if (interval.equalsIgnoreCase(MONTH)) {
      return "top_of_month";
    }
    if (interval.equalsIgnoreCase(WEEK_MONDAY)) {
      return "top_of_week_monday";
    }
    if (interval.equalsIgnoreCase(WEEK_SUNDAY)) {
      return "top_of_week_sunday";
    }
    if (interval.equalsIgnoreCase(DAY)) {
      return "top_of_day";
    }
    if (interval.equalsIgnoreCase(HOUR)) {
      return "top_of_hour";
    }
    throw new QueryException(MessageFormat.format(ERROR_INVALID_INTERVAL,
        new Object[] {functionName, interval}), null);
  }

  /** 'replace' function.
   * The function performs a case-insensitive replace; that is it will replace the second value
   * in the first, regardless of case.
   * It expects only string parameters.
   * The function returns the first parameter with every occurrence of the second parameter
   * replaced regardless of case with the third parameter.
   */
  private String replace(StringArray values) throws QueryException {
    checkValueCount(REPLACE, values, 3);
    String text = values.get(0);
    String item = values.get(1);
    String replacement = StringUtil.nullToBlank(values.get(2));
    // if value to search is blank, just return it
    if (StringUtil.empty(text)) {
      return null;
    }
    // if replace expression is null, just return original expression
    if (StringUtil.empty(item)) {
      return text;
    }
    return StringUtil.caseInsensitiveReplaceAll(text, item, replacement);
  }

  /** 'categorize' function.
   */
  private String categorize(StringArray values) {
    String text = values.get(0);
    // if the value is null, return null
    if (text == null) {
      return null;
    }
    String category = StringUtil.nullToBlank(values.get(values.size() - 1));
    // Every operand between the first and the last is a value to match; the last one is the
    // category returned on a match. Example: CATEGORIZE(v, 'a', 'b', 'X') gives "X" for v = "A"
    // and gives v itself for "c".
    for (int i = 1; i < values.size() - 1; i++) {
      String item = values.get(i);
      // if this category matches the given value, return its category value
      if (item != null && text.equalsIgnoreCase(item)) {
        return category;
      }
    }
    // When nothing matches, the original text passes through unchanged rather than becoming null.
    return text;
  }

  /** 'decode' function.
   */
  private String decode(StringArray values) {
    String text = values.get(0);
    // if the value is null, return null
    if (text == null) {
      return null;
    }
    // Operands after the first are read as (match, result) pairs starting at index 1. With an even
    // total count, the last operand has no partner and acts as the default. Example: DECODE(v,
    // 'a', '1', 'b', '2', 'x') has size 6; i runs 1, 3, 5, and at i == 5 it returns 'x'.
    for (int i = 1; i < values.size(); i+= 2) {
      String item = values.get(i);
      // if this category matches the given value, return its value
      if (item != null) {
        // Notice that when we get to last value, the item will really be the default value for the decode
        if (i == values.size() - 1) {
          // This is reached only for the unpaired last operand, so the default is returned only
          // after every pair has failed to match. If that last operand is null, the loop ends and
          // the result is null.
          return values.get(i);
        }
          // check if the item matches the text
        if (text.equalsIgnoreCase(item)) {
          return values.get(i + 1);
        }
      }
    }
    // no value matches
    return null;
  }

  /** IF function.
   */
  private String ifFunction(StringArray values) {
    // Any value that StringUtil.checkTrue does not accept selects the third operand.
    return StringUtil.checkTrue(values.get(0)) ? values.get(1) : values.get(2);
  }

  /** NOT function.
   */
  private String not(StringArray values) {
    return StringUtil.checkTrue(values.get(0)) ? "false" : "true";
  }

  /** OR function.
   */
  private String or(StringArray values) {
    // The first true operand returns immediately. With no operands the result is "false".
    for (String item : values) {
      if (StringUtil.checkTrue(item)) {
        return "true";
      }
    }
    return "false";
  }

  /** AND function.
   */
  private String and(StringArray values) {
    // The first operand that is not true returns immediately. With no operands the result is
    // "true".
    for (String item : values) {
      if (!StringUtil.checkTrue(item)) {
        return "false";
      }
    }
    return "true";
  }

  /** 'week' function.
   * Parameters are the date, the first day of the week (Sunday or Monday)
   * and the week mode (1, 4 or 7).
   */
  private String week(StringArray values) throws QueryException {
    checkValueCount(WEEK, values, 3);
    String value = values.get(0);
    if (StringUtil.empty(value)) {
      return null;
    }
    Date date = dateFromString(WEEK, value);
    // The first-day operand is matched ignoring case; null is treated as blank and rejected.
    String firstDayOfWeek = StringUtil.nullToBlank(values.get(1)).toLowerCase();
    boolean sunday = firstDayOfWeek.equals("sunday");
    boolean monday = firstDayOfWeek.equals("monday");
    if (!sunday && !monday) {
      throw new QueryException(MessageFormat.format(ERROR_FIRST_DAY_OF_WEEK, new Object[] {
          WEEK, firstDayOfWeek}), null);
    }
    String mode = StringUtil.nullToBlank(values.get(2));
    // The mode must be exactly "1", "4" or "7", with no surrounding spaces. Those are the only
    // values passed to CalendarUtil.weekNumber.
    if (!mode.equals("1") && !mode.equals("4") && !mode.equals("7")) {
      throw new QueryException(MessageFormat.format(ERROR_WEEK_MODE, new Object[] {
          WEEK, mode}), null);
    }
    int weekNumber = CalendarUtil.weekNumber(date, sunday ? Calendar.SUNDAY : Calendar.MONDAY,
        Integer.parseInt(mode));
    return String.valueOf(weekNumber);
  }

  /** 'second' function.
   */
  private String second(StringArray values) throws QueryException {
    // The second is read from offsets 17-18 of yyyy-mm-dd HH:mm:ss. Any value shorter than 19
    // characters gives "0".
    checkValueCount(SECOND, values, 1);
    String value = values.get(0);
    if (StringUtil.empty(value)) {
      return null;
    }
    // just call this function to validate the date
    dateFromString(SECOND, value);
    // if string is only date, return 0
    if (value.length() < 19) {
      return "0";
    }
    // check if the seconds start with 0
    if (value.charAt(17) == '0') {
      // if 0, return digit after 0
      return value.substring(18, 19);
    }
    // otherwise, return both digits
    return value.substring(17, 19);
  }

  /** 'minute' function.
   */
  private String minute(StringArray values) throws QueryException {
    // The minute is read from offsets 14-15 of yyyy-mm-dd HH:mm:ss. Any value shorter than 16
    // characters gives "0".
    checkValueCount(MINUTE, values, 1);
    String value = values.get(0);
    if (StringUtil.empty(value)) {
      return null;
    }
    // just call this function to validate the date
    dateFromString(MINUTE, value);
    // if string is only date, return 0
    if (value.length() < 16) {
      return "0";
    }
    // check if the minutes start with 0
    if (value.charAt(14) == '0') {
      // if 0, return digit after 0
      return value.substring(15, 16);
    }
    // otherwise, return both digits
    return value.substring(14, 16);
  }

  /** 'hour' function.
   */
  private String hour(StringArray values) throws QueryException {
    // The hour is read from offsets 11-12 of yyyy-mm-dd HH:mm:ss. Any value shorter than 13
    // characters counts as having no time and gives "0".
    checkValueCount(HOUR, values, 1);
    String value = values.get(0);
    if (StringUtil.empty(value)) {
      return null;
    }
    // just call this function to validate the date
    dateFromString(HOUR, value);
    // if string is only date, return 0
    if (value.length() < 13) {
      return "0";
    }
    // check if the hour starts with 0
    if (value.charAt(11) == '0') {
      // if 0, return digit after 0
      return value.substring(12, 13);
    }
    // otherwise, return both digits
    return value.substring(11, 13);
  }

  /** 'day' function.
   * This function expects a date in mm/dd/yyyy or yyyy-mm-dd format.
   * It will return the number of the day of the month as a string with no leading zeroes.
   */
  private String day(StringArray values) throws QueryException {
    // The day is read from offsets 8-9 of the yyyy-mm-dd layout. A day part of "05" gives "5".
    checkValueCount(DAY, values, 1);
    String value = values.get(0);
    if (StringUtil.empty(value)) {
      return null;
    }
    // just call this function to validate the date
    dateFromString(DAY, value);
    // if value is less than 10 characters, raise an error
    if (value.length() < 10) {
      String message = MessageFormat.format(VALIDATION_ERROR_BAD_DATE, new Object[] {
          DAY, value });
      throw new QueryException(message, null);
    }
    // check if the day part starts with 0
    if (value.charAt(8) == '0') {
      // if 0, return digit after 0
      return value.substring(9, 10);
    }
    // otherwise, return both digits
    return value.substring(8, 10);
  }

  /** 'month' function.
   * This function expects a date in mm/dd/yyyy or yyyy-mm-dd format.
   * It will return the number of the month as a string with no leading zero.
   */
  private String month(StringArray values) throws QueryException {
    // The month is read from offsets 5-6 of the yyyy-mm-dd layout, after dateFromString has
    // accepted the value. A month part of "07" gives "7".
    checkValueCount(MONTH, values, 1);
    String value = values.get(0);
    if (StringUtil.empty(value)) {
      return null;
    }
    // just call this function to validate the date
    dateFromString(MONTH, value);
    // if value is less than 10 characters, raise an error
    if (value.length() < 10) {
      String message = MessageFormat.format(VALIDATION_ERROR_BAD_DATE, new Object[] {
          MONTH, value });
      throw new QueryException(message, null);
    }
    // check if the month part starts with 0
    if (value.charAt(5) == '0') {
      // if 0, return digit after 0
      return value.substring(6, 7);
    }
    // otherwise, return both digits
    return value.substring(5, 7);
  }

  /** 'quarter' function.
   * This function expects a date in mm/dd/yyyy or yyyy-mm-dd format.
   * It will return the number of the quarter of the year as a string with no leading zero.
   */
  private String quarter(StringArray values) throws QueryException {
    checkValueCount(QUARTER, values, 1);
    String value = values.get(0);
    if (StringUtil.empty(value)) {
      return null;
    }
    // just call this function to validate the date
    dateFromString(QUARTER, value);
    // if value is less than 10 characters, raise an error
    if (value.length() < 10) {
      String message = MessageFormat.format(VALIDATION_ERROR_BAD_DATE, new Object[] {
          QUARTER, value });
      throw new QueryException(message, null);
    }
    String month;
    // check if the month part starts with 0
    if (value.charAt(5) == '0') {
      // if 0, return digit after 0
      month = value.substring(6, 7);
    }
    else {
      // otherwise, return both digits
      month = value.substring(5, 7);
    }
    // Months 1-12 become 0-11 so integer division groups them in threes. Example: month 11 gives m
    // = 10, then 10 / 3 + 1 = 4; month 3 gives 2 / 3 + 1 = 1.
    int m = Integer.parseInt(month) - 1; // convert to month 0-11
    int q = m / 3 + 1;
    return String.valueOf(q);
  }

  /** 'year' function.
   * This function expects a date in mm/dd/yyyy or yyyy-mm-dd format.
   * It will return the number of the year as a string with no leading zeroes.
   */
  private String year(StringArray values) throws QueryException {
    checkValueCount(YEAR, values, 1);
    String value = values.get(0);
    if (StringUtil.empty(value)) {
      return null;
    }
    // just call this function to validate the date
    dateFromString(YEAR, value);
    // if value is less than 10 characters, raise an error
    if (value.length() < 10) {
      String message = MessageFormat.format(VALIDATION_ERROR_BAD_DATE, new Object[] {
          YEAR, value });
      throw new QueryException(message, null);
    }
    // The year is read from the first four characters, which holds only for the yyyy-mm-dd layout.
    // parseInt drops leading zeros, so "0099" gives "99".
    String year = value.substring(0, 4);
    return String.valueOf(Integer.parseInt(year)); // convert year to get rid of leading zeroes
  }

  /** DATE_SUB function.
   */
  private String dateSub(StringArray values) throws QueryException {
    return dateAddSub(DATE_SUB, values);
  }

  /** DATE_ADD function.
   * There are two versions of this function:
   * - with one interval value that specifies number of seconds
   * - with two values that have the number of units to add and the units.
   */
  private String dateAdd(StringArray values) throws QueryException {
    return dateAddSub(DATE_ADD, values);
  }

  private String dateAddSub(String functionName, StringArray values) throws QueryException {
    // the value of values is either 2 or 3
    if (values.size() < 2 || values.size() > 3) {
      throw new QueryException(MessageFormat.format(ERROR_VALUE_COUNT, new Object[] {functionName, TWO_OR_THREE}), null);
    }
    String value1 = values.get(0);
    if (StringUtil.empty(value1)) {
      return null;
    }
    Date date = dateFromString(functionName, value1);
    String value2 = values.get(1);
    if (values.size() == 2) {
      // An empty seconds amount likewise returns the original string untouched.
      if (StringUtil.empty(value2)) {
        return value1;
      }
      // if only two values, second value is number of seconds to add
      // it should be a number
      long duration = validateInteger(functionName, value2);
      // the value is number of seconds and the date is Java's Date object; convert it to milliseconds
      long time = date.getTime();
      // The amount is a long, so 1000 * duration is computed in long milliseconds. Example: 90
      // seconds moves the time by 90000 ms.
      if (functionName.equals(DATE_SUB)) {
        time -= (1000 * duration);
      }
      else {
        time += (1000 * duration);
      }
      return StringUtil.stringFromDate(new Date(time));
    }
    // we have three values
    String value3 = values.get(2);
    // An empty count returns the input value exactly as given, not reformatted through the date
    // parser.
    if (StringUtil.empty(value3)) {
      return value1;
    }
    // The three-operand form is DATE(value, unit, count). Operand 1 is the unit, and the count is
    // negated for DATE_SUB so the additions below serve both functions.
    int n = (int) validateInteger(functionName, value3);
    // for DATE_SUB, we need to subtract n
    if (functionName.equals(DATE_SUB)) {
      n = -n;
    }
    // find interval unit; construct return value
    String interval = StringUtil.nullToBlank(value2);
    // The calendar uses the JVM default time zone and locale. When a month or year is added,
    // Calendar clamps the day to the new month's length, so day 31 plus one month into a 30-day
    // month lands on day 30.
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(date);
    // At most one of these branches matches. An unrecognised unit matches none, and the date comes
    // back reformatted but otherwise unchanged, with no error.
    if (interval.equalsIgnoreCase(YEAR)) {
      cal.add(Calendar.YEAR, n);
    }
    if (interval.equalsIgnoreCase(QUARTER)) {
      // A quarter is applied as three months, so n = 2 moves the date by 6 months.
      cal.add(Calendar.MONTH, 3 * n);
    }
    if (interval.equalsIgnoreCase(MONTH)) {
      cal.add(Calendar.MONTH, n);
    }
    // This compares against "WEEK". Each week unit is seven days, so n = 2 adds 14 days.
    if (interval.equalsIgnoreCase(""+WEEK+"")) {
      cal.add(Calendar.DAY_OF_MONTH, n * 7);
    }
    if (interval.equalsIgnoreCase(DAY)) {
      cal.add(Calendar.DAY_OF_MONTH, n);
    }
    if (interval.equalsIgnoreCase(HOUR)) {
      // Calendar.add on HOUR moves the time by n whole hours.
      cal.add(Calendar.HOUR, n);
    }
    if (interval.equalsIgnoreCase(MINUTE)) {
      cal.add(Calendar.MINUTE, n);
    }
    if (interval.equalsIgnoreCase(SECOND)) {
      cal.add(Calendar.SECOND, n);
    }
    return StringUtil.stringFromDate(cal.getTime());
  }

  /** TODAY function.
   * This function returns the current date.
   */
  private String today(StringArray values) {
    // TODAY is derived from NOW, so it follows the same time zone setting.
    String now = now(values);
    return StringUtil.dateOnly(now);
  }

  /** NOW function.
   * This function returns the current datetime.
   */
  private String now(StringArray values) {
    // When a time zone has been set, the current instant is formatted in that zone; otherwise
    // StringUtil.now() decides.
    if (fTimeZone != null) {
      return StringUtil.stringFromDate(new Date(), fTimeZone);
    }
    return StringUtil.now();
  }

  /** DURATION function.
   * This function computes the difference in seconds between the second parameter and the first.
   */
  private String duration(StringArray values) throws QueryException {
    checkValueCount(DURATION, values, 2);
    String value1 = values.get(0);
    String value2 = values.get(1);
    if (StringUtil.empty(value1) || StringUtil.empty(value2)) {
      return null;
    }
    Date d1 = dateFromString(DURATION, value1);
    Date d2 = dateFromString(DURATION, value2);
    // we need to convert from milliseconds to seconds; since the date is not only date any more,
    // we will have fractions of a second, and we just drop those by doing an integer division
    long duration = (d2.getTime() - d1.getTime()) / 1000;
    // Division by 1000 truncates toward zero, so 1500 ms gives 1 and -1500 ms gives -1. The result
    // is negative when the first date is later than the second.
    return String.valueOf(duration);
  }

  /** ABS function.
   * Return the absolute value of the given value.
   */
  private String abs(StringArray values) throws QueryException {
    checkValueCount(ABS, values, 1);
    String value = values.get(0);
    if (StringUtil.empty(value)) {
      return value;
    }
    validateNumeric(ABS, value);
    // check if we have a negative value
    if (value.startsWith("-")) {
      // Because the value already passed validateNumeric, dropping a leading '-' is enough. The
      // rest of the text is kept as written, so "-1.50" gives "1.50".
      return value.substring(1);
    }
    // we have positive value, return it unchanged
    return value;
  }

  /** DISPLAY function.
   * Return the first parameter. The calculator sets getDisplayValue for this function, so
   * the value of the first parameter is always the display value.
   */
  private String display(StringArray values) {
    return values.get(0);
  }

  private String convertTimeZone(StringArray values) throws QueryException {
    checkValueCount(CONVERT_TIME_ZONE, values, 3);
    String dateTimeValue = values.get(0);
    if (StringUtil.empty(dateTimeValue)) {
      return null;
    }
    String from = values.get(1);
    String to = values.get(2);
    // Time zone IDs must match an entry of TimeZone.getAvailableIDs exactly, including case, so
    // "utc" is rejected while "UTC" passes.
    validateTimeZone(from);
    validateTimeZone(to);
    Date date;
    try {
      // The text is parsed as a wall-clock time in the source zone and formatted again in the
      // target zone.
      date = StringUtil.dateFromString(dateTimeValue, from);
    }
    catch (ParseException e) {
      throw new QueryException(MessageFormat.format(ERROR_VALUE_MMDDYYYY, new Object[] {CONVERT_TIME_ZONE, dateTimeValue }), null);
    }
    return StringUtil.stringFromDate(date, to); 
  }

  private void validateTimeZone(String timeZone) throws QueryException {
    // getAvailableIDs builds a fresh array on every call, and this runs twice per
    // CONVERT_TIME_ZONE value.
    if (!(Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZone))) {
      throw new QueryException(MessageFormat.format(ERROR_INVALID_TIME_ZONE, new Object[] {timeZone}), null);
    }
  }

  /** Check that the given data type is datetime or automatic.
   */
  private void validateDatetimeType(String functionName, String type) throws QueryException {
    // "automatic" is allowed because a field's real type may only be known once tables are
    // populated.
    if (!type.equals("automatic") && !type.equals("datetime")) {
      throw new QueryException(MessageFormat.format(VALIDATION_ERROR_NON_DATETIME_OPERAND, new Object[] {functionName}), null);
    }
  }

  /** Check that the given data type is datetime, numeric or automatic.
   */
  private void validateDatetimeOrNumericType(String functionName, String type) throws QueryException {
    // Duration counts as numeric here, so TRUNC and FORMAT accept it.
    if (!type.equals("automatic") && !type.equals("datetime") &&
        !type.equals("decimal") && !type.equals("int") &&
        !type.equals("duration")) {
      throw new QueryException(MessageFormat.format(VALIDATION_ERROR_NON_DATETIME_OR_NUMERIC_OPERAND, new Object[] {functionName}), null);
    }
  }

  private void validateDatetimeOrTextType(String functionName, String type) throws QueryException {
    if (!type.equals("automatic") && !type.equals("datetime") &&
        !type.equals("varchar")) {
      throw new QueryException(MessageFormat.format(VALIDATION_ERROR_NON_DATETIME_OR_TEXT_OPERAND, new Object[] {functionName}), null);
    }   
  }

  /** Check that the given data type is a numeric type.
   */
  private void validateNumericType(String functionName, String type) throws QueryException {
    if (!Expression.validTypeInNumericCalculation(type)) {
      throw new QueryException(MessageFormat.format(VALIDATION_ERROR_NON_NUMERIC_OPERAND, new Object[] {functionName}), null);
    }
  }

  private void validateNumeric(String functionName, String value) throws QueryException {
    // BigDecimal accepts forms such as "1E3" and "-0.5" but rejects surrounding spaces.
    try {
      // we really don't need the value, we just use BigDecimal because it supports wider range of values
      new BigDecimal(value);
    }
    catch (NumberFormatException e) {
      throw new QueryException(MessageFormat.
          format(ERROR_NON_NUMERIC_PARAMETER, new Object[] {value, functionName }), null);
    }
  }

  /** Parse the given value as an Integer. */
  private long validateInteger(String functionName, String value) throws QueryException {
    long val;
    try {
      // Long.parseLong rejects "3.0" and "1E3", so integer operands must be written as whole
      // digits with an optional sign.
      val = Long.parseLong(value);
    }
    catch (NumberFormatException e) {
      throw new QueryException(MessageFormat.format(ERROR_NON_INTEGER_PARAMETER,
          new Object[] {value, functionName}), null);
    }
    return val;
  }

  private void validateNonNegativeInteger(String functionName, String value) throws QueryException {
    validateInteger(functionName, value);
    int val = Integer.valueOf(value);
    if (val < 0) {
      throw new QueryException(MessageFormat.format(ERROR_NEGATIVE_PARAMETER,
          new Object[] {value, functionName}), null);
    }
  }

  /** Check that the number of values equals the given count. */
  private void checkValueCount(String functionName, StringArray values, int count) throws QueryException {
    // Evaluation requires the exact count. The validation-time counts in getFunctionDataType must
    // agree, or valid expressions would fail here.
    if (values.size() != count) {
      throw new QueryException(MessageFormat.format(ERROR_VALUE_COUNT, new Object[] {functionName, count}), null);
    }
  }

  private void validateOperandCount(FunctionExpression functionExpression, int count) throws QueryException {
    if (functionExpression.getOperands().size() != count) {
      throw new QueryException(MessageFormat.format(VALIDATION_ERROR_OPERAND_COUNT, new Object[] {
          functionExpression.getFunctionName(), count }), null);
    }
  }

  private void validateOperandCount(FunctionExpression functionExpression, int min, int max) throws QueryException {
    if (functionExpression.getOperands().size() < min || functionExpression.getOperands().size() > max) {
      throw new QueryException(MessageFormat.format(VALIDATION_ERROR_OPERAND_COUNT_BETWEEN, new Object[] {
          functionExpression.getFunctionName(), min, max }), null);
    }
  }

  private void validateOperandCountMin(FunctionExpression functionExpression, int min) throws QueryException {
    if (functionExpression.getOperands().size() < min) {
      throw new QueryException(MessageFormat.format(VALIDATION_ERROR_OPERAND_COUNT_MIN, new Object[] {
          functionExpression.getFunctionName(), min }), null);
    }
  }

  /** Validate the table of the LOOKUP function.
   * Parameters are:
   * 1 - key
   * 2 - data source
   * 3 - table
   * 4 - key field
   * 5 - field to get
   *  (optional)
   * 6 - default value; default value can be an expression, so don't test it
   */
  private void validateTable(FunctionExpression functionExpression) throws QueryException {
    ArrayList<Expression> operands = functionExpression.getOperands();
    // the second parameter must be a literal, because we need to get the data source id from it
    Expression dataSource = operands.get(1);
    // The data source must be a literal so its ID can be resolved before any row is evaluated.
    if (!(dataSource instanceof LiteralExpression)) {
      throw new QueryException(VALIDATION_DATA_SOURCE_MUST_BE_LITERAL, null);
    }
    String dataSourceName = ((LiteralExpression) dataSource).getValue();
    String dataSourceId = LookupManager.locateDataSource(dataSourceName);
    // load the data source row to check role
    IRow dataSourceRow = Query.querySingleRow("ds_data_source", dataSourceId);
    // A data source the current roles cannot read is reported with the same message as a missing
    // one.
    if (!LookupManager.checkRole(dataSourceRow.getValue("read_roles"))) {
      throw new QueryException(MessageFormat.format(
          "LOOKUP error: data source \"{0}\" is not found.", dataSourceName), null);
    }
    // the third parameter must be a literal, because we need to validate all the other parameters
    Expression table = operands.get(2);
    // With a non-literal table, the field operands cannot be resolved now and are left unchecked.
    if (!(table instanceof LiteralExpression)) {
      return;
    }
    String tableName = ((LiteralExpression) table).getValue();
    TableDescriptor td = LookupManager.locateTable(dataSourceId, tableName);
    // validate fourth and fifth parameters (index 3 and 4)
    for (int index = 3; index <= 4; index++) {
      // Only literal key and field names are checked against the table; expression operands are
      // left for evaluation.
      if (operands.get(index) instanceof LiteralExpression) {
        LookupManager.locateField(td, ((LiteralExpression) operands.get(index)).getValue());
      }
    }
  }

  /**
   * A ParseException is turned into the same QueryException that every date function reports for
   * non-date input.
   */
  private Date dateFromString(String functionName, String value) throws QueryException {
    try {
      return StringUtil.dateFromString(value);
    }
    catch (ParseException e) {
      String message = MessageFormat.format(ERROR_VALUE_MMDDYYYY, new Object[] {
          functionName, value });
      throw new QueryException(message, null);
    }
  }

  /**
   * This affects only NOW and TODAY. Passing null returns them to StringUtil.now().
   */
  public void setTimeZone(String timeZone) {
    fTimeZone = timeZone;
  }

}
