package ds;

import java.text.DecimalFormat;
import java.text.MessageFormat;

/**
 * Basic decimal format support class.
 *
 */
public class DecimalFormatter extends Formatter implements IConstants
{
    public static final String NOT_A_VALID_DECIMAL = "The data value \"{0}\" cannot be formatted as a numeric value.";
    
	private DecimalFormat fFormat;
	
	/**
	 * Constructs a decimal formatter with a default pattern ("#,##0.00" = at least 1 digit to the left of the decimal point,
	 * exactly 2 to the right, with commas separating the digits).
	 * 
	 * @throws QueryException when given pattern is invalid
	 * 
	 */
	public DecimalFormatter() throws QueryException
	{
		this(DECIMAL_WITH_SEPARATORS_FORMAT);		// instantiate a decimal formatter with a default value
	}


	// -----------------------------------------------------------------------------------
	// DecimalFormatter
	// -----------------------------------------------------------------------------------
	/**
	 * Constructor. Creates a formatter with the given pattern as defined by {@link DecimalFormat}.
	 * 
	 * @param pattern the pattern used for formatting decimal values
	 * @throws QueryException when given pattern is invalid
	 * 
	 */
	public DecimalFormatter(String pattern) throws QueryException
	{
		super(pattern);
		
		// An invalid pattern is reported as QueryException at construction time.
		try
		{
			// This one DecimalFormat is reused for every value. It is not synchronized, so one
			// formatter should not be shared across threads.
			fFormat = new DecimalFormat(fPattern);	// get a DecimalFormat ready for formatting
		}
		catch (IllegalArgumentException e)
		{
			throw new QueryException("The specified number format is not valid",null);
		}
    }

	@Override
	public String format(String value,IRow row) throws QueryException
	{
        if (StringUtil.empty(value))
            return "";
        try
        {
            // Values pass through double, so digits beyond about 15 significant ones lose
            // precision. DecimalFormat rounds half-even: "0.125" with the default pattern gives
            // "0.12".
            return fFormat.format(Double.parseDouble(value));  // return the value formatted with a DecimalFormat object
        }
        catch (NumberFormatException e)
        {
            throw new QueryException(MessageFormat.format(NOT_A_VALID_DECIMAL,value),null);
        }
	}
}
