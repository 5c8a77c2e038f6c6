/*
 * Saves the current indicator values of a scorecard view as one row in a data table, with one
 * column per main or secondary indicator plus a date column. process runs the scorecard query and
 * stops on truncated results. It then computes each item through the calculator and builds a table
 * descriptor from the indicator items. After that it creates the table or adds any missing
 * columns, can empty the table in replace mode, and inserts the row. fFieldToItemMap is filled
 * while the descriptor is built and links each column back to its item, so the row can be filled
 * from the value map.
 */
package as;

import ds.DBInit;
import ds.DataServer;
import ds.DataServerException;
import ds.Dictionary;
import ds.FieldDescriptor;
import ds.IRow;
import ds.JSONUtil;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringUtil;
import ds.TableDescriptor;
import ds.TableUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ScorecardToTable extends AbstractViewToTable
{   
    /**
     * The main indicator always uses this fixed column name, so repeated saves write into the same
     * column.
     */
    public static final String MAIN_INDICATOR_FIELD_NAME = "main_indicator";
    public static final String MAIN_INDICATOR_FIELD_LABEL = "Main Indicator";

    /**
     * prepareTableDescriptor rebuilds this map, keyed by the descriptor objects it creates. Fields
     * with no entry, such as the date field, get no value from it.
     */
    private HashMap<FieldDescriptor, IRow> fFieldToItemMap;

    public ScorecardToTable(View view)
    {
        super(view);
    }
    
    @Override
    public void process(String tableName, String tableLabel) throws JSONException, IOException, DataServerException, ParseException
    {
        prepare(tableName, tableLabel);
        
        // extract the current value for all scorecard values
        
        ScorecardQuery scorecardQuery = new ScorecardQuery(fView);
        // The null request and response mean the query runs without an HTTP context. The JSON it
        // returns is not used here; only the state kept on the query is.
        scorecardQuery.execute(null, null);
        // A truncated result stops the save before any table is created or changed.
        if (scorecardQuery.isTruncated())
        {
            throw new QueryException(makeErrorMessage("Results were not saved because the view returned more rows than the limit and results were truncated"), null);
        }
        
        ScorecardCalculator calculator = scorecardQuery.getCalculator();
        
        RowSet items = ((ScorecardView) fView).getItems();

        calculator.setItems(items);

        // determine the value for each item
        
        HashMap<IRow, Value> map = new HashMap<IRow, Value>();
        
        for (IRow item : items)
        {
        	JSONObject scorecardItem = JSONUtil.rowToJSON(item);
            // Every item is calculated, but only indicator values are kept. Each one is read right
            // after its own calculateItem call and before the next item is calculated.
            calculator.calculateItem(scorecardItem, item);
            if (isIndicator(item))
            {
            	map.put(item, calculator.getIndicatorValue());
            }
        }  
        
        // create a table descriptor to hold the values

        TableDescriptor scorecardTable = prepareTableDescriptor(fExploreDataSourceId, fTableName, tableLabel, items, map);

		// An existing table is only extended. A new table is created under a unique name.
		if (fTable == null)
		{			
			// Create table if does not exist already
	
			fTable = createTable(scorecardTable);
		} else {
			// Extend current table if any fields are missing. Warning: If field is now missing and previously stored, additional fields will not be deleted
			fTable = addAnyMissingFields(fTable, scorecardTable);
		}
        
        // In create-only mode the method returns once the table exists, and no row is inserted.
        if (isCreateTableOnly())
        {
            return;
        }

        if (isReplace())
        {
            // In replace mode the table is emptied first, so the row inserted below is the only
            // one it holds.
            DBInit.truncateTable(fTable);
        }

        // populate the data table

        Row row = new Row(fTable);

        if (fAddDateField)
        {
            setDateFieldValueToNow(row);
        }

        for (FieldDescriptor field : scorecardTable.getFieldList())
		{
            // The loop uses the same descriptor objects that keyed fFieldToItemMap, so the lookup
            // matches. Fields with no item, such as the date field, are skipped.
            IRow item = fFieldToItemMap.get(field);
            if (item == null)
            {
                continue;
            }

            Value value = map.get(item);
            
            // An indicator with no computed value, or with an empty unformatted value, is stored
            // as null.
            row.setValue(field.getName(), value == null ? null : StringUtil.emptyToNull(value.getUnformattedValue()));
        }
        
        row.insert();
        
        accountForDataLength(row);
        
        updateTableDataLength(fTable);
    }
    
	private TableDescriptor addAnyMissingFields(TableDescriptor table, TableDescriptor scorecardFields) throws DataServerException
	{
		
		boolean alterNeeded = false;
		// Fields are matched by name only. An existing column with the same name is kept whatever
		// its type.
		for (FieldDescriptor scorecardField : scorecardFields.getFieldList()) {
			String name = scorecardField.getName();
			if (table.getField(name) != null)
			{
				continue;
			}
			// The copy is made only at the first missing field. With nothing missing, no copy is
			// made and no alter runs.
			if (alterNeeded == false)
			{
				table = table.copyWithFields();
				alterNeeded = true;
			}
			FieldDescriptor newField = scorecardField.copyWithChoiceList();
			newField.setTable(table);
			table.addField(newField);
		}
		if (alterNeeded == true)
		{
			// Once the table is altered, the changed descriptor is put into the dictionary and
			// removed from the DataServer cache.
			DBInit.alterUserTable(table);
			// Reregister table as table has now changed
			new Dictionary().put(table);
			DataServer.removeTableDescriptorFromCache(table);
		}
		
		return table;
	}

    private boolean isIndicator(IRow item) throws QueryException
    {
    	String itemType = item.getValue("type");
        // Only main and secondary indicators become columns. Other item types, such as sparklines
        // and up-down items, are calculated but not stored.
        return itemType.equals("main_indicator") || itemType.equals("secondary_indicator");
    }

    /**
     * Specific subclasses may provide more checks.
     * 
     * @throws DataServerException
     */
    public static void validateView(View view, String taskName) throws DataServerException
    {
    }

    private TableDescriptor createTable(TableDescriptor scorecardTable) throws DataServerException
    {
    
        // if a table with this name already exists, uniqueify the table name
        
		String tableName = scorecardTable.getName();

		// A clash with an existing table name is resolved here. The chosen name is recorded below
		// through setActualTableName.
		tableName = TableUtil.uniqueTableName(tableName);
        scorecardTable.setName(tableName);

        try
        {
            DBInit.createUserTable(scorecardTable);
        }
        catch (DataServerException e)
        {
            // A failed creation is rethrown as a QueryException before anything is registered.
            throw new QueryException(e);
        }

        Dictionary dict = new Dictionary();
        dict.setSkipCheckForExisting(true);
        dict.put(scorecardTable);

        setTableCreated(true);
        setActualTableName(tableName);
        
        return scorecardTable;
    }
    
    private TableDescriptor prepareTableDescriptor(String dataSourceId, String tableName, String tableLabel, RowSet items, HashMap<IRow, Value> map) throws DataServerException
    {
        TableDescriptor td = createTableDescriptor(dataSourceId, tableName, tableLabel);
        
        // add an as_date field to the table descriptor
        
        int index = addDateFieldToTableDescriptor(td, 1);

        fFieldToItemMap = new HashMap<FieldDescriptor, IRow>();

        // add fields to the table descriptor for each indicator item in the scorecard
        
        for (IRow item : items)
        {
            if (!isIndicator(item))
            {
                continue;
            }
            
            String fieldName, fieldLabel;
            
            String itemType = item.getValue("type");
            if (itemType.equals("main_indicator"))
            {
            	fieldName = MAIN_INDICATOR_FIELD_NAME;
            	fieldLabel = MAIN_INDICATOR_FIELD_LABEL;
            }
            else
            {
            	fieldLabel = item.getValue("secondary_indicator_label");
            	
            	fieldName = item.getValue("secondary_indicator_name");
            	if (StringUtil.empty(fieldName))
            	{
                	// an unnamed secondary indicator is named by its field number and the name is stored on the item.
            		
            		fieldName = "secondary_indicator_" + index;
                	// For example, an unnamed secondary indicator whose field order is 3 becomes
                	// secondary_indicator_3. Storing the name on the item lets later saves find
                	// that same column even if the item's position changes.
                	item.setValue("secondary_indicator_name", fieldName);
                	item.update();
            	}
            }

    		FieldDescriptor field = new FieldDescriptor();
            field.setName(fieldName);
            field.setOrder(index++);
            field.setLabel(fieldLabel);

            Value value = map.get(item);
            
            // The column type follows the indicator's value type and defaults to decimal when
            // there is no value. Decimals get size 32 and scale 16, and ints get size 16.
            field.setType(value == null ? "decimal" : value.getType());
            if (field.getType().equals("decimal"))
            {
                field.setSize(32);
                field.setScale(16);
            }
            if (field.getType().equals("int"))
            {
                field.setSize(16);
            }
            field.setTable(td);
            td.addField(field);
            
            // The FieldDescriptor object itself is the key, so lookups must use the same
            // descriptor instances from this table's field list.
            fFieldToItemMap.put(field, item);
        }
        
        return td;
    }    
}
