package as;

import ds.Condition;
import ds.ConditionList;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.FieldDescriptor;
import ds.IRow;
import ds.IRowArray;
import ds.PredicateCondition;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.ServiceNowDataAccess;
import ds.StringHashMap;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes requests for the list fields of a view.
 */
public class ListFieldProcessor extends AbstractViewProcessor
{
    /**
     * Sent as s_action for each row whose hyperlink was rewritten after a label change.
     */
    public static final String  FIX_HYPERLINK = "fix_hyperlink";
	private String  fViewId;  
        
    public ListFieldProcessor(Processor serverSideProcessor, String autoServerHandlerDirPath)
	{
		super(serverSideProcessor, autoServerHandlerDirPath);
	}

    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
        fRequest = request;
        fResponse = response;
        // fView and fViewRow are used below, so stop as soon as findView reports false.
        if (!findView())
        {
            return;
        }
        // Kept for addField, which links each new as_view_field row to this view.
        fViewId = fViewRow.getUniqueId();
        try
        {
            // "change" saves the editor's field list. Any other action returns the current field
            // list as JSON.
            if (checkParameter(request, "s_action", "change"))
            {
                processChangeRequest();
            }
            else
            {
                // show the list of fields
                try
                {
                	RowSet fields = fView.getViewFields();
                    JSONObject result = new JSONObject();
                	result.put("fields", fieldList(fields));
                    writeJSONOutput(fResponse, result, true);
                }
                catch (Exception e)
                {
                    logExceptionAndReturnErrorPage(e, "error processing view fields request");
                }
            }
        }
        catch (Exception de)
        {
            logExceptionAndReturnErrorPage(de, "error processing view fields request");
        }
	}
    
    /**
     * calculation, data_source_function and format are stored as JSON text and parsed here.
     * Malformed text throws JSONException, which process() turns into an error page.
     */
    private JSONArray fieldList(RowSet fields) throws JSONException, QueryException
    {
    	JSONArray fieldListArray = new JSONArray();
    	for (int i=0;i<fields.size();i++)
		{
			IRow field = fields.getRow(i);
			JSONObject item = new JSONObject();
			item.put("ds_id", field.getUniqueId());
			item.put("label", field.getValue("label"));
			item.put("display_order", field.getValue("display_order"));
			item.put("hide", field.getValue("hide"));
			JSONObject properties = new JSONObject();
			// field specific data			
			String fieldName = field.getValue("name");
			properties.put("name", fieldName);
			// nullToBlank keeps these keys present; org.json drops a key when it is put with a
			// null value.
			properties.put("sort_order", StringUtil.nullToBlank(field.getValue("sort_order")));
			properties.put("sort_direction", StringUtil.nullToBlank(field.getValue("sort_direction")));
			properties.put("hyperlink", field.getValue("hyperlink"));

			// hide field as true or false
			properties.put("hide", field.getBooleanValue("hide") ? "true": "false");
			
			// calculated fields
			String calculation = field.getValue("calculation");
			if (calculation != null)
			{
				properties.put("calculation",new JSONObject(calculation));
				String calculationDataType = field.getValue("calculation_data_type");
				if(StringUtil.empty(calculationDataType))
				{
					// An empty calculation data type is reported as "automatic".
					calculationDataType = "automatic";
				}
				properties.put("calculation_data_type", calculationDataType);
			}
			
			// data source functions
			String dataSourceFunction = field.getValue("data_source_function");
			if(dataSourceFunction != null)
			{
				properties.put("data_source_function",new JSONObject(dataSourceFunction));
			}
			
			String format = field.getValue("format");
			if (format != null)
			{
				properties.put("format", new JSONObject(format));
			}

			item.put("properties", properties);

			// set type
			item.put("type", (calculation != null && !StringUtil.fieldNameVariables(fieldName)) ? "calculated":"table_field");
			fieldListArray.put(item);
		}
    	return fieldListArray;
    }
    
    /**
     * Processes the JSON sent by the show editor.
     * The JSON has entries from as_view_field represented by the "dom_id" which is the ds_id for existing items from server or a temp id for new items.
     * 
     * {@code
     *  [
     *   {"dom_id":"7509c7eedfe7f100df88750975ef019d", "name":"swap_mode"} - field mapping to existing
     *   {"dom_id":"temp_2", "name":"input.swap_mode[None]"} - field mapping to new
     *  ]
     *  }
     * 
     * @throws DataServerException
     * @throws JSONException
     * @throws IOException
     */
    private void processChangeRequest() throws DataServerException, JSONException, IOException 
    {
	    if (!checkCanEdit())
	    {
	        return;
	    }
	    TableDescriptor tableDescriptor = fView.getViewTableDescriptor();
	    JSONArray showEditorJSON = new JSONArray(getParameter(fRequest, "data"));
	    JSONArray jsonArrayResponse = new JSONArray();
	    // Must be read before the inserts below. New rows have ids the request does not know (it
	    // only has temp_ ids), so if they were in this set the delete loop would remove them
	    // again.
	    RowSet fields = fView.getViewFields();
	    
	    // add new table fields
	    for(int i=0; i < showEditorJSON.length(); i++)
	    {
	    	JSONObject jsonObject = showEditorJSON.getJSONObject(i);
		    // A dom_id starting with "temp_" marks a field the editor created. The reply maps that
		    // temporary id to the new ds_id.
		    if(jsonObject.getString("dom_id").startsWith("temp_"))
		    {
		    	IRow newViewField = addField(tableDescriptor, jsonObject);
		    	String newId = newViewField.getUniqueId();
		    	String hyperlink = newViewField.getValue("hyperlink");
		    	// report the new ds_id for the temporary dom id
		    	jsonArrayResponse.put(jsonObject(jsonObject.getString("dom_id"), newId, "add_field", hyperlink, showSettings(tableDescriptor, newViewField)));
		    }
	    }

	    // delete all table fields that aren't included in request
	    IRowArray deletedRows = new IRowArray();
	    for (int i=0;i<fields.size();i++)
		{
	        IRow row = fields.getRow(i);
	        // The request is the full field list, so any stored field whose ds_id is missing from
	        // it is deleted.
	        if(!arrayContainsDomId(showEditorJSON, row.getUniqueId()))
	        {
	            row.delete();
	            // The deleted rows are kept so their label and calculation can still be read when
	            // the output filter is cleaned up.
	            deletedRows.add(row);
	            fView.getColoring().invalidateListField(row);
	        }
    	}
    	
    	// process updates for existing table fields (that are still present)
    	StringHashMap labelChanges = new StringHashMap();
	    for(int i=0; i < showEditorJSON.length(); i++)
	    {
	    	JSONObject jsonObject = showEditorJSON.getJSONObject(i);
		    String domId = jsonObject.getString("dom_id");
		    if(!domId.startsWith("temp_"))
		    {
    	        // A dom_id that matches no stored field is skipped without error.
    	        IRow row = fields.findRow("ds_id", domId);
    	        if (row != null)
    	        {
        		    setFieldValuesFromItem(row, jsonObject, true, labelChanges);
        	        row.update();
    	        }
    	    }
    	}

    	// adjust hyperlinks and output filters for the fields that were renamed or deleted
    	adjustHyperlinks(labelChanges, jsonArrayResponse);
    	adjustOutputFilter(deletedRows);
    	adjustOutputFilter(fView, labelChanges);

    	// Called once, after all inserts, deletes and updates.
    	markViewAsChanged();

    	jsonResponse(jsonArrayResponse);
	
    }
    
    /**
     * Simple search for domId in json array, since these structures should be short it should be fine.
     * 
     * @param showEditorJSON
     * @param domId
     * @return true if an item with the given dom id is present
     * @throws JSONException
     */
    private boolean arrayContainsDomId(JSONArray showEditorJSON, String domId) throws JSONException
    {
	    for(int i=0; i < showEditorJSON.length(); i++)
	    {
	    	JSONObject jsonObject = showEditorJSON.getJSONObject(i);
	    	if(jsonObject.getString("dom_id").equals(domId))
	    	{
	    		return true;
	    	}
	    }
	    return false;
    }

    /**
     * Creates a new as_view_field from given json and adds hyperlinks.
     * 
     * @param tableDescriptor
     * @param json
     * @return the new as_view_field
     * @throws DataServerException 
     * @throws JSONException 
     */
    private IRow addField(TableDescriptor tableDescriptor, JSONObject json) throws DataServerException, JSONException
    {
		// create/insert new list fields
	    Query viewField = new Query("as_view_field");
	    viewField.setValue("view", fViewId);
	    // set the values from the editor
	    setFieldValuesFromItem(viewField, json, false, null);
	    addHyperlink(tableDescriptor, viewField);
	    viewField.insert();
	    return viewField;
    }
    
    /**
     * Sets all values of the JSON item (except the dom id, the owning view and the id) in the given view field row.
     * 
     * @param viewFieldRow
     * @param jsonObject
     * @param exclusive true when the method is used for field update (not insert), label changes are then collected
     * @throws QueryException
     * @throws JSONException
     */
    private void setFieldValuesFromItem(IRow viewFieldRow, JSONObject jsonObject, boolean exclusive, StringHashMap labelChanges) throws QueryException, JSONException
    {
	    for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();)
		{
			String key = iter.next();
			
			if (key.equals("dom_id") || key.equals("view") || key.equals("ds_id"))
            {
                continue;
            }
			
			// Label renames are only tracked for calculated and data-source-function fields. The
			// check reads the row as changed so far in this loop, and JSONObject key order is not
			// fixed.
			if (exclusive && key.equals("label") && (ListColumn.isCalculated(viewFieldRow) || ListColumn.hasDataSourceFunction(viewFieldRow)))
			{
				String oldLabel = viewFieldRow.getValue(key);
				String newLabel = jsonObject.getString(key);
				if (!oldLabel.equals(newLabel))
				{
					labelChanges.put(oldLabel, newLabel);
				}
			}
			
			// Every other key is written as a column value; an empty string is stored as null.
			viewFieldRow.setValue(key, StringUtil.emptyToNull(jsonObject.getString(key)));
		}

    }
    
    /**
	 * Update output filter and modify condition fields
	 * 
	 * @throws QueryException
	 */
    public static void adjustOutputFilter(View view, StringHashMap labelChanges) throws QueryException
    {
		Condition outputFilter = view.getOutputFilter();
		if (outputFilter == null)
		{
			return;  // nothing to do
		}
		// Results are ORed so the filter is saved once if any rename matched.
		boolean hasChanges = false;
		for (String oldLabel : labelChanges.keySet())
		{
			hasChanges |= new OutputFilterUtil().renameFieldNameInOutputFilter(outputFilter, oldLabel, labelChanges.get(oldLabel));
		}
		if (hasChanges)
		{
			view.updateOutputFilter(outputFilter);
		}
    }
    
    private void adjustHyperlinks(StringHashMap labelChanges, JSONArray jsonArrayResponse) throws QueryException
    {
		for (String oldLabel : labelChanges.keySet())
		{
			adjustHyperlinks(oldLabel, labelChanges.get(oldLabel), jsonArrayResponse);
		}
    }
    
    private void adjustHyperlinks(String oldLabel, String newLabel, JSONArray jsonArrayResponse) throws QueryException
    {
		// Re-read so the rows reflect the updates already saved in this request.
		RowSet fields = fView.getViewFields();
		for (IRow row : fields)
		{
			String hyperlink = row.getValue("hyperlink");
			if (hyperlink != null)
			{
				// For example, "${label:Total}" becomes "${label:Sum}" when Total is renamed to
				// Sum. Every row with a hyperlink is saved and reported, even when nothing was
				// replaced.
				hyperlink = hyperlink.replace("${label:" + oldLabel + "}", "${label:" + newLabel + "}");
				row.setValue("hyperlink", hyperlink);
				row.update();
				// The row already exists, so both the dom id and the id are its ds_id.
				jsonArrayResponse.put(jsonObject(row.getUniqueId(), row.getUniqueId(), FIX_HYPERLINK, hyperlink, false));
			}
		}
    }
    
    public static void addHyperlink(TableDescriptor tableDescriptor, IRow viewFieldRow) throws DataServerException
    {
    	DataSourceDescriptor dataSourceDescriptor = tableDescriptor.getDataSourceDescriptor();
    	// Without a data source descriptor, no hyperlink is added.
    	if (dataSourceDescriptor == null)
    	{
    		return;
    	}
    	
	    boolean isServiceNow = dataSourceDescriptor.getType().equals("servicenow");
	    if(isServiceNow)
	    {
	    	if(!StringUtil.empty(viewFieldRow.getValue("hyperlink")))
	    	{
	    		return; // hyperlink already set don't change it
	    	}
	    	String fieldName = viewFieldRow.getValue("name");
		    String tableName = tableDescriptor.getName();
    		
		    // Only reference fields and label fields get a generated hyperlink.
		    FieldDescriptor fieldDescriptor = tableDescriptor.getFieldDotWalk(fieldName);
	    	if(fieldDescriptor.isReferenceField() || fieldDescriptor.isUseAsLabel())
	    	{
			    String keyFieldName;
	    		
	    		// a reference field links to its target table; a label field links to its own table
	    		if(fieldDescriptor.isReferenceField())
	    		{
	    			tableName = fieldDescriptor.getTargetTableDescriptor().getName();
	    			keyFieldName = fieldName;
	    		}
	    		else
	    		{
	    			if(fieldName.contains("."))
	    			{
		    			tableName = fieldDescriptor.getTable().getName();
		    			// A dotted label field such as "a.b.c" links to the table that owns the
		    			// field, keyed by "a.b".
		    			keyFieldName = fieldName.substring(0, fieldName.lastIndexOf('.'));
	    			}
	    			else
	    			{
	    				// without a sys_id field no url can be created
	    				keyFieldName = "sys_id";
			    		if(tableDescriptor.getField(keyFieldName) == null)
			    		{
			    			return;
			    		}
	    			}
	    		}
		    	String url = ServiceNowDataAccess.getHyperlinkURL(dataSourceDescriptor, keyFieldName, tableName);
		        viewFieldRow.setValue("hyperlink", url);
	    	}
	    }
    }
    
    /**
     * Removes the conditions referring to deleted calculated or data source function fields from the output filter.
     * 
     * @param rowsDeleted
     * @throws QueryException 
     */
    private void adjustOutputFilter(IRowArray rowsDeleted) throws QueryException
    {
		Condition outputFilter = fView.getOutputFilter();
		if (outputFilter == null)
		{
			return;  // nothing to do
		}
		boolean hasChanges = false;
		for(IRow rowDeleted : rowsDeleted)
		{
			// remove filter condition that is based on deleted field from output filter 
			if (ListColumn.isCalculated(rowDeleted) || ListColumn.hasDataSourceFunction(rowDeleted))
			{
			    String fieldName = rowDeleted.getValue("label");
			    // Filter predicates refer to fields by label, so the deleted field's label is the
			    // lookup key.
			    ConditionList predicates = Condition.findPredicatesByFieldName(outputFilter, fieldName);
	            if (predicates.size() > 0)
	            {
	                hasChanges = true;
	                Iterator<Condition> i = predicates.iterator();
	                while (i.hasNext() && outputFilter != null)
	                {
	                    // Removing the last predicate can return null. The loop then stops, and
	                    // the null filter is what gets saved.
	                    outputFilter = Condition.removePredicateFromCondition(outputFilter, (PredicateCondition)i.next());
	                }
	            }
	            if (outputFilter == null)
	            {
	                break;
	            }
			}
		}
		if (hasChanges)
		{
			fView.updateOutputFilter(outputFilter);
		}
    }
    
    /**
     * A JSON error is only logged; the object is returned with whatever was put before the
     * failure.
     */
    private JSONObject jsonObject(String domId, String id, String action, String hyperlink, boolean showSettings)
    {
    	JSONObject obj = new JSONObject();
        
        try
        {
	        obj.put("dom_id", domId);
	        obj.put("id", id);
	        obj.put("s_action", action);
	        if(!StringUtil.empty(hyperlink))
	        {
	        	obj.put("hyperlink", hyperlink);
	        }
            obj.put("showSettings", showSettings);
        }
		catch (JSONException je)
		{
            DataServer.logError(je, "error processing list field request");
		}
		return obj;
    }
    
    /**
     * Returns the json array wrapped in a data property.
     * 
     * @param obj
     * @throws IOException
     */
    private void jsonResponse(JSONArray obj) throws IOException
    {
    	try
		{
			JSONObject data = new JSONObject();
			// The client expects the array under "data". On a JSON error the failure is logged and
			// nothing is written.
			data.put("data", obj);
			writeJSONOutput(fResponse, data, true); 
		}
		catch (JSONException je)
		{
			DataServer.logError(je, "error processing list field request");
		}
    }
    
    private boolean showSettings(TableDescriptor tableDescriptor, IRow viewFieldRow) throws DataServerException
    {
        boolean showSettings = false;
        String fieldName = viewFieldRow.getValue("name");
	    // Settings are offered only for variable-named fields on a "servicenow" data source.
	    if (StringUtil.fieldNameVariables(fieldName))
		{
	    	DataSourceDescriptor dataSourceDescriptor = tableDescriptor.getDataSourceDescriptor();
	    	if(dataSourceDescriptor != null)
	    	{
			    boolean isServiceNow = dataSourceDescriptor.getType().equals("servicenow");
	    	    if (isServiceNow)
	    		{
	    			showSettings = true;
	    		}
	    	}			    	 
		}
        return showSettings;
    }
}
