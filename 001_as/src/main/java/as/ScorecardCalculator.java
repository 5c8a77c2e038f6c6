package as;

import ds.DataServerException;
import ds.DecimalFormatter;
import ds.DurationFormatter;
import ds.IConstants;
import ds.IRow;
import ds.RowSet;
import ds.StringSet;
import ds.StringUtil;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
	Evaluates scorecard expressions - both the indicator value ('calculation' field in each item)
	and labels ('label' field in the 'subtitle' items).  Performs variable substitution.
*/
public class ScorecardCalculator implements IAppConstants, IConstants
	{
	//an instance of the query subclass which performed the scorecard query
	private ScorecardQuery fQuery;
	

	//a flag indicating if the scorecard execution has been truncated
	private boolean fTruncated;


	//a message indicating any potential problems during the calc
	private String fMessage;

	
	//the evaluated value of the main indicator (or active secondary indicator)
	private Value fIndicatorValue;

	//the evaluated value of the main indicator
	private Value fMainIndicatorValue;
	
	
	//the scorecard items
	private RowSet fItems;


	/**
		Constructor.
	*/
	public ScorecardCalculator( ScorecardQuery scorecardQuery )
		{
		fQuery = scorecardQuery;
		} // end of ScorecardCalculator constructor
	
	
	public void setItems( RowSet items )
		{
		fItems = items;
		} // end of setItems() method
	

	/**
	 * Items whose type is none of the four handled here leave the result untouched.
	 */
	public void calculateItem( JSONObject result, IRow item )
		throws JSONException, DataServerException
		{
		//get the item type
		String type = item.getValue( "type" );

		
		//is this a main indicator, secondary indicator or up/down indicator?
		if ( type.equals( "main_indicator" ) || type.equals( "secondary_indicator" ) || type.equals( "up_down" ) )
			{
			//calculate the value of this item
			calculateItemField( result, item, "calculation" );
			} // end of if item is a main indicator, secondary indicator or up/down indicator
		
		// A subtitle evaluates its "label" field instead of "calculation", and the evaluated text
		// is written back under "label".
		if ( type.equals( "subtitle" ) )
			{
			calculateItemField( result, item, "label" );
			} // end of if item is a subtitle
		
		} // end of calculateItem()
	

	/**
		Evaluates an expression such as the 'calculation' or 'label' field for a scorecard item.
		Performs variable substitution.
		@param 'item' the item containing the expressions.
		@param 'field' the field within the item to evaluate (e.g. 'calculation' or 'label').
		@param 'result' the client-side JSON object (for the item) that should be updated
			- result fields "calculation", "data_type" and possible "coloring" or "up"/"down" will be updated
			- note that a result field with the same name as the 'field' will be updated
		@throws DataServerException
		@throws JSONException
	*/
	private void calculateItemField( JSONObject result, IRow item, String field )
		throws JSONException, DataServerException
		{
		//get the item expression (e.g. in the 'calculation' or 'label' field)
		String expression = item.getValue( field );
		// An empty expression writes nothing to the result, not even an empty field.
		if ( StringUtil.empty( expression ) ) return;
			
			
		//parse the set of variables
		StringSet variables = new TextTemplate().parse( expression );


		//populate a TextTemplate instance with the variables and their values
		TextTemplate template = new TextTemplate();
		

		//instantiate an extractor to get values
		PivotRowSetExtractor extractor = new PivotRowSetExtractor();


		//for each 3-part variable in the set, find the corresponding value
		//and substitute it in the template
		Value value = null;
		
		
		//don't extract any indicator or labels if the query has been truncated
		if ( ! isTruncated() )
			{
			//foreach variable in the text, find it and process it
			for ( String sVariable : variables )
				{
				//encapsulate the variable for easy parsing
				ScorecardVariable variable = new ScorecardVariable( sVariable );	
				
				//if this is a 3-part variable
				if ( variable.isThreePartVariable() )
					{
					//get the data rowset for the referenced view
					int index = variable.getViewIndex();
					RowSet rowset = fQuery.getRowSet( index );
					// An empty rowset records a message and skips the variable, and the loop goes
					// on with the remaining variables.
					if ( rowset.size() == 0 )
						{
						fMessage = "Insufficient Data for scorecard calculation";
						continue;
						}
						
	
					//get the grand totals
					HashMap<String, Value> grandTotals = fQuery.getGrandTotals( index );
					PivotQueryColumnArray columns = fQuery.getColumns( index );
	
	
					//get the additional column headings, if any
					JSONArray headings = fQuery.getAdditionalColumnHeadings( index );
					
					
					//if we are comparing the indicator to the main indicator, then get the main indicator value
					Value mainIndicatorValue = null;
					// getMainIndicatorValue needs setItems to have been called first, since it
					// scans fItems.
					if ( variable.compareToMainIndicator() ) mainIndicatorValue = getMainIndicatorValue();
					
					//run the extractor
					value = extractor.extract( rowset, grandTotals, columns, headings, 
						variable.getFunction(), variable.getDataItemCoordinates(), mainIndicatorValue );
	
	
					//save the indicator value for future queries against this scorecard
					if ( field.equals( "calculation" ) ) fIndicatorValue = value;
	
					
					if ( value != null )
						{
						//format value
						String formattedValue;
						String formatType = item.getValue( "format_type" );
						// A missing format type is treated the same as "default".
						if ( formatType == null || formatType.equals( "default" ) )
							{
							//use formatted value as calculated
							if ( value.getType() != null && value.getType().equals( "duration" ) )
								{
								//value is a duration, use compact formatter
								formattedValue = new DurationFormatter( "compact" ).format( value.getUnformattedValue() );
								}
							else
								{
								//simply use the formatted value
								formattedValue = value.getFormattedValue();
								// A datetime at exactly midnight loses its " 00:00:00" part so
								// only the date is shown.
								if ( value.getType() != null && value.getType().equals( "datetime" )
									&& formattedValue != null && formattedValue.endsWith( " 00:00:00" ) )
									{
									formattedValue = formattedValue.substring( 0, formattedValue.indexOf( " 00:00:00" ) );
									}
								}
							} // end of if no format type was provided
						else if ( formatType.equals( "int" ) )
							{
							//format as integer with separators
							formattedValue = PivotQuery.getIntegerWithSeparatorsFormatter().format( value.getUnformattedValue(), null );
							
							} // end of if integer type requested
						else if ( formatType.equals( "decimal" ) )
							{
							//format as decimal
							formattedValue = PivotQuery.getDecimalFormatter().format( value.getUnformattedValue(), null );
							} // end of if decimal type requested
						else if ( formatType.equals( "duration" ) )
							{
							//format as duration
							formattedValue = new DurationFormatter().format( value.getUnformattedValue() );
							
							} // end of if duration type requested
						else if ( formatType.equals( "percent" ) )
							{
							//format as percentage
							formattedValue = new DecimalFormatter( PERCENT_FORMAT ).format( value.getUnformattedValue(), null );
							
							} // end of if percentage type requested
						else
							{
							//format as specified
							String formatEx = item.getValue( "format" );
							formattedValue = new DecimalFormatter( formatEx ).format( value.getUnformattedValue(), null );
							} // end of if 'format example' entered
						
						
						//substitute the value in the template, using the expression variable from the text
						template.setVariable( sVariable, formattedValue );
						} // end of if a value could be extracted
					else if ( extractor.getMessage() != null )
						{
						//data result message exists
						fMessage = extractor.getMessage();
						} // end of else if an error exists from the extractor
					} // end of if 3-part variable found
				} // end of for each variable in the text
			} // end of if the query has not been truncated
		
		
		//evaluation (variable substitution) is complete for this field
		//set the evaluated expression in the result field (named as the 'field')
		result.put( field, template.process( expression ) );


		//set the data type of the value in this item, along with any coloring,
		//up/down and improved/degraded properties
		if ( value != null && value.getUnformattedValue() != null )
			{
			result.put( "data_type", value.getType() );
			applyColoringRule( result, item, value );
			
			//if we have an up_down item, then set the 'up' and 'down' properties based
			//on if the value is > 0 (up) or < 0 (down)
			if ( item.getValue( "type" ).equals( "up_down" ) )
				{
				//create a BigDecimal from the value to make the comparison easier
				BigDecimal v = new BigDecimal( value.getUnformattedValue() );

				//set the up/down properties
				result.put( "up", v.compareTo( BigDecimal.ZERO ) > 0 );
				// A value of exactly zero sets both "up" and "down" to false.
				result.put( "down", v.compareTo( BigDecimal.ZERO ) < 0 );
				} // end of if this is an up_down item


			//if an improvement_direction is specified in the item, then set the
			//'improved' and 'degraded' properties based on that direction and
			//if the value is > 0 or < 0
			String improvementDirection = item.getValue( "improvement_direction" );
			// Only "higher" and "lower" set improved/degraded; any other direction leaves both
			// unset, and zero makes both false.
			if ( improvementDirection != null )
				{
				//create a BigDecimal from the value to make the comparison easier
				BigDecimal v = new BigDecimal( value.getUnformattedValue() );

				//set the improved/degraded properties
				if ( improvementDirection.equals( "higher" ) )
					{
					result.put( "improved", v.compareTo( BigDecimal.ZERO ) > 0 );
					result.put( "degraded", v.compareTo( BigDecimal.ZERO ) < 0 );
					} // end of if improvement direction is higher

				if ( improvementDirection.equals( "lower" ) )
					{
					result.put( "improved", v.compareTo( BigDecimal.ZERO ) < 0 );
					result.put( "degraded", v.compareTo( BigDecimal.ZERO ) > 0 );
					} // end of if improvement direction is lower

				} // end of if an improvement direction is specified

			} // end of if a value was calculated

		} // end of calculateItemField() method


	/**
	 * Adds a "coloring" object to the result when the item has a coloring rule and the value falls
	 * in one of its bins.
	 */
	private void applyColoringRule( JSONObject result, IRow item, Value value )
		throws DataServerException, JSONException
		{
		//get the view and its coloring
		ScorecardView view = fQuery.getView();
		IRow rule = view.getColoring().getColoringRules().findRow("scorecard_item", item.getUniqueId() );
		
		
		//if no rule exists for the item, then there is nothing to do
		if ( rule == null ) return;
		
		
		//create a coloring rule instance
		ColoringRule binning = new ColoringRule( rule );
		binning.setDataType( value.getType() );
		binning.setTimeZone( view.getTimeZone() );
		

		//find out if the result field is a percentage
		String val = value.getUnformattedValue();
		String type = value.getType();
		// A decimal or int shown with "%" is compared against the bins as a percentage, so its raw
		// value is scaled first.
		boolean displayAsPercent = ( type.equals( "decimal" ) || type.equals( "int" ) )
			&& value.getFormattedValue().contains( "%" );
		
		
		//need to multiply by 100 if we are using percentages for valueCoding
		if ( displayAsPercent ) val = String.valueOf( Double.parseDouble( val ) * 100 );
		
		
		//see if this value falls inside any of the bins
		int bin = binning.findProperBinForValue( val );
		

		//if the value is not in any bin, then there is nothing to do
		if ( bin == -1 ) return;
		

		//retrieve the color information, for the bin position which has been found
		//and add it to the result structure
		JSONObject c = new JSONObject();			
		// Colors, background colors and font weights are lists indexed by bin position.
		String color = binning.getColors().get( bin );
		if ( ! StringUtil.empty( color ) ) c.put( "color", color );
		String bgColor = binning.getBgColors().get( bin );
		if ( ! StringUtil.empty( bgColor ) ) c.put( "bgcolor", bgColor );
		String bold = binning.getFontWeights().get( bin );
		// The weight is stored only when it is exactly "bold".
		if ( StringUtil.nullToBlank( bold ).equals( "bold" ) ) c.put( "bold", bold );
		
		
		//mark the item as having a coloring rule
		result.put( "coloring", c );
		} // end of applyColoringRule()


	/**
		@return the evaluated value of the main indicator (or active secondary indicator)
	*/
	public Value getIndicatorValue()
		{
		return fIndicatorValue;
		} // end of getIndicatorValue() method

	
	
	public String getMessage()
		{
		return fMessage;
		} // end of getMessage() method
	
	
	/**
		Sets a flag indicating if the scorecard execution has been truncated
	*/
	public void setTruncated( boolean truncated )
		{
		fTruncated = truncated;
		} // end of setTruncated() method
	
	

	/**
		@return a flag indicating if the scorecard execution has been truncated
	*/
	public boolean isTruncated()
		{
		return fTruncated;
		} // end of isTruncated() method
	
	
	/**
		@return the calculated value of the main indicator, or null otherwise
	*/
	private Value getMainIndicatorValue()
		throws JSONException, DataServerException
		{
		//retrieve the main indicator value from the last run
		if ( fMainIndicatorValue != null ) return fMainIndicatorValue;
		
		
		//we haven't retrieved the value yet, so calculate it now
		for ( IRow item : fItems )
			{
			//is this the main indicator?
			if ( item.getValue( "type" ).equals( "main_indicator" ) )
				{
				//calc the indicator and save it
				JSONObject result = new JSONObject();
				// The result object is discarded; the call is made only for its effect on
				// fIndicatorValue, which it overwrites.
				calculateItemField( result, item, "calculation" );
				fMainIndicatorValue = fIndicatorValue;
				return fMainIndicatorValue;
				} // end of if item is the main indicator
			} // end of for each item



		//no main indicator exists
		return null;
		} //end of getMainIndicatorValue() method
	
	} // end of class ScorecardCalculator
