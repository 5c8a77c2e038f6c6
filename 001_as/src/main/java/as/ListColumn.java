/*
 * Holds the string-valued display, sort, calculation, link and storage settings of one view column
 * on top of the name, type and size data it inherits from Column. The copy constructor carries
 * every one of these settings over. Derived checks interpret the raw strings on each call instead
 * of caching a result. The static checks apply the same tests to a view field row, so stored rows
 * and built columns are classified alike.
 */
package as;

import ds.IRow;
import ds.QueryException;
import ds.StringUtil;

/**
 * A list field or view field of a view.
 */
public class ListColumn extends Column
{
	// Whether the field should be hidden.
	private String	fHide;
	
	// The width of the field in pixels. 
	private String	fPixelWidth;
	
	// The field calculation definition.
	private String	fCalculation;

	// The data source function for the field.
	private String  fDataSourceFunction;
	
	// Sort order among all sorted columns.
	private String	fSortOrder;
	
	// Sort direction.
	private String	fSortDirection;
	
	// The hyperlink associated with this column.
	private String  fHyperlink;
	
	// The table field id.
	private String	fTableFieldId;
	
	// The database name of the column. 
	private String	fDBColumnName;
	
	// The format attributes of the field.	 	
	private String  fFormat;
			

	public ListColumn()
	{
	}
	
	public ListColumn(ListColumn other)
	{
		// The Column part is copied first, then each setting in turn; Java strings are immutable,
		// so sharing the references between the two columns is harmless.
		super(other);
		setHide(other.getHide());
		setPixelWidth(other.getPixelWidth());
		setCalculation(other.getCalculation());
		setDataSourceFunction(other.getDataSourceFunction());
		setSortOrder(other.getSortOrder());
		setSortDirection(other.getSortDirection());
		setHyperlink(other.getHyperlink());
		setTableFieldId(other.getTableFieldId());
		setDBColumnName(other.getDBColumnName());
		setFormat(other.getFormat());
	}
	
	public void setHide(String hide)
	{
		fHide = hide;
	}
	
	public String getHide()
	{
		return fHide;
	}
	
	public boolean isHidden()
	{
		// Only the raw text is stored; whether it counts as true is decided by
		// StringUtil.checkTrue each time this is asked.
		return StringUtil.checkTrue(fHide);
	}
	
	public void setPixelWidth(String pixelWidth)
	{
		fPixelWidth = pixelWidth;
	}
	
	public String getPixelWidth()
	{
		return fPixelWidth;
	}
	
	public void setCalculation(String calculation)
	{
		fCalculation = calculation;
	}
	
	public String getCalculation()
	{
		return fCalculation;
	}
	
	/**
	 * Works on a view field row, reading its "calculation" and "name" columns, so a field can be
	 * classified before any ListColumn exists for it.
	 */
	public static boolean isCalculated(IRow viewField) throws QueryException
	{
		String calculation = viewField.getValue("calculation");
		String name = viewField.getValue("name");
		// A field is calculated only when it has a calculation and its name fails
		// StringUtil.fieldNameVariables; the same calculation with a name that passes makes it a
		// ServiceNow variable instead.
		return (calculation != null && !StringUtil.fieldNameVariables(name));
	}
	
	public static boolean hasDataSourceFunction(IRow viewField) throws QueryException
	{
		// Uses StringUtil.empty rather than a null check, so a stored empty string is treated the
		// same as an absent function.
		return !StringUtil.empty(viewField.getValue("data_source_function"));
	}
	
	public boolean isCalculated()
	{
		return (fCalculation != null && !StringUtil.fieldNameVariables(fName));
	}
	
	public void setDataSourceFunction(String dataSourceFunction)
	{
		fDataSourceFunction = dataSourceFunction;
	}
	
	public String getDataSourceFunction()
	{
		return fDataSourceFunction;
	}
	
	/**
	 * This is the other branch of the isCalculated test: for a column with a calculation, exactly
	 * one of the two checks returns true.
	 */
	public boolean isServiceNowVariable()
	{
		return (fCalculation != null && StringUtil.fieldNameVariables(fName));
	}
	
	public void setSortOrder(String sortOrder)
	{
		fSortOrder = sortOrder;
	}
	
	public String getSortOrder()
	{
		return fSortOrder;
	}
	
	public void setSortDirection(String sortDirection)
	{
		fSortDirection = sortDirection;
	}
	
	public String getSortDirection()
	{
		return fSortDirection;
	}
	
	public void setHyperlink(String hyperlink)
	{
		fHyperlink = hyperlink;
	}
	
	public String getHyperlink()
	{
		return fHyperlink;
	}
	
	public void setTableFieldId(String tableFieldId)
	{
		fTableFieldId = tableFieldId;
	}

	public String getTableFieldId()
	{
		return fTableFieldId;
	}
	
	public void setCalculatedColumnType(String type) 
	{
		// The type is stored before sizing. A "decimal" gets size 20 and scale 6, while "int" and
		// "duration" get size 20 only. Any other type keeps whatever size and scale it already
		// had.
		setType(type);
		
		if(type.equals("decimal"))
		{
			setSize(20);
			setScale(6);
		}
		else if(type.equals("int") || type.equals("duration"))
		{
			setSize(20);
		}
	}	
	
	/**
	 * Returns True if the field represents a number. False if it is a string.
	 */
	public boolean isNumeric()
	{
		// Only "decimal" and "int" count here, so a "duration" column is not numeric even though
		// setCalculatedColumnType sizes it.
		return (fType.equals("decimal") || fType.equals("int"));
	}
	
	public void setDBColumnName(String DBColumnName)
	{
		fDBColumnName = DBColumnName;
	}
	
	public String getDBColumnName()
	{
		return fDBColumnName;
	}
	
	public void setFormat(String format)
	{
		fFormat = format;
	}
	
	public String getFormat()
	{
		return fFormat;
	}
	
	@Override
	public String toString()
	{
		// The output is wrapped in braces and lists only the non-null settings after the inherited
		// text, for example "{..., Hide: true, SortOrder: 1}".
		StringBuilder s = new StringBuilder();
		
		s.append("{");
		s.append(super.toString());
		
		if (fHide != null)
		{
			s.append(", Hide: " + fHide);
		}
		
		if (fPixelWidth != null)
		{
			s.append(", PixelWidth: " + fPixelWidth);
		}
		
		if (fCalculation != null)
		{
			s.append(", Calculation: " + fCalculation);
		}
		
		if (fDataSourceFunction != null)
		{
			s.append(", DataSourceFunction: " + fDataSourceFunction);
		}
		
		if (fSortOrder != null)
		{
			s.append(", SortOrder: " + fSortOrder);
		}
		
		if (fSortDirection != null)
		{
			s.append(", SortDirection: " + fSortDirection);
		}
		
		if (fHyperlink != null)
		{
			s.append(", Hyperlink: " + fHyperlink);
		}
		
		if (fTableFieldId != null)
		{
			s.append(", TableFieldId: " + fTableFieldId);
		}
		
		if (fDBColumnName != null)
		{
			s.append(", DBColumnName: " + fDBColumnName);
		}
		
		if (fFormat != null)
		{
			s.append(", Format: " + fFormat);
		}
		
		s.append("}");
		
		return s.toString();
	}
}
