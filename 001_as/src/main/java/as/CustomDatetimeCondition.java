/*
 * Turns a field name and a comma-separated filter value into a PredicateCondition. The constructor
 * splits the value and uppercases its first part into the operator. getCondition then picks a form
 * from the operator and the part count: a datetime for on, a parsed Duration for during, before
 * and after, a count plus interval for during-last, two datetimes for between, and otherwise an
 * equals test on the whole raw value.
 */
package as;

import ds.Duration;
import ds.Operator;
import ds.PredicateCondition;
import ds.QueryException;
import ds.StringUtil;

public class CustomDatetimeCondition
{
	private String fFieldName;
	private String fValue;
	/**
	 * CSV parts of the value; index 0 names the operator.
	 */
	private String[] fParts;
	private Operator fOperator;

	public CustomDatetimeCondition(String inFieldName, String inValue)
	{
		fFieldName = inFieldName;
		fValue = inValue;
		
		getOperator();
	}
	
	/**
	 * An operator with the wrong part count also falls through to the equals branch; for example,
	 * "between,X" compares against the raw text "between,X".
	 */
	public PredicateCondition getCondition() throws QueryException
	{
		PredicateCondition result;
		
		if (fOperator.equals(Operator.ON) && fParts.length == 2)
		{
			// "on,DATETIME"

			result = new PredicateCondition(fFieldName, fOperator, fParts[1]);
		}
		else if ((fOperator.equals(Operator.DURING) || fOperator.equals(Operator.BEFORE) || fOperator.equals(Operator.AFTER)) && fParts.length == 2)
		{
			// "during,DURATION"
			// or
			// "before,DURATION"
			// or
			// "after,DURATION"
			
			String d = fParts[1].toLowerCase();

			if (!Duration.isValidDuring(d))
			{
				throw new QueryException("invalid during expression in parameter value", null);
			}

			Duration duration = new Duration(d);
			result = new PredicateCondition(fFieldName, fOperator, duration);
		}
		else if (fOperator.equals(Operator.DURING_LAST) && fParts.length == 3)
		{
			// "during-last,N,INTERVAL"
			
			
			String d = fParts[2].toLowerCase();
			
			if (!Duration.isValidDuringLastInterval(d))
			{
				throw new QueryException("invalid during-last expression in parameter value", null);
			}
			
			int units;
			
			try
			{
				// For "during-last,3,days" the count part parses to 3; non-numeric text or a count
				// outside the int range becomes a QueryException.
				units = Integer.parseInt(fParts[1]);
			}
			catch (NumberFormatException e)
			{
				throw new QueryException("invalid during-last numeric units in parameter value", null);
			}
			
			Duration duration = new Duration(d);
			result = new PredicateCondition(fFieldName, fOperator, units, duration);
		}
		else if (fOperator.equals(Operator.BETWEEN) && fParts.length == 3)
		{
			// "between,DATETIME1,DATETIME2"
			
			result = new PredicateCondition(fFieldName, fOperator, fParts[1], fParts[2]);
		}
		else
		{
			/*
			 * Apply an Equals operator with custom value.
			 * 
			 * Note that this condition is not validated for proper datetime or 
			 * any other format.
			 */
			
			result = new PredicateCondition(fFieldName, fValue);
		}
		
		return result;
	}

	private void getOperator()
	{
		if (StringUtil.empty(fValue))
		{
			fOperator = new Operator("");
		}
		else
		{
			fParts = StringUtil.splitCSV(fValue);
			fOperator = new Operator(fParts[0].toUpperCase());
		}
	}
}
