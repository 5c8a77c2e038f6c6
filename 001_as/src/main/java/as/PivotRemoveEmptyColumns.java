package as;

import ds.EmptyFormatter;
import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.RowSet;
import ds.TableDescriptor;

/**
 * Remove columns from the table descriptor which consist of null.<br><br>
 */
public class PivotRemoveEmptyColumns extends PivotPostProcess implements IAppConstants, IConstants {
    
    public PivotRemoveEmptyColumns(PivotQueryTransform transform, RowSet rowset, TableDescriptor table, 
        RowSet pivotFields, View view, PivotQuery pivotQuery) throws QueryException {
        
        super(transform, rowset, table, pivotFields, view, pivotQuery);        
    }

    /**
     * Modify the table descriptor to remove empty column area columns.
     */
    public void process() throws QueryException {
        //Only work when there is exactly one column area field and exactly one value field.
        if (fColumnAreaSize != 1 || fValueAreaSize != 1) {
            return;
        }

        FieldDescriptorArray fields = fTable.getFieldList();        
        //Loop through the columns from right to left because we're going to be removing
        //columns from the table descriptor
        for (int i = fields.size() - 1; i >= 0; i--) {
            FieldDescriptor field = fields.get(i);
            // Only heading columns are candidates; row area columns are never removed.
            String area = fColumns.get(i).getAttachedMetaData("area");
            if (area == null || !area.equals("column")) {
                continue;
            }
            //Check the label first since it is cheaper than scanning every row.
            if (EmptyFormatter.isNull(field.getLabel()) && emptyColumn(field.getName())) {
                // The field is removed from the descriptor's own list; row data is left in place.
                fields.remove(i);
            }
        }
    }   
    
    /**
     * @return whether every row has a null value for the named field.
     */
    private boolean emptyColumn(String name) throws QueryException {
        //does the row set contain a non-null value for this field in any row?
        for (IRow row : fRows) {
            // One non-null value anywhere keeps the column.
            if (row.getValue(name) != null) {
                return false;
            }
        }
        return true;
    }
}
