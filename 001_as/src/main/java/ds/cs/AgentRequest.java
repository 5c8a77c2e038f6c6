/*
 * Describes one unit of work sent to a data source agent: either a SQL statement with a row limit
 * and ordered bind variables, or one of several control actions (list tables, read foreign keys,
 * configure the data source, invalidate the connection pool, read stats or version) together with
 * the database connection settings. toXML writes it as a request element with one attribute per
 * setting, variable_value children and a CDATA sql_statement. fromXMLString and the Node
 * constructor read that same shape back and check that the bind variable count matches. Request id
 * and data source id are held by AgentItem.
 */
package ds.cs;

import da.IAgentConstants;

import ds.DOMUtil;
import ds.DataServerException;
import ds.IConstants;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AgentRequest extends AgentItem implements IConstants, IAgentConstants {

    // Agent user ID.
    private String fAgentUserId;

    // Agent key.
    private String fKey;

    // SQL statement.
    private String fSQL;

    // Query limit.
    private int fLimit;

    // Bind variables.
    private BindVariableArray fBindVars = new BindVariableArray();

    // True if no row data is to be sent.
    // Default false.
    private boolean fNoRowData;

    // True if getting table list
    private boolean fGetTables;

    // True if getting foreign key info
    private boolean fGetForeignKeys;

    // True if configuring Agent data source
    private boolean fConfigureDataSource;

    // True if invalidating Agent data source connection pool
    private boolean fInvalidateConnectionPool;

    // True if getting data source Agent statistics
    private boolean fGetStats;

    // True if getting data source Agent version
    private boolean fGetVersion;

    // DB Driver
    private String fDbDriver;
    // DB URL
    private String fDbUrl;
    // DB User
    private String fDbUser;
    // DB Password
    private String fDbPass;
    // DB Catalog
    private String fDbCatalog;
    // Max active connections in pool.
    private int fDbMaxActive;
    // DB RDBMS
    private String fDbRdbms;

    // Preference to bind datetime values as timestamps
    private String fBindDatetimeAsTimestamp;

    // Time zone
    private String fTimeZone;

    /**
     * Empty request for building through setters before calling toXML; all flags are false,
     * numbers zero and strings null.
     */
    public AgentRequest() {
    }

    /**
     * Builds a request from a request element shaped as toXML writes it. Attributes are matched by
     * name independently, so unknown names are ignored and unset fields keep their defaults.
     * limit, db_max_active and variable_count go through Integer.parseInt and throw
     * NumberFormatException on non-numeric text, while flags use Boolean.parseBoolean, so any
     * value other than true (ignoring case) reads as false.
     */
    public AgentRequest(Node node) throws DataServerException {

        // Stays zero when the attribute is absent, so a request with variable_value children but
        // no variable_count fails the final check.
        int variableCount = 0;

        NamedNodeMap attributes = node.getAttributes();

        for (int i = 0; i < attributes.getLength(); i++) {

            Node attr = attributes.item(i);
            String attrName = attr.getNodeName();

            if (attrName.equals("agent_user_id")) {
                setAgentUserId(attr.getNodeValue());
            }
            if (attrName.equals("data_source_id")) {
                setDataSourceId(attr.getNodeValue());
            }
            if (attrName.equals("request_id")) {
                // Keeps the sender's request id; without it, getRequestId would generate a new one
                // on first use.
                setRequestId(attr.getNodeValue());
            }
            if (attrName.equals("key")) {
                setAgentKey(attr.getNodeValue());
            }
            if (attrName.equals("limit")) {
                setLimit(Integer.parseInt(attr.getNodeValue()));
            }
            if (attrName.equals("no_row_data")) {
                setNoRowData(Boolean.parseBoolean(attr.getNodeValue()));
            }
            if (attrName.equals("get_tables")) {
                setGetTables(Boolean.parseBoolean(attr.getNodeValue()));
            }
            if (attrName.equals("get_foreign_keys")) {
                setGetForeignKeys(Boolean.parseBoolean(attr.getNodeValue()));
            }
            if (attrName.equals("configure_data_source")) {
                setConfigureDataSource(Boolean.parseBoolean(attr.getNodeValue()));
            }
            if (attrName.equals("invalidate_connection_pool")) {
                setInvalidateConnectionPool(Boolean.parseBoolean(attr.getNodeValue()));
            }
            if (attrName.equals("get_stats")) {
                setGetStats(Boolean.parseBoolean(attr.getNodeValue()));
            }
            if (attrName.equals("get_version")) {
                setGetVersion(Boolean.parseBoolean(attr.getNodeValue()));
            }
            if (attrName.equals("db_driver")) {
                setDbDriver(attr.getNodeValue());
            }
            if (attrName.equals("db_url")) {
                setDbUrl(attr.getNodeValue());
            }
            if (attrName.equals("db_user")) {
                setDbUser(attr.getNodeValue());
            }
            if (attrName.equals("db_pass")) {
                setDbPass(attr.getNodeValue());
            }
            if (attrName.equals("db_catalog")) {
                setDbCatalog(attr.getNodeValue());
            }
            if (attrName.equals("db_max_active")) {
                setDbMaxActive(Integer.parseInt(attr.getNodeValue()));
            }
            if (attrName.equals("rdbms")) {
                setDbRdbms(attr.getNodeValue());
            }
            if (attrName.equals("bind_datetime_as_timestamp")) {
                setBindDatetimeAsTimestamp(attr.getNodeValue());
            }
            if (attrName.equals("time_zone")) {
                setTimeZone(attr.getNodeValue());
            }
            if (attrName.equals("variable_count")) {
                variableCount = Integer.parseInt(attr.getNodeValue());
            }
        }

        // Children are scanned in document order, so bind variables are appended in the order
        // toXML wrote them.
        NodeList elements = node.getChildNodes();

        for (int i = 0; i < elements.getLength(); i++) {
            Node element = elements.item(i);
            if (element.getNodeName().equals("variable_value")) {
                Node attr = element.getAttributes().getNamedItem("value");
                String bindVarValue = attr.getNodeValue();
                Node attr2 = element.getAttributes().getNamedItem("type");
                // type is optional and stays null when absent, matching toXML, which omits it for
                // null types.
                String bindVarType = (attr2 == null ? null : attr2.getNodeValue());
                fBindVars.add(new BindVariable(bindVarValue, bindVarType));
            }
            if (element.getNodeName().equals("sql_statement")) {
                // Only the first child is read, and both a CDATA section and plain text qualify as
                // CharacterData. If several sql_statement elements appear, the last one wins.
                Node child = element.getFirstChild();
                if (child instanceof CharacterData) {
                    CharacterData cd = (CharacterData) child;
                    setSQL(cd.getData());
                }
            }
        }

        // Example: variable_count="2" with three variable_value children throws "expected 2 found
        // 3".
        if (fBindVars.size() != variableCount) {
            throw new DataServerException("Incorrect number of variable values: " + "expected "
                    + variableCount + " found " + fBindVars.size());
        }
    }

    /**
     * Serializes every field into a single request element and returns the document text; DOM
     * errors are rethrown as DataServerException.
     */
    public String toXML() throws DataServerException {

        try {
            Document doc = DOMUtil.createEmptyDocument();
            Element request = doc.createElement("request");
            request.setAttribute("agent_user_id", fAgentUserId);
            request.setAttribute("data_source_id", fDataSourceId);
            // getRequestId generates a UUID if none was set, so the output always carries an id
            // that the constructor restores through setRequestId.
            request.setAttribute("request_id", getRequestId());
            request.setAttribute("key", fKey);
            // limit and db_max_active are always written, as 0 when never set.
            request.setAttribute("limit", String.valueOf(fLimit));
            request.setAttribute("no_row_data", fNoRowData ? "true" : "false");
            request.setAttribute("get_tables", fGetTables ? "true" : "false");
            request
                    .setAttribute("get_foreign_keys", fGetForeignKeys ? "true"
                            : "false");
            request.setAttribute("configure_data_source", fConfigureDataSource ? "true"
                    : "false");
            request.setAttribute("invalidate_connection_pool",
                    fInvalidateConnectionPool ? "true" : "false");
            request.setAttribute("get_stats", fGetStats ? "true" : "false");
            request.setAttribute("get_version", fGetVersion ? "true" : "false");
            request.setAttribute("db_driver", fDbDriver);
            request.setAttribute("db_url", fDbUrl);
            request.setAttribute("db_user", fDbUser);
            request.setAttribute("db_pass", fDbPass);
            request.setAttribute("db_catalog", fDbCatalog);
            request.setAttribute("db_max_active", String.valueOf(fDbMaxActive));
            request.setAttribute("rdbms", fDbRdbms);

            // These two attributes are written only when set. When unset they are absent, and the
            // constructor leaves them null.
            if (fBindDatetimeAsTimestamp != null) {
                request.setAttribute("bind_datetime_as_timestamp", fBindDatetimeAsTimestamp);
            }

            if (fTimeZone != null) {
                request.setAttribute("time_zone", fTimeZone);
            }

            int numOfVars = fBindVars.size();
            // variable_count is taken from the same list as the children below, so the
            // constructor's count check passes on a round trip. For two bind variables it writes
            // variable_count="2" and two variable_value elements.
            request.setAttribute("variable_count", String.valueOf(numOfVars));
            for (int i = 0; i < numOfVars; i++) {
                Element value = doc.createElement("variable_value");
                String bindVarValue = fBindVars.get(i).getValue();
                value.setAttribute("value", bindVarValue);
                String bindVarType = fBindVars.get(i).getType();
                if (bindVarType != null) {
                    value.setAttribute("type", bindVarType);
                }
                request.appendChild(value);
            }
            if (fSQL != null) {
                Element sql = doc.createElement("sql_statement");
                // The statement goes into a CDATA section so it is written literally rather than
                // entity-escaped; the constructor reads it back as the element's first child.
                sql.appendChild(doc.createCDATASection(fSQL));
                request.appendChild(sql);
            }
            doc.appendChild(request);

            return DOMUtil.documentToString(doc);
        }
        catch (DOMException e) {
            throw new DataServerException(e);
        }
    }

    /**
     * Parses XML text into a request, using the first request element in the document.
     */
    public static AgentRequest fromXMLString(String xmlString) throws DataServerException {
        try {
            // The string is encoded to UTF-8 bytes before parsing. Every Java platform supports
            // UTF-8, so the wrapped UnsupportedEncodingException is only there to satisfy the
            // checked signature.
            Document doc = DOMUtil.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
            NodeList list = doc.getElementsByTagName("request");
            Node node = list.item(0);
            return new AgentRequest(node);
        }
        catch (UnsupportedEncodingException e) {
            throw new DataServerException(e);
        }
    }

    public void setConfigureDataSource(boolean value) {
        fConfigureDataSource = value;
    }

    public boolean isConfigureDataSource() {
        return fConfigureDataSource;
    }

    public void setSQL(String sql) {
        fSQL = sql;
    }

    public String getSQL() {
        return fSQL;
    }

    public void setLimit(int limit) {
        fLimit = limit;
    }

    public int getLimit() {
        return fLimit;
    }

    public void setAgentUserId(String agentUser) {
        fAgentUserId = agentUser;
    }

    public String getAgentUserId() {
        return fAgentUserId;
    }

    /**
     * Appends to the end of the list, so bind order follows call order.
     */
    public void addBindVariable(int idx, String value, String type) {
        fBindVars.add(new BindVariable(value, type));
    }

    /**
     * Returns the request's own list rather than a copy; changes made through it are serialized by
     * toXML.
     */
    public BindVariableArray getBindVariables() {
        return fBindVars;
    }

    public void setNoRowData(boolean noRowData) {
        fNoRowData = noRowData;
    }

    public boolean isNoRowData() {
        return fNoRowData;
    }

    public void setGetTables(boolean getTables) {
        fGetTables = getTables;
    }

    public boolean isGetTables() {
        return fGetTables;
    }

    public void setGetForeignKeys(boolean getForeignKeys) {
        fGetForeignKeys = getForeignKeys;
    }

    public boolean isGetForeignKeys() {
        return fGetForeignKeys;
    }

    public void setAgentKey(String key) {
        fKey = key;
    }

    public String getAgentKey() {
        return fKey;
    }

    public void setDbDriver(String dbDriver) {
        fDbDriver = dbDriver;
    }

    public String getDbDriver() {
        return fDbDriver;
    }

    public void setDbUrl(String dbUrl) {
        fDbUrl = dbUrl;
    }

    public String getDbUrl() {
        return fDbUrl;
    }

    public void setDbUser(String dbUser) {
        fDbUser = dbUser;
    }

    public String getDbUser() {
        return fDbUser;
    }

    public void setDbPass(String dbPass) {
        fDbPass = dbPass;
    }

    public String getDbPass() {
        return fDbPass;
    }

    public void setDbCatalog(String dbCatalog) {
        fDbCatalog = dbCatalog;
    }

    public String getDbCatalog() {
        return fDbCatalog;
    }

    public void setDbMaxActive(int dbMaxActive) {
        fDbMaxActive = dbMaxActive;
    }

    public int getDbMaxActive() {
        return fDbMaxActive;
    }

    public void setDbRdbms(String rdbms) {
        fDbRdbms = rdbms;
    }

    public String getDbRdbms() {
        return fDbRdbms;
    }

    public void setBindDatetimeAsTimestamp(String bindDatetimeAsTimestamp) {
        fBindDatetimeAsTimestamp = bindDatetimeAsTimestamp;
    }

    public String getBindDatetimeAsTimestamp() {
        return fBindDatetimeAsTimestamp;
    }

    public void setTimeZone(String timeZone) {
        fTimeZone = timeZone;
    }

    public String getTimeZone() {
        return fTimeZone;
    }

    /**
     * Builds a one-line summary for logs. The first true flag in the order tables, foreign keys,
     * configure, stats, version decides the label; otherwise, including for an invalidate-pool
     * request, the SQL text is shown. Example: a request with both get_tables and get_stats true
     * reads "info: Get Tables".
     */
    public String getInfo() {
        String info = "Request: " + getRequestId() + " age: " + getAgeInSeconds() + " (sec)";
        info += " info: ";
        if (isGetTables()) {
            info += "Get Tables";
        }
        else if (isGetForeignKeys()) {
            info += "Get Foreign Keys";
        }
        else if (isConfigureDataSource()) {
            info += "Configure Data Source";
        }
        else if (isGetStats()) {
            info += "Get Stats";
        }
        else if (isGetVersion()) {
            info += "Get Version";
        }
        else {
            info += "SQL: " + getSQL();
        }
        return info;
    }

    public void setGetStats(boolean getStats) {
        fGetStats = getStats;
    }

    public boolean isGetStats() {
        return fGetStats;
    }

    public void setGetVersion(boolean getVersion) {
        fGetVersion = getVersion;
    }

    public boolean isGetVersion() {
        return fGetVersion;
    }

    public void setInvalidateConnectionPool(boolean invalidateConnectionPool) {
        fInvalidateConnectionPool = invalidateConnectionPool;
    }

    public boolean isInvalidateConnectionPool() {
        return fInvalidateConnectionPool;
    }

}
