/*
 * Handles table administration, with every reply written as JSON. s_action=edit changes a table's
 * label and description, and s_action=convert_c2r builds a new table that turns the columns from a
 * chosen position onward into category/value rows. A "drop" path item deletes one table or a
 * comma-separated list of them. Conversion runs in a fixed order: validation,
 * prepareConvertedTable to build the descriptor, DBInit.createUserTable, registration through
 * Dictionary, and copyData, which inserts into the table that the earlier steps created.
 * Exceptions thrown anywhere in process are logged and turned into an error page.
 */
package as;

import ds.DBInit;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.Dictionary;
import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringUtil;
import ds.TableDescriptor;
import ds.TableUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TableadminProcessor extends AbstractViewProcessor {
	/**
	 * Value of path item 1 that routes a request to processDrop.
	 */
	private static final String DROP_REQUEST = "drop";
	/**
	 * s_action value for the column-to-row conversion; the three parameter names below carry its
	 * 1-based starting column and the names of the two new fields.
	 */
	private static final String ACTION_CONVERT_COLUMNS_TO_ROWS = "convert_c2r";
	private static final String PARAM_COLUMN_NUMBER = "column_number";
	private static final String PARAM_CATEGORY_FIELD = "category_field";
	private static final String PARAM_VALUE_FIELD = "value_field";
	private static final String TABLE_DOES_NOT_EXISTS = "The requested table does not exist";
		
	/** Constructor
	 * 
	 * @param servlet this servlet
	 * @param servletPath	the servlet path
	 */
	public TableadminProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TableadminProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		fRequest = request;
		fResponse = response;
		
		try {
			if (checkParameter(request, "s_action", "edit")) {
				processEdit(request, response);
				return;
			}
			
			if(checkParameter(request, "s_action", ACTION_CONVERT_COLUMNS_TO_ROWS)) {
				String tableDsId = getParameter(request, "ds_id");
				String tableLabel = getParameter(request, "label");
				String columnNumber = getParameter(request, PARAM_COLUMN_NUMBER);
				String categoryField = getParameter(request, PARAM_CATEGORY_FIELD);
				String valueField = getParameter(request, PARAM_VALUE_FIELD);

				JSONObject a = new JSONObject();
				IRow table = Query.querySingleRow("ds_table", tableDsId);
				// A missing row and a row that fails the row-level role check both get the same
				// "does not exist" reply.
				if(table == null || !Query.hasRowLevelRoles(table)) {
					a.put("message", TABLE_DOES_NOT_EXISTS) ;
					writeJSONOutput(response, a, false);
					return;
				}
				TableDescriptor td = DataServer.getTableDescriptor(table.getValue("data_source"), table.getValue("name"));
				if(!td.canRead()) {
					a.put("message", "You do not have the necessary role to perform this action");
					writeJSONOutput(response, a, false);
					return;
				}
				
				int colNum;
				try {
					colNum = Integer.parseInt(columnNumber);
				} catch(NumberFormatException e) {
					a.put("message", "The starting column number is not a valid number");
					writeJSONOutput(response, a, false);
					return;
				}
				
				// The column number is 1-based; a table with 5 fields accepts 1 through 5. From
				// here on colNum - 1 is passed as the count of leading columns kept unchanged.
				if(colNum < 1 || colNum > td.getFieldCount()) {
					a.put("message", "The starting column number must be between 1 and " + td.getFieldCount());
					writeJSONOutput(response, a, false);
					return;
				}
				
				// For example, with colNum 3 the fields at index 2 onward must all be numeric,
				// while the first two fields are copied as they are.
				if(!isAllNumeric(td.getFieldList(), colNum - 1)) {
					a.put("message", "The columns to be converted must all be numeric");
					writeJSONOutput(response, a, false);
					return;
				}
				
				// Uniqueness is checked on the exact label within the source table's data source,
				// not on the generated table name.
				if(existsInDataSource(td.getDataSource(), tableLabel)) {
					a.put("message", "A table with this name already exists. Please enter a new name");
					writeJSONOutput(response, a, false);
					return;
				}
				
				TableDescriptor newTd = prepareConvertedTable(td, tableLabel, colNum - 1, categoryField, valueField);
				DBInit.createUserTable(newTd);
				Dictionary dict = new Dictionary();
				dict.setSkipCheckForExisting(true);
				dict.put(newTd);
				copyData(td, newTd, colNum - 1);
				a.put("tableName", newTd.getName());
				a.put("tableDsId", newTd.getId());
				a.put("dataSource", "explore");
				writeJSONOutput(response, a, true);
				DataServer.logEvent("create table", newTd.getName(), null);
			}
			// Any request that does not have "drop" as path item 1 ends here without further
			// output.
			if (!checkPathItem(1, DROP_REQUEST))
				return;
			processDrop(request, response);
			
		} catch (Exception e) {
			logExceptionAndReturnErrorPage(e, "error processing table admin request");
		}
	}
	
	private void processEdit(HttpServletRequest request,
			HttpServletResponse response) throws QueryException, JSONException,
			IOException, DataServerException {
		String dsId = getParameter(request, "ds_id");
		String label = getParameter(request, "label");
		String description = getParameter(request, "description");
		
		JSONObject a = new JSONObject();
		IRow table = Query.querySingleRow("ds_table", dsId);
		// Editing requires an existing row that passes the row-level role check, and a caller who
		// is a system admin, a tenant admin or the row's owner. Otherwise the QueryException
		// reaches the catch in process.
		if(table != null && Query.hasRowLevelRoles(table)) {
			String owner = table.getValue("owner");
			boolean userIsOwner = owner != null && owner.equals(DataServer.getUserDsId());
			if(!DataServer.isSystemAdmin() && !DataServer.userHasRole("tenant_admin") && !userIsOwner) {
				throw new QueryException("You do not have the necessary role to perform this action", null);
			}
			String dataSource = table.getValue("data_source");
			// A null data_source marks a system table, which this method refuses along with tables
			// in the ds_demo data source.
			if (dataSource == null) {
				writeJSONUserError(response, "A system table cannot be edited");
				return;
			}
			DataSourceDescriptor dsd = new DataSourceDescriptor(dataSource);
			if (dsd.getName().equals("ds_demo")) {
				writeJSONUserError(response, "A demo table cannot be edited");
				return;
			}
			
			String tableName = table.getValue("name");
			table.setValue("label", label);
			table.setValue("description", description);
			table.update();
			// The cached descriptor is evicted so that the new label and description are seen by
			// later lookups.
			DataServer.removeTableDescriptorFromCache(dataSource, tableName);
			writeJSONOutput(response, a, true);
		} else {
			writeJSONUserError(response, TABLE_DOES_NOT_EXISTS);
		}
	}
	
	/** Handle table deletion
	 * 
	 * @param request the request
	 * @param response the response
	 * @throws QueryException
	 * @throws DataServerException 
	 * @throws IOException 
	 * @throws JSONException 
	 */
	private void processDrop(HttpServletRequest request, HttpServletResponse response) throws QueryException, JSONException, IOException, DataServerException {
		boolean multiple = getBooleanParameter(request, "multiple");
		String tableId = getParameter(request, "tableId");
		
		// When multiple is set, tableId is a comma-separated list and the reply lists each dropped
		// table under "tables". A failing table throws, which stops the loop, and tables dropped
		// before it stay dropped.
		if(multiple) {
			JSONObject a = new JSONObject();
			for(String id : StringUtil.splitCSV(tableId)) {
				a.append("tables", deleteSingleTable(response, id));
			}
			writeJSONOutput(response, a, true);
		} else {
			JSONObject a = deleteSingleTable(response, tableId);
			writeJSONOutput(response, a, true);
		}
	}

	private JSONObject deleteSingleTable(HttpServletResponse response, String tableId)
			throws QueryException, JSONException, IOException,
			DataServerException {
		
		JSONObject a = new JSONObject();
		IRow table = Query.querySingleRow("ds_table", tableId);
		// The table row and its data source row must both exist and pass the row-level role check,
		// and the caller must be a system admin, a tenant admin or the owner. Every refusal
		// throws, which in multiple mode ends processDrop's loop.
		if(table != null && Query.hasRowLevelRoles(table)) {
			String owner = table.getValue("owner");
			boolean userIsOwner = owner != null && owner.equals(DataServer.getUserDsId());
			if(!DataServer.isSystemAdmin() && !DataServer.userHasRole("tenant_admin") && !userIsOwner) {
				throw new QueryException("You do not have the necessary role to perform this action", null);
			}
			String tableName = table.getValue("name");
			String dataSourceId = table.getValue("data_source");
			if(dataSourceId == null) {
				throw new QueryException("System table cannot be deleted", null);			
			}
			IRow dataSource = Query.querySingleRow("ds_data_source", dataSourceId);
			if(dataSource != null && Query.hasRowLevelRoles(dataSource)) {
				// A stub table only has its dictionary references and its ds_table row removed.
				// Other tables are deleted through Dictionary.deleteTable using their descriptor.
				if (StringUtil.checkTrue(table.getValue("stub"))) {
					// Delete any references to the table 
					(new Dictionary()).removeReferencesToTable(dataSourceId, tableName);
					table.delete();
				} else {
					// Get the table descriptor and delete the table.
					TableDescriptor td = DataServer.getTableDescriptor(dataSourceId, tableName);
					(new Dictionary()).deleteTable(td);
				}
				
				DataServer.logEvent("drop table", tableName, null);
				
				// Views are deleted by the table id passed in. The returned name and label form
				// this table's entry in the reply.
				View.deleteTableViews( tableId );
				a.put("tableName", tableName);
				a.put("tableLabel", table.getValue("label"));
				return a;
			} else {
				throw new QueryException(TABLE_DOES_NOT_EXISTS, null);
			}
		} else {
			throw new QueryException(TABLE_DOES_NOT_EXISTS, null);
		}
	}
	
	// convert columns to rows; copy data
	
	private TableDescriptor prepareConvertedTable(TableDescriptor existingTd, String tableLabel, int colNum, String categoryField, String valueField) throws DataServerException {
		// Generate name from label
		String tableName = TableUtil.uniqueTableName(tableLabel);
		// The new table takes its data source, description and data length from the source table,
		// and the current user becomes its owner.
		TableDescriptor td = new TableDescriptor();
		td.setName(tableName);
		td.setLabel(tableLabel);
		td.setDataSource(existingTd.getDataSource());
		td.setDescription(existingTd.getDescription());
		td.setDataLength(existingTd.getDataLength());
		td.setOwner(DataServer.getUserDsId());
		
		FieldDescriptorArray existingFields = existingTd.getFieldList();
		int i; 
		// The first colNum fields are shallow-copied and re-pointed at the new descriptor. When
		// the loop ends, i equals colNum, so with colNum 2 the category field gets order 3 and the
		// value field order 4.
		for(i = 0; i < colNum; i++) {
			FieldDescriptor fd = existingFields.get(i).copyShallow();
			fd.setTable(td);
			td.addField(fd);
		}
		
		FieldDescriptor category = new FieldDescriptor();
		// The name has illegal characters stripped, while the label keeps the text exactly as
		// entered.
		category.setName(TableUtil.stripIllegalNameCharacters(categoryField));
		category.setLabel(categoryField);
		category.setType("varchar");
		category.setSize(200);
		category.setOrder(++i);
		category.setTable(td);
		td.addField(category);
		
		FieldDescriptor value = new FieldDescriptor();
		value.setName(TableUtil.stripIllegalNameCharacters(valueField));
		value.setLabel(valueField);
		value.setTable(td);
		value.setSize(20);
		value.setOrder(++i);
		// The value column is int only when every converted column is an integer; otherwise it is
		// decimal with scale 6. Either way its size is 20.
		if(isAllInteger(existingFields, colNum)) {
			value.setType("int");
		} else {
			value.setType("decimal");
			value.setScale(6);
		}
		td.addField(value);
				
		return td;
	}
	
	private boolean isAllInteger(FieldDescriptorArray existingFields, int colNum) {
		// Starts at the first converted column; the range check in process guarantees at least one
		// field is tested here and in isAllNumeric.
		for(int i = colNum; i < existingFields.size(); i++) {
			if(!existingFields.get(i).isInteger()) return false;
		}
		return true;
	}
	
	private boolean isAllNumeric(FieldDescriptorArray existingFields, int colNum) {
		for(int i = colNum; i < existingFields.size(); i++) {
			if(!existingFields.get(i).isNumeric()) return false;
		}
		return true;
	}
	
	/**
	 * Determine if a table with the same label exists in the same data source
	 * 
	 * @param dataSource
	 * @param tableLabel
	 * @return true if such a table exists
	 * @throws QueryException
	 */
	private boolean existsInDataSource(String dataSource, String tableLabel) throws QueryException {
		// Returns true as soon as one ds_table row has this exact label in the data source.
		Query query = new Query("ds_table");
		try {
			query.addCondition("label", tableLabel);
			query.addCondition("data_source", dataSource);
			query.query();
			if (!query.next())
				return false;
			else
				return true;
		} finally {
			query.close();
		}
	}
	
	/**
	 * Each source row yields one target row per converted column. For example, 10 source rows with
	 * 3 converted columns insert 30 rows. The category value is the source column's name and the
	 * value is that column's content.
	 */
	private void copyData(TableDescriptor td, TableDescriptor newTd, int colNum) throws QueryException {
		FieldDescriptorArray sourceFields = td.getFieldList();
		FieldDescriptorArray targetFields = newTd.getFieldList();
		// Depends on prepareConvertedTable placing the category field at index colNum and the
		// value field directly after it.
		String categoryField = targetFields.get(colNum).getName();
		String valueField = targetFields.get(colNum + 1).getName();
		
		Query source = new Query(td);
		RowSet rows = new RowSet(newTd);
		try {
			source.query();
			while(source.next()) {
				for(int i = colNum; i < sourceFields.size(); i++) {
					Row target = new Row(newTd);
					copyFixedFields(source, target, targetFields, colNum);
					String fieldName = sourceFields.get(i).getName();
					target.setValue(categoryField, fieldName);
					target.setValue(valueField, source.getValue(fieldName));
					rows.add(target);
					// Rows are inserted in batches of Query.INSERT_MAX_ROWSET_SIZE; any partial
					// batch left over is flushed after the loop.
					if(rows.size() == Query.INSERT_MAX_ROWSET_SIZE) {
						Query.insert(rows);
						rows.clear();
					}
				}
			}
			
			if(rows.size() > 0) Query.insert(rows);
			
		} finally {
			source.close();
		}
	}
	
	private void copyFixedFields(Query source, Row target, FieldDescriptorArray targetFields, int colNum) throws QueryException {
		// Reads each source value by the target field's name, which matches the source name
		// because the leading fields were shallow copies.
		for(int i = 0; i < colNum; i++) {
			String fieldName = targetFields.get(i).getName();
			target.setValue(fieldName, source.getValue(fieldName));
		}		
	}
}
