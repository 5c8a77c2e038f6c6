package ds;

/**
 * Select the rows of the input rowset that meet the condition and add
 * them to a new rowset.
 */
public class RowSetFilter implements IConstants
{
	private String fRdbms;

	/**
	 * Create a row set filter.
	 */
	public RowSetFilter(String rdbms)
	{
		fRdbms = rdbms;
	}

	/**
	 * Filter the rowset based on the select list and the condition.
	 */
	public RowSet filter(RowSet inputRowSet, SelectList selectList, Condition condition)
		throws QueryException
	{
		RowSet outputRowSet = new RowSet(inputRowSet.getTableDescriptor());
		outputRowSet.copyFormattersFromRowSet(inputRowSet);

		for (IRow row : inputRowSet) {
			if (meetsCondition(row, condition, selectList)) {
				// Rows are shared, not copied. A Row is re-pointed at the output rowset, so it no
				// longer refers to the input one.
				outputRowSet.add(row);
				if (row instanceof Row)
					((Row)row).setRowSet(outputRowSet);
			}
		}

		return outputRowSet;
	}

	/**
	 * Return true if the row meets the condition.
	 */
	private boolean meetsCondition(IRow row, Condition condition, SelectList selectList)
		throws QueryException
	{
		if (condition instanceof PredicateCondition)
			return meetsPredicateCondition(row, (PredicateCondition)condition, selectList);

		if (condition instanceof LogicalCondition) {
			LogicalCondition c = (LogicalCondition)condition;
			// AND stops at the first false operand and OR at the first true one. With no operands,
			// AND yields true and OR yields false. Any operator other than AND is handled as OR.
			boolean and = c.getOperator().equals(Operator.AND);

			for (Condition operand : c.getOperands()) {
				boolean meetsOperand = meetsCondition(row, operand, selectList);

				if (and && !meetsOperand || !and && meetsOperand)
					return meetsOperand;
			}

			return and;
		}

		// Any other condition type never matches.
		return false;
	}

	/**
	 * Return true if the row meets the predicate condition.
	 */
	private boolean meetsPredicateCondition(IRow row, PredicateCondition condition, SelectList selectList)
		throws QueryException
	{
		String column = findColumn(condition, selectList);
		String value = row.getValue(column);

		return meetsPredicateCondition(value, condition);
	}

	/**
	 * Return true if the value meets the predicate condition.
	 */
	private boolean meetsPredicateCondition(String value, PredicateCondition condition)
	{
		Operator op = condition.getOperator();
		// Only the first element is used, except by IN and NOT_IN.
		String valueArray[] = condition.getValueArray(fRdbms);

		if (op.equals(Operator.EQ)) {
			// Comparisons ignore case. A missing value fails every positive test and passes every
			// negated one.
			return (value != null && value.equalsIgnoreCase(valueArray[0]));
		} else if (op.equals(Operator.NOT_EQ)) {
			return (value == null || !value.equalsIgnoreCase(valueArray[0]));
		} else if (op.equals(Operator.IN)) {
			return (value != null && in(valueArray, value));
		} else if (op.equals(Operator.NOT_IN)) {
			return (value == null || !in(valueArray, value));
		} else if (op.equals(Operator.IS_NOT_EMPTY)) {
			return (value != null && value.length() > 0);
		} else if (op.equals(Operator.IS_EMPTY)) {
			return StringUtil.empty(value);
		} else if (op.equals(Operator.STARTS_WITH)) {
			return (value != null && value.toLowerCase().startsWith(valueArray[0].toLowerCase()));
		} else if (op.equals(Operator.ENDS_WITH)) {
			return (value != null && value.toLowerCase().endsWith(valueArray[0].toLowerCase()));
		} else if (op.equals(Operator.CONTAINS)) {
			return (value != null && value.toLowerCase().contains(valueArray[0].toLowerCase()));
		} else if (op.equals(Operator.NOT_CONTAINS)) {
			return (value == null || !value.toLowerCase().contains(valueArray[0].toLowerCase()));
		}

		// Operators not listed above let every row through.
		return true;
	}

	/**
	 * Returns true if the value matches a value in the value array.
	 */
	private boolean in(String valueArray[], String value)
	{
		for (String v : valueArray)
			if (v.equalsIgnoreCase(value))
				return true;

		return false;
	}

	/**
	 * Find the field in the select list.
	 */
	private String findColumn(PredicateCondition condition, SelectList selectList)
		throws QueryException
	{
		String fieldFullName = condition.getFieldFullName();
		String variable = StringUtil.emptyToNull(condition.getVariable());
		String alias = findConditionFieldColumnInSelectList(fieldFullName, variable, selectList);

		if (alias != null)
			return alias;

		throw new QueryException ("RowSetFilter: not found: fieldFullName=\"" + 
				fieldFullName + "\"" +
				(variable != null ? " variable: \"" + variable + "\"" : ""));
	}

	/**
	 * Return the alias if a select list item is using the variable.
	 */
	public static String findConditionFieldColumnInSelectList(String fieldFullName, String variable, SelectList selectList)
	{
		for (SelectListItem item : selectList) {
			// The first item whose name matches and whose variable test passes wins. An item with
			// the right name but a different variable is skipped.
			if (item.getName().equals(fieldFullName)) {
				//
				// Found a match that does not involve variables.
				//
				if (variable == null)
					return item.getAlias();
				//
				// Found a select list item that has the variable.
				//
				if (StringUtil.nullToBlank(item.getVariable()).equals(variable))
					return item.getAlias();

				String calculation = item.getFunction();

				// A function such as "snc_variable,v1" matches variable v1 even when the item's
				// own variable differs.
				if (calculation != null && calculation.startsWith("snc_variable,")) {
					String parts[] = StringUtil.splitCSV(calculation);
					// The second CSV part is the variable id.
					if (parts.length > 1 && parts[1].equals(variable))
						return item.getAlias();
				}
			}
		}

		return null;
	}
}
