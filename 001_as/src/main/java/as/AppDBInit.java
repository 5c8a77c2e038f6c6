/*
 * Builds and upgrades the application's database from bundled classpath resources. init and
 * upgrade apply the main schema, the map schema and then the demo schema, creating the demo data
 * source before the demo schema is applied. loadData then runs seeding steps chosen by the stored
 * build number: reference CSV tables, demo views, demo CSV tables, a role grant to users, and
 * clearing of hyperlinks on certain view fields. The constants are resource paths and the target
 * table names for the demo CSV files.
 */
package as;

import ds.DBInit;
import ds.DataServer;
import ds.DataServerException;
import ds.IRow;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;
import ds.TableDescriptor;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

public class AppDBInit extends DBInit implements IAppConstants {

  private static final String SCHEMA = "/as/resources/schema.xml";
  private static final String MAP_SCHEMA = "/as/resources/map_schema.xml";
  private static final String DEMO_SCHEMA = "/as/resources/demo_schema.xml";
  private static final String DATA = "/as/resources/data.xml";
  private static final String DEMO_VIEWS = "/as/resources/demo_views/";
  private static final String SERVICENOW_DEMO_VIEWS = "/as/resources/demo_views/servicenow/";
  private static final String ZIP_CSV = "/as/resources/zip.csv";
  private static final String COUNTY_CSV = "/as/resources/county.csv";
  private static final String STATE_CSV = "/as/resources/state.csv";
  private static final String COUNTRY_CSV = "/as/resources/country.csv";
  private static final String COUNTRY_ALIAS_CSV = "/as/resources/country_alias.csv";
  private static final String CONTINENT_CSV = "/as/resources/continent.csv";
  private static final String PRODUCT_CSV = "/as/resources/demo_data/product.csv";
  private static final String PRODUCT_TABLE_NAME = "demo_product";
  private static final String CUSTOMER_CSV = "/as/resources/demo_data/customer.csv";
  private static final String CUSTOMER_TABLE_NAME = "demo_customer";
  private static final String PAYMENT_CSV = "/as/resources/demo_data/payment.csv";
  private static final String PAYMENT_TABLE_NAME = "demo_payment";
  private static final String ELECTIONS_CSV = "/as/resources/demo_data/elections.csv";
  private static final String ELECTIONS_TABLE_NAME = "demo_2008_elections";
  private static final String OLYMPICS_CSV = "/as/resources/demo_data/olympics.csv";
  private static final String OLYMPICS_TABLE_NAME = "demo_2012_olympics";
  private static final String AMAZON_CSV = "/as/resources/demo_data/amazon.csv";
  private static final String AMAZON_TABLE_NAME = "demo_amazon";
  private static final String CRIME_CSV = "/as/resources/demo_data/crime.csv";
  private static final String CRIME_TABLE_NAME = "demo_crime";
  private static final String EARTHQUAKE_CSV = "/as/resources/demo_data/earthquake.csv";
  private static final String EARTHQUAKE_TABLE_NAME = "demo_earthquake";
  private static final String NYC_CSV = "/as/resources/demo_data/nyc.csv";
  private static final String NYC_TABLE_NAME = "demo_nyc_temperature";
  private static final String UNEMPLOYMENT_CSV = "/as/resources/demo_data/unemployment.csv";
  private static final String UNEMPLOYMENT_TABLE_NAME = "demo_unemployment";

  public void init() throws DataServerException {
    // The main schema is applied before the map schema, and both come before the demo schema.
    super.init(SCHEMA, true);
    super.init(MAP_SCHEMA, true);
    createDemoSchema();
  }

  public void upgrade() throws DataServerException {
    super.upgrade(SCHEMA, true);
    super.upgrade(MAP_SCHEMA, true);
    upgradeDemoSchema();
  }

  public void loadData(int dbBuildNumber) throws DataServerException {
    // The base XML data is loaded on every call. Each later block runs only when the given build
    // number is below its threshold. For example, 1500 skips the first four blocks and runs the
    // role grant, the hyperlink cleanup and the last two view loads, while 0 runs every block.
    loadData(DATA);
    if (dbBuildNumber < 1252) {
      // These reference tables are loaded with a null data source name, unlike the demo tables,
      // which name ds_demo.
      loadCSVFile(null, "as_continent", CONTINENT_CSV);
      loadCSVFile(null, "as_country", COUNTRY_CSV);
      loadCSVFile(null, "as_state", STATE_CSV);
      loadCSVFile(null, "as_county", COUNTY_CSV);
      loadCSVFile(null, "as_zip", ZIP_CSV);
      loadCSVFile(null, "as_country_alias", COUNTRY_ALIAS_CSV);
    }
    if (dbBuildNumber < 1316) {
      loadDemoViews();
    }
    if (dbBuildNumber < 1407) {
      loadServiceNowDemoViews();
    }
    if (dbBuildNumber < 1472) {
      loadCSVData();
    }
    if (dbBuildNumber < 1548) {
      grantExplorerRole();
    }
    if (dbBuildNumber < 1582) {
      removeBadHyperlinks();
    }
    if (dbBuildNumber < 2083) {
      // Some views here were also loaded by loadDemoViews. Each import is set to delete before
      // insert, so loading a view again replaces the stored copy instead of duplicating it.
      loadDemoView("sales_pareto.xml");
      loadDemoView("sales_by_country_by_product_category.xml");
      loadServiceNowDemoView("incident_aging.xml");
    }
    if (dbBuildNumber < 2128) {
      loadServiceNowDemoView("incident_category_breakdown_by_caller_department.xml");
    }
  }

  /**
   * Create schema for local data source that runs the demo
   *
   * @throws DataServerException
   */
  public void createDemoSchema() throws DataServerException {
    // The demo data source is created before its schema is applied, so the schema has a data
    // source to target.
    DataServer.createDemoDataSource();
    super.init(DEMO_SCHEMA, false);
  }

  /**
   * Upgrade schema for local data source that runs the demo
   *
   * @throws DataServerException
   */
  public void upgradeDemoSchema() throws DataServerException {
    DataServer.createDemoDataSource();
    super.upgrade(DEMO_SCHEMA, false);
  }

  /**
   * Load demo CSV data that is used for demo views.
   *
   * @throws DataServerException
   */
  private void loadCSVData() throws DataServerException {
    // Each demo table lives in the ds_demo data source. loadCSVFile truncates the table first, so
    // rerunning this replaces the rows rather than appending to them.
    loadCSVFile("ds_demo", PRODUCT_TABLE_NAME, PRODUCT_CSV);
    loadCSVFile("ds_demo", CUSTOMER_TABLE_NAME, CUSTOMER_CSV);
    loadCSVFile("ds_demo", PAYMENT_TABLE_NAME, PAYMENT_CSV);
    loadCSVFile("ds_demo", ELECTIONS_TABLE_NAME, ELECTIONS_CSV);
    loadCSVFile("ds_demo", OLYMPICS_TABLE_NAME, OLYMPICS_CSV);
    loadCSVFile("ds_demo", AMAZON_TABLE_NAME, AMAZON_CSV);
    loadCSVFile("ds_demo", CRIME_TABLE_NAME, CRIME_CSV);
    loadCSVFile("ds_demo", EARTHQUAKE_TABLE_NAME, EARTHQUAKE_CSV);
    loadCSVFile("ds_demo", NYC_TABLE_NAME, NYC_CSV);
    loadCSVFile("ds_demo", UNEMPLOYMENT_TABLE_NAME, UNEMPLOYMENT_CSV);
  }

  /**
   * Load a CSV file into a table
   *
   * @param dataSourceName
   * @param tableName
   * @param fileName
   * @throws DataServerException
   */
  private void loadCSVFile(String dataSourceName, String tableName, String fileName)
      throws DataServerException {
    // Truncating first means the table ends up holding only the rows from the resource file.
    TableDescriptor table =
        DataServer.getTableDescriptorByDataSourceName(tableName, dataSourceName);
    truncateTable(table);
    InputStream is = DataServer.openResource(fileName);
    CSVFileReader reader = new CSVFileReader(is, "UTF-8", ",", true);
    CSVFieldAnalyzer analyzer = new CSVFieldAnalyzer(reader);
    // The analyzer reads the whole stream to infer column names, types and patterns. Loading needs
    // a fresh reader, so the resource is closed and opened again.
    analyzer.analyzeFields();
    try {
      is.close();
    } catch (IOException x) {
    }
    is = DataServer.openResource(fileName);
    reader = new CSVFileReader(is, "UTF-8", ",", true);
    try {
      String[] columnNames = analyzer.getFirstLineColumnNames();
      String[] types = analyzer.getTypes().toArray();
      String[] patterns = analyzer.getPatterns().toArray();
      // Every CSV column name must exist as a field of the table, since getField is called on it
      // and its type is read without a check.
      for (int i = 0; i < columnNames.length; i++) {
        String targetType = table.getField(columnNames[i]).getType();
        // Reference fields are loaded as varchar.
        if (targetType.equals("reference")) {
          targetType = "varchar";
        }
        // A column the analyzer saw as int but that the table stores as decimal gets a fixed
        // number pattern in place of the inferred one. Every column then takes the table's type,
        // so the table's schema wins over what was inferred.
        if (types[i].equals("int") && targetType.equals("decimal")) {
          patterns[i] = "NotSure;#,###.#";
        }
        types[i] = targetType;
      }
      // The column names, types and patterns are parallel arrays indexed by CSV column.
      CsvuploadProcessor.loadData(reader, table, true, columnNames, types, patterns, null, false);
    } catch (IOException x) {
      throw new DataServerException(x);
    }
  }

  /**
   * Load views used for demo.
   *
   * @throws DataServerException
   */
  private void loadDemoViews() throws DataServerException {
    loadDemoView("customers_by_country.xml");
    loadDemoView("map_of_sales_by_country_by_product.xml");
    loadDemoView("map_of_us_sales_by_state.xml");
    loadDemoView("product_list.xml");
    loadDemoView("quarterly_sales.xml");
    loadDemoView("sales_by_country_by_product_category.xml");
    loadDemoView("sales_by_country_donut.xml");
    loadDemoView("year_over_year.xml");
    loadDemoView("yearly_product_sales.xml");
    loadDemoView("amazon.xml");
    loadDemoView("earthquake.xml");
    loadDemoView("elections.xml");
    loadDemoView("unemployment_by_county.xml");
    loadDemoView("nyc_temperatures.xml");
    loadDemoView("olympics.xml");
    loadDemoView("us_crime.xml");
  }

  /**
   * Load ServiceNow demo views
   *
   * @throws DataServerException
   */
  private void loadServiceNowDemoViews() throws DataServerException {
    loadServiceNowDemoView("asset_by_warranty_expiration.xml");
    loadServiceNowDemoView("ci_count_by_location_and_class.xml");
    loadServiceNowDemoView("configuration_item_by_state.xml");
    loadServiceNowDemoView("contracts.xml");
    loadServiceNowDemoView("expenses_analysis.xml");
    loadServiceNowDemoView("expenses_by_cost_center_and_month.xml");
    loadServiceNowDemoView("incidents_by_month_and_priority.xml");
    loadServiceNowDemoView("microsoft_installs_by_license_grouping.xml");
    loadServiceNowDemoView("project_portfolio_progress_report.xml");
    loadServiceNowDemoView("sla_average_time_to_completion.xml");
    loadServiceNowDemoView("timeline_of_expenses_by_cost_center.xml");
  }

  /**
   * Load a view
   *
   * @param fileName
   * @throws DataServerException
   */
  private void loadDemoView(String fileName) throws DataServerException {
    // Regular demo views come from the main demo folder, carry the purpose demo_view, and are
    // imported with the orphan flag false.
    loadDemoView(DEMO_VIEWS, fileName, "demo_view", false);
  }

  /**
   * Load a demo view for ServiceNow data source
   *
   * @param fileName
   * @throws DataServerException
   */
  private void loadServiceNowDemoView(String fileName) throws DataServerException {
    // Views from the second demo folder carry their own purpose tag and are imported with the
    // orphan flag true.
    loadDemoView(SERVICENOW_DEMO_VIEWS, fileName, "demo_view_servicenow", true);
  }

  /**
   * Load a view
   *
   * @param folder
   * @param fileName
   * @param purpose
   * @param orphan
   * @throws DataServerException
   */
  private void loadDemoView(String folder, String fileName, String purpose, boolean orphan)
      throws DataServerException {
    // The folder constants end in a slash, so plain concatenation forms the resource path.
    Document doc = DBInit.readResourceFile(folder + fileName);
    ViewImport imp = ViewImport.getViewImport(doc);
    // Each demo view is imported unpublished, tagged with the purpose given, set to delete before
    // insert and allowed to delete by name, with a null user.
    imp.setPublished("false");
    imp.setPurpose(purpose);
    imp.setDeleteBeforeInsert(true);
    imp.setAllowDeleteByName(true);
    imp.setOrphan(orphan);
    imp.setUser(null);
    try {
      imp.importData();
    } catch (Exception x) {
      // A failing view is logged and skipped, so one bad file does not stop the rest of the views
      // or the later loadData steps.
      DataServer.logError(x, "error loading demo view; continuing");
    }
  }

  /**
   * Grant explorer role to all non-service users that belong to a tenant.
   */
  private void grantExplorerRole() throws DataServerException {
    Query query = new Query("ds_user");
    try {
      // Only users whose service field is false and whose ds_tenant is set receive the role, and
      // the role is granted once per matching row.
      query.addCondition("service", "false");
      query.addCondition(new PredicateCondition("ds_tenant", Operator.IS_NOT_NULL));
      query.query();
      while (query.next()) {
        DataServer.grantUserRole(query, "explorer");
      }
    } finally {
      query.close();
    }
  }

  /**
   * Remove bad hyper links for ServiceNow data sources
   *
   * @throws DataServerException
   */
  private void removeBadHyperlinks() throws DataServerException {
    Query query = new Query("ds_table");
    try {
      // Every table whose data source type matches the filtered value is checked one at a time by
      // the single-argument overload.
      query.addCondition("data_source.type", "servicenow");
      query.query();
      while (query.next()) {
        removeBadHyperlinks(query.getUniqueId());
      }
    } finally {
      query.close();
    }
  }

  /**
   * Remove hyper links on the label field of a table that has no sys_id field.
   *
   * @param tableDsId
   * @throws DataServerException
   */
  private void removeBadHyperlinks(String tableDsId) throws DataServerException {
    Query query = new Query("ds_field");
    try {
      query.addCondition("table", tableDsId);
      query.addCondition("name", "sys_id");
      query.query();
      // If the table has a sys_id field, nothing is changed. The finally block still closes the
      // query before the method returns.
      if (query.next()) {
        return;
      }
    } finally {
      query.close();
    }
    query = new Query("ds_field");
    try {
      query.addCondition("table", tableDsId);
      query.addCondition("use_as_label", "true");
      query.query();
      // Only the first field marked use_as_label is handled. Its name is passed on to clear
      // hyperlinks on view fields of that name.
      if (query.next()) {
        removeBadHyperlinks(tableDsId, query.getValue("name"));
      }
    } finally {
      query.close();
    }
  }

  /**
   * Remove bad hyper link for a field
   *
   * @param tableDsId
   * @param fieldName
   * @throws QueryException
   */
  private void removeBadHyperlinks(String tableDsId, String fieldName) throws QueryException {
    Query query = new Query("as_view_field");
    try {
      query.addField("view.name");
      query.addCondition("view.table", tableDsId);
      query.addCondition("name", fieldName);
      // Only view fields of this table's views that have the given name and a non-null hyperlink
      // are touched.
      query.addCondition(new PredicateCondition("hyperlink", Operator.IS_NOT_NULL));
      query.query();
      while (query.next()) {
        String viewName = query.getValue("view.name");
        // Each cleared link is logged with the quoted view name and the field name, plus the row's
        // tenant name, before it is set to null and updated in place.
        DataServer.logEvent("remove bad hyperlink", "\"" + viewName + "\"." + fieldName,
            query.getValue("ds_tenant.name"));
        query.setValue("hyperlink", null);
        query.update();
      }
    } finally {
      query.close();
    }
  }

  /**
   * This method allows applications to
   * <ol>
   * <li>Clean up existing rows before inserting</li>
   * </ol>
   *
   * @param td
   * @param row
   */
  @Override
  public void deleteBeforeInsert(TableDescriptor td, IRow row) throws QueryException {
    String tableName = td.getName();
    // For as_view rows, the children go too. View.deleteWithChildren is called only when a ds_id
    // is present and a stored view with that id is found.
    if (tableName.equals("as_view")) {
      String id = row.getValue("ds_id");
      IRow oldView = null;
      if (id != null) {
        oldView = Query.querySingleRow("as_view", id);
        if (oldView != null) {
          View.deleteWithChildren(row, false);
        }
      }
    } else if (row.getValue("ds_id") != null) {
      row.delete();
    }
  }

  @Override
  public String getPrefix() {
    return "as_";
  }
}
