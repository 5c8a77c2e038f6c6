/*
 * Defines the operators used to build query conditions as shared constants, each holding the text
 * that toSQLString returns unchanged. Operators are compared by that text, not by identity. Two
 * predicates group them: one for operators that compare a field with another field, and a narrower
 * one for operators that compare with another text field.
 */
package ds;

/**
 * The relational operator.
 */
public class Operator
{
	// The conditional operators
	public final static Operator AND = new Operator("AND");
	public final static Operator OR = new Operator("OR");

	// The relational operators
	public final static Operator EQ = new Operator("=");
	public final static Operator NOT_EQ = new Operator("!=");
	public final static Operator BETWEEN = new Operator("BETWEEN");
	public final static Operator NOT_BETWEEN = new Operator("NOT BETWEEN");
	public final static Operator IN = new Operator("IN");
	public final static Operator NOT_IN = new Operator("NOT IN");
	
	public final static Operator IS_NULL = new Operator("IS NULL");
	public final static Operator IS_NOT_NULL = new Operator("IS NOT NULL");
	public final static Operator IS_EMPTY = new Operator("IS EMPTY");
	public final static Operator IS_NOT_EMPTY = new Operator("IS NOT EMPTY");

	public final static Operator STARTS_WITH = new Operator("STARTS WITH");
	public final static Operator ENDS_WITH = new Operator("ENDS WITH");

	// The collection based operators
	public final static Operator CONTAINS = new Operator("CONTAINS");
	public final static Operator NOT_CONTAINS = new Operator("NOT CONTAINS");
	
	// The date range based operators
	public final static Operator ON = new Operator("ON");
	public final static Operator NOT_ON = new Operator("NOT ON");

	// The numeric operators
	public final static Operator LT = new Operator("<");
	public final static Operator GT = new Operator(">");
	public final static Operator LE = new Operator("<=");
	public final static Operator GE = new Operator(">=");
	public final static Operator DURING = new Operator("DURING");
	public final static Operator NOT_DURING = new Operator("NOT DURING");
	public final static Operator BEFORE = new Operator("BEFORE");
	public final static Operator AFTER = new Operator("AFTER");
	public final static Operator DURING_LAST = new Operator("DURING LAST");
	public final static Operator DURING_NEXT = new Operator("DURING NEXT");
	public final static Operator EARLIER_THAN = new Operator("EARLIER THAN");
	public final static Operator LATER_THAN = new Operator("LATER THAN");
	
	// The compare to another field operators
	public final static Operator IS_SAME = new Operator("IS SAME");
	public final static Operator IS_DIFFERENT = new Operator("IS DIFFERENT");
	public final static Operator IS_MORE_THAN = new Operator("IS MORE THAN");
	public final static Operator IS_LESS_THAN = new Operator("IS LESS THAN");
	public final static Operator IS_SAME_AS = new Operator("IS SAME AS");
	public final static Operator IS_DIFFERENT_FROM = new Operator("IS DIFFERENT FROM");

	/**
	 * These four compare with another field using a symbol. Their text differs from that of LT,
	 * GT, LE and GE, so equals keeps them apart.
	 */
	public final static Operator IS_GT_FIELD = new Operator("IS > FIELD");
	public final static Operator IS_LT_FIELD = new Operator("IS < FIELD");
	public final static Operator IS_GE_FIELD = new Operator("IS >= FIELD");
	public final static Operator IS_LE_FIELD = new Operator("IS <= FIELD");
	
	/**
	 * The operator's text is set once in the constructor and serves both as the SQL output and as
	 * the key for equality.
	 */
	private String fOperator;
	
	/**
	 * The constructor is public, so callers can build operators beyond the constants. One built
	 * with the same text as a constant, such as new Operator("="), counts as equal to EQ.
	 */
	public Operator(String operator)
	{
		fOperator = operator;
	}
		
	public String toSQLString()
	{
		return fOperator;
	}
	
	/**
	 * Test if this is a compares to another field operator.
	 * 
	 * @return true if this operator is a compare to another field operator.
	 */
	public boolean isCompareToAnotherField()
	{
		// Checks this operator's text against all ten compare-to-field constants. For example,
		// IS_MORE_THAN gives true here but false in isCompareToAnotherTextField, while IS_SAME_AS
		// gives true in both.
		return equals(IS_SAME) || 
			equals((IS_DIFFERENT)) || 
			equals(IS_MORE_THAN) || 
			equals(IS_LESS_THAN) ||
			equals(IS_SAME_AS) || 
			equals((IS_DIFFERENT_FROM)) ||
			equals(IS_GT_FIELD) ||
			equals(IS_LT_FIELD) ||
			equals(IS_GE_FIELD) ||
			equals(IS_LE_FIELD);
	}
	
	/**
	 * Test if this is a compares to another text field.
	 * 
	 * @return true if this compares to another text field.
	 */
	public boolean isCompareToAnotherTextField()
	{
		return equals(Operator.IS_SAME_AS)
				|| equals(Operator.IS_DIFFERENT_FROM);
	}
	
	/**
	 * This overload takes an Operator rather than an Object, so it does not replace Object.equals.
	 * Hash-based collections and equals(Object) still compare by identity, while calls with an
	 * Operator argument compare by text.
	 */
	public boolean equals(Operator operator)
	{
		return fOperator.equals(operator.toSQLString());
	}
}
