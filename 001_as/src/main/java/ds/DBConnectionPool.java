/*
 * Wraps a DBCP BasicDataSource built from the constructor arguments and hands out pooled JDBC
 * connections for one named data source. getConnection borrows a connection and switches it to the
 * configured catalog, freeConnection closes it back into the pool, and close shuts the whole pool
 * down. A request counter shared across threads is reported through getStats, together with live
 * pool counts.
 */
package ds;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

public class DBConnectionPool extends AbstractConnectionPool implements IConstants
	{
	/**
	 * Maximum wait in milliseconds for a free connection once all maxActive connections are in
	 * use.
	 */
	private static final int ACQUIRE_TIMEOUT = 30000;
	
	private String fName;
	private String fUrl;
	private String fUsername;
	private String fPassword;
	private String fDriver;
	private String fCatalog;
	private int fMaxActive;
  private int fMaxIdle;
	private String fRdbms;
	/**
	 * Counts every getConnection call, including ones that fail, and is updated under the instance
	 * lock.
	 */
	private int fTransactions;
  private BasicDataSource fDataSource;
  private ConnectionPoolStats fStats;
	
	public DBConnectionPool(String name, String url, String username, String password, String catalog, String driver, int maxActive, int maxIdle, String rdbms)
		{
		fName = name;
		fUrl = url;
		fUsername = username;
		fPassword = password;
		fCatalog = catalog;
		fDriver = driver;
		fMaxActive = maxActive;
		fMaxIdle = maxIdle;
		fRdbms = rdbms;
		fTransactions = 0;
    // init reads the fields assigned above, so it must run after them.
    init();
    fStats = new ConnectionPoolStats();
    // Name and rdbms are copied into the stats only here, so later setName or setRdbms calls do
    // not reach them.
    fStats.setRdbms(fRdbms);
    fStats.setName(fName);
		}
  
		private void init()
		  {
	    fDataSource = new BasicDataSource();
	    fDataSource.setDriverClassName(fDriver);
	    fDataSource.setPassword(fPassword);
	    fDataSource.setUsername(fUsername);
	    fDataSource.setUrl(fUrl);
	    fDataSource.setMaxActive(fMaxActive);
	    fDataSource.setMaxIdle(fMaxIdle);
	    fDataSource.setMaxWait(ACQUIRE_TIMEOUT);
	    fDataSource.setLogAbandoned(true);
	    fDataSource.setRemoveAbandoned(true);
	    // A connection held for more than 60 seconds without being returned is reclaimed, and the
	    // place that borrowed it is logged.
	    fDataSource.setRemoveAbandonedTimeout(60);
	    // The validation query depends on the rdbms name, and a name that no branch matches leaves
	    // the pool without one.
	    if (fRdbms.equals("mysql") || fRdbms.equals("msaccess") || fRdbms.equals("mssql") || fRdbms.equals("servicenow") ||
	        fRdbms.equals("postgresql") || fRdbms.equals("sqlite") || fRdbms.startsWith("cdata_"))
	      fDataSource.setValidationQuery("select 1");
	    if (fRdbms.equals("cirro"))
	      fDataSource.setValidationQuery("SELECT COUNT(*) FROM SYS.SYSVIEWS");
	    if (fRdbms.equals("oracle"))
	      fDataSource.setValidationQuery("select 1 from dual");
	    if (fRdbms.equals("db2"))
	      fDataSource.setValidationQuery("VALUES current date");
	    if (fRdbms.equals("informix"))
        fDataSource.setValidationQuery("select 1 from sysmaster:sysdual");
		  }

	public Connection getConnection() throws DataServerException
		{
    synchronized (this) { fTransactions++; }
    Connection connection = null;
    try
      {
      connection = fDataSource.getConnection();
      // A failed catalog switch is only logged, so the caller still gets a connection on the
      // pool's default database.
      if (!StringUtil.empty(fCatalog))
        {
        try
          {
          connection.setCatalog(fCatalog);
          }
        catch (SQLException e)
          {
          DataServer.logError("failed to select a database (catalog) \"" + fCatalog + "\"");
          }
        }
      return connection;
      }
    catch (SQLException e)
      {
      throw new DataServerException(e);
      }
      
	  }

	public void freeConnection(Connection c)
		{
    try
      {
      // Closing a pooled connection returns it to the pool rather than ending the physical
      // connection.
      c.close();
      }
    catch (SQLException e)
      {
      DataServer.log("freeConnection failed");
      }
    
		}
	
	public synchronized void close()
	  {
    if (fDataSource == null)
      return;
	  try
      {
      fDataSource.close();
      }
    catch (SQLException e)
      {
      DataServer.logError(e, "DBConnectionPool close failed");
      }
	  finally
	    {
      // Cleared even when close fails, so any later close call returns at once.
      fDataSource = null;
	    }
	  }
	
	public void setCatalog(String catalog)
	  {
    fCatalog = catalog;
	  }
	
  public String getCatalog()
    {
    return fCatalog;
    }

	public void setRdbms(String rdbms)
  	{
  	fRdbms = rdbms;
  	}
  
  public String getRdbms()
  	{
  	return fRdbms;
  	}
  
  public String getName()
    {
    return fName;
    }
  
  public void setName(String name)
    {
    fName = name;
    }

  public ConnectionPoolStats getStats()
    {
		// Pool sizes and counts are read fresh on each call and written into the same shared stats
		// object, which is then returned.
		fStats.setMaxActive(fDataSource.getMaxActive());
		fStats.setMaxIdle(fDataSource.getMaxIdle());
		fStats.setNumActive(fDataSource.getNumActive());
		fStats.setNumIdle(fDataSource.getNumIdle());
		fStats.setTransactions(fTransactions);
		return fStats;
    }
}
