/*
 * Serves requests for a single table. Read-role lookup and update, and field metadata, are
 * answered as JSON from request parameters before any path parsing. Other requests resolve the
 * table from the path through getTableInfo into the four instance fields, which process then
 * completes from the table descriptor. After read-access and tenant checks, a request either
 * streams an XML or CSV export through processExport or is handed to a ViewProcessor.
 */
package as;

import ds.CSVUtil;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.Servlet;
import ds.StringUtil;
import ds.TableDescriptor;
import ds.TableNotFoundException;
import ds.UserSession;
import ds.XMLUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A servlet method view to get a display page for the specified table name or
 * id. There are two varieties, with or without the datasource.
 */
public class TableProcessor extends AbstractViewProcessor {
	/**
	 * s_action value that selects the field-metadata JSON reply; it is tested before getTableInfo,
	 * so that request takes its table from the dataSourceId and tableName parameters rather than
	 * from the path.
	 */
	private static final String ACTION_GET_FIELD_METADATA = "get_field_metadata";
	/**
	 * MessageFormat pattern whose {0} is replaced by the requested table name when the data server
	 * reports the table as not found.
	 */
	private static final String TABLE_NOT_FOUND = "Table \"{0}\" was not found. Please check and try again.";
	/**
	 * getTableInfo sets either this id or the name, plus an optional data source name, from the
	 * path; process fills in the other values from the descriptor.
	 */
	private String fTableId;
	private String fTableName;				// could be null (if id specified)
	private String fTableLabel;
	private String fDataSourceName;

	/** Constructor
	 * 
	 * @param servlet this servlet
	 * @param servletPath	the servlet path
	 */
	public TableProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}
	
	public TableProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Kept in inherited fields because helpers such as errorPage(fRequest, fResponse, ...) and
		// processGetFieldMetadata write through them rather than through the parameters.
		fRequest = request;
		fResponse = response;
		
		// If this is for getting read roles, do so and return
		if (checkParameter(request, "s_action", "get_read_roles")) {
			try {
				processGetReadRoles(request, response);
			} catch (Exception e) {
				logExceptionAndReturnErrorPage(request, response, e, "error getting table read roles");
			}
			return;			
		}
		
		// If this is for updating read roles, do so and return
		if (checkParameter(request, "s_action", "update_read_roles")) {
			try {
				processUpdateReadRoles(request, response);
			} catch (Exception e) {
				logExceptionAndReturnErrorPage(request, response, e, "error updating table read roles");
			}
			return;			
		}
		
		try {
			// If this is for getting field metadata, send it
			if (checkParameter(request, "s_action", ACTION_GET_FIELD_METADATA)) {
				processGetFieldMetadata(request, response);
				return;
			}
			
			// Must run before the lookup below, since it is the only step that fills fTableId,
			// fTableName and fDataSourceName for this request.
			getTableInfo();
		
			if (fTableName == null && fTableId == null) {
				errorPage(fRequest, fResponse, "Error: table not specified");
				return;
			}
			TableDescriptor td;
			try {
				// A UUID from the path takes precedence. Otherwise the name is looked up within
				// the data source, which is null when the path had fewer than three items.
				if (fTableId != null) {
					td = DataServer.getTableDescriptorById(fTableId);
					fTableName = td.getName();
					fTableLabel = td.getLabel();
					if (td.getDataSource() != null)
						fDataSourceName = td.getDataSourceDescriptor().getName();
					
				} else {
					td = DataServer.getTableDescriptorByDataSourceName(fTableName, fDataSourceName);
					fTableLabel = td.getLabel();
					fTableId = td.getId();
				}
			} catch (DataServerException e) {
				// A data-server error that carries a user message is shown as an error page; any
				// other lookup failure is answered with a 404 page.
				if (e.getUserMessage() != null) {
					errorPage(fRequest, fResponse, e.getUserMessage());
					return;
				}
				Servlet.show404Page(getServletContext(), fResponse);
				return;
			}
	
			if (!td.canRead()) {
				errorPage(fRequest, fResponse, "You do not have the necessary role to perform this action");
				return;
			}
			// A system admin is refused a table whose tenant is set and differs from the single
			// fixed tenant id compared here; a table with an empty tenant passes this check.
			if (DataServer.isSystemAdmin() && !StringUtil.empty(td.getTenant()) && !td.getTenant().equals("505085b4920e4e9baffcc1260db09f65")) {
				errorPage(fRequest, fResponse, "To view a user table you'll need to impersonate the user");
				return;
			}
	
			// Is this an export request?
			if (checkParameter(request, "s_action", "export")) {
				processExport(request, response, td);
				return;
			}
	
			// Ordinary display requests are delegated, with the view parameters set to "table="
			// plus the id, for example "table=abc123" for id abc123.
			ViewProcessor p = new ViewProcessor(this, "/view/as_table_views");
			p.setViewInfoParameters("table=" + td.getId());
	
			p.process(request, response);
			return;
			
		} catch (Exception e) {
			logExceptionAndReturnErrorPage(e, "error processing table request", fTableName);
		}
	}

	private void processExport(HttpServletRequest request, HttpServletResponse response,
			TableDescriptor td)
			throws QueryException, DataServerException, IOException,
			XMLStreamException, UnsupportedEncodingException {
		// Only a tenant admin or the table owner may export
		boolean userIsOwner = td.getOwner() != null && td.getOwner().equals(DataServer.getUserDsId());
		if (!DataServer.userHasRole("tenant_admin") && !userIsOwner) {
			errorPage(fRequest, fResponse, "You do not have the necessary role to perform this action");
			return;
		}
		
		// A system admin impersonating a user may not export that user's table
		UserSession session = DataServer.getUserSession();
		if (session != null) {
			boolean impersonating = session.isImpersonating();
			if (impersonating) {
				IRow impersonatingUser = session.getImpersonatingUser();
				if (DataServer.isSystemAdmin(impersonatingUser)) {
					errorPage(fRequest, fResponse, "You cannot export a user table");
					return;
				}
			}
		}
		
		// The format match is case-sensitive: "XML" and "CSV" export, while "xml" or any other
		// value reaches the error page at the end.
		String format = getParameter(request, "format");
		if (format.equals("XML")) {

			// The headers go out before the query runs. The query is closed in finally so a failed
			// export still releases it.
			XMLUtil.writeHttpHeader(response, fTableLabel);
			Query query = new Query(td);
			try {
				query.query();
				
				XMLStreamWriter writer = XMLUtil.getWriter(response);
				XMLUtil.exportQueryToXMLStream(td, query, writer);
			} finally {
				query.close();
			}
			
		} else if (format.equals("CSV")) {
			
			response.setContentType("text/csv"); 
			// One encoding is used both for the response header and for the OutputStreamWriter, so
			// the declared charset matches the bytes written.
			String encoding = getDataExportEncoding();
		    response.setCharacterEncoding(encoding);
		    StringUtil.sendDownloadHeaders(response, fTableLabel + ".csv");
			OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), encoding);
			CSVUtil csv = new CSVUtil(writer);
			Query query = new Query(td);
			try {
				query.query();	
				csv.writeQueryToCSV(query, td.isSystemTable());
			} finally {
				query.close();
			}
			
		} else {
			errorPage(request, response, "export requested with an unrecognized format");
		}
	}
	
	/**
	 * Path item 0 is skipped. For example, /t/sales/orders gives data source "sales" and table
	 * "orders", and an empty data source segment becomes null. With fewer items, /t/orders gives
	 * the name "orders", while a UUID in item 1 becomes fTableId instead.
	 */
	private void getTableInfo() throws QueryException {
		int cnt = getPathItemCount();
		
		// skip the first path component and determine the datasource
		// and/or table name
		if (cnt >= 3) {
			fDataSourceName = getPathItem(1);
			if (StringUtil.empty(fDataSourceName))
				fDataSourceName = null;
			fTableName = getPathItem(2);
			
		} else {
			fDataSourceName = null;
			String arg = getPathItem(1);
			if (StringUtil.isUUID(arg))
				fTableId = arg;
			else
				fTableName = arg;
		}
		
		// Only %20 and %25 are decoded, in that order. So "a%2520b" becomes "a%20b" rather than "a
		// b", because the first replace finds no "%20" in it.
		if ( fTableName != null )
			fTableName = fTableName.replace("%20", " "). replace("%25","%");
	}

	private void processUpdateReadRoles(HttpServletRequest request,
			HttpServletResponse response) throws IOException, JSONException,
			DataServerException {
		JSONObject a = new JSONObject();
		String roles = getParameter(request, "roles");
		// With multiple set, objectDsId is a comma-separated list. The first id that is refused
		// stops the loop and sends a failure reply, and ids updated before it keep their new
		// roles.
		boolean multiple = getBooleanParameter(request, "multiple");
		String tableDsId = getParameter(request, "objectDsId");
		
		if(multiple) {
			for(String t : StringUtil.splitCSV(tableDsId)) {
				if(!processUpdateReadRoles(roles, t)) {
					a.put("message", "You do not have the necessary role to perform this action");
					writeJSONOutput(response, a, false);
					return;
				}
			}
		} else {
			if(!processUpdateReadRoles(roles, tableDsId)) {
				a.put("message", "You do not have the necessary role to perform this action");
				writeJSONOutput(response, a, false);
				return;
			}
		}
		
		writeJSONOutput(response, a, true);
	}
	
	/**
	 * Process single read roles update
	 * 
	 * @param roles
	 * @param tableDsId
	 * @return true if update was successful, false otherwise
	 * @throws DataServerException
	 */
	private boolean processUpdateReadRoles(String roles, String tableDsId) throws DataServerException {	
		// An update needs an existing ds_table row and the tenant_admin role. Rows with a null
		// data source, and rows in the data source named ds_demo, are refused with false rather
		// than an exception.
		IRow tableRow = Query.querySingleRow("ds_table", tableDsId);
		if(tableRow != null && DataServer.userHasRole("tenant_admin")) {	
			String dataSourceId = tableRow.getValue("data_source");
			if(dataSourceId == null)
				return false;
			DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);
			if (dsd.getName().equals("ds_demo"))
				return false;
			// A blank roles value is stored as null. The cached descriptor is then evicted so that
			// later lookups see the new read roles.
			tableRow.setValue("read_roles", StringUtil.emptyToNull(roles));
			tableRow.update();
			DataServer.removeTableDescriptorFromCache(dataSourceId, tableRow.getValue("name"));
		} else {
			return false;
		}
		return true;
	}
	
	private void processGetReadRoles(HttpServletRequest request,
			HttpServletResponse response) throws IOException, JSONException,
			DataServerException {
		JSONObject a = new JSONObject();
		String tableDsId = getParameter(request, "objectDsId");
		IRow tableRow = Query.querySingleRow("ds_table", tableDsId);
		if(tableRow != null && DataServer.userHasRole("tenant_admin")) {
			// A null read_roles column is turned into a blank string before being split into the
			// JSON roles array.
			String roles = StringUtil.nullToBlank(tableRow.getValue("read_roles"));
			a.put("roles", new JSONArray(StringUtil.splitCSV(roles)));
			writeJSONOutput(response, a, true);
		} else {
			a.put("message", "You do not have the necessary role to perform this action");
			writeJSONOutput(response, a, false);
		}
	}
	
	private void processGetFieldMetadata(HttpServletRequest request,
			HttpServletResponse response) throws DataServerException, JSONException, IOException {
		String dataSourceId = getParameter(request, "dataSourceId");
		String tableName = getParameter(request, "tableName");
		
		try {
			// Denials are thrown as QueryException and reach the catch in process, which logs them
			// and returns an error page. A TableNotFoundException is rethrown with the requested
			// name filled into TABLE_NOT_FOUND.
			TableDescriptor table = DataServer.getTableDescriptor(dataSourceId, tableName);
			// Both the explorer role and read access on the table are required; the tenant rule
			// that follows matches the one in process.
			if (!DataServer.userHasRole("explorer") ||
					!table.canRead())
				throw new QueryException("You do not have the necessary role to perform this action", null);
			if (DataServer.isSystemAdmin() && !StringUtil.empty(table.getTenant()) && !table.getTenant().equals("505085b4920e4e9baffcc1260db09f65"))
				throw new QueryException("To use a user table you'll need to impersonate the user", null);
			TableFieldMetaData generator = new TableFieldMetaData();
			JSONArray fieldMetaData = generator.tableFieldsMetaData(table, 1);
			
			JSONObject a = new JSONObject();
			a.put("fieldMetaData", fieldMetaData);
			a.put("tableName", table.getName());
			a.put("dataSourceId", dataSourceId);
			a.put("dateGroupingChoices", PivotFieldProcessor.viewParameterDateGroupingChoices(true));
	
			writeJSONOutput(fResponse, a, true);
			return;
		} catch (TableNotFoundException e) {
			throw new QueryException(MessageFormat.format(TABLE_NOT_FOUND, tableName), null);
		}
	}

}
