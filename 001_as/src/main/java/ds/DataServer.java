package ds;

import as.AppDBInit;
import as.ApplicationServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import rs.RegDBInit;

import ts.ITSConstants;
import ts.TutorialServerDBInit;

import xs.XDBInit;

/**
 * This is the top level class of the data server component.
 * The data server provides access to all query related and layer 0 classes.
 * There can only be one data server per Web application.
 * <p><tt><pre>
 * You get connections back from the data server connection pool:
 * Connection connection = DataServer.getConnection();
 * 
 * It is important to free connections back to the data server connection pool:
 * DataServer.freeConnection(connection);
 * </pre></tt>
 */
public class DataServer implements IConstants, ITSConstants {
    private static final String LOG_DATE_FORMAT = "yyyy.MM.dd HH:mm:ss.SSS z";
    private static final String SERVER_STARTED = "started";
    /**
     * This is the limit applied by limitSize to each event log parameter.
     */
    private static final int MAX_EVENT_LOG_PARAM_LENGTH = 4000;
    private static final String DEFAULT_PROPERTIES = "/ds/resources/dataserver.properties";
    private static final String CONF_PATH = "../../conf/";
    private static final String EXPLORE_PROPERTIES = "explore.properties";
    private static final String AES_KEY_FILE = "explore.s";
    private static final String SERVER_KEY_SUFFIX = ".key";
    private static final String DB_URL = "ds.db.url";
    private static final String DB_USER = "ds.db.user";
    private static final String DB_PASS = "ds.db.pass";
    private static final String DB_CATALOG = "ds.db.catalog";
    private static final String DB_DRIVER = "ds.db.driver";
    private static final String DB_EXPLORE_URL = "ds.db.explore.url";
    private static final String DB_EXPLORE_USER = "ds.db.explore.user";
    private static final String DB_EXPLORE_PASS = "ds.db.explore.pass";
    private static final String DB_EXPLORE_CATALOG = "ds.db.explore.catalog";
    private static final String DB_EXPLORE_DRIVER = "ds.db.explore.driver";
    private static final String DB_MAX_ACTIVE = "ds.db.max_active";
    private static final String DB_MAX_IDLE = "ds.db.max_idle";
    private static final String EXPLORE_DB_MAX_ACTIVE = "ds.explore.db.max_active";
    private static final String DEMO_DB_MAX_ACTIVE = "ds.demo.db.max_active";
    private static final String DS_DEV_MODE = "ds.dev_mode";
    private static final String DS_MAINTENANCE_MODE = "ds.maintenance_mode";
    private static final String DS_WWW = "ds.www";

    private static DataServer fDataServer = null;
    private DBConnectionPool fDbcp;
    private DBConnectionPool fDbcpExploreDs;
    private DBConnectionPool fDbcpExploreEx;
    private StringSet fExploreDsIds = new StringSet();
    private StringSet fExploreExIds = new StringSet();
    private Properties fProperties;
    private AttributeMap fAttributes = new AttributeMap();
    private TableDescriptorCache fTableCache = new TableDescriptorCache();
    private DBConnectionPoolCache fDataSourceConnectionPools = new DBConnectionPoolCache();
    private UserRoleCache fUserRoleCache = new UserRoleCache();
    private FiveMinuteCache fFiveMinuteCache = new FiveMinuteCache();
    private Role fRole = new Role();
    private String fServletContextRealPath;
    private String fAESKey;
    private String fServerId;
    private boolean fDevMode;
    private boolean fMaintenanceMode;
    private String fWWW;
    private EmailerThread fEmailerThread;
    private CounterThread fCounterThread;
    private SystemEventSchedulerThread fSystemEventSchedulerThread;
    private JobSchedulerThread fJobSchedulerThread;
    private boolean fUpgrading;
    private boolean fFlushing;
    /**
     * Servlet threads are pooled, so these per-thread identities must be removed at the end of a
     * request. Otherwise the next request on the thread inherits them.
     */
    private static ThreadLocal<UserSession> fThreadLocalUserSession = new ThreadLocal<>();
    private static ThreadLocal<IRow> fThreadLocalLightImpersonate = new ThreadLocal<>();
    private static ThreadLocal<IRow> fThreadLocalGuestImpersonate = new ThreadLocal<>();

    /**
     * Creates a new DataServer.
     * Loads the default properties resource and the optional properties file from the conf folder,
     * then creates the system connection pool.
     * 
     * @param sc ServletContext
     * 
     * @exception DataServerException The properties could not be loaded
     */
    private DataServer(ServletContext sc) throws DataServerException {
        // The conf folder is derived from this path by appending "../../conf/". A root of
        // "/srv/app/webapps/ROOT/" gives "/srv/app/webapps/ROOT/../../conf/".
        fServletContextRealPath = sc.getRealPath("/");

        fProperties = new Properties();
        try {
            // Defaults load first, so any key in the conf file overrides them; Properties.load
            // replaces existing keys.
            InputStream is = getResourceAsStream(DEFAULT_PROPERTIES);
            if (is == null) {
                throw new DataServerException("failed to load properties from file " + DEFAULT_PROPERTIES);
            }
            try {
                fProperties.load(is);
            } finally {
                is.close();
            }
            
            String path = new StringBuilder(getServerConfPath()).append(EXPLORE_PROPERTIES).toString();
            // The conf file is optional and a missing file is only logged. Other I/O errors abort
            // construction.
            try {
                is = new FileInputStream(path);
                try {
                    fProperties.load(is);
                } finally {
                    is.close();
                }
            } catch (FileNotFoundException e) {
                log("Properties file " + path + " was not found, not loaded");
            }
        } catch (IOException e) {
            logError(e, "failed to load data server properties");
            throw new DataServerException(e);
        }

        String url = fProperties.getProperty(DB_URL, "jdbc:mysql://localhost");
        String user = fProperties.getProperty(DB_USER, "root");
        String pass = fProperties.getProperty(DB_PASS, "<db-password>");
        String catalog = fProperties.getProperty(DB_CATALOG, "ds");
        String driver = fProperties.getProperty(DB_DRIVER, "com.mysql.jdbc.Driver");
        // max_idle defaults to max_active; max_active 32 with no max_idle gives 32 idle. A
        // non-numeric value throws NumberFormatException out of the constructor.
        int maxActive = Integer.parseInt(fProperties.getProperty(DB_MAX_ACTIVE, "64"));
        int maxIdle = Integer.parseInt(fProperties.getProperty(DB_MAX_IDLE, String.valueOf(maxActive)));

        // connect to database
        fDbcp = new DBConnectionPool("system", url, user, pass, catalog, driver, maxActive, maxIdle, "mysql");
        // Boolean.parseBoolean is true only for "true", ignoring case; any other value is false.
        fDevMode = Boolean.parseBoolean(fProperties.getProperty(DS_DEV_MODE, "false"));
        fMaintenanceMode = Boolean.parseBoolean(fProperties.getProperty(DS_MAINTENANCE_MODE, "false"));
        fWWW = fProperties.getProperty(DS_WWW, "https://www.vendor.example");
    }

    /**
     * Initialize the data server.
     * @param sc ServletContext
     * @exception DataServerException
     * @exception IOException
     */
    protected static void init(ServletContext sc) throws DataServerException, IOException {
        // A second call is ignored, so the instance and its pools are created once per class
        // loader.
        if (fDataServer != null) {
            return;
        }
        // fDataServer must be assigned before anything else here. isMaintenanceMode, setAttribute,
        // log and the query classes all read the static instance.
        fDataServer = new DataServer(sc);
        // In maintenance mode isStarted becomes true, but no dictionary is loaded. The context
        // attribute is not set, the build check is skipped and no background threads start.
        if (isMaintenanceMode()) {
            setAttribute(SERVER_STARTED, new Date());
            log("maintenance mode");
            return;
        }

        // The dictionary must load before SERVER_STARTED is set. logEvent writes only once that
        // attribute exists, so setting it first lets the "started" event reach ds_event_log.
        fDataServer.loadDictionary();
        setAttribute(SERVER_STARTED, new Date());
        logEvent(SERVER_STARTED, null, null);
        sc.setAttribute("dataServer", fDataServer);
        log("Data Server initialized");

        Version version = new Version();
        String warBuildNumber = version.getDatabaseBuild();
        String dbBuildNumber = getDBBuildNumber();
        // A null database build (empty ds_version) takes the else branch and records the current
        // build. The upgrade branch starts none of the four threads here.
        if (dbBuildNumber != null && !warBuildNumber.equals(dbBuildNumber)) {
            UpgradeThread t = new UpgradeThread();
            t.start();
        } else {
            new DataServerDBInit().updateDBVersion();
            ApplicationServer.generateWebCode();
            fDataServer.startEmailer();
            fDataServer.startCounter();
            fDataServer.startSystemEventScheduler();
            fDataServer.startJobScheduler();
        }
    }
    
    /**
     * @return the database build number or null if there is none
     * @throws QueryException 
     */
    private static String getDBBuildNumber() throws QueryException {
        // Only the first ds_version row is read. database_build is preferred; the older build
        // column is used when it is empty.
        Query query = new Query("ds_version");
        try {
            query.query();
            if (!query.next()) {
                return null;
            }
            String dbBuild = query.getValue("database_build");
            if (StringUtil.empty(dbBuild)) {
                dbBuild = query.getValue("build");
            }
            return dbBuild;
        } finally {
            query.close();
        }
    }

    /**
     * Upgrade the system.
     * @exception DataServerException
     * @exception IOException
     */
    protected static void upgrade() throws DataServerException, IOException {
        fDataServer.fUpgrading = true;
        try {
            // The old database build is captured before any step runs. updateDBVersion at the end
            // overwrites it, and AppDBInit.loadData and UpgradeFixer need the old value.
            String warBuildNumber = new Version().getDatabaseBuild();
            String dbBuildNumber = getDBBuildNumber();
            
            // All schema upgrades run before any data load, so data loaders can rely on every
            // component's tables.
            new DataServerDBInit().upgrade();
            log("Data Server database upgraded");
            new AppDBInit().upgrade();
            log("Application Server database upgraded");
    
            new RegDBInit().upgrade();
            log("Registration Server database upgraded");
            
            new XDBInit().upgrade();
            log("Analytical Applications Server database upgraded");

            // Tutorial tables are upgraded only when ts.enable_tutorial is true.
            if (StringUtil.checkTrue(getProperty("ts.enable_tutorial"))) {
                new TutorialServerDBInit().upgrade();
                log("Tutorial Server database upgraded");
            }
            
            new DataServerDBInit().loadData();
            log("Data Server data upgraded");
            new SystemJobs().createSystemJobs();
            log("System jobs upgraded");
            // The old build is passed as an int, 0 when there is none. A non-numeric build throws
            // NumberFormatException and aborts the upgrade.
            new AppDBInit().loadData(dbBuildNumber != null ? Integer.parseInt(dbBuildNumber) : 0);
            log("Application Server data upgraded");
            
            new RegDBInit().loadData();
            log("Registration Server data upgraded");
    
            new XDBInit().loadData();
            log("Analytical Applications Server data upgraded");
    
            if (StringUtil.checkTrue(getProperty("ts.enable_tutorial"))) {
                new TutorialServerDBInit().loadData();
                log("Tutorial Server Data upgraded");
            }
            
            // The flush reloads the dictionary from the upgraded ds_table rows before UpgradeFixer
            // runs against it.
            flush();
            log("Data Server cache flushed");
            
            new UpgradeFixer().fixIt(warBuildNumber, dbBuildNumber);
            log("Upgrade fixer completed");
            
            // The new build is recorded only after every step succeeds. A failure earlier leaves
            // the old build, so the next init sees the mismatch again.
            new DataServerDBInit().updateDBVersion();
            log("Upgrade complete");
            logEvent("upgrade", warBuildNumber, dbBuildNumber);
        } finally {
            // The finally block runs even when the upgrade failed. fUpgrading is cleared, web code
            // is regenerated, and any background thread that is missing or dead is started.
            fDataServer.fUpgrading = false;
            // regenerate the web code from the meta data
            ApplicationServer.generateWebCode();
            verifyEmailerIsRunning();
            verifyCounterIsRunning();
            verifySystemEventSchedulerIsRunning();
            verifyJobSchedulerIsRunning();
        }
    }

    /**
     * @param servletContext
     * @throws DataServerException
     * @throws IOException
     */
    public static void dbInit(ServletContext servletContext) throws DataServerException, IOException {
        // Generate an ID to identify the server
        // and write an AES key file 
        String serverId = StringUtil.genUUID();
        // The same server id goes into the key file and into DataServerDBInit.init.
        // getServerAESKey later matches them through ds_server_info. This method needs the
        // instance created by the constructor.
        writeAESKeyFile(serverId);
        log("Data Server AES key generated");
        // Initialize the database
        new DataServerDBInit().init(serverId);
        log("Data Server database initialized");
        new AppDBInit().init();
        log("Application Server database initialized");

        new RegDBInit().init();
        log("Registration Server database initialized");
        
        new XDBInit().init();
        log("Analytical Applications Server database initialized");
        
        if (StringUtil.checkTrue(getProperty("ts.enable_tutorial"))) {
            new TutorialServerDBInit().init();
            log("Tutorial Server database initialized");
        }
        
        new DataServerDBInit().loadData();
        log("Data Server data loaded");
        new SystemJobs().createSystemJobs();
        log("System jobs initialized");
        new AppDBInit().loadData(0);
        log("Application Server data loaded");

        new RegDBInit().loadData();
        log("Registration Server data loaded");

        new XDBInit().loadData();
        log("Analytical Applications Server data loaded");
        
        if (StringUtil.checkTrue(getProperty("ts.enable_tutorial"))) {
            new TutorialServerDBInit().loadData();
            log("Tutorial Server data loaded");
        }
        
        // The version is recorded after all loads, as in upgrade.
        new DataServerDBInit().updateDBVersion();

        // generate the web code from the meta data
        ApplicationServer.generateWebCode();

        // The started flag is set last, so the "init" event is the first one written to the event
        // log.
        setAttribute(SERVER_STARTED, new Date());
        servletContext.setAttribute("dataServer", getDataServer());
        logEvent("init", null, null);
    }

    /** start the emailer thread */
    private void startEmailer() {
        // A replaced reference is not stopped; the verify methods call this only when the old
        // thread is missing or dead.
        fEmailerThread = new EmailerThread();
        fEmailerThread.start();
    }

    /** start the counter thread */
    private void startCounter() {
        fCounterThread = new CounterThread();
        fCounterThread.start();
    }
    
    /** start the system event scheduler thread */
    private void startSystemEventScheduler() {
        fSystemEventSchedulerThread = new SystemEventSchedulerThread();
        fSystemEventSchedulerThread.start();
    }
    
    /** start the jobs scheduler thread */
    private void startJobScheduler() {
        fJobSchedulerThread = new JobSchedulerThread();
        fJobSchedulerThread.start();
    }
    
    /** if the emailer thread is not running start it */
    public static void verifyEmailerIsRunning() {
        // start a new thread if the current one is not running
        if (!(fDataServer.fEmailerThread != null && fDataServer.fEmailerThread.isAlive())) {
            fDataServer.startEmailer();
        }
    }
    
    public static void verifyCounterIsRunning() {
        // start a new thread if the current one is not running
        if (!(fDataServer.fCounterThread != null && fDataServer.fCounterThread.isAlive())) {
            fDataServer.startCounter();
        }
    }
    
    public static void verifySystemEventSchedulerIsRunning() {
        // start a new thread if the current one is not running
        if (!(fDataServer.fSystemEventSchedulerThread != null && fDataServer.fSystemEventSchedulerThread.isAlive())) {
            fDataServer.startSystemEventScheduler();
        }
    }
    
    public static void verifyJobSchedulerIsRunning() {
        // start a new thread if the current one is not running
        if (!(fDataServer.fJobSchedulerThread != null && fDataServer.fJobSchedulerThread.isAlive())) {
            fDataServer.startJobScheduler();
        }
    }
    
    public static JobSchedulerThread getJobSchedulerThread() {
        return fDataServer.fJobSchedulerThread;
    }
    
    /**
     * @return the DataServer instance
     */
    public static DataServer getDataServer() {
        return fDataServer;
    }

    /**
     * @throws DataServerException 
     */
    private void loadDictionary() throws DataServerException {
        // P1 registers every system table descriptor before P2 loads any field descriptors. Field
        // loading may therefore look up other system tables.
        fDataServer.loadDictionaryP1();
        fDataServer.loadDictionaryP2();
    }

    /**
     * @throws DataServerException 
     */
    private void loadDictionaryP1() throws DataServerException {
        Query q = new Query("ds_table");
        // Only rows with a null data_source are system tables; all other tables are cached on
        // demand per data source.
        q.addCondition(new PredicateCondition("data_source", Operator.IS_NULL));
        try {
            q.query();
            q.setFieldNameValidation(false);

            while (q.next()) {
                String tableName = q.getValue("name");
                String label = q.getValue("label");
                String dataSource = q.getValue("data_source");
                String readRoles = q.getValue("read_roles");
                String writeRoles = q.getValue("write_roles");
                String dataLength = q.getValue("data_length");
                String stub = q.getValue("stub");
                String absoluteBase = q.getValue("absolute_base");
                String owner = q.getValue("owner");
                TableDescriptor td = new TableDescriptor();
                td.setName(tableName);
                // A null label leaves the descriptor's label untouched.
                if (label != null) {
                    td.setLabel(label);
                }
                td.setDataSource(dataSource);
                td.setReadRoles(readRoles);
                td.setWriteRoles(writeRoles);
                td.setDataLength(dataLength);
                td.setStub(stub);
                td.setId(q.getValue("ds_id"));
                td.setAbsoluteBase(absoluteBase);
                td.setOwner(owner);

                fTableCache.putSystemTable(td.getName(), td);
            }
        } finally {
            q.close();
        }
    }

    /**
     * @throws DataServerException 
     */
    private void loadDictionaryP2() throws DataServerException {
        String[] tables = fTableCache.getSystemTableList();
        for (String tableName : tables) {
            // query the database to load the field descriptors
            TableDescriptor td = fTableCache.getSystemTable(tableName);
            td.getFieldDescriptorsFromDB();
        }
    }

    /**
     * Write the message to the log prefixed with "Error".
     * Add the date, time and thread to the message before writing.
     * @param message
     */
    public static void logError(String message) {
        log("Error: " + message);
    }
    
    public static void logErrorEvent(String message, String parameter1, String parameter2) {
        logError(message);
        logEvent("error", message, parameter1, parameter2);
    }

    /**
     * Write the message to the log.
     * Add the date, time and thread to the message before writing.
     * @param message
     */
    public static void log(String message) {
        // Log lines go to standard output with a timestamp and thread prefix.
        System.out.println(TTCC(message));
    }
    
    /**
     * Write the message to the log file prefixed with "debug".
     * Write the message only when dev mode is true.
     * @param message
     */
    public static void logDebug(String message) {
        // Debug lines are written only in dev mode.
        if (isDevMode()) {
            log("Debug: " + message);
        }
    }

    /**
     * Log
     * @param exception
     */
    public static void log(Throwable exception) {
        exception.printStackTrace();
        logEvent(exception, null);
    }

    /**
     * Log an error.
     * We print an exception stack trace, and call {@link #logEvent(Throwable, String)} to record the event. 
     * @param exception
     * @param message
     */
    public static void logError(Throwable exception, String message) {
        logError(TTCC(message));
        exception.printStackTrace();
        logEvent(exception, message);
    }
    
    public static void logJobError(Exception exception, IRow job) throws QueryException {
        String message = "Scheduler: error processing " + Job.getTaskName(job);
        logError(TTCC(message));
        exception.printStackTrace();
        // The tenant and user come from the job row rather than the thread context. Insert
        // failures are only printed.
        if (!isStarted()) {
            return;
        }
        String tenant = job.getValue("ds_tenant");
        String user = job.getValue("user");
        String parameter2 = stackTrace(exception);
        String parameter3 = job.getUniqueId();
        try {
            Query query = new Query("ds_event_log");
            query.setValue("ds_tenant", tenant);
            query.setValue("user", user);
            query.setValue("action", "job error");
            query.setValue("parameter_1", limitSize(message));
            query.setValue("parameter_2", limitSize(parameter2));
            query.setValue("parameter_3", limitSize(parameter3));
            query.insert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * @param exception
     * @param message
     * @param param3
     */
    public static void logError(Throwable exception, String message, String param3) {
        logError(TTCC(message));
        exception.printStackTrace();
        logEvent(exception, message, param3);
    }

    /**
     * Log an application warning.
     * Print an exception stack trace, and call {@link #logEvent(String, Throwable, String, String)} with the warning level. 
     * @param exception
     * @param message
     * @param param3
     */
    public static void logWarning(Throwable exception, String message, String param3) {
        logError(TTCC(message));
        exception.printStackTrace();
        logEvent("warning", exception, message, param3);
    }

    /**
     * Prefix the message with the time stamp and the thread name. 
     * TTCC = time thread class category
     * @param message
     * @return
     */
    private static String TTCC(String message) {
        // SimpleDateFormat is not thread-safe, so a new one is made for each call. The output has
        // the form "<timestamp> <thread> <message>".
        String ts = new SimpleDateFormat(LOG_DATE_FORMAT).format(new Date());
        String threadName = Thread.currentThread().getName();
        return new StringBuilder(ts).append(" ").append(threadName).append(" ").append(message).toString();
    }

    /**
     * Get the DBConnectionPool from the data server.
     * @return DBConnectionPool
     */
    private static DBConnectionPool getConnectionPool() {
        // Before init this returns null, and getConnection then returns null as well.
        if (fDataServer == null) {
            logError("DataServer not initialized");
            return null;
        }
        return fDataServer.fDbcp;
    }

    /**
     * Get a database connection from the system connection pool.
     * @return java.sql.connection
     * @exception DataServerException
     */
    public static Connection getConnection()
            throws DataServerException {
        DBConnectionPool dbcp = getConnectionPool();
        if (dbcp != null) {
            return dbcp.getConnection();
        }
        return null;
    }

    /**
     * Return a database connection back to the DBConnection pool.
     * @param connection
     */
    public static void freeConnection(Connection connection) {
        // A null connection is ignored, so callers may free in finally without checking.
        if (connection == null) {
            return;
        }

        DBConnectionPool dbcp = getConnectionPool();
        if (dbcp != null) {
            dbcp.freeConnection(connection);
        }
    }

    /**
     * Get the connection pool for the specified data source.
     * If the connection pool has not been created, this method will do so and insert it in the cache of connection pools.
     * Explore data sources share one pool per catalog.
     * @param dataSourceId is the data source to get a pool for
     * @return
     * @throws QueryException
     * @throws DataServerException 
     */
    private static synchronized AbstractConnectionPool getConnectionPool(String dataSourceId, String dataSourceType) throws QueryException, DataServerException {
        if (fDataServer == null) {
            logError("DataServer not initialized");
            return null;
        }
        AbstractConnectionPool dbcp = null;

        // check cached connection pool
        dbcp = fDataServer.fDataSourceConnectionPools.get(dataSourceId);
        if (dbcp != null) {
            return dbcp;
        }

        // explore data sources in the system catalog share one pool
        if (fDataServer.fExploreDsIds.contains(dataSourceId)) {
            return fDataServer.fDbcpExploreDs;
        }
        
        // explore data sources in another catalog share one pool
        if (fDataServer.fExploreExIds.contains(dataSourceId)) {
            return fDataServer.fDbcpExploreEx;
        }

        DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);
        // Explore pools are always built as jdbc, whatever type the caller asked for.
        if (dsd.isExplore()) {
            // the explore data source uses the system catalog
            if (dsd.getCatalog().equals(getCatalog())) {
                if (fDataServer.fDbcpExploreDs == null) {
                    fDataServer.fDbcpExploreDs = (DBConnectionPool) newConnectionPool(dsd, "jdbc");
                }
                fDataServer.fExploreDsIds.add(dataSourceId);
                return fDataServer.fDbcpExploreDs;
            }
            // the explore data source uses a different catalog
            if (fDataServer.fDbcpExploreEx == null) {
                fDataServer.fDbcpExploreEx = (DBConnectionPool) newConnectionPool(dsd, "jdbc");
            }
            fDataServer.fExploreExIds.add(dataSourceId);
            return fDataServer.fDbcpExploreEx;
        }

        // create a new connection pool for the given data source
        dbcp = newConnectionPool(dsd, dataSourceType);
        dbcp = fDataServer.fDataSourceConnectionPools.put(dataSourceId, dbcp);
        return dbcp;
    }

    /**
     * Create a new connection pool for the data source.
     * @param dsd DataSourceDescriptor
     * @param dataSourceType is the type of connection "jdbc" or "servicenow"
     * @return
     * @throws DataServerException 
     */
    private static AbstractConnectionPool newConnectionPool(DataSourceDescriptor dsd, String dataSourceType)
            throws DataServerException {
        int maxActive = dsd.getMaxActive();
        // JDBC pools keep as many idle connections as they allow active ones.
        int maxIdle = maxActive;  // for JDBC
        
        // create a connection pool appropriate for the DS type
        AbstractConnectionPool pool;
        // A null type throws NullPointerException here. The callers in this class always pass
        // "jdbc" or "servicenow". Any other type gets a semaphore only when the descriptor is
        // agent serviced; otherwise it fails.
        if (dataSourceType.equals("jdbc")) {
            pool = new DBConnectionPool(dsd.getName(), dsd.getUrl(), dsd.getUser(), dsd.getPassword(), 
                    dsd.getCatalog(), dsd.getDriver(), maxActive, maxIdle, 
                    dsd.getRdbms());
        } else if (dataSourceType.equals("servicenow")) {
            pool = new ConnectionSemaphore(maxActive, dsd.getRdbms(), dsd.getName());
        } else if (dsd.isAgentServiced()) {
            pool = new ConnectionSemaphore(maxActive, dsd.getRdbms(), dsd.getName());
        } else { 
            // this is not a data source we know how to make from just the type 
            throw new DataServerException("Cannot create a connection pool for type " + dataSourceType);
        }
        // All explore pools report under the "system" tenant, because one pool is shared by data
        // sources from many tenants.
        pool.getStats().setTenantName(dsd.isExplore() ? "system" : dsd.getTenantName());
        return pool;
    }

    /**
     * Get the connection pool for the given data source and create a database connection from that pool.
     * @param dataSourceId
     * @return java.sql.connection
     * @exception QueryException
     * @exception DataServerException 
     */
    public static Connection getConnection(String dataSourceId)
            throws QueryException, DataServerException {
        // A null id means the system pool.
        if (dataSourceId == null) {
            return getConnection();
        }
        // The id must name a jdbc data source. If the pool cached for this id is a
        // ConnectionSemaphore, the cast throws ClassCastException.
        DBConnectionPool dbcp = (DBConnectionPool) getConnectionPool(dataSourceId, "jdbc");
        if (dbcp != null) {
            return dbcp.getConnection();
        }
        return null;
    }

    /**
     * Get a connection semaphore pool for the data source, and block on a semaphore for permission to work with the connection. 
     * @param dataSourceId is the data source required to make one SNOW API call
     * @return a permit for the caller to make one call
     * @throws DataServerException 
     */
    public static ConnectionPermit getPermit(String dataSourceId) throws DataServerException {
        // The id must name a servicenow or agent-serviced data source. A JDBC pool cached under
        // this id makes the cast fail. The call blocks until a permit is free; an interrupt
        // surfaces as DataServerException.
        ConnectionSemaphore dbcp = (ConnectionSemaphore) getConnectionPool(dataSourceId, "servicenow");
        if (dbcp == null) {
            return null;
        }
        try {
            return dbcp.acquire();
        } catch (InterruptedException e) {
            throw new DataServerException(e);
        }
    }

    /**
     * Invalidate the connection pool associated with the data source and remove its tables from the cache.
     * We do this if the data source definition is changed.
     * @param dataSourceId is the data source to invalidate; null is ignored
     * @throws DataServerException 
     */
    public static void invalidateDataSource(String dataSourceId) throws DataServerException {
        // A null id is ignored. The cached pool and every table cached for the data source are
        // dropped, so both are rebuilt from the changed definition.
        if (dataSourceId != null) {
            fDataServer.fDataSourceConnectionPools.invalidate(dataSourceId);
            fDataServer.fTableCache.removeDataSource(dataSourceId);
        }
    }

    /**
     * @param key
     * @return String
     */
    public static String getProperty(String key) {
        return fDataServer.fProperties.getProperty(key);
    }

    /**
     * @param key
     * @param value default value
     * @return String
     */
    public static String getProperty(String key, String value) {
        return fDataServer.fProperties.getProperty(key, value);
    }

    /**
     * @param key
     * @param value default value
     * @return int
     */
    public static int getIntProperty(String key, String value) {
        // A non-numeric value throws NumberFormatException.
        return Integer.parseInt(fDataServer.fProperties.getProperty(key, value));
    }
    
    /**
     * @param key
     * @param value default value
     * @return boolean
     */
    public static boolean getBooleanProperty(String key, boolean value) {
        return StringUtil.checkTrue(fDataServer.fProperties.getProperty(key, String.valueOf(value)));
    }

    /**
     * Get the explore data source url, which is the system data source url from the configuration.
     * @return String
     */
    public static String getExploreDataSourceURL() {
        // The explore and demo URLs both return the system URL, not ds.db.explore.url.
        return getProperty(DB_URL, "jdbc:mysql://localhost");
    }

    /**
     * Get the demo data source url, which is the system data source url from the configuration.
     * @return String
     */
    public static String getDemoDataSourceURL() {
        return getProperty(DB_URL, "jdbc:mysql://localhost");
    }

    /**
     * Set a data server attribute.
     * @param key
     * @param value
     */
    public static void setAttribute(String key, Object value) {
        fDataServer.fAttributes.put(key, value);
    }

    /**
     * Get a data server attribute.
     *  @param key
     *  @return Object
     */
    public static Object getAttribute(String key) {
        // This is the one accessor that tolerates a missing instance, which lets isStarted run
        // before init.
        if (fDataServer == null || fDataServer.fAttributes == null) {
            return null;
        }
        return fDataServer.fAttributes.get(key);
    }

    /**
     * Put the system table descriptor in the cache using its name as the key.
     * The cache has a special area for system tables.
     * @param td TableDescriptor
     */
    protected static void putSystemTableDescriptorInCache(TableDescriptor td) {
        if (td == null) {
            return;
        }
        fDataServer.fTableCache.putSystemTable(td.getName(), td);
    }

    /**
     * Put the table descriptor into the cache using its name as the key.
     * @param dataSourceId is the data source that the table relates to
     * @param td TableDescriptor
     * @throws DataServerException 
     */
    protected static void putTableDescriptorInCache(String dataSourceId, TableDescriptor td) throws DataServerException {
        if (td == null) {
            return;
        }
        fDataServer.fTableCache.put(dataSourceId, td.getName(), td);
    }

    /**
     * Remove the table descriptor from the cache.
     * @param td TableDescriptor
     * @throws DataServerException 
     */
    public static void removeTableDescriptorFromCache(TableDescriptor td) throws DataServerException {
        if (td == null) {
            return;
        }
        fDataServer.fTableCache.remove(td);
    }
    
    /**
     * Remove the table descriptor from the cache.
     * @param dataSourceId is the data source where the table is located
     * @param tableName is the name of the table to remove from the cache
     * @throws DataServerException 
     */
    public static void removeTableDescriptorFromCache(String dataSourceId, String tableName) throws DataServerException {
        if (dataSourceId == null || tableName == null) {
            return;
        }
        fDataServer.fTableCache.removeTable(dataSourceId, tableName);        
    }

    /**
     * Get a system table descriptor from the cache. 
     * @param tableName is the name of the table to get from the cache
     * @return TableDescriptor
     */
    protected static TableDescriptor getSystemTableDescriptorFromCache(String tableName) {
        TableDescriptor td = fDataServer.fTableCache.getSystemTable(tableName);
        // Query("ds_table") needs a descriptor for ds_table before loadDictionaryP1 has filled the
        // cache. This name-only descriptor covers startup and upgrade. It also makes
        // systemTableExists("ds_table") always true.
        if (td == null && tableName.equals("ds_table")) {
            // bootstrap during DS initialization and upgrade
            td = new TableDescriptor();
            td.setName(tableName);
        }
        return td;
    }

    /**
     * Get the table descriptor from the cache.
     * Throws an exception when the table belongs to another tenant than the current user's,
     * unless the user is a system admin.
     * @param dataSourceId is the data source where the table is
     * @param tableName is the name of the table to get from the cache
     * @return TableDescriptor
     * @throws DataServerException 
     */
    private static TableDescriptor getTableDescriptorFromCache(String dataSourceId, String tableName) throws DataServerException {
        // Descriptors with a null tenant are shared and skip the check. So do lookups with no user
        // context. A table in another tenant throws unless the user is a system admin.
        TableDescriptor td = fDataServer.fTableCache.get(dataSourceId, tableName);
        if (td == null) {
            return null;
        }
        IRow user = getUser();
        if (user != null && td.getTenant() != null) {
            if (!user.getValue("ds_tenant").equals(td.getTenant()) && !isSystemAdmin(user)) {
                throw new DataServerException(MessageFormat.format("Attempt to cross the domain boundary. user={0} tableId={1}", user.getValue("user_id"), td.getId()));
            }
        }
        return td;
    }

    /**
     * Get the table descriptor from the cache or construct it.
     * @param dataSourceId is the data source where the table is
     * @param tableName is the name of the table to get from the cache
     * @return TableDescriptor
     * @throws DataServerException 
     */
    public static TableDescriptor getTableDescriptor(String dataSourceId, String tableName) throws DataServerException {
        TableDescriptor td;
        if (dataSourceId == null) {
            // get the system definition from the cache
            td = getSystemTableDescriptorFromCache(tableName);
        } else {
            td = getTableDescriptorFromCache(dataSourceId, tableName);
        }
        // A null data source id that misses the system area is cached through put with a null data
        // source id, not through putSystemTable.
        if (td == null) {
            // construct the table descriptor
            td = new TableDescriptor(dataSourceId, tableName);
            // put it in the cache
            putTableDescriptorInCache(dataSourceId, td);
        }
        return td;
    }
    
    /**
     * Look up the data source and get the table descriptor.
     * @param tableName is the name of the table in the data source
     * @param dataSource is the name of the data source
     * @return
     * @throws DataServerException 
     */
    public static TableDescriptor getTableDescriptorByDataSourceName(String tableName, String dataSource) throws DataServerException {
        if (dataSource != null) {
            String dataSourceId = new DataSourceDescriptor().getByName(dataSource).getId();
            return getTableDescriptor(dataSourceId, tableName);
        } else {
            return getSystemTableDescriptor(tableName);
        }
    }

    /**
     * Get a table descriptor from the system definition cache or dictionary.
     * @param tableName is the name of the table to get from the cache
     * @return TableDescriptor
     * @throws DataServerException 
     */
    public static TableDescriptor getSystemTableDescriptor(String tableName) throws DataServerException {
        // get table definition from cache
        TableDescriptor td = getSystemTableDescriptorFromCache(tableName);
        if (td == null) {
            // construct table descriptor from database
            td = new TableDescriptor(tableName);
            // put it in the cache
            putSystemTableDescriptorInCache(td);
        }
        return td;
    }

    /**
     * Get the table descriptor given the ds_id in ds_table.
     * @param tableDsId is the ds_id in ds_table
     * @return the table descriptor
     * @throws DataServerException
     */
    public static TableDescriptor getTableDescriptorById(String tableDsId) throws DataServerException {
        IRow table = Query.querySingleRow("ds_table", tableDsId);
        if (table == null) {
            return null;
        }
        return getTableDescriptor(table.getValue("data_source"), table.getValue("name"));
    }

    /**
     * Get the system table ID.
     * @param tableName is the unique name of the table
     * @return String is the table ID
     * @throws DataServerException 
     */
    public static String getSystemTableId(String tableName) throws DataServerException {
        return getSystemTableDescriptor(tableName).getId();
    }

    /**
     * Get the system database catalog name.
     */
    public static String getCatalog() {
        return getConnectionPool().getCatalog();
    }

    /**
     * Get the explore database catalog name from the properties file.
     */
    public static String getExploreCatalog() {
        return getProperty(DB_EXPLORE_CATALOG);
    }

    /**
     * A wrapper to help make getResourceAsStream consistent.
     * The resource is located with getResource(), which lets us report an error when it can't be found. 
     * @param resourceXml is the name of the resource to be opened
     * @return InputStream is the resource
     * @throws IOException 
     * @throws DataServerException 
     */
    static InputStream getResourceAsStream(String resourceXml) throws IOException, DataServerException {
        
        ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();
        URL resURL = ctxLoader.getResource(resourceXml);
        if (resURL == null) {
            throw new DataServerException("Can't open file " + resourceXml);
        }
        URLConnection resConn = resURL.openConnection();
        // Caching is turned off so the stream never comes from a shared cached connection. For jar
        // URLs that would reuse a cached JarFile.
        resConn.setUseCaches(false);
        return resConn.getInputStream();
    }
    
    /**
     * Get the input stream for the Java resource.
     * @param resourceName is the file name of the resource
     * @exception DataServerException 
     */
    public static InputStream openResource(String resourceName) throws DataServerException {

        InputStream is = null;
        try {
            is = getResourceAsStream(resourceName);
        } catch (IOException e) {
            throw new DataServerException("Could not locate resource file " + resourceName + " " + e.getMessage());
        }
        if (is == null) {
            throw new DataServerException("Could not locate resource file " + resourceName);
        }
        return is;
    }

    /**
     * Get a string from the Java resource.
     * @param fileName is the name of the Java resource file
     * @return
     * @throws DataServerException 
     */
    public static String readResource(String fileName) throws DataServerException {
        InputStream is = openResource(fileName);
        try {
            return StringUtil.streamToString(is);
        } catch (IOException e) {
            throw new QueryException(e);
        }
    }

    /**
     * Get the RDBMS representation for the system data source.
     * @return String
     */
    public static String getSystemRdbms() {
        return getConnectionPool().getRdbms();
    }

    /**
     * Get the RDBMS representation for a data source.
     * A null data source id means the system data source.
     * @param dataSourceId is the id of the data source
     * @return String
     * @exception DataServerException 
     */
    public static String getRdbms(String dataSourceId) throws DataServerException {
        if (dataSourceId == null) {
            return getSystemRdbms();
        }
        return new DataSourceDescriptor(dataSourceId).getRdbms();
    }
    
    /**
     * Return an instance of the UserAuthenticator class.
     * @return {@link UserAuthenticator}
     */
    public static UserAuthenticator getUserAuthenticator() {
        return new UserAuthenticator();
    }
    
    /**
     * Set the current user session.
     * @param session is the session of the user on the current thread, or null to unset it
     */
    public static void setUserSession(UserSession session) {
        // remove rather than set(null), so the pooled thread holds no entry at all.
        if (session == null) {
            fThreadLocalUserSession.remove();
        } else {
            fThreadLocalUserSession.set(session);
        }
    }

    /**
     * Set the user record identity for the current thread when there is no user session.
     * If the thread has a user session, then throw an exception.
     * @param userDsId is the handle to the user record in ds_user, or null to unset it
     * @throws DataServerException 
     */
    public static void setLightImpersonate(String userDsId) throws DataServerException {
        // getUser ignores the light impersonate user whenever a session exists, so setting it
        // would have no effect.
        if (getUserSession() != null) {
            throw new DataServerException("Light impersonate can only be used by threads without a session");
        }
        if (userDsId == null) {
            fThreadLocalLightImpersonate.remove();
        } else {
            // An unknown id stores whatever querySingleRow returns for it.
            IRow user = Query.querySingleRow("ds_user", userDsId);
            fThreadLocalLightImpersonate.set(user);
        }
    }
    
    /**
     * Light impersonate a tenant by the tenant admin.
     * If the thread has a user session or the tenant has no tenant admin, then throw an exception.
     * @param tenantId is the id of the tenant to use
     * @throws DataServerException 
     */
    public static void setLightImpersonateTenant(String tenantId) throws DataServerException {
        if (getUserSession() != null) {
            throw new DataServerException("Light impersonate can only be used by threads without a session");
        }
        IRow tenantAdmin = new Tenant().getTenantAdmin(tenantId);
        if (tenantAdmin == null) {
            throw new DataServerException("Light impersonate by tenant requires a tenant admin and no tenant admin was found");
        }
        // There is no null form here; clear it with setLightImpersonate(null).
        fThreadLocalLightImpersonate.set(tenantAdmin);
    }

    /**
     * Set the guest user for the current thread.
     * The guest user overrides the session user.
     * @param user IRow row from ds_user for the guest user, or null to unset it
     * @throws DataServerException 
     */
    public static void setGuestImpersonate(IRow user) throws DataServerException {
        if (user == null) {
            fThreadLocalGuestImpersonate.remove();
        } else {
            fThreadLocalGuestImpersonate.set(user);
        }
    }

    /**
     * Get the user's session.
     * @return UserSession
     */
    public static UserSession getUserSession() {
        return fThreadLocalUserSession.get();
    }
    
    /**
     * @return the handle for the user on whose behalf the current thread is running. 
     */
    private static IRow getLightImpersonateUser() {
        return fThreadLocalLightImpersonate.get();
    }
    
    /**
     * @return the handle for the user on whose behalf the current thread is running. 
     */
    private static IRow getGuestImpersonateUser() {
        return fThreadLocalGuestImpersonate.get();
    }
        
    /**
     * Get the user row if there is one or null if there is no user context.
     * The guest impersonate user overrides the user in the session.
     * @return the handle of ds_user for the current user or null if there is no user context
     */
    public static IRow getUser() {
        // guest impersonate overrides session user
        IRow user = getGuestImpersonateUser();
        if (user != null) {
            return user;
        }
        // without a session use the light impersonate user
        UserSession session = getUserSession();
        if (session == null) {
            return getLightImpersonateUser();
        }
        // look for user in the session
        return session.getUser();
    }
    
    /**
     * @return the ds_user.ds_id for the current user or null if there is no user context
     * @throws QueryException 
     */
    public static String getUserDsId() throws QueryException {
        IRow user = getUser();
        if (user == null) {
            return null;
        }
        return user.getValue("ds_id"); 
    }

    /**
     * This is a shortcut for getting the tenant ID.
     * @return the current user's tenant id, or null if there is no user context
     * @throws QueryException 
     */
    public static String getTenant() throws QueryException {
        IRow user = getUser();
        if (user == null) {
            return null;
        }
        return user.getValue("ds_tenant");
    }
    
    /**
     * Check to see if the current user is assigned to one of the roles listed in the input argument,
     * or the user is a system admin.
     * If the roles list are null or empty, return true.
     * @param readRoles is a string of role names separated by commas
     * @return boolean 
     * @throws DataServerException 
     */
    public static boolean userHasRole(String readRoles) throws QueryException, DataServerException {
        return userHasWriteRole(readRoles, null);
    }

    /**
     * Check to see if the current user is assigned to one of the write roles specified,
     * or the user has one of the read roles specified and there are no write roles specified.
     * If there are no read roles or write roles, return true.
     * @param readRoles is a string of role names separated by commas
     * @param writeRoles is a string of role names separated by commas
     * @return boolean
     * @throws QueryException 
     * @throws DataServerException 
     */
    public static boolean userHasWriteRole(String readRoles, String writeRoles) throws QueryException, DataServerException {
        // With no roles on either side access is granted, even without a user.
        if (StringUtil.empty(readRoles) && StringUtil.empty(writeRoles)) {
            return true;
        }
        // system admins can do anything
        if (isSystemAdmin()) {
            return true;
        }
        // get the roles for the user
        StringSet userRoles = getUserRoles(getUserDsId());

        // Write roles take precedence. Read roles are checked only when no write roles are given.
        // For example, with readRoles "a,b" and writeRoles "c", a user holding only "a" gets
        // false. userHasRole passes null write roles, so the read roles are checked.
        String rolesToCheck = StringUtil.empty(writeRoles) ? readRoles : writeRoles;
        String[] roles = StringUtil.splitCSV(rolesToCheck);
        // look for a match in the list
        for (String role : roles) {
            if (userRoles.contains(role)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get a set containing the role_names of the roles assigned to the current user.
     * The roles get cached for performance.  The method {@link #grantUserRole(IRow, String)} should be used to maintain data integrity. 
     * @return StringSet is a set of all the role names that the current user has been assigned to
     * @throws DataServerException
     */
    public static StringSet getUserRoles() throws DataServerException {
        return getUserRoles(getUserDsId());
    }

    /**
     * Get the set of role names assigned to the user.
     * The roles get cached for performance.  
     * You should use {@link #grantUserRole(IRow, String)} to maintain data integrity. 
     * @param userDsId is the id of the user in ds_user
     * @return StringSet is the set of all role names that the user has been assigned to
     * @throws DataServerException
     */
    public static StringSet getUserRoles(String userDsId) throws DataServerException {
        // first see if the roles have been cached
        StringSet list = getUserRolesFromCache(userDsId);
        // On a cache miss the roles are read through fRole and cached for later calls.
        if (list == null) {
            // if the roles are not in the cache
            // get from the database
            list = fDataServer.fRole.getUserRoles(userDsId);
            // put in the cache for next time
            putUserRolesInCache(userDsId, list);
        }
        return list;
    }

    /**
     * Put the user's roles in cache using their ds_id as the key.
     * @param userDsId is the id of the user in ds_user
     * @param userRoles is the user's roles as a string set
     * @throws DataServerException
     */
    protected static void putUserRolesInCache(String userDsId, StringSet userRoles) throws DataServerException {
        // Both arguments are required; null throws.
        if (userDsId == null || userRoles == null) {
            throw new DataServerException("null argument");
        }
        fDataServer.fUserRoleCache.put(userDsId, userRoles);
    }

    /**
     * Get all the user's roles from the cache.
     * @param userDsId is the id of the user in ds_user
     * @return StringSet
     * @throws DataServerException
     */
    protected static StringSet getUserRolesFromCache(String userDsId) throws DataServerException {
        if (userDsId == null) {
            throw new DataServerException("null argument");
        }
        return fDataServer.fUserRoleCache.get(userDsId);
    }

    /**
     * Grant a user the roles specified.
     * 
     * @param user IRow row from ds_user for the user that we are changing
     * @param roles is a comma separated list of role names
     * @throws DataServerException 
     */
    public static void grantUserRoles(IRow user, String roles) throws DataServerException {
        String[] roleList = StringUtil.splitCSV(roles);
        for (String role : roleList) {
            grantUserRole(user, role);
        }
    }
    
    /**
     * Revoke all the roles for the user and set the user's limited flag.
     * @param user IRow row from ds_user for the user that we are changing
     * @throws QueryException 
     */
    public static void revokeAllUserRoles(IRow user) throws QueryException {
        Query query = new Query("ds_user_has_role");
        try {
            // Every role row of the user is deleted, then the limited flag is set and the cached
            // roles are flushed.
            query.addCondition("user", user.getUniqueId());
            query.query();
            while (query.next()) {
                query.delete();
            }
        } finally {
            query.close();
        }
        
        // The limited flag is written only when it changes, which avoids an update for users
        // already limited.
        if (!user.getBooleanValue("limited")) {
            user.setValue("limited", "true");
            user.update();
        }
        
        // flush all roles for the user in cache
        flushUserRolesCache(user.getUniqueId());
    }

    /**
     * Revoke a role from the user.
     * If the user is not limited and the user type becomes readonly, then set the limited flag.
     * @param user IRow row from ds_user for the user that we are changing
     * @param role is the name of the role to revoke
     * @throws DataServerException 
     */
    public static void revokeUserRole(IRow user, String role) throws DataServerException {
        Query query = new Query("ds_user_has_role");
        try {
            query.addCondition("user", user.getUniqueId());
            query.addCondition("role", role);
            query.query();
            while (query.next()) {
                query.delete();
            }
        } finally {
            query.close();
        }
        
        // flush all roles for the user in cache
        // the roles are reloaded from the database on the next request
        flushUserRolesCache(user.getUniqueId());
        
        if (!user.getBooleanValue("limited")) {
            String type = new User().getUserType(user.getUniqueId());
            // A user who is already limited is left as is; the flag is only ever set here, never
            // cleared.
            if (type.equals("readonly")) {
                user.setValue("limited", "true");
                user.update();
            }
        }
    }

    /**
     * Grant a role to the user.
     * If the user is limited and now has the explorer role, then clear the limited flag.
     * @param user IRow row from ds_user for the user that we are changing
     * @param role is the name of the role to grant
     * @throws DataServerException
     */
    public static void grantUserRole(IRow user, String role) throws DataServerException {
        String userDsId = user.getUniqueId();
        // get the user's roles
        StringSet roles = getUserRoles(userDsId);
        // if the list does not contain the role, then grant it
        if (!roles.contains(role)) {
            // do not allow system roles to be granted to the user
            if (role.toLowerCase().startsWith("system")) {
                throw new DataServerException("The role " + role + " is reserved and cannot be granted to the user. Please specify another role name.", null);
            }
            // grant the role
            Query insert = new Query("ds_user_has_role");
            // the target user may be in another tenant, so use the tenant of the target user
            insert.setOverrideTenantSeparation(true);
            insert.setValue("ds_tenant", user.getValue("ds_tenant"));
            insert.setValue("user", userDsId);
            insert.setValue("role", role);
            insert.insert();
            // add child roles to the set of roles that are granted to the user
            roles.add(role);
            // Child roles are expanded before the explorer check. A user therefore also loses the
            // limited flag when explorer is granted only as a child of the requested role.
            new Role().addChildRoles(roles);
            // update the cache with the new set of roles
            putUserRolesInCache(userDsId, roles);
            if (user.getBooleanValue("limited") && roles.contains("explorer")) {
                user.setValue("limited", "false");
                user.update();
            }
        }
    }

    /**
     * Flush all the user role sets from the cache. 
     */
    protected static void flushUserRolesCache() {
        // A new instance replaces the old one instead of removing entries.
        fDataServer.fUserRoleCache = new UserRoleCache();
    }

    /**
     * Flush the role names from the cache that are assigned to a user. 
     * @param userDsId is the ds_id of the user in ds_user
     */
    protected static void flushUserRolesCache(String userDsId) {
        fDataServer.fUserRoleCache.remove(userDsId);
    }

    /**
     * Flush the role has role cache.
     * @throws QueryException 
     */
    protected static void flushRoleHasRoleCache() throws QueryException {
        fDataServer.fRole.clearCache();
    }

    /**
     * Put the key into the five minute cache.
     * @param key
     * @param value
     * @return
     */
    protected static String putInFiveMinuteCache(String key, String value) {
        return fDataServer.fFiveMinuteCache.put(key, value);
    }
    
    /**
     * Get a value from the five minute cache.
     * @param key
     * @return
     */
    protected static String getFromFiveMinuteCache(String key) {
        return fDataServer.fFiveMinuteCache.get(key);
    }

    /**
     * Check to see if the current user row handle has system administrator rights.
     * @return boolean is true if the user has system administrator rights
     * @throws DataServerException
     */
    public static boolean isSystemAdmin() throws DataServerException {
        IRow user = getUser();
        if (user == null) {
            // no user context, e.g. background threads
            return true;
        }
        return isSystemAdmin(user);
    }
    
    /**
     * Check to see if the user has system administrator rights.
     * @param user IRow row from ds_user for the user to be tested
     * @return boolean is true if the user has system administrator rights
     * @throws DataServerException
     */
    public static boolean isSystemAdmin(IRow user) throws DataServerException {
        // the user needs the system_admin role and must be in the system tenant
        return getUserRoles(user.getValue("ds_id")).contains("system_admin") && isSystemTenantUser(user);
    }

   /**
   * Check to see if the user is defined in the system tenant.
   * @param user IRow row from ds_user for the user to be tested
   * @return true if the user is a member of the system tenant
   * @throws DataServerException 
   */
    public static boolean isSystemTenantUser(IRow user) throws DataServerException {
        // The tenant id is compared with the same literal that createSystemDataSource assigns. A
        // null tenant becomes blank and gives false.
        return StringUtil.nullToBlank(user.getValue("ds_tenant")).equals("505085b4920e4e9baffcc1260db09f65");
    }

    /**
     * Check to see if the user is a tenant admin.
     * @param user IRow row from ds_user for the user to be tested
     * @return boolean is true when the user is a tenant admin
     * @throws DataServerException
     */
    public static boolean isTenantAdmin(IRow user) throws DataServerException {
        if (user == null) {
            return false;
        }
        return getUserRoles(user.getUniqueId()).contains("tenant_admin");
    }

    /**
     * Get the stats of the system connection pool.
     * @return ConnectionPoolStats
     */
    public static ConnectionPoolStats getSystemConnectionPoolStats() {
        return fDataServer.fDbcp.getStats();
    }
    
    /**
     * Get the stats of the explore connection pool in the system catalog.
     * @return ConnectionPoolStats, or null if the pool has not been created
     */
    public static ConnectionPoolStats getExploreDsConnectionPoolStats() {
        if (fDataServer.fDbcpExploreDs == null) {
            return null;
        }
        return fDataServer.fDbcpExploreDs.getStats();
    }
    
    /**
     * Get the stats of the explore connection pool in another catalog.
     * @return ConnectionPoolStats, or null if the pool has not been created
     */
    public static ConnectionPoolStats getExploreExConnectionPoolStats() {
        if (fDataServer.fDbcpExploreEx == null) {
            return null;
        }
        return fDataServer.fDbcpExploreEx.getStats();
    }

    /**
     * Get an array containing all the keys in the connection cache.
     * @return String[]
     */
    public static String[] getConnectionPoolKeys() {
        return fDataServer.fDataSourceConnectionPools.keySet().toArray(new String[0]);
    }

    /**
     * Get the stats of the cached connection pool for the data source ID that is passed in.
     * @param dataSourceId is the unique database id of an entry in ds_data_source.
     * @return ConnectionPoolStats for the data source requested, or null if there is no pool in the cache
     */
    public static ConnectionPoolStats getConnectionPoolStats(String dataSourceId) {
        AbstractConnectionPool dbcp = fDataServer.fDataSourceConnectionPools.get(dataSourceId);
        if (dbcp == null) {
            return null;
        }
        return dbcp.getStats();
    }

    /**
     * Create a demo data source if it does not exist yet.
     * @return String is the ID of the data source
     * @throws DataServerException 
     */
    public static String createDemoDataSource() throws DataServerException {
        // An existing data source named ds_demo is reused, so repeated calls create it once.
        DataSourceDescriptor dsd = new DataSourceDescriptor().lookupByName("ds_demo");
        if (dsd != null) {
            return dsd.getId();
        }
        return createSystemDataSource("ds_demo", "Demo", 
                Integer.parseInt(fDataServer.getProperty(DEMO_DB_MAX_ACTIVE, "20")), 
                "The demo data source provides demo tables for demo and training",
                false);
    }

    /**
     * Create the explore data source.
     * This data source holds the tables that were uploaded or imported from other sources.
     * @return String is the ID of the data source
     * @throws DataServerException 
     * @throws NumberFormatException 
     */
    public static String createExploreDataSource() throws NumberFormatException, DataServerException {
        // Each explore setting falls back to the matching system key. With only
        // ds.db.explore.catalog set, the URL, user, password and driver come from ds.db.*. A key
        // missing in both places yields null.
        String url = fDataServer.getProperty(DB_EXPLORE_URL, fDataServer.getProperty(DB_URL));
        String user = fDataServer.getProperty(DB_EXPLORE_USER, fDataServer.getProperty(DB_USER));
        String pass = fDataServer.getProperty(DB_EXPLORE_PASS, fDataServer.getProperty(DB_PASS));
        String catalog = fDataServer.getProperty(DB_EXPLORE_CATALOG, fDataServer.getProperty(DB_CATALOG));
        String driver = fDataServer.getProperty(DB_EXPLORE_DRIVER, fDataServer.getProperty(DB_DRIVER));
        return createSystemDataSource("explore", 
                StringUtil.labelFromName("explore"), 
                Integer.parseInt(fDataServer.getProperty(EXPLORE_DB_MAX_ACTIVE, "20")), 
                "The explore data source holds the tables that were uploaded"
                + " or imported from other sources",
                true,
                url, user, pass, catalog, driver);
    }

   /**
    * Create a data source using the system database settings.
    * @param name is the name of the data source
    * @param label is the label of the data source
    * @param maxActive is how many active connections can be sustained
    * @param description is the description of the data source
    * @param explore is true when the data source is the explore data source, i.e. flag it
    * @return the ID of the data source
    * @throws DataServerException 
    */
    private static String createSystemDataSource(String name, String label, int maxActive, String description, boolean explore) 
        throws DataServerException {
        // Unlike the constructor, there are no code defaults here; a missing key is stored as
        // null.
        String url = fDataServer.getProperty(DB_URL);
        String user = fDataServer.getProperty(DB_USER);
        String pass = fDataServer.getProperty(DB_PASS);
        String catalog = fDataServer.getProperty(DB_CATALOG);
        String driver = fDataServer.getProperty(DB_DRIVER);
        return createSystemDataSource(name, label, maxActive, description, explore, url, user, pass, catalog, driver);
    }
    
    /**
     * Create a data source with the given database settings.
     * @param name is the name of the data source
     * @param label is the label of the data source
     * @param maxActive is how many active connections can be sustained
     * @param description is the description of the data source
     * @param explore is true when the data source is the explore data source, i.e. flag it
     * @param url is the jdbc url for the data source
     * @param user is the user name for the database
     * @param pass is the password for the database
     * @param catalog is the catalog to use
     * @param driver is the jdbc driver to use
     * @return the ID of the data source
     * @throws DataServerException 
     */
    private static String createSystemDataSource(String name, String label, int maxActive, String description, boolean explore,
            String url, String user, String pass, String catalog, String driver) 
        throws DataServerException {

        DataSourceDescriptor dsd = new DataSourceDescriptor();
        dsd.setName(name);
        dsd.setLabel(label);
        dsd.setType("jdbc");
        dsd.setUrl(url);
        dsd.setUser(user);
        dsd.setPassword(pass);
        dsd.setCatalog(catalog);
        dsd.setDriver(driver);
        dsd.setMaxActive(maxActive);
        dsd.setDescription(description);
        dsd.setExplore(explore?"true":"false");
        dsd.setRdbms("mysql");
        // isSystemAdmin is also true with no user context, so explore data sources created by
        // background threads also get this tenant.
        if (explore && isSystemAdmin()) {
            // an explore data source created by a system admin belongs to the system tenant
            dsd.setTenant("505085b4920e4e9baffcc1260db09f65");
        }
        dsd.insertDB();
        return dsd.getId();
    }

    /**
     * Log an event in the event log.
     * @param action is the action performed
     * @param parameter1
     * @param parameter2
     */
    public static void logEvent(String action, String parameter1, String parameter2) {
        logEvent(action, parameter1, parameter2, null);
    }

    /**
     * Log an event in the event log once the data server is started.
     * @param action is the action performed
     * @param parameter1
     * @param parameter2
     * @param parameter3
     */
    public static void logEvent(String action, String parameter1, String parameter2, String parameter3) {
        // Nothing is written until the server is started. Insert failures are only printed, so
        // logging never fails the caller. The user comes from the thread context and is null when
        // there is none.
        if (!isStarted()) {
            return;
        }
        try {
            Query query = new Query("ds_event_log");
            query.setValue("user", getUserDsId());
            query.setValue("action", action);
            query.setValue("parameter_1", limitSize(parameter1));
            query.setValue("parameter_2", limitSize(parameter2));
            query.setValue("parameter_3", limitSize(parameter3));
            query.insert();
        } catch (Exception e) {
            // logging must not fail the caller
            e.printStackTrace();
        }
    }
    
    /**
     * Truncate a log parameter to the maximum length for the database
     * @param param
     * @return truncated parameter
     */
    private static String limitSize(String param) {
        if (param == null) {
            return null;
        }
        // The cap is counted in UTF-16 chars. A 5000-char stack trace keeps its first 4000 chars.
        if (param.length() > MAX_EVENT_LOG_PARAM_LENGTH) {
            param = param.substring(0, MAX_EVENT_LOG_PARAM_LENGTH);
        }
        return param;
    }
    
    /**
     * @return true when the data server is initialized and ready to handle requests  
     */
    public static boolean isStarted() {
        return getAttribute(SERVER_STARTED) != null;
    }
    
    /**
     * @return true when an upgrade is running 
     */
    public static boolean isUpgrading() {
        return fDataServer.fUpgrading;
    }

    /**
     * @return true when the system cache is being flushed 
     */
    public static boolean isFlushing() {
        return fDataServer.fFlushing;
    }
    
    /**
     * Log the exception as an error event.
     * @param exception
     * @param message
     */
    private static void logEvent(Throwable exception, String message) {
        logEvent(exception, message, null);
    }

    /**
     * Log the exception as an error event.
     * The stack trace becomes parameter2.
     * @param exception
     * @param message
     * @param param3
     */
    private static void logEvent(Throwable exception, String message, String param3) {
        logEvent("error", exception, message, param3);
    }

    /**
     * Log the exception as an event with the given level.
     * The stack trace becomes parameter2.
     * @param level is the level of error: error or warning
     * @param exception
     * @param message
     * @param param3
     */
    private static void logEvent(String level, Throwable exception, String message, String param3) {
        String param2 = stackTrace(exception);
        logEvent(level, message, param2, param3);
    }

    /**
     * Get the stack trace from the exception and return it as a string.
     * @param exception
     * @return
     */
    private static String stackTrace(Throwable exception) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        // The user message is printed ahead of the trace so that it is stored with parameter_2.
        if (exception instanceof DataServerException) {
            if (((DataServerException) exception).getUserMessage() != null) {
                printWriter.println(((DataServerException) exception).getUserMessage());
            }
        }
        exception.printStackTrace(printWriter);
        return result.toString();
    }

    /**
     * Initialize the cache of tables and their table descriptors.
     * @throws DataServerException
     */
    private void flushCache() throws DataServerException {
        // A fresh cache replaces the old one, so tables not in ds_table drop out until they are
        // looked up again.
        fTableCache = new TableDescriptorCache();
        loadDictionary();
    }

    /**
     * Flush all the internal caches and reload the system dictionary.
     * 
     * @throws DataServerException
     */
    public static void flush() throws DataServerException {
        // fFlushing is true while the caches reload and is cleared in finally, even on failure.
        // The table cache reloads first, then the role caches are cleared.
        fDataServer.fFlushing = true;
        try {
            fDataServer.flushCache();
            flushUserRolesCache();
            flushRoleHasRoleCache();
            logEvent("flush", null, null);
        } finally {
            fDataServer.fFlushing = false;
        }
    }

    /**
     * Generate an AES key and write it to the key store file for the server id.
     * @param serverId is the unique ID of the server
     * @throws DataServerException
     */
    public static void writeAESKeyFile(String serverId) throws DataServerException {
        fDataServer.writeServerAESKeyFile(serverId);
    }
    
    /**
     * Generate an AES key and write it to the key store file for the server id. 
     * @param serverId is the unique ID of the server
     * @throws DataServerException
     */
    public void writeServerAESKeyFile(String serverId) throws DataServerException {
        // Every server keeps its key in one shared properties file in the conf folder, stored
        // under "<serverId>.key". Existing entries are loaded first so that other servers' keys
        // survive the rewrite. The owner is given write permission before loading, because the end
        // of this method leaves the file read-only.
        String path = new StringBuilder(getServerConfPath()).append(AES_KEY_FILE).toString();
        File file = new File(path);

        // generate random key
        String key = new AES().genKey();
        BufferedWriter writer = null;
        Properties props = new Properties();
        try {
            // keep the existing entries of the key store and add the new one
            if (file.exists()) {
                file.setWritable(true, true);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                    props.load(reader);
                }
            } else {
                file.createNewFile();
            }
            // FileOutputStream truncates the file, so the whole property set (old entries plus the
            // new key) is written back in one store call.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            props.setProperty(new StringBuilder(serverId).append(SERVER_KEY_SUFFIX).toString(), key);
            props.store(writer, null);
            writer.close();
            
        } catch (Exception e) {
            throw new DataServerException(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {}
            }                                
        }
        // make the key file readable by the owner only
        file.setExecutable(false, false);
        file.setWritable(false, false);
        file.setReadable(false, false);
        file.setReadable(true, true);
        
        DataServer.log("Key file written: " + file.getAbsolutePath());
    }
    
    /**
     * Get the server's AES key.
     * @return String is the AES key
     * @throws DataServerException
     */
    public static String getAESKey() throws DataServerException {
        return fDataServer.getServerAESKey();
    }
    
    /**
     * Get the server's AES key.
     * @return String is the AES key
     * @throws DataServerException
     */
    private String getServerAESKey() throws DataServerException {
        // read the key from the file once per server runtime
        if (fAESKey != null) {
            return fAESKey;
        }
        String path = new StringBuilder(getServerConfPath()).append(AES_KEY_FILE).toString();
        File file = new File(path);
        String key = null;
        String serverId = getServerId();
        Properties props = new Properties();
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                props.load(reader);
            }
            // The entry name is the server id from ds_server_info plus ".key". For a server id
            // "abc" the entry is "abc.key". It must match the id passed to writeAESKeyFile when
            // the database was initialised.
            key = props.getProperty(new StringBuilder(serverId).append(SERVER_KEY_SUFFIX).toString());
            if (key == null) {
                throw new DataServerException("Key missing in key store!");
            }
            fAESKey = key;
            return key;
        } catch (IOException e) {
            throw new DataServerException(e);
        }
    }

    /**
     * Get the path to the conf folder: the web app root followed by ../../conf/
     * @return String
     */
    public static String getConfPath() {
        return fDataServer.getServerConfPath();
    }
    
    /**
     * Get the real path of the web app root
     * @return
     */
    public static String getServletFolderPath() {
        return fDataServer.fServletContextRealPath;
    }

    /**
     * Get the path to the conf folder: the web app root followed by ../../conf/
     * @return String
     */
    private String getServerConfPath() {
        return new StringBuilder(fServletContextRealPath).append(CONF_PATH).toString();
    }

    /**
     * @return the server ID
     * @throws DataServerException
     */
    private String getServerId() throws DataServerException {
        // The id is read from the first ds_server_info row once and kept for the server's
        // lifetime. An empty table throws.
        if (fServerId != null) {
            return fServerId;
        }
        Query query = new Query("ds_server_info");
        try {
            query.query();
            if (!query.next()) {
                throw new DataServerException("data missing in ds_server_info table");
            }
            fServerId = query.getValue("server_id");
            return fServerId;
        } finally {
            query.close();
        }
    }

    /**
     * Check if server ID is the same value stored in the data store.
     * @return true if the server Id is the same value stored in the data store.
     * @throws DataServerException
     */
    public static boolean checkServerId(String value) throws DataServerException {
        // A null value is never a match.
        return value != null && value.equals(getDataServer().getServerId());
    }

    /**
     * @return the dev mode
     */
    public static boolean isDevMode() {
        return fDataServer.fDevMode;
    }

    /**
     * @return the maintenance mode
     */
    public static boolean isMaintenanceMode() {
        return fDataServer.fMaintenanceMode;
    }

    /**
     * @return the www URL
     */
    public static String getWWW() {
        return fDataServer.fWWW;
    }
    
    /**
     * Return the URL for this instance with the context attached.
     * @param request the HTTP request
     * @return the URL for this instance with the context attached.
     */
    public static String getExploreURL(HttpServletRequest request) {
        String scheme = request.getScheme();
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();
        
        String url = scheme + "://" + serverName;
        // The default port is omitted. Scheme http, port 8080 and context "/app" give "http" +
        // "://" + server name + ":8080" + "/app". https on 443 gives no port.
        if (scheme.equals("http") && serverPort != 80 ||
                scheme.equals("https") && serverPort != 443) {
            url += ":" + serverPort;
        }
        // The root context is "" and adds nothing; "/" is skipped explicitly.
        if (contextPath != null && !contextPath.equals("/")) {
            url += contextPath;
        }
        return url;
    }
    
    public static void saveTableDataLength(TableDescriptor table) throws DataServerException {
        IRow t = Query.querySingleRow("ds_table", table.getId());
        if (t == null) {
            throw new QueryException("Could not find table in the database. ds_id=" + table.getId());
        }
        // The stored length is updated and the descriptor dropped from the cache, so the next
        // lookup reads the new value.
        t.setIntValue("data_length", table.getDataLength());
        t.update();
        DataServer.removeTableDescriptorFromCache(table);
    }
    
    /**
     * @param tableName is the name of the table in ds_table
     * @return true the if system table exists
     */
    public static boolean systemTableExists(String tableName) {
        return DataServer.getSystemTableDescriptorFromCache(tableName) != null;
    }
    
    /**
     * Get client IP address, followed by the x-forwarded-for header when present
     * @param request
     * @return
     */
    public static String getClientIP(HttpServletRequest request) {
        // The result is the remote address, followed by the forwarded header in parentheses when
        // present, e.g. "<proxy> (<client>, <proxy>)". Callers must not parse it as a single
        // address.
        String addr = request.getHeader("x-forwarded-for");
        // behind a proxy getRemoteAddr() gives us the proxy ip
        String clientIp = request.getRemoteAddr();
        if (!StringUtil.empty(addr)) {
            clientIp = clientIp + " (" + addr + ")";
        }
        return clientIp;
    }
}
