/*
 * Reads data from a ServiceNow instance through a scripted SOAP web service. Each request is an
 * XML envelope posted over HTTP with basic authentication, and each XML response is parsed into
 * RowSets. prepareSelect or prepareCall copies the query or call definition into fields. execute()
 * then runs execute0(), which sends the request, reads the rows, checks the update-set version for
 * the features the query needs, and applies any local filter. execute() may then merge extra
 * counts, regroup locally, sort, and truncate. Callers walk the result with next() and the
 * getColumn*Value methods, while column metadata is loaded lazily from a separate get_fields
 * request.
 */
package ds;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances hold state for a single query or call at a time: the prepare methods fill the query
 * fields, execute() fills fRowSet, and next() moves fCurrentRow through it.
 */
public class ServiceNowDataAccess implements IDataAccess, IConstants {

	/**
	 * getHyperlinkURL joins these three pieces around the table name and key field name, so the
	 * key field name ends up inside a ${...} placeholder.
	 */
	private static final String HYPERLINK_PART1 = "/nav_to.do?uri=";
	private static final String HYPERLINK_PART2 = ".do?sys_id=${";
	private static final String HYPERLINK_PART3 = "}";
	public static final String SERVICE_NOW_PRIMARY_KEY = "sys_id";
	public static final String SERVICE_NOW_CLASS_NAME_FIELD = "sys_class_name";
	/**
	 * getExtendedTables prefixes each child table's name with this to form a synthetic reference
	 * field, e.g. table "x" becomes field "ref_x".
	 */
	public static final String SERVICE_NOW_EXTENDED_FIELDS_REF_PREFIX = "ref_";
	private static final String SERVICE_NOW_CI_BASE_TABLE = "cmdb";
	public static final String SERVICE_NOW_CI_TABLE = "cmdb_ci";
	public static final String SERVICE_NOW_CI_SERVICE_TABLE = "cmdb_ci_service";
	private static final String SERVICE_NOW_CI_TABLE_PREFIX = "cmdb_ci";
	private static final int HIGH_LIMIT = 100000; // fetch more rows than requested when results are sorted or filtered here
	private static final String ELEMENT_TAG = "element";
	private static final String ERROR_TAG = "error";
	private static final String ROW_TAG = "row";
	private static final String VERSION_TAG = "version";
	private static final String ALIAS_ATTRIBUTE = "alias";
	public static final String DISPLAY_VALUE_ATTRIBUTE = "display_value";
	private static final String VERSION_DATE_ATTRIBUTE = "date"; 
	private static final String REQUEST_GET_TABLES = "get_tables";
	private static final String REQUEST_GET_FIELDS = "get_fields";
	private static final String REQUEST_QUERY = "query";
	private static final String REQUEST_GET_VERSION = "get_version";
	private static final String REQUEST_CALL = "call";
	/**
	 * openConnection appends this path to the data source URL, so every request goes to the same
	 * endpoint and differs only in its <type> element.
	 */
	private static final String SCRIPTED_WEB_SERVICE_URL = "/ExploreWebService.do?SOAP";	
	/**
	 * Every request body is an <m:execute> element placed between SOAP_PREFIX and SOAP_SUFFIX; the
	 * "m" prefix is bound here to the namespace the server expects.
	 */
	private static final String SOAP_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
		"\t   xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"" +
		"    SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"" +
		"    xmlns:m=\"http://www.service-now.com/\"" +
		"\t   xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\"" +
		"\t   xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\">" +
		"<SOAP-ENV:Body>";
	private static final String SOAP_SUFFIX = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

	private ConnectionPermit fConnection; // connection permit for the data source
	private TableDescriptor fTable; // the selected table
	/**
	 * Row table used for group-by queries; getTableDescriptor picks it over fTable whenever
	 * fGroupByQuery is set.
	 */
	private TableDescriptor fGroupByTableDescriptor;
	private SelectList fSelectList; // list of column names and aliases copied from queryDefinition
	private SelectList fModifiedSelectList; // select list extended with fields needed by the post-query condition
	private Condition fCondition; // condition copied from queryDefinition
	private Condition fAdditionalCondition; // additional condition (to fetch count non-empty only)
	private OrderByList fOrderBy; // order by copied from queryDefinition
	private boolean fCall; // preparing for a call
	/**
	 * Name of the server-side call and its parameter names, written by sendCallPost; the parameter
	 * values come from fBindVars in bind order.
	 */
	private String fCallName;
	private CallParameterList fCallParameterList;
	/**
	 * Values appended by bindStringVariable in call order; sendCallPost sends them as
	 * call_parameter_value elements.
	 */
	private StringArray fBindVars; // bind variables
	private String[] fGroupBy; // fGroupBy is a list of field full names
	/**
	 * Parallel to fGroupByExpressionAggregate: aggregate i is applied to expression i.
	 */
	private String[] fGroupByExpression; //list of full names
	private String[] fGroupByExpressionAggregate;
	private String[] fGroupByAlias; // group by aliases
	/**
	 * fFieldName through fChoiceLists are parallel arrays filled by getColumnMetaData in label
	 * order; index i (0-based) serves column idx = i + 1.
	 */
	private String[] fFieldName; // from metadata retrieval
	private String[] fColumnName; // names of columns included in the webservice call
	private String[] fFieldSize;
	private String[] fFieldType;
	private String[] fFieldLabel;
	private String[] fFieldFunction; // function for each of the group by fields
	private String[] fFieldReferenceTable; // reference table for each field in fFieldName
	private String[] fFieldUseAsLabel; // field to use as the label in fFieldReferenceTable
	private StringHashMap fFieldDefaultViewPosition; // maps default view column position to fFieldName[]
	private ChoiceList[] fChoiceLists; // for choice values
	private boolean fNeedToGroupByHere; // if true, the server's result is grouped again here; otherwise the server does the grouping. Set in checkIfNeedToGroupByHere().
	private boolean fGroupByHereForCertainDateGrouping;
	private boolean fGroupingByDayOfWeek;
	private boolean fGroupingByHourOfDay;
	private boolean fGroupingByDayOfMonth;
	private boolean fGroupingByDayAndAnotherInterval;
	/**
	 * Starts at -1 so that the first next() moves to row 0.
	 */
	private RowSet fRowSet; // rows loaded for navigation
	private int fCurrentRow; // current row in navigation
	private boolean fGroupByQuery;
	private boolean fAllDataPoints;
	private boolean fHasOrderByValue; // does the query order by value?
	private boolean fHasBusinessServiceField;
	private boolean fHasBusinessServiceFilter;
	private boolean fHasCountDistinct; // for error message for old version of update set
	private HTTPConnection fHTTPConn;
	private DataSourceDescriptor fDataSource;
	/**
	 * Row limit from the query; execute() truncates the final result to it after all local sorting
	 * and grouping.
	 */
	private int fLimit; // -1 if no limit
	/**
	 * Limit actually written to the request; execute0 compares the returned row count with it to
	 * detect server-side truncation.
	 */
	private int fLimitSentToServer;
	/**
	 * Overwritten by every readResponseDataXML call, and null when a response carries no <version>
	 * element; the check* methods compare it as a string.
	 */
	private String fVersion; // update set version (YYYY-MM-DD string)
	private String fWarning; // warning from the last execute
	private boolean fGroupByWithoutServerSupport; // if true, we are doing a group by, but fetch the data with a select query and do the group by here.
	private String fMockSQL; // SQL copy of query, for logging
	/**
	 * Set once per prepareSelect, so every age value in a result is measured from the same
	 * instant.
	 */
	private Date fNow; // now, for age calculation
	private SimpleDateFormat fDateFormat; // for the data source time zone
	private String fCompareToAnotherField; // if non-null, need a newer version of update set
	private String fCompareToAnotherTextField; // if non-null, need a newer version of update set
	/**
	 * Set by sendPost when part of the filter cannot go to the server; execute0 applies it to the
	 * returned rows with a RowSetFilter.
	 */
	private Condition fPostQueryCondition; // condition to apply locally after query
	private boolean fVariablesInQueryCondition; // are there catalog variables in query condition?
	private HashMap<String, DataSourceFunction> fDataSourceFunctionMap; // maps select alias to data source function that supports it
	
	/**
	 * ServiceNowDataAccess implements the IDataAccess interface for access to ServiceNow
	 * 
	 * @param table database table to access
	 */
	public ServiceNowDataAccess(TableDescriptor table) {
		// fCurrentRow starts before the first row; fBindVars must exist before any
		// bindStringVariable call.
		fTable = table;
		fCurrentRow = -1;
		fBindVars = new StringArray();
	}
	
	@Override
	public String getVersion() throws QueryException {
		// Posts a get_version request on a fresh HTTP connection; when the response has no
		// <version> element, a fixed fallback date string is returned instead of null.
		try {
			openConnection();
			String request = SOAP_PREFIX + "<m:execute> <type>"+REQUEST_GET_VERSION+"</type></m:execute>" + SOAP_SUFFIX;
			post(request);
			Document doc = readResponseDataXML();
			String versionDate = getVersionFromDocument(doc);
			return (versionDate == null) ? "2012-11-08" : versionDate;

		} catch (IOException e) {
			throw new QueryException(e);
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
	}
	
	@Override
	public RowSet getTables() throws QueryException {
		// Sends get_tables and turns each <element> of the response into one row of a table-list
		// rowset, which is kept in fRowSet and returned.
		TableDescriptor table = new TableListTableDescriptor(fTable.getDataSource());
		try {
			openConnection();
			String request = SOAP_PREFIX + "<m:execute> <type>"+REQUEST_GET_TABLES+"</type></m:execute>" + SOAP_SUFFIX;
			post(request); 
			
			fRowSet = new RowSet(table);
			Document doc = readResponseDataXML();
			NodeList tables = doc.getElementsByTagName(ELEMENT_TAG);
			for (int i = 0; i < tables.getLength(); i++) {
				Node node = tables.item(i);
				IRow row = new Row(table);
				row.setValue("type", "table");
				row.setValue("name", DOMUtil.getAttributeValue(node, "name"));
				row.setValue("label", DOMUtil.getAttributeValue(node, "label"));
				// An empty absolute_base becomes null, so the isCITable(IRow) overload compares it
				// as blank through nullToBlank.
				row.setValue("absolute_base", StringUtil.emptyToNull(DOMUtil.getAttributeValue(node, "absolute_base")));
				fRowSet.add(row);
			}
			return fRowSet;
		} catch (IOException e) {
			throw new QueryException(e, "Error connecting to the ServiceNow instance: "+e.getMessage());
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
	}
	
	/**
	 * Loads field metadata for fTable only while fColumnName is null. prepareSelect and
	 * prepareCall set fColumnName, so after either of them no request is made. The fields are
	 * collected in a temporary rowset together with the extended-table reference fields, sorted by
	 * label, and copied into the parallel field arrays.
	 */
	private void getColumnMetaData() throws QueryException {
		if (fColumnName == null) {
			try {
				openConnection();
				String request = SOAP_PREFIX + "<m:execute>" +
					"<type>"+REQUEST_GET_FIELDS+"</type>" +
					"<table_name>"+fTable.getName()+"</table_name>" +
					"</m:execute>"+SOAP_SUFFIX;
				post(request); 
				
				Document doc = readResponseDataXML();
				NodeList fields = doc.getElementsByTagName(ELEMENT_TAG);
				int len = fields.getLength();
				// A table that reports no fields is an error, not an empty column list.
				if (len == 0) {
					throw new QueryException("No fields returned for table "+fTable.getName());
				}
				RowSet fieldList = RowSetUtil.createEmptyRowSet();
				RowSetUtil.addFieldToRowset(fieldList, "name");
				RowSetUtil.addFieldToRowset(fieldList, "label");
				RowSetUtil.addFieldToRowset(fieldList, "type");
				RowSetUtil.addFieldToRowset(fieldList, "max_length");
				RowSetUtil.addFieldToRowset(fieldList, "reference_table");
				RowSetUtil.addFieldToRowset(fieldList, "display");
				RowSetUtil.addFieldToRowset(fieldList, "default_view_position");
				RowSetUtil.addFieldToRowset(fieldList, "choice_list");

				for (int i = 0; i < len; i++) {
					Node node = fields.item(i);
					Row r = RowSetUtil.createRowForRowset(fieldList);
					r.setValue("name", DOMUtil.getAttributeValue(node, "name"));
					r.setValue("label", DOMUtil.getAttributeValue(node, "label"));
					// The raw ServiceNow type is kept so that a boolean can be recognised below;
					// translateDataType maps boolean to varchar.
					String serviceNowType = DOMUtil.getAttributeValue(node, "type");
					String type = translateDataType(serviceNowType);
					r.setValue("type", type);
					r.setValue("max_length", DOMUtil.getAttributeValue(node, "max_length"));
					r.setValue("reference_table", DOMUtil.getAttributeValue(node, "reference_table"));
					r.setValue("display", DOMUtil.getAttributeValue(node, "display"));
					r.setValue("default_view_position", DOMUtil.getAttributeValue(node, "default_view_position"));
					fieldList.add(r);
					// Choice values travel through the rowset as a JSON array string and are
					// rebuilt into a ChoiceList when the arrays are filled.
					if (type.equals("choice")) {
						ChoiceList list = getChoiceList(node);
						r.setValue("choice_list", list.toJSONArray().toString());
					}
					// We report field as choice type with two options (true and false) if type is boolean
					if (serviceNowType.equals("boolean")) { 
						// A boolean field becomes a choice with exactly the names "false" and
						// "true", the shape isBoolean looks for when it turns 0/1 values into
						// words.
						r.setValue("type", "choice");
						ChoiceList list = getBooleanChoiceList();
						r.setValue("choice_list", list.toJSONArray().toString());
					}
				}
				// Releases the connection permit; the extended-table request that follows opens
				// its own HTTP connection.
				close();
				// len grows by the number of synthetic reference rows added, so the arrays below
				// hold both the real and the extended fields.
				len += getExtendedTables(fieldList);
				// The label sort fixes the 1-based column order used by every getColumn*(idx)
				// method.
				fieldList.sort("label","ascending");
				fFieldName = new String[len];
				fFieldLabel = new String[len];
				fFieldSize = new String[len];
				fFieldType = new String[len];
				fFieldReferenceTable = new String[len];
				fFieldUseAsLabel = new String[len];
				fFieldDefaultViewPosition = new StringHashMap();
				fChoiceLists = new ChoiceList[len];
				for (int i = 0; i < len; i++) {
					IRow r = fieldList.getRow(i);
					fFieldName[i] = r.getValue("name");
					fFieldLabel[i] = r.getValue("label");
					fFieldType[i] = r.getValue("type");
					fFieldSize[i] = r.getValue("max_length");
					fFieldReferenceTable[i] = r.getValue("reference_table");
					fFieldUseAsLabel[i] = r.getValue("display");
					String position = r.getValue("default_view_position");
					// Maps a default-view position string such as "1" to the field name;
					// getDefaultView reads it back in numeric order.
					if (position != null)
						fFieldDefaultViewPosition.put(position, fFieldName[i]);
					if (fFieldType[i].equals("choice"))
						fChoiceLists[i] = new ChoiceList(new JSONArray(r.getValue("choice_list")));
				}
				// fColumnName now points at the same array as fFieldName, and being non-null it
				// stops any further metadata requests.
				fColumnName = fFieldName;
			} catch (IOException e) {
				throw new QueryException(e);
			} catch (JSONException e) {
				throw new QueryException(e);
			} catch (DataServerException e) {
				// A QueryException thrown inside the try, such as the no-fields error, is rethrown
				// unchanged so its message is not wrapped a second time.
				if (e instanceof QueryException)
					throw (QueryException)e;
				throw new QueryException(e);
			}
		}
		return;
	}
	
	/**
	 * Queries sys_db_object for up to 1000 tables whose super_class.name equals this table, that
	 * is, the tables that extend it. Each table found is appended to fieldList as a reference
	 * field ref_<name> that points to that table and carries its label. Returns the number of rows
	 * added. Nothing is queried when the table is sys_db_object itself.
	 */
	private int getExtendedTables(RowSet fieldList) throws DataServerException {
		try {
			if (fTable.getName().equals("sys_db_object"))
				return 0;
			openConnection();
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			StringWriter stringWriter = new StringWriter();
			XMLStreamWriter request = factory.createXMLStreamWriter(stringWriter);
				
			writePostParameter(request, "table", "sys_db_object");
			// The predicate is built on "name" and its full name is then set to super_class.name,
			// so it matches the parent table's name rather than the child's.
			PredicateCondition condition = new PredicateCondition("name", fTable.getName());
			condition.setFieldFullName("super_class.name");
			// The condition is a single predicate, so a depth of 1 is declared.
			writePostParameter(request, "condition_depth", "1");
			writePostParameter(request, "all_data_points", "no");
			writePostParameter(request, "limit", "1000");
			request.writeStartElement("select_column_name_list");
			writePostParameter(request, "select_column_name", "name");
			writePostParameter(request, "select_column_name", "label");
			request.writeEndElement();
			request.writeStartElement("select_alias_list");
			writePostParameter(request, "select_alias", "name");
			writePostParameter(request, "select_alias", "label");
			request.writeEndElement();
			request.writeStartElement("select_type_list");
			writePostParameter(request, "select_type", "varchar");
			writePostParameter(request, "select_type", "varchar");
			request.writeEndElement();
			request.flush();

			String envelope = SOAP_PREFIX + "<m:execute>"+
				"<type>"+REQUEST_QUERY+"</type>"+
				"<conditions>"+condition.toXMLString()+"</conditions>" +
				stringWriter.toString() +
				"</m:execute>"+SOAP_SUFFIX;
			post(envelope); 
			int len = 0;
			Document doc = readResponseDataXML();
			NodeList records = doc.getElementsByTagName(ROW_TAG);
			for (int i = 0; i < records.getLength(); i++) {
				Node record = records.item(i);
				Row row = new Row(fieldList.getTableDescriptor());
				NodeList nodes = record.getChildNodes();
				String name = null;
				String label = null;
				for (int j = 0; j < nodes.getLength(); j++) {
					Node node = nodes.item(j);
					String alias = DOMUtil.getAttributeValue(node, ALIAS_ATTRIBUTE);
					// Each value node must carry the alias "name" or "label"; any other alias
					// aborts the whole request.
					if (alias.equals("name")) {
						name = node.getTextContent();
					} else if (alias.equals("label")) {
						label = node.getTextContent();
					} else {
						throw new QueryException("getExtendedTables: name expected");
					}
				}
				// A row lacking either value is skipped and not counted, so len matches the rows
				// actually added.
				if (name != null && label != null) {
					row.setValue("name", SERVICE_NOW_EXTENDED_FIELDS_REF_PREFIX+name);
					row.setValue("label", label);
					row.setValue("type", "reference");
					// Fixed size string; getColumnDisplaySize later parses it as an integer.
					row.setValue("max_length", "32");
					row.setValue("reference_table", name);
					row.setValue("display", null);
					row.setValue("default_view_position", null);
					row.setRowSet(fieldList);
					fieldList.add(row);
					len++;
				}
			}
			return len;
		} catch (IOException e) {
			throw new QueryException(e);
		} catch (XMLStreamException e) {
			throw new QueryException(e);
		}
	}
	
	/**
	 * Builds the two-entry list with "false" first and "true" second, with names only and no
	 * labels.
	 */
	private ChoiceList getBooleanChoiceList() {
		ChoiceList choiceList = new ChoiceList();
		
		ChoiceDescriptor choiceFalse = new ChoiceDescriptor();
		choiceFalse.setName("false");
		choiceList.add(choiceFalse);
		
		ChoiceDescriptor choiceTrue = new ChoiceDescriptor();
		choiceTrue.setName("true");
		choiceList.add(choiceTrue);
		
		return choiceList;
	}
	
	/**
	 * Only child elements named "choice" count; each one gives a descriptor with its name and
	 * label attributes.
	 */
	private ChoiceList getChoiceList(Node node) {
		ChoiceList choiceList = new ChoiceList();
		
		NodeList choices = node.getChildNodes();
		for (int i = 0; i < choices.getLength(); i++) {
			Node choice = choices.item(i);
			if (choice.getNodeName().equals("choice")) {
				ChoiceDescriptor choiceDescriptor = new ChoiceDescriptor();
				choiceDescriptor.setName(DOMUtil.getAttributeValue(choice, "name"));
				choiceDescriptor.setLabel(DOMUtil.getAttributeValue(choice, "label"));
				choiceList.add(choiceDescriptor);
			}
		}
		
		return choiceList;
	}
	
	@Override
	public void prepareSelect(QueryDefinition queryDefinition) throws QueryException {
		fSelectList = queryDefinition.getSelectList();
		fColumnName = fSelectList.getAliasArray();
		fFieldType = fSelectList.getTypeArray();
		fCondition = queryDefinition.getCondition();
		fOrderBy = queryDefinition.getOrderByList();
		fGroupByQuery = queryDefinition.isGroupByQuery();
		fHasBusinessServiceField = fSelectList.anyDataSourceFunction();
		
		if (fGroupByQuery) {
			fAllDataPoints = queryDefinition.isAllDataPoints();
			fGroupByTableDescriptor = queryDefinition.getGroupByTableDescriptor();
			// fGroupBy must be set before the checks below, because each of them walks it
			// alongside fFieldFunction.
			fGroupBy = getGroupByFullNameList();
			fGroupByAlias = queryDefinition.getGroupByAliasList();
			fFieldFunction = queryDefinition.getGroupByFunctionList();
			fGroupByExpression = queryDefinition.getGroupByExpressionFullNameList();
			fGroupByExpressionAggregate = queryDefinition.getGroupByExpressionAggregateList();
			// With all data points requested the check is skipped by short-circuit, so neither the
			// local-regrouping flags nor the week validation run.
			fNeedToGroupByHere = !fAllDataPoints && checkIfNeedToGroupByHere();
			fHasOrderByValue = hasOrderByValue();
			// Catalog variables in the select list or condition, or a selected sys_id, make the
			// server return ungrouped rows that execute() then groups locally.
			fGroupByWithoutServerSupport = hasVariable(queryDefinition)||hasSysId(queryDefinition);
			// Must follow checkIfNeedToGroupByHere, which sets the
			// fGroupByHereForCertainDateGrouping flag this check reads.
			checkForAverageConflict();
			checkForNewDateGrouping();
			checkGroupingByDayAndAnotherInterval();
		} else {
			// In a plain select the functions are per select item, and the group-by arrays are
			// emptied so that sendPost writes no group-by lists.
			fFieldFunction = queryDefinition.getFunctionList();
			fGroupBy = new String[0];
			fGroupByExpression = new String[0];
			fGroupByExpressionAggregate = new String[0];
			fNeedToGroupByHere = false;
			fGroupByHereForCertainDateGrouping = false;
			fGroupByWithoutServerSupport = false;
		}
		fHasBusinessServiceFilter = hasBusinessServiceFilter(queryDefinition);
		fLimit = queryDefinition.getLimit();
		// Cleared so that only fetchCountNotEmpty, during execute, adds the extra not-null
		// predicate.
		fAdditionalCondition = null;
		fNow = new Date();
		fMockSQL = queryDefinition.toString(); // back up in case we need mock sql for logging
		DataServer.logDebug("SQL: "+getSQL());
	}

	@Override
	public void bindStringVariable(int idx, String value, String type) throws QueryException {
		fBindVars.add(value);
	}
	
	@Override
	public void execute() throws QueryException {
		fWarning = null;
		fRowSet = execute0();
		if (fGroupByQuery) {
			if(fGroupByWithoutServerSupport) {
				IntervalFunction.applyIntervalFunctions(fRowSet, fSelectList);
				// Rows are grouped by sorting on the group-by fields first, as the following
				// GroupBy call receives the sorted rows.
				fRowSet.sortByGroupByFields(fSelectList); // pull aggregate functions to end of list, so these change last, and it looks pretty while debugging.
				GroupBy groupBy = new GroupBy();
				groupBy.setPartiallyGroupedBy(false);
				fRowSet = groupBy.group(fRowSet, fSelectList);
				sort(fRowSet);
			} else {
				if (!fAllDataPoints)
					fetchCountNotEmpty();
				if (fNeedToGroupByHere) {
					if (fHasOrderByValue||fHasBusinessServiceField)
						fRowSet.sortByGroupByFields(fSelectList); // pull aggregate functions to end of list, so these change last, and it looks pretty while debugging.
					// After regrouping, the result only needs re-sorting when the order depends on
					// an aggregate value.
					groupBy();
					if (fHasOrderByValue)
						sort(fRowSet);
				} 
			}
		}
		if (fLimit != -1)
			fRowSet.truncate(fLimit);
	}
	
	/**
	 * Sends one request and reads the response into a new RowSet. execute() calls it once, and
	 * fetchCountNotEmpty calls it again for each extra count query. The version checks come after
	 * the response is read, because fVersion is only known from the response. The comparison-field
	 * flags they use are set while sendPost builds the request. Any non-QueryException is wrapped
	 * in a QueryException.
	 */
	private RowSet execute0() throws QueryException {
		try {
			RowSet rows = new RowSet(getTableDescriptor());
			openConnection();
			if (fCall)
				sendCallPost();
			else		
				sendPost();
			readResponseData(rows);
			if (fCall && (fVersion == null)) {
				throw new QueryException("To perform this operation, you need to upgrade the Explore Analytics Update Set.",null);
			}
			if (fVersion == null && fGroupingByDayOfWeek) {
				throw new QueryException("To perform grouping by day of week, you need to upgrade the Explore Analytics Update Set.",null);
			}
			// fVersion is a YYYY-MM-DD string, so a plain string comparison orders versions
			// chronologically.
			if ((fVersion == null || fVersion.compareTo("2015-12-17") < 0) && (fGroupingByDayOfMonth || fGroupingByHourOfDay)) {
				throw new QueryException("To perform grouping by day of the month or hour of day, you need to upgrade the Explore Analytics Update Set.",null);
			}
			if (fVersion == null && fGroupingByDayAndAnotherInterval) {
				throw new QueryException("To perform grouping by day and grouping by another interval, you need to upgrade the Explore Analytics Update Set.",null);
			}
			if (fGroupByQuery) {
				// A result exactly as long as the limit sent means the server probably cut rows
				// off before the local sort, so a warning is recorded instead of an error.
				if (fLimit != -1 && rows.size() == fLimitSentToServer)
					fWarning = "Sort order may not be accurate because results were truncated before they could be sorted.";
				if (!fGroupByWithoutServerSupport)
					sort(rows);
			}
			checkFieldComparisonSupport();
			checkVariableInConditionSupport();
			checkBusinessServiceSupport();
			checkCountDistinctSupport();
			if (fPostQueryCondition != null) {
				RowSetFilter filter = new RowSetFilter("servicenow");
				// The filter runs against the execute select list, so the extra
				// post_query_filter_N columns added for it can be found.
				rows = filter.filter(rows, getExecuteQuerySelectList(), fPostQueryCondition);
			}
			return rows;
		} catch (Exception e) {
			if (e instanceof QueryException)
				throw (QueryException)e;
			throw new QueryException(e);
		}
	}
	
	// if count non-empty values, issue an additional query with an is-not-null condition on the field and merge its counts
	private void fetchCountNotEmpty() throws QueryException {
		for (SelectListItem item : fSelectList) {
			if (StringUtil.nullToBlank(item.getAggregate()).equals("count non-empty values")) {
				// The extra query keeps the main condition and adds this field IS NOT NULL, so
				// each group's count covers only rows where the field has a value.
				PredicateCondition p = new PredicateCondition(item.getName(), Operator.IS_NOT_NULL);
				p.setFieldDatatype(item.getType());
				fAdditionalCondition = p;
				// The server sends count non-empty as count rows, see sendPost. Suppose the main
				// query gives group "open" a count of 12 and this query gives it 9: merge replaces
				// the 12 with 9. fAdditionalCondition is overwritten on each pass, so each extra
				// query carries only its own field's predicate.
				RowSet rows = execute0();
				merge(rows, item);
			}
		}
	}
	
	/**
	 * Each <row> element in the response becomes one or more rows through processResponseDataRow.
	 */
	private void readResponseData(RowSet rows) throws DataServerException, IOException, ParseException {
		Document doc = readResponseDataXML();
		NodeList records = doc.getElementsByTagName(ROW_TAG);
		for (int i = 0; i < records.getLength(); i++) {
			Node record = records.item(i);
			processResponseDataRow(rows, record);
		}
	}
	
	/**
	 * Starts from a single row. A value node that has child elements holds a data source function
	 * result: ServiceNowBusinessService processes it and its return value replaces the row group.
	 * Plain values are written to every row in the group as it stands at that point. The finished
	 * rows are then attached to the result set.
	 */
	private void processResponseDataRow(RowSet rows, Node record) throws DataServerException, IOException, ParseException {
		RowArray rowGroup = createRowGroup();
		NodeList nodes = record.getChildNodes();
		ServiceNowBusinessService bsProcessor = new ServiceNowBusinessService(fGroupByQuery, fDataSourceFunctionMap);
		for (int j = 0; j < nodes.getLength(); j++) {
			Node node = nodes.item(j);
			String alias = DOMUtil.getAttributeValue(node, ALIAS_ATTRIBUTE);
			String display = DOMUtil.getAttributeValue(node, DISPLAY_VALUE_ATTRIBUTE);
			String value = node.getTextContent();
			ArrayList<Node> children = getChildElements(node);
			if (children.size() > 0) { // handle data source function
				rowGroup = bsProcessor.process(rowGroup, alias, children);
			} else {
				for (Row row : rowGroup)
					setFieldValue(row, alias, value, display);
			}
		}
		for (Row row : rowGroup) {
			row.setRowSet(rows);
			rows.add(row);
		}
	}
	
	/**
	 * Turns off field-name validation so that any alias the server returns, including synthetic
	 * post-filter aliases, can be stored on the row.
	 */
	private RowArray createRowGroup() {
		RowArray rowArray = new RowArray();
		Row row = new Row(getTableDescriptor());
		row.setFieldNameValidation(false);
		row.setSelectList(fSelectList);
		rowArray.add(row);
		return rowArray;
	}
	
	/**
	 * Applies type-specific conversions in a fixed order before storing a value. Wherever the
	 * value is converted, the display text is cleared, so getColumnFormattedValue cannot show
	 * server formatting that no longer matches the value.
	 */
	private void setFieldValue(Row row, String alias, String value, String display) throws ParseException, QueryException {
		if (isDuration(alias)) {
			// Ages become seconds elapsed since fNow; other durations become plain seconds, e.g.
			// "1 02:03:04" becomes "93784".
			if (isAge(alias))
				value = calculateAge(value);
			else
				value = normalizeDuration(value);
			display = null;
		}			
		if (isMonth(alias) && !fGroupByWithoutServerSupport) {
			value = normalizeMonth(value);
			display = null;
		}
		if (isExactTime(alias) && fGroupByQuery && !fGroupByWithoutServerSupport) {
			// With all data points, a well-formed display value is already local time and is used
			// directly; otherwise the UTC value is shifted to the data source time zone.
			if (fAllDataPoints && validateISODate(display))
				value = display;
			else
				value = adjustTimezone(value);
			display = null;
		}
		if (isDateTime(alias) && (!fGroupByQuery || fGroupByWithoutServerSupport)) {
			// "UNKNOWN" is mapped to "", and validateISODate accepts an empty display, so the
			// stored value becomes empty.
			if(fGroupByWithoutServerSupport && StringUtil.nullToBlank(display).equals("UNKNOWN")) // ServiceNow may report an unknown display value
				display = "";
			if (validateISODate(display))
				value = display;  // use reported displayValue instead of value
			else
				value = adjustTimezone(value);
			display = null;
		}
		// Only choice fields with exactly the false/true pair are converted: "0" becomes "false"
		// and "1" becomes "true".
		if (!StringUtil.empty(value) && isBoolean(alias)) {
			if (value.equals("0"))
				value = "false";
			if (value.equals("1"))
				value = "true";
		}
		// Each raw data point counts as one, so the local GroupBy that adds these values produces
		// row counts.
		if (fGroupByQuery && fAllDataPoints && isAggregate(alias) && QueryDefinition.isCount(getAggregate(alias)))
			value = "1";
		row.setValue(alias, value);
		// A formatted value is stored only when one is left, so an empty display never overrides
		// the raw value.
		if (!StringUtil.empty(display))
			row.setFormattedValue(alias, display);
	}
	
	// return child elements of node
	private ArrayList<Node> getChildElements(Node node) {
		// Text and whitespace nodes are skipped, so a node holding only a plain value gives an
		// empty list and is treated as a plain value by the caller.
		NodeList children = node.getChildNodes();
		ArrayList<Node> result = new ArrayList<Node>(); 
		for (int i=0;i<children.getLength();i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
				result.add(children.item(i));
		}
		return result;
	}

	// Convert UTC date string to the data source time zone
	// Input: yyyy-MM-dd HH:mm:ss
	private String adjustTimezone(String value) throws ParseException {
		// Empty input is returned unchanged; otherwise the value is parsed as UTC and printed in
		// the data source zone, so 00:00:00 UTC prints as 19:00:00 of the day before in a UTC-5
		// zone.
		if (StringUtil.empty(value))
			return value;
		SimpleDateFormat dateFormat = getDateFormat();
		return dateFormat.format(StringUtil.dateFromStringUTC(value));
	}
	
	/**
	 * Built once per instance. It reads fDataSource, which openConnection sets, so it must only be
	 * called after a connection has been opened. A data source without a time zone uses the JVM
	 * default.
	 */
	private SimpleDateFormat getDateFormat() {
		if (fDateFormat != null)
			return fDateFormat;
		String timeZone = fDataSource.getTimeZone();
		if (StringUtil.empty(timeZone))
			timeZone = TimeZone.getDefault().getID();
		fDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		fDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		return fDateFormat;
	}
	
	// Make sure date is in format that ServiceNow reports them
	private boolean validateISODate(String display) {
		// Only separator positions are checked, not digits. An empty display counts as valid, and
		// setFieldValue then takes the empty display as the value.
		if (StringUtil.empty(display))
			return true;
		if (display.length() == 10 && display.charAt(4) == '-' && display.charAt(7) == '-')
			return true;
		if (display.length() == 19 && display.charAt(4) == '-' && display.charAt(7) == '-' && display.charAt(10) == ' ' && display.charAt(13) == ':' && display.charAt(16) == ':')
			return true;
		return false;
	}
	
	/**
	 * Throws when local date regrouping, flagged by checkIfNeedToGroupByHere, is combined with any
	 * average-type aggregate.
	 */
	private void checkForAverageConflict() throws QueryException {
		if (!fGroupByHereForCertainDateGrouping) // optimization to prevent unnecessary work
			return;
		for (String aggregate : fGroupByExpressionAggregate) {
			if (AggregateFunction.isTypeOfAverage(aggregate)&&fGroupByHereForCertainDateGrouping)
				throw new QueryException("Sorry, date grouping without the year part of the date, and calculating an average value, is not supported with ServiceNow. To resolve this, please add the year to your pivot view, or don't perform an average calculation.", null);
		}
	}
	
	/**
	 * Decides whether server groups must be regrouped here. That is the case for month, quarter,
	 * day_of_week or hour_of_day without a year grouping on the same field, for day_of_month
	 * without top_of_day on the same field, and for any week grouping. The loop stops at the first
	 * match, so later items are not examined. A business service field forces local grouping
	 * whatever the functions are.
	 */
	private boolean checkIfNeedToGroupByHere() throws QueryException {
		boolean needToGroupByHere = false;
		fGroupByHereForCertainDateGrouping = false;
		for (int i=0; i<fGroupBy.length; i++) {
			String function = fFieldFunction[i];
			if (function != null && (function.equals("month") || function.equals("quarter")||function.equals("day_of_week")||function.equals("hour_of_day")) && !lookForGroupByIntervalFunction(fGroupBy[i], "year")) {
				fGroupByHereForCertainDateGrouping = true;
				needToGroupByHere = true;
				break;
			}
			if (function != null && function.equals("day_of_month") && !lookForGroupByIntervalFunction(fGroupBy[i], "top_of_day")) {
				fGroupByHereForCertainDateGrouping = true;
				needToGroupByHere = true;
				break;
			}
			if (isGroupByWeek(function)) {
				// A week grouping combined with any other non-null function on the same field is
				// rejected before any request is sent.
				if (lookForAnotherDateGrouping(fGroupBy[i])) // grouping by week together with another date grouping on the same field is not supported
					throw new QueryException("Sorry, date grouping by week and grouping by another time interval is not supported with ServiceNow. To resolve this, either only group by week, or don't group by week.", null);
				needToGroupByHere = true;
				break;
			}
		}
		return needToGroupByHere || fHasBusinessServiceField; // group by with business service always performed here
	}
	
	/**
	 * Records which newer date groupings are in use, for the version checks in execute0. It
	 * rejects day_of_week together with hour_of_day, and either of them together with any other
	 * non-null function except year.
	 */
	private void checkForNewDateGrouping() throws QueryException {
		fGroupingByDayOfWeek = false;
		fGroupingByHourOfDay = false;
		fGroupingByDayOfMonth = false;
		for (int i=0; i<fGroupBy.length; i++) {
			String function = fFieldFunction[i];
			if (function != null && function.equals("day_of_week"))  {
				fGroupingByDayOfWeek = true;
			}		
			if (function != null && function.equals("hour_of_day"))  {
				fGroupingByHourOfDay = true;
			}
			if (function != null && function.equals("day_of_month"))  {
				fGroupingByDayOfMonth = true;
			}
		}
		if (fGroupingByDayOfWeek && fGroupingByHourOfDay) {
			throw new QueryException("Sorry, date grouping by both day-of-week and hour-of-day is not supported with ServiceNow. To resolve this, when select either day-of-year or hour-of-day.", null);
		}
		if (fGroupingByDayOfWeek||fGroupingByHourOfDay) {
			for (int i=0; i<fGroupBy.length; i++) {
				String function = fFieldFunction[i];
				if (function != null && !function.equals("day_of_week") && !function.equals("hour_of_day") && !function.equals("year"))  {	
					throw new QueryException("Sorry, date grouping by day-of-week or hour-of-day and grouping by another time interval other than year is not supported with ServiceNow. To resolve this, when selecting day-of-year or hour-of-day don't select any other grouping except year.", null);
				}
			}
		}
	}
	
	/**
	 * Sets the flag when top_of_day appears alongside any other non-null grouping function on any
	 * field; execute0 then requires a version to be reported.
	 */
	private void checkGroupingByDayAndAnotherInterval() {
		fGroupingByDayAndAnotherInterval = false;
		boolean groupingByDate = false;
		for (int i=0; i<fGroupBy.length; i++) {
			String function = fFieldFunction[i];
			if (function != null && function.equals("top_of_day"))  {
				groupingByDate = true;
			}
		}
		if (groupingByDate) {
			for (int i=0; i<fGroupBy.length; i++) {
				String function = fFieldFunction[i];
				if (function != null && !function.equals("top_of_day"))  {
					fGroupingByDayAndAnotherInterval = true;
				}
			}
		}
	}
	
	/**
	 * True when the same field full name is also grouped with exactly the given function, e.g. a
	 * month grouping on a field paired with a year grouping on that same field.
	 */
	private boolean lookForGroupByIntervalFunction(String fieldName, String intervalFunction) {
		for (int j=0;j<fGroupBy.length; j++) {
			if (fGroupBy[j].equals(fieldName) && StringUtil.nullToBlank(fFieldFunction[j]).equals(intervalFunction))
				return true;
		}
		return false;
	}
	
	/**
	 * True when the same field also has any non-week grouping function; null functions do not
	 * count.
	 */
	private boolean lookForAnotherDateGrouping(String fieldName) {
		for (int j=0; j<fGroupBy.length; j++) {
			if (fGroupBy[j].equals(fieldName) && fFieldFunction[j] != null && !isGroupByWeek(fFieldFunction[j])) 
				return true;
		}
		return false;
	}
	
	/**
	 * Works in two tiers. From the newer version up, both kinds of field comparison are allowed.
	 * Between the two versions, only a comparison against a text field is rejected. Below the
	 * older version, or with no version reported, both are rejected.
	 */
	private void checkFieldComparisonSupport() throws QueryException {
		if (fVersion != null && fVersion.compareTo("2015-03-09") >= 0)
			return;
		if (fCompareToAnotherTextField != null)
			throw new QueryException("To use \""+fCompareToAnotherTextField.toLowerCase()+"\" in your filter condition your administrator will need to upgrade the Explore Analytics Update Set on the ServiceNow instance.", null);
		if (fVersion != null && fVersion.compareTo("2014-12-05") >= 0)
			return;
		if (fCompareToAnotherField != null) 
			throw new QueryException("To use \""+fCompareToAnotherField.toLowerCase()+"\" in your filter condition your administrator will need to upgrade the Explore Analytics Update Set on the ServiceNow instance.", null);
	}
	
	/**
	 * Only catalog variables still left in the server-side condition count; those moved into the
	 * local filter by sendPost have already been removed from fVariablesInQueryCondition.
	 */
	private void checkVariableInConditionSupport() throws QueryException {
		if (fVersion != null && fVersion.compareTo("2015-02-02") >= 0)
			return;
		if (fVariablesInQueryCondition)
			throw new QueryException("To filter on a catalog variable requires that your administrator upgrade the Explore Analytics Update Set on the ServiceNow instance.", null);
	}
	
	/**
	 * Fails only when a business service is selected or filtered on and the version is missing or
	 * older than required.
	 */
	private void checkBusinessServiceSupport() throws QueryException {
		if (fVersion != null && fVersion.compareTo("2016-01-07") >= 0)
			return;
		if (!fHasBusinessServiceField && !fHasBusinessServiceFilter)
			return;
		throw new QueryException("To select or filter on a business service requires that your administrator upgrade the Explore Analytics Update Set on the ServiceNow instance.", null);
	}
	
	/**
	 * fHasCountDistinct is set by validAggregate while the request is built, so this check must
	 * run after sendPost.
	 */
	private void checkCountDistinctSupport() throws QueryException {
		if (fVersion != null && fVersion.compareTo("2015-12-01") >= 0)
			return;
		if  (fHasCountDistinct) 
			throw new QueryException("Selecting a distinct count requires that your administrator upgrade the Explore Analytics Update Set on the ServiceNow instance.", null);
	}
	
	/**
	 * Reads the date attribute of the first <version> element; returns null when there is none.
	 */
	private String getVersionFromDocument(Document doc) {
		NodeList version = doc.getElementsByTagName(VERSION_TAG);
		if (version.getLength() == 0)
			return null;
		Node node = version.item(0);
		return DOMUtil.getAttributeValue(node, VERSION_DATE_ATTRIBUTE);
	}
	
	// Take data from rows and move it to fRowSet
	private void merge(RowSet rows, SelectListItem item) throws QueryException {
		// Keys both result sets by the CSV of their group-by alias values. A group missing from
		// the extra query gets "0", and when two extra rows share a key the later one wins.
		String itemAlias = item.getAlias();
		StringHashMap map = new StringHashMap(); // maps group by tuple to new value
		for (IRow row : rows) {
			String key = getGroupByTuple(row);
			String value = row.getValue(itemAlias);
			map.put(key, value);
		}
		for (IRow row : fRowSet) {
			String key = getGroupByTuple(row);
			String value = map.get(key);
			if (value == null)
				value = "0";
			row.setValue(itemAlias, value);
		}
	}
	
	private String getGroupByTuple(IRow row) throws QueryException {
		// The tuple follows fGroupByAlias order, so two rows match only when every group-by value
		// is equal.
		String [] values = new String[fGroupByAlias.length];
		for (int i=0;i<fGroupByAlias.length;i++) {
			values[i] = row.getValue(fGroupByAlias[i]);
		}
		return StringUtil.joinCSV(values);
	}
	
	private boolean isDateTime(String alias)  {
		// Each helper looks the alias up in the execute select list, so the synthetic post-filter
		// columns are classified too.
		SelectListItem item = getExecuteQuerySelectList().findByAlias(alias);
		return item.getType().equals("datetime") || DBSQL.isDateIntervalFunction(item.getFunction());
	}
	
	private boolean isDuration(String alias)  {
		SelectListItem item = getExecuteQuerySelectList().findByAlias(alias);
		return item.getType().equals("duration");
	}	
	
	private boolean isAggregate(String alias)  {
		SelectListItem item = getExecuteQuerySelectList().findByAlias(alias);
		return item.getAggregate() != null;
	}
	
	private String getAggregate(String alias) {
		SelectListItem item = getExecuteQuerySelectList().findByAlias(alias);
		return item.getAggregate();
	}
	
	private boolean isAge(String alias) {
		SelectListItem item = getExecuteQuerySelectList().findByAlias(alias);
		String aggregate = item.getAggregate();
		return AggregateFunction.isAgeFunction(aggregate);
	}
	
	private boolean isMonth(String alias) {
		SelectListItem item = getExecuteQuerySelectList().findByAlias(alias);
		String function = item.getFunction();
		String aggregate = item.getAggregate();
		return aggregate == null && function != null && function.equals("month");
	}
	
	private boolean isExactTime(String alias) {
		SelectListItem item = getExecuteQuerySelectList().findByAlias(alias);
		String function = item.getFunction();
		String aggregate = item.getAggregate();
		return aggregate == null && function != null && function.equals("no_grouping");
	}
	
	private boolean isBoolean(String alias) {
		SelectListItem item = getExecuteQuerySelectList().findByAlias(alias);
		// Matches the list getBooleanChoiceList builds: a choice whose two names are exactly false
		// and true, in either order.
		if (item.getType().equals("choice")) {
			ChoiceList choices = item.getChoiceList();
			if (choices.size() == 2) {
				String name1 = choices.get(0).getName();
				String name2 = choices.get(1).getName();
				if (name1.equals("false") && name2.equals("true") || name1.equals("true") && name2.equals("false")) {
					return true;
				}
			}
		}
		return false;
	}
	
	// return value of age expressed in seconds
	private String calculateAge(String value) throws ParseException {
		// An empty value gives "" rather than an age. Otherwise the result is fNow minus the UTC
		// timestamp in whole seconds, e.g. a timestamp 90 minutes before fNow gives "5400".
		if (StringUtil.empty(value))
			return "";
		Date date = StringUtil.dateFromStringUTC(value);
		long seconds = (fNow.getTime() - date.getTime()) / 1000;
		return String.valueOf(seconds);
	}
	
	// If input is date minus date, convert to seconds. If it's a GlideDuration, then we need to convert to seconds.
	private String normalizeDuration(String value) throws ParseException, QueryException {
		// Three forms are handled. A value without a colon is already seconds and is returned
		// unchanged. A value with a dash after its first character is a timestamp, read as seconds
		// since the Unix epoch, so one day and one hour after the epoch gives "90000". Anything
		// else goes to secondsFromDuration. A leading minus has index 0, so a negative duration is
		// not taken for a timestamp.
		if (StringUtil.empty(value))
			return value;
		if (value.contains(":")) {
			if (value.indexOf('-') > 0) {
				Date d = StringUtil.dateFromStringUTC(value);
				return String.valueOf(d.getTime()/1000);
			} else
				return secondsFromDuration(value);
		} else
			return value;
	}
	
	// days hh:mm:ss -> seconds
	private String secondsFromDuration(String value) throws QueryException {
		// A leading minus is removed and added back at the end, so "-1 02:03:04" gives "-93784".
		boolean negative = false;
		if (value.charAt(0) == '-') {
			negative = true;
			value = value.substring(1);
		}
		String [] parts = StringUtil.splitCSV(value,':');
		if (parts.length != 3) {
			throw new QueryException("Bad duration value "+value);
		}
		// The first part is either "hours" or "days hours": "02:03:04" gives 7200+180+4 = 7384,
		// and "1 02:03:04" adds 86400 for 93784.
		String [] part0Parts = StringUtil.splitCSV(parts[0],' ');
		long seconds = 0;
		if (part0Parts.length > 2)
			throw new QueryException("Bad duration value "+value);
		if (part0Parts.length == 2) {
			seconds += 86400*Long.valueOf(part0Parts[0]);
			seconds += 3600*Long.valueOf(part0Parts[1]);
		} else {
			seconds += 3600*Long.valueOf(part0Parts[0]);
		}
		seconds += 60*Long.valueOf(parts[1]);
		seconds += Long.valueOf(parts[2]);
		String result = String.valueOf(seconds);
		return (negative) ? "-"+result:result;
	}
	
	// Increase length to 2
	private String normalizeMonth(String value) {
		// Pads single-digit months with a leading zero, e.g. "3" becomes "03", matching the
		// two-character form of months 10 to 12.
		if (StringUtil.empty(value))
			return value;
		return (value.length() == 1) ? "0"+value:value;
	}
	
	private void sort(RowSet rows) {
		rows.sort(fOrderBy);
	}
	
	private void groupBy() throws QueryException {
		// Replaces fRowSet with the grouped result, using the select list's aggregates.
		fRowSet = new GroupBy().group(fRowSet, fSelectList);
	}
	
	private TableDescriptor getTableDescriptor() {
		return (fGroupByQuery) ? fGroupByTableDescriptor:fTable;
	}

	// read response as XML document
	// Some error messages are sent as ok status from server, so need to check response value and raise error with string message
	private Document readResponseDataXML() throws DataServerException {
		try {
			Document doc = DOMUtil.parse(fHTTPConn.getInputStream());
			NodeList errors = doc.getElementsByTagName(ERROR_TAG);
			if (errors.getLength() > 0) {
				String message = errors.item(0).getTextContent();
				if (message.equals("JavaScript code is not allowed in filter")) {
					throw new QueryException(message, null);
				} else if (message.equals("no role for action"))	{
					String user = fTable.getDataSourceDescriptor().getUser();
					throw new QueryException("The ServiceNow user \""+user+"\" lacks the \"content_admin\" role for publishing a content block. "+
						"Please have the ServiceNow administrator add this role to this user.", null);
				} else
					throw new QueryException(message, null);
			}
			fVersion = getVersionFromDocument(doc);
			return doc;
		} catch (XMLParseException e) {
			throw new QueryException(e,
					"The ServiceNow instance returned an invalid response. This may be because the instance " +
							"is not currently available.");
		} catch (HTTPConnectionException e) {
			throw new QueryException(e,
					"Connection to the ServiceNow instance failed with the following error: "+e.getMessage());
		} catch (HTTPErrorException e) {
			int responseCode = e.getResponseCode();
			if (responseCode == 401) {
				throw new QueryException(e,
						"The ServiceNow instance rejected the request as unauthorized. This is typically due to a " +
						"bad user name or password in the data source configuration."); 
			} else if (responseCode == 500) {
				throw new QueryException(e,
						"The ServiceNow instance reported a server error. This may be because the Explore Analytics Update Set " +
						"is missing on the ServiceNow instance or the ServiceNow user lacks the \"soap_script\" role. This may also happen if " +
						"a query ran for more than a 2-3 minutes.");
			} else if (responseCode == 503) {
				throw new QueryException(e, "ServiceNow reported that service for this instance is unavailable.");
			} else if (responseCode == 408) {
				throw new QueryException(e, "Request timeout - ServiceNow could not complete the request in the time allotted");
			} else if (responseCode == 403) {
				throw new QueryException(e, 
						"ServiceNow rejected the connection. This may be due to an IP access control that blocks us from connecting to your instance.");
			} else if (responseCode == 429) {
				throw new QueryException(e, 
						"ServiceNow rejected the request with HTTP status 429 - Too Many Requests. Your ServiceNow instance may be experiencing heavy load at the moment.");
			} else {
				throw new DataServerException(e);
			}
		}
	} 

	/**
	 * Builds a call request: the call name, then four lists in order — parameter names, parameter
	 * values in bind order, output column names and output types. The last two come from
	 * prepareCall.
	 */
	private void sendCallPost() throws DataServerException, XMLStreamException {
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		StringWriter stringWriter = new StringWriter();
		XMLStreamWriter request = factory.createXMLStreamWriter(stringWriter);

		writePostParameter(request, "call_name", fCallName);
		request.writeStartElement("call_parameter_list");
		for (String name : fCallParameterList.getNameArray())
			writePostParameter(request, "call_parameter", name);
		request.writeEndElement();
		
		request.writeStartElement("call_parameter_value_list");
		for (String value : fBindVars)
			writePostParameter(request, "call_parameter_value", value);
		request.writeEndElement();

		request.writeStartElement("call_output_column_list");
		for (String columnName : fColumnName)
			writePostParameter(request, "call_output_column", columnName);
		request.writeEndElement();
		
		request.writeStartElement("call_output_type_list");
		for (String columnType : fFieldType)
			writePostParameter(request, "call_output_type", columnType);
		request.writeEndElement();
		
		request.flush();

		String envelope = SOAP_PREFIX + "<m:execute>" +
				"<type>"+REQUEST_CALL+"</type>" +
				stringWriter.toString() +
				"</m:execute>"+SOAP_SUFFIX;
		post(envelope); 
	}
	
	/**
	 * Builds and posts a query request from the prepared fields. Along the way it sets
	 * fPostQueryCondition, fModifiedSelectList and the comparison and variable flags that execute0
	 * checks afterwards. Parameters are written to stringWriter, and the <conditions> element is
	 * placed before them in the envelope.
	 */
	private void sendPost() throws DataServerException, XMLStreamException, ParseException, JSONException {
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		StringWriter stringWriter = new StringWriter();
		XMLStreamWriter request = factory.createXMLStreamWriter(stringWriter);
			
		writePostParameter(request, "table", fTable.getName());
		Condition condition = null;
		fPostQueryCondition = null;
		// The main and additional conditions are combined through Condition.addCondition on a
		// clone, so fCondition is left as it was for later executes.
		if (fCondition != null || fAdditionalCondition != null) {
			if (fCondition != null) {
				condition = fCondition.clone();
				if (fAdditionalCondition != null)
					condition = Condition.addCondition(condition, fAdditionalCondition, true);
			} else {
				condition = fAdditionalCondition.clone();
			}
		}
		// Reset on every post, so columns added for one local filter do not carry over into the
		// next request.
		fModifiedSelectList = null;
		if (condition != null) {
			ServiceNowConditionProcessor conditionProcessor = new ServiceNowConditionProcessor(fTable.getDataSourceDescriptor().getTimeZoneObject());
			// The processor rewrites the condition for the server and reports field-to-field
			// comparisons and catalog variables; the version checks in execute0 use these.
			condition = conditionProcessor.processCondition(condition);
			fCompareToAnotherField = conditionProcessor.getCompareToAnotherField();
			fCompareToAnotherTextField = conditionProcessor.getCompareToAnotherTextField();
			StringSet variableInCondition = conditionProcessor.getVariableInCondition();
			// The depth is taken from the condition before any variable predicates are split off.
			writePostParameter(request, "condition_depth", String.valueOf(condition.getDepth()));
			// Only plain selects and locally grouped queries can be filtered afterwards. For an
			// AND, the operands with variables move to the local filter: "A AND var=x AND B" sends
			// "A AND B" to the server and checks var=x here. A single variable predicate moves to
			// the local filter entirely, and no <conditions> element is written.
			if (!fGroupByQuery||fGroupByWithoutServerSupport) { // perform postquery condition
				if (variableInCondition.size() > 0 && (condition instanceof LogicalCondition) && ((LogicalCondition)condition).getOperator().equals(Operator.AND)) {
					condition = decomposePostQueryCondition((LogicalCondition)condition);
				} else if (variableInCondition.size() == 1 && (condition instanceof PredicateCondition)) {
					decomposePostQueryCondition((PredicateCondition)condition, 1);
					fPostQueryCondition = condition;
					condition = null;
				}
			}
			// True only when a variable is still in the condition sent to the server, for example
			// inside an OR that could not be split.
			if (variableInCondition.size() > 0)
				fVariablesInQueryCondition = (condition==null) ? false:hasVariable(condition);
		}
		SelectList selectList = getExecuteQuerySelectList();
		if (selectList != null) {
			request.writeStartElement("select_column_name_list");
			for (int i=0; i<selectList.size(); i++) {
				SelectListItem item = selectList.get(i);
				String name = item.getName();
				String variableName = StringUtil.emptyToNull(item.getVariable());
				// In a plain select, a function such as "snc_variable,size" carries the variable
				// name after the comma, so the column is sent as "<field>.size".
				if (!fGroupByQuery && item.getFunction() != null) {
					String f = item.getFunction();
					String[] parts = StringUtil.splitCSV(f);
					if (parts.length > 1) { // function can contain variable name
						variableName = parts[1];
					}
				}
				// A data source function item sends only the reference field before the first dot,
				// e.g. "caller_id.name" becomes "caller_id".
				if (item.getDataSourceFunction() != null) {
					name = removeDisplayFieldFromReference(name);
				}
				writePostParameter(request, "select_column_name", (variableName != null) ? name+"."+variableName:name);
			}
			request.writeEndElement();
			request.writeStartElement("select_alias_list");
			for (String alias : selectList.getAliasArray())
				writePostParameter(request, "select_alias", alias);
			request.writeEndElement();
			request.writeStartElement("select_type_list");
			for (String type : selectList.getTypeArray())
				writePostParameter(request, "select_type", type);
			request.writeEndElement();
			if (selectList.anyDataSourceFunction()) {
				writePostParameter(request, "has_data_source_function", "yes");
				writeDataSourceFunction(request, stringWriter, selectList);
			}
		}
		// Local grouping also asks for ungrouped data points, because the server must not group
		// rows that execute() will group itself.
		boolean allDataPoints = fAllDataPoints || fGroupByWithoutServerSupport;
		writePostParameter(request, "all_data_points", (allDataPoints) ? "yes":"no");
		
		if (fGroupBy != null && fGroupBy.length > 0) {
			if (!allDataPoints) // date grouping doesn't make sense when returning a bunch of data points only
				validateDateTrend();
			request.writeStartElement("group_by_list");
			for (String name : fGroupBy)
				writePostParameter(request, "group_by", name);
			request.writeEndElement();
			request.writeStartElement("group_by_function_list");
			for (String func: fFieldFunction) {
				// Weeks starting Sunday or Saturday are sent as Monday weeks;
				// checkIfNeedToGroupByHere marks every week grouping for local regrouping.
				if (func != null && (func.equals("top_of_week_sunday")||func.equals("top_of_week_saturday")))
					func = "top_of_week_monday";
				writePostParameter(request, "group_by_function", func);
			}
			request.writeEndElement();
			writeTrend(request);
		} 
		
		if (fGroupByExpression != null && fGroupByExpression.length > 0) { 
			request.writeStartElement("group_by_expression_list");
			for (String expression : fGroupByExpression) // full names
				writePostParameter(request, "group_by_expression", expression);
			request.writeEndElement();
			request.writeStartElement("group_by_expression_aggregate_list");
			for (String aggregate : fGroupByExpressionAggregate) {
				if (!validAggregate(aggregate))
					throw new QueryException("ServiceNow does not support aggregate function "+aggregate);
				// Sent as count rows; fetchCountNotEmpty later overwrites these counts with those
				// from an extra not-null query.
				if (aggregate.equals("count non-empty values"))
					aggregate = "count rows";
				if (aggregate.equals("min datetime"))
					aggregate = "min";
				if (aggregate.equals("max datetime"))
					aggregate = "max";
				// Age is fNow minus the timestamp, so the oldest record, which has the greatest
				// age, has the smallest timestamp. max age therefore asks for min, and min age for
				// max. The average timestamp turned into an age by calculateAge equals the average
				// age.
				if (aggregate.equals("max age"))
					aggregate = "min";
				if (aggregate.equals("min age"))
					aggregate = "max";
				if (aggregate.equals("average age"))
					aggregate = "average";
				writePostParameter(request, "group_by_expression_aggregate", aggregate);
			}
			request.writeEndElement();
		}
		
		if (fOrderBy != null && fOrderBy.size() > 0) {
			// Names, directions and functions are written as three parallel lists, each in the
			// order-by list's order.
			request.writeStartElement("order_by_list");
			for (String name : fOrderBy.getNameArray())
				writePostParameter(request, "order_by", name);
			request.writeEndElement();
			request.writeStartElement("order_by_direction_list");
			for (String direction : fOrderBy.getDirectionArray())
				writePostParameter(request, "order_by_direction", direction);
			request.writeEndElement();
			request.writeStartElement("order_by_function_list");
			for (String func : fOrderBy.getFunctionArray())
				writePostParameter(request, "order_by_function", func);
			request.writeEndElement();
		}
		
		if (fLimit != -1) {
			fLimitSentToServer = fLimit;
			// When rows are sorted or filtered here, the server is asked for up to HIGH_LIMIT
			// rows: a limit of 50 on a group query sends 100000, and execute() truncates to 50
			// afterwards. A limit above HIGH_LIMIT is sent as is, and with no limit no element is
			// written.
			if ((fGroupByQuery || fPostQueryCondition != null) && fLimitSentToServer < HIGH_LIMIT) // if sorting and/or post-query conditions, fetch many recs
				fLimitSentToServer = HIGH_LIMIT;
			writePostParameter(request, "limit", String.valueOf(fLimitSentToServer));
		}
		if (fDataSource.isImpersonate()) {
			// The sys_id comes from a user attribute; when it is absent, no impersonate element is
			// written.
			String impersonate = getImpersonateUserSysID();
			if (impersonate != null)
				writePostParameter(request, "impersonate", impersonate);
		}
		if (fDataSource.isCheckTableAccessOnQuery()) {
			writePostParameter(request, "check_table_access_on_query", "yes");
		}
		request.flush();

		String envelope = SOAP_PREFIX + "<m:execute>"+
			"<type>"+REQUEST_QUERY+"</type>";
		if (condition != null)
			envelope += "<conditions>"+condition.toXMLString()+"</conditions>";
		envelope += stringWriter.toString() + "</m:execute>"+SOAP_SUFFIX;
		post(envelope); 
	}
	
	/**
	 * The XML writer is flushed first, so its buffered output reaches stringWriter before the raw
	 * list text is appended directly. Items without a function get an empty placeholder, keeping
	 * one entry per select item. fDataSourceFunctionMap, alias to function with nulls included, is
	 * what processResponseDataRow passes to ServiceNowBusinessService.
	 */
	private void writeDataSourceFunction(XMLStreamWriter request, StringWriter stringWriter, SelectList selectList) throws XMLStreamException, DataServerException {
		fDataSourceFunctionMap = new HashMap<String, DataSourceFunction>();
		request.flush();
		stringWriter.write("<select_data_source_function_list>");
		for (SelectListItem item : selectList) {
			DataSourceFunction dsf = item.getDataSourceFunction();
			stringWriter.write((dsf == null) ? DataSourceFunction.emptyXMLString() : dsf.toXMLString());
			fDataSourceFunctionMap.put(item.getAlias(), dsf);
		}
		stringWriter.write("</select_data_source_function_list>");
		stringWriter.flush();
	}
	
	// The query has an AND condition where one or more operands contain a variable name.
	// Those operands become the post-query condition applied locally; the rest of the condition is returned for the server.
	private Condition decomposePostQueryCondition(LogicalCondition condition) {
		ConditionList variableConditions = new ConditionList();
		ConditionList otherConditions = new ConditionList();
		// Numbering starts at 1 for each decomposition, so the first variable predicate that needs
		// a fetched column becomes post_query_filter_1.
		int aliasIndex = 1;
		for (Condition p : condition.getOperands()) {
			if (p instanceof PredicateCondition && !StringUtil.empty(((PredicateCondition)p).getVariable())) {
				variableConditions.add(p);
				decomposePostQueryCondition((PredicateCondition)p, aliasIndex++);
			} else
				otherConditions.add(p);
		}
		fPostQueryCondition = LogicalCondition.and(variableConditions);
		return LogicalCondition.and(otherConditions);
	}
	
	/**
	 * When the select list already has a column for the predicate's field and variable, the local
	 * filter reads that column. Otherwise a varchar item with the snc_variable function is added
	 * to fModifiedSelectList, so the server returns the variable's value under a
	 * post_query_filter_N alias.
	 */
	private void decomposePostQueryCondition(PredicateCondition pc, int aliasIndex) {
		SelectList selectList = getExecuteQuerySelectList();
		String fieldFullName = pc.getFieldFullName();
		String variable = StringUtil.emptyToNull(pc.getVariable());
		String alias = RowSetFilter.findConditionFieldColumnInSelectList(fieldFullName, variable, selectList);
		if (alias == null) { // need to fetch from server
			// Created lazily from fSelectList on the first predicate that needs a column;
			// getExecuteQuerySelectList then prefers it.
			if (fModifiedSelectList == null)
				fModifiedSelectList = fSelectList.copyShallow();
			SelectListItem item = new SelectListItem();
			item.setName(fieldFullName);
			item.setVariable(variable);
			item.setFunction("snc_variable,"+variable);
			item.setAlias("post_query_filter_"+aliasIndex);
			item.setType("varchar");
			fModifiedSelectList.add(item);
		}
	}
	
	// Return selected select list, or modified select list 
	private SelectList getExecuteQuerySelectList() {
		return (fModifiedSelectList != null) ? fModifiedSelectList:fSelectList;
	}
	
	// return true if order by includes a value, which is an aggregate function
	private boolean hasOrderByValue() {
		if (fOrderBy == null || fOrderBy.size() == 0)
			return false;
		for (String func : fOrderBy.getFunctionArray()) {
			if (AggregateFunction.isAggregateFunction(func))
				return true;
		}
		return false;
	}
	
	/**
	 * True when any select item names a catalog variable or the condition contains one anywhere.
	 */
	private boolean hasVariable(QueryDefinition queryDefinition) {
		for (SelectListItem item : queryDefinition.getSelectList()) {
			if (!StringUtil.empty(item.getVariable())) {
				return true;
			}
		}
		Condition c = queryDefinition.getCondition();
		if (c != null && hasVariable(c))
			return true;
		return false;
	}
	
	/**
	 * Selecting the primary key puts the query on the local-grouping path, see prepareSelect.
	 */
	private boolean hasSysId(QueryDefinition queryDefinition) {
		for (SelectListItem item : queryDefinition.getSelectList()) {
			if (item.getName().equals(SERVICE_NOW_PRIMARY_KEY))
				return true;
		}
		return false;
	}
	
	/**
	 * Walks the condition tree recursively. A predicate counts when it has a variable or when its
	 * function starts with "snc_variable,".
	 */
	private boolean hasVariable(Condition c) {
		if (c instanceof PredicateCondition) {
			if (!StringUtil.empty(((PredicateCondition)c).getVariable()))
				return true;
			if (StringUtil.nullToBlank(((PredicateCondition)c).getFunction()).startsWith("snc_variable,"))
				return true;
		}
		if (c instanceof LogicalCondition) {
			for (Condition c1 : ((LogicalCondition)c).getOperands()) {
				if (hasVariable(c1))
					return true;
			}
		}
		return false;
	}
	
	private boolean hasBusinessServiceFilter(QueryDefinition queryDefinition) {
		Condition c = queryDefinition.getCondition();
		return (c != null && hasBusinessServiceFilter(c));
	}
	
	/**
	 * Walks the condition tree recursively; any predicate that has a data source function counts.
	 */
	private boolean hasBusinessServiceFilter(Condition c) {
		if (c instanceof PredicateCondition) {
			if (((PredicateCondition)c).getDataSourceFunction() != null)
				return true;
		}
		if (c instanceof LogicalCondition) {
			for (Condition c1 : ((LogicalCondition)c).getOperands()) {
				if (hasBusinessServiceFilter(c1))
					return true;
			}
		}
		return false;
	}
	
	private String getImpersonateUserSysID() throws DataServerException {
		// Returns null when the current user has no such attribute, and sendPost then leaves
		// impersonation out.
		String impersonate = new UserAttribute().get("service_now_user_sys_id", null);
		return impersonate;
	}

	/**
	 * Connection failures while sending become a QueryException with the connection error message;
	 * HTTP status errors come up later when readResponseDataXML reads the response.
	 */
	private void post(String message) throws QueryException {
		try {
			fHTTPConn.post(message);
		} catch (HTTPConnectionException e) {
			throw new QueryException(e, "Connection to the ServiceNow instance failed with the following error: "+e.getMessage());
		}
	}
	
	/**
	 * Besides checking the aggregate against getSupportedAggregateFunctions, this records count
	 * distinct use for checkCountDistinctSupport.
	 */
	private boolean validAggregate(String aggregate) {
		if (aggregate.equals("count distinct values"))
			fHasCountDistinct = true;
		return Arrays.asList(getSupportedAggregateFunctions()).contains(aggregate);
	}
	
	// Make sure all date grouping is on the same date field
	private void validateDateTrend() throws QueryException {
		String dateField = null;
		for (int i=0; i<fGroupBy.length; i++) {
			String fieldName = fGroupBy[i];
			if (fieldName != null) {
				String function = fFieldFunction[i];
				if (!StringUtil.empty(function)) { // this is a date field
					if (dateField == null)
						dateField = fieldName;
					else if (!dateField.equals(fieldName)) {
						throw new QueryException("ServiceNow only supports date grouping on a single field", 
						"Sorry, a ServiceNow data source only allows a single date field grouping. Please limit your field selection to no more than one date field with grouping.");
					}
				}
			}
		}
	}
	
	// Write out the trend parameter for the date grouping with the highest time granularity
	private void writeTrend(XMLStreamWriter request) throws XMLStreamException {
		String trend = null;
		int position = 0;
		for (int i=0; i<fFieldFunction.length; i++) {
			String func = fFieldFunction[i];
			if (!StringUtil.empty(func) && !func.equals("no_grouping")&&
				(trend == null || IntervalFunctionUtil.timeGranularity(func) > IntervalFunctionUtil.timeGranularity(trend))) {
					trend = func;
					position = i;
			}
			
		}
		if (trend != null) {
			if (trend.equals("day_of_month"))
				trend = "top_of_day";
			if (trend.equals("top_of_week_sunday")||trend.equals("top_of_week_saturday"))
				trend = "top_of_week_monday";
			writePostParameter(request, "trend", trend);
			writePostParameter(request, "trend_position", String.valueOf(position));
		}
	}
	
	/**
	 * A null value becomes an empty element. StAX writeCharacters escapes XML special characters
	 * in the value.
	 */
	protected void writePostParameter(XMLStreamWriter request, String parameter, String value) throws XMLStreamException {
		request.writeStartElement(parameter);
		request.writeCharacters(StringUtil.nullToBlank(value));
		request.writeEndElement();
	}
	
	@Override
	public int getColumnCount() throws QueryException {
		getColumnMetaData();
		return fColumnName.length;
	}
	
	@Override
	public String getColumnName(int idx) throws QueryException {
		getColumnMetaData();
		// Column indexes are 1-based, so idx 1 reads array slot 0.
		if (idx > 0 && idx <= fColumnName.length) {
			return fColumnName[idx - 1];
		} else {
			throw new QueryException("index out of range");
		}
	}

	@Override
	public String getColumnLabel(int idx) throws QueryException {
		getColumnMetaData();
		if (idx > 0 && idx <= fFieldLabel.length) {
			return fFieldLabel[idx - 1];
		} else {
			throw new QueryException("index out of range");
		}
	}

	@Override
	public String getColumnType(int idx) throws QueryException {
		getColumnMetaData();
		if (idx > 0 && idx <= fColumnName.length) {
			return fFieldType[idx - 1];
		} else {
			throw new QueryException("index out of range");
		}
	}
	
	@Override
	public int getColumnDisplaySize(int idx) throws QueryException {
		// max_length is parsed as an integer; a missing or non-numeric size makes parseInt throw
		// NumberFormatException.
		getColumnMetaData();
		if (idx > 0 && idx <= fFieldName.length) {
			return Integer.parseInt(fFieldSize[idx - 1]);
		} else {
			throw new QueryException("index out of range");
		}
	}
	
	@Override
	public String getColumnReferenceTable(int idx) throws QueryException {
		getColumnMetaData();
		if (idx > 0 && idx <= fFieldName.length) {
			return fFieldReferenceTable[idx - 1];
		} else {
			throw new QueryException("index out of range");
		}
	}
	
	@Override
	public String getColumnUseAsLabel(int idx) throws QueryException {
		getColumnMetaData();
		if (idx > 0 && idx <= fFieldName.length) {
			return fFieldUseAsLabel[idx - 1];
		} else {
			throw new QueryException("index our of range");
		}
	}
	
	@Override
	public ChoiceList getColumnChoiceList(int idx) throws QueryException {
		getColumnMetaData();
		if (idx > 0 && idx <= fFieldName.length) {
			return fChoiceLists[idx - 1];
		} else {
			throw new QueryException("index our of range");
		}
	}
	
	// Return list of field names used in the default view
	// in the order that they should go in the default view list
	public StringArray getDefaultView() throws QueryException {
		StringArray list = new StringArray();
    	for (int i=1;i<=fFieldName.length;i++) {
    		String fieldName = fFieldDefaultViewPosition.get(String.valueOf(i));
    		if (fieldName != null)
    			list.add(fieldName);
    	}
    	return list;
	}
	
	@Override
	public String getColumnReferenceField(int idx) throws QueryException {
		return "sys_id";
	}
	
	@Override
	public String getColumnFormattedValue(int idx) throws QueryException {
		Row r = (Row) fRowSet.getRow(fCurrentRow);
		String formatted = r.getFormattedValue(fColumnName[idx-1]);
		if (StringUtil.empty(formatted))
			return null;
		String value = getColumnStringValue(idx);
		if (formatted.equals(StringUtil.nullToBlank(value)))
			return null;
		return formatted;
	}

	// Get cell value for column with index idx
	@Override
	public String getColumnStringValue(int idx) throws QueryException {
		// Reads the row at fCurrentRow, so next() must have returned true at least once.
		IRow r = fRowSet.getRow(fCurrentRow);
		return r.getValue(fColumnName[idx-1]);
	}

	// Advance to next row
	@Override
	public boolean next() throws QueryException {
		// Moves forward only while another row exists; after the last row it returns false and
		// leaves fCurrentRow where it was.
		if (fRowSet.size() > fCurrentRow + 1) {
			fCurrentRow++;
		} else 
			return false;
		return true;
	}

	// Close ServiceNowDataAccess
	@Override
	public void close() {
		if (fConnection == null) // already closed
			return;
		try {
			fConnection.close();
		} finally {
			fConnection = null;
		}
	}

	// Prepare to execute a ServiceNow web service call
	@Override
	public void prepareCall(CallDefinition callDefinition) throws QueryException {
		fCall = true;
		fCallName = callDefinition.getName();
		fCallParameterList = callDefinition.getCallParameterList();
		fTable = callDefinition.getTableDescriptor();
		fColumnName = callDefinition.getOutputColumnNames();
		fFieldType = callDefinition.getOutputColumnTypes();
		fSelectList = callDefinition.getSelectList();
		fLimit = -1;
	}

	/**
	 * Maps ServiceNow field types to the generic types datetime, duration, int, decimal,
	 * reference, choice or varchar; any type not listed, boolean included, becomes varchar.
	 */
	private String translateDataType(String type) {
		
		if (type.equals("glide_date_time") || type.equals("glide_date") ||
			type.equals("due_date") || type.equals("schedule_date_time")) {
			return "datetime";
		} else if ((type.equals("glide_duration") || type.equals("timer"))) { 
			return "duration";
		} else if (type.equals("integer") || type.equals("int") || type.equals("long") || 
				type.equals("auto_increment") || type.equals("repeat_count")) {
			return "int";
		} else if (type.equals("decimal") || type.equals("float") || type.equals("currency") || 
				type.equals("percent_complete") || type.equals("price") ||
				type.equals("metric_counter") || type.equals("metric_absolute") ||
				type.equals("metric_derive") || type.equals("metric_gauge")) {
			return "decimal";
		} else if (type.equals("reference")) {
			return "reference";
		} else if (type.equals("choice")) {
			return "choice";
		} else 
			return "varchar";
	}
	
	@Override
	public void connect() throws QueryException {
		try {
			fConnection = DataServer.getPermit(fTable.getDataSource());
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
		if (fConnection == null)
			throw new QueryException("ServiceNowDataAccess: could not obtain a connection");
	}
	
	/**
	 * Creates a new HTTP connection for each request, with an XML content type and basic
	 * authentication. It also refreshes fDataSource, which getDateFormat and sendPost read.
	 */
	private void openConnection() throws MalformedURLException, IOException, DataServerException {
		fDataSource = fTable.getDataSourceDescriptor();
		String url = fDataSource.getUrl()+SCRIPTED_WEB_SERVICE_URL;
		fHTTPConn = new HTTPConnection(url);
		fHTTPConn.openConnection();
		fHTTPConn.setContentType("text/xml; charset=utf-8");
		fHTTPConn.setBasicAuth(fDataSource.getUser(), fDataSource.getPassword());
	}
	
	private boolean isGroupByWeek(String function) {
		return function != null && (function.equals("top_of_week_monday")||function.equals("top_of_week_sunday") || function.equals("top_of_week_saturday"));
	}
	
	/**
	 * Non-aggregate select items, in select-list order, are the group-by fields; data source
	 * function items are cut back to their reference field.
	 */
	private String[] getGroupByFullNameList() {
		StringArray groupBy = new StringArray();
		for (int i=0; i<fSelectList.size(); i++) {
			SelectListItem item = fSelectList.get(i);
			if (item.getAggregate() == null) {
				String name = item.getName();
				if (item.getDataSourceFunction() != null)
					name = removeDisplayFieldFromReference(name);
				groupBy.add(name);
			}
		}
		return groupBy.toArray();
	}

	/**
	 * Keeps the text before the first dot: "caller_id.name" becomes "caller_id", and a name
	 * without a dot is unchanged.
	 */
	private String removeDisplayFieldFromReference(String name) {
		int dot = name.indexOf('.');
		if (dot >= 0) {
			name = name.substring(0, dot);
		}
		return name;
	}
	
	@Override
	public RowSet getForeignKeys() throws NotSupportedException, QueryException {
		TableDescriptor table = new ForeignKeyListTableDescriptor(fTable.getDataSource());
		return new RowSet(table);
	}

	@Override
	public void prepareUpdate(String[] fieldList) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}
	
	@Override
	public void bindBinaryVariable(int idx, byte[] value) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}
	
	@Override
	public byte[] getColumnBinaryValue(int idx) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}
	
	@Override
	public void addBatch() throws QueryException {
		throw new QueryException(new NotSupportedException());
	}
	
	@Override
	public void addIndexIfNotExists(String tableName, String columnName, boolean unique) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	@Override
	public void prepareInsert(String[] fieldList) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	@Override
	public void prepareDelete(String[] fieldList) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	@Override
	public void prepareDeleteAll(QueryDefinition queryDefinition) throws QueryException {
		throw new QueryException(new NotSupportedException());
	}

	@Override
	public String[] getSupportedAggregateFunctions() {
		return new String[] {"sum",
				"count rows", "count distinct values", "average", 
				"min", "max", 
				"min datetime", "max datetime", "count non-empty values", 
				"average age", "max age", "min age"};
	}

	@Override
	public String getSQL() {
		return (fMockSQL != null) ? fMockSQL:"ServiceNow Web Service (SQL Unavailable)";
	}

	// Returns a hyperlink template to a record; ${ds_data_source_url} and the key field placeholder are substituted by the caller.
	public static String getHyperlinkURL(DataSourceDescriptor dsd, String keyFieldName, String tableName) {
		return "${ds_data_source_url}"+HYPERLINK_PART1+tableName+HYPERLINK_PART2+keyFieldName+HYPERLINK_PART3;
	}
	
	//Return true if this is a ServiceNow CI table
	public static boolean isCITable(TableDescriptor table) {
		return (table.getName().startsWith(SERVICE_NOW_CI_TABLE_PREFIX) ||
				StringUtil.nullToBlank(table.getAbsoluteBase()).equals(SERVICE_NOW_CI_TABLE) ||
				StringUtil.nullToBlank(table.getAbsoluteBase()).equals(SERVICE_NOW_CI_BASE_TABLE));  
	}
	
	// Return true if this is a ServiceNow CI table
	public static boolean isCITable(IRow row) throws QueryException {
		// Reads the name and absolute_base columns in the form getTables produces them.
		return (row.getValue("name").startsWith(SERVICE_NOW_CI_TABLE_PREFIX) ||
				StringUtil.nullToBlank(row.getValue("absolute_base")).equals(SERVICE_NOW_CI_TABLE) ||
				StringUtil.nullToBlank(row.getValue("absolute_base")).equals(SERVICE_NOW_CI_BASE_TABLE));  
	}

	@Override
	public String getWarning() {
		return fWarning;
	}
}
