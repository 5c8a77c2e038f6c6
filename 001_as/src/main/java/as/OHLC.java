package as;

import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;

/**
 * Methods to support an OHLC or Candle chart.
 */

public class OHLC implements IAppConstants, IConstants {
	/*
	 * Names of numeric fields required for an OHLC chart.
	 */
	private static final String	OPEN 	= "open";
	private static final String HIGH 	= "high";
	private static final String	LOW 	= "low";
	private static final String	CLOSE 	= "close";
	private static final String	VOLUME 	= "volume";
	
	/*
	 * Message set by setOhlc to inform caller why the OHLC pivot cannot be set.
	 */
	private String fMessage;
	
	/*
	 * The View this is called on
	 */
	private View fView;
	
	/*
	 * The view row for the View.
	 */
	private IRow fViewRow;
	
	/*
	 * The view Pivot for viewRow
	 */
	private Pivot fPivot;
	
	/*
	 * Column view of the pivot fields.
	 */
	private PivotQueryColumnArray fPivotColumns;
	
	/**
	 * Constructor
	 * 
	 * @param 	view				The view to modify
	 * @param 	pivotQueryColumns	Array of Pivot query columns for view
	 * @throws 	QueryException
	 */
	public OHLC(View view, PivotQueryColumnArray pivotQueryColumns) 
	throws QueryException {
		fView 			= view;
		fViewRow 		= fView.getViewRow();
		fPivot			= fView.getPivot();
		fPivotColumns 	= pivotQueryColumns;
	}

	/**
	 * Set OHLC for the View whose Constructor was called.
	 * 
	 * @return true 	OHLC/Candle chart is set
	 * @throws DataServerException 
	 */
	public boolean setOhlc() throws DataServerException {
		// OHLC fields may come from the value area or from numeric table fields that can be added;
		// volume is not required.
		if (!ohlcPossible()) {
			setMessage("the necessary fields for an OHLC or Candle chart are not available");
			return false;
		}
		if (getRowAreaDateField() == null) {
			setMessage("Couldn't locate a date field in the row area");
			return false;
		}
		// Value fields are rearranged only when they are not already open, high, low, close and
		// optional volume in that order; a failed rearrangement leaves its reason in getMessage.
		if ( !pivotValueFieldsAreOhlc() &&
			 !arrangeOhlcValueFields() ) return false;
		// A missing row area date field is reported above, before any pivot edit is made.
		if ( !dateFieldIsNotGrouped() &&
			 !ungroupDateField()) return false;
		// The "values" column stays; every other column area field is deleted.
		removeColumnAreaFields();
		// Called only after every pivot edit has been made.
		CompositeView.pivotFieldChanged(fViewRow);
		return true;
	}
	
	/**
	 * Check if OHLC is available 
	 * @return true OHLC is available
	 * @throws QueryException
	 */
	public boolean ohlcAvailable() 
	throws QueryException {
		// Also requires an empty chart column area, which setOhlc brings about through
		// removeColumnAreaFields.
		return pivotValueFieldsAreOhlc() && dateFieldIsNotGrouped() &&
		   fPivot.isChartColumnAreaEmpty();
	}
	
	/**
	 * The index of the volume field, if specified.
	 * @return	index of volume, -1 if not specified
	 * @throws 	QueryException
	 */
	public int indexOfVolume() 
	throws QueryException {
		// Counts value area rows only.
		int valueIndex = 0;
		for (IRow row: fPivot.getChartRows()) {
			if (!row.getValue("area").equals("value")) continue;
    		// The first value field is never reported as volume. With value fields open, high,
    		// low, close, volume this returns 4.
    		if ( valueIndex > 0 &&
    			 fieldNameOrLabel(row, VOLUME) ) return valueIndex;
    		valueIndex++;
    	}
		return -1;
	}
	
	/**
	 * Check if the pivot's single datefield (if present) is not grouped.
	 * 
	 * @return	True if the single datefield is not grouped
	 * @throws 	QueryException
	 */
	private boolean dateFieldIsNotGrouped() 
	throws QueryException {
		PivotColumn column = getRowAreaDateField();
		if (column != null) {
			return isDateFieldUngrouped(column);
		}
		// Without a row area datetime field this returns false, not true.
		return false;
	}

	/**
	 * Check if the pivot column has an interval grouping.
	 * 
	 * @param 	column		Column of a date or datetime field
	 * @return	True if no interval grouping exists.
	 */
	private boolean isDateFieldUngrouped(PivotColumn column) {
		String function = column.getIntervalFunction();
		// Both an empty interval function and "no_grouping" count as ungrouped.
		return StringUtil.empty(function) || function.equals("no_grouping");
	}
	
	/**
	 * Get the Pivot field that is a datetime in the row area.
	 * 
	 * @return	The first row area date field, null if there is none
	 * @throws 	QueryException
	 */
	private PivotColumn getRowAreaDateField()
	throws QueryException {
		for (PivotColumn column : fPivotColumns) {
	    	// Only the first row area datetime column is used.
	    	if (    column.getArea().equals("row") &&
	    			column.getType().equals("datetime") ) {
	    		return column;
	    	}
		}
		return null;
	}

	/**
	 * Check if pivot's value area fields have the correct names and order for OHLC/Candle chart.
	 * 
	 * @return	True if ohlc/candle chart value area fields are properly set
	 * @throws 	QueryException
	 */
	private boolean pivotValueFieldsAreOhlc() 
	throws QueryException {
		boolean foundOpen 	= false;
		boolean foundHigh 	= false;
		boolean foundLow	= false;
		boolean foundClose 	= false;
		boolean foundVolume = false;
		for (IRow row: fPivot.getChartRows()) {
			if (!row.getValue("area").equals("value")) continue;
			// Value fields must appear in exactly this order; a misplaced, unknown or sixth field
			// fails the check.
			if (!foundOpen) {   // first value is open
				if (fieldNameOrLabel(row, OPEN)) foundOpen = true;
				else return false;
			}
			else if (!foundHigh) {	// second value is high
				if (fieldNameOrLabel(row, HIGH)) foundHigh = true;
				else return false;
			}
			else if (!foundLow) {	// third value is low
				if (fieldNameOrLabel(row, LOW)) foundLow = true;
				else return false;
			}
			else if (!foundClose) {	// fourth value is close
				if (fieldNameOrLabel(row, CLOSE)) foundClose = true;
				else return false;
			}
			else if (foundOpen && foundHigh && foundLow && foundClose && !foundVolume) {	// fifth value (if present) is volume
				if (fieldNameOrLabel(row, VOLUME)) foundVolume = true;
				else return false;
			}
			else return false;
		}
		// Volume is optional; fewer than four value fields returns false.
		return foundOpen && foundHigh && foundLow && foundClose ;
	}
	
	/**
	 * Check if ohlc or candle chart is possible for the View whose Constructor was called.
	 * 
	 * @return true if ohlc or candle possible
	 * @throws DataServerException
	 */
	public boolean ohlcPossible() 
	throws DataServerException {
		return pivotValueFieldsHaveOhlc() || tableFieldsHaveOhlc();
	}
	
	/**
	 * Check if View's table has open, high, low and close numeric fields.
	 *  
	 * @return	true if OHLC fields are present in the View's table descriptor fields list
	 * @throws DataServerException
	 */
	private boolean tableFieldsHaveOhlc() 
	throws DataServerException  {
		if ( findTableFieldWithNameOrLabel(OPEN) 	== null ||
			 findTableFieldWithNameOrLabel(HIGH) 	== null ||
			 findTableFieldWithNameOrLabel(LOW) 	== null ||
			 findTableFieldWithNameOrLabel(CLOSE)	== null ) return false;
		return true;
	}
	
	/**
	 * Check if Value area has open, high, low and close fields.
	 * 
	 * @return	true if OHLC fields are present in the Pivot's value area
	 * @throws 	QueryException
	 */
	private boolean pivotValueFieldsHaveOhlc()
	throws QueryException {
		if ( findValueFieldWithNameOrLabel(OPEN)	== null ||
			 findValueFieldWithNameOrLabel(HIGH)	== null ||
			 findValueFieldWithNameOrLabel(LOW) 	== null ||
			 findValueFieldWithNameOrLabel(CLOSE) 	== null ) return false;
		return true;
	}

	/**
	 * Check whether row's name or the part after the first dot in its name 
	 * matches parameter (case insensitive), or row field's label matches 
	 * parameter (case insensitive).
	 * 
	 * @param	row	Row to check
	 * @param	name	Name to check
	 * @return	true	Field has the given name or label
	 * @throws	QueryException
	 */
	private boolean fieldNameOrLabel(IRow row, String name)
	throws QueryException {
  		String fullName = row.getValue("name");
  		int dot = fullName.indexOf('.');
  		// Strips up to the first dot, so "t.open" compares as "open"; a name whose first dot is
  		// its last character, like "open.", is compared whole.
  		if (dot != -1 && dot < (fullName.length() - 1) ) 
  			fullName = fullName.substring(dot + 1);
		return fullName.equalsIgnoreCase(name) ||
	   		   row.getValue("label").equalsIgnoreCase(name);
	}
	
	/**
	 * Arrange the view pivot value area to contain OHLC fields (open, high, low, close 
	 * and optionally volume) in that order, removing non 
	 * OHLC fields if present and completing the ohlc fields list if needed.
	 * 
	 * @return	true if value area fields are arranged
	 * @throws DataServerException
	 */
	private boolean arrangeOhlcValueFields()
	throws DataServerException {
		// Deleting first leaves only OHLC-named fields when orders 1 to 5 are assigned.
		deleteNonOhlcFromValueArea();
    	return makeOhlcValueArea();
	}
	
	/**
	 * Make the value area of View's Pivot contain open, high, low, close and while volume is optional, 
	 * it should be last if present. Add them if not already present, and place in that order.
	 * 
	 * @return true if the value fields are arranged properly.
	 * @throws DataServerException
	 */
	private boolean makeOhlcValueArea() 
	throws DataServerException {
		if (!arrangeValueField(OPEN, 1)) return false;
    	if (!arrangeValueField(HIGH, 2)) return false;
		if (!arrangeValueField(LOW, 3)) return false;
		if (!arrangeValueField(CLOSE, 4)) return false;
    	// Volume is optional, so a failed add does not fail the arrangement, though
    	// addValueAreaField still sets the message.
    	arrangeValueField(VOLUME, 5);
    	return true;
	}
	
	/**
	 * Set the order for the named field if already present in the 
	 * Pivot value area. Otherwise, add the field to the View's Pivot value area.
	 * 
	 * @param 	name	Field name
	 * @param	order	Order value in value area
	 * @return	True if field ordered or added, false if could not add the field
	 * @throws 	DataServerException
	 */
	private boolean arrangeValueField(String name, int order)
	throws DataServerException {
		if ( findValueAreaFieldAndSetItsPosition(name, order) ) return true;
		return addValueAreaField(name, order);
		}
	
	/**
	 * Add the named field to the View's Pivot value area.
	 * @param 	name	Name of the field to add
	 * @param 	order	Value of the order column for the field
	 * @return	True if field added, false if could not add the field
	 * @throws 	DataServerException
	 */
	private boolean addValueAreaField(String name, int order) 
	throws DataServerException {
		FieldDescriptor fd = findTableFieldWithNameOrLabel(name);
		if (fd == null) {
			setMessage("Can't find a field named \"" + name + "\" for OHLC/Candle chart");
			return false;
		}
		Query pivotFieldQuery = new Query("as_pivot_field");			
		pivotFieldQuery.setValue("view", fViewRow.getUniqueId());
		pivotFieldQuery.setValue("view_type", fViewRow.getValue("type"));			
		pivotFieldQuery.setValue("name", fd.getName());
		// The label is the OHLC name, not the table field's label, so later name-or-label checks
		// match it.
		pivotFieldQuery.setValue("label", name);
		pivotFieldQuery.setValue("area", "value");
		pivotFieldQuery.setValue("type", "table_field");
		pivotFieldQuery.setIntValue("order", order);			
		pivotFieldQuery.insert();
		return true;
	}
	
	/**
	 * Find the View's numeric table field with a name or label equal to the parameter.
	 * @param 	name	The name or label of the field to find
	 * @return	The View's table field, or null if not found
	 * @throws 	DataServerException
	 */
	private FieldDescriptor findTableFieldWithNameOrLabel(String name) 
	throws DataServerException {
		for (FieldDescriptor fd : fView.getViewTableDescriptor().getFieldList()) {
			if ( !fd.isNumeric() ) continue;
			if ( fieldNameOrLabel(fd, name) ) return fd;
		}
		return null;
	}

	/**
	 * Check whether the field's name or label matches the parameter (case insensitive).
	 * @param 	fd		Field descriptor to check
	 * @param 	name	Name to check
	 * @return	true	The fields name or label matches name
	 */
	private boolean fieldNameOrLabel(FieldDescriptor fd, String name) {
		return fd.getName().equalsIgnoreCase(name) || 
				fd.getLabel().equalsIgnoreCase(name);
	}
	
	/**
	 * Find the View's Pivot value area field with the specified name (or label).
	 * @param 	name	name (or label) of the field to find
	 * @return	The Pivot field, or null if not in the pivot's value area.
	 * @throws 	QueryException
	 */
	private IRow findValueFieldWithNameOrLabel(String name)
	throws QueryException {
		for (IRow row : fPivot.getChartRows()) {
			if ( !row.getValue("area").equals("value") ) continue;
			if ( fieldNameOrLabel(row, name) ) return row;
		}
		return null;
	}
	
	/**
	 * Find the View's Pivot value area field with the specified name (or label) and set its order.
	 * @param 	name	name (or label) of the field to find
	 * @param 	order	Order value for the field
	 * @return	true if the value field found and ordered
	 * @throws 	QueryException
	 */
	private boolean findValueAreaFieldAndSetItsPosition(String name, int order)
	throws QueryException {
		IRow row = findValueFieldWithNameOrLabel(name);
		if (row == null) return false;
		// Throws NumberFormatException if the stored order is not an integer.
		int currentOrder = Integer.parseInt(row.getValue("order"));
		// Rows already in position are not updated.
		if (currentOrder != order) {
			row.setIntValue("order", order);
			row.update();
		}
		return true;
	}
	
	/**
	 * Delete any fields in the View's value area other than allowable OHLC fields.
	 * @throws QueryException
	 */
	private void deleteNonOhlcFromValueArea() 
	throws QueryException {
    	for (IRow row: fPivot.getChartRows()) {
			if (!row.getValue("area").equals("value")) continue;
    		// Volume is kept here whatever its position; makeOhlcValueArea renumbers it.
    		if ( !fieldNameOrLabel(row, OPEN) 	&&
    			 !fieldNameOrLabel(row, HIGH) 	&&
    			 !fieldNameOrLabel(row, LOW) 	&&
    			 !fieldNameOrLabel(row, CLOSE) 	&&
    			 !fieldNameOrLabel(row, VOLUME) ) row.delete(); 
    	}		
	}
	
	/**
	 * Remove grouping from the Pivot's date field in the row area.
	 * 
	 * @return	True if date field was ungrouped
	 * @throws 	DataServerException
	 */
	private boolean ungroupDateField() 
	throws DataServerException {
		PivotColumn column = getRowAreaDateField();
		if (column == null) {
			setMessage("Couldn't locate a date field in the row area");
			return false;
		}
		// An already ungrouped date field needs no update.
		if (isDateFieldUngrouped(column)) return true;
		String name = column.getName();

		for (IRow row: fPivot.getChartRows()) {
			if (!row.getValue("area").equals("row")) continue;
    		// Matches the exact column name in the row area; only the first match is changed.
    		if (!row.getValue("name").equals(name)) continue;
  			row.setValue("interval_function", "no_grouping");
  			// need to send a label since pivot field names change as a result of removing interval
  			row.setValue("label", getFieldLabelById(column));
  			row.update();
			return true;
  		}
  		setMessage("Couldn't locate the field \"" + name + "\" in the row area");
		return false;
	}

	/**
	 * Get the label of a View's Pivot column.
	 * @param 	column	A Pivot column in the View's Pivot
	 * @return	Label for the pivot column
	 * @throws 	DataServerException
	 */
	private String getFieldLabelById(PivotColumn column)
	throws DataServerException {
		String id = column.getTableFieldId();
		if (id == null) return column.getColumnLabel(); // this is a calculation, not a table field
		IRow row = Query.querySingleRow("ds_field", id);
		if (row == null) return column.getColumnLabel(); // in case this ever happens
		return row.getValue("label");
	}
	
	/**
	 * Delete fields for any pivot columns in the column area.
	 *  
	 * @throws QueryException
	 */
	private void removeColumnAreaFields()
	throws QueryException {
    	for (IRow row: fPivot.getChartRows()) {
			if (!row.getValue("area").equals("column")) continue;
    		if ( !row.getValue("type").equals("values") ) row.delete(); 
    	}
	}
	
	/**
	 * Remember a text message describing why OHLC cannot be set.
	 * @param message Reason for failure to set OHLC
	 */
	private void setMessage(String message) {
		 fMessage = message;
	}
	
	/**
	 * Retrieve the message set by setOhlc().
	 * @return	 Message describing why OHLC could not be set
	 */
	public String getMessage() {
		return fMessage;
	}
}
