/*
 * Turns a view's type code into the label shown to users, with the row's scorecard flags taking
 * precedence over the type code.
 */
package as;

import ds.Formatter;
import ds.IRow;
import ds.QueryException;
import ds.StringUtil;

public class ViewTypeFormatter extends Formatter implements IAppConstants
{
    private static final String LABEL_FOR_SCORECARD = "Scorecard";
    private static final String LABEL_FOR_SCORECARD_GROUP = "Scorecard Group";
    private static final String LABEL_FOR_LIST = "List";
    private static final String LABEL_FOR_CHART = "Chart";	
    private static final String LABEL_FOR_PIVOT = "Pivot";
    
    
    public ViewTypeFormatter()
    {
        super ("");
    }
    
    public String format (String viewType, IRow row) throws QueryException
    {
        // An empty or null type is returned as is, before the row's flags are read.
        if (StringUtil.empty(viewType))
            return viewType;
    	
        // The checks run in order, so a row with both scorecard and scorecard_group set gives
        // "Scorecard".
        if (row.getBooleanValue("scorecard"))
            return LABEL_FOR_SCORECARD;

        if (row.getBooleanValue("scorecard_group"))
            return LABEL_FOR_SCORECARD_GROUP;
    	
        if (viewType.equals ("list"))
            return LABEL_FOR_LIST;
        else if (viewType.equals("chart"))     	
            return LABEL_FOR_CHART;
        else if (viewType.equals("pivot"))      	
            return LABEL_FOR_PIVOT;
         
        // Unrecognized codes pass through unchanged, so "map" returns "map".
        return viewType;
    }
    
}
