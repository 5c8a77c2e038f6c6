package ts;

import as.AppDBInit;
import as.IAppConstants;

import ds.DBInit;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.TableDescriptor;

/**
 * Creates and updates the tutorial server data store.
 * 
 */
public class TutorialServerDBInit extends DBInit implements IConstants, IAppConstants {
	private static final String SCHEMA				= "/ts/resources/schema.xml"; 
	private static final String VIEWS_DATA			= "/ts/resources/view_data.xml";

	/**
	 * Creates tutorial server tables
	 * 
	 * @throws DataServerException
	 */
	public void init() throws DataServerException {
		super.init( SCHEMA, true );
	}
	
	/**
	 * Updates an existing server data store to the current version.
	 * 
	 * @throws DataServerException
	 */
	public void upgrade() throws DataServerException {
		super.upgrade( SCHEMA, true );
	}
	
	/**
	 * Loads default tutorial server data
	 * 
	 * @throws DataServerException
	 */
	public void loadData() throws DataServerException {
		new AppDBInit().loadData( VIEWS_DATA );
	}
	
	/**
	 * Deletes the row from the table if it is already in the table
	 */
	@Override
	public void deleteBeforeInsert( TableDescriptor td, IRow row ) throws QueryException {
		if ( row.getValue( "ds_id" ) != null ) {
			row.delete();
		}
	}
	
	/**
	 * Returns <code>"ts_"</code>, the prefix of the tutorial server tables.
	 */
	@Override
	public String getPrefix() {
		return  "ts_";
	}
	


}
