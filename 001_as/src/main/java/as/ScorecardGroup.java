package as;

import ds.DataServerException;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.TableDescriptor;

import org.json.JSONArray;
import org.json.JSONException;

public class ScorecardGroup extends AbstractMashupView
	{
	/**
	 * Message of the exception thrown by operations that have no meaning for a scorecard group.
	 */
	private static final String OPERATION_NOT_SUPPORTED_FOR_SCORECARD_GROUP = 
		"Error: the requested operation is not available for a scorecard group";
	
	private IRow fScorecardGroupRow;



	/**
		Constructs a scorecard group instance based on the provided view. The view
		is assumed to be a scorecard group view.
		@param viewRow the view row
		@throws QueryException
	*/
	public ScorecardGroup( IRow viewRow ) throws QueryException
		{
		// The scorecard group row is not loaded here; getScorecardGroupRow fetches it on first
		// use.
		super( viewRow );
		} // end of ScorecardGroup constructor	
	
	
	/**
		Returns the table descriptor.<br><br>
		
		Throws a query exception - not implemented for a scorecard group.
		
		@throws QueryException - Throws a query exception.
	*/
	@Override
	public TableDescriptor getViewTableDescriptor()
	throws DataServerException
		{
		// Always throws, so callers must not ask a scorecard group for a table descriptor.
		throw new QueryException( OPERATION_NOT_SUPPORTED_FOR_SCORECARD_GROUP );
		} // end of getViewTableDescriptor()
	
	
	

	/**
		Returns the simple json for the meta data for the table fields in this view.
		Returns an empty array since a scorecard group does not actually include any table fields.
	*/
	@Override
	public JSONArray tableFieldsMetaData()
		throws DataServerException, JSONException
		{
		return new JSONArray();
		} // end of tableFieldsMetaData()
	
	
	/**
		Duplicates the scorecard group and its scorecard group record.
	*/
	@Override
	public IRow makeAUserViewCopy( String newName, String newLabel,
		boolean addToFavorites, boolean checkCanCopy, boolean drillView )
		throws DataServerException
		{
		//save the existing scorecard group row, since we need to access it later on
		IRow scorecardGroupRow = getScorecardGroupRow();
		
		//make a copy of the scorecard group and then it's scorecard group record
		IRow newView = super.makeAUserViewCopy( newName, newLabel, addToFavorites, checkCanCopy, drillView );
		copyScorecardGroupRow( scorecardGroupRow, newView );
		return newView;
		} // end of makeAUserViewCopy
	

	/**
		Inserts the as_scorecard_group row as a new record, pointing to the newView id.
	*/
	private void copyScorecardGroupRow( IRow scorecardGroupRow, IRow newView ) throws QueryException
		{
		// The same row object is repointed to the new view and inserted as a new record, so the
		// cached reference no longer describes this view.
		scorecardGroupRow.setValue( "view", newView.getUniqueId() );
		scorecardGroupRow.insert();
		
		//empty record so we get it again to pick up the new one
		fScorecardGroupRow = null;
		} // end of copyScorecardGroupRow() method


	/**
		Duplicates the scorecard group as a published copy, along with its scorecard group record.
	*/
	@Override
	public IRow makeAPublishedCopy( String newName, String newLabel, String requireLogin, boolean overwrite, 
		String publishedViewId, String subtitle, ViewPublishingOptions publishingOptions )
		throws DataServerException
		{
		//save the existing scorecard group row, since we need to access it later on
		IRow scorecardGroupRow = getScorecardGroupRow();
		
		//make a copy of the scorecard group and then it's scorecard group record
		IRow newView = super.makeAPublishedCopy( newName, newLabel, requireLogin, overwrite, 
			publishedViewId, subtitle, publishingOptions );
		copyScorecardGroupRow( scorecardGroupRow, newView );
		return newView;
		} // end of makeAPublishedCopy


	/**
		Returns the scorecard group record associated with this view (the
		row in table as_scorecard_group).  If the row does not exist, it creates
		a new one using the view id and returns that.
	*/
	public IRow getScorecardGroupRow() throws QueryException
		{
		//return the saved record if there is one
		if ( fScorecardGroupRow != null ) return fScorecardGroupRow;
		
		
		//get the view id
		String viewId = fViewRow.getUniqueId();
		
		
		//attempt to find the existing row
		fScorecardGroupRow = getScorecardGroupRow( viewId );
		
		
		//if we didn't find it, then create a new row and return that
		if ( fScorecardGroupRow == null ) fScorecardGroupRow = createScorecardGroupRow( viewId );
		
		
		//ok, we got a row - save it so we don't search the db again
		return fScorecardGroupRow;
		} // end of getScorecardGroupRow() method
	
	
	/**
	 * The inserted query itself is returned as the row.
	 */
	private IRow createScorecardGroupRow( String viewId ) throws QueryException
		{
		Query query = new Query( "as_scorecard_group" );
		query.setValue( "view", viewId );
		query.insert();
		return query;
		} // end of createScorecardGroupRow() method
	
	
	private IRow getScorecardGroupRow( String viewId ) throws QueryException
		{
		Query query = new Query( "as_scorecard_group" );
		try
			{
			query.addCondition( "view", viewId );
			query.query();
			// Only the first matching row is returned.
			if ( query.next() == false ) return null;
			return query.getRow();
			}
		finally
			{
			// The query is closed on every path, including when no row is found.
			query.close();
			}
		} // end of getScorecardGroupRow() method

	
	} // end of class ScorecardGroup
