/*
 * Builds an ordered list of pivot column descriptions from a table's field list, adding one column
 * per field and filling it from the field's properties and its attached metadata strings. Each
 * column is then enriched from two other sources. Drill-down and drill-up names are looked up on
 * the underlying table, except for fields whose data source is a view. A matching row is fetched
 * from the Pivot and supplies sort, subtotal and variable settings. All generation happens in the
 * constructor, so the list is complete once construction returns.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.IConstants;
import ds.IRow;
import ds.QueryDefinition;
import ds.QueryException;
import ds.Row;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.ArrayList;

import org.json.JSONException;

public class PivotQueryColumnArray extends ArrayList<PivotColumn> implements IAppConstants, IConstants {
   
   // DATA ------------------------------------------------------------------------------------------------------------
   
   private static final long serialVersionUID = 1L; 
   
   /**
    * Table whose field list decides which columns exist and in what order; only read during
    * construction.
    */
   private TableDescriptor fTable;
   /**
    * Pivot asked once per column for its settings row.
    */
   private Pivot fPivot;
   
   // CONSTRUCTORS ----------------------------------------------------------------------------------------------------
   
   public PivotQueryColumnArray(TableDescriptor table, Pivot pivot) throws DataServerException, JSONException {
      super();
      fTable = table;
      fPivot = pivot;
      // Must run after both fields are assigned, because generateColumn reaches fPivot through
      // getPivotRow.
      generateColumnArray();
   }


   // IMPLEMENTATION --------------------------------------------------------------------------------------------------
  
   private void generateColumnArray() throws DataServerException, JSONException  {
      // Columns are generated in the same order as the fields are listed in the table
      FieldDescriptorArray fields = fTable.getFieldList();
      for (FieldDescriptor field : fields) {
         generateColumn(field);
      }     
   }
   
   private void generateColumn(FieldDescriptor field) throws DataServerException {
      PivotColumn column = new PivotColumn();
      column.setFieldId(field.getId());
      column.setColumnLabel(field.getLabel());
      column.setUnformattedColumnName(field.getAttachedMetaData("unformatted_column_name"));
      column.setName(field.getAttachedMetaData("fullName"));
      column.setIntervalFunction(field.getAttachedMetaData("interval_function"));
      column.setArea(field.getAttachedMetaData("area"));
      column.setField(field.getName());
      column.setType(field.getType());
      column.setSize(field.getSize());
      column.setScale(field.getScale());
      column.setChoiceList(field.getChoiceList().makeACopy());
      column.setChoiceSortBy(field.getChoiceSortBy());
      // checkTrue turns each metadata flag string into a boolean.
      column.setCalculatedValue(StringUtil.checkTrue(field.getAttachedMetaData("calculated")));
      column.setBinned(StringUtil.checkTrue(field.getAttachedMetaData("binning")));
      column.setReferenceLineType(field.getAttachedMetaData("reference_line_type"));
      column.setReferenceLineThreshold(field.getAttachedMetaData("reference_line_threshold"));
      column.setEmptyToZero(StringUtil.checkTrue(field.getAttachedMetaData("empty_to_zero")));
      column.setFillMissingCategories(StringUtil.checkTrue(field.getAttachedMetaData("fill_missing_categories")));      
      column.setFormat(field.getAttachedMetaData("format"));
  
      // Drill metadata is looked up only for fields that do not come from a view data source.
      if (!compositeView(field)) {
         columnDrillDownMetaData(column, field);
      }

      // Gets pivot meta data about the field
      IRow row = getPivotRow(column);
      // A null row means the pivot has no entry for this column, so sort direction, subtotal,
      // inner-most and the other pivot settings keep whatever PivotColumn starts with.
      if (row != null) {
         column.setSortDirection(sortDirection(row));
         column.setSubtotal(StringUtil.checkTrue(row.getValue("subtotal")));
         column.setInnerMost(pivotFieldInnerMost(row));
         column.setPivotFieldId(row.getUniqueId());
         column.setVariable(row.getValue("variable"));
         column.setDrillList(row.getValue("drill_list"));
         column.setDataSourceFunction(row.getValue("data_source_function"));
      }
      // These settings come from the field's metadata and are applied whether or not a pivot row
      // was found.
      column.setPivotFieldLabel(field.getAttachedMetaData("label"));
      column.setTableFieldId(field.getAttachedMetaData("table_field_id"));
      column.setTableFieldType(field.getAttachedMetaData("tableFieldType"));
      column.setAggregate(field.getAttachedMetaData("aggregate"));
      column.setAggregateOptions(field.getAttachedMetaData("aggregate_options"));
      String percent = field.getAttachedMetaData("percent");
      // Only the exact value "yes" sets percent; a null value becomes blank and leaves percent
      // unset.
      if (StringUtil.nullToBlank(percent).equals("yes")) { 
         column.setPercent(true);
      }
      // Duration needs the percent key to be absent, not merely not "yes". For example, a duration
      // field with aggregate sum outside the row area and no percent key is flagged, but the same
      // field with percent "no" is not.
      if (percent == null && field.getType().equals("duration") && !column.isAreaRow() && !QueryDefinition.isCount(column.getAggregate())) {
         column.setDuration(true);
      }
      column.setGrandTotalColumn(StringUtil.checkTrue(field.getAttachedMetaData("grand_total_column")));
      column.setSubtotalColumn(StringUtil.checkTrue(field.getAttachedMetaData("subtotal_column")));
      String subtotalFieldIndex = field.getAttachedMetaData("subtotal_field_index");
      if (subtotalFieldIndex != null) {
         // A non-numeric index makes parseInt throw NumberFormatException, which aborts building
         // the whole list.
         column.setSubtotalFieldIndex(Integer.parseInt(subtotalFieldIndex));
      }
      column.setSubtotalFieldId(field.getAttachedMetaData("subtotal_field_id"));
      column.setCalculatedColumn(StringUtil.checkTrue(field.getAttachedMetaData("calculated_column")));
      
      add(column);
   }
   
   private boolean compositeView(FieldDescriptor field) throws DataServerException { 
      // Determines whether the field belongs to a view; drill metadata is not set up for views
      if (field == null || field.getTable() == null) return false;
      DataSourceDescriptor dsd = field.getTable().getDataSourceDescriptor();
      return (dsd != null && dsd.getType().equals("view"));
   }
   
   private void columnDrillDownMetaData(PivotColumn column, FieldDescriptor field) throws DataServerException { 
      String fieldName = column.getName();
      if (fieldName == null) return;
      // Guards run in order, and any of them leaves the column without drill names.
      if (column.isCalculatedValue()) return; // Calculated columns get no drill down
      if (StringUtil.nullToBlank(column.getArea()).equals("value")) return; // Value area columns get no drill down

      if (field.getTable() == null) return; // Fields without a table get no drill down
      String dataSourceId = field.getTable().getDataSource();
      String tableName = field.getTable().getName();
      if (StringUtil.empty(tableName)) return;
      // The table is looked up again through DataServer by data source id and name, rather than
      // using the field's own table object.
      TableDescriptor table = DataServer.getTableDescriptor(dataSourceId, tableName);
      
      columnDrillDownMetaData0(column, fieldName, table, true);
   }
   
   /**
    * Resolves the dot-walked name on the table. If neither drill direction is defined, it retries
    * once with the parent path; backTrack false stops further retries. For example, "a.b.c" with
    * no drill settings is retried as "a.b", and if that also has none, the method returns.
    */
   private void columnDrillDownMetaData0(PivotColumn column, String fieldName, TableDescriptor table, boolean backTrack) throws DataServerException, QueryException{

      FieldDescriptor tableField = table.getFieldDotWalk(fieldName);
      if (tableField.getDrillDown() == null && tableField.getDrillUp() == null) {
         // Retries once with the parent field of a dot-walked name
         if (backTrack && fieldName.contains(".")) {
            fieldName = fieldName.substring(0, fieldName.lastIndexOf('.'));
            columnDrillDownMetaData0(column, fieldName, table, false);
         }
         return;
      }

      int dot = fieldName.lastIndexOf('.');
      // The prefix keeps the dot-walk path, so a drill target of "x" on "a.b" becomes "a.x". A
      // name with no dot, or whose only dot is at index 0, gets an empty prefix.
      String prefix = dot > 0? fieldName.substring(0, dot + 1): "";
      
      if (tableField.getDrillDown() != null) { 
         String suffix = getDrillDownSuffix(tableField, tableField.getDrillDownField());
         column.setDrillDownFieldName(prefix + tableField.getDrillDown() + suffix);
         column.setDrillDownFieldLabel(tableField.getDrillDownFieldLabel());
      }
      if (tableField.getDrillUp() != null) {
         String suffix = getDrillDownSuffix(tableField, tableField.getDrillUpField());
         column.setDrillUpFieldName(prefix + tableField.getDrillUp() + suffix);
         column.setDrillUpFieldLabel(tableField.getDrillUpFieldLabel());
      }
   }
   
   /**
    * Returns "." plus the name of the target table's use-as-label field when the drill field is a
    * reference and such a field exists; otherwise it returns an empty string.
    */
   private String getDrillDownSuffix(FieldDescriptor tableField, FieldDescriptor drillDownField) throws DataServerException {
      String suffix = "";
      if (drillDownField.getType().equals("reference")) {
         FieldDescriptor useAsLabel = drillDownField.getTargetTableUseAsLabel();
         if (useAsLabel != null) suffix = "." + useAsLabel.getName();
      }
      return suffix;
   }
   
   private IRow getPivotRow(PivotColumn column) throws QueryException { // Gets the row about the field
      // The column label is passed only for row-area columns; other columns pass null.
      return fPivot.getPivotRow(column.getName(), column.getIntervalFunction(), column.isAreaRow()? column.getColumnLabel(): null);
   }
      
   private String sortDirection(IRow row) throws QueryException{
      String sortDirection = row.getValue("sort_direction");
      // A null or empty sort direction falls back to "ascending".
      if (!StringUtil.empty(sortDirection)) return sortDirection;
      return "ascending";
   }
   
   private boolean pivotFieldInnerMost(IRow row) throws QueryException{
      // The cast assumes the pivot returns Row instances; any other IRow implementation would
      // throw ClassCastException here.
      String innerMost = ((Row) row).getAttachedMetaData("inner_most");
      return StringUtil.checkTrue(innerMost);
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      for (PivotColumn column : this) {
         // The separator goes before every column except the first, so an empty list yields "".
         if (sb.length() > 0) sb.append(", ");
         sb.append(column.toString());
      }
      return sb.toString();
   } 
}
