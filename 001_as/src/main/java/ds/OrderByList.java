package ds;

import java.util.ArrayList;

/**
 * List of OrderByItems with a bit of added
 * functionality to support conversions to
 * other useful formats.
 */
public class OrderByList extends ArrayList<OrderByItem>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Adds the specified item information to
	 * this query order by list.
	 * 
	 * @param columnName - the name of the column
	 * @param tableAlias - the table alias of the column
	 * @param direction - the order by direction of this column
	 * @param function - the function that needs to be applied
	 *        to this column before ordering the results by it
	 * @param name - the unique name identifying this item within
	 *        the list
	 * @param alias - the alias used for the column when generating
	 *        the query so that it can be accessed from the result set row
	 * @param expression - the sql expression or sub query for this order by item.
	 */
	public void addItem(String name, String columnName, String tableAlias,
		String function, String direction, String alias, String expression)
	{
		// Arguments pass in the constructor's order: name, column, table alias, function,
		// direction, alias, expression.
		add(new OrderByItem(name, columnName, tableAlias, function, direction, alias, expression));
	}
	
	/**
	 * Gets an array of all of the order by item names.
	 * 
	 * @return String[] - the array of item names
	 */
	public String[] getNameArray()
	{
		// The arrays from these getters are parallel: index i in each refers to the same item. An
		// empty list gives empty arrays.
		String[] name = new String[this.size()];
		for(int i = 0; i < this.size(); i++)
		{
			OrderByItem item = this.get(i);
			name[i] = item.getName();
		}
		return name;
	}
	
	/**
	 * Gets an array of all of the column names.
	 * 
	 * @return String[] - the array of column names
	 */
	public String[] getColumnNameArray()
	{
		String[] columnName = new String[this.size()];
		for(int i = 0; i < this.size(); i++)
		{
			OrderByItem item = this.get(i);
			columnName[i] = item.getColumnName();
		}
		return columnName;
	}
	
	/**
	 * Gets an array of all of the table aliases.
	 * 
	 * @return String[] - the array of the table aliases
	 */
	public String[] getTableAliasArray()
	{
		String[] tableAlias = new String[this.size()];
		for(int i = 0; i < this.size(); i++)
		{
			OrderByItem item = this.get(i);
			tableAlias[i] = item.getTableAlias();
		}
		return tableAlias;
	}
	
	/**
	 * Gets an array of all of the order by directions.
	 * 
	 * @return String[] - the array of the order by directions
	 */
	public String[] getDirectionArray()
	{
		String[] direction = new String[this.size()];
		for(int i = 0; i < this.size(); i++)
		{
			OrderByItem item = this.get(i);
			direction[i] = item.getDirection();
		}
		return direction;
	}
	
	/**
	 * Gets an array of all of the function names.
	 * 
	 * @return String[] - the array of the function names
	 */
	public String[] getFunctionArray()
	{
		String[] function = new String[this.size()];
		for(int i = 0; i < this.size(); i++)
		{
			OrderByItem item = this.get(i);
			function[i] = item.getFunction();
		}
		return function;
	}
	
	/**
	 * Gets an array of all of the expressions or sub queries.
	 * 
	 * @return String[] - the array of the expressions or sub queries
	 */
	public String[] getExpressionArray()
	{
		String[] expression = new String[this.size()];
		for(int i = 0; i < this.size(); i++)
		{
			OrderByItem item = this.get(i);
			expression[i] = item.getExpression();
		}
		return expression;
	}
	
	/**
	 * @see Object#toString()
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for(OrderByItem item : this)
		{
			// A separator goes before every item but the first, for example "a, b descending". An
			// empty list gives "".
			if(sb.length() > 0)
				sb.append(", ");
			sb.append(item.toString());
		}
		return sb.toString();
	}
	
	/**
	 * Makes a proper copy this OrderByList so that we can freely alter the new OrderByList, such as when we replace a query's list with a set
	 * of other lists that should be used after a reset query call.  This will let us avoid relying on the order by lists that are set in the Query
	 * for before the reset query call.
	 * 
	 * @return OrderByList a proper copy of this OrderByList.
	 */
	public OrderByList makeACopy()
	{
		// Every item is cloned, so changing an item in the copy leaves the original list alone.
		// Item types are not carried over.
		OrderByList list = new OrderByList();
		for(OrderByItem item : this)
		{
			list.add(item.clone());
		}
		
		return list;
	}
}
