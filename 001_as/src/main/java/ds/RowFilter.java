/*
 * Builds a new RowSet from the rows of a source RowSet whose value for one field equals a given
 * value, ignoring case. The constructor throws unless the condition is a PredicateCondition using
 * EQ. The result shares the source's table descriptor and formatters.
 */
package ds;

public class RowFilter {
    private RowSet fRowSet;
    private Condition fCondition;
    private PredicateCondition fPredicateCondition;
    private TableDescriptor fTable;

    public RowFilter (RowSet rowSet, Condition condition) throws QueryException  {
        fRowSet = rowSet;
        fTable = fRowSet.getTableDescriptor();
        fCondition = condition;
        if (!(fCondition instanceof PredicateCondition)) {
            throw new QueryException("Only simply predicate conditions are currently supported");
        }
        fPredicateCondition = (PredicateCondition)condition;
        if (!fPredicateCondition.getOperator().equals(Operator.EQ)) {
            throw new QueryException("Only the equals operator is currently supported");
        }
    }

    public RowSet process () throws QueryException {
        RowSet result = new RowSet(fTable);
        result.setFormatters(fRowSet.getFormatters());
        for (IRow row : fRowSet) {
            if (match(row)) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Compares against only the first element of the condition's value array. Two empty values
     * match, exactly one empty value fails, and otherwise the match ignores case: "ABC" matches
     * "abc".
     */
    private boolean match (IRow row) throws QueryException {
        String rowValue = row.getValue(fPredicateCondition.getFieldFullName());
        String filterValue = fPredicateCondition.getValueArray("")[0];
        if (StringUtil.empty(rowValue) && StringUtil.empty(filterValue)) {
            return true;
        } else if (StringUtil.empty(rowValue) || StringUtil.empty(filterValue)) {
            return false;
        } else {
            return (rowValue.equalsIgnoreCase(filterValue));
        }
    }
}
