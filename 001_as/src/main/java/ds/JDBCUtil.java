/*
 * Maps an RDBMS key, fixed at construction, to a JDBC driver class name and builds connection URLs
 * from host, catalog and other parts. It also parses those URLs back into their parts.
 * getJDBCDriverClass, getURLPrefix and getJDBCUrl each test the same eleven keys and throw
 * DataServerException for any other key. The parsing methods expect a URL with the layout
 * getJDBCUrl produces for the same key, because they skip the prefix by its length and then cut at
 * fixed separators.
 */
package ds;

import java.text.MessageFormat;

/**
This class provides helper methods for the JDBC connector classes.
*/

public class JDBCUtil implements IConstants
	{
	/**
	 * Driver class names returned by getJDBCDriverClass, one for each accepted rdbms key.
	 */
	private static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
	private static final String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";
	private static final String ODBC_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";
	private static final String SQLITE_DRIVER = "org.sqlite.JDBC";
	private static final String MSSQL_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	private static final String CIRRO_DRIVER = "org.apache.derby.jdbc.ClientDriver";
	private static final String POSTGRESQL_DRIVER = "org.postgresql.Driver";
	private static final String DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver";
	private static final String DATA_DIRECT_CLOUD_DRIVER = "com.ellefen.jdbc.ddcloud.DDCloudDriver";
	private static final String INFORMIX_DRIVER = "com.informix.jdbc.IfxDriver";
	private static final String CDATA_SUGARCRM_DRIVER = "cdata.jdbc.sugarcrm.SugarCRMDriver";

	/**
	 * The parsing methods drop exactly prefix.length() characters, so changing a prefix changes
	 * what they return for URLs built with the old one.
	 */
	private static final String MYSQL_URL_PREFIX = "jdbc:mysql://";
	private static final String MSSQL_URL_PREFIX = "jdbc:sqlserver://";
	private static final String ORACLE_URL_PREFIX = "jdbc:oracle:thin:@//";
	private static final String POSTGRESQL_URL_PREFIX = "jdbc:postgresql://";
	private static final String DB2_URL_PREFIX = "jdbc:db2://";
	public static final String ODBC_URL_PREFIX = "jdbc:odbc:";
	private static final String SQLITE_URL_PREFIX = "jdbc:sqlite:";
	/**
	 * Built once when the class loads, from the ds.data_direct_cloud_host property, so a later
	 * property change is not seen; the catalog follows databaseName=.
	 */
	private static final String DATA_DIRECT_CLOUD_URL_PREFIX =
		"jdbc:datadirect:ddcloud://" + DataServer.getProperty("ds.data_direct_cloud_host", "service.datadirectcloud.com") + ";databaseName=";
	private static final String INFORMIX_URL_PREFIX = "jdbc:informix-sqli://";
	private static final String CIRRO_URL_PREFIX = "jdbc:derby://";
	private static final String CDATA_SUGARCRM_URL_PREFIX = "jdbc:sugarcrm:";

	private static final String MSSQL_INTEGRATED_AUTH = "integratedSecurity=true;";
	private static final String MYSQL_CONVERT_ZERO_DATE_TO_NULL = "zeroDateTimeBehavior=convertToNull";
	public static final String POSTREGSQL_SSL_SUFFIX = "?ssl=true";

	private static final String INFORMIX_SERVER_PREFIX = "INFORMIXSERVER=";

	private static final String CDATA_SUGARCRM_INSTANCE_PREFIX = "URL=";
	
	private static final String ERROR_UNRECOGNIZED_RDBMS = "Unrecognized JDBC RDBMS: {0}";

	/**
	 * Compared case-sensitively with equals; an unknown key makes getURLPrefix throw, and with it
	 * every method that calls getURLPrefix.
	 */
	private String fRdbms;

	public JDBCUtil(String rdbms)
		{
		fRdbms = rdbms;
		}

	public String getJDBCDriverClass() throws DataServerException
		{
		if (fRdbms.equals("mysql"))
			return MYSQL_DRIVER;
		if (fRdbms.equals("oracle"))
			return ORACLE_DRIVER;
		if (fRdbms.equals("mssql"))
			return MSSQL_DRIVER;
		if (fRdbms.equals("msaccess"))
			return ODBC_DRIVER;
		if (fRdbms.equals("sqlite"))
			return SQLITE_DRIVER;
		if (fRdbms.equals("postgresql"))
			return POSTGRESQL_DRIVER;
		if (fRdbms.equals("db2"))
			return DB2_DRIVER;
		if (fRdbms.equals("cirro"))
			return CIRRO_DRIVER;
		if (fRdbms.equals("data_direct_cloud"))
			return DATA_DIRECT_CLOUD_DRIVER;
		if (fRdbms.equals("informix"))
			return INFORMIX_DRIVER;
		if (fRdbms.equals("cdata_sugarcrm"))
			return CDATA_SUGARCRM_DRIVER;
		throw new DataServerException(MessageFormat.format(ERROR_UNRECOGNIZED_RDBMS, fRdbms));
		}

	/**
	 * Concatenates the prefix with a tail specific to the rdbms key. Each branch reads only the
	 * arguments it needs, so the unused ones may be null.
	 */
	public String getJDBCUrl(String host, String catalog, String fileName, String odbc_dsn, String oracleServiceName,
			String cdataSugarcrmUrl, String databaseServerName, boolean ssl, String user)
			throws DataServerException
		{
		String prefix = getURLPrefix();
		if (fRdbms.equals("mysql"))
			return prefix + host + "?" + MYSQL_CONVERT_ZERO_DATE_TO_NULL;
		if (fRdbms.equals("oracle"))
			// host followed by the service name
			return prefix + host + "/" + oracleServiceName;
		if (fRdbms.equals("mssql"))
			return prefix + host + ";" + (StringUtil.empty(user) ? MSSQL_INTEGRATED_AUTH : "");
		if (fRdbms.equals("msaccess"))
			return prefix + odbc_dsn;
		// Backslashes become slashes, so C:\data\x.db gives jdbc:sqlite:C:/data/x.db.
		if (fRdbms.equals("sqlite"))
			return prefix + StringUtil.replaceAll(fileName, "\\", "/");
		if (fRdbms.equals("postgresql"))
			return prefix + host + "/" + catalog + (ssl ? POSTREGSQL_SSL_SUFFIX : "");
		if (fRdbms.equals("db2"))
			return prefix + host + "/" + catalog;
		if (fRdbms.equals("cirro"))
			return prefix + host + "/" + catalog;
		if (fRdbms.equals("data_direct_cloud"))
			return prefix + catalog;
		if (fRdbms.equals("informix"))
			return prefix + host + "/" + catalog + ":" + INFORMIX_SERVER_PREFIX + databaseServerName
					+ ";DELIMIDENT=Y";
		if (fRdbms.equals("cdata_sugarcrm"))
			return prefix + CDATA_SUGARCRM_INSTANCE_PREFIX + cdataSugarcrmUrl;
		throw new DataServerException(MessageFormat.format(ERROR_UNRECOGNIZED_RDBMS, fRdbms));
		}

	private String getURLPrefix() throws DataServerException
		{
		if (fRdbms.equals("mysql"))
			return MYSQL_URL_PREFIX;
		if (fRdbms.equals("oracle"))
			return ORACLE_URL_PREFIX;
		if (fRdbms.equals("mssql"))
			return MSSQL_URL_PREFIX;
		if (fRdbms.equals("msaccess"))
			return ODBC_URL_PREFIX;
		if (fRdbms.equals("sqlite"))
			return SQLITE_URL_PREFIX;
		if (fRdbms.equals("postgresql"))
			return POSTGRESQL_URL_PREFIX;
		if (fRdbms.equals("db2"))
			return DB2_URL_PREFIX;
		if (fRdbms.equals("cirro"))
			return CIRRO_URL_PREFIX;
		if (fRdbms.equals("data_direct_cloud"))
			return DATA_DIRECT_CLOUD_URL_PREFIX;
		if (fRdbms.equals("informix"))
			return INFORMIX_URL_PREFIX;
		if (fRdbms.equals("cdata_sugarcrm"))
			return CDATA_SUGARCRM_URL_PREFIX;
		throw new DataServerException(MessageFormat.format(ERROR_UNRECOGNIZED_RDBMS, fRdbms));
		}

	/**
	 * Drops the prefix by length without checking that the url starts with it, then cuts at the
	 * first separator for the key. Keys whose URLs carry no host return null.
	 */
	public String getHostFromUrl(String url) throws DataServerException
		{
		String prefix = getURLPrefix();
		String part2 = url.substring(prefix.length());
		String p[];
		if (fRdbms.equals("mysql"))
			{
			// split takes a regular expression, in which a bare ? is a quantifier.
			p = part2.split("\\?");  // needs escaping
			return p[0];
			}
		if (fRdbms.equals("oracle"))
			{
			p = part2.split("/");
			return p[0];
			}
		if (fRdbms.equals("mssql"))
			{
			p = part2.split(";");
			return p[0];
			}
		if (fRdbms.equals("postgresql"))
			{
			p = part2.split("/");
			return p[0];
			}
		if (fRdbms.equals("db2"))
			{
			p = part2.split("/");
			return p[0];
			}
		if (fRdbms.equals("cirro"))
			{
			p = part2.split("/");
			return p[0];
			}
		if (fRdbms.equals("informix"))
			{
			p = part2.split("/");
			return p[0];
			}
		if (fRdbms.equals("msaccess") || fRdbms.equals("sqlite") || fRdbms.equals("data_direct_cloud"))
			return null;
		return null;
		}


	/**
	 * jdbc:oracle:thin:@//h:1521/ORCL leaves h:1521/ORCL after the prefix and returns ORCL. It
	 * returns null for other keys or when no slash follows the host.
	 */
	public String getOracleServiceNameFromUrl(String url) throws DataServerException
		{
		String prefix = getURLPrefix();
		String part2 = url.substring(prefix.length());
		String p[];
		if (fRdbms.equals("oracle"))
			{
			p = part2.split("/");
			if (p.length > 1)
				{
				return p[1];
				}
			}
		return null;
		}

	/**
	 * These three ignore fRdbms and reverse the matching branch of getJDBCUrl by stripping its
	 * fixed prefix.
	 */
	public String getSqliteFileName(String url)
		{
		return (url.substring(SQLITE_URL_PREFIX.length()));
		}

	public String getDataDirectCloudCatalog(String url)
		{
		return (url.substring(DATA_DIRECT_CLOUD_URL_PREFIX.length()));
		}

	public String getOdbcDSN(String url)
		{
		return (url.substring(ODBC_URL_PREFIX.length()));
		}

	/**
	 * Returns the text after INFORMIXSERVER= up to the next semicolon, or to the end when no
	 * semicolon follows; the example URL above gives srv.
	 */
	public String getInformixDatabaseServerName(String url)
		{
		int index = url.indexOf(INFORMIX_SERVER_PREFIX);
		String server = url.substring(index + INFORMIX_SERVER_PREFIX.length());
		index = server.indexOf(';');
		if(index > 0)
			{
			server = server.substring(0, index);
			}
		return (server);
		}

	/**
	 * The same cut after URL=, so jdbc:sugarcrm:URL=inst;Other=1 gives inst.
	 */
	public String getCdataSugarcrmURL(String url)
		{
		int index = url.indexOf(CDATA_SUGARCRM_INSTANCE_PREFIX);
		String instanceUrl = url.substring(index + CDATA_SUGARCRM_INSTANCE_PREFIX.length());
		index = instanceUrl.indexOf(';');
		if(index > 0)
			{
			instanceUrl = instanceUrl.substring(0, index);
			}
		return (instanceUrl);
		}
	}
