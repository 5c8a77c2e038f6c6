/*
 * Decides whether rows satisfy a tree of conditions, and can drop the rows that fail from a
 * RowSet. filterInPlace calls evaluate on each row. evaluate sends logical nodes to a
 * short-circuit AND/OR loop that recurses over their operands, and sends predicate nodes to
 * evaluatePredicate. A predicate reads the field value, optionally passed through an
 * IntervalFunction, picks a comparison datatype, and tests one operator. Ordered tests go through
 * compareValues, which compares as integer, decimal, date or string according to that datatype.
 * Relative date bounds come from CalendarUtil built with the time zone fixed at construction.
 */
package ds;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ConditionEvaluator implements IConstants{
	/**
	 * Root of the condition tree; when null, every row passes.
	 */
	private Condition fCondition;
	/**
	 * Used when the condition builds its operand strings and for every CalendarUtil that computes
	 * relative date bounds.
	 */
	private TimeZone fTimeZone;

	public ConditionEvaluator(Condition condition, TimeZone timeZone){
		fCondition = condition;
		fTimeZone = timeZone;
	}
	//filters a set of rows in place.
	public void filterInPlace(RowSet rows) throws QueryException{
		// Walking from the end keeps the indices still to visit stable after a removal. Forward
		// over rows 0..2, removing row 1 would shift row 2 into index 1, and it would be skipped.
		for (int i=rows.size() -1; i>=0; i--){ //<-- walk backwards, removing non-conforming rows
			IRow candidate = rows.getRow(i);
			if (!evaluate(candidate))
				rows.remove(i);
		}

	}
	/**
	 * A null condition returns true, so filterInPlace keeps all rows.
	 */
	public boolean evaluate(IRow row) throws QueryException{
		if (fCondition == null)
			return true;
		return evaluate(row,fCondition);
	}
	/**
	 * Any Condition that is neither logical nor predicate raises QueryException.
	 */
	private boolean evaluate(IRow row, Condition condition) throws QueryException{
		if (condition instanceof LogicalCondition)
			return evaluateLogical(row,(LogicalCondition)condition);
		if (condition instanceof PredicateCondition)
			return evaluatePredicate(row,(PredicateCondition)condition);
		throw new QueryException("Unsupported condition type");
	}

	/**
	 * The order of the operator tests matters. Operators that compare the value with literal
	 * operands are tried first. Anything unmatched falls through to the two-field comparisons,
	 * which read a second field of the same row.
	 */
	private boolean evaluatePredicate(IRow row, PredicateCondition condition) throws QueryException{
		Operator operator = condition.getOperator();
		String fieldName = condition.getFieldName();
		String function = condition.getFunction(); //used by datetime
		// The value is what the interval function produced, when the condition names one.
		String value = getValue(row, fieldName, function);
		// The function can change the type, so a datetime field read through an interval function
		// may compare as int or varchar.
		String datatype = getDataType(condition.getFieldDatatype(),function);
		// Operands are computed for every operator, including field-to-field ones. Each branch
		// indexes operands[0] or operands[1] as its operator needs.
		String[] operands = condition.getValueArray(DataServer.getSystemRdbms(), fTimeZone);

		//null is OK but not with typed data
		if (operator.equals(Operator.IS_NULL)) {
			// For int, decimal, duration and datetime, an empty value counts as null. For other
			// types only a real null does.
			if (typeDoesNotAllowNull(datatype))
				return StringUtil.empty(value);
			return (value == null); //must be null if no type
		}
		// Past IS_NULL, a null value passes only IS_EMPTY.
		if (value == null){ //nulls fail for all other operatorss. Unless they are IS_EMPTY
			return operator.equals(Operator.IS_EMPTY);
		}
		if (operator.equals(Operator.EQ))
			return (compareValues(value,operands[0], datatype) == 0);

		if (operator.equals(Operator.NOT_EQ))
			return (compareValues(value,operands[0], datatype) != 0);
		// The mirror of IS_NULL: typed fields must be non-empty, untyped ones only non-null.
		if (operator.equals(Operator.IS_NOT_NULL)){
			if (typeDoesNotAllowNull(datatype))
				return !StringUtil.empty(value);
			return (value != null);
		}

		if (operator.equals(Operator.IS_EMPTY))
			return StringUtil.empty(value);

		if (operator.equals(Operator.IS_NOT_EMPTY))
			return !StringUtil.empty(value);

		// Inclusive at both ends. An int value 5 with operands 1 and 5 passes.
		if (operator.equals(Operator.BETWEEN))
			return compareValues(value,operands[0], datatype) >= 0 &&
				compareValues(value,operands[1], datatype) <= 0;

		// The exact complement of BETWEEN with the same bounds.
		if (operator.equals(Operator.NOT_BETWEEN))
			return compareValues(value,operands[0], datatype) < 0 ||
				compareValues(value,operands[1], datatype) > 0;

		if (operator.equals(Operator.IN))
			return evaluateIN(value,datatype,operands);

		if (operator.equals(Operator.NOT_IN))
			return !evaluateIN(value,datatype,operands);

		// Lowercasing both sides makes the text tests case-insensitive.
		if (operator.equals(Operator.STARTS_WITH))
			return value.toLowerCase().startsWith(operands[0].toLowerCase());

		if (operator.equals(Operator.ENDS_WITH))
			return value.toLowerCase().endsWith(operands[0].toLowerCase());

		if (operator.equals(Operator.CONTAINS))
			return value.toLowerCase().contains(operands[0].toLowerCase());

		if (operator.equals(Operator.NOT_CONTAINS))
			return !value.toLowerCase().contains(operands[0].toLowerCase());

		// ON compares only the date part of both strings, so any time on the same day matches.
		if (operator.equals(Operator.ON)) //for dates
			return evaluteON(value, operands[0]);

		if (operator.equals(Operator.NOT_ON))
			return !evaluteON(value, operands[0]);

		if (operator.equals(Operator.LT))
			return compareValues(value, operands[0], datatype) < 0;

		if (operator.equals(Operator.GT))
			return compareValues(value, operands[0], datatype) > 0;

		if (operator.equals(Operator.LE))
			return compareValues(value, operands[0], datatype) <= 0;

		if (operator.equals(Operator.GE))
			return compareValues(value, operands[0], datatype) >= 0;
		//date related operators
		if (operator.equals(Operator.DURING))
			return evaluateDuring(value, condition);
		if (operator.equals(Operator.NOT_DURING))
			return !evaluateDuring(value, condition);

		// BEFORE and AFTER behave as LT and GT under the chosen datatype.
		if (operator.equals(Operator.BEFORE))
			return compareValues(value,operands[0], datatype) < 0;

		if (operator.equals(Operator.AFTER))
			return compareValues(value,operands[0], datatype) > 0;
		if (operator.equals(Operator.DURING_LAST))
			return evaluateDuringLast(value, operands, condition);
		if (operator.equals(Operator.DURING_NEXT))
			return evaluateDuringNext(value, operands, condition);
		if (operator.equals(Operator.EARLIER_THAN))
			return evaluateEarlierThan(value, operands, condition);
		if (operator.equals(Operator.LATER_THAN))
			return evaluateLaterThan(value,operands, condition);
		//if we get this far, it's a comparison of 2 fields
		String otherFieldName = condition.getOtherFieldName();
		String otherValue = getValue(row,otherFieldName,function);
		// A null in the other field fails every field comparison.
		if (otherValue == null)
			return false; //nulls fail other than with IS_EMPTY operator.

		if (operator.equals(Operator.IS_SAME_AS))
			return compareValues(value,otherValue, datatype) == 0;

		if (operator.equals(Operator.IS_DIFFERENT_FROM))
			return compareValues(value,otherValue, datatype) != 0;

		if (operator.equals(Operator.IS_GT_FIELD))
			return compareValues(value,otherValue, datatype) > 0;

		if (operator.equals(Operator.IS_LT_FIELD))
			return compareValues(value,otherValue, datatype) < 0;

		if (operator.equals(Operator.IS_GE_FIELD))
			return compareValues(value,otherValue, datatype) >= 0;

		if (operator.equals(Operator.IS_LE_FIELD))
			return compareValues(value,otherValue, datatype) <= 0;

		if (operator.equals(Operator.IS_SAME)) //same as above, just different labels
			return compareValues(value,otherValue, datatype) == 0;

		if (operator.equals(Operator.IS_DIFFERENT))
			return compareValues(value,otherValue, datatype) != 0;

		// operands[0] holds the number of duration units for the window.
		if (operator.equals(Operator.IS_MORE_THAN) || operator.equals(Operator.IS_LESS_THAN))
			return isMoreLessThan(value, otherValue, operator, condition, operands[0]);

		throw new QueryException("Unknown operator in condition evaluator");
	}
	/**
	 * Empty or null type returns false, so such values follow the plain null rules.
	 */
	private boolean typeDoesNotAllowNull(String type) { //numeric and datetime types
		return !StringUtil.empty(type) && ((type.equals("int")) || 
				(type.equals("decimal")) || (type.equals("duration")) ||
				(type.equals("datetime")));
	}
	//time relative with durations
	private boolean isMoreLessThan(String value, String otherValue, Operator operator, PredicateCondition condition,
			String scalar) throws QueryException{
		// The window is scalar duration units around otherValue. IS_MORE_THAN keeps values outside
		// it: below other-d for BEFORE, above other+d for AFTER, and either side otherwise.
		// IS_LESS_THAN keeps values inside: [other-d, other) for BEFORE, (other, other+d] for
		// AFTER, and [other-d, other+d] otherwise. Example: other 10:00 with 2 HOURS, BEFORE and
		// IS_LESS_THAN passes 08:00 up to but not including 10:00.
		Duration duration = condition.getDuration();
		TimeRelative timeRelative = condition.getTimeRelative();
		if (operator.equals(Operator.IS_MORE_THAN)){ //the outliers, more than below and more than above are returned.
			if (timeRelative.equals(TimeRelative.BEFORE))
				return compareDates(value,sub(duration, otherValue, scalar)) < 0;
			if (timeRelative.equals(TimeRelative.AFTER))
				return compareDates(value,add(duration, otherValue, scalar)) > 0;
			return (compareDates(value,sub(duration, otherValue, scalar)) < 0 ||
					compareDates(value,add(duration, otherValue, scalar)) > 0);
		}
		//IS_LESS_THAN -- values within the range are returned.
		if (timeRelative.equals(TimeRelative.BEFORE))
			return (compareDates(value,sub(duration, otherValue, scalar)) >= 0 &&
					compareDates(value,otherValue) < 0);
			
		if (timeRelative.equals(TimeRelative.AFTER))
			return (compareDates(value,add(duration, otherValue, scalar)) <= 0 &&
					compareDates(value,otherValue) > 0);
		return (compareDates(value,sub(duration, otherValue, scalar)) >= 0 &&
				compareDates(value,add(duration, otherValue, scalar)) <= 0);
	}
	//call this for date conditions that are NOT strings, like datetime, 
	//sub() and add() that return 'other' are checked against a datetime other value.
	private int compareDates(String value, String other) throws QueryException{
		// The datetime type is forced here because add and sub return date strings, whatever the
		// predicate's own datatype.
		return compareValues(value,other, "datetime");
	}
	private String add(Duration duration, String otherValue, String operand)  throws QueryException{
		return addSub(duration, otherValue, operand, false);
	}
	private String sub(Duration duration, String otherValue, String operand)  throws QueryException{
		return addSub(duration, otherValue, operand, true);
	}
	/**
	 * Shifts otherValue by operand units of duration, negated for sub. Weeks become 7 days and
	 * quarters 3 months, so sub of 2 WEEKS is cal.add(DATE, -14). An empty otherValue is returned
	 * unchanged, and a duration not listed leaves the date as parsed.
	 */
	private String addSub(Duration duration, String otherValue, String operand, boolean sub) throws QueryException{
		try{
			if (StringUtil.empty(otherValue))
				return otherValue;
			int mult = sub ? -1 : 1;
			int value = Integer.parseInt(operand);
			GregorianCalendar cal = new GregorianCalendar();
			Date otherDate = StringUtil.dateFromString(otherValue);
			cal.setTime(otherDate);
			if (duration.equals(Duration.MINUTES))
				cal.add(Calendar.MINUTE, mult*value);
			else if (duration.equals(Duration.HOURS))
				cal.add(Calendar.HOUR,mult*value);
			else if (duration.equals(Duration.DAYS))
				cal.add(Calendar.DATE,mult*value);
			else if (duration.equals(Duration.WEEKS))
				cal.add(Calendar.DATE,7*mult*value);
			else if (duration.equals(Duration.MONTHS))
				cal.add(Calendar.MONTH,mult*value);
			else if (duration.equals(Duration.QUARTERS))
				cal.add(Calendar.MONTH,3*mult*value);
			else if (duration.equals(Duration.YEARS))
				cal.add(Calendar.YEAR,mult*value);
			return StringUtil.stringFromDate(cal.getTime());
		}
		catch (ParseException pe){
			// Parse failures of otherValue surface as QueryException.
			throw new QueryException(pe);
		}
	}

	/**
	 * Only a datetime field with a function is retyped. Integer interval functions give "int",
	 * string ones give "varchar", and any other function keeps "datetime".
	 */
	private String getDataType(String fieldDatatype, String function){
		if (StringUtil.empty(fieldDatatype))
			return fieldDatatype;
		if (fieldDatatype.equals("datetime") && !StringUtil.empty(function)){
			if (DBSQL.isDateIntervalIntegerFunction(function))
				return "int";
			if (DBSQL.isDateIntervalStringFunction(function))
				return "varchar";
			return fieldDatatype;
		}
		return fieldDatatype;
	}
	/**
	 * The period's range is half-open: begin inclusive, end exclusive.
	 */
	private boolean evaluateDuring(String value, PredicateCondition condition) throws QueryException{
		Duration duration = condition.getDuration();
		String beginDate = (new CalendarUtil(fTimeZone)).getDurationBeginDate(duration);
		String endDate = (new CalendarUtil(fTimeZone)).getDurationEndDate(duration);
		return compareValues(value, beginDate, "datetime") >= 0 && compareValues(value, endDate, "datetime") < 0;
	}
	/**
	 * FULL_MONTHS takes both bounds straight from the operands. Other durations count n units back
	 * from now. Both ends are inclusive.
	 */
	private boolean evaluateDuringLast(String value, String[] operands, PredicateCondition condition) throws QueryException{
		Duration duration = condition.getDuration();
		String beginDate, endDate;
		if (duration.equals(Duration.FULL_MONTHS)){
			beginDate = operands[0];  //strings not n days
			endDate = operands[1];
		}
		else{
			String n = operands[0];
			beginDate = (new CalendarUtil(fTimeZone)).getDuringLastBeginDate(n, duration);
			endDate = (new CalendarUtil(fTimeZone)).minutesAgo(0); //use current time
		}
		return (compareValues(value, beginDate, "datetime") >= 0 && compareValues(value, endDate, "datetime") <= 0);
	}
	/**
	 * The window runs from now to n units ahead, inclusive. The row value is the second argument
	 * here, so ">= 0" means endDate is at or after the value.
	 */
	private boolean evaluateDuringNext(String value, String[] operands, PredicateCondition condition) throws QueryException{
		String n = operands[0];
		Duration duration = condition.getDuration();
		String endDate = (new CalendarUtil(fTimeZone)).getDuringNextEndDate(n, duration);
		String beginDate = (new CalendarUtil(fTimeZone)).minutesAgo(0); //use current time
		return (compareValues(endDate, value, "datetime") >= 0 && //NB: order is reversed
				compareValues(beginDate, value, "datetime") <= 0);
	}
	private boolean evaluateEarlierThan(String value, String[] operands,  PredicateCondition condition) throws QueryException{
		return compareEarlierThanDate(value, operands, condition) < 0;
	}
	private boolean evaluateLaterThan(String value, String[] operands,  PredicateCondition condition) throws QueryException{
		return compareEarlierThanDate(value, operands, condition) > 0;
	}

	/**
	 * Returns the sign of value compared with the computed cutoff date. The AGO flag selects past
	 * or future, EARLIER_THAN wants a negative result and LATER_THAN a positive one.
	 */
	private int compareEarlierThanDate(String value, String[] operands,  PredicateCondition condition) throws QueryException{
		String n = operands[0];
		TimeRelative timeRelative = condition.getTimeRelative();
		Duration duration = condition.getDuration();
		String earlierThanDate = (new CalendarUtil(fTimeZone)).getEarlierThanDate(timeRelative.equals(TimeRelative.AGO), n, duration);
		return compareValues(value, earlierThanDate, "datetime");
	}

	/**
	 * Compares the date parts only, as plain strings, with no datatype involved.
	 */
	private boolean evaluteON(String val, String conditionVal) {
		return StringUtil.dateOnly(val).equals(StringUtil.dateOnly(conditionVal));
		
	}

	/**
	 * Stops at the first operand that compares equal. An empty operand array gives false, so
	 * NOT_IN then passes.
	 */
	private boolean evaluateIN(String value, String datatype, String[] operands) throws QueryException{
		for (String operand: operands)
			if (compareValues(value,operand, datatype) == 0)
				return true;
		return false;
	}
	/**
	 * Without a function the raw row value is returned, and a null stays null.
	 */
	private String getValue(IRow row, String fieldName, String function) throws QueryException{
		String value = row.getValue(fieldName);
		if (StringUtil.empty(function))
			return value;
		return (new IntervalFunction(function)).apply(value);
	}
	/**
	 * Duration compares as an integer. Empty or unrecognised datatypes fall through to string
	 * comparison.
	 */
	private int compareValues(String value, String operand, String datatype) throws QueryException{
		if ("int".equals(datatype) || ("duration".equals(datatype))){
			return StringUtil.compareIntegers(value, operand);
		}
		else if ("decimal".equals(datatype)){
			return StringUtil.compareDecimals(value, operand);
		}
		else if ("datetime".equals(datatype)){
			try {
				return StringUtil.compareDates(value, operand); //not strings, assumed date or datetime, flatten for comparison.
			}
			catch (ParseException pe){
				throw new QueryException(pe);
			}
		}
		return StringUtil.compareStrings(value, operand);

	}

	/**
	 * Any operator other than AND is treated as OR. The loop stops at the first deciding result.
	 * With no operands, AND gives true and OR gives false.
	 */
	private boolean evaluateLogical(IRow row, LogicalCondition condition) throws QueryException{
		boolean isAnd = condition.getOperator().equals(Operator.AND);
		boolean isOr = !isAnd;
		for (Condition candidate:condition.getOperands()){
			boolean didPass = evaluate(row,candidate);
			if (isOr && didPass)
				return true;
			if (isAnd && !didPass)
				return false;
		}
		return isAnd; //if it fell through, every candidate failed an 'or'. If and, a failure would have
		//already returned false in the loop.
	}

}
