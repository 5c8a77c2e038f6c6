package ds;

import java.util.ArrayList;

/**
 * List of conditions: the operands of a LogicalCondition, or a set of predicates found in or
 * made for a condition.
 */
public class ConditionList extends ArrayList<Condition>
{
	private static final long serialVersionUID = 1L;
}
