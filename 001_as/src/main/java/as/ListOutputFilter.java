package as;

import ds.Condition;
import ds.ConditionEvaluator;
import ds.IConstants;
import ds.IRow;
import ds.LogicalCondition;
import ds.PredicateCondition;
import ds.QueryException;
import ds.RowSet;

import java.text.MessageFormat;

/**
 * Applies the output filter of the list to a row and decides whether the specified row should or should not be included in the list.
 * 
 * The field labels referred to by the output filter are translated to the field names of the list columns.
 */
public class ListOutputFilter implements IAppConstants, IConstants
{
	private static final String ERROR_MISSING_FIELD = "Output filter error: the filter refers to a missing field: \"{0}\"";
	
	/**
	 * The list from whose rows the rows should be filtered.
	 */
	private View fView;

	/**
	 * The list output columns.
	 */
	private ListColumnArray fListColumns;
	
	/**
	 * Helper object which will do the actual evaluation of the row against the conditions.
	 */
	private ConditionEvaluator fEvaluator;
	
	/**
	 * Constructs the filter for the output rows.
	 * @param view			List definition object
	 * @param listColumns	List of fields included in the output
	 * @throws QueryException  
	 */
	public ListOutputFilter(View view, ListColumnArray listColumns) throws QueryException
	{
		fView = view;
		fListColumns = listColumns;
	}
	
	/**
	 * Pre-preprocesses the filter condition. Replaces the field labels with field names in the condition.
	 * Creates the object which will later process (evaluate) the values.
	 * 
	 * @throws QueryException
	 */
	public void preProcess() throws QueryException
	{
		// Cloned because the label-to-name rewrite changes the condition, and the view's stored
		// filter must keep its labels. The view must have an output filter, or this throws.
		Condition fOutputFilter = fView.getOutputFilter().clone(); // we change the list fields in the filter
		preprocessCondition(fOutputFilter);
		// process(IRow) needs fEvaluator, so preProcess must run before it. process(RowSet) runs
		// preProcess itself on every call.
		fEvaluator = new ConditionEvaluator(fOutputFilter, fView.getTimeZoneObject());
	}
	
	/**
	 * Evaluates if the given row matches the filter condition.
	 * 
	 * @param row   Row containing values to be checked against the conditions.
	 * 
	 * @return true if the row passes the filter, false if it should be filtered out.
	 * @throws QueryException 
	 */
	public boolean process(IRow row) throws QueryException
	{
		return fEvaluator.evaluate(row);
	}
	
	/**
	 * Filters the rows in place - removes the rows which do not pass the output filter. 
	 * 
	 * @param rowSet
	 * @throws QueryException
	 */
	public RowSet process(RowSet rowSet) throws QueryException
	{
		preProcess();
		// Rows that fail are removed from the given set, and that same set is returned.
		fEvaluator.filterInPlace(rowSet);
		return rowSet;
	}
	
	/**
	 * Preprocesses the condition, including all children conditions.
	 * Simply calls itself recursively for the logical conditions, and preprocessPredicate()
	 * for the predicate conditions.
	 * 
	 * @param condition
	 */
	private void preprocessCondition(Condition condition) throws QueryException
	{
		// Condition types other than predicates and logical conditions are left unchanged.
		if (condition instanceof PredicateCondition)
		{
			preprocessPredicate((PredicateCondition)condition);
		}
		else if (condition instanceof LogicalCondition)
		{
			for (Condition c : ((LogicalCondition) condition).getOperands())
			{
				preprocessCondition(c);
			}
		}
	}
	
	/**
	 * Replaces the label of the referred field with the field name in the predicate condition. 
	 * Also sets the data type of the referred field.
	 * 
	 * @throws QueryException 
	 */
	private void preprocessPredicate(PredicateCondition condition) throws QueryException
	{
		// translating the field label to a corresponding field name
		String label = condition.getFieldFullName();
		// Labels are matched case-insensitively, and the first matching column wins. A label with
		// no column stops the whole filter with an error.
		ListColumn column = fListColumns.findColumnByLabel(label);
		if (column == null)
		{
			throw new QueryException(MessageFormat.format(ERROR_MISSING_FIELD, label), null);
		}
		String fieldName = column.getField();
		
		condition.setFieldName(fieldName);
		// The column's type is set so the evaluator compares values as that type.
		condition.setFieldDatatype(column.getType());
		

        // check the other operand if it is a field label and translate it to a field name
        String otherFieldLabel = condition.getOtherFieldFullName();
        // A field-to-field comparison needs both sides translated from label to field name.
        if (otherFieldLabel != null)
        {
        	ListColumn otherFieldColumn = fListColumns.findColumnByLabel(otherFieldLabel);
            if (otherFieldColumn == null)
            {
            	throw new QueryException(MessageFormat.format(ERROR_MISSING_FIELD, otherFieldLabel), null);
            }
            String otherFieldName = otherFieldColumn.getField();
            condition.setOtherFieldName(otherFieldName);
            condition.setOtherFieldDatatype(otherFieldColumn.getType());
        }
	}
}
