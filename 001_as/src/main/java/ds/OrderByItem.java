package ds;

/**
 * Class for holding the sorting information for query
 * result sets. A list of these is maintained in a query
 * and the SQL is built during execution based on the current
 * state of this list. This class is a holder for the individual
 * items that make up the Order By clause.
 */
public class OrderByItem implements IConstants
{
	/**
	 * Name used to read the value from the result row. The column name and table alias below
	 * locate the source column.
	 */
	private String fName;
	private String fColumnName;
	private String fTableAlias;
	private String fFunction;
	private String fDirection;
	private String fAlias;
	/**
	 * Set only through setType. Neither the full constructor nor clone fills it, so it is null
	 * there.
	 */
	private String fType;
	private String fExpression;
	
	/**
	 * Used by clone, which fills the fields through the setters.
	 */
	public OrderByItem()
	{}
	
	/**
	 * Creates the new order by item.
	 * 
	 * @param name - the name assigned to this item
	 * @param columnName - the name of the column
	 * @param tableAlias - the alias of the column's table
	 * @param function - the function used on the column's value
	 *        for sorting 
	 * @param direction - if the ordering is ascending or descending
	 * @param alias - the alias assigned to this item
	 * @param expression - sql expression or sub query
	 */
	public OrderByItem(String name, String columnName, String tableAlias, String function,
		String direction, String alias, String expression)
	{
		setName(name);
		setColumnName(columnName);
		setTableAlias(tableAlias);
		setFunction(function);
		setDirection(direction);
		setAlias(alias);
		setExpression(expression);
	}
	
	/**
	 * Sets the column name.
	 * 
	 * @param columnName - the name of the column
	 */
	public void setColumnName(String columnName)
	{
		fColumnName = columnName;
	}
	
	/**
	 * Gets the column name.
	 * 
	 * @return String - the name of the column
	 */
	public String getColumnName()
	{
		return fColumnName;
	}
	
	/**
	 * Sets the alias of the table this column
	 * belongs to.
	 * 
	 * @param tableAlias - the alias to the table that the column belongs
	 *        too
	 */
	public void setTableAlias(String tableAlias)
	{
		fTableAlias = tableAlias;
	}
	
	/**
	 * Gets the table alias of the table that this column
	 *  belongs too.
	 * 
	 * @return String - the alias of the table that this column belongs too
	 */
	public String getTableAlias()
	{
		return fTableAlias;
	}
	
	/**
	 * Sets the order direction.
	 * 
	 * @param direction - the direction ("ascending" or "descending")
	 */
	public void setDirection(String direction)
	{
		// toString only tests for "descending". Any other value, null included, prints as
		// ascending.
		fDirection = direction;
	}
	
	/**
	 * Gets the order direction.
	 * 
	 * @return String - the order direction
	 */
	public String getDirection()
	{
		return fDirection;
	}
	
	/**
	 * Sets the function that should be used on the column
	 * when sorting.
	 * 
	 * @param function - the function to be applied to the
	 *       column when sorting
	 */
	public void setFunction(String function)
	{
		// Applied only for sorting; the result row keeps the plain column value.
		fFunction = function;
	}
	
	/**
	 * Gets the function that will be applied to the column
	 * when the sorting is occurring. The function will not be transferred
	 * to the result set.
	 * 
	 * @return String - the function to apply to the column
	 *       when sorting
	 */
	public String getFunction()
	{
		return fFunction;
	}
	
	/**
	 * Sets the name of this order by item. This value is used
	 * to access the field on the result set row.
	 * 
	 * @param name - the name assigned to this item
	 */
	public void setName(String name)
	{
		fName = name;
	}
	
	/**
	 * Gets the name assigned to this item. This value is
	 * used to access the field on the result set row.
	 * 
	 * @return String - the name assigned to this item
	 */
	public String getName()
	{
		return fName;
	}
	
	/**
	 * Sets the alias used for the column which this item
	 * maps to when retrieving the item.
	 * 
	 * @param alias - the alias used for the column
	 */
	public void setAlias(String alias)
	{
		fAlias = alias;
	}
	
	/**
	 * Gets the alias of the column that this
	 * item maps to.
	 * 
	 * @return String - the alias to use when retrieving this item
	 */
	public String getAlias()
	{
		return fAlias;
	}
	
	/**
	 * Sets the data type for this order by item.
	 * 
	 * @param type - the data type for this order by item
	 */
	public void setType(String type)
	{
		fType = type;
	}
	
	/**
	 * Gets the data type for this order by item.
	 * 
	 * @return String - the data type for this order by item
	 */
	public String getType()
	{
		return fType;
	}
	
	/**
	 * Sets the sql expression or sub query for this order by item.
	 * 
	 * @param expression - the sql expression or sub query for this order by item
	 */
	public void setExpression(String expression)
	{
		fExpression = expression;
	}
	
	/**
	 * Gets the sql expression or sub query for this order by item.
	 * 
	 * @return String - the sql expression or sub query for this order by item
	 */
	public String getExpression()
	{
		return fExpression;
	}
	
	/**
	 * @see Object#toString()
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// For example, function "upper", name "last" and direction "descending" give "upper last
		// descending".
		sb.append(StringUtil.empty(fFunction) ? "" : fFunction + " ");
		sb.append(fName);
		sb.append(StringUtil.nullToBlank(fDirection).equals("descending") ? " descending" : "");
		return sb.toString();
	}
	
	/**
	 * Makes a copy of this order by item, so that the order by items in a list can be replaced for instance.
	 * 
	 * @return OrderByItem a copy of this order by item.
	 */
	public OrderByItem clone()
	{
		// Copies field by field without super.clone, so no CloneNotSupportedException can occur.
		// The strings are immutable, so the copy can be changed on its own.
		OrderByItem item = new OrderByItem();
		item.setName(fName);
		item.setColumnName(fColumnName);
		item.setTableAlias(fTableAlias);
		item.setFunction(fFunction);
		item.setDirection(fDirection);
		item.setAlias(fAlias);
		item.setExpression(fExpression);
		return item;
	}
}
