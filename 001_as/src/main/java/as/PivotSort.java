/*
 * Reorders the rows of a pivot result top to bottom by the numeric values of one value column.
 * Totals rows stay where they are, and sorting happens only within groups of consecutive rows that
 * share their outer row-field values. prepare must run first: it reads the sort settings from the
 * view, finds the chosen value field, and says whether process should run. process picks the
 * column to sort on, then one of three strategies depending on whether and where the values field
 * sits in the row area. Results are built in a new RowSet kept in fields. The static helpers let
 * other code ask whether an entire-column sort is on and which row field it groups by.
 */
package as;

import ds.DataServerException;
import ds.FieldDescriptorArray;
import ds.IConstants;
import ds.IRow;
import ds.IRowArray;
import ds.QueryException;
import ds.RowSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONException;

/**
 *
 * Pivot sort.  Sorts pivot rows top to bottom by the values of one value column.
 *
 */
public class PivotSort extends PivotPostProcess implements IAppConstants, IConstants {

    /**
     * Sort settings row taken from the view; null means no sort is configured and prepare returns
     * false.
     */
    private IRow fPivotSort;
    private String fSortAxis;
    private String fValueField;
    private IRow fValueFieldPivotField;
    private String fSortValueColumnName;
    /**
     * Zero-based position of the sort field among the value fields, from its one-based order; for
     * example, order 2 gives 1.
     */
    private int fValueFieldOrder;
    private String fValueFieldLabel;
    private String fSortDirection;
    private String fLocationLabels;
    private boolean fEntireColumn; // sort the whole column instead of each row group
    /**
     * Output of process: a new RowSet, or fRows itself when no column qualifies for sorting.
     */
    private RowSet fResult;

    public PivotSort(PivotQueryTransform transform, RowSet rowsetIn, TableDescriptor rawColumns, RowSet pivotFields, View view, PivotQuery pivotQuery) throws QueryException {
        super(transform, rowsetIn, rawColumns, pivotFields, view, pivotQuery);
    }

    /**
     * Returns true only when a sort exists, its value field is found in the value area, and the
     * axis is "top to bottom". It throws if the field is found in any other area. The fields set
     * here are read by process.
     */
    public boolean prepare() throws QueryException {
        fPivotSort = fView.getPivotSort();

        if (fPivotSort == null) {
            return false;
        }

        fLocationLabels = fPivotSort.getValue("location_labels");
        fValueField = fPivotSort.getValue("value_field");
        fSortAxis = fPivotSort.getValue("sort_axis");
        fSortDirection = fPivotSort.getValue("sort_direction");
        fEntireColumn = fPivotSort.getBooleanValue("entire_column");

        getValueFieldInfo();

        if (fValueFieldPivotField == null) {

            // mark for delete if mashup and return false
            if (fView instanceof MashupView) {
                fPivotSort.delete();

                return false;
            } else {
                throw new QueryException("Pivot Sort Value Field not found in pivot");
            }
        }

        if (fSortAxis.equals("top to bottom")) {
            return true;
        }

        return false;
    }

    public RowSet process() throws QueryException {
        topToBottom();

        return fResult;
    }

    private void topToBottom() throws QueryException {
        fSortValueColumnName = getSortValueColumnName();

        // When no non-row column matches, the rows pass through unsorted as the same object.
        if (fSortValueColumnName == null) {
            fResult = fRows;

            return;
        }

        // The new RowSet reuses the input's table descriptor so the columns match.
        fResult = new RowSet(fRows.getTableDescriptor());

        // With several value fields shown in the row area, each entry takes several rows. If the
        // values field comes right after the row fields, sortByColumn2 moves blocks of rows.
        // Otherwise sortByColumn3 sorts one value's rows and copies that order to the others. In
        // all other cases sortByColumn1 sorts single rows.
        if (fValuesFieldInRowArea && fValueAreaSize != 1) {

            if (fValuesFieldPosition == fRowAreaSize) {
                sortByColumn2();
            } else {
                sortByColumn3();
            }
        } else {
            sortByColumn1();
        }
    }

    /**
     * Groups consecutive rows by all row columns but the innermost, sorts each group, and writes
     * it out. A totals row closes the current group and is copied at its original place. When
     * fEntireColumn is set, only totals rows break groups. For example, rows (A,x),(A,y),(B,x)
     * form groups A and B.
     */
    private void sortByColumn1() throws QueryException {
        IRowArray batch = new IRowArray();
        IRow row;
        String currentTuple = null;
        boolean totalRow;
        String rowTuple;
        boolean tupleChanged;

        for (int i = 0; i < fRows.size(); ++i) {
            row = fRows.getRow(i);
            totalRow = isTotalsRow(row);
            rowTuple = getSortRowTuple(row, fRowAreaSize - 1);
            // The first row never counts as a change, because currentTuple starts null.
            tupleChanged = (currentTuple != null && !(currentTuple.equals(rowTuple)));

            if (totalRow || (tupleChanged && fEntireColumn == false)) {
                sortBatchAndCopyToResult1(batch);
                batch.clear();
            }

            if (totalRow) {
                fResult.add(row);
            } else {
                batch.add(row);
                currentTuple = rowTuple;
            }
        }

        // Flushes the last group, which has no totals row after it to trigger the flush.
        sortBatchAndCopyToResult1(batch);
    }

    // sort and copy one batch - no values field in rows
    private void sortBatchAndCopyToResult1(IRowArray batch) {
        if (batch.size() == 0) {
            return;
        }

        // The sort is always ascending; descending order comes from reading the sorted batch
        // backwards, so ties also come out reversed.
        Collections.sort(batch, new RowFieldComparator(fSortValueColumnName));

        boolean ascending = fSortDirection.equals("ascending");
        int len = batch.size();

        for (int i = 0; i < len; ++i) {
            fResult.add(batch.get(ascending ? i : len - 1 - i));
        }
    }

    /**
     * Same grouping as sortByColumn1, except groups always break on a tuple change, whatever
     * fEntireColumn says. Each innermost entry spans fValueAreaSize consecutive rows, one per
     * value field, and these move as a block.
     */
    private void sortByColumn2() throws QueryException {
        IRowArray batch = new IRowArray();
        IRow row;
        String currentTuple = null;
        boolean totalRow;
        String rowTuple;

        for (int i = 0; i < fRows.size(); ++i) {
            row = fRows.getRow(i);
            totalRow = isTotalsRow(row);
            rowTuple = getSortRowTuple(row, fRowAreaSize - 1);

            if (currentTuple != null && (totalRow || !(currentTuple.equals(rowTuple)))) {
                sortBatchAndCopyToResult2(batch);
                batch.clear();
            }

            if (totalRow) {
                fResult.add(row);
            } else {
                batch.add(row);
                currentTuple = rowTuple;
            }
        }

        sortBatchAndCopyToResult2(batch);
    }

    // sort and copy one batch - values field is last field in rows
    private void sortBatchAndCopyToResult2(IRowArray batch) {
        int len = batch.size();
        if (len == 0) {
            return;
        }

        ArrayList<Integer> filteredBatch = new ArrayList<Integer>();

        // Takes the sort field's row from each block; with fValueAreaSize 3, fValueFieldOrder 1
        // and len 9, this gives 1, 4, 7. It assumes len is a multiple of fValueAreaSize.
        for (int i = fValueFieldOrder; i < len; i += fValueAreaSize) {
            filteredBatch.add(i);
        }

        Collections.sort(filteredBatch, new RowIndexFieldComparator(batch, fSortValueColumnName));

        boolean ascending = fSortDirection.equals("ascending");
        len = filteredBatch.size();
        int index;

        for (int i = 0; i < len; ++i) {
            // Subtracting fValueFieldOrder turns the sort row's index back into its block start;
            // for example, 4 becomes 3, and rows 3, 4 and 5 are copied.
            index = filteredBatch.get(ascending ? i : len - 1 - i) - fValueFieldOrder;

            for (int x = 0; x < fValueAreaSize; ++x) {
                fResult.add(batch.get(index + x));
            }
        }
    }

    /**
     * Groups here key on all fRowAreaSize columns, including the values field column, so each
     * group holds one value field's rows under one parent. The first pass sorts only the groups of
     * the chosen value field. It stores their index order under the tuple with the values field
     * removed. The second pass applies that order to every group with the same key, so all value
     * fields list their rows in the same order.
     */
    private void sortByColumn3() throws QueryException {
        HashMap<String, ArrayList<Integer>> map = new HashMap<String, ArrayList<Integer>>();

        IRowArray batch = new IRowArray();

        IRow row;
        String currentTuple = null;
        boolean totalRow;
        String rowTuple;

        for (int i = 0; i < fRows.size(); ++i) {
            row = fRows.getRow(i);
            totalRow = isTotalsRow(row);
            rowTuple = getSortRowTuple(row, fRowAreaSize);

            if (currentTuple != null && (totalRow || !currentTuple.equals(rowTuple))) {

                // Groups whose ds_values is another value field's label are dropped here; they
                // take their order from the matching sorted group in the second pass.
                if (batch.size() > 0 && batch.get(0).getValue("ds_values").equals(fValueFieldLabel)) {
                    String key = tupleWithoutValuesField(currentTuple);
                    map.put(key, sortBatch3(batch));
                }

                batch.clear();
            }

            // In the first pass, totals rows only close a group; they are written in the second
            // pass.
            if (!totalRow) {
                batch.add(row);
                currentTuple = rowTuple;
            }
        }

        if (batch.size() > 0 && batch.get(0).getValue("ds_values").equals(fValueFieldLabel)) {
            String key = tupleWithoutValuesField(currentTuple);
            map.put(key, sortBatch3(batch));
        }

        batch.clear();

        // Resets grouping for the second pass over the same rows.
        currentTuple = null;

        for (int i = 0; i < fRows.size(); ++i) {
            row = fRows.getRow(i);
            totalRow = isTotalsRow(row);
            rowTuple = getSortRowTuple(row, fRowAreaSize);

            if (currentTuple != null && (totalRow || !currentTuple.equals(rowTuple))) {

                if (batch.size() > 0) {
                    String key = tupleWithoutValuesField(currentTuple);
                    ArrayList<Integer> indices = map.get(key);
                    // Relies on the sorted group stored under this key having at least as many
                    // rows as batch.
                    copyToResults3(batch, indices);
                }
                batch.clear();
            }

            if (totalRow) {
                fResult.add(row);
            } else {
                batch.add(row);
                currentTuple = rowTuple;
            }
        }

        if (batch.size() > 0) {
            String key = tupleWithoutValuesField(currentTuple);
            ArrayList<Integer> indices = map.get(key);
            copyToResults3(batch, indices);
        }
    }

    // values field is not the last row field; returns the batch's row indices in sorted order
    private ArrayList<Integer> sortBatch3(IRowArray batch) {
        ArrayList<Integer> indices = new ArrayList<Integer>();

        for (int i = 0; i < batch.size(); ++i) {
            indices.add(i);
        }

        // Returns an index order rather than rows, so the same permutation can be applied to
        // sibling groups.
        Collections.sort(indices, new RowIndexFieldComparator(batch, fSortValueColumnName));

        return indices;
    }

    private void copyToResults3(IRowArray batch, ArrayList<Integer> indices) {
        boolean ascending = fSortDirection.equals("ascending");
        int len = batch.size();

        for (int i = 0; i < len; ++i) {
            // For descending order the index list is read from its end; for example, indices
            // [2,0,1] give rows 1, 0, 2.
            int index = indices.get(ascending ? i : len - 1 - i);
            fResult.add(batch.get(index));
        }
    }

    // get rid of values field
    private String tupleWithoutValuesField(String tuple) {
        // Assumes the tuple has an item at fValuesFieldPosition; with position 1, items A, Sales,
        // x become A, x.
        String[] items = StringUtil.splitCSV(tuple);
        String[] result = new String[items.length - 1];

        for (int i = 0; i < items.length; ++i) {
            if (i < fValuesFieldPosition) {
                result[i] = items[i];
            } else if (i == fValuesFieldPosition) {
                continue;
            } else {
                result[i - 1] = items[i];
            }
        }

        return StringUtil.joinCSV(result);
    }

    /**
     * Linear search by ds_id where the first match wins. Leaves fValueFieldPivotField null when
     * the field is absent so prepare can decide what to do.
     */
    private void getValueFieldInfo() throws QueryException {
        fValueFieldPivotField = null;

        for (int i = 0; i < fPivotFields.size(); ++i) {
            IRow field = fPivotFields.getRow(i);

            if (field.getValue("ds_id").equals(fValueField)) {
                fValueFieldPivotField = field;

                break;
            }
        }

        if (fValueFieldPivotField == null) {
            return;
        }

        // found - is it in the right place?
        String area = fValueFieldPivotField.getValue("area");

        if (!area.equals("value")) {
            throw new QueryException("Pivot Sort Value Field found in the wrong area: " + area);
        }

        // Integer.parseInt throws NumberFormatException if order is not numeric.
        fValueFieldOrder = Integer.parseInt(fValueFieldPivotField.getValue("order")) - 1;
        fValueFieldLabel = fValueFieldPivotField.getValue("label");
    }

    // find the value column to sort on
    private String getSortValueColumnName() throws QueryException {
        // Returns the first non-row column whose location labels equal fLocationLabels, or null if
        // none does.
        for (int i = 0; i < fColumns.size(); ++i) {
            String area = fColumns.get(i).getAttachedMetaData("area");

            // skip row area columns
            if (area.equals("row")) {
                continue;
            }

            // if no location is given, sort on the first non-row column
            if ((fLocationLabels != null) && !(fLocationLabels.equals(getLocationLabels(i)))) {
                continue;
            }

            return fColumns.get(i).getName();
        }

        return null;
    }

    // get tuple based on row.  tupleSize determines whether to use 1-n or 1-n+1
    private String getSortRowTuple(IRow row, int tupleSize) throws QueryException {
        // A size of zero gives every row the same empty tuple, so with one row field only totals
        // rows split groups.
        if (tupleSize <= 0) {
            return "";
        }

        String[] tuple = new String[tupleSize];

        // Treats the first tupleSize columns of fColumns as the row fields.
        for (int i = 0; i < tupleSize; ++i) {
            String colName = fColumns.get(i).getName();
            // Nulls become blank so that joined tuples compare as plain strings.
            tuple[i] = StringUtil.nullToBlank(row.getValue(colName));
        }

        return StringUtil.joinCSV(tuple);
    }

    /**
     * Orders rows by one column's numeric value. Equal strings tie, and blanks, nulls or
     * unreadable values sort before any number. Other values go through new BigDecimal, which
     * throws NumberFormatException on non-numeric text.
     */
    private class RowFieldComparator implements Comparator<IRow>, Serializable {

        private static final long serialVersionUID = 1L;
        private String fColumnName;

        public RowFieldComparator(String columnName) {
            fColumnName = columnName;
        }

        @Override
        public int compare(IRow r1, IRow r2) {
            String o1 = getValue(r1);
            String o2 = getValue(r2);

            if (o1.equals(o2)) {
                return 0;
            } else if (o1.length() == 0) { // empty strings go first
                return -1;
            } else if (o2.length() == 0) {
                return 1;
            } else {
                // BigDecimal.compareTo ignores scale, so "1.0" and "1" compare as equal here.
                return new BigDecimal(o1).compareTo(new BigDecimal(o2));
            }
        }

        private String getValue(IRow row) {
            try {
                return StringUtil.nullToBlank(row.getValue(fColumnName));
            } catch (QueryException e) {
                return "";
            }
        }
    }

    /**
     * Same ordering as RowFieldComparator, applied to indices into fBatch so callers get a
     * permutation rather than reordered rows.
     */
    private class RowIndexFieldComparator implements Comparator<Integer>, Serializable {

        private static final long serialVersionUID = 1L;
        private IRowArray fBatch;

        private String fColumnName;

        public RowIndexFieldComparator(IRowArray batch, String columnName) {
            fBatch = batch;
            fColumnName = columnName;
        }

        @Override
        public int compare(Integer index1, Integer index2) {
            IRow r1 = fBatch.get(index1);
            IRow r2 = fBatch.get(index2);

            String o1 = getValue(r1);
            String o2 = getValue(r2);

            if (o1.equals(o2)) {
                return 0;
            } else if (o1.length() == 0) {
                return -1;
            } else if (o2.length() == 0) {
                return 1;
            } else {
                return new BigDecimal(o1).compareTo(new BigDecimal(o2));
            }
        }

        private String getValue(IRow row) {
            try {
                return StringUtil.nullToBlank(row.getValue(fColumnName));
            } catch (QueryException e) {
                return "";
            }
        }
    }

    // true when the view sorts the entire column top to bottom
    public static boolean isSortEntireColumn(View view) throws QueryException {
        // True only when a sort exists, entire_column is true, and the axis is "top to bottom".
        IRow pivotSort = view.getPivotSort();

        return (pivotSort != null &&
            StringUtil.checkTrue(pivotSort.getValue("entire_column")) &&
            pivotSort.getValue("sort_axis").equals("top to bottom"));
    }

    // label of the row field that a column sort groups by, or blank if there is none
    public static String getColumnSortInFieldLabel(View view, PivotQuery pivotQuery) throws NumberFormatException, DataServerException, JSONException {
        // Follows topToBottom's choice of layout and returns the label of the innermost column in
        // the group tuple. For example, with rowAreaSize 3 and the values field at position 2 in
        // the third layout, labelPos 2 is skipped and column 1's label is returned.
        TableDescriptor table = pivotQuery.getTableDescriptor();
        int rowAreaSize = pivotQuery.getRowAreaSize();
        int valueAreaSize = pivotQuery.getValueAreaSize();
        boolean valuesFieldInRowArea = view.getPivot().isValuesFieldInRowArea();
        // The values field's order is one-based; a non-numeric value throws NumberFormatException
        // to the caller.
        int valuesFieldPosition = Integer.parseInt(view.getPivot().getValuesField().getValue("order")) - 1;
        FieldDescriptorArray columns = table.getFieldList();

        if (valuesFieldInRowArea && valueAreaSize != 1) {
            if (valuesFieldPosition == rowAreaSize) {
                if (rowAreaSize < 2) {
                    return "";
                }

                return columns.get(rowAreaSize - 2).getLabel();
            } else {
                if (rowAreaSize < 1) {
                    return "";
                }

                int labelPos = rowAreaSize - 1;

                if (labelPos == valuesFieldPosition) {
                    --labelPos;
                }

                if (labelPos < 0) {
                    return "";
                }

                return columns.get(labelPos).getLabel();
            }
        } else {
            if (rowAreaSize < 2) {
                return "";
            }

            return columns.get(rowAreaSize - 2).getLabel();
        }
    }

}
