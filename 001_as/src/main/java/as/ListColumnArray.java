package as;

import ds.FieldDescriptor;
import ds.IConstants;
import ds.OrderByItem;
import ds.OrderByList;
import ds.StringArray;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Contains a list of ListColumn objects.
 */
public class ListColumnArray extends ArrayList<ListColumn> implements IConstants
{

	private static final long serialVersionUID = 1L;

	@Override
	public String toString()
	{
		StringBuilder   sb = new StringBuilder();
		Iterator<ListColumn>  columns = iterator();
		ListColumn      column;
		
		while (columns.hasNext())
		{
			column = columns.next();
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(column.toString());
		}
		return sb.toString();
	}
	
	/**
	 * Exact, case-sensitive match on getName(). A column with a null name throws.
	 */
	public boolean hasName(String name)
	{
		ListColumn      column;
		Iterator<ListColumn>  columns = iterator();
		
		while (columns.hasNext())
		{
			column = columns.next();
			if (column.getName().equals(name))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Finds a list column in the list by the column's label (case insensitive).
	 */
	public ListColumn findColumnByLabel(String label)
	{
		ListColumn      column;
		Iterator<ListColumn>  columns = iterator();
		
		while (columns.hasNext())
		{
			column = columns.next();
			// Case-insensitive, and the first match wins, so duplicate labels differing only in
			// case hide the later column.
			if (column.getColumnLabel().equalsIgnoreCase(label))
			{
				return column;
			}
		}
		return null;
	}
	
	/**
	 * Finds a list column in the list by field name.
	 */
	public ListColumn findColumnByName(String name)
	{
		ListColumn      column;
		Iterator<ListColumn>  columns = iterator();
		
		while (columns.hasNext())
		{
			column = columns.next();
			if (column.getName().equals(name))
			{
				return column;
			}
		}
		return null;
	}
	
	/**
	 * Finds a list column in the list by the id of the corresponding view field.
	 */
	public ListColumn findColumnByViewFieldId(String viewFieldId)
	{
		ListColumn      column;
		Iterator<ListColumn>  columns = iterator();
		
		while (columns.hasNext())
		{
			column = columns.next();
			// The id is passed through nullToBlank before the comparison. A null viewFieldId never
			// matches, since equals(null) is false.
			if (StringUtil.nullToBlank(column.getFieldId()).equals(viewFieldId))
			{
				return column;
			}
		}
		return null;
	}
	
    public boolean hasField(String field)
    {
        ListColumn          column;
        for (Iterator<ListColumn>  columns = iterator(); columns.hasNext();)
        {
            column = columns.next();
            if (column.getField().equals(field))
            {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Returns a string array containing the column labels of all the non-hidden columns in the list.
	 */
	public String[] getNonHiddenLabelsArray()
    {
        StringArray         columnLabels = new StringArray();
        ListColumn          column;
        
        for (Iterator<ListColumn>  columns = iterator(); columns.hasNext();)
        {
            column = columns.next();
            // Hidden columns are left out, so the result can be shorter than the list, and
            // positions do not line up with list indexes.
            if (!column.isHidden())
            {
            	columnLabels.add(column.getColumnLabel());
            }
        }
        return columnLabels.toArray();
	}

	/**
     * Returns a string array containing the fields (names) of all the non-hidden columns in the list.
     */
    public String[] getNonHiddenFieldsArray()
    {
        StringArray         result = new StringArray();
        ListColumn          column;
        
        for (Iterator<ListColumn>  columns = iterator(); columns.hasNext();)
        {
            column = columns.next();
            if (!column.isHidden())
            {
            	result.add(column.getField());
            }
        }
        return result.toArray();
    }

    /**
     * Returns a TableDescriptor containing the fields in the list.
     */
    public TableDescriptor toTableDescriptor()
    {
        TableDescriptor     descriptor = new TableDescriptor();
        ListColumn          column;
        FieldDescriptor     field;
        
        for (Iterator<ListColumn>  columns = iterator(); columns.hasNext();)
        {
            column = columns.next();
            field = new FieldDescriptor();
            field.setTable(descriptor);
            field.setName(column.getField());
            field.setLabel(column.getColumnLabel());
            field.setType(column.getType());
            // Choice list settings are only copied for "choice" columns. getType() must be
            // non-null.
            if (column.getType().equals("choice"))
            {
            	field.setChoiceList(column.getChoiceList());
            	field.setChoiceSortBy(column.getChoiceSortBy());
            }
            descriptor.addField(field);
        }
        return descriptor;
    }
    
    /**
     * @return an OrderByList with the columns sorted according to list column definition
     */
    public OrderByList getOrderByList()
	{
    	// retrieving sort fields and directions
        int                 orderByListSz = this.size();
        String              sortOrder, sortDirection;
        OrderByItem[]       orderBy = new OrderByItem[orderByListSz];
        ListColumn          column;
        
        for(Iterator<ListColumn> i = iterator(); i.hasNext();)
        {
            column = i.next();
            sortOrder = column.getSortOrder();
            if (!StringUtil.empty(sortOrder))
            {
                // A non-numeric sort order throws NumberFormatException. If two columns share a
                // sort order, the later column overwrites the earlier.
                int sortOrderNbr = Integer.parseInt(sortOrder) - 1;
                // Orders outside 1..size() are dropped. With 3 columns, order "5" is ignored and
                // order "0" gives slot -1, which is also ignored.
                if (sortOrderNbr >= 0  &&  sortOrderNbr < orderBy.length)
                {
                    OrderByItem item = new OrderByItem();
                   	item.setAlias(column.getField());
                	sortDirection = column.getSortDirection();
                	item.setDirection(sortDirection);
                	item.setType(column.getType());
                    orderBy[sortOrderNbr] = item;
                }
            }
        }

        // remove empty values in the middle in the order by list
        OrderByList newOrderBy = new OrderByList();
        // Closes the gaps. Orders "1" and "3" with no "2" become the first and second items.
        for (int i = 0;  i < orderBy.length;  i++)
        {
            if (orderBy[i] != null)
            {
                newOrderBy.add(orderBy[i]);
            }
        }
        return newOrderBy;
	}
    
}
