/*
 * Formats null or empty values as "0" and passes other values through unchanged.
 */
package ds;

public class EmptyToZeroFormatter extends Formatter
{

	public EmptyToZeroFormatter()
	{
		super("");
	}

	public String format(String value) throws QueryException
	{
		return(format(value,null));
	}

	@Override
	public String format(String value, IRow row) throws QueryException
	{
		if (StringUtil.empty(value))
		{
			return("0");
		}
		return(value);

	}
}
