/*
 * Holds the settings of one row of the ds_data_source table and moves them between the database,
 * DOM/XML and callers. The id constructor reads the row through fromDB and then decrypts the
 * stored password with the stored initialization vector. insertDB and update write every column
 * back, encrypting the password again through encryptedPassword and storing the vector it produces
 * beside it. The name lookups first resolve an id and then build the result through the id
 * constructor, so a returned descriptor carries a decrypted password. deleteWithChildren removes
 * views, tables with their fields and choices, and sso rows before the data source row itself.
 */
package ds;

import as.ApplicationServer;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.TimeZone;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataSourceDescriptor extends Descriptor implements IConstants {

	/**
	 * Size argument passed to AES.genKey when an agent-serviced data source is inserted without a
	 * key.
	 */
	private static final int AGENT_KEY_SIZE = 128;

	// the columns in the ds_data_source table
	private static final String ATTRIBUTE_DATA_SOURCE_DS_ID = "ds_id";
	private static final String ATTRIBUTE_DATA_SOURCE_NAME = "name";
	private static final String ATTRIBUTE_DATA_SOURCE_LABEL = "label";
	private static final String ATTRIBUTE_DATA_SOURCE_DESCRIPTION = "description";
	private static final String ATTRIBUTE_DATA_SOURCE_TYPE = "type";
	private static final String ATTRIBUTE_DATA_SOURCE_DRIVER = "driver";
	private static final String ATTRIBUTE_DATA_SOURCE_URL = "url";
	private static final String ATTRIBUTE_DATA_SOURCE_USER = "user";
	private static final String ATTRIBUTE_DATA_SOURCE_PASSWORD = "password";
	private static final String ATTRIBUTE_DATA_SOURCE_CATALOG = "catalog";
	private static final String ATTRIBUTE_DATA_SOURCE_MAX_ACTIVE = "max_active";
	private static final String ATTRIBUTE_DATA_SOURCE_RDBMS = "rdbms";
	private static final String ATTRIBUTE_DATA_SOURCE_EXPLORE = "explore";
	private static final String ATTRIBUTE_DATA_SOURCE_AGENT = "agent";
	private static final String ATTRIBUTE_DATA_SOURCE_KEY = "key";
	private static final String ATTRIBUTE_DATA_SOURCE_CREATE_DEMO_VIEWS = "create_demo_views";
	private static final String ATTRIBUTE_DATA_SOURCE_AUTH = "auth";
    private static final String ATTRIBUTE_DATA_SOURCE_IMPERSONATE = "impersonate";
	private static final String ATTRIBUTE_DATA_SOURCE_CHECK_TABLE_ACCESS_ON_QUERY = "check_table_access_on_query";
	private static final String ATTRIBUTE_DATA_SOURCE_READ_ROLES = "read_roles";
	private static final String ATTRIBUTE_DATA_SOURCE_REDIRECT_URL = "redirect_url";
	private static final String ATTRIBUTE_DATA_SOURCE_AUTH_PAGE = "auth_page";

	/**
	 * Written through StringUtil.emptyToNull on insert and update, so an empty company field is
	 * stored as null rather than as an empty string.
	 */
	private static final String ATTRIBUTE_DATA_SOURCE_COMPANY_FIELD = "company_field";
	private static final String ATTRIBUTE_DATA_SOURCE_BIND_DATETIME_AS_TIMESTAMP = "bind_datetime_as_timestamp";
	private static final String ATTRIBUTE_DATA_SOURCE_TIME_ZONE = "time_zone";
	
	//Instance variables corresponding to columns
	private String fName;
	private String fLabel;
	private String fDescription;
	private String fType;
	private String fDriver;
	
	private String fUrl;
	private String fUser;
	private String fPassword;
	/**
	 * Paired with the encrypted password: the id constructor reads it to decrypt, and
	 * encryptedPassword replaces it each time the row is written.
	 */
	private String fInitializationVector;
	private String fCatalog;
	/**
	 * Set from text by setMaxActive(String), written with setIntValue, and turned into text by
	 * String.valueOf in toXML.
	 */
	private int fMaxActive;
	private String fRdbms;
	private String fExplore;
	private String fAgent;
	private String fKey;
	private String fCreateDemoViews;
	private String fAuth;
    private String fImpersonate;
	private String fCheckTableAccessOnQuery;
	private String fReadRoles;
	private String fRedirectUrl;
	private String fAuthPage;
	private String fBindDatetimeAsTimestamp;
	private String fTimeZone;

	private String fCompanyField;

	/**
	 * Not persisted and false by default, which makes deleteWithChildren refuse any row whose
	 * explore column is true.
	 */
	private boolean fAllowDeletingExploreDataSource;


	/**
	 * Table named by every Query this class builds on its own rows, and by the id and name
	 * lookups.
	 */
	@Override
	String getTableName() {return "ds_data_source";}

	public DataSourceDescriptor(){}

	/**
	 * Fills the fields from a DOM node through fromDOM; a null node leaves every field at its
	 * default.
	 */
	public DataSourceDescriptor(Node node) throws DataServerException {
		this();
		fromDOM(node);
	}
	
	/**
	 * Loads the row whose ds_id equals id, then replaces the stored ciphertext with the plain
	 * password using the stored vector; an empty or null password is left as read, with no
	 * decryption attempted.
	 */
	public DataSourceDescriptor(String id) throws DataServerException{
		fromDB(ATTRIBUTE_DATA_SOURCE_DS_ID, id);
		if (!StringUtil.empty(fPassword)){
			fPassword = new AESWithIV().decrypt(fPassword, fInitializationVector);
		}
		
	}
	
	/**
	 * Parses the text as UTF-8 and builds from the first data_source element; when there is none,
	 * item(0) gives null and the result is a blank descriptor, because fromDOM ignores null.
	 */
	public static DataSourceDescriptor fromXMLString(String xmlString) throws DataServerException {

		try {
			Document doc = DOMUtil.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
			NodeList list = doc.getElementsByTagName("data_source");
			Node node = list.item(0);
			return new DataSourceDescriptor(node);
		} catch (UnsupportedEncodingException e) {
			throw new DataServerException(e);
		}
	}
	
	/**
	 * Rewrites every column of the row found by id, throws QueryException when no row has that id,
	 * and closes the query on every path.
	 */
	public void update()throws QueryException{
		Query q = new Query(getTableName());
		
		try{
			q.addCondition(ATTRIBUTE_DATA_SOURCE_DS_ID, getId());
			q.query();
			if (! q.next()){
				throw new QueryException("Can't update data source. Can't locate the data source by its id: " + getId());
			}
			
			q.setValue(ATTRIBUTE_DATA_SOURCE_NAME, fName);
			q.setValue(ATTRIBUTE_DATA_SOURCE_LABEL, getLabel());
			q.setValue(ATTRIBUTE_DATA_SOURCE_DESCRIPTION, fDescription);
			q.setValue(ATTRIBUTE_DATA_SOURCE_TYPE, fType);
			q.setValue(ATTRIBUTE_DATA_SOURCE_DRIVER, fDriver);
			q.setValue(ATTRIBUTE_DATA_SOURCE_URL, fUrl);
			q.setValue(ATTRIBUTE_DATA_SOURCE_USER, fUser);
			// encryptedPassword has to run before the next line, because it replaces
			// fInitializationVector with the vector used for this ciphertext.
			q.setValue(ATTRIBUTE_DATA_SOURCE_PASSWORD, encryptedPassword());
			q.setValue("initialization_vector", fInitializationVector);
			q.setValue(ATTRIBUTE_DATA_SOURCE_CATALOG, fCatalog);
			q.setIntValue(ATTRIBUTE_DATA_SOURCE_MAX_ACTIVE, fMaxActive);
			q.setValue(ATTRIBUTE_DATA_SOURCE_RDBMS, fRdbms);
			q.setValue(ATTRIBUTE_DATA_SOURCE_EXPLORE, fExplore);
			q.setValue(ATTRIBUTE_DATA_SOURCE_AGENT, fAgent);
			q.setValue(ATTRIBUTE_DATA_SOURCE_KEY, fKey);
			q.setValue(ATTRIBUTE_DATA_SOURCE_CREATE_DEMO_VIEWS, fCreateDemoViews);
			q.setValue(ATTRIBUTE_DATA_SOURCE_AUTH, fAuth);
			q.setValue(ATTRIBUTE_DATA_SOURCE_IMPERSONATE, fImpersonate);
			q.setValue(ATTRIBUTE_DATA_SOURCE_CHECK_TABLE_ACCESS_ON_QUERY, fCheckTableAccessOnQuery);
			q.setValue(ATTRIBUTE_DATA_SOURCE_READ_ROLES, fReadRoles);
			q.setValue(ATTRIBUTE_DATA_SOURCE_REDIRECT_URL, fRedirectUrl);
			q.setValue(ATTRIBUTE_DATA_SOURCE_AUTH_PAGE, fAuthPage);
			q.setValue(ATTRIBUTE_DATA_SOURCE_COMPANY_FIELD, StringUtil.emptyToNull(fCompanyField));
			q.setValue(ATTRIBUTE_DATA_SOURCE_BIND_DATETIME_AS_TIMESTAMP, fBindDatetimeAsTimestamp);
			q.setValue(ATTRIBUTE_DATA_SOURCE_TIME_ZONE, fTimeZone);
			q.update();
		}finally{
			q.close();
		}
	}
	
	@Override
	public void fromDOM(Node node)throws DataServerException {
		if (node == null)
			return;

		super.fromDOM(node);
	}


	/**
	 * Resolves the name to an id and reloads through the id constructor, throwing
	 * DataServerException when no row matches. For a system admin the search is limited to rows
	 * whose ds_tenant is either a fixed tenant id or null.
	 */
	public DataSourceDescriptor getByName(String name) throws DataServerException {
		Query q = new Query(getTableName());
		String id = null;
		q.addCondition(ATTRIBUTE_DATA_SOURCE_NAME, name);

		try {
			if (DataServer.isSystemAdmin()) {
				LogicalCondition tenantCondition = new LogicalCondition(new PredicateCondition("ds_tenant", "505085b4920e4e9baffcc1260db09f65"),
						Operator.OR, new PredicateCondition("ds_tenant", Operator.IS_NULL));
				q.addCondition(tenantCondition);
			}
			
			q.query();
			if(q.next()) {
				id = q.getValue(ATTRIBUTE_DATA_SOURCE_DS_ID);
			}
			else {
				throw new DataServerException("Data source \"" + name + "\" does not exist");
			}
		} finally {
			q.close();
		}
		return new DataSourceDescriptor(id);
	}

	/**
	 * Same name lookup without the tenant condition, returning null instead of throwing when the
	 * name is unknown.
	 */
	public DataSourceDescriptor lookupByName(String name) throws DataServerException {
		Query q = new Query(getTableName());
		String id = null;
		q.addCondition(ATTRIBUTE_DATA_SOURCE_NAME, name);

		try {
			q.query();
			if (q.next()) {
				id = q.getValue(ATTRIBUTE_DATA_SOURCE_DS_ID);
			}
			else {
				return null;
			}
			return new DataSourceDescriptor(id);
		} finally {
			q.close();
		}
	}

	@Override
	public void insertDB() throws QueryException{
		if (dataSourceExistsInDB()){
			throw new QueryException("Cannot create data source. A data source named "+fName+" already exists in the database.");
		}
		if (fName == null){
			throw new QueryException("The name of a data source cannot be null");
		}
		
		if (isAgentServiced() && fKey == null) {	
			try {
				fKey = new AES().genKey(AGENT_KEY_SIZE);
			} catch (DataServerException e) {
				throw new QueryException(e);
			}
		}	
		
		Query q = new Query(getTableName());
		try {
			// A system admin writes past tenant separation and stamps the row with this
			// descriptor's own tenant.
			if (DataServer.isSystemAdmin()) {
				q.setOverrideTenantSeparation(true);
				q.setValue("ds_tenant", getTenant());
			}
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
		q.setValue(ATTRIBUTE_DATA_SOURCE_NAME, fName);
		q.setValue(ATTRIBUTE_DATA_SOURCE_LABEL, getLabel());
		q.setValue(ATTRIBUTE_DATA_SOURCE_DESCRIPTION, fDescription);
		q.setValue(ATTRIBUTE_DATA_SOURCE_TYPE, fType);
		q.setValue(ATTRIBUTE_DATA_SOURCE_DRIVER, fDriver);
		q.setValue(ATTRIBUTE_DATA_SOURCE_URL, fUrl);
		q.setValue(ATTRIBUTE_DATA_SOURCE_USER, fUser);
		q.setValue(ATTRIBUTE_DATA_SOURCE_PASSWORD, encryptedPassword());
		q.setValue("initialization_vector", fInitializationVector);
		q.setValue(ATTRIBUTE_DATA_SOURCE_CATALOG, fCatalog);
		q.setIntValue(ATTRIBUTE_DATA_SOURCE_MAX_ACTIVE, fMaxActive);
		q.setValue(ATTRIBUTE_DATA_SOURCE_RDBMS, fRdbms);
		q.setValue(ATTRIBUTE_DATA_SOURCE_EXPLORE, fExplore);
		q.setValue(ATTRIBUTE_DATA_SOURCE_AGENT, fAgent);
		q.setValue(ATTRIBUTE_DATA_SOURCE_KEY, fKey);
		q.setValue(ATTRIBUTE_DATA_SOURCE_CREATE_DEMO_VIEWS, fCreateDemoViews);
		q.setValue(ATTRIBUTE_DATA_SOURCE_AUTH, fAuth);
		q.setValue(ATTRIBUTE_DATA_SOURCE_IMPERSONATE, fImpersonate);
		q.setValue(ATTRIBUTE_DATA_SOURCE_CHECK_TABLE_ACCESS_ON_QUERY, fCheckTableAccessOnQuery);
		q.setValue(ATTRIBUTE_DATA_SOURCE_READ_ROLES, fReadRoles);
		q.setValue(ATTRIBUTE_DATA_SOURCE_REDIRECT_URL, fRedirectUrl);
		q.setValue(ATTRIBUTE_DATA_SOURCE_AUTH_PAGE, fAuthPage);
		q.setValue(ATTRIBUTE_DATA_SOURCE_COMPANY_FIELD, StringUtil.emptyToNull(fCompanyField));
		q.setValue(ATTRIBUTE_DATA_SOURCE_BIND_DATETIME_AS_TIMESTAMP, fBindDatetimeAsTimestamp);
		q.setValue(ATTRIBUTE_DATA_SOURCE_TIME_ZONE, fTimeZone);
		q.insert();
		// Keeps the new row's unique id so that later update or deleteWithChildren calls find this
		// row.
		setId(q.getUniqueId());
	}

	/**
	 * Steps run in this order: views through ApplicationServer, then the existence and explore
	 * checks, then each table's choices, fields and row, then ds_data_source_sso rows, then
	 * DataServer.invalidateDataSource, and finally the data source row.
	 */
	public void deleteWithChildren()throws QueryException{
		Query dataSource = new Query("ds_data_source");
		Query table = new Query("ds_table");
		try {
			ApplicationServer.deleteDataSourceViews(this.getId());
			
			
			dataSource.addCondition(ATTRIBUTE_DATA_SOURCE_DS_ID, getId());
			dataSource.query();
			if (! dataSource.next()){
				throw new QueryException("Data Source not found. Id: " + getId());
			}
			// An explore source can be deleted only after setAllowDeletingExploreDataSource(true),
			// and even then only when it has no rows in ds_table.
			if (dataSource.getBooleanValue("explore") && (isAllowDeletingExploreDataSource() == false)) {
				throw new QueryException("The Explore data source cannot be deleted", null);
			}
			table.addCondition("data_source", getId());
			table.query();
			RowSet tableList = table.getRowSet();
			if (dataSource.getBooleanValue("explore") && (tableList.size() > 0)) {
				throw new QueryException("The Explore data source contains one more tables and cannot be deleted", null);
			} 

			for(IRow row : tableList) {
				String tableDsId = row.getUniqueId();

				// Choices go before fields, because deleteAllChoicesForTable finds them through
				// the field.table path.
				deleteAllChoicesForTable(tableDsId);
				deleteAllFieldsForTable(tableDsId);

				row.delete();
			}

			Query sso = new Query("ds_data_source_sso");
			sso.addCondition("data_source", getId());
			sso.deleteAll();

			DataServer.invalidateDataSource(getId());

			dataSource.delete();
		} catch (DataServerException e) {
			throw new QueryException(e);
		}finally {
			dataSource.close();
			table.close();
		}
	}

	/**
	 * Removes in one deleteAll call every ds_field row whose table column equals the given table
	 * id.
	 */
	private void deleteAllFieldsForTable(String tableDsId) throws QueryException {
		Query field = new Query("ds_field");
		field.addCondition("table", tableDsId);
		field.deleteAll();
	}

	/**
	 * Walks the matching ds_choice rows and deletes each one while iterating, matching on the
	 * related field's table rather than a direct column.
	 */
	private void deleteAllChoicesForTable(String tableDsId) throws QueryException {
		Query choice = new Query("ds_choice");
		try {
			choice.addCondition("field.table", tableDsId);
			choice.query();
			while(choice.next()) {
				choice.delete();
			}
		} finally {
			choice.close();
		}
	}

	/**
	 * Encrypts with a new AESWithIV instance and stores that instance's vector in
	 * fInitializationVector as a side effect. Callers must write this vector together with the
	 * ciphertext, or the id constructor cannot decrypt the password later.
	 */
	private String encryptedPassword() throws QueryException {
		try {
			AESWithIV aes = new AESWithIV();
			String encryptedPassword = aes.encrypt(fPassword);
			fInitializationVector = aes.getIV();
			return encryptedPassword;
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
	}

	/**
	 * Builds a single data_source element with one attribute per column, passing most optional
	 * fields through nullToBlank. The password is written as it is held in the field, which after
	 * loading by id is the decrypted value.
	 */
	public String toXML() throws DataServerException {
		try {
			Document doc = DOMUtil.createEmptyDocument();
			Element dataSource = doc.createElement("data_source");

			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_DS_ID, getId());
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_NAME, fName);
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_LABEL, getLabel());
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_DESCRIPTION, StringUtil.nullToBlank(fDescription));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_TYPE, fType);
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_DRIVER, StringUtil.nullToBlank(fDriver));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_URL, StringUtil.nullToBlank(fUrl));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_USER, StringUtil.nullToBlank(fUser));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_PASSWORD, StringUtil.nullToBlank(fPassword));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_CATALOG, StringUtil.nullToBlank(fCatalog));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_MAX_ACTIVE, String.valueOf(fMaxActive));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_RDBMS, fRdbms);
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_EXPLORE, StringUtil.nullToBlank(fExplore));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_AGENT, StringUtil.nullToBlank(fAgent));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_KEY, StringUtil.nullToBlank(fKey));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_CREATE_DEMO_VIEWS, StringUtil.nullToBlank(fCreateDemoViews));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_AUTH, StringUtil.nullToBlank(fAuth));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_IMPERSONATE, StringUtil.nullToBlank(fImpersonate));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_CHECK_TABLE_ACCESS_ON_QUERY, StringUtil.nullToBlank(fCheckTableAccessOnQuery));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_READ_ROLES, StringUtil.nullToBlank(fReadRoles));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_REDIRECT_URL, StringUtil.nullToBlank(fRedirectUrl));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_AUTH_PAGE, StringUtil.nullToBlank(fAuthPage));

			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_COMPANY_FIELD, StringUtil.nullToBlank(fCompanyField));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_BIND_DATETIME_AS_TIMESTAMP, StringUtil.nullToBlank(fBindDatetimeAsTimestamp));
			dataSource.setAttribute(ATTRIBUTE_DATA_SOURCE_TIME_ZONE, StringUtil.nullToBlank(fTimeZone));

			doc.appendChild(dataSource);
			return DOMUtil.documentToString(doc);
		} catch (DOMException e) {
			throw new DataServerException(e);
		}
	}

	public void setName(String name) {
		fName = name;
	}
	
	public String getName() {
		return fName;
	}

	public void setDriver(String driver) {
		fDriver = driver;
	}
	
	public String getDriver() {
		return fDriver;
	}

	public void setUrl(String url) {
		fUrl = url;
	}
	
	/**
	 * The source named ds_demo and explore sources take their URL from DataServer, and fUrl is
	 * ignored for them.
	 */
	public String getUrl() {
		if (getName().equals("ds_demo")) return DataServer.getDemoDataSourceURL();
		if (isExplore()) return DataServer.getExploreDataSourceURL();
		return fUrl;
	}

	public void setUser(String user) {
		fUser = user;
	}
	
	public String getUser() {
		return fUser;
	}
	
	public void setPassword(String password) {
		fPassword = password;
	}
	
	public String getPassword() {
		return fPassword;
	}
	

	
	public String getInitializationVector() {
		return fInitializationVector;
	}

	public void setInitializationVector(String initializationVector) {
		fInitializationVector = initializationVector;
	}

	public void setCatalog(String catalog) {
		fCatalog = catalog;
	}
	
	public String getCatalog() {
		return fCatalog;
	}
	
	/**
	 * Parses decimal text; text that is not a number makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void setMaxActive(String maxActive) {
		setMaxActive(Integer.parseInt(maxActive));
	}

	public void setMaxActive(int maxActive) {
		fMaxActive = maxActive;
	}
	
	public int getMaxActive() {
		return fMaxActive;
	}
	
	/**
	 * Matches on name and reports whether at least one row exists; insertDB relies on it to reject
	 * a duplicate name.
	 */
	public boolean dataSourceExistsInDB() throws QueryException {
		Query q = new Query(getTableName());
		try {
			q.addCondition(ATTRIBUTE_DATA_SOURCE_NAME, fName);
			
			// a system admin only checks within the descriptor's own tenant
			if (DataServer.isSystemAdmin() && getTenant() != null) {
				q.addCondition("ds_tenant", getTenant());
			}
			
			q.query();
			boolean alreadyExists = q.next();
			return alreadyExists;
		} catch (DataServerException e) {
			throw new QueryException(e);
		} finally {
			q.close();
		}
	}
	
	@Override
	public String toString(){
		return "DataSource name=" + getName();
	}

	public void setType(String type) {
		fType = type;
	}

	public String getType() {
		return fType;
	}

	public void setLabel(String label) {
		fLabel = label;
	}
	
	/**
	 * When no label is set, derives one from the name; insert, update and toXML store this derived
	 * value.
	 */
	public String getLabel() {
		if (fLabel != null) {
			return fLabel;
		}
		return StringUtil.labelFromName(fName);
	}
	
	public void setDescription(String description) {
		fDescription = description;
	}
	
	public String getDescription() {
		return fDescription;
	}

	public String getExplore() {
		return fExplore;
	}

	public boolean isExplore() {
		return StringUtil.checkTrue(fExplore);
	}

	public void setExplore(String explore) {
		fExplore = explore;
	}	
	
	public String getAgent() {
		return fAgent;
	}

	/**
	 * Any non-null agent value, including an empty string, counts as agent-serviced.
	 */
	public boolean isAgentServiced() {
		return fAgent != null;
	}

	public void setAgent(String agent) {
		fAgent = agent;
	}	

	/**
	 * Null-tolerant name test; a null name gives false.
	 */
	public boolean isDemo() {
		return StringUtil.nullToBlank(fName).equals("ds_demo");
	}
	

	public String getKey() {
		return fKey;
	}

	public void setKey(String key) {
		fKey = key;
	}	

	public void setCreateDemoViews(String createDemoViews) {
		fCreateDemoViews = createDemoViews;
	}

	public String getCreateDemoViews() {
		return fCreateDemoViews;
	}	

	public boolean isCreateDemoViews() {
		return StringUtil.checkTrue(fCreateDemoViews);
	}

	public String getAuth() {
		return fAuth;
	}

	public boolean isAuth() {
		return StringUtil.checkTrue(fAuth);
	}
	
	public void setAuth(String auth) {
		fAuth = auth;
	}	

    public void setImpersonate(String impersonate) {
        this.fImpersonate = impersonate;
    }

    public String getImpersonate() {
        return fImpersonate;
    }
    
    public boolean isImpersonate() {
    	return StringUtil.checkTrue(fImpersonate);
    }

	public String getCheckTableAccessOnQuery() {
		return fCheckTableAccessOnQuery;
	}

	public void setCheckTableAccessOnQuery(String checkTableAccessOnQuery) {
		fCheckTableAccessOnQuery = checkTableAccessOnQuery;
	}	
	public boolean isCheckTableAccessOnQuery() {
		return StringUtil.checkTrue(fCheckTableAccessOnQuery);
	}

	public String getRdbms() {
		return fRdbms;
	}

	public void setRdbms(String rdbms) {
		fRdbms = rdbms;
	}	

	public String getReadRoles() {
		return fReadRoles;
	}

	public void setReadRoles(String readRoles) {
		fReadRoles = readRoles;
	}

	/**
	 * An empty or null redirect falls back to the raw fUrl, not to getUrl, so the demo and explore
	 * URL overrides do not apply here.
	 */
	public String getRedirectUrl() {
		if (!StringUtil.empty(fRedirectUrl)) {
			return fRedirectUrl;
		}
		return fUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		fRedirectUrl = redirectUrl;
	}
	
	public String getAuthPage() {
		return fAuthPage;
	}

	public void setAuthPage(String authPage) {
		fAuthPage = authPage;
	}

	public String getBindDatetimeAsTimestamp() {
		return fBindDatetimeAsTimestamp;
	}

	public boolean isBindDatetimeAsTimestamp() {
		return StringUtil.checkTrue(fBindDatetimeAsTimestamp);
	}
	
	public void setBindDatetimeAsTimestamp(String bindDatetimeAsTimestamp) {
		fBindDatetimeAsTimestamp = bindDatetimeAsTimestamp;
	}	
	
	/**
	 * Matches the rdbms value exactly and case-sensitively, and so do the DB2, MySQL and
	 * ServiceNow checks.
	 */
	public boolean isOracle() {
		return getRdbms().equals("oracle");
	}
	
	public boolean isDB2() {
		return getRdbms().equals("db2");
	}
	
	public boolean isMySQL() {
		return getRdbms().equals("mysql");
	}

	public boolean isServiceNow() {
		return getRdbms().equals("servicenow");
	}
	
	/**
	 * True only for a source of type jdbc that has no agent.
	 */
	public boolean canStreamData() { 
		if(!isAgentServiced() && fType.equals("jdbc")) {
			return true;			
		}		
		return false;
	}

	public void setTimeZone(String timeZone) {
		fTimeZone = timeZone;
	}

	public String getTimeZone() {
		return fTimeZone;
	}

	/**
	 * An empty or null zone gives null; TimeZone.getTimeZone returns GMT for an ID it does not
	 * recognize.
	 */
	public TimeZone getTimeZoneObject() {
		return StringUtil.empty(fTimeZone) ? null : TimeZone.getTimeZone(fTimeZone);
	}

	public String getCompanyField() {
		return fCompanyField;
	}

	public void setCompanyField(String companyField) {
		fCompanyField = companyField;
	}

	public void setAllowDeletingExploreDataSource(boolean allowDeletingExploreDataSource) {
		fAllowDeletingExploreDataSource = allowDeletingExploreDataSource;
	}

	public boolean isAllowDeletingExploreDataSource() {
		return fAllowDeletingExploreDataSource;
	}

	/**
	 * Leaves the case-sensitivity decision to DBSQL, based on the rdbms name.
	 */
	public boolean isCaseSensitive() {
		return new DBSQL(fRdbms).caseSensitive();
	}

	/**
	 * Looks up the name of this descriptor's tenant id through Tenant.
	 */
	public String getTenantName() throws QueryException {
		String tenantId = getTenant();
		return new Tenant().getTenantName(tenantId);
	}
}
