/*
 * Runs a long-lived agent that polls a data server over HTTP for work and hands each request to a
 * worker pool through a blocking queue, while keeping JDBC connection pools for locally configured
 * data sources. main parses the -p:, -l: and -d arguments, redirects stdout and stderr to a log
 * file, then builds the Agent (which loads the properties file and starts the worker pool) and
 * enters run. run repeats cycle: askForWork posts credentials to the server's agent endpoint, and
 * any reply other than no_work is parsed into an AgentRequest and queued for
 * getNextRequestFromQueue. Data source settings live in the shared Properties object and are
 * cached by id, first as descriptors and then as connection pools.
 */
package da;

import ds.AES;
import ds.CookieManager;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.HTTPConnection;
import ds.HTTPConnectionException;
import ds.HTTPErrorException;
import ds.IConstants;
import ds.QueryException;
import ds.StringUtil;
import ds.cs.AgentRequest;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Agent implements IConstants, IAgentConstants {

  private static final String VERSION = "2018-04-05";

  private static final String SERVER_URL = "ds.url";

  private static final String SERVER_USER = "ds.username";

  private static final String SERVER_PASS = "ds.password";

  private static final String SERVER_CREDENTIALS_ENCRYPTED = "ds.credentials_encrypted";

  private static final String AGENT_DEBUG = "agent.debug";

  private static final String WAIT_BEFORE_RETRY = "agent.wait_before_retry";

  private static final String WAIT_AFTER_LOGIN_FAILED = "agent.wait_after_login_failed";

  /**
   * Seconds to sleep between attempts to open a missing properties file in readConfiguration.
   */
  private static final int PROPERTIES_FILE_WAIT_BEFORE_RETRY = 30;

  /**
   * Size in bytes (1,048,576) above which redirectLog starts the log over instead of appending.
   */
  private static final int LOG_FILE_MAX_LENGTH = 1024 * 1024;

  /**
   * Static so that the -d argument, parsed before any Agent exists, and the agent.debug property
   * can both switch it on; nothing here switches it off again.
   */
  private static boolean fDebug;

  private static String fPropertiesFile; // passed in via -p parameter

  /**
   * Log path from -l:, or the temp-dir agent.log path that redirectLog fills in when none was
   * given.
   */
  private static String fLogFile;

  private String fPropertiesPath;

  private Properties fProperties;

  private String fServerUrl;

  private String fServerUser;

  private String fServerPass;

  private boolean fCredentialsEncrypted;

  private int fWaitBeforeRetry;

  private int fWaitAfterLoginFailed;

  private CookieManager fCookieManager;

  /**
   * Unbounded queue between the polling loop, which produces requests, and callers of
   * getNextRequestFromQueue, which consume them.
   */
  private LinkedBlockingQueue<AgentRequest> fQueue;

  private AgentWorkerPool fWorkerPool;

  /**
   * Pools keyed by data source id; the cache's put keeps the first pool stored for an id.
   */
  private AgentConnectionPoolCache fDataSourceConnectionPools;

  private HashMap<String, DataSourceDescriptor> fDataSourceDescriptors; // caches data source descriptors by ID

  /**
   * Configuration is loaded before any property is read, so every getProperty call below sees the
   * file's contents, and the worker pool starts last, once the queue, cookie manager and settings
   * exist. Missing server settings stay null, and a non-numeric wait setting (in seconds) makes
   * parseInt throw out of the constructor.
   */
  public Agent(String propertiesPath) throws UnsupportedEncodingException, FileNotFoundException, IOException, DataServerException {
    fQueue = new LinkedBlockingQueue<AgentRequest>();
    fDataSourceConnectionPools = new AgentConnectionPoolCache();
    fDataSourceDescriptors = new HashMap<String, DataSourceDescriptor>();
    fPropertiesPath = propertiesPath;
    fProperties = new Properties();
    readConfiguration();
    fServerUrl = getProperty(SERVER_URL);
    fServerUser = getProperty(SERVER_USER);
    fServerPass = getProperty(SERVER_PASS);
    fCredentialsEncrypted = Boolean.parseBoolean(getProperty(SERVER_CREDENTIALS_ENCRYPTED, "false"));
    fWaitBeforeRetry = Integer.parseInt(getProperty(WAIT_BEFORE_RETRY, "60"));
    fWaitAfterLoginFailed = Integer.parseInt(getProperty(WAIT_AFTER_LOGIN_FAILED, "3600"));
    boolean agentDebug = Boolean.parseBoolean(getProperty(AGENT_DEBUG, "false"));
    // The property can only turn debug on; it never clears a -d given on the command line.
    if (agentDebug) {
      fDebug = true;
    }
    if (fDebug) {
      DataServer.log("Agent debug is on");
      // Replaces the JVM-wide default SSLContext, so it affects every HTTPS connection opened
      // afterwards; a setup failure is thrown out of the constructor.
      setSSLIgnoreBadCertificate();
    }
    fCookieManager = new CookieManager();
    fWorkerPool = new AgentWorkerPool(this);
    fWorkerPool.start();
  }

  /**
   * Blocks until the properties file can be opened, retrying every 30 seconds while it is missing;
   * an interrupt during the wait ends the process. Other I/O errors, such as a failed read,
   * propagate to the constructor.
   */
  private void readConfiguration() throws IOException, UnsupportedEncodingException, FileNotFoundException {
    FileInputStream stream;
    boolean done = false;
    File file = new File(fPropertiesPath);
    DataServer.log(file.getAbsolutePath());
    while (!done) {
      stream = null;
      try {
        stream = new FileInputStream(file);
        fProperties.load(new BufferedReader(new InputStreamReader(stream, "UTF-8")));
        done = true;
      } catch (FileNotFoundException e) {
        DataServer.logError(e, "Error reading configuration file");
        try {
          Thread.sleep(PROPERTIES_FILE_WAIT_BEFORE_RETRY * 1000);
        } catch (InterruptedException e1) {
          DataServer.log(e1.getMessage());
          DataServer.log("Agent interrupted, exiting");
          System.exit(0);
        }
      } finally {
        // Runs for every attempt, so a stream opened before a failed load is still closed.
        if (stream != null) {
          stream.close();
        }
      }
    }
  }

  public String getVersion() {
    return VERSION;
  }

  /**
   * Parameters are parsed before redirectLog so a -l: path is used, and the log is redirected
   * before the -p check so that error is written to the log file.
   */
  public static void main(String[] args) {
    try {
      if (args.length < 1) {
        throw new DataServerException("usage: agent <parameters>");
      }
      processParameters(args);
      redirectLog();
      if (fPropertiesFile == null) {
        throw new DataServerException("missing properties-file (-p) parameter");
      }
      Agent agent = new Agent(fPropertiesFile);
      agent.run(); // main processing loop
    } catch (Exception e) {
      // When no log path has been set yet, redirect to the temp-dir log once more so the error
      // below is recorded there; a second failure is ignored.
      if (fLogFile == null) {
        try {
          redirectLog();
        } catch (FileNotFoundException e1) {
        }
      }
      DataServer.logError(e, "Exception caught in main loop");
      for (String arg : args) {
        DataServer.log("parameter: " + arg);
      }
    }
  }

  /**
   * Points System.out and System.err at one auto-flushing PrintStream. For example, a
   * 2,000,000-byte log is over the 1,048,576 limit and is reopened empty, while a missing file has
   * length 0 and is created in append mode.
   */
  public static void redirectLog() throws FileNotFoundException {
    if (fLogFile == null) {
      fLogFile = getTempFileName("agent.log");
    }
    File log = new File(fLogFile);
    boolean append = true;
    if (log.length() > LOG_FILE_MAX_LENGTH) { // Rather than grow the log indefinitely, start the file over
      append = false;
    }
    PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(log, append)), true);
    System.setOut(ps);
    System.setErr(ps);
  }

  /**
   * Joins java.io.tmpdir and name with exactly one separator: both /tmp and /tmp/ give
   * /tmp/agent.log.
   */
  private static String getTempFileName(String name) {
    String separator = File.separator;
    String fileName = System.getProperty("java.io.tmpdir");
    if (!fileName.endsWith(separator)) {
      fileName = fileName + separator;
    }
    fileName = fileName + name;
    return fileName;
  }

  /**
   * Unrecognised arguments are ignored and a repeated option overwrites the earlier value; e.g.
   * -p:agent.properties sets fPropertiesFile to agent.properties by dropping the three-character
   * prefix.
   */
  public static void processParameters(String[] args) throws DataServerException {
    for (String arg : args) {
      if (arg.startsWith("-p:")) {
        fPropertiesFile = arg.substring(3);
      } else if (arg.startsWith("-l:")) {
        fLogFile = arg.substring(3);
      } else if (arg.equals("-d") || arg.equals("debug")) {
        fDebug = true;
      }
    }
  }

  public static void stop() {
    DataServer.log("Agent stopped, exiting");
    System.exit(0);
  }

  /**
   * Polls again at once while cycles succeed; after a failure it sleeps fWaitAfterLoginFailed
   * seconds (default 3600) on an HTTP 401, otherwise fWaitBeforeRetry (default 60). Catching
   * Throwable keeps the loop going through errors thrown by a cycle.
   */
  public void run() {
    int waitSeconds;
    DataServer.log("Agent started");
    while (!Thread.currentThread().isInterrupted()) {
      try {
        cycle();
      } catch (Throwable e) {
        if ((e instanceof HTTPErrorException) && ((HTTPErrorException) e).getResponseCode() == 401) {
          DataServer.logError(e, "Agent login failed");
          waitSeconds = fWaitAfterLoginFailed;
        } else {
          DataServer.logError(e, "Exception caught in run loop");
          waitSeconds = fWaitBeforeRetry;
        }
        try {
          // Seconds become milliseconds in int arithmetic, e.g. 3600 becomes 3,600,000.
          Thread.sleep(1000 * waitSeconds);
        } catch (InterruptedException e1) {
          DataServer.log(e1.getMessage());
          DataServer.log("Agent interrupted, exiting");
          System.exit(0);
        }
      }
    }
    DataServer.log("Agent exiting");
  }

  /**
   * Fetches at most one request per call; offer on this unbounded queue does not reject it.
   */
  public void cycle() throws MalformedURLException, IOException, DataServerException {
    AgentRequest agentRequest = askForWork();
    if (agentRequest == null) return;
    fQueue.offer(agentRequest);
  }

  /**
   * Opens the agent endpoint, posts the work request and reads the full reply; a reply starting
   * with no_work yields null, anything else is logged and parsed as an XML request.
   */
  private AgentRequest askForWork() throws MalformedURLException, IOException, DataServerException {
    DataServer.log("Asking for work");
    HTTPConnection conn = connect("agent");
    DataServer.log("Connection opened, posting request for work");
    postRequestForWork(conn);
    BufferedReader reader = conn.getReader();
    String data = readServerReply(reader);
    if (data.startsWith("no_work")) {
      DataServer.log("Server reply: no work");
      return null;
    }
    DataServer.log("Server reply: " + data);
    AgentRequest agentRequst = AgentRequest.fromXMLString(data);
    return agentRequst;
  }

  /**
   * Reads to end of stream one character at a time, then closes the reader, so the connection's
   * reader cannot be read again afterwards.
   */
  public static String readServerReply(BufferedReader reader) throws IOException {
    StringBuffer buf = new StringBuffer();
    int c;
    while ((c = reader.read()) != -1) {
      buf.append((char) c);
    }
    reader.close();
    return buf.toString();
  }

  /**
   * Sends a form body such as s_agent=yes&s_action=get_work&username=u&password=p, with both
   * values URL-encoded as UTF-8; a missing ds.username or ds.password leaves null, which makes
   * URLEncoder.encode throw. Cookies from the response are stored so connect can send them on
   * later requests.
   */
  private void postRequestForWork(HTTPConnection conn) throws IOException, HTTPConnectionException {
    String request = "";
    request += "s_agent=yes"; // let server know it's a service agent asking for work
    request += "&s_action=get_work";
    request += "&username=" + URLEncoder.encode(fServerUser, "UTF-8");
    request += "&password=" + URLEncoder.encode(fServerPass, "UTF-8");
    if (fCredentialsEncrypted) {
      request += "&credentials_encrypted=yes";
    }
    conn.post(request);
    fCookieManager.receiveCookies(conn);
  }

  /**
   * The URL is the server URL, a slash and the processor, so a ds.url of X with processor agent
   * gives X/agent. The connection is opened before stored cookies are attached, and its hostname
   * verifier is replaced only in debug mode for HTTPS.
   */
  public HTTPConnection connect(String processor) throws DataServerException, MalformedURLException, IOException {
    HTTPConnection conn = new HTTPConnection(fServerUrl + "/" + processor);
    conn.openConnection();
    if (fDebug && conn.getURLConnection() instanceof HttpsURLConnection) {
      setSSLIgnoreBadHost(conn);
    }
    fCookieManager.sendCookies(conn);
    return conn;
  }

  /**
   * Blocks the caller until a request is queued; an interrupt while waiting surfaces as
   * InterruptedException.
   */
  public AgentRequest getNextRequestFromQueue() throws InterruptedException {
    return fQueue.take();
  }

  public String getProperty(String name) {
    return fProperties.getProperty(name);
  }

  public String getProperty(String name, String defaultValue) {
    return fProperties.getProperty(name, defaultValue);
  }

  /**
   * The key matters only when neither the pool nor its descriptor is cached yet, since it decrypts
   * the stored settings.
   */
  public Connection getConnection(String dataSourceId, String key) throws QueryException, DataServerException {
    AgentConnectionPool pool = getConnectionPool(dataSourceId, key);
    return pool.getConnection();
  }

  public void freeConnection(String dataSourceId, Connection connection) throws QueryException, DataServerException {
    if (connection == null) return;
    AgentConnectionPool pool = getConnectionPool(dataSourceId, null);
    pool.freeConnection(connection);
  }

  /**
   * Creates the pool on first use from the descriptor, with maxIdle equal to maxActive. If two
   * threads build a pool for the same id at once, the cache's put returns whichever was stored
   * first, so both callers share that one.
   */
  public AgentConnectionPool getConnectionPool(String dataSourceId, String key) throws QueryException, DataServerException {
    AgentConnectionPool dbcp = null;
    dbcp = fDataSourceConnectionPools.get(dataSourceId);
    if (dbcp != null) return dbcp;
    DataSourceDescriptor dsd = getDataSource(dataSourceId, key);
    int maxActive = dsd.getMaxActive();
    int maxIdle = maxActive;
    dbcp = new AgentConnectionPool(dsd.getName(), dsd.getUrl(), dsd.getUser(), dsd.getPassword(), dsd.getCatalog(), dsd.getDriver(), maxActive, maxIdle, dsd.getRdbms());
    dbcp = fDataSourceConnectionPools.put(dsd.getId(), dbcp);
    return dbcp;
  }

  /**
   * The cache lookup and insert are each synchronized but decryption runs outside the lock, so
   * concurrent misses may both build a descriptor and the later put replaces the earlier. Every
   * setting except max_active, bind_datetime_as_timestamp and time_zone is decrypted with key;
   * max_active must be a plain integer, and a missing one makes parseInt throw
   * NumberFormatException.
   */
  public DataSourceDescriptor getDataSource(String dataSourceId, String key) throws DataServerException {
    DataSourceDescriptor dsd = null;
    synchronized (fDataSourceDescriptors) {
      dsd = fDataSourceDescriptors.get(dataSourceId);
    }
    if (dsd != null) return dsd;
    AES aes = new AES();
    String driver = aes.decrypt(getProperty(dataSourceId + ".driver"), key);
    String url = aes.decrypt(getProperty(dataSourceId + ".url"), key);
    String user = aes.decrypt(getProperty(dataSourceId + ".user"), key);
    String pass = aes.decrypt(getProperty(dataSourceId + ".pass"), key);
    String catalog = aes.decrypt(getProperty(dataSourceId + ".catalog"), key);
    int maxActive = Integer.parseInt(getProperty(dataSourceId + ".max_active"));
    String rdbms = aes.decrypt(getProperty(dataSourceId + ".rdbms"), key);
    // configureDataSource saves absent optional settings as blanks, so blanks are turned back into
    // null here.
    String bindDatetimeAsTimestamp = StringUtil.emptyToNull(getProperty(dataSourceId + ".bind_datetime_as_timestamp"));
    String timeZone = StringUtil.emptyToNull(getProperty(dataSourceId + ".time_zone"));
    dsd = new DataSourceDescriptor();
    dsd.setDriver(driver);
    dsd.setName(dataSourceId);
    dsd.setId(dataSourceId);
    dsd.setUrl(url);
    dsd.setUser(user);
    dsd.setPassword(pass);
    dsd.setCatalog(catalog);
    dsd.setMaxActive(maxActive);
    dsd.setBindDatetimeAsTimestamp(bindDatetimeAsTimestamp);
    dsd.setTimeZone(timeZone);
    // Used when no rdbms was found: a driver name containing oracle, e.g. x.oracle.Driver, selects
    // oracle, and any other driver selects mysql.
    if (rdbms == null) {
      if (driver.contains("oracle")) {
        rdbms = "oracle";
      } else {
        rdbms = "mysql";
      }
    }
    dsd.setRdbms(rdbms);
    synchronized (fDataSourceDescriptors) {
      fDataSourceDescriptors.put(dataSourceId, dsd);
    }
    return dsd;
  }

  /**
   * Values are stored exactly as the request carries them, and getDataSource later decrypts them
   * with the caller's key. Returns success or the exception message instead of throwing.
   */
  public String configureDataSource(AgentRequest request) {
    String dataSourceId = request.getDataSourceId();
    String driver = request.getDbDriver();
    String url = request.getDbUrl();
    String user = request.getDbUser();
    String pass = request.getDbPass();
    String catalog = request.getDbCatalog();
    int maxActive = request.getDbMaxActive();
    String rdbms = request.getDbRdbms();
    String bindDatetimeAsTimestamp = request.getBindDatetimeAsTimestamp();
    String timeZone = request.getTimeZone();
    fProperties.setProperty(dataSourceId + ".driver", driver);
    fProperties.setProperty(dataSourceId + ".url", url);
    fProperties.setProperty(dataSourceId + ".user", user);
    fProperties.setProperty(dataSourceId + ".pass", pass);
    fProperties.setProperty(dataSourceId + ".catalog", catalog);
    fProperties.setProperty(dataSourceId + ".max_active", String.valueOf(maxActive));
    fProperties.setProperty(dataSourceId + ".rdbms", rdbms);
    // Properties cannot hold null values, so absent optional settings are saved as blanks.
    fProperties.setProperty(dataSourceId + ".bind_datetime_as_timestamp", StringUtil.nullToBlank(bindDatetimeAsTimestamp));
    fProperties.setProperty(dataSourceId + ".time_zone", StringUtil.nullToBlank(timeZone));
    File file = new File(fPropertiesPath);
    try {
      // The whole property set, server settings included, is rewritten before the caches are
      // cleared; if writing fails, memory already holds the new values but the old pool and
      // descriptor stay cached.
      Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
      fProperties.store(writer, null);
      writer.close();
      // This will prompt a reconnect with new settings
      fDataSourceConnectionPools.invalidate(dataSourceId);
      // Remove the cached descriptor so it can be reloaded if necessary
      synchronized (fDataSourceDescriptors) {
        fDataSourceDescriptors.remove(dataSourceId);
      }
      return "success";
    } catch (Exception e) {
      DataServer.logError(e, "Error configuring a data source");
      return e.getMessage();
    }
  }

  /**
   * Only closes and drops the pool; the cached descriptor is kept, so the next getConnectionPool
   * rebuilds the pool from the same settings.
   */
  public String invalidateConnectionPool(AgentRequest request) {
    String dataSourceId = request.getDataSourceId();
    try {
      fDataSourceConnectionPools.invalidate(dataSourceId);
      return "success";
    } catch (Exception e) {
      DataServer.logError(e, "Error invalidating a data source connection pool");
      return e.getMessage();
    }
  }

  /**
   * Builds a plain-text report: one info line per worker, then one stats line per cached pool.
   */
  public String doStats() {
    StringBuffer buf = new StringBuffer();
    buf.append("There are " + fWorkerPool.size() + " workers:\n");
    for (AgentWorker worker : fWorkerPool) {
      buf.append(worker.info());
      buf.append('\n');
    }
    buf.append("\nConnection Pool stats:\n");
    for (String dataSourceId : fDataSourceConnectionPools.keySet()) {
      AgentConnectionPool pool = fDataSourceConnectionPools.get(dataSourceId);
      buf.append(pool.getStats().info());
      buf.append('\n');
    }
    return buf.toString();
  }

  /**
   * Makes the process-wide default TLS context one whose only trust manager is
   * DefaultTrustManager, which passes every decision to the platform's default trust manager; a
   * setup failure is wrapped in DataServerException.
   */
  private void setSSLIgnoreBadCertificate() throws DataServerException {
    try {
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(new KeyManager[0], new TrustManager[] {new DefaultTrustManager()}, new SecureRandom());
      SSLContext.setDefault(ctx);
    } catch (Exception e) {
      throw new DataServerException(e);
    }
  }

  /**
   * Sets the JVM default hostname verifier on this connection, which must be an HTTPS one.
   */
  private void setSSLIgnoreBadHost(HTTPConnection conn) throws DataServerException {
    // Called from connect only when debug is on and the connection is HTTPS; any failure is
    // wrapped in DataServerException.
    try {
      ((HttpsURLConnection) conn.getURLConnection()).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    } catch (Exception e) {
      throw new DataServerException(e);
    }
  }

  /**
   * Forwards every check to the first X509TrustManager of the default TrustManagerFactory, which
   * is initialised with a null KeyStore so the JVM's default trust store is used.
   */
  private static class DefaultTrustManager implements X509TrustManager {

    private final X509TrustManager fDelegate;

    DefaultTrustManager() throws GeneralSecurityException {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init((KeyStore) null);
      X509TrustManager found = null;
      for (TrustManager tm : tmf.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          found = (X509TrustManager) tm;
          break;
        }
      }
      // With no X509 manager there is nothing to delegate to, so construction fails and
      // setSSLIgnoreBadCertificate reports it.
      if (found == null) {
        throw new KeyStoreException("No X509TrustManager available");
      }
      fDelegate = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
      fDelegate.checkClientTrusted(arg0, arg1);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
      fDelegate.checkServerTrusted(arg0, arg1);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return fDelegate.getAcceptedIssuers();
    }
  }

  public int getWaitBeforeRetry() {
    return fWaitBeforeRetry;
  }
}
