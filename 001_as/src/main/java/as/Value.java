/*
 * Holds one value as a raw string and as a formatted string, together with a type string. It uses
 * plain getters and setters and does no conversion between the two forms.
 */
package as;

public class Value
{
	public void setUnformattedValue(String unformattedValue)
	{
		fUnformattedValue = unformattedValue;
	}

	public String getUnformattedValue()
	{
		return fUnformattedValue;
	}

	public void setFormattedValue(String formattedValue)
	{
		fFormattedValue = formattedValue;
	}

	public String getFormattedValue()
	{
		return fFormattedValue;
	}

	public void setType(String type)
	{
		fType = type;
	}

	public String getType()
	{
		return fType;
	}

	private String fUnformattedValue;

	private String fFormattedValue;

	private String fType;
}
