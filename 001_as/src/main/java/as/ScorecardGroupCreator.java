package as;

import ds.DataServerException;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;

import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONException;

public class ScorecardGroupCreator extends AbstractMashupViewCreator
	{
	public int validateAndPrepare( String viewList, String viewLabel, boolean addToFavorites )
	throws DataServerException, JSONException
		{
		// Delegates with an empty whitelist.
		return validateAndPrepare( viewList, viewLabel, addToFavorites, "" );
		} // end of validateAndPrepare() method


	public int validateAndPrepare( String viewList, String viewLabel, boolean addToFavorites,
		String whitelist )
	throws DataServerException, JSONException
		{
		//save the parameters and potentially initialize global data
		fViewLabel = viewLabel;
		fAddToFavorites = addToFavorites;
		// The list is rebuilt on each call, so views from an earlier validation are dropped.
		fInputViews = new ArrayList<View>();
				
		//populate the view list
		for ( String viewId : StringUtil.splitCSV( viewList ) )
			{
			//get the view model based on the provided view id
			View view = getViewById( viewId, new StringArray( StringUtil.splitCSV( whitelist )));
			//allow scorecards and scorecard groups only
			if ( ! ( view instanceof ScorecardView ) && ! ( view instanceof ScorecardGroup )) 
				{
				// The first view that is not a scorecard or scorecard group aborts validation, and
				// fStatus is not set to valid.
				throw new QueryException( MessageFormat.format( "The view \"{0}\" cannot be used to create this view.", 
					view.getViewRow().getValue ( "label" )), null );
				} // end of if not scorecard view or group
			
			addViewToList( view );
			} // end of for each view id
			
		//set status to valid and return
		fStatus = 2;
		return fStatus;
		} // end of validateAndPrepare() method

	public ScorecardGroup create()
		throws NoSuchAlgorithmException, DataServerException
		{
		//make sure the view creator has been validated first
		if ( fStatus == 0 ) throw new QueryException( "Scorecard group error - not validated" );
		
		
		//create a blank scorecard group
		ScorecardGroup scorecard = createEmptyScorecardGroup( fViewLabel, fAddToFavorites );
		
		
		//add all views in the list to the scorecard group
		for ( View view : fInputViews )
			{
			scorecard.addInputView( view );
			}// end of for each view
			
		//return the new view
		return scorecard;
		} // end of create() method
	
	
	public ScorecardGroup createEmptyScorecardGroup( String viewLabel, boolean addToFavorites )
	throws QueryException
		{
		//create the view name and insert the record
		String viewName = ViewCreator.stripBadViewNameCharacters( viewLabel );
		// The name is the label with bad view-name characters removed, while the label is stored
		// unchanged.
		IRow viewRow = insertScorecardGroup( viewName, viewLabel );
		
		
		//make this view a favorite if requested
		if ( addToFavorites ) (new Favorite()).makeViewFavorite( viewRow, null );
		
		
		//instantiate the new scorecard group from the view row
		return new ScorecardGroup( viewRow );
		} // end of createEmptyScorecardGroup() method

	private IRow insertScorecardGroup( String name, String label )
		throws QueryException
		{
		//insert the view record
		Query insert = new Query( "as_view" );
		insert.setUserValue();
		insert.setValue( "name", name );
		insert.setValue( "label", label );
		insert.setValue( "purpose", "user_view" );
		// Marks the as_view record as a scorecard group rather than a plain view.
		insert.setValue( "scorecard_group", "true" );
		insert.insert();
		return insert.getRow();
		} // end of insertScorecardGroup() method
	
	@Override
	protected void addViewToList(View view) throws QueryException
		{
		// Nested groups are flattened recursively, so the new group holds only scorecards, never
		// other groups.
		if ( view instanceof ScorecardGroup) 
			{
			for ( View v : ((ScorecardGroup) view).getInputViews() ) addViewToList( v );
			} // end of if view is scorecard group
		else 
			{
			super.addViewToList( view );
			} // end of if view is something else
		} // end of addViewToList
	
	} // end of ScorecardGroupCreator class
