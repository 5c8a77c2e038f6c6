/*
 * Creates, upgrades and loads the registration tables from the `rs` schema and data resources.
 * Only tables with the `rs_` prefix are handled here.
 */
package rs;

import ds.DBInit;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.TableDescriptor;

/**
 * Initializes (and upgrades) the registration tables and data.
 * 
 */
public class RegDBInit extends DBInit implements IConstants {
	private static final String SCHEMA = "/rs/resources/schema.xml";
	private static final String DATA = "/rs/resources/data.xml";

	public void init() throws DataServerException {
		super.init(SCHEMA, true);
	}

	public void upgrade() throws DataServerException {
		super.upgrade(SCHEMA, true);
	}

	public void loadData() throws DataServerException {
		loadData(DATA);
	}

	@Override
	public void deleteBeforeInsert(TableDescriptor td, IRow row)
			throws QueryException {
		// Before a data row is loaded, a row with an id deletes its existing copy, so reloading
		// replaces rows instead of duplicating them.
		if (row.getValue("ds_id") != null) {
			row.delete();
		}
	}

	@Override
	public String getPrefix() {
		return "rs_";
	}

}
