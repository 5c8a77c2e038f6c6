/*
 * Imports table definitions through the base Import and can rewrite ds_table and ds_field rows
 * just before insertion. Both flags are read while importData runs, so they must be set before it.
 * With create-table on, each imported table is moved into the explore data source, and once all
 * records are in, its physical user table is built.
 */
package as;

import ds.DBInit;
import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.IRowArray;
import ds.Row;
import ds.TableDescriptor;
import ds.TableUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TableImport extends Import implements IConstants, IAppConstants {

    private boolean fMakeTableNameUniqueInDatabase;
    private boolean fCreateTable;
    private TableDescriptor fTable;

    public TableImport(Document doc) {
        super(doc);
    }
    
    @Override
    public void importData() throws DataServerException {
        // The base import inserts records first, so each ds_table row read back already carries
        // any renamed name and moved data source. If several tables are created, getTable returns
        // the last; it stays null when create-table is off.
        super.importData();
        if (isCreateTable()) {
            IRowArray objectsCreated = getObjectsCreated();
            for (IRow obj: objectsCreated) {
                if (obj.getTableDescriptor().getName().equals("ds_table")) {
                    String dataSourceId = obj.getValue("data_source");
                    String tableName = obj.getValue("name");
                    TableDescriptor td = new TableDescriptor(dataSourceId, tableName);
                    DBInit.createUserTable(td);
                    fTable = DataServer.getTableDescriptor(dataSourceId, tableName);
                }
            }
        }
    }

    @Override
    protected void beforeInsert(Node record, Row row, String tableName, String sourceDsId) throws DataServerException {
        // Fields named as_date are always stored with has_key true.
        if (tableName.equals("ds_field") && row.getValue("name").equals("as_date")) {
            row.setValue("has_key", "true");
        }
        if (tableName.equals("ds_table")) {
            if (isCreateTable()) {
                String dataSourceId = new ExploreDataSource().getExploreDataSourceId(true);
                row.setValue("data_source", dataSourceId);
            }
            if (isMakeTableNameUniqueInDatabase()) {
                String name = row.getValue("name");
                name = TableUtil.uniqueTableName(name);
                row.setValue("name", name);
                row.setValue("label", TableUtil.stripOldSuffix(name));
            }
        }
    }

    public void setMakeTableNameUniqueInDatabase(boolean makeUnique) {
        fMakeTableNameUniqueInDatabase = makeUnique;
    }

    public boolean isMakeTableNameUniqueInDatabase() {
        return fMakeTableNameUniqueInDatabase;
    }

    public TableDescriptor getTable() {
        return fTable;
    }

    public void setCreateTable(boolean createTable) {
        fCreateTable = createTable;
    }

    public boolean isCreateTable() {
        return fCreateTable;
    }
    
    
}
