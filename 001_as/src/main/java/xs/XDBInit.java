package xs;

import as.AppDBInit;
import as.IAppConstants;

import ds.DBInit;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.TableDescriptor;

/**
 * This class creates and updates the server tables, and loads sample data.
 * 
 *
 */
public class XDBInit extends DBInit implements IConstants, IAppConstants, IXSConstants {
	private static final String SCHEMA				= "/xs/resources/schema.xml"; 
	private static final String VIEWS_DATA			= "/xs/resources/view_data.xml";

	/**
	 * Creates analytical server tables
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
	 * Loads default analytical server data
	 * 
	 * @throws DataServerException
	 */
	public void loadData() throws DataServerException {
		AppDBInit appDBInit = new AppDBInit();
		appDBInit.loadData( VIEWS_DATA );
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
	 * Returns <code>"xs_"</code>, the prefix of the analytical server tables.
	 */
	@Override
	public String getPrefix() {
		return  "xs_";
	}

}
