package as;

import ds.StringArray;
import ds.StringUtil;

/**
 * Parses a scorecard variable of the form viewIndex:function:dataItemCoordinates.
 */
public class ScorecardVariable
{
    public static final String PIVOT_CELL = "pivot_cell";
    public static final String LATEST_TIME_PERIOD = "latest_time_period";
    public static final String PERCENT_CHANGE_FROM_PREVIOUS_VALUE = "percent_change_from_previous_value";
    public static final String LATEST_VALUE = "latest_value";
    public static final String PREVIOUS_VALUE = "previous_value";
	public static final String MAIN_INDICATOR_PERCENT_CHANGE_FROM_TREND = "main_indicator_percent_change_from_trend";
	private String fVariable;

    public ScorecardVariable(String variable)
    {
        fVariable = variable;
    }
    
    /**
     * @return true if the variable is a colon delimited tuple in the format:
     * pivotQueryIndex:function:dataItemCoordinates 
     */
    public boolean isThreePartVariable()
    {
        String[] part = split(fVariable);
        
        // The first part must be an integer view index.
        if (part.length == 0 || !StringUtil.isInteger(part[0]))
        {
            return false;
        }
        
        // Exactly three parts are accepted with any function name.
        if (part.length == 3)
        {
            return true;
        }
        
        // more than three parts are accepted when the second part is a known function; the colons in the
        // remaining parts belong to the data item coordinates.
        
        if (part.length > 3 && isValidFunction(part[1]))
        {
            return true;
        }
        
        return false;
    }

    public int getViewIndex()
    {
    	String[] part = split(fVariable);
        String viewIndex = part[0];
        return Integer.parseInt(viewIndex);
    }
    
    public String getFunction()
    {
    	String[] part = split(fVariable);
        return part[1];
    }
    
    /**
     * @return the text after the second colon of the variable being parsed
     */
    public String getDataItemCoordinates()
    {
    	// Unlike split, this ignores braces. For example, "0:pivot_cell:a:b" gives "a:b".
    	int firstColon = fVariable.indexOf(':');
    	int secondColon = fVariable.indexOf(':', firstColon + 1);

    	// A trailing second colon, as in "0:latest_value:", gives "".
    	if (secondColon + 1 == fVariable.length())
    	{
    		return "";
    	}
    	
    	return fVariable.substring(secondColon + 1);
    }
    
    /**
     * Splits the variable at its colons. Colons inside curly braces are kept as part of the element.
     * 
     * @param variable the colon separated variable
     * @return the elements of the variable
     */
    public static String[] split(String variable)
    {
    	StringArray parts = new StringArray();
    
    	// locate the colons in the name, but protect colons inside curly braces.
    	
    	int depth = 0;
    	// Splitting "1:f:{a:b}:c" gives "1", "f", "{a:b}", "c". An empty variable gives no parts.
    	int j = 0;
    	int len = variable.length();
    	
    	for (int i = 0; i < len; i++)
    	{
    		// The depth is not checked for balance, and colons are split only at depth 0. After an
    		// unmatched '}', the depth goes negative and later colons are no longer split.
    		if (variable.charAt(i) == '{')
    		{
    			depth++;
    		}
    		
    		if (variable.charAt(i) == '}')
    		{
    			depth--;
    		}
    		
    		if (depth == 0 && variable.charAt(i) == ':')
    		{
    			String part = variable.substring(j, i);
    			parts.add(part);
    			j = i + 1;
    		}
    		
            // The last part is added at the final character. For example, "a:" gives "a" and "".
            if (i == len - 1)
            {
                String part = variable.substring(j, i + 1);
                parts.add(part);
            }
    	}
    	
    	return parts.toArray();
    }
    
    public boolean compareToMainIndicator()
    {
        // getFunction throws when the variable has fewer than two parts.
        String f = getFunction();
        return StringUtil.nullToBlank(f).equals(MAIN_INDICATOR_PERCENT_CHANGE_FROM_TREND);
    }

    private boolean isValidFunction(String f)
    {
        return f.equals(PIVOT_CELL)
            || f.equals(LATEST_TIME_PERIOD)
            || f.equals(PERCENT_CHANGE_FROM_PREVIOUS_VALUE)
            || f.equals(LATEST_VALUE)
            || f.equals(PREVIOUS_VALUE)
    	    || f.equals(MAIN_INDICATOR_PERCENT_CHANGE_FROM_TREND);
    }
    
}
