package as;

import ds.IConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ensures scorecards of a scorecard group use the same setup
 */
public class ScorecardGroupPostProcessor implements IAppConstants, IConstants
	{
	/** 
	 * View calling this postProcessor
	 */
	View fView; 

	/** 
	 * Whether the scorecard is in single line mode, as syncItemProperties depends on the mode
	 */
	private boolean fSingleLine;

	/** 
	 * Constructor
	 */
	public ScorecardGroupPostProcessor( View view, boolean singleLine )
		{
		fView = view;
		fSingleLine = singleLine;
		}

	/***
	 * Synchronizes the JSON for viewData based on the first scorecard in the group
	 * @param viewData [scorecards] containing layout information for all the scorecards in the group
	 */
	public JSONArray process( JSONArray viewData )
		throws JSONException
		{
		// With zero or one scorecard there is nothing to synchronize.
		if ( viewData.length() <= 1 ) return viewData;

		// A copy of the first scorecard is used so that adding items to the model leaves the first
		// scorecard's own item list alone.
		JSONObject modelCard = cloneJSONObject( viewData.getJSONObject( 0 ));

		//first pass for scorecards to add any new items to the model		
		for ( int i = 1; i < viewData.length(); i++ )
			{
			syncSelectedProperties( viewData.getJSONObject( i ), modelCard );
			}

		//second pass for scorecards to sync against the model (with all the items in the group)
		for ( int i = 0; i < viewData.length(); i++ )
			{
			syncSelectedProperties( viewData.getJSONObject( i ), modelCard );
			}

		return viewData;
		} // end of process() method


	/**
	* Copies properties from the model to the scorecard 
	* @param scorecard the object whose properties will be changed
	* @param modelCard the object containing the properties to be copied
	*/
	private void syncSelectedProperties( JSONObject scorecard, JSONObject modelCard )
	throws JSONException
		{
		JSONArray scorecardItems = scorecard.getJSONArray( "items" );
		// This is the model's own array, so items added to it below become part of the model.
		JSONArray modelCardItems = modelCard.getJSONArray( "items" );

		//copy the position and appearance settings of the model to each individual scorecard
		//so all the scorecards within a scorecard group look the same
		for ( int i = 0; i < scorecardItems.length(); i++ )
			{
			JSONObject item = scorecardItems.getJSONObject( i );
			JSONObject modelItem = findCorrespondingItem( modelCardItems, item );
			
			//if the model item does not exist, clone the item that belongs to this particular scorecard
			if ( modelItem == null )
				{
				// A copy is added so that later changes to the model item do not alter this
				// scorecard's item.
				modelCardItems.put( cloneJSONObject( item ));
				continue;
				}
				
			//copy selected properties to the item in the scorecard
			syncItemProperties( item, modelItem );
			}

		//sort the items and store the sorted array back in the scorecard
		JSONArray sortedItems = new ScorecardItemSort().sort( scorecardItems );
		scorecard.put( "items", sortedItems );
		}


	/**
	* Synchronizes selected properties between a scorecard and a model
	* @param item the item in the current scorecard to be synchronized 
	* @param modelItem the corresponding item in the model scorecard to copy properties from
	*/
	private void syncItemProperties( JSONObject item, JSONObject modelItem )
		throws JSONException
		{
		// change the position on the item to match the model item
		item.put( "position", modelItem.getString( "position" ));

		//copy selected properties from modelItem to item
		syncProperty( item, modelItem, "order" );
		syncProperty( item, modelItem, "font" );
		syncProperty( item, modelItem, "bold" );
		syncProperty( item, modelItem, "italic" );
		syncProperty( item, modelItem, "sparkline_width" );
		syncProperty( item, modelItem, "sparkline_height" );
		
		//the secondary indicator label position should be synchronized for single lines
		if ( fSingleLine )
			{
			// In single-line mode the secondary label position is kept the same across the
			// scorecards.
			syncProperty( item, modelItem, "secondary_indicator_label_position" );
			}
		}

		
	/**
	 * Copies a property from modelItem to item (or vice-versa if it does not exist in the modelItem)
	 * @param item the item being synced
	 * @param modelItem the model item
	 * @param property name of the property to be synced
	 */
	private void syncProperty( JSONObject item, JSONObject modelItem, String property )
		throws JSONException
		{
		// Property values from the model win; the item only fills the model when the model lacks
		// the property.
		if ( modelItem.has( property ))
			{
			item.put( property, modelItem.getString( property ));
			}
		else if ( item.has( property ))
			{
			modelItem.put( property, item.getString( property ));
			}
		}
		
		
	/**
	 * Finds the item in the model items corresponding to the current scorecard item
	 * @param items the collection of model scorecard items
	 * @param target the current scorecard item for which a corresponding model item needs to be found
	 * @return the corresponding model scorecard item, or null if none matches
	 */
	private JSONObject findCorrespondingItem( JSONArray items, JSONObject target )
		throws JSONException
		{
		String type = target.getString( "type" );
		
		for ( int i = 0; i < items.length(); i++ )
			{
			JSONObject item = items.getJSONObject( i );

			// For any type other than secondary indicator, the first item of the same type
			// matches.
			if ( item.getString( "type" ).equals( type ))
				{
				//if the type is anything other than secondary indicator, we have a match
				if ( ! type.equals( "secondary_indicator" ))
					return item;

				//secondary indicators match when both are unnamed or both have the same name
				if ( ! item.has( "secondary_indicator_name" ) && ! target.has( "secondary_indicator_name" )) 
					return item;
					
				// A named secondary indicator never matches an unnamed one.
				if ( item.has( "secondary_indicator_name" ) && target.has( "secondary_indicator_name" ) &&
					   item.getString( "secondary_indicator_name" ).equals( target.getString( "secondary_indicator_name" )))
					return item;

				} // end of if the types match
			} // end of for each item in array

		// could not find a matching item
		return null;	
		} // end of findCorrespondingItem() method
	
	
	/**
	 * Creates a deep clone of the provided JSONObject
	*/
	private JSONObject cloneJSONObject( JSONObject json )
	throws JSONException
		{
		//serialize to json
		return new JSONObject( json.toString() );
		} // end of cloneJSONObject() method
	
	} // end of ScorecardGroupPostProcessor class
