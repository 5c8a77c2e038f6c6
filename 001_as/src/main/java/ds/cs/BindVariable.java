/*
 * Pairs a string value with a string type; the constructor sets both through the public setters,
 * and neither is checked.
 */
package ds.cs;

public class BindVariable
	{
	private String fValue;
	private String fType;
	
	public BindVariable (String aValue, String aType)
		{
		setValue(aValue);
		setType(aType);
		}
	
	public void setValue (String aValue)
		{
		fValue = aValue;
		}
	
	public String getValue ()
		{
		return (fValue);
		}
	
	public void setType (String aType)
		{
		fType = aType;
		}
	
	public String getType ()
		{
		return (fType);
		}
	}
