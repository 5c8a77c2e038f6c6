/*
 * Keeps the dictionary's system records in step with the tables of a data source: one ds_table row
 * per table, ds_field rows for its columns and ds_choice rows for choice values. A bulk load goes
 * createExternalTables → createExternalTable or createStubExternalTable →
 * addFieldsToExternalTable, which writes the table record, caches the descriptor, has
 * ExternalTable fill in the fields and then writes the field and choice records. Two flags set
 * beforehand steer every write: fSkipCheckForExisting swaps delete-then-insert for plain inserts,
 * and fCreateStubOnly writes stub table records without fields. Default views gathered while
 * fields load are applied later by createDefaultViews or createDefaultView. Other entry points
 * rewrite reference fields or delete tables, evicting cached descriptors after each change.
 */
package ds;

import as.ApplicationServer;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * This class updates the dictionary with table descriptors. Since this updating
 * is an insert that overwrites what is already in the dictionary, an alternate
 * behavior may be specified.
 */
public class Dictionary implements IConstants
{
    /**
     * Values for tableOptions, compared with == in createExternalTable and
     * createStubExternalTable; any other number passes both checks and acts like ANY_TABLE.
     */
    public final static int ANY_TABLE = 0;
    public final static int NEW_TABLES_ONLY = 1;
    public final static int EXISTING_TABLES_ONLY = 2;

    /**
     * Set when the listing holds a row named exactly "ds_table", even with emptyDataSource true;
     * nothing in this class sets it back to false.
     */
    private boolean fDataSourceContainsDsTable;
    /**
     * Filled by addFieldsToExternalTable whenever ExternalTable yields a view, keyed by table
     * name, so a later load of the same name replaces the entry; the map is only read, never
     * cleared.
     */
    HashMap <String, StringArray> fDefaultViews = new HashMap();

    /**
     * When true, no existing records are looked up or deleted: createTableRecord inserts directly,
     * createExternalTable treats every table as new, and addFieldsToExternalTable bulk-inserts
     * fields through createFieldRecords.
     */
    private boolean fSkipCheckForExisting;
    /**
     * When true, createExternalTables goes through createStubExternalTable, which writes at most a
     * stub table record and no field records.
     */
    private boolean fCreateStubOnly;

    /**
     * Create the internal system records for a table. Unless the check for
     * existing records is skipped, the current records are deleted first, so
     * they will be overwritten.
     * 
     * @param td
     *            TableDescriptor with in memory records to insert into
     *            dictionary
     * @throws QueryException
     */
    public void put (TableDescriptor td) throws QueryException
    {
        // The table record is written first because each field row stores its field's table id;
        // with the skip flag off, old field rows of the same name are deleted and their id reused.
        createTableRecord (td);
        FieldDescriptorArray fields = td.getFieldList();
        for (FieldDescriptor f : fields) {
            createFieldRecord (f, !fSkipCheckForExisting);
        }
    }

    /**
     *  Add all available tables from the passed data source to the dictionary.
     *  
     * @param dsd With the information about the data source
     * @throws DataServerException
     */
    public void createExternalTables (DataSourceDescriptor dsd) throws DataServerException
    {
        // Same as passing ANY_TABLE and emptyDataSource false.
        createExternalTables (dsd, ANY_TABLE, false);
    }

    /**
     *  Add all available tables from the passed data source to the dictionary.
     *  
     * @param dsd With the information about the data source
     * @param tableOptions One of NEW_TABLES_ONLY to add only discoverable
     *        tables that are not already in the dictionary; EXISTING_TABLES_ONLY
     *        to update only tables that already exist in the dictionary; or ANY_TABLE
     *        to add any discoverable tables not already in the dictionary and
     *        update any tables already in the dictionary.
     * @param emptyDataSource If true, do not add any tables.
     * 
     * @throws DataServerException
     */
    public void createExternalTables (DataSourceDescriptor dsd, int tableOptions, boolean emptyDataSource)
        throws DataServerException
    {
        IDataAccess da = getDataAccess (dsd);
        try {
            da.connect();
            RowSet rows = da.getTables();
            // Case-insensitive duplicates are removed first, keeping the first spelling, so the
            // same table is never created twice in one pass.
            deleteDuplicateTableNames (rows);
            for (int i = 0; i < rows.size(); i++) {
                String name = rows.getRow (i).getValue ("name");
                // Checked before the skip below, because "ds_table" carries a reserved prefix and
                // would otherwise never reach this test, and so the flag is still set when
                // emptyDataSource is true.
                if (name.equals ("ds_table")) {
                    fDataSourceContainsDsTable = true;
                }
                // With emptyDataSource true the loop only scans for ds_table and adds nothing.
                if (emptyDataSource || isSystemTableName (name)) {
                    continue;
                }
                String label = rows.getRow (i).getValue ("label");
                String absoluteBase = rows.getRow (i).getValue ("absolute_base");
                // A DataServerException from one table is logged as a warning and the loop moves
                // on to the next; the connection is closed in the finally block either way.
                try {
                    if (fCreateStubOnly) {
                        createStubExternalTable (dsd, name, label, absoluteBase, tableOptions);
                    } else {
                        createExternalTable (dsd, name, label, absoluteBase, tableOptions, false);
                    }
                } catch (DataServerException e) {
                    DataServer.logWarning (e, "Warning: Can't get fields for external table \"" + name + "\"", null);
                }
            }
        } finally {
            da.close();
        }
    }

    /**
     * Add a table from the passed data source to the dictionary.
     *  
     * @param dsd With the information about the data source
     * @param tableName The name of the table to add
     * @return true if the table was found in the data source and added
     * 
     * @throws DataServerException
     */
    public boolean addTable (DataSourceDescriptor dsd, String tableName) throws DataServerException
    {
        // The first non-system row whose name matches ignoring case is used, and the data source's
        // spelling is stored: asking for "Orders" when the source lists "orders" creates "orders".
        IDataAccess da = getDataAccess (dsd);
        try {
            da.connect();
            RowSet rows = da.getTables();
            for (int i = 0; i < rows.size(); i++) {
                String name = rows.getRow (i).getValue ("name");
                if (name.equalsIgnoreCase (tableName) && !isSystemTableName (name)) {
                    String label = rows.getRow (i).getValue ("label");
                    String absoluteBase = rows.getRow (i).getValue ("absolute_base");
                    try {
                        createExternalTable (dsd, name, label, absoluteBase, ANY_TABLE, false);
                        return true;
                    } catch (DataServerException e) {
                        // Any failure to build the table is reported with the label rather than
                        // the cause.
                        throw new QueryException (MessageFormat.format ("Could not add table \"{0}\". No fields are available for this table", label), null);
                    }
                }
            }
            // Reached when no non-reserved row matches the requested name.
            return false;
        } finally {
            da.close();
        }
    }
    
    /**
     *  Add a table to the dictionary without checking the data source.
     *  
     * @param dsd With information about the data source
     * @param tableName The name of the table to add
     * 
     * @throws DataServerException
     */
    public void addTableDirect (DataSourceDescriptor dsd, String tableName) throws DataServerException
    {
        // Both name checks run before any record is written; the data source is never queried, so
        // the table must exist under exactly this name.
        if (isSystemTableName (tableName)) {
            throw new DataServerException ("Can't add table \"" + tableName + "\". This name is reserved by Explore Analytics", null);
        }
        if (tableName.contains (".")) {
            throw new DataServerException ("Can't add table \"" + tableName + "\". A dot in the table name is not allowed", null);
        }
        // Label is derived from the name, and the absolute base is left null.
        String label = StringUtil.labelFromName (tableName);
        try {
            createExternalTable (dsd, tableName, label, null, ANY_TABLE, false);
        } catch (DataServerException e) {
            throw new QueryException (MessageFormat.format ("Could not add table \"{0}\". No fields are available for this table", label), null);
        }
    }

    /*
     * Tables are processed in order, so we simply delete duplicates (ignoring
     * case) as we come to them.
     */
    public static void deleteDuplicateTableNames (RowSet rows) throws QueryException
    {
        StringSet names = new StringSet();
        for (int index = 0; index < rows.size(); index++) {
            String lcaseName = rows.getRow (index).getValue ("name").toLowerCase();
            if (names.contains (lcaseName)) {
                // Stepping index back makes the next pass look at the row that shifted into this
                // slot; rows.size() is read again each pass. Example: "A","a","b" drops "a" at
                // index 1, then index 1 holds "b".
                rows.remove (index);
                index--;
            } else {
                names.add (lcaseName);
            }
        }
    }

    /**
     * fieldsOnly true with null label and base: an existing table keeps its ds_table row and only
     * its fields are refreshed; a table not yet in the dictionary is created without a label or
     * base.
     */
    public void refreshTable (DataSourceDescriptor dsd, String tableName) throws DataServerException
    {
        createExternalTable (dsd, tableName, null, null, ANY_TABLE, true);
    }

    /**
     * Choice rows are matched by the field's current id, so that id must already be set; with
     * deleteExisting false, new rows are added beside any existing ones.
     */
    public void createChoiceList (FieldDescriptor field, boolean deleteExisting) throws QueryException
    {
        if (deleteExisting) {
            deleteExistingChoiceRecords (field);
        }
        ChoiceList choices = field.getChoiceList();
        for (ChoiceDescriptor c : choices) {
            createChoiceRecord (c);
        }
    }

    /**
     * A table that cannot be loaded throws and stops the loop, leaving later views unapplied.
     */
    public void createDefaultViews (String dataSourceId) throws DataServerException
    {
        for (String tableName : fDefaultViews.keySet()) {
            StringArray defaultView = fDefaultViews.get (tableName);
            TableDescriptor td = DataServer.getTableDescriptor (dataSourceId, tableName);
            ApplicationServer.processDefaultView (td, defaultView);
        }
    }

    public void createDefaultView (TableDescriptor td) throws DataServerException
    {
        // Only the view gathered for this table's name is applied; none means nothing happens.
        StringArray defaultView = fDefaultViews.get (td.getName());
        if (defaultView != null) {
            ApplicationServer.processDefaultView (td, defaultView);
        }
    }

    public boolean dataSourceContainsDsTable()
    {
        return fDataSourceContainsDsTable;
    }

    public void discoverReferenceFields (DataSourceDescriptor dsd) throws DataServerException
    {
        discoverReferenceFields (dsd, null);
    }
    
    /*
     * Discovers which foreign key columns must be reference fields and updates
     * their field definitions in the dictionary accordingly.
     * 
     * For this to work, the referenced table must be in the dictionary.
     * Otherwise, no reference field will be created. 
     */
    public boolean discoverReferenceFields (DataSourceDescriptor dsd, String tableName) throws DataServerException
    {
        // Each foreign key row found in the data source may turn its column into a reference
        // field, in memory and in its ds_field row.
        boolean anyReferencesDiscovered = false;
        IDataAccess da = getDataAccess (dsd);
        try {
            da.connect();
            RowSet rows = da.getForeignKeys();
            for (int i = 0; i < rows.size(); i++) {
                IRow row = rows.getRow (i);
                String foreignKeyTable = row.getValue ("fk_table");
                String foreignKeyColumn = row.getValue ("fk_column");
                String referencedTable = row.getValue ("ref_table");
                String referencedColumn = row.getValue ("ref_column");
                TableDescriptor source;
                try {
                    // && binds tighter than ||, so isStubTable is evaluated only when tableName is
                    // null; with a table name, rows are kept only when fk_table equals it exactly,
                    // case included.
                    if ((tableName != null && !tableName.equals (foreignKeyTable)) || tableName == null && isStubTable (dsd, foreignKeyTable)) {
                        continue;
                    }
                    source = DataServer.getTableDescriptor (dsd.getId(), foreignKeyTable); 
                } catch (DataServerException e) {
                    DataServer.logError (e, "Warning: Foreign key table " + foreignKeyTable + " not in dictionary");
                    continue;
                }
                try {
                    // Only checks that the referenced table loads; if it doesn't, the column stays
                    // unchanged.
                    DataServer.getTableDescriptor (dsd.getId(), referencedTable);
                } catch (DataServerException e) {
                    DataServer.logWarning (e, "Table " + referencedTable + " not in dictionary", null);
                    continue;
                }
                FieldDescriptor field = source.getField (foreignKeyColumn);
                // A column known to the data source but missing from the descriptor aborts the
                // whole discovery; the finally blocks still close both connections.
                if (field == null) {
                    throw new QueryException ("Field " + foreignKeyColumn + " missing in table " + foreignKeyTable);
                }
                // The descriptor, possibly the cached one, is changed first, and then the same
                // four values are copied into the ds_field row found by the field's id.
                field.setType ("reference");
                field.setSize (32);
                field.setTarget (referencedTable);
                field.setTargetField (referencedColumn);

                Query query = new Query ("ds_field");
                try {
                    query.addCondition ("ds_id", field.getId());
                    query.query();
                    if (!query.next()) {
                        throw new QueryException ("Field " + foreignKeyColumn + "missing in database");
                    }
                    query.setValue ("type", field.getType());
                    query.setIntValue ("size", field.getSize());
                    query.setValue ("target", field.getTarget());
                    query.setValue ("target_field", field.getTargetField());
                    query.update();
                    anyReferencesDiscovered = true;
                } finally {
                    query.close();
                }
            }
            return anyReferencesDiscovered;
        } finally {
            da.close();
        }
    }
    
    /*
     * Check that all reference field targets actually exist. If any do not, change their
     * type to varchar and remove target and target field, or for ServiceNow "ref_" fields,
     * delete the field. This happens, for instance, whenever a table referred to by a field
     * is not in the dictionary.
     */
    public boolean removeBadReferenceFields (DataSourceDescriptor dsd, String tableName) throws DataServerException
    {
        // Scans reference fields of the data source, or of one table when tableName is given, and
        // repairs each whose target table or field cannot be found.
        boolean anyReferencesRemoved = false;
        Query referenceFields = new Query ("ds_field");
        try {
            referenceFields.addCondition ("table.data_source", dsd.getId());
            if (tableName != null) {
                referenceFields.addCondition ("table.name", tableName);
            }
            referenceFields.addCondition ("type", "reference");
            referenceFields.query();
            while (referenceFields.next()) {
                String targetTableName = referenceFields.getValue ("target");
                String targetFieldName = referenceFields.getValue ("target_field");
                if (!validateTarget (dsd, targetTableName, targetFieldName)) {
                    // tableName is reused to hold the owning table for cache eviction; the query
                    // conditions were already added, so overwriting it does not change the rows
                    // scanned.
                    tableName = referenceFields.getValue ("table.name");
                    // ServiceNow fields named ref_ are deleted outright; all others become plain
                    // varchar with no target.
                    if (dsd.isServiceNow() && referenceFields.getValue ("name").startsWith ("ref_")) {
                        referenceFields.delete();
                    } else {
                        referenceFields.setValue ("type", "varchar");
                        referenceFields.setValue ("target", null);
                        referenceFields.setValue ("target_field", null);
                        referenceFields.update();
                    }
                    // Evicting the owning table makes its next lookup rebuild from the changed
                    // records.
                    DataServer.removeTableDescriptorFromCache (dsd.getId(), tableName);
                    anyReferencesRemoved = true;
                }
            }
            return anyReferencesRemoved;
        } finally {
            referenceFields.close();
        }
    }

    private boolean validateTarget (DataSourceDescriptor dsd, String targetTableName, String targetFieldName) throws QueryException
    {
        // For ServiceNow sys_id targets: no ds_table row means invalid, a stub row means valid
        // without checking fields, and a non-stub row falls through to the descriptor check below.
        if (dsd.isServiceNow() && targetFieldName.equals ("sys_id")) { // Assume sys_id should always be valid for a stub table
            Query query = new Query ("ds_table");
            try {
                query.addCondition ("data_source", dsd.getId());
                query.addCondition ("name", targetTableName);
                query.query();
                if (!query.next()) {
                    return false;
                }
                if (query.getBooleanValue ("stub")) {
                    return true;
                }
            } finally {
                query.close();
            }
        }
        TableDescriptor target = getTableDescriptor (dsd.getId(), targetTableName);
        // Otherwise the target descriptor must load and contain the named field.
        return target != null && target.getField (targetFieldName) != null;
    }
    
    /*
     *  Add an external table to the dictionary.
     *
     * @param dsd With the information about the data source
     * @param tableName
     * @param label
     * @param absoluteBase
     * @param tableOptions One of NEW_TABLES_ONLY to add the table only if it is
     *        not already in the dictionary; EXISTING_TABLES_ONLY to update the
     *        table only if it already exists in the dictionary; or ANY_TABLE
     *        to add the table if it is not in the dictionary and update it otherwise.
     * @param fieldsOnly If true, only update fields.
     * @throws DataServerException
     * @throws QueryException
     */
    private TableDescriptor createExternalTable (DataSourceDescriptor dsd, String tableName, String label, String absoluteBase, int tableOptions, boolean fieldsOnly)
        throws DataServerException
    {
        TableDescriptor td = null;
        // With the skip flag set, td stays null, so every table is treated as new and
        // EXISTING_TABLES_ONLY adds nothing.
        if (!fSkipCheckForExisting) {
            td = getTableDescriptor (dsd.getId(), tableName);
            if (td != null && tableOptions == NEW_TABLES_ONLY) {
                return td;
            }
        }
        if (td == null) {
            if (tableOptions == EXISTING_TABLES_ONLY) {
                return null;
            }
            td = new TableDescriptor();
            td.setName (tableName);
            // The label is stored only when non-empty and different from the name; label "orders"
            // for table "orders" leaves the label unset.
            if (!StringUtil.empty (label) && !label.equals (tableName)) {
                td.setLabel (label);
            }
            td.setDataSource (dsd.getId());
            td.setAbsoluteBase (absoluteBase);
            td.setDataSourceDescriptor (dsd);
            // Unless skipping, createTableRecord first deletes any ds_table row with this name and
            // data source and reuses its id.
            createTableRecord (td);
            // Cached before fields are added; addFieldsToExternalTable evicts it again if field
            // discovery fails.
            DataServer.putTableDescriptorInCache (dsd.getId(), td);
        } else if (!fieldsOnly) {
            if (!StringUtil.empty (label) && !label.equals (tableName)) {
                td.setLabel (label);
            }
            td.setAbsoluteBase (absoluteBase);
            IRow row = Query.querySingleRow ("ds_table", td.getId());
            row.setValue ("label", td.getLabel());
            row.setValue ("absolute_base", td.getAbsoluteBase());
            row.update();
            DataServer.putTableDescriptorInCache (dsd.getId(), td);
        }
        // Runs for new and existing tables alike, including fieldsOnly refreshes.
        addFieldsToExternalTable (td);
        return td;
    }

    /*
     * Create a table as a stub.
     */
    private void createStubExternalTable (DataSourceDescriptor dsd, String tableName, String label, String absoluteBase, int tableOptions)
        throws DataServerException
    {
        // Existing record: NEW_TABLES_ONLY does nothing, a stub row only gets label and base
        // updated, and a non-stub row is rebuilt in full through createExternalTable.
        TableDescriptor td = null;
        if (!fSkipCheckForExisting) {
            IRow tableRow = findExistingTableRecord (dsd.getId(), tableName);
            if (tableRow != null) {
                if (tableOptions == NEW_TABLES_ONLY) {
                    return;
                }
                if (StringUtil.checkTrue (tableRow.getValue ("stub"))) {
                    if (!StringUtil.empty (label) && !label.equals (tableName)) {
                        tableRow.setValue ("label", label);
                    }
                    tableRow.setValue ("absolute_base", absoluteBase);
                    tableRow.update();
                    return;
                }
                td = createExternalTable (dsd, tableName, label, absoluteBase, ANY_TABLE, false);
                return;  // Table existed as non-stub and has been re-created normally
            }
        }
        if (td == null) {
            // Without an existing record, or when skipping the check, a stub descriptor is built;
            // it is neither cached nor given fields.
            if (tableOptions == EXISTING_TABLES_ONLY) {
                return;
            }
            td = new TableDescriptor();
            td.setName (tableName);
            if (!StringUtil.empty (label) && !label.equals (tableName)) {
                td.setLabel (label);
            }
            td.setDataSource (dsd.getId());
            td.setDataSourceDescriptor (dsd);
            td.setStub ("true");
            td.setAbsoluteBase (absoluteBase);
            // getColumnCount also returns 0 when the data source can't be reached, so both cases
            // log a warning and write nothing.
            if (getColumnCount (dsd, td) == 0) {
                DataServer.logEvent ("warning", "Can't get fields for external table \"" + tableName + "\"", null);
            } else {
                createTableRecord (td);
            }
        }
    }

    /**
     * Throws when the table has no ds_table row, so callers must handle a missing table.
     */
    private boolean isStubTable (DataSourceDescriptor dsd, String tableName) throws DataServerException
    {
        IRow tableRow = findExistingTableRecord (dsd.getId(), tableName);
        if (tableRow == null) {
            throw new DataServerException ("The table \"" + tableName + "\" was not found in the database");
        }
        return StringUtil.checkTrue (tableRow.getValue ("stub"));
    }

    private int getColumnCount (DataSourceDescriptor dsd, TableDescriptor td) throws DataServerException
    {
        // Only errors from connect or getColumnCount map to 0; an error from
        // getNonSystemDataAccess is thrown.
        IDataAccess da = new DataAccess().getNonSystemDataAccess (dsd, td);
        try {
            da.connect();
            return da.getColumnCount();
        } catch (DataServerException e) {
            return 0;
        } finally {
            if (da != null) {
                da.close();
            }
        }
    }

    public void addFieldsToExternalTable (TableDescriptor td) throws DataServerException
    {
        String tableName = td.getName();
        try {
            ExternalTable et = new ExternalTable (tableName);
            et.addFieldsToTableDescriptor (td);
            StringArray defaultView = et.getDefaultView();
            if (defaultView != null) {
                fDefaultViews.put (tableName, defaultView);
            }
        }  catch (DataServerException e) {
            // When skipping, the table record just inserted by createExternalTable is removed, so
            // a failed table leaves no row; the descriptor is evicted and the error rethrown.
            if (fSkipCheckForExisting) {
                deleteExistingTableRecord (td);
            }
            DataServer.removeTableDescriptorFromCache (td);
            throw e;
        }
        if (fSkipCheckForExisting) {
            createFieldRecords (td);
        } else {
            // Per field, only the first matching case applies: no id means a fresh insert; "dirty"
            // means delete by table and name, then reinsert with choices; a choice field with
            // "choicelist_dirty" gets only its choices replaced.
            for (FieldDescriptor f : td.getFieldList()) {
                if (f.getId() == null) {
                    createFieldRecord (f, false);
                } else if (StringUtil.checkTrue (f.getAttachedMetaData ("dirty"))) {
                    createFieldRecord (f, true);
                    f.removeAttachedMetaData ("dirty");
                } else if (f.getType().equals ("choice") && StringUtil.checkTrue (f.getAttachedMetaData ("choicelist_dirty"))) {
                    createChoiceList (f, true);
                    f.removeAttachedMetaData ("choicelist_dirty");
                }
            }
        }
    }

    private TableDescriptor getTableDescriptor (String dataSourceId, String tableName)
    {
        try {
            return DataServer.getTableDescriptor (dataSourceId, tableName);
        } catch (DataServerException e) {
            return null;
        }
    }
    
    private void createChoiceRecord (ChoiceDescriptor c) throws QueryException
    {
        Query q = new Query ("ds_choice");
        setChoiceRecordValues (c, q);
        q.insert();
        // The choice takes the id of the row just inserted.
        c.setId (q.getUniqueId());
    }

    private void createFieldRecord (FieldDescriptor fd, boolean deleteExisting) throws QueryException
    {
        String id = null;
        if (deleteExisting) {
            // All rows with this table id and name are removed, and the id of the last one is
            // passed as ds_id for the new row.
            id = deleteExistingFieldRecord (fd);
        }
        Query q = new Query ("ds_field");
        setFieldRecordValues (fd, q, id);
        q.insert();
        fd.setId (q.getUniqueId());
        // Choices come after setId because each choice row stores its field's id.
        if (fd.getType().equals ("choice")) {
            createChoiceList (fd, deleteExisting);
        }
    }

    /**
     * Ids are generated here, before insertion, so choice rows can carry their field's id and both
     * sets go in as two batch inserts, fields first. Choice descriptors keep their old ids.
     */
    private void createFieldRecords (TableDescriptor td) throws DataServerException {
        TableDescriptor fieldTable = DataServer.getSystemTableDescriptor ("ds_field");
        RowSet rowset = new RowSet (fieldTable);
        TableDescriptor choiceTable = DataServer.getSystemTableDescriptor ("ds_choice");
        RowSet choiceRows = new RowSet (choiceTable);
        for (FieldDescriptor fd : td.getFieldList()) {
            Row row = new Row (fieldTable);
            row.setRowSet (rowset);
            String id = StringUtil.genUUID();
            Query.setSystemFields (row, true, false);
            Query.setDefaultValues (row);
            setFieldRecordValues (fd, row, id);
            fd.setId (id);
            rowset.add (row);
            if (fd.getType().equals ("choice")) {
                for (ChoiceDescriptor choice : fd.getChoiceList()) {
                    Row crow = new Row (choiceTable);
                    setChoiceRecordValues (choice, crow);
                    Query.setSystemFields (crow, false, false);
                    Query.setDefaultValues (crow);
                    choiceRows.add (crow);
                }
            }
        }
        Query.insert (rowset);
        if (choiceRows.size() > 0) {
            Query.insert (choiceRows);
        }
    }

    private void setChoiceRecordValues (ChoiceDescriptor c, IRow row) throws QueryException
    {
        row.setValue ("field", c.getField().getId());
        row.setValue ("name", c.getName());
        row.setValue ("label", c.getLabel());
        // Order is stored as a string here but as an int for field rows.
        row.setValue ("order", String.valueOf (c.getOrder()));
    }

    private void setFieldRecordValues (FieldDescriptor fd, IRow row, String id) throws QueryException
    {
        row.setValue ("table", fd.getTable().getId());
        row.setIntValue ("order", fd.getOrder());
        row.setValue ("name", fd.getName());
        row.setValue ("type", fd.getType());
        row.setIntValue ("size", fd.getSize());
        row.setIntValue ("scale", fd.getScale());
        row.setValue ("target", fd.getTarget());
        row.setValue ("target_field", fd.getTargetField());
        row.setValue ("label", fd.getLabel());
        row.setValue ("default", fd.getDefault());
        row.setValue ("use_as_label", fd.getUseAsLabel());
        row.setValue ("is_primary_key", fd.getIsPrimaryKey());
        row.setValue ("has_unique_key", fd.getHasUniqueKey());
        row.setValue ("has_key", fd.getHasKey());
        row.setValue ("drill_down", fd.getDrillDown());
        row.setValue ("drill_up", fd.getDrillUp());
        row.setValue ("hierarchy", fd.getHierarchy());
        // Left unset when null, so the row keeps its default.
        if (fd.getChoiceSortBy() != null) {
            row.setValue ("choice_sort_by", fd.getChoiceSortBy());
        }
        row.setValue ("expression", fd.getExpression());
        // A null id lets the insert assign one.
        if (id != null) {
            row.setValue ("ds_id", id);
        }
    }

    private void createTableRecord (TableDescriptor td) throws QueryException
    {
        String id = null;
        // Unless skipping, rows with this name and data source are removed and the last deleted id
        // is passed as ds_id.
        if (!fSkipCheckForExisting) {
            id = deleteExistingTableRecord (td);
        }
        Query insert = new Query ("ds_table");
        insert.setValue ("name", td.getName());
        insert.setValue ("label", td.getLabel());
        insert.setValue ("data_source", td.getDataSource());
        insert.setValue ("description", td.getDescription());
        insert.setValue ("read_roles", td.getReadRoles());
        insert.setValue ("write_roles", td.getWriteRoles());
        insert.setIntValue ("data_length", td.getDataLength());
        insert.setBooleanValue ("stub", td.isStub());
        insert.setValue ("absolute_base", td.getAbsoluteBase());
        insert.setValue ("owner", td.getOwner());
        if (id != null) {
            insert.setValue ("ds_id", id);
        }
        insert.insert();
        td.setId (insert.getUniqueId());
    }

    private String deleteExistingTableRecord (TableDescriptor td) throws QueryException
    {
        String id = null;
        Query table = new Query ("ds_table");
        try {
            table.addCondition ("name", td.getName());
            table.addCondition ("data_source", td.getDataSource());
            table.query();
            // Every match is deleted; the id returned is the last one, or null when none matched.
            while (table.next()) {
                id = table.getUniqueId();
                table.delete();
            }
        } finally {
            table.close();
        }
        return id;
    }

    private IRow findExistingTableRecord (String dataSourceId, String tableName) throws QueryException
    {
        Query table = new Query ("ds_table");
        try {
            table.addCondition ("name", tableName);
            table.addCondition ("data_source", dataSourceId);
            table.query();
            if (!table.next()) {
                return null;
            }
            // The row is read before close in the finally block.
            return table.getRow();
        } finally {
            table.close();
        }
    }

    private String deleteExistingFieldRecord (FieldDescriptor fd) throws QueryException
    {
        String id = null;
        Query field = new Query ("ds_field");
        try {
            field.addCondition ("table", fd.getTable().getId());
            field.addCondition ("name", fd.getName());
            field.query();
            while (field.next()) {
                id = field.getUniqueId();
                field.delete();
            }
        } finally {
            field.close();
        }
        return id;
    }

    private void deleteExistingFieldRecordById (String fieldDsId) throws QueryException
    {
        Query field = new Query ("ds_field");
        // The row to delete is named by its ds_id value; no query() call is made first.
        field.setValue ("ds_id", fieldDsId);
        field.delete();
    }

    private void deleteExistingChoiceRecords (FieldDescriptor fd) throws QueryException
    {
        Query choice = new Query ("ds_choice");
        try {
            choice.addCondition ("field", fd.getId());
            choice.query();
            while (choice.next()) {
                choice.delete();
            }
        } finally {
            choice.close();
        }
    }

    private void deleteExistingChoiceRecordsById (FieldDescriptor fd) throws QueryException
    {
        ChoiceList choices = fd.getChoiceList();
        Query query = new Query ("ds_choice");
        // One Query is reused, and each choice is deleted by its own id.
        for (ChoiceDescriptor choice : choices) {
            query.setValue ("ds_id", choice.getId());
            query.delete();
        }
    }

    public static IDataAccess getDataAccess (DataSourceDescriptor dsd) throws DataServerException
    {
        // A bare descriptor with only the data source set is enough to get data-source-level
        // access for listing tables and foreign keys.
        TableDescriptor skeleton = new TableDescriptor();
        skeleton.setDataSource (dsd.getId());
        skeleton.setDataSourceDescriptor (dsd);
        return new DataAccess().getDataAccess (skeleton);
    }

    /**
     * Delete the table. If it is a user table, it will also be dropped from the database.
     * References to the table are removed. If the user is not a system admin, a tenant
     * admin or the owner of the table, an exception will be thrown.
     * 
     * @param td
     * @throws DataServerException
     */
    public void deleteTable (TableDescriptor td) throws DataServerException
    {
        DataSourceDescriptor dsd;
        try {
            // A failure to resolve the data source is rethrown as a QueryException.
            dsd = td.getDataSourceDescriptor();
        } catch (DataServerException e) {
            throw new QueryException (e);
        }
        if (dsd.isDemo()) {
            throw new QueryException ("Demo table cannot be deleted");
        }
        // Tables of an Explore data source are also dropped from the database, and references to
        // them are always removed.
        deleteTable (td, dsd.isExplore(), true);
    }

    public void deleteExternalTable (TableDescriptor td, boolean removeReferences) throws DataServerException
    {
        // Never drops the physical table; references are removed only on request.
        deleteTable (td, false, removeReferences);
    }

    private void deleteTable (TableDescriptor td, boolean userTable, boolean removeReferences) throws DataServerException
    {
        // Rights are checked before anything changes; dictionary records go before the drop, and a
        // failure in the drop or eviction is wrapped after the records are already gone.
        checkRightToDeleteTable (td);
        if (removeReferences) {
            removeReferencesToTable (td.getDataSource(), td.getName());
        }
        deleteTableFromDictionary (td);
        try {
            if (userTable) {
                DBInit.dropUserTable (td);
            }
            DataServer.removeTableDescriptorFromCache (td);
        } catch (DataServerException e) {
            throw new QueryException (e);
        }
    }

    public void removeReferencesToTable (String dataSourceId, String tableName) throws DataServerException
    {
        StringSet tables = new StringSet();
        // A null data source id gives no descriptor, so the ServiceNow ref_ deletion below is
        // skipped.
        DataSourceDescriptor dsd = (dataSourceId == null ? null : new DataSourceDescriptor (dataSourceId));
        Query query = new Query ("ds_field");
        try {
            query.addField ("table.name");
            query.addCondition ("table.data_source", dataSourceId);
            query.addCondition ("target", tableName);
            query.query();
            // Each field targeting the table is deleted or made varchar, and the set records each
            // owning table once for eviction.
            while (query.next()) {
                if (dsd != null && dsd.isServiceNow() && query.getValue ("name").startsWith ("ref_")) {
                    query.delete();
                } else {
                    query.setValue ("type", "varchar");
                    query.setValue ("target", null);
                    query.setValue ("target_field", null);
                    query.update();
                }
                tables.add (query.getValue ("table.name"));
            }
            for (String table : tables) {
                TableDescriptor invalid = DataServer.getTableDescriptor (dataSourceId, table);
                DataServer.removeTableDescriptorFromCache (invalid);
            }
        } catch (DataServerException e) {
            throw new QueryException (e);
        } finally {
            query.close();
        }
    }

    private void checkRightToDeleteTable (TableDescriptor td) throws QueryException
    {
        try {
            // A null owner or null user id means the user is not the owner; system admins and
            // tenant admins pass regardless.
            boolean userIsOwner = td.getOwner() != null && DataServer.getUserDsId() != null && td.getOwner().equals (DataServer.getUserDsId());
            if (!DataServer.isSystemAdmin() && !DataServer.userHasRole ("tenant_admin") && !userIsOwner) {
                throw new QueryException ("You do not have the necessary role to perform this action");
            }
        } catch (DataServerException e) {
            throw new QueryException (e);
        }
    }

    private void deleteTableFromDictionary (TableDescriptor td) throws QueryException
    {
        deleteFieldsFromDictionary (td);
        deleteExistingTableRecord (td);
    }

    public void convertToStub (TableDescriptor td) throws DataServerException
    {
        // Field and choice records are removed, but the ds_table row is kept.
        deleteFieldsFromDictionary (td);
        td.markStub ("true");
        DataServer.removeTableDescriptorFromCache (td);
    }

    private void deleteFieldsFromDictionary (TableDescriptor td) throws QueryException
    {
        FieldDescriptorArray fields = td.getFieldList();
        // Records are found by the ids held in the descriptor, with a choice field's choices
        // deleted before the field row.
        for (FieldDescriptor field : fields) {
            if (field.getType().equals ("choice")) {
                deleteExistingChoiceRecordsById (field);
            }
            deleteExistingFieldRecordById (field.getId());
        }
    }

    public void setSkipCheckForExisting (boolean skipCheckForExisting)
    {
        // Must be set before the create or put calls it is meant to affect.
        fSkipCheckForExisting = skipCheckForExisting;
    }

    public boolean isSkipCheckForExisting()
    {
        return fSkipCheckForExisting;
    }

    public void setCreateStubOnly (boolean createStubOnly)
    {
        fCreateStubOnly = createStubOnly;
    }

    public boolean isCreateStubOnly()
    {
        return fCreateStubOnly;
    }

    /*
     * Names with the prefixes ds_, as_, rs_ and xs_ are reserved for system tables.
     */
    public static boolean isSystemTableName (String name)
    {
        // Prefixes are case-sensitive, so "DS_orders" is not reserved.
        return name.startsWith ("ds_") || name.startsWith ("as_") || name.startsWith ("rs_") || name.startsWith ("xs_");
    }
}
