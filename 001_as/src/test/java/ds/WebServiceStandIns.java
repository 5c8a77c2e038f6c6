package ds;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import webservices.CloudSqlAgentStub;
import webservices.GoogleStub;
import webservices.PhpScriptStub;
import webservices.SsoStub;

/**
 * The stand-ins of stubs/web-services, each started once per test JVM. Google and the Google Cloud
 * SQL agent listen where the test server's settings send the web app (ports 8101 and 8104, as in
 * src/main/conf/explore.properties); the PHP data script and the customer SSO server on free ports,
 * since their addresses are data source rows, which the tests insert here. The web app trusts the
 * SSO server's certificate through the trust store it writes.
 */
public final class WebServiceStandIns {
    /** The database the PHP data script answers from; filled from the stand-in's sample tables. */
    public static final String PHP_DB = "ws_test_php";
    /** The database the Cloud SQL agent answers from. */
    public static final String CLOUD_SQL_DB = "ws_test_cloud_sql";

    /**
     * The SSO server's users. The data source rows the tests insert hold no client password, as
     * a stored one would have to be encrypted with the test server's key.
     */
    private static final String SSO_STORE = "<sso><client password=\"\"/>"
        + "<user user_id=\"mlopez\" password=\"mlopez-pass\" email=\"maria.lopez@example.com\" first_name=\"Maria\""
        + " last_name=\"Lopez\" roles=\"ealyt_explorer,ealyt_scheduler,crm_agent\"/></sso>";

    private static GoogleStub fGoogle;
    private static PhpScriptStub fPhp;
    private static CloudSqlAgentStub fCloudSql;
    private static SsoStub fSso;

    private WebServiceStandIns() {
    }

    public static synchronized GoogleStub google() throws Exception {
        if (fGoogle == null) {
            fGoogle = new GoogleStub(8101);
            fGoogle.start();
        }
        return fGoogle;
    }

    /** Accepts the user php_user with an empty password. */
    public static synchronized PhpScriptStub php() throws Exception {
        if (fPhp == null) {
            Map<String, String> settings = new HashMap<>();
            settings.put("port", "0");
            settings.put("db", PHP_DB);
            settings.put("user", "php_user");
            settings.put("password", "");
            fPhp = new PhpScriptStub(settings);
            fPhp.start();
            dropAtExit(PHP_DB);
        }
        return fPhp;
    }

    public static synchronized CloudSqlAgentStub cloudSql() throws Exception {
        if (fCloudSql == null) {
            Map<String, String> settings = new HashMap<>();
            settings.put("port", "8104");
            settings.put("db", CLOUD_SQL_DB);
            fCloudSql = new CloudSqlAgentStub(settings);
            fCloudSql.start();
            dropAtExit(CLOUD_SQL_DB);
        }
        return fCloudSql;
    }

    public static synchronized SsoStub sso() throws Exception {
        if (fSso == null) {
            File tls = new File(System.getProperty("java.io.tmpdir"), "explore-stand-ins-test");
            fSso = new SsoStub(0, new ByteArrayInputStream(SSO_STORE.getBytes(StandardCharsets.UTF_8)), tls);
            fSso.start();
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(fSso.getTrustStore())) {
                trusted.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
        return fSso;
    }

    /**
     * Inserts a data source row of the given type, rdbms mysql, into the test server's system
     * catalog, with the given tenant (null for none); answers its ds_id.
     */
    public static String insertDataSource(EmbeddedServer server, String tenant, String name, String type, String url,
            String user, String catalog) throws Exception {
        String id = StringUtil.genUUID();
        server.update("INSERT INTO ds_data_source (ds_id, ds_created, ds_updated, ds_tenant, name, label, type, rdbms, url,"
            + " user, catalog, max_active) VALUES (?, NOW(), NOW(), ?, ?, ?, ?, 'mysql', ?, ?, ?, 2)",
            id, tenant, name, name, type, url, user, catalog);
        return id;
    }

    /** Inserts the dictionary row of a table of the data source that the web app reads on first use; answers its ds_id. */
    public static String insertTableStub(EmbeddedServer server, String tenant, String dataSource, String table) throws Exception {
        String id = StringUtil.genUUID();
        server.update("INSERT INTO ds_table (ds_id, ds_created, ds_updated, ds_tenant, name, label, data_source, stub)"
            + " VALUES (?, NOW(), NOW(), ?, ?, ?, ?, 'true')", id, tenant, table, table, dataSource);
        return id;
    }

    /**
     * The browser's POST of a stand-in's sign-in form (nameValues: name, value, ...); answers the
     * Location the stand-in sends the browser back to, as a path of the web app.
     */
    public static String signIn(String formUrl, String... nameValues) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(formUrl).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(EmbeddedServer.form(nameValues).getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 302) {
            throw new IllegalStateException(formUrl + " answered " + c.getResponseCode());
        }
        URL back = new URL(c.getHeaderField("Location"));
        return back.getFile();
    }

    /** The stand-in's database is dropped when the test JVM ends. */
    private static void dropAtExit(String database) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                EmbeddedServer.sql("DROP DATABASE IF EXISTS " + database);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
    }
}
