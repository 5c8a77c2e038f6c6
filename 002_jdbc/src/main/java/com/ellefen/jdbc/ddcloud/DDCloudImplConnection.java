/*
 * Keeps one login session with the cloud SQL service over HTTP and turns connection-level JDBC
 * calls into small binary requests. open reads the properties, picks host and scheme, builds the
 * HTTP client and a control transport, then logs in; login and the control requests post a message
 * ending in byte 255, and they and logout read reply records until a 255 record code. Reply
 * records other than the session token are errors, which are thrown, or warnings, which are added
 * to the connection. reconnect and setCatalog replace the session, and close logs out and shuts
 * the HTTP client.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.ddcloudutil.CharacterConverter;
import com.ellefen.ddcloudutil.DriverLogger;
import com.ellefen.jdbc.ddcloudbase.BaseExceptions;
import com.ellefen.jdbc.ddcloudbase.BaseImplConnection;
import com.ellefen.jdbc.ddcloudbase.ConnectionPropertySet;
import com.ellefen.jdbc.ddcloudbase.DriverProperties;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.logging.Logger;

/**
 * A session with the cloud SQL service. Opening logs in with user, password and databaseName and
 * keeps the session token the service returns; every later request carries it. The service
 * speaks HTTPS unless useSSL=false.
 */
class DDCloudImplConnection extends BaseImplConnection {
    static final String BASE_PATH = "/cloudservice/CloudSql";
    static final int OP_LOGIN = 1;
    static final int OP_AUTOCOMMIT = 2;
    static final int OP_COMMIT = 3;
    static final int OP_ROLLBACK = 4;
    /**
     * A reply record code, separate from the request opcodes above although OP_LOGIN has the same
     * value.
     */
    static final int RECORD_SESSION = 1;

    Logger logger;
    final Charset messageConfig = StandardCharsets.UTF_8;
    /**
     * Uses the same charset as the messages, so converted text matches what the message readers
     * and writers produce.
     */
    final CharacterConverter charConverter = new CharacterConverter(messageConfig);
    /** Paths are built here; it always starts with the 22 characters of BASE_PATH. */
    final StringBuilder urlBuilder = new StringBuilder(BASE_PATH);
    HttpClient httpClient;
    HttpHost targetHost;
    /**
     * Null while logged out and after a failed login.
     */
    String sessionToken;
    int maxRetries;
    /** Seconds a statement may wait for the service; 0 for no limit. */
    int operationTimeout;
    int acceptSize;
    DriverProperties connectionProperties;

    private String user;
    private String password;
    private String databaseName;
    private int loginTimeout;
    private boolean autoCommit = true;
    private HttpTransport control;
    private HttpTransport messenger;

    DDCloudImplConnection() {
        // The numeric ids are how open reads integer properties: 8 is maxRetries, 9
        // operationTimeout and 6 loginTimeout.
        propertyTemplate = new ConnectionPropertySet()
                .add(1, "serverName", null, false, "Host name of the service")
                .add(2, "portNumber", null, true, "Port of the service; 443 with SSL and 80 without by default")
                .add(3, "databaseName", null, false, "Database the session works in")
                .add(4, "user", null, false, "User name")
                .add(5, "password", null, false, "Password")
                .add(6, "loginTimeout", "0", true, "Seconds to wait for a connection to the service; 0 for no limit")
                .add(7, "useSSL", "true", false, "false to talk plain HTTP")
                .add(8, "maxRetries", "2", true, "Times a request that failed in transit is sent again")
                .add(9, "operationTimeout", "0", true, "Seconds a statement may wait for the service; 0 for no limit")
                .add(29, "responseLimit", "1048576", true, "Bytes of reply the client buffers")
                .add(30, "requestLimit", "1048576", true, "Bytes of a batch request beyond which rows are uploaded")
                .add(31, "longStringLength", "32768", true, "Characters from which a string parameter is uploaded")
                .add(32, "longBinaryLength", "32768", true, "Bytes from which a binary parameter is uploaded")
                .add(33, "clobChunkLimit", "65536", true, "Characters of a skipped long text value that are released")
                .add(34, "blobChunkLimit", "65536", true, "Bytes of a skipped long binary value that are released");
    }

    @Override
    public void open(DriverProperties properties, BaseExceptions exceptions, DriverLogger driverLogger) throws SQLException {
        // exceptions is set before anything else because login builds its errors from it.
        this.exceptions = exceptions;
        this.connectionProperties = properties;
        this.logger = driverLogger.getLogger();
        this.user = properties.getValue("user");
        this.password = properties.getValue("password");
        this.databaseName = properties.getValue("databaseName");
        this.maxRetries = properties.getIntValue(8);
        this.operationTimeout = properties.getIntValue(9);
        this.loginTimeout = properties.getIntValue(6);
        // Any value but "false", in any case, keeps SSL on, an absent value included.
        boolean ssl = !"false".equalsIgnoreCase(properties.getValue("useSSL"));
        String port = properties.getValue("portNumber");
        // Without portNumber the scheme's default is used, so useSSL=false gives http on 80; a
        // non-numeric port makes Integer.parseInt throw NumberFormatException.
        targetHost = new HttpHost(properties.getValue("serverName"), port != null ? Integer.parseInt(port) : ssl ? 443 : 80,
                ssl ? "https" : "http");
        httpClient = newClient();
        control = new HttpTransport(this, 0, 0);
        login();
    }

    private HttpClient newClient() {
        // loginTimeout is in seconds: 30 becomes 30000 ms, and 0 gives HttpClient's unlimited
        // connect timeout.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(loginTimeout * 1000).build();
        // HttpClient's own retry of failed requests is turned off.
        return HttpClients.custom().setDefaultRequestConfig(config).disableAutomaticRetries().build();
    }

    private void login() throws SQLException {
        // Cleared first so a login that fails leaves no stale token behind.
        sessionToken = null;
        try {
            MessageWriter request = control.buildRequestMessage();
            request.writeByte(OP_LOGIN);
            request.writeString(user);
            request.writeString(password);
            request.writeString(databaseName);
            // Byte 255 ends the list of request fields, as it ends the reply records read below.
            request.writeByte(255);
            MessageReader reply = control.doPost(BASE_PATH + "/login", true);
            String token = null;
            for (int code = reply.readUnsignedByte(); code != 255; code = reply.readUnsignedByte()) {
                if (code == RECORD_SESSION) {
                    token = reply.readString();
                } else {
                    readRecord(code, reply);
                }
            }
            // A reply with no session record fails with exception 18001 even when it held only
            // warnings.
            if (token == null) {
                throw exceptions.create(18001);
            }
            sessionToken = token;
        } catch (IOException e) {
            throw handleIOException(e, false);
        }
    }

    /** Sends a request of one opcode and an optional flag that the service answers with 255. */
    private void control(int opcode, int flag) throws SQLException {
        checkOpen();
        try {
            MessageWriter request = control.buildRequestMessage();
            request.writeByte(opcode);
            // A negative flag sends only the opcode: commit and rollback pass -1, autocommit
            // passes 1 or 0.
            if (flag >= 0) {
                request.writeByte(flag);
            }
            request.writeByte(255);
            MessageReader reply = control.doPost(BASE_PATH + "/execute", false);
            for (int code = reply.readUnsignedByte(); code != 255; code = reply.readUnsignedByte()) {
                readRecord(code, reply);
            }
        } catch (IOException e) {
            throw handleIOException(e, false);
        }
    }

    private void readRecord(int code, MessageReader reply) throws IOException, SQLException {
        // An error record stops the reading at once: the rest of the reply is not consumed, and
        // its SQL state and code reach the caller.
        if (code == 5) {
            ErrorMessage error = new ErrorMessage(5);
            error.read(reply);
            throw createException(error);
        } else if (code == 6) {
            readWarning(reply);
        } else {
            // Any code other than 5 or 6 is unexpected here and fails with exception 18001.
            throw exceptions.create(18001);
        }
    }

    /** A new session after the service lost the old one; newClient also drops the HTTP connections. */
    void reconnect(boolean newClient) throws SQLException {
        if (newClient) {
            // The new client is in place before login, so the new session uses fresh connections.
            HttpClient oldClient = httpClient;
            httpClient = newClient();
            // The cast holds because newClient builds its client with HttpClients, which returns a
            // CloseableHttpClient.
            try {
                ((CloseableHttpClient) oldClient).close();
            } catch (IOException e) {
                // the old connections are dropped already
            }
        }
        login();
        // Only a false autoCommit is sent again to the new session; a true one is not sent.
        if (!autoCommit) {
            control(OP_AUTOCOMMIT, 0);
        }
    }

    /** The transport that fetches the chunks of long values and releases skipped ones. */
    HttpTransport getMessenger() {
        // Created on first use and then reused by every caller on this connection.
        if (messenger == null) {
            messenger = new HttpTransport(this, 0, 0);
        }
        return messenger;
    }

    SQLException handleIOException(IOException e, boolean fatal) {
        if (fatal) {
            closed = true;
        }
        // The exception is returned, not thrown, so callers write throw handleIOException(...);
        // only fatal errors mark the connection closed.
        return exceptions.create(e);
    }

    SQLException createException(ErrorMessage error) {
        // Message, SQL state and code of the error record map to the reason, state and vendor code
        // of the exception.
        return new SQLException(error.message, error.sqlState, error.errorCode);
    }

    BatchUpdateException createBatchException(ErrorMessage error, int[] counts) {
        return new BatchUpdateException(error.message, error.sqlState, error.errorCode, counts);
    }

    void readWarning(MessageReader reader) throws IOException {
        ErrorMessage warning = new ErrorMessage(6);
        warning.read(reader);
        addWarning(new SQLWarning(warning.message, warning.sqlState, warning.errorCode));
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Only a change is sent, and the flag is updated after the service accepted it, so a
        // failed request keeps the old value.
        if (autoCommit != this.autoCommit) {
            control(OP_AUTOCOMMIT, autoCommit ? 1 : 0);
            this.autoCommit = autoCommit;
        }
    }

    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        return autoCommit;
    }

    public void commit() throws SQLException {
        control(OP_COMMIT, -1);
    }

    public void rollback() throws SQLException {
        control(OP_ROLLBACK, -1);
    }

    /** Another database needs a session of its own. */
    public void setCatalog(String catalog) throws SQLException {
        checkOpen();
        // A null or unchanged catalog keeps the session; if logout throws, databaseName stays and
        // no new login is made, leaving the connection without a token.
        if (catalog != null && !catalog.equals(databaseName)) {
            logout();
            databaseName = catalog;
            // The current HTTP client is kept.
            reconnect(false);
        }
    }

    public String getCatalog() throws SQLException {
        checkOpen();
        return databaseName;
    }

    String getUser() {
        return user;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        return new CloudDatabaseMetaData(this);
    }

    private void logout() throws SQLException {
        try {
            MessageReader reply = control.doGet(BASE_PATH + "/logout", false);
            for (int code = reply.readUnsignedByte(); code != 255; code = reply.readUnsignedByte()) {
                readRecord(code, reply);
            }
        } catch (IOException e) {
            throw handleIOException(e, false);
        } finally {
            // The token is dropped even when logout fails, so the connection never keeps a session
            // it tried to end.
            sessionToken = null;
        }
    }

    public void close() throws SQLException {
        // A second close does nothing.
        if (closed) {
            return;
        }
        try {
            logout();
        } finally {
            // Runs even if logout threw, so the connection is marked closed and its HTTP
            // connections released; the logout error still reaches the caller.
            closed = true;
            try {
                ((CloseableHttpClient) httpClient).close();
            } catch (IOException e) {
                // the session is gone already
            }
        }
    }
}
