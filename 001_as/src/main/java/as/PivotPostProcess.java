/*
 * Holds the state and helpers shared by steps that post-process a pivot query's result rows. The
 * constructor copies the transform, rows, table columns and pivot field rows, and computes the
 * area sizes, the Values field position and the number of extra column heading rows. Subclasses
 * use these values to do the following: recognise total and subtotal rows and columns from
 * attached metadata, find the index of a subtotal field within its area, and build CSV tuples of
 * row and column labels. Those tuples serve as keys into the average counts and as the location
 * labels that identify a column. Column indices y refer to positions in fColumns.
 */
package as;

import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringHashMap;
import ds.StringUtil;
import ds.TableDescriptor;

/**
 * Base class for post-processing the rows of a pivot query.
 */
public abstract class PivotPostProcess implements IAppConstants, IConstants
{
   protected final static String VALUE_FIELD_ID = "value_field_id";

   protected RowSet fRows;
   protected PivotQueryTransform fTransform;
   protected TableDescriptor fTable;
   /**
    * The table's field list. Every index y or i passed to the helpers below is a position in this
    * list.
    */
   protected FieldDescriptorArray fColumns;
   protected RowSet fPivotFields;

   protected View fView;
   protected boolean fValuesFieldInRowArea;
   protected int fValuesFieldPosition;
   protected PivotQuery fPivotQuery;

   /* Area sizes. */
   protected int fValueAreaSize;
   protected int fRowAreaSize;
   protected int fColumnAreaSize;
   protected int fAdditionalColumnHeadingRows;
   
   public PivotPostProcess(PivotQueryTransform aTransform, RowSet aRows, TableDescriptor aTable, RowSet aPivotFields, View aView, PivotQuery aPivotQuery) 
      throws QueryException
   {
      fTransform = aTransform;
      fRows = aRows;
      fTable = aTable;
      fColumns = fTable.getFieldList();
      fPivotFields = aPivotFields;
      fView = aView;
      Pivot pivot = aView.getPivot();
      fValuesFieldInRowArea = pivot.isValuesFieldInRowArea();
      fPivotQuery = aPivotQuery;
      fValueAreaSize = fTransform.getValueAreaSize();
      fRowAreaSize = fTransform.getRowAreaSize();
      fColumnAreaSize = fTransform.getColumnAreaSize();
      // The pivot stores the Values field order as a one-based string, so an order of "3" gives
      // position 2; a non-numeric order makes parseInt throw NumberFormatException.
      fValuesFieldPosition = Integer.parseInt(pivot.getValuesField().
                             getValue("order")) - 1;
      fAdditionalColumnHeadingRows = fPivotQuery.numberOfAdditionalColumnHeadingRows(fTransform);

   }

   /**
    * True when either the grand_total_row or the subtotal_row metadata is set; the cast requires
    * the row to be a Row instance.
    */
   protected boolean isTotalsRow(IRow row)
   {
      Row r = (Row)row;
      String metaDataValue = r.getAttachedMetaData("grand_total_row");
      if ( StringUtil.checkTrue(metaDataValue) )
         return true;
      metaDataValue = r.getAttachedMetaData("subtotal_row");
      if ( StringUtil.checkTrue(metaDataValue) )
         return true;
      return false;
   }
   
   protected boolean isSubtotalsRow(IRow row)
   {
      return StringUtil.checkTrue(((Row)row).getAttachedMetaData("subtotal_row"));
   }

   /**
    * True for a grand total column or for any subtotal column.
    */
   protected boolean isTotalsColumn(FieldDescriptor field)
   {
      String metaDataValue = field.getAttachedMetaData("grand_total_column");
      if ( StringUtil.checkTrue(metaDataValue) )
         return true;
      if ( isSubtotalsColumn(field) )
         return true;
      return false;
   }
   
   protected boolean isSubtotalsColumn(FieldDescriptor field)
   {
      return StringUtil.checkTrue(field.getAttachedMetaData("subtotal_column"));
   }

   /**
    * Counts only row-area pivot fields. For fields A(row), B(column) and C(row), a row subtotalled
    * on C gives 1. It returns -1 when the metadata is absent or no row-area field has that id.
    */
   protected int subtotalFieldIndex(IRow row) throws QueryException
   {
      String subtotalFieldId = ((Row)row).getAttachedMetaData("subtotal_field_id");
      if ( subtotalFieldId == null )
         return -1;
      int index = 0;
      for ( int i = 0 ; i < fPivotFields.size() ; i++ )
      {
         IRow r = fPivotFields.getRow(i);
         if ( r.getValue("area").equals("row") )
         {
            if ( r.getUniqueId().equals(subtotalFieldId) )
               return index;
            index++;
         }
      }
      return -1;
   }
   
   /**
    * Same counting as subtotalFieldIndex, but over column-area pivot fields and using the column's
    * metadata.
    */
   protected int subtotalColumnIndex(FieldDescriptor column) throws QueryException
   {
      String subtotalFieldId = column.getAttachedMetaData("subtotal_field_id");
      if ( subtotalFieldId == null )
         return -1;
      int index = 0;
      for ( int i = 0 ; i < fPivotFields.size() ; i++ )
      {
         IRow r = fPivotFields.getRow(i);
         if ( r.getValue("area").equals("column") )
         {
            if ( r.getUniqueId().equals(subtotalFieldId) )
               return index;
            index++;
         }
      }
      return -1;
   }
   
   /**
    * A null previous tuple means there is nothing to compare yet, so it reports no change. Only
    * the first lastTuple.length entries are compared, so tuple must be at least that long.
    */
   protected boolean tupleChanged(String [] lastTuple, String [] tuple)
   {
      if ( lastTuple == null )
         return false;
      for ( int i = 0 ; i < lastTuple.length ; i++ )
         if ( !lastTuple[i].equals(tuple[i]) )
            return true;
      return false;
   }
   
   /**
    * Builds the key as row tuple, column tuple and field id joined by commas, leaving out an empty
    * tuple. Row tuple R, column tuple C and field f give "R,C,f", and with no row area the key is
    * "C,f". It returns null when the key has no count.
    */
   protected String getCountForAverageField(IRow row, int y, String fieldId)
      throws QueryException
   {
      StringHashMap averageCounts = fPivotQuery.getAverageCounts();
      String rowTuple = getRowTuple(row);
      String colTuple = getColumnTuple(y);
      String key = "";
      if (!StringUtil.empty(rowTuple))
         key += rowTuple + ",";
      if (!StringUtil.empty(colTuple))
         key += colTuple + ",";
      key += fieldId;
      String count = averageCounts.get(key);
      return count;
   }

   /**
    * Reads the first colCount columns, skipping any named ds_values. For example, with two row
    * fields and Values in the row area with three value fields, it scans 3 columns Region,
    * ds_values, Product and yields Region,Product. The array holds only fRowAreaSize entries.
    */
   private String getRowTuple(IRow row) throws QueryException
   {
      if (fRowAreaSize == 0)
         return "";
      String[] tuple = new String[fRowAreaSize];
      int colCount = fRowAreaSize;

      /* Treat Values as a row area field when values is in row area and there is more than one value area field. */
      if (fValuesFieldInRowArea && fValueAreaSize > 1)
         colCount++;

      int index = 0;
      
      for (int i = 0; i < colCount; i++)
      {
         String colName = fColumns.get(i).getName();
         if (colName.equals("ds_values"))
            continue;
         tuple[index++] = StringUtil.nullToBlank(row.getFormattedValue(colName));
      }
      return StringUtil.joinCSV(tuple);
   }

   /**
    * Collects the extra column heading labels for column y. When there is more than one value
    * field and they sit in the column area, it skips the heading row at the Values position. The
    * column's own label is appended only while the tuple still has room.
    */
   private String getColumnTuple(int y) throws QueryException
   {
      if (fColumnAreaSize == 0)
         return "";
      String[] tuple = new String[fColumnAreaSize];
      
      boolean skipValues = false;
      /* Skip the Values heading row when Values is in the column area and there is more than one value field. */
      if (!fValuesFieldInRowArea && fValueAreaSize > 1)
         skipValues = true;

      int index = 0;

      for (int i = 0; i < fAdditionalColumnHeadingRows; i++)
      {
         if (skipValues && i == fValuesFieldPosition)
            continue;
         tuple[index++] = fPivotQuery.additionalColumnHeadingLabel(fTransform, i, y);
      }

      if (index < fColumnAreaSize)
         tuple[index++] = fColumns.get(y).getLabel();
      
      return StringUtil.joinCSV(tuple);
   }

   /**
    * Unlike getColumnTuple, it keeps every heading row, including the Values one, and always ends
    * with the column label. The result has fAdditionalColumnHeadingRows + 1 entries.
    */
   protected String getLocationLabels(int y) throws QueryException
   {
      String[] tuple = new String[fAdditionalColumnHeadingRows + 1];
      
      for (int colHeadRow = 0; colHeadRow < fAdditionalColumnHeadingRows; colHeadRow++)
         tuple[colHeadRow] = fPivotQuery.additionalColumnHeadingLabel(fTransform, colHeadRow, y);

      tuple[fAdditionalColumnHeadingRows] = fColumns.get(y).getLabel();
      
      return StringUtil.joinCSV(tuple);
   }   

   /**
    * Prefers the value_field_id metadata when it is non-empty, and otherwise falls back to the
    * column's own id.
    */
   protected String getColumnValueFieldId(int y)
   {
      FieldDescriptor field = fColumns.get(y);
      String valueFieldId = field.getAttachedMetaData(VALUE_FIELD_ID);
      if (!StringUtil.empty(valueFieldId))
         return valueFieldId;
      
      return field.getId();
   }
   
   /**
    * Reads the calculated_column metadata of the column at that index in fColumns.
    */
   protected boolean isCalculatedColumn(int index)
   {
      return StringUtil.checkTrue(fColumns.get(index).getAttachedMetaData("calculated_column"));
   }
   
}
