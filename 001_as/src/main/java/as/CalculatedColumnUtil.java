package as;

import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.IntArray;
import ds.NoChangeFormatter;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringUtil;
import ds.TableDescriptor;

/**
 * Builds one decimal column in the table descriptor for each distinct combination of column
 * headings below the calculated column's level, and records each column as an instance on the
 * CalculatedColumn.
 */
public class CalculatedColumnUtil implements IAppConstants,IConstants {

	private static final String COL_NAME_PREFIX = "calc_col_";

	private PivotQueryCalculateColumns fPivotQueryCalculateColumns;
	private PivotQuery fPivotQuery;
	private PivotQueryTransform fTransform;
	private CalculatedColumn fCalculatedColumn;
	private String fSelectedValueFieldLabel;

	private int fLevelIndex;

	private int[] fSubsetIndexes;

	RowSet fBelowTuples;

	private int fExtendedColumnAreaSize;
	private TableDescriptor fTable;
	private int fColumnsInserted;
	private int fValuesIndex;
	private Pivot fPivot;
	private String[] fBelowTupleFieldNames;
	SixDigits fSixDigits;

	public CalculatedColumnUtil(PivotQueryCalculateColumns pivotQueryCalculateColumns,int levelIndex,CalculatedColumn calculatedColumn) throws QueryException {
		fPivotQueryCalculateColumns = pivotQueryCalculateColumns;
		fLevelIndex = levelIndex;
		fCalculatedColumn = calculatedColumn;
		fPivotQuery = fPivotQueryCalculateColumns.fPivotQuery;
		fTransform = fPivotQueryCalculateColumns.fTransform;
		fTable = fPivotQueryCalculateColumns.fTable;
		fPivot = fPivotQueryCalculateColumns.fPivot;
		fExtendedColumnAreaSize = fPivotQueryCalculateColumns.fColumnAreaSize;
		fSixDigits = new SixDigits();
		if ( fTransform.isValuesFieldDisplayedInColumnArea() ) {
			fExtendedColumnAreaSize ++;
		}
		// Must run before getBelowTupleFieldNames, which sizes its array from
		// fSubsetIndexes.length.
		fSubsetIndexes = getSubsetIndexes();
		fBelowTupleFieldNames = getBelowTupleFieldNames();
		fBelowTuples = new RowSet(fTransform.getColumnAreaTableDescriptor());
		fColumnsInserted = 0;
		fValuesIndex = fPivotQueryCalculateColumns.fValuesIndex;
		getSelectedValueField();
	}

	public void process(int y) throws QueryException {
		IRow belowTuple = getBelowTuple(y);
		if ( belowTuple == null ) return;
		// Keeps one entry per distinct set of raw below values. Formatted labels play no part in
		// the comparison.
		if ( !dup(belowTuple) ) fBelowTuples.add(belowTuple);
	}
	
	public void clear() {
		fBelowTuples.clear();
	}
	
	public void addFieldsToTableDescriptor(CalculatedColumnPlacement columnPlacement,String[] aboveTuple) throws QueryException {
		int insertionPoint = columnPlacement.getInsertionPoint();
		if ( fBelowTuples.size() == 0 ) {
			// With no collected below tuples, exactly one column is added, with a null below
			// tuple.
			addFieldToTableDescriptor(null,aboveTuple,insertionPoint);
		} else {
			sortBelowTuples();
			for ( IRow belowTuple : fBelowTuples ) {
				if ( addFieldToTableDescriptor(getBelowTupleLabels(belowTuple),aboveTuple,insertionPoint) )
					insertionPoint++;
			}
		}
	}
	
	private boolean addFieldToTableDescriptor(String[] belowTuple,String[] aboveTuple,int insertionPoint) throws QueryException {
		// make a new field in the table descriptor
		FieldDescriptor field = new FieldDescriptor();
		field.setTable(fTable);
		String name = COL_NAME_PREFIX + fPivotQueryCalculateColumns.getNextColNumber();
		field.setName(name);
		field.setId(fCalculatedColumn.getUniqueId());
		field.setType("decimal");
		// make a tuple representing the desired field as a path into the column area table
		Row tuple = makeTuple(belowTuple,aboveTuple,name);
		String valueFieldLabel = null;
		// if there are any column values fields, make sure this calculated column ties in with the one selected by user
		if ( fValuesIndex >= 0 ) {
			valueFieldLabel = getValueLabelFromTuple(tuple);
			if ( fSelectedValueFieldLabel != null )
				if ( !fSelectedValueFieldLabel.equals(valueFieldLabel) )
					return false;
		}
		// add the tuple to the column area table
		fTransform.addColumnTuple(tuple);
		// set the spreadsheet column name
		field.setLabel(getLabelFromTuple(tuple));
		try {
			// copy over the meta-data describing the calculated column
			field.putAttachedMetaData("calculated_column","true");
			field.putAttachedMetaData("placement",fCalculatedColumn.getValue("placement"));
			field.putAttachedMetaData("placement_base_item",fCalculatedColumn.getValue("placement_base_item"));
			field.putAttachedMetaData("area","column");
			field.putAttachedMetaData("unformatted_column_name",fCalculatedColumn.getValue("label"));
		} catch ( DataServerException e ) {
			throw new QueryException(e);
		}
		// assign it a unique id
		fPivotQueryCalculateColumns.assignUniqueId(field);
		// add it to the table descriptor
		fTable.getFieldList().add(insertionPoint,field);
		fColumnsInserted++;
		CalculatedColumnInstance instance = new CalculatedColumnInstance();
		instance.setAboveTuple(aboveTuple);
		instance.setBelowTuple(belowTuple);
		instance.setUniqueId(field.getAttachedMetaData("unique_id"));
		IRow valueField;
		if ( fValuesIndex >= 0) {
			instance.setValueFieldLabel(valueFieldLabel);
			valueField = fPivot.findValueFieldByLabel(valueFieldLabel,false);
		} else {
			// Without a values field in the column area, formatting metadata comes from the first
			// non-hidden value field. The label stays blank if there is none.
			valueField = fPivot.getFirstNonHiddenValueAreaField();
			valueFieldLabel = valueField != null ? valueField.getValue("label") : "";
		}
		try {
			field.putAttachedMetaData("label",valueFieldLabel);
			if ( valueField != null ) {
				field.putAttachedMetaData("reference_line_type",valueField.getValue("reference_line_type"));
				field.putAttachedMetaData("reference_line_threshold",valueField.getValue("reference_line_threshold"));
				field.putAttachedMetaData("empty_to_zero",valueField.getValue("empty_to_zero"));
				field.putAttachedMetaData("format",valueField.getValue("format"));			
			}
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
		fCalculatedColumn.addInstance(instance);
		return true;
	}

	public void setRangeForCalculatedColumnInstances(String[] aboveTuple,int rangeFirst,int rangeLast) {
		for ( CalculatedColumnInstance instance : fCalculatedColumn.getInstances() )
			if ( StringUtil.isEqual(instance.getAboveTuple(),aboveTuple) ) {
				// Stores the boundary fields' unique ids rather than positions, so a range keeps
				// pointing at the same fields when later insertions shift indexes.
				instance.setRangeFirst(fTable.getField(rangeFirst).getAttachedMetaData("unique_id"));
				instance.setRangeLast(fTable.getField(rangeLast).getAttachedMetaData("unique_id"));
			}
	}

	/*
	 * Make a tuple for the column area table with ds_name set to the new calculated field name.
	 * A tuple in the column area table is just a path through the column areas of the pivot: the complete
	 * path which was arrived at by going down the above dimensions to the current location and then
	 * substituting the calculated column's value for the below dimension at the calculated column's level.
	 */
	private Row makeTuple(String[] belowTuple,String[] aboveTuple,String name) throws QueryException {
		TableDescriptor tupleTd = fTransform.getColumnAreaTableDescriptor();
		Row tuple = new Row(tupleTd);
		// set the above field values
		for ( int i=0;aboveTuple!=null&&i<aboveTuple.length;i++ ) {
			String colName = tupleTd.getFieldName(i);
			tuple.setValue(colName,aboveTuple[i]);
			tuple.setFormatter(colName,new NoChangeFormatter());
		}
		// set the calculated field value
		String colName = tupleTd.getFieldName(fLevelIndex);
		tuple.setValue(colName,fCalculatedColumn.getValue("label"));
		tuple.setFormatter(colName,new NoChangeFormatter());
		// Walks belowTuple in the same order getBelowTupleFieldNames lists the non-subset
		// positions, skipping the level itself. belowTuple is read only at non-subset positions,
		// so a null belowTuple works only when every position after the level is a subset index.
		int count = 0; // count into belowTuple
		// set the below field values
		for ( int x=fLevelIndex+1;x<fExtendedColumnAreaSize;x++ ) {
			colName = tupleTd.getFieldName(x);
			String value;
			if ( arrayContainsValue(fSubsetIndexes,x) )
				value = ""; // assign the subset index a blank value; the needed value will come from the subset
			else
				value = belowTuple[count++];
			tuple.setValue(colName,value);
			tuple.setFormatter(colName,new NoChangeFormatter());
		}
		// set the data set name for this tuple, which is also the name for this calculated field
		tuple.setValue("ds_name",name);
		return tuple;
	}

	private String getLabelFromTuple(Row tuple) throws QueryException {
		TableDescriptor td = tuple.getTableDescriptor();
		FieldDescriptor lastField = td.getField(td.getFieldCount()-2); // label comes from the second-to-last column
		return tuple.getValue(lastField.getName());
	}

	private String getValueLabelFromTuple(Row tuple) throws QueryException {
		TableDescriptor td = tuple.getTableDescriptor();
		FieldDescriptor valuesField = td.getField(fValuesIndex);
		return tuple.getValue(valuesField.getName());
	}

	private int[] getSubsetIndexes() throws QueryException {
		IntArray list = new IntArray();
		// Other subset fields come from the comma-separated ids in other_fields, each mapped to
		// its column area index.
		list.add(fLevelIndex); // calculated column level index is always a subset
		String otherFieldsInSubset = fCalculatedColumn.getValue("other_fields");
		if ( !StringUtil.empty(otherFieldsInSubset) ) {
			String[] ids = StringUtil.splitCSV(otherFieldsInSubset);
			for ( String id : ids )
				list.add(fPivotQueryCalculateColumns.getColumnAreaFieldIndex(id));
		}
		return list.getArray();
	}

	/*
	 * Return a row containing the column area headings at and below the active level, not including
	 * any subset fields, or null if there are no such fields.
	 */
	public IRow getBelowTuple(int y) throws QueryException {
		int tupleSize = getBelowTupleSize();
		if ( tupleSize <= 0 )
			return null;
		IRow transformColumnTuple = fTransform.getColumnTuple(y);
		Row tuple = new Row(fTransform.getColumnAreaTableDescriptor());
		for ( String fieldName : fBelowTupleFieldNames ) {
			String label = transformColumnTuple.getFormattedValue(fieldName);
			String value = transformColumnTuple.getValue(fieldName);
			if ( fieldName.equals("ds_values") ) {
				// strip the sort-order digits from values labels
				label = fSixDigits.removeDigitsFromLabel(label);
				value = fSixDigits.removeDigitsFromLabel(value);
			}
			tuple.setFormattedValue(fieldName,label);
			tuple.setValue(fieldName,value);
		}
		return tuple;
	}

	public String[] getBelowTupleLabels(int y) throws QueryException {
		IRow belowTuple = getBelowTuple(y);
		return getBelowTupleLabels(belowTuple);
	}

	public String[] getBelowTupleLabels(IRow belowTuple) throws QueryException {
		if ( belowTuple == null )
			return null;
		String[] result = new String[fBelowTupleFieldNames.length];
		for ( int i=0;i<result.length;i++ ) {
			result[i] = belowTuple.getFormattedValue(fBelowTupleFieldNames[i]);
		}
		return result;
	}

	/*
	 * Return a string array containing all column area headings below and including the active level that should be treated like a subset.
	 * This includes the active level and any other subset field.
	 */
	public String[] getSubsetTuple(int y) throws QueryException {
		String[] tuple = new String[fSubsetIndexes.length];
		int count=0; // count into subset tuple
		// Entries are filled in column-position order from the level down, not in the order of
		// other_fields. The array is filled completely only when every subset index lies between
		// the level and the end of the column area.
		for ( int x=fLevelIndex;x<fExtendedColumnAreaSize;x++ ) {
			if ( arrayContainsValue(fSubsetIndexes,x) ) {
				tuple[count++] = fPivotQuery.additionalColumnHeadingLabel(fTransform,x,y);
			}
		}
		return tuple;
	}

	private boolean arrayContainsValue(int[] array,int value) {
		for ( int index : array )
			if ( index == value )
				return true;
		return false;
	}

	private boolean dup(IRow belowTuple) throws QueryException {
		for ( int i=0;i<fBelowTuples.size();i++ ) {
			if ( dup(fBelowTuples.getRow(i),belowTuple) ) return true;
		}
		return false;
	}

	private boolean dup(IRow tuple1,IRow tuple2) throws QueryException {
		if ( fBelowTupleFieldNames == null ) return true; // this will only happen when no below fields
		for ( int i=0;i<fBelowTupleFieldNames.length;i++ ) {
			String fieldName = fBelowTupleFieldNames[i];
			String value1 = tuple1.getValue(fieldName);
			String value2 = tuple2.getValue(fieldName);
			if ( !value1.equals(value2) ) return false;
		}
		return true;
	}

	public int getColumnsInserted() {
		// Counts across every addFieldsToTableDescriptor call. clear() does not reset it.
		return fColumnsInserted;
	}

	/*
	 *  Return the number of column area fields below the active level, not including subset field headings.
	 */
	private int getBelowTupleSize() {
		// Example: column area size 4 with the values field added, level 1, subset indexes {1,3}
		// gives 4-1-2 = 1 below field. The level index is always counted as a subset, so the
		// level's own heading is never part of a below tuple.
		return fExtendedColumnAreaSize-fLevelIndex-fSubsetIndexes.length;
	}

	/*
	 * Make the array of field names in the column area that corresponds to the fields below the active level, excluding subset fields.
	 */
	private String[] getBelowTupleFieldNames() {
		int belowTupleSize = getBelowTupleSize();
		if ( belowTupleSize == 0 )
			return null;
		String[] fieldNames = new String[belowTupleSize];
		TableDescriptor tupleTd = fTransform.getColumnAreaTableDescriptor();
		int count = 0;
		for ( int x=fLevelIndex;x<fExtendedColumnAreaSize;x++ ) {
			if ( arrayContainsValue(fSubsetIndexes,x) )
				continue; // exclude field name if index is a subset field index
			fieldNames[count++] = tupleTd.getField(x).getName();
		}
		return fieldNames;
	}

	private void sortBelowTuples() throws QueryException {
		// add six-digit prefix to any values column label, so a calculated column keyed on the values column sorts the same as values column headings
		for ( int x=0;x<fBelowTuples.size();x++ ) {
			IRow row = fBelowTuples.getRow(x);
			for ( String fieldName : fBelowTupleFieldNames ) {
				if ( fieldName.equals("ds_values") ) {
					String value = row.getValue("ds_values");
					IRow valueField = fPivot.findValueFieldByLabel(value);
					int order = Integer.valueOf(valueField.getValue("order"));
					value = fSixDigits.addDigitsToLabelToForceSortOrder(value,order);
					row.setValue("ds_values",value);
				}
			}
		}
		// Sorting reorders fBelowTuples in place. The prefixes are stripped again afterwards, so
		// the labels later passed on match the plain value-field labels.
		fBelowTuples.sort();
		// remove the six-digit prefix again after sorting
		for ( int x=0;x<fBelowTuples.size();x++ ) {
			IRow row = fBelowTuples.getRow(x);
			for ( String fieldName : fBelowTupleFieldNames ) {
				if ( fieldName.equals("ds_values") ) {
					String value = row.getValue("ds_values");
					value = fSixDigits.removeDigitsFromLabel(value);
					row.setValue("ds_values",value);
				}
			}
		}
	}

	private void getSelectedValueField() throws QueryException {
		String valueFieldId = fCalculatedColumn.getValue("value_field");
		// A blank value_field leaves fSelectedValueFieldLabel null, and then a column is added for
		// every values label.
		if ( StringUtil.empty(valueFieldId) ) {
			return;
		}
		IRow row = fPivot.getPivotRowById(valueFieldId);
		fSelectedValueFieldLabel = row.getValue("label");
	}
}
