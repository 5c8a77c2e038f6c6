/*
 * Binds DBInit to the system schema and data resources with the "ds_" prefix; init creates the
 * databases and system tables, then stores the server id and system user.
 */
package ds;

public class DataServerDBInit extends DBInit {
    private static final String SCHEMA = "/ds/resources/schema.xml";
    private static final String DATA = "/ds/resources/data.xml";

    public void init(String serverId) throws DataServerException {
        createDatabase();
        super.init(SCHEMA, true);
        storeServerId(serverId);
        createSystemUser();
    }

    public void upgrade() throws DataServerException {
        super.upgrade(SCHEMA, true);
    }

    public void loadData() throws DataServerException {
        loadData(DATA);
    }

    /**
     * Only rows that carry a ds_id are deleted, before loadRecord inserts them again.
     */
    public void deleteBeforeInsert(TableDescriptor td, IRow row) throws QueryException {
        if ( row.getValue("ds_id") != null )
            row.delete();
    }

    public String getPrefix() {
        return "ds_";
    }
}
