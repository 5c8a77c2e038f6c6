/*
 * Classifies aggregate function names by exact, case-sensitive match. It tells whether a name is
 * an aggregate at all and which family it belongs to: count, average, max, min or age-based. Null
 * is never an aggregate and belongs to no family.
 */
package ds;

/**
 * Aggregate function utility.
 */
public class AggregateFunction implements IConstants {

	/**
	 * Accepts 13 names. "max datetime" and "min datetime" count here but are not matched by
	 * isTypeOfMax or isTypeOfMin.
	 */
	public static boolean isAggregateFunction(String function) {
		if ( function == null )
			return false;		
		return function.equals("average")
				|| function.equals("count distinct values")
				|| function.equals("count non-empty values")
				|| function.equals("count rows")
				|| function.equals("sum")
				|| function.equals("max")
				|| function.equals("min")
				|| function.equals("max datetime")
				|| function.equals("min datetime")
				|| function.equals( "average age")
				|| function.equals( "max age") 
				|| function.equals( "min age")
				|| function.equals( "sum of age") ;		
	}

	/**
	 * Any of the three count variants; for example "count rows" is true and "sum" is false.
	 */
	public static boolean isTypeOfCount(String function) {		
		return function != null && (function.equals("count distinct values")
				|| function.equals("count non-empty values")
				|| function.equals("count rows"));
	}

	public static boolean isTypeOfAverage(String function) {
		return function != null && (function.equals("average") || function.equals("average age"));
	}

	public static boolean isTypeOfMax(String function) {
		return function != null && (function.equals("max") || function.equals("max age"));
	}
	
	public static boolean isTypeOfMin(String function) {
		return function != null && (function.equals("min") || function.equals("min age"));		
	}
	
	/**
	 * The age variants of average, max, min and sum.
	 */
	public static boolean isAgeFunction(String function) {
		return function != null && (function.equals("average age") || function.equals("max age") || function.equals("min age") || function.equals("sum of age"));
	}

}
