/*
 * Wraps one Tomcat DBCP BasicDataSource for a single data source, configured once in the
 * constructor with a bounded wait for connections, removal of abandoned ones and a validation
 * query chosen by rdbms. Callers borrow with getConnection, which also switches to the configured
 * catalog, and return with freeConnection; close shuts the pool down and getStats refreshes and
 * returns a shared stats object.
 */
package da;

import ds.ConnectionPoolStats;
import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

public class AgentConnectionPool implements IConstants {

  private static final int ACQUIRE_TIMEOUT = 30 * 1000; // wait for 30 seconds for a connection to become available from the pool

  private String fName;

  private String fUrl;

  private String fUsername;

  private String fPassword;

  private String fDriver;

  private String fCatalog;

  private int fMaxActive;

  private int fMaxIdle;

  private String fRdbms;

  private BasicDataSource fDataSource;

  private ConnectionPoolStats fStats;

  /**
   * Settings are applied once by init; setCatalog later changes the catalog getConnection selects,
   * while setRdbms changes only the field, not the validation query or the stats.
   */
  public AgentConnectionPool(String name, String url, String username, String password, String catalog, String driver, int maxActive, int maxIdle, String rdbms) {
    fName = name;
    fUrl = url;
    fUsername = username;
    fPassword = password;
    fCatalog = catalog;
    fDriver = driver;
    fMaxActive = maxActive;
    fMaxIdle = maxIdle;
    fRdbms = rdbms;
    init();
    fStats = new ConnectionPoolStats();
    fStats.setRdbms(fRdbms);
    fStats.setName(fName);
  }

  private void init() {
    fDataSource = new BasicDataSource();
    fDataSource.setDriverClassName(fDriver);
    fDataSource.setPassword(fPassword);
    fDataSource.setUsername(fUsername);
    fDataSource.setUrl(fUrl);
    fDataSource.setMaxActive(fMaxActive);
    fDataSource.setMaxIdle(fMaxIdle);
    fDataSource.setMaxWait(ACQUIRE_TIMEOUT); // don't wait forever for a connection
    fDataSource.setLogAbandoned(true);
    // Connections borrowed and not returned within 60 seconds may be reclaimed by the pool, with
    // the borrowing code logged.
    fDataSource.setRemoveAbandoned(true);
    fDataSource.setRemoveAbandonedTimeout(60);
    // At most one validation query is set; an rdbms matching none of these branches leaves the
    // pool without one.
    if (fRdbms.equals("mysql") || fRdbms.equals("msaccess") || fRdbms.equals("mssql") || fRdbms.equals("servicenow") || fRdbms.equals("cirro") || fRdbms.equals("postgresql") || fRdbms.equals("sqlite") || fRdbms.startsWith("cdata_")) { // databases accepting a plain "select 1"
      fDataSource.setValidationQuery("select 1");
    }
    if (fRdbms.equals("oracle")) {
      fDataSource.setValidationQuery("select 1 from dual");
    }
    if (fRdbms.equals("data_direct_cloud")) {
      fDataSource.setValidationQuery("select 1 from information_schema.system_sessions where session_id = cursessionid()");
    }
    if (fRdbms.equals("db2")) {
      fDataSource.setValidationQuery("VALUES current date");
    }
    if (fRdbms.equals("informix")) {
      fDataSource.setValidationQuery("select 1 from sysmaster:sysdual");
    }
  }

  /**
   * The catalog is set on each borrowed connection, whichever pooled one is handed out; a failure
   * to set it is logged and the connection is still returned. A failure to borrow, including the
   * 30-second wait running out, is logged and rethrown as DataServerException.
   */
  public Connection getConnection() throws DataServerException {
    Connection connection = null;
    try {
      connection = fDataSource.getConnection();
      if (!StringUtil.empty(fCatalog)) { // select a database (catalog) specific to this connection
        try {
          connection.setCatalog(fCatalog);
        } catch (SQLException e) { // log error but don't throw exception
          DataServer.logError("failed to select a database (catalog) \"" + fCatalog + "\"");
        }
      }
      return connection;
    } catch (SQLException e) {
      DataServer.logError(e, "getConnection failed");
      throw new DataServerException(e);
    }
  }

  public void freeConnection(Connection c) {
    try {
      c.close(); // return the connection to the pool
    } catch (SQLException e) {
      DataServer.logError(e, "freeConnection failed");
    }
  }

  /**
   * Synchronized and callable more than once: the data source is nulled even when closing fails,
   * so a later call returns at once.
   */
  public synchronized void close() {
    if (fDataSource == null) return;
    try {
      fDataSource.close();
    } catch (SQLException e) {
      DataServer.logError(e, "DBConnectionPool close failed");
    } finally {
      fDataSource = null;
    }
  }

  public void setCatalog(String catalog) {
    fCatalog = catalog;
  }

  public String getCatalog() {
    return fCatalog;
  }

  public void setRdbms(String rdbms) {
    fRdbms = rdbms;
  }

  public String getRdbms() {
    return fRdbms;
  }

  public String getName() {
    return fName;
  }

  public void setName(String name) {
    fName = name;
  }

  /**
   * Copies live counts from the data source into the single stats object this pool owns, so each
   * call returns the same instance, refreshed.
   */
  public ConnectionPoolStats getStats() {
    fStats.setMaxActive(fDataSource.getMaxActive());
    fStats.setMaxIdle(fDataSource.getMaxIdle());
    fStats.setNumActive(fDataSource.getNumActive());
    fStats.setNumIdle(fDataSource.getNumIdle());
    return fStats;
  }
}
