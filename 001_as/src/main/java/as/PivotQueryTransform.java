package as;

import ds.DataServerException;
import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.Formatter;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.TableDescriptor;

/**
 * This class transforms a query output RowSet, which has many rows
 * and relatively few columns, to an output which has fewer rows and
 * many columns. 
 * 
 * The transform is done by finding the unique values of the column
 * area fields. Each unique set of column area values represents one column in the
 * final output.
 * 
 * For each unique column identified, a new field is added to the output. The
 * end result is an output row set where all the subsequent columns (in addition to the
 * row area columns) are values of the column area.
 * 
 * In additon, if there is more than one value column, then additional column
 * field "ds_values" denotes the column area field associated with this value. 
 */
public class PivotQueryTransform implements IAppConstants, IConstants {
    private View fView;
    private PivotQuery fPivotQuery;
    private TableDescriptor fTable;
    private TableDescriptor fOutputTable;
    private RowSet fQueryRowSet;
    private RowSet fOutputRowSet;
    private RowSet fColumnTuples;
    private int fRowAreaSize;
    private int fColumnAreaSize;
    private int fValueAreaSize;
    private boolean fNeedToSortOutputRows;
    private int fMaxColumns;
    private StringArray fValueFieldLabel;
    private StringHashMap fValueFieldType;
    private SixDigits fSixDigits;

    protected static final String DS_NAME = "ds_name";

    public PivotQueryTransform(View view, PivotQuery pivotQuery, TableDescriptor table) throws QueryException {
        fView = view;
        fPivotQuery = pivotQuery;
        fTable = table;
        fNeedToSortOutputRows = false;
        fValueFieldType = new StringHashMap();
        fSixDigits = new SixDigits();
        processFieldDescriptors();
        fMaxColumns = fView.isViewTypePivot() ? PivotQuery.MAX_PIVOT_COLUMN_COUNT : PivotQuery.MAX_CHART_COLUMN_COUNT;
    }

    /**
     * @return whether a field was specified in the Column Area or the <code>ds_values</code>
     * field appears in the row area
     */
    public boolean isTransformNeeded() {
        return fColumnAreaSize > 0 || isValuesFieldDisplayedInRowArea();
    }

    /**
     * @return whether a more than one value field was specified and the <code>ds_values</code> column
     * field should appear in the row area (standard pivot tabular display)
     */
    public boolean isValuesFieldDisplayedInRowArea() {
        return fValueAreaSize > 1 && fView.getPivot().isValuesFieldInRowArea();
    }

    /**
     * @return whether a more than one value field was specified and the <code>ds_values</code> column
     * field should appear in the columns area (SQL pivot display)
     */
    public boolean isValuesFieldDisplayedInColumnArea() {
        return fValueAreaSize > 1 && !fView.getPivot().isValuesFieldInRowArea();
    }

    public void setQueryRowSet(RowSet queryRowSet) {
        fQueryRowSet = queryRowSet;
    }

    public int getValueAreaSize() {
        return fValueAreaSize;
    }

    public int getRowAreaSize() {
        return fRowAreaSize;
    }

    public int getColumnAreaSize() {
        return fColumnAreaSize;
    }

    public TableDescriptor getOutputTableDescriptor() {
        return fOutputTable;
    }

    public RowSet getOutputRowSet() {
        return fOutputRowSet;
    }

    /**
     * Run the query transform.
     */
    public RowSet transform() throws QueryException {
        // The output descriptor starts without fields; row area fields are added in
        // createOutputTableDescriptor and one field per new column heading in getTupleFieldName.
        fOutputTable = newTableDescriptor();
        fOutputRowSet = new RowSet(fOutputTable);

        // Formatters come from the first query row only, so an empty query row set leaves the
        // output row set without them.
        if (fQueryRowSet.size() > 0) {
            fOutputRowSet.copyFormattersFromRow((Row)fQueryRowSet.getRow(0));
        }
        // Row area fields must be in the output descriptor before any heading column is added,
        // because sortColumns takes the first fRowAreaSize (plus ds_values) fields as the row
        // area.
        createOutputTableDescriptor();
        createColumnTupleRowSet();

        Row[] outputRowDup = null;
        // Rows are grouped by comparing each row only with the current dup. Query rows with equal
        // row area values must therefore be adjacent, or they produce separate output rows.
        for (int i = 0; i < fQueryRowSet.size(); i++) {
            IRow currentRow = fQueryRowSet.getRow(i);
            if (rowFieldValuesChanged(currentRow, outputRowDup)) {
                //copy the current row dup to the output row set
                moveDupToOutput(outputRowDup);
                //create a new row for the row area fields (may have more than one row if ds_values is in the row area)
                outputRowDup = createOutputDup(currentRow);
                //set the ds_values field for each row in the row area dup
                if (outputRowDup.length > 1) {
                    for (int d = 0; d < outputRowDup.length; d++) {
                        // Dup row d gets the label of value field d, in the order
                        // processFieldDescriptors collected them.
                        outputRowDup[d].setValue("ds_values", fValueFieldLabel.get(d));
                    }
                }
            }
            //if ds_values is to appear in the column area, then copy each value field to its own column
            if (getNumberOfValueColumns() > 1) {
                // Values are in the column area here, so createOutputDup made a single dup row and
                // every value field goes to its own heading column in outputRowDup[0].
                for (int valueIndex = 0; valueIndex < getNumberOfValueColumns(); valueIndex++) {
                    Row tuple = getColumnTuple(currentRow, valueIndex);
                    String fieldName = getTupleFieldName(tuple);
                    // Value fields follow the row and column area fields in the query table, so
                    // value field k is at fRowAreaSize + fColumnAreaSize + k.
                    String inputFieldName = fTable.getFieldName(fRowAreaSize + fColumnAreaSize + valueIndex);
                    outputRowDup[0].copyValue(fieldName, currentRow, inputFieldName);
                }
            }
            //otherwise copy each value field to its own row of the row area dup
            else {
                Row tuple = getColumnTuple(currentRow, 0);
                String fieldName = getTupleFieldName(tuple);
                if (fValueAreaSize == 0) {
                    // With no value fields an empty string is still stored, so the column heading
                    // for this combination is registered and the cell marks it as present.
                    outputRowDup[0].setValue(fieldName, "");
                } else {
                    for (int valueIndex = 0; valueIndex < outputRowDup.length; valueIndex++) {
                        String inputFieldName = fTable.getFieldName(fRowAreaSize + fColumnAreaSize + valueIndex);
                        outputRowDup[valueIndex].copyValue(fieldName, currentRow, inputFieldName);
                        //if there's more than one value area column, take the formatter from the
                        //value field so that it appropriately formats the values
                        if (outputRowDup.length > 1) {
                            // Each dup row holds a different value field in the same output
                            // column, so the formatter is set per cell rather than per column.
                            outputRowDup[valueIndex].setFormatter(fieldName, fQueryRowSet.getFormatter(inputFieldName));
                        }
                    }
                }
            }
        }

        //copy the last row to the output row set
        moveDupToOutput(outputRowDup);

        // Columns can only be ordered after all rows are read, because new heading columns are
        // discovered while rows are processed.
        sortColumns();
        //if the values field was placed before a row area field, then the
        //row area rows need to be re-sorted
        if (fNeedToSortOutputRows) {
            sortOutput();
        }

        return getOutputRowSet();
    }

    /**
     * @return the number of additional column heading rows to be displayd in the output if there are
     * multiple field contributing to the column area
     */
    public int numberOfAdditionalColumnHeadingRows() {
        // The tuple table holds the column fields, an optional ds_values field and ds_name last.
        // The innermost heading is the field label, so e.g. two column fields plus ds_name give 3
        // - 2 = 1 extra heading row.
        int rows = fColumnTuples.getTableDescriptor().getFieldList().size() - 2;
        return rows <= 0 ? 0 : rows;
    }

    /**
     * @param row - column heading row number
     * @param column -column (field number)
     * @param unformatted - whether to returned the formatted label or the field value
     * @return column heading label for the given column and row
     */
    public String additionalColumnHeadingLabel(int row, int column, boolean unformatted) throws QueryException {
        FieldDescriptor field = fOutputTable.getField(column);
        // Row area columns have no column heading rows.
        if (field.getAttachedMetaData("area").equals("row")) {
            return "";
        }
        String fieldName = field.getName();
        IRow tupleRow = fColumnTuples.findRow(DS_NAME, fieldName, true);
        // The heading row number is the field position in the tuple table, so row 0 is the
        // outermost column field.
        FieldDescriptor tupleField = tupleRow.getTableDescriptor().getField(row);
        String tupleFieldName  = tupleField.getName();
        String label = tupleRow.getFormattedValue(tupleFieldName);
        String value = tupleRow.getValue(tupleFieldName);
        if (tupleFieldName.equals("ds_values")) {
            // ds_values labels carry digits added only to force sort order; they are stripped
            // before display.
            label = fSixDigits.removeDigitsFromLabel(label);
            value = fSixDigits.removeDigitsFromLabel(value);
        }
        return unformatted ? value : label;
    }

    /**
     * @return the column heading row associated with a particular column
     */
    public IRow getColumnTuple(int column) throws QueryException {
        FieldDescriptor field = fOutputTable.getField(column);
        return fColumnTuples.findRow(DS_NAME, field.getName(), true);
    }

    /**
     * Create duplicate copies of the row area if the Values field is to appear in
     * the row area.
     */
    private Row[] createOutputDup(IRow currentRow) throws QueryException {
        // One dup row per value field when ds_values is in the row area, otherwise a single row.
        int outputDupSize = isValuesFieldDisplayedInRowArea() ? fValueAreaSize : 1;
        Row[] dup = new Row[outputDupSize];
        for (int i = 0; i < dup.length; i++) {
            dup[i] = dupRowArea(currentRow);
        }
        return dup;
    }

    /**
     * Duplicate only the row area fields from a row in the query output row set.
     */
    private Row dupRowArea(IRow currentRow) throws QueryException {
        Row newRow = new Row(fOutputTable);
        for (int i = 0; i < fRowAreaSize; i++) {
            String fieldName = fTable.getFieldName(i);
            newRow.copyValue(fieldName, currentRow);
        }
        return newRow;
    }

    /**
     * @return - the number of value columns associated with each column heading
     */
    private int getNumberOfValueColumns() {
        // When values are not in the row area this returns fValueAreaSize even if it is 0 or 1;
        // callers only act when it is greater than 1.
        if (!fView.getPivot().isValuesFieldInRowArea()) {
            return fValueAreaSize;
        }
        return 1;
    }

    /**
     * Create the column heading rows which contain the columns for the additional
     * header lines in the output display - one row for each unique set of columns.
     */
    private void createColumnTupleRowSet() throws QueryException {
        fColumnTuples = new RowSet(createColumnTupleTableDescriptor());
        
        //copy formatters from the query row set fields to the column tuple row set
        for (int i = 0; i < fColumnAreaSize; i++) {
            String fieldName = fTable.getField(fRowAreaSize + i).getName();
            Formatter formatter = fQueryRowSet.getFormatter(fieldName);
            if (formatter != null) {
                fColumnTuples.setFormatter(fieldName, formatter);
            }
        }
    }

    /**
     * Create table descriptor for the row set containing all the additional column
     * heading rows.
     */
    private TableDescriptor createColumnTupleTableDescriptor() throws QueryException {
        TableDescriptor tupleTable = newTableDescriptor();
        boolean needToAddValuesField = false;
        FieldDescriptor valuesFieldDescriptor = null;
        int valuesFieldOrder = 0;
        //if more than one value column and the Values field is to appear in the column
        //area, then add the Values field to the column area
        if (getNumberOfValueColumns() > 1) {
            // The values field is placed just before the first column field whose pivot order
            // exceeds its own, otherwise after all column fields. E.g. values order 2 and column
            // orders 1 and 3 give column 1, ds_values, column 3, ds_name.
            needToAddValuesField = true;
            valuesFieldDescriptor = valuesFieldDescriptor();
            valuesFieldDescriptor.setTable(tupleTable);
            valuesFieldOrder = getFieldOrder(valuesFieldDescriptor);
        }
        //copy the column area fields in the query row set to the column area row set
        for (int i = 0; i < fColumnAreaSize; i++) {
            FieldDescriptor field = fTable.getField(fRowAreaSize + i);
            FieldDescriptor tupleField = copyFieldDescriptor(field);
            tupleField.setTable(tupleTable);
            if (needToAddValuesField) {
                //if the set of displayed columns is suppposed to order the values field
                //before the current column field then add the values field now, else
                //always add the values field to the end of the column area
                int order = getFieldOrder(field);
                if (order > valuesFieldOrder) {
                    tupleTable.addField(valuesFieldDescriptor);
                    needToAddValuesField = false;
                }
            }
            tupleTable.addField(tupleField);
        }
        if (needToAddValuesField) {
            tupleTable.addField(valuesFieldDescriptor);
        }
        // ds_name must stay the last field: getColumnAreaLabel and
        // numberOfAdditionalColumnHeadingRows count back from the end.
        FieldDescriptor dsName = new FieldDescriptor();
        dsName.setName(DS_NAME);
        tupleTable.addField(dsName);
        return tupleTable;
    }

    /**
     * Copy a field descriptor together with any choicelist
     * associated with it.
     */
    private FieldDescriptor copyFieldDescriptor(FieldDescriptor field) throws QueryException {
        try {
            return field.copyWithChoiceList();
        } catch (DataServerException e) {
            throw new QueryException(e);
        }
     }

    /**
     * Create an additional column heading for the current row.
     */
    private Row getColumnTuple(IRow currentRow, int valueIndex) throws QueryException {
        Row tupleRow = new Row(fColumnTuples.getTableDescriptor());
        for (int i = 0; i < fColumnAreaSize; i++) {
            String fieldName = fTable.getFieldName(fRowAreaSize + i);
            tupleRow.copyValue(fieldName, currentRow);
        }
        //if more than one value column and the Values field is to appear in the column
        //area, then add the Values field to the column area
        if (getNumberOfValueColumns() > 1) {
            String label = fValueFieldLabel.get(valueIndex);
            // valueIndex digits make the ds_values headings of one column combination sort in
            // value field order rather than alphabetically.
            label = fSixDigits.addDigitsToLabelToForceSortOrder(label, valueIndex);
            tupleRow.setValue("ds_values", label);
        }
        return tupleRow;
    }

    /**
     * Return the <code>ds_name</code> associated with a column heading. If the heading
     * is new, then add it to the set of column heading fields.
     */
    private String getTupleFieldName(Row tuple) throws QueryException {
        // Equal tuples reuse the existing column, so each distinct combination of column area
        // values (and ds_values) maps to exactly one output column.
        IRow row = fColumnTuples.findRow(tuple);
        int index = fColumnTuples.size();
        if (row == null) {
            // A new heading is refused once fMaxColumns - 1 headings exist; the message wording
            // depends on the view type.
            if (index == fMaxColumns - 1) {
                if (fView.getViewType().equals("chart")) {
                    throw new QueryException("The maximum number of values for the secondary category was exceeded. " +
                        "Please select a secondary category field with a limited set of values", null);
                } else {
                    throw new QueryException("The maximum number of column labels was exceeded. " +
                        "Fields with many values are better placed in the rows rather than in the columns", null);
                }
            }
            // Column names are "t" plus the heading count before adding, e.g. the third new
            // heading is named "t2".
            String name = "t" + index;
            tuple.setValue(DS_NAME, name);
            // The tuple joins the heading row set, which holds the formatters copied from the
            // column area fields.
            tuple.setRowSet(fColumnTuples);
            fColumnTuples.add(tuple);
            FieldDescriptor fd = null;
            FieldDescriptor valueField = null;
            if (fValueAreaSize > 0) {
                int numberOfValueColumns = getNumberOfValueColumns();
                // The value field is chosen by heading count modulo the number of value columns,
                // e.g. with 3 value columns heading t4 copies value field 4 % 3 = 1.
                valueField = fTable.getField(fRowAreaSize + fColumnAreaSize + index % numberOfValueColumns);
                fd = copyFieldDescriptor(valueField);
            }
            else {
                //There is no value field to copy from; use the field descriptor id of the values field instead.
                fd = new FieldDescriptor();
                // Without a value field the column still carries the values field id so it can be
                // matched to its pivot row.
                fd.setId(fView.getPivot().getValuesFieldId());
            }
            fd.setName(name);
            fd.setLabel(getColumnAreaLabel(tuple, false));
            fd.setTable(fOutputTable);
            try {
                // Both the formatted label and the raw value are kept so callers can ask for
                // either.
                fd.putAttachedMetaData("unformatted_column_name", getColumnAreaLabel(tuple, true));
                fd.putAttachedMetaData("area", "column");
            } catch (DataServerException e) {
                throw new QueryException(e);
            }
            fOutputTable.addField(fd);
            // Output cells in this column are formatted like the value field they were copied
            // from.
            if (valueField != null) {
                fOutputRowSet.setFormatter(name, fQueryRowSet.getFormatter(valueField.getName()));
            }
            return name;
        }
        return row.getValue(DS_NAME);
    }

    /**
     * @return whether any of the row area fields of a row in the query row set are
     * different from the same fields in the current duplicate row.
     */
    private boolean rowFieldValuesChanged(IRow currentRow, IRow[] outputDup) throws QueryException {
        // A null dup means no row has been started yet, so the first query row always starts a new
        // output row.
        if (outputDup == null) {
            return true;
        }
        for (int i = 0; i < fRowAreaSize; i++) {
            String fieldName = fTable.getFieldName(i);
            String currentRowValue = currentRow.getValue(fieldName);
            String dupRowValue = outputDup[0].getValue(fieldName);
            // A null on one side only counts as a change.
            if ((currentRowValue == null && dupRowValue != null) ||
                (currentRowValue != null && dupRowValue == null)) {
                return true;
            }
            // The first test leaves either both values null or both non-null, so equals is only
            // reached with a non-null value.
            if ((currentRowValue != null || dupRowValue != null) && !currentRowValue.equals(dupRowValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create the table descriptor for the output table.
     */
    private void createOutputTableDescriptor() throws QueryException {
        boolean needToAddValuesField = false;
        FieldDescriptor valuesFieldDescriptor = null;
        int valuesFieldOrder = 0;
        //if more than one value column and the Values field is to appear in the row
        //area, then add the Values field to the row area
        if (isValuesFieldDisplayedInRowArea()) {
            needToAddValuesField = true;
            valuesFieldDescriptor = valuesFieldDescriptor();
            valuesFieldDescriptor.setTable(fOutputTable);
            try {
                valuesFieldDescriptor.putAttachedMetaData("area", "row");
            } catch (DataServerException e) {
                throw new QueryException(e);
            }
            valuesFieldOrder = getFieldOrder(valuesFieldDescriptor);
        }
        //copy the row area field descriptors to the output table descriptor
        for (int i = 0; i < fRowAreaSize; i++) {
            FieldDescriptor rowAreaField = fTable.getField(i);
            // The query table's own descriptors are reused, not copied, so after this they report
            // fOutputTable as their table.
            rowAreaField.setTable(fOutputTable);
            try {
                rowAreaField.putAttachedMetaData("area", "row");
            } catch (DataServerException e) {
                throw new QueryException(e);
            }
            if (needToAddValuesField) {
                //if the set of displayed columns is suppposed to order the values field
                //before the current row field then add the values field now, else
                //always add the values field to the end of the row area
                int order = getFieldOrder(rowAreaField);
                if (order > valuesFieldOrder) {
                    fOutputTable.addField(valuesFieldDescriptor);
                    needToAddValuesField = false;
                    //note that we need to sort the output rows because
                    //the values field is not the last row area column
                    fNeedToSortOutputRows = true;
                }
            }
            fOutputTable.addField(rowAreaField);
        }
        if (needToAddValuesField) {
            fOutputTable.addField(valuesFieldDescriptor);
        }
    }

    /**
     * @param tuple a column heading row
     * @return the column heading label for a give row
     */
    private String getColumnAreaLabel(Row tuple, boolean unformatted) throws QueryException {
        FieldDescriptorArray fields = tuple.getTableDescriptor().getFieldList();
        // A tuple table with fewer than two fields has only ds_name and so no heading label.
        if (fields.size() < 2) {
            return "";
        }
        // The field just before ds_name is the innermost column heading.
        FieldDescriptor field = fields.get(fields.size() - 2);
        String label = tuple.getFormattedValue(field.getName());
        String value = tuple.getValue(field.getName());
        if (field.getName().equals("ds_values")) {
            label = fSixDigits.removeDigitsFromLabel(label);
            value = fSixDigits.removeDigitsFromLabel(value);
        }
        return unformatted ? value : label;
    }

    /**
     * @return the Values field descriptor
     */
    private FieldDescriptor valuesFieldDescriptor() {
        FieldDescriptor fd = new FieldDescriptor();
        fd.setName("ds_values");
        fd.setLabel("");
        fd.setId(fView.getPivot().getValuesFieldId());
        return fd;
    }

    /**
     * Sort through the table descriptor of the query output and find which fields
     * contribute to each display area.
     */
    private void processFieldDescriptors() throws QueryException {
        // Counts assume the query table lists row area fields first, then column area fields, then
        // value fields; all field index arithmetic depends on this layout.
        fRowAreaSize = 0;
        fColumnAreaSize = 0;
        fValueAreaSize = 0;
        fValueFieldLabel = new StringArray();
        FieldDescriptorArray fields = fTable.getFieldList();
        for (int i = 0; i < fields.size(); i++) {
            FieldDescriptor field = fields.get(i);
            // Query field i is matched to its pivot row by position.
            String pivotFieldId = fPivotQuery.getPivotFieldId(i);
            try {
                IRow row = fView.getPivot().getPivotRowById(pivotFieldId);
                String area = row.getValue("area");
                field.putAttachedMetaData("area", area);
                field.putAttachedMetaData("label", row.getValue("label"));
                field.putAttachedMetaData("reference_line_type", row.getValue("reference_line_type"));
                field.putAttachedMetaData("reference_line_threshold", row.getValue("reference_line_threshold"));
                field.putAttachedMetaData("empty_to_zero", row.getValue("empty_to_zero"));
                field.putAttachedMetaData("format", row.getValue("format"));
                // A field whose area is none of these still gets its metadata but is counted in no
                // area.
                if (area.equals("row")) {
                    fRowAreaSize++;
                } else if (area.equals("column")) {
                    fColumnAreaSize++;
                } else if (area.equals("value")) {
                    fValueFieldLabel.add(row.getValue("label"));
                    // Value field types are keyed by the pivot row's unique id so
                    // getValueFieldDataType can look them up from a pivot row.
                    fValueFieldType.put(row.getUniqueId(), field.getType());
                    fValueAreaSize++;
                }
            } catch (DataServerException e) {
                throw new QueryException(e);
            }
        }
    }

    /**
     * Move a query output row (or dup rows) to the output row set.
     */
    private void moveDupToOutput(Row[] dup) {
        if (dup == null) {
            return;
        }
        for (int i = 0; i < dup.length; i++) {
            // The dup row is attached to the output row set before being added to it.
            dup[i].setRowSet(fOutputRowSet);
            fOutputRowSet.add(dup[i]);
        }
    }

    /**
     * Sort the columns in the output row set so that they appear in the order of
     * the heading rows. This call cannot be made until all of the final rows have
     * been created so that all the columns in the output row set are known.
     */
    private void sortColumns() throws QueryException {
        // After sorting, output columns follow the order of the heading rows.
        fColumnTuples.sort();
        FieldDescriptorArray fields = fOutputTable.getFieldList();
        FieldDescriptorArray temp = new FieldDescriptorArray();

        for (int i = 0; i < fRowAreaSize; i++) {
            temp.add(fields.get(i));
        }
        if (isValuesFieldDisplayedInRowArea()) {
            // ds_values is one of the first fRowAreaSize + 1 fields wherever its pivot order
            // placed it.
            temp.add(fields.get(fRowAreaSize));
        }

        for (int i = 0; i < fColumnTuples.size(); i++) {
            String fieldName = fColumnTuples.getRow(i).getValue(DS_NAME);
            temp.add(fOutputTable.getField(fieldName));
        }
        fOutputTable.setFieldList(temp);
    }

    /**
     * Sort the rows in the output row set so that they appear in the order of
     * the rows in the <code>ds_values</code> row area field. The <code>ds_values</code>
     * label has digits added so that the labels are
     * sorted in the order of the value columns. The digits are removed
     * after the sort.
     */
    private void sortOutput() throws QueryException {
        for (int i = 0; i < fOutputRowSet.size(); i++) {
            IRow row = fOutputRowSet.getRow(i);
            String label = row.getValue("ds_values");
            // Output rows come in groups of fValueAreaSize, one per value field in label order, so
            // e.g. with 3 value fields row 4 gets index 4 % 3 = 1.
            label = fSixDigits.addDigitsToLabelToForceSortOrder(label, i % fValueAreaSize);
            row.setValue("ds_values", label);
        }
        fOutputRowSet.sort();
        for (int i = 0; i < fOutputRowSet.size(); i++) {
            IRow row = fOutputRowSet.getRow(i);
            String label = row.getValue("ds_values");
            row.setValue("ds_values", fSixDigits.removeDigitsFromLabel(label));
        }
    }

    /**
     * @param field field descriptor of a column or table view row area field
     * @return the order of the field as specified in its pivot row
     */
    private int getFieldOrder(FieldDescriptor field) throws QueryException {
        String id = field.getId();
        IRow row = fView.getPivot().getPivotRowById(id);
        // Integer.parseInt throws NumberFormatException if the order value is not an integer.
        return Integer.parseInt(row.getValue("order"));
    }

    /**
     * @return the column heading rows for the column area fields
     */
    public TableDescriptor getColumnAreaTableDescriptor() {
        if (fColumnTuples != null) {
            return fColumnTuples.getTableDescriptor();
        }
        return null;
    }

    /**
     * @param tuple a column heading to add to the end of the heading row set
     */
    protected void addColumnTuple(Row tuple) {
        tuple.setRowSet(fColumnTuples);
        fColumnTuples.add(tuple);
    }

    /**
     * @param tuple a column heading to inser in the heading row set
     * @param y the column heading row to be inserted
     */
    protected void insertColumnTuple(Row tuple, int y) {
        // y is an output column index; row area columns and the ds_values column come first, so
        // e.g. with 2 row fields and ds_values, column 5 is heading row 2.
        y -= fRowAreaSize;
        if (isValuesFieldDisplayedInRowArea()) {
            y--;
        }
        fColumnTuples.insert(tuple, y);
    }

    /**
     * @param y the column heading row to be removed from the heading row set
     */
    protected void removeColumnTuple(int y) {
        y -= fRowAreaSize;
        if (isValuesFieldDisplayedInRowArea()) {
            y--;
        }
        fColumnTuples.remove(y);
    }

    /**
     * @param maxColumns, the maximum number of columns to allow
     */
    public void setMaxColumns(int maxColumns) {
        fMaxColumns = maxColumns;
    }

    private TableDescriptor newTableDescriptor() throws QueryException {
        TableDescriptor table = new TableDescriptor();
        table.setName(fTable.getName());
        table.setDataSource(fTable.getDataSource());
        if (fTable.getDataSource() != null) {
            // The data source descriptor is copied only when a data source is set.
            try {
                table.setDataSourceDescriptor(fTable.getDataSourceDescriptor());
            } catch (DataServerException e) {
                throw new QueryException(e);
            }
        }
        return table;
    }

    /**
     * @return the data type of a value field
     */
    public String getValueFieldDataType(IRow valueField) {
        return fValueFieldType.get(valueField.getUniqueId());
    }

}
