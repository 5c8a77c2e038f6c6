package ds;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class initializes tables in the database from a schema definition
 * XML file. In addition, it inserts records in the ds_dictionary table
 * for each table that DBInit creates or upgrades.
 */
public abstract class DBInit implements IConstants {
  private Connection fConnection;
  private Document fDoc;
  private ArrayList<TableDescriptor> fTDList = new ArrayList<TableDescriptor>();
  private DBSQL fDBSQL = new DBSQL();

  //
  // Create all the system tables from the specified resource file
  //
  public void init(String schemaXml, boolean system) throws DataServerException {
    fDoc = readResourceFile(schemaXml);
    // The schema is parsed before connecting. With no connection, init returns quietly and nothing
    // is created.
    fConnection = DataServer.getConnection();

    // If we are not connected to the database then just exit
    if ( fConnection == null )
      return;

    try {
      // Reset list of table descriptors
      fTDList.clear();

      // Create all tables
      NodeList list = fDoc.getElementsByTagName("table");
      for ( int i = 0; i < list.getLength(); i++ ) {
        Node node = list.item(i);
        TableDescriptor td = new TableDescriptor(node, system);

        // Every table is dropped before it is created, so init discards existing rows; upgrade is
        // the path that keeps data.
        dropTable(td);

        if ( system ) {
          // This is the system database
          createTable(td);
        } else {
          // This is a user tenant database
          createUserTable(td);
        }

        fTDList.add(td);

        // Each descriptor is cached as soon as its table exists, so loadData can later find system
        // tables by name without re-reading the schema.
        DataServer.putSystemTableDescriptorInCache(td);
      }

      // Populate data dictionary with table and field descriptions
      populateDictionary();
    } catch (QueryException qe ) {
        DataServer.logError(qe, "unexpected error in DBInit");
        // Rethrown unchanged so the caller sees the QueryException type, not a wrapper.
        throw qe;
    } catch (SQLException e) {
        DataServer.logError(e, "unexpected error in DBInit");
        throw new DataServerException(e);
    } finally {
        // The connection is freed whether or not a statement failed.
        DataServer.freeConnection(fConnection);
    }
  }

  /**
   * Populate the data dictionary with descriptions for each table and column
   * in this database.
   */
  private void populateDictionary() throws QueryException {
    Dictionary dict = new Dictionary();
    Iterator<TableDescriptor> it = fTDList.iterator();
    while ( it.hasNext() )
      dict.put( it.next() );
  }

  /**
   * Read a resource XML file, parse and return the DOM structure
   */
  public static Document readResourceFile(String resourceXml) throws DataServerException {
    InputStream is = DataServer.openResource(resourceXml);
    try {
      return DOMUtil.parse(is);
    } finally {
      // A failure on close is ignored so it cannot replace the parse result or the parse
      // exception.
      try { is.close(); } catch ( IOException e ) { }
    }
  }

  /**
   * Create the specified table.
   */
  private void createTable(TableDescriptor td) throws SQLException {
    String sql = fDBSQL.createTable(td);
    Statement s = fConnection.createStatement();
    try {
        DataServer.log(sql);
      s.executeUpdate(sql);
    } finally {
      s.close();
    }
  }

  /**
   * Drop the specified table.
   */
  private void dropTable(TableDescriptor td) throws SQLException {
    String sql = fDBSQL.dropTable(td);
    Statement s = fConnection.createStatement();
    try {
        DataServer.log(sql);
        s.executeUpdate(sql);
    } finally {
      s.close();
    }
  }

  /**
   * Create the main database and, if configured, the explore database.
   */
  public void createDatabase() throws DataServerException {

      createDatabase(DataServer.getCatalog());

      String exploreCatalog = DataServer.getExploreCatalog();
      // The explore database is created only when its catalog name is non-empty.
      if ( !StringUtil.empty(exploreCatalog) ) {
          createDatabase(exploreCatalog);
      }
  }

  /**
   * Create the specified database.
   */
  public void createDatabase(String catalog) throws DataServerException {
    Connection connection = DataServer.getConnection();
    // Unlike init, a missing connection here is an error.
    if ( connection == null )
      throw new DataServerException("could not obtain an connection to the database");
    Statement s = null;
    try {
      s = connection.createStatement();
      String sql = fDBSQL.createDatabase(catalog);
      s.executeUpdate(sql);
    } catch (SQLException e) {
        DataServer.logError(e, "unexpected error in DBInit");
        throw new DataServerException(e);
    } finally {
      try { if ( s != null ) s.close(); }
      catch (SQLException e1) { }
        DataServer.freeConnection(connection);
    }
  }

  /**
   * Create a new table for the specified descriptor in its data source.
   * This is for a non-system table.
   */
  public static void createUserTable(TableDescriptor td) throws DataServerException {
    DBSQL dBSQL = new DBSQL();
    Connection connection = null;
    Statement s = null;
    try {
      try {
        String sql = dBSQL.createTable(td);
          connection = DataServer.getConnection(td.getDataSource());
        s = connection.createStatement();
          DataServer.log(sql);
        s.executeUpdate(sql);
      } finally {
        // A failing close is caught by the outer catch and wrapped like any other SQL error.
        if ( s != null ) s.close();
      }
    } catch (SQLException e) {
      throw new DataServerException(e);
    } finally {
        DataServer.freeConnection(connection);
    }
  }

  /**
   * Alter the table for the specified descriptor in its data source.
   * This is for a non-system table.
   */
  public static void alterUserTable(TableDescriptor td) throws DataServerException {
      // The current descriptor is read first. The ALTER statement is built from the difference
      // between it and td.
      TableDescriptor oldTd = DataServer.getTableDescriptor(td.getDataSource(), td.getName());
      DBSQL dBSQL = new DBSQL();
      Connection connection = null;
      Statement s = null;
      try {
          try {
              String sql = dBSQL.alterTable(td, oldTd);
              connection = DataServer.getConnection(td.getDataSource());
              s = connection.createStatement();
              DataServer.log(sql);
              s.executeUpdate(sql);
          } finally {
              if ( s != null ) s.close();
          }
      } catch (SQLException e) {
          throw new DataServerException(e);
      } finally {
          DataServer.freeConnection(connection);
      }
  }

  /**
   * Drop the table with the specified name.
   */
  public static void dropUserTable(TableDescriptor td) throws DataServerException {
    DBSQL dBSQL = new DBSQL();
    Connection connection = null;
    Statement s = null;
    try {
      try {
        String sql = dBSQL.dropTable(td);
        connection = DataServer.getConnection(td.getDataSource());
        s = connection.createStatement();
          DataServer.log(sql);
        s.executeUpdate(sql);
      } finally {
        if ( s != null ) s.close();
      }
    } catch (SQLException e) {
      throw new DataServerException(e);
    } finally {
      DataServer.freeConnection(connection);
    }
  }

  /**
   * Truncate the table with the specified name.
   */
  public static void truncateTable(TableDescriptor td) throws DataServerException {
    DBSQL dBSQL = new DBSQL();
    Connection connection = null;
    Statement s = null;
    try {
      try {
        String sql = dBSQL.truncateTable(td);
        connection = DataServer.getConnection(td.getDataSource());
        s = connection.createStatement();
          DataServer.log(sql);
        s.executeUpdate(sql);
      } finally {
        if ( s != null ) s.close();
      }
    } catch (SQLException e) {
      throw new DataServerException(e);
    } finally {
        DataServer.freeConnection(connection);
    }
  }

  /**
   * Copy every row of one table into another, creating the other table first if create is true.
   */
  public static void copyRows(TableDescriptor from, TableDescriptor to, boolean create) throws DataServerException {
    DBSQL dBSQL = new DBSQL();
    Connection connection = null;
    Statement s = null;
    try {
      try {
        String sql = dBSQL.copyRows(from, to, create);
        connection = DataServer.getConnection(to.getDataSource());
        s = connection.createStatement();
        DataServer.log(sql);
        s.executeUpdate(sql);
      } finally {
        if ( s != null ) s.close();
      }
    } catch (SQLException e) {
      throw new DataServerException(e);
    } finally {
      DataServer.freeConnection(connection);
    }
  }

  /**
   * Insert records into the database from an XML resource file
   */
  public void loadData(String dataResource) throws DataServerException {
    // Every <data> element is loaded in document order, at any depth.
    fDoc = readResourceFile(dataResource);
    NodeList list = fDoc.getElementsByTagName("data");
    for ( int i = 0; i < list.getLength(); i++ ) {
      Node node = list.item(i);
      loadData(node);
    }
  }

  /**
   * This must be overriden to return the table prefix used when
   * loading data (e.g. "ds_").
   */
  public abstract String getPrefix();

  /**
   * Load a set of records with the same parent id
   */
  public void loadData(Node node) throws DataServerException {
    NodeList records = node.getChildNodes();
    for ( int i = 0; i < records.getLength(); i++ ) {
      Node record = records.item(i);
      // Top-level records use the subclass prefix and have no parent table.
      loadRecord(record, getPrefix(), null, null);
    }
  }

  /**
   * For prefix "ds_" and element <user>, the table is "ds_user". A <role> child is tried first as
   * "ds_user_role", then as "ds_role", and gets column "user" set to the parent's unique id.
   */
  private void loadRecord(Node record, String prefix, String parentTableName, String parentId) throws DataServerException {
    // Text, whitespace and comment nodes between elements are skipped.
    if ( record.getNodeType() != Node.ELEMENT_NODE )
      return;
    String tableName = record.getNodeName();
    TableDescriptor td = getTableDescriptor(prefix + tableName);
    Row row = new Row(td);
    row.fromDOM(record);
    if ( parentTableName != null )
      row.setValue(parentTableName, parentId);
    // Only top-level records are offered to deleteBeforeInsert. Nested rows are inserted without
    // it.
    if ( parentTableName == null )
      deleteBeforeInsert(td, row);
      // A table with a label field gets a label built from name when the record gives none.
      if ( td.getField("label") != null ) {
          if ( !row.hasField("label") || row.getValue("label") == null ) {
              if ( row.hasField("name") )
                  row.setValue("label", StringUtil.labelFromName(row.getValue("name")));
          }
      }
    // The row is inserted before its children, because they need its unique id as their parent
    // value.
    row.insertWithDsId();

    NodeList children = record.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ ) {
      Node child = children.item(i);
      String nestedName = prefix + tableName + "_" + child.getNodeName();
      String plainName = prefix + child.getNodeName();
      // Children that match no system table are ignored here.
      if ( DataServer.systemTableExists(nestedName) ) {
        // The nested prefix grows with each level, so a grandchild of ds_user_role is looked up as
        // ds_user_role_<name>.
        loadRecord(child, prefix + tableName + "_", tableName, row.getUniqueId());
      } else if ( DataServer.systemTableExists(plainName) ) {
        loadRecord(child, prefix, tableName, row.getUniqueId());
      }
    }
  }

  /**
   * Throws instead of returning null, so loadRecord never works with a missing descriptor.
   */
  private TableDescriptor getTableDescriptor(String tableName) throws DataServerException {
    TableDescriptor td = DataServer.getSystemTableDescriptor(tableName);
    if ( td == null )
      throw new DataServerException("Table " + tableName + " not found in dictionary");
    return td;
  }

  public abstract void deleteBeforeInsert(TableDescriptor td, IRow row) throws QueryException;


  public void storeServerId(String serverId) throws QueryException {
    Query insert = new Query("ds_server_info");
    insert.setValue("server_id", serverId);
    insert.insert();
  }

  public void createSystemUser() throws DataServerException {
    // Create system tenant
    Query tenant = new Query("ds_tenant");
    tenant.setValue("name",  "system");
    // The same tenant ds_id is written to the tenant, the user and all three role rows. All of
    // these literals must stay identical to keep them linked.
    tenant.setValue("ds_id", "505085b4920e4e9baffcc1260db09f65");
    tenant.insert();

    // Create system user
    Query insert = new Query("ds_user");
    insert.setValue("user_id", "system");
    insert.setValue("first_name", "System");
    insert.setValue("last_name", "");
    insert.setValue("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
    insert.insert();

    UserAuthenticator ua = new UserAuthenticator();
    ua.resetUserPassword("system", "<SYSTEM_PASSWORD>");

    // Insert ds_user_has_role for 'system_admin'
    Query roleInsert = new Query("ds_user_has_role");
    roleInsert.setValue("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
    // One Query is reused for all three role rows. Each row sets tenant, user and role again
    // before its insert, so the rows differ only by role.
    roleInsert.setValue("user", insert.getUniqueId());
    roleInsert.setValue("role", "system_admin");
    roleInsert.insert();
    // Insert ds_user_has_role for 'system_impersonate_anyone'
    roleInsert.setValue("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
    roleInsert.setValue("user", insert.getUniqueId());
    roleInsert.setValue("role", "system_impersonate_anyone");
    roleInsert.insert();
    // Insert ds_user_has_role for 'system_add_system_user'
    roleInsert.setValue("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
    roleInsert.setValue("user", insert.getUniqueId());
    roleInsert.setValue("role", "system_add_system_user");
    roleInsert.insert();
  }

    public void updateDBVersion() throws DataServerException {

        Version version = new Version();
        Query query = new Query("ds_version");

        try {
            query.query();

            // ds_version is meant to hold one row. The first row is updated if present; otherwise
            // a row is inserted.
            boolean rowExists = query.next();

            query.setValue("build", version.getBuild());
            query.setValue("database_build", version.getDatabaseBuild());

            if (rowExists) {
                query.update();
            } else {
                query.insert();
            }

        } finally {
            // The query is closed on every path, including a failed update or insert.
            query.close();
        }
    }

  //
  // Upgrade all the system tables from the specified resource file
  //
  public void upgrade(String schemaXml, boolean system) throws DataServerException {

    fDoc = readResourceFile(schemaXml);
    fConnection = DataServer.getConnection();

    // If we are not connected to the database then just exit
    if ( fConnection == null )
      return;

    try {
      // Reset list of table descriptors
      fTDList.clear();

      // Create or alter all tables
      NodeList list = fDoc.getElementsByTagName("table");
      for ( int i = 0; i < list.getLength(); i++ ) {
        boolean demoTable = false;
        Node node = list.item(i);
        TableDescriptor td = new TableDescriptor(node, system);
        String tableName = td.getName();
        TableDescriptor oldTd = DataServer.getSystemTableDescriptorFromCache(tableName);

        // A demo_ table missing from the system cache is looked up under the ds_demo data source.
        // If it is found there, it is altered rather than created.
        if ( oldTd == null && tableName.startsWith("demo_") ) {
          oldTd = DataServer.getTableDescriptorByDataSourceName(tableName, "ds_demo");
          demoTable = true;
        }

        if ( oldTd == null ) {
          // Create it if it does not exist
          createTableIfNotExists(td, system);
        } else {
          // add any new columns that have been added
          alterTable(td, oldTd);
          // Defaults are applied after alterTable, because the new columns must exist before they
          // can be filled.
          applyDefaultValues(td, oldTd);
        }

        // Descriptors are collected here and written to the dictionary only after the whole loop,
        // so a failure part way adds no dictionary rows.
        fTDList.add(td);

        // Demo tables are never added to the system cache. Their old ds_demo descriptor is dropped
        // from the cache instead.
        if ( demoTable ) {
          // The old demo table belongs to the ds_demo data source,
          // so remove it from the cache
          DataServer.removeTableDescriptorFromCache(oldTd);
        } else {
            // Add the new table to the system table cache
            DataServer.putSystemTableDescriptorInCache(td);
        }
      }

      // Add any new records to ds_dictionary
      populateDictionary();

    } catch (QueryException qe ) {
        DataServer.logError(qe, "unexpected error in DBInit");
        throw qe;
    } catch (SQLException e) {
        DataServer.logError(e, "unexpected error in DBInit");
        throw new DataServerException(e);
    } finally {
        DataServer.freeConnection(fConnection);
    }
  }

  /**
   * Create the specified table only if does not already exist.
   */
  private void createTableIfNotExists(TableDescriptor td, boolean system) throws SQLException {
    // System and user tables use different create-if-not-exists SQL.
    String sql = system ? fDBSQL.createTableIfNotExists(td) : fDBSQL.createUserTableIfNotExists(td);
    Statement s = fConnection.createStatement();
    try {
        DataServer.log(sql);
      s.executeUpdate(sql);
    } finally {
      s.close();
    }
  }

  /**
   * Add any new columns and alter any columns that are different
   * for the specified table, compared to the existing table definition.
   */
  private void alterTable(TableDescriptor td, TableDescriptor oldTd) throws SQLException {
    String sql = fDBSQL.alterTable(td, oldTd);
    Statement s = fConnection.createStatement();
    try {
        DataServer.log(sql);
      s.executeUpdate(sql);
    } finally {
      s.close();
    }
  }

  /**
   * Set the default values for any table columns that are new
   * compared to the existing table definition.
   */
  private void applyDefaultValues(TableDescriptor td, TableDescriptor oldTd) throws SQLException {
    FieldDescriptorArray fields = td.getFieldList();
    for ( int i = 0; i < fields.size(); i++ ) {

      FieldDescriptor field = fields.get(i);
      // Only fields with a default that are absent from the old descriptor and not named ds_...
      // are touched. Existing columns keep their values.
      if ( !field.getName().startsWith("ds_") && field.getDefault() != null && oldTd.getField(field.getName()) == null ) {

        String sql = fDBSQL.applyDefault(td, field);
        PreparedStatement s = fConnection.prepareStatement(sql);
        try {
            DataServer.log(sql);
            // The default is bound as a string to the single parameter of the generated SQL.
            s.setString(1, field.getDefault());
            s.executeUpdate();
        } finally {
          s.close();
        }
      }
    }
  }
}
