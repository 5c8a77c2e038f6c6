package as;

import ds.IConstants;
import ds.Operator;
import ds.QueryException;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Calculates values for calculated list fields.
 * Enables recursive calculation using Expression class.
 */
public class Calculator implements IConstants
{
  /**
   * Used when any operand string fails to parse as a number anywhere in the expression tree.
   */
  private static final String ERROR_NON_NUMERIC_OPERAND = "Error in calculation: non-numeric value in a numeric calculation";
  /** Stores values for any needed list fields */
  private StringHashMap fValues;
  private StringHashMap fDisplayValues;
  private Expression fCalculation;
  private HashMap<StringArray,String> fColumnValues;
  private FunctionCalculator fFunctionCalculator;

  public Calculator()
  {
    // Created once per Calculator, so the time zone set through setTimeZone applies to every
    // function call.
    fFunctionCalculator = new FunctionCalculator();
  }

  /**
   * Calculate result.
   *
   * @return the result, or a blank string if there is none
   * @throws QueryException
   */
  public String calculate() throws QueryException
  {
    // Requires setCalculation and the value maps to be set first.
    String result = calculate(fCalculation);
    // subtract and divide can return null, so the public result is blank rather than null.
    return StringUtil.nullToBlank(result);
  }

  /**
   * Perform recursive calculations on a give expression.
   *
   * @param calculation - the expression to calculate
   * @return the result of the calculation as a String.
   * @throws QueryException
   */
  private String calculate(Expression calculation) throws QueryException
  {
    // Every recursive call has this guard, so the innermost failing operand produces the error.
    // The original exception is not kept as the cause.
    try
    {
      if (calculation instanceof LiteralExpression)
      {
        return ((LiteralExpression)calculation).getValue();
      }
      if (calculation instanceof ConstantExpression)
      {
        return ((ConstantExpression)calculation).getValue().toPlainString();
      }
      else if (calculation instanceof ListFieldExpression)
      {
        String id = ((ListFieldExpression)calculation).getListFieldId();
        boolean display = ((ListFieldExpression)calculation).isGetDisplayValue();
        if (display)
        {
          return getFieldDisplayValue(id);
        }
        return getFieldValue(id);
      }
      else if (calculation instanceof PivotFieldExpression)
      {
        String id = ((PivotFieldExpression)calculation).getPivotFieldId();
        return getFieldValue(id);
      }
      else if (calculation instanceof PivotColumnExpression)
      {
        StringArray labels = ((PivotColumnExpression)calculation).getLabels();
        return getPivotColumnValue(labels);
      }
      else if (calculation instanceof FunctionExpression)
      {
        return apply((FunctionExpression)calculation);
      }
      else if (calculation instanceof LogicalExpression)
      {
         return compute((LogicalExpression)calculation);
      }
      else
      {
        // Any expression not matched above must be a CalculatedExpression, or the cast fails.
        return compute((CalculatedExpression)calculation);
      }
    }
    catch(NumberFormatException e)
    {
      throw new QueryException(ERROR_NON_NUMERIC_OPERAND, null);
    }
  }

  /**
   * Apply function to operands.
   *
   * @param calculation
   * @return the result of the function
   * @throws QueryException
   */
  private String apply(FunctionExpression calculation) throws QueryException
  {
    ArrayList<Expression> operands = calculation.getOperands();
    StringArray values = new StringArray();
    for(Expression operand : operands)
    {
      // A null operand is passed to the function as null rather than evaluated.
      values.add(operand == null ? null : calculate(operand));
    }
    return fFunctionCalculator.apply(calculation.getFunctionName(),values);
  }

  /**
   * Perform calculations of a single expression by operating on
   * it's operands. Since any operands are Expressions themselves,
   * calculate() is called for recursive processing.
   *
   * @param calculation - the expression to evaluate
   * @return the string result of the calculation
   * @throws QueryException where appropriate
   */
  private String compute(CalculatedExpression calculation) throws QueryException
  {
    String operator = calculation.getOperator();
    ArrayList<Expression> operands = calculation.getOperands();

    // Operators are matched by exact string. Anything else, including "%", is rejected.
    if (operator.equals("+"))
      return add(operands);
    else if (operator.equals("-"))
      return subtract(operands);
    else if (operator.equals("*"))
      return multiply(operands);
    else if (operator.equals("/"))
      return divide(operands);
    else
      throw new QueryException("Calculator encountered an invalid operator: " + operator);
  }

  /**
   * Compare two values.
   *
   * @param calculation - the expression to evaluate
   * @return the string result of the calculation
   * @throws QueryException where appropriate
   */
  private String compute(LogicalExpression calculation) throws QueryException
  {
    String operator = calculation.getOperator();
    ArrayList<Expression> operands = calculation.getOperands();
    // Comparisons are strictly binary.
    if (operands.size() != 2)
    {
      throw new QueryException("Wrong number of operands (" + operands.size() +
          "). Two operands are expected for operator \"" + operator + "\"");
    }
    Expression op1 = operands.get(0);
    Expression op2 = operands.get(1);
    // The declared data types of the operand expressions, not their values, decide how the values
    // are compared.
    String type1 = op1.getDataType();
    String type2 = op2.getDataType();
    String type = logicalExpressionType(type1,type2);
    // Both sides are evaluated before comparing, even for string comparisons.
    String value1 = calculate(op1);
    String value2 = calculate(op2);
    int comparison;
    if(type.equals("datetime"))
    {
      try{
        comparison = StringUtil.compareDates(value1, value2);
      }
      catch(ParseException e){
        throw new QueryException(MessageFormat.format("Invalid date-time value in a date-time comparison of \"{0}\" and \"{1}\"",value1,value2),null);
      }
    }
    else if(type.equals("decimal"))
    {
      try{
        comparison = StringUtil.compareDecimals(value1, value2);
      }
      catch(NumberFormatException e)
      {
        throw new QueryException(MessageFormat.format("Invalid numeric value in a numeric comparison of \"{0}\" and \"{1}\"",value1,value2),null);
      }
    }
    else
    {
      comparison = StringUtil.compareStrings(value1, value2);
    }
    boolean result;
    if(operator.equals(Operator.EQ.toSQLString()))
    {
      result = comparison == 0;
    }
    else if(operator.equals(Operator.NOT_EQ.toSQLString()) || operator.equals("<>"))
    {
      result = comparison != 0;
    }
    else if(operator.equals(Operator.GT.toSQLString()))
    {
      result = comparison > 0;
    }
    else if(operator.equals(Operator.GE.toSQLString()))
    {
      result = comparison >= 0;
    }
    else if(operator.equals(Operator.LT.toSQLString()))
    {
      result = comparison < 0;
    }
    else if(operator.equals(Operator.LE.toSQLString()))
    {
      result = comparison <= 0;
    }
    else
    {
      throw new QueryException(MessageFormat.format("Unsupported operator \"{0}\" in comparison",operator));
    }
    // Returned as the literal strings "true" or "false".
    return result ? "true" : "false";
  }

  /**
   * Determine how two operands are compared: as date-times, as decimals
   * or as strings.
   */
  private String logicalExpressionType(String type1, String type2)
  {
    // "automatic" takes on the other side's type. ("int","automatic") gives "decimal". Two
    // "automatic" sides, or mixed kinds such as ("datetime","int"), fall back to "varchar".
    if(type1.equals("datetime")
        && (type2.equals("datetime") || type2.equals("automatic")))
    {
      return "datetime";
    }
    else if(type2.equals("datetime") && type1.equals("automatic"))
    {
      return "datetime";
    }
    else if((type1.equals("decimal")
        || type1.equals("int")
        || type1.equals("duration"))
        && (type2.equals("automatic")
        || type2.equals("decimal")
        || type2.equals("int")
        || type2.equals("duration")))
    {
      return "decimal";
    }
    else if((type2.equals("decimal")
        || type2.equals("int")
        || type2.equals("duration"))
        && type1.equals("automatic"))
    {
      return "decimal";
    }
    return "varchar";
  }

  /**
   * Initialize list field data types, which are needed for the
   * split between numeric and non-numeric fields.
   *
   * @param dataTypes
   * @throws QueryException
   */
  public void setListFieldDataTypes(StringHashMap dataTypes) throws QueryException
  {
    // Requires setCalculation first, since fCalculation is used directly.
    fCalculation.setListFieldDataTypes(dataTypes);
  }

  /**
   * Perform addition on any number of operands.
   * Empty operands count as zero.
   *
   * @param operands
   * @return the sum
   * @throws QueryException
   */
  private String add(ArrayList<Expression> operands) throws QueryException
  {
    // With no operands the sum is "0".
    BigDecimal total = BigDecimal.ZERO;
    for(Expression e : operands)
    {
      String num = calculate(e);
      // An empty operand counts as zero, so a blank field does not blank the whole sum.
      if (StringUtil.empty(num))
        num = "0";
      BigDecimal n = new BigDecimal(num);
      total = total.add(n);
    }
    // toPlainString avoids exponent notation, so 1E+3 is returned as "1000".
    return total.toPlainString();
  }

  /**
   * Perform subtraction with two operands, or negation with one.
   *
   * @param operands
   * @return the difference, or null when negating an empty value
   * @throws QueryException
   */
  private String subtract(ArrayList<Expression> operands) throws QueryException
  {
    int len = operands.size();
    // One operand means negation. An empty value stays empty (null) instead of becoming "-0" or
    // "0".
    if (len == 1)
    {
      String num = calculate(operands.get(0));
      if (StringUtil.empty(num))
        return null;
      BigDecimal n = new BigDecimal(num);
      return BigDecimal.ZERO.subtract(n).toPlainString();
    }
    else if (len == 2)
    {
      String num1 = calculate(operands.get(0));
      String num2 = calculate(operands.get(1));
      // For binary subtraction, empties count as zero: blank - 5 gives "-5".
      if (StringUtil.empty(num1))
        num1 = "0";
      if (StringUtil.empty(num2))
        num2 = "0";
      BigDecimal n1 = new BigDecimal(num1);
      BigDecimal n2 = new BigDecimal(num2);
      return n1.subtract(n2).toPlainString();
    }
    else
    {
      throw new QueryException("Calculator encountered an invalid number of operands in subtract: " + len);
    }
  }

  /**
   * Perform multiplication on exactly 2 operands.
   *
   * @param operands
   * @return the product
   * @throws QueryException
   */
  private String multiply(ArrayList<Expression> operands) throws QueryException
  {
    int len = operands.size();
    if (len == 2)
    {
      String num1 = calculate(operands.get(0));
      String num2 = calculate(operands.get(1));
      // Empty operands count as zero, so a blank factor makes the product "0".
      if (StringUtil.empty(num1))
        num1 = "0";
      if (StringUtil.empty(num2))
        num2 = "0";
      BigDecimal n1 = new BigDecimal(num1);
      BigDecimal n2 = new BigDecimal(num2);
      return n1.multiply(n2).toPlainString();
    }
    else
    {
      throw new QueryException("Calculator encountered an invalid number of operands in multiply: " + len);
    }
  }

  /**
   * Perform division on exactly 2 operands.
   *
   * @param operands
   * @return the quotient, or null when dividing by zero
   * @throws QueryException
   */
  private String divide(ArrayList<Expression> operands) throws QueryException
  {
    int len = operands.size();
    if (len == 2)
    {
      String num1 = calculate(operands.get(0));
      String num2 = calculate(operands.get(1));
      if (StringUtil.empty(num1))
        num1 = "0";
      if (StringUtil.empty(num2))
        num2 = "0";
      BigDecimal n1 = new BigDecimal(num1);
      BigDecimal n2 = new BigDecimal(num2);
      // compareTo is used so that zeros of any scale, such as "0.00", count as zero; equals would
      // compare scale too.
      if (n2.compareTo(BigDecimal.ZERO) == 0)
      {
        // Division by zero yields null instead of an exception. At the top level this becomes a
        // blank result.
        return null;
      }
      // Always six decimal places, rounded half up: 2/3 gives "0.666667", 10/2 gives "5.000000".
      return n1.divide(n2,6,RoundingMode.HALF_UP).toPlainString();
    }
    else
    {
      throw new QueryException("Calculator encountered an invalid number of operands in divide: " + len);
    }
  }

  /**
   * Get the value of the stored list field given it's qualified id.
   *
   * @param id
   * @return value of list field
   * @throws QueryException if list field not found.
   */
  private String getFieldValue(String id) throws QueryException
  {
    // A missing id is an error. An id mapped to an empty value is returned as is.
    if (fValues.containsKey(id) == false)
      throw new QueryException("Calculator values do not contain id: " + id);
    return fValues.get(id);
  }

  /**
   * Get the display value of the stored list field given it's qualified id.
   *
   * @param id
   * @return value of list field
   * @throws QueryException if list field not found.
   */
  private String getFieldDisplayValue(String id) throws QueryException
  {
    // Presence is checked against the raw values, not the display values.
    if (fValues.containsKey(id) == false)
      throw new QueryException("Calculator values do not contain id: " + id);
    String display = fDisplayValues.get(id);
    if (display != null)
      return display;
    // With no display value, the raw value is used.
    return fValues.get(id);
  }

  /**
   * Get the current value of the pivot column given its labels.
   *
   * @param labels
   * @return value of the column, or "0" if empty
   * @throws QueryException if the column is not found.
   */
  private String getPivotColumnValue(StringArray labels) throws QueryException
  {
    if (fColumnValues.containsKey(labels) == false)
      throw new QueryException("Calculator column values do not contain labels: " + labels);
    String v = fColumnValues.get(labels);
    // Unlike field values, an empty pivot column value reads as "0".
    return StringUtil.empty(v) ? "0" : v;
  }

  /**
   * Set the values.
   *
   * @param values
   */
  public void setValues(StringHashMap values)
  {
    // Keeps the caller's map itself, so later changes to it are seen by calculate().
    fValues = values;
  }

  /**
   * Get the values.
   *
   * @return values
   */
  public StringHashMap getValues()
  {
    return fValues;
  }

  /**
   * Set the display values.
   *
   * @param displayValues
   */
  public void setDisplayValues(StringHashMap displayValues)
  {
    fDisplayValues = displayValues;
  }

  /**
   * Get the display values.
   *
   * @return display values
   */
  public StringHashMap getDisplayValues()
  {
    return fDisplayValues;
  }

  /**
   * Set calculation (Expression).
   *
   * @param calculation
   */
  public void setCalculation(Expression calculation)
  {
    fCalculation = calculation;
  }

  /**
   * Get calculation (Expression).
   *
   * @return the calculation
   */
  public Expression getCalculation()
  {
    return fCalculation;
  }

  /** Set current values for column fields.
   *
   * @param columnValues
   */
  public void setColumnValues(HashMap<StringArray,String> columnValues)
  {
    fColumnValues = columnValues;
  }

  /**
   * Get current values for column fields.
   *
   * @return the column values
   */
  public HashMap<StringArray,String> getColumnValues()
  {
    return fColumnValues;
  }

  public void setTimeZone(String timeZone)
  {
    // The time zone only affects function calls.
    fFunctionCalculator.setTimeZone(timeZone);
  }
}
