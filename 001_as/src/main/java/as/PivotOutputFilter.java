/*
 * Applies the view's output filter to the rows produced by a pivot query and removes every row
 * that fails it. The filter comes from the view, with the page-level field's clause taken out when
 * the pivot query has a page level. A null filter leaves the rows untouched. Otherwise, a clone of
 * the condition is rewritten so that each predicate names a table column and its datatype instead
 * of the pivot location labels the filter was written with. The rewritten clone is then evaluated
 * row by row with the view's time zone.
 */
package as;

import ds.Condition;
import ds.ConditionEvaluator;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.LogicalCondition;
import ds.PredicateCondition;
import ds.QueryException;
import ds.RowSet;
import ds.StringArray;
import ds.StringUtil;
import ds.TableDescriptor;

import org.json.JSONException;

public class PivotOutputFilter extends PivotPostProcess implements IAppConstants, IConstants
{
   public PivotOutputFilter(PivotQueryTransform aTransform, RowSet aRows, TableDescriptor aTable, RowSet aPivotFields,
         View aView, PivotQuery aPivotQuery) throws QueryException
   {
      super(aTransform, aRows, aTable, aPivotFields, aView, aPivotQuery);
   }
   
   /**
    * Returns fRows itself in both branches: with no filter nothing is removed, otherwise the
    * evaluator filters that same set in place.
    */
   public RowSet process() throws DataServerException, JSONException
   {
      Condition filter = getOutputFilter();
      if ( filter == null )
         return fRows; 
      filter = filter.clone();      
      preprocessCondition(filter);
      ConditionEvaluator evaluater = new ConditionEvaluator(filter, fView.getTimeZoneObject());
      evaluater.filterInPlace(fRows);
      return fRows;
   }
   
   /**
    * May return null when the view has no output filter; callers treat that as "keep every row".
    */
   private Condition getOutputFilter() throws DataServerException, JSONException
   {
      Condition filter = fView.getOutputFilter();
      if ( fPivotQuery.hasPageLevel() )
      {
         String label = fPivotQuery.getPageLevelFieldDescriptor().getLabel();
         filter = new OutputFilterUtil().removePageLevelFromOutputFilter(filter, label);
      }
      return filter;
   }
   
   /**
    * Variant that removes failing rows from the caller's set; walking indices from the end means a
    * removal never shifts a row that is still to be checked.
    */
   public RowSet process(RowSet rows) throws DataServerException, JSONException 
   {
      Condition filter = getOutputFilter();
      if ( filter == null )
        return rows; 
      filter = filter.clone();      
      preprocessCondition(filter);
      ConditionEvaluator evaluater = new ConditionEvaluator(filter, fView.getTimeZoneObject());
      for ( int i = rows.size() - 1 ; i >= 0 ; i-- )
         //if not evaluate, remove the row
         if ( !evaluater.evaluate(fRows.getRow(i)) )
            rows.remove(i);
      return rows;
   }
   
   /**
    * Maps the field names in the condition (and any nested operands) from
    * location labels to column names.
    */
   private void preprocessCondition(Condition condition) throws QueryException
   {
      if ( condition instanceof PredicateCondition )
         preprocessPredicate((PredicateCondition)condition);
      else if ( condition instanceof LogicalCondition )
      {
         LogicalCondition logicalCondition = (LogicalCondition)condition;
         for ( Condition c : logicalCondition.getOperands() )
            preprocessCondition(c);
      }
   }

   private void preprocessPredicate(PredicateCondition condition) throws QueryException
   {
      String locationLabels = condition.getFieldName();
      // When the label resolves to no column, the predicate is left as written and its second
      // field is not examined either.
      String fieldName = getColumnNameByLabel(locationLabels);
      if (fieldName == null)
         return;
      condition.setFieldName(fieldName);
      condition.setFieldDatatype(fTable.getField(fieldName).getType());
      // A second field name is only present for predicates that compare two fields; it is
      // rewritten only if it also resolves.
      locationLabels = condition.getOtherFieldName();
      if (locationLabels != null)
      {
         fieldName = getColumnNameByLabel(locationLabels);
         if (fieldName != null)
         {
            condition.setOtherFieldName(fieldName);
            condition.setOtherFieldDatatype(fTable.getField(fieldName).getType());
         }
      }
   }

   /**
    * Full location labels of non-row-area columns are tried first; only if none match is the
    * string compared to the plain labels of row-area columns.
    */
   private String getColumnNameByLabel(String locationLabels) throws QueryException
   {
      String fieldName = getColumnNameByLocationLabels(locationLabels);
      if (fieldName == null)
         fieldName = getRowAreaColumnNameByLabel(locationLabels);
      return fieldName;
   }

   /**
    * Matches the filter's labels against getLocationLabels of each non-row-area column; for
    * example a filter label East becomes "East" before comparing, so it has the same shape as a
    * joined one-label tuple.
    */
   private String getColumnNameByLocationLabels(String locationLabels) throws QueryException
   {
      // wrap a single unquoted label in double quotes
      if (StringUtil.splitCSV(locationLabels).length == 1 && !locationLabels.startsWith("\""))
         locationLabels = "\"" + locationLabels + "\"";
      int l = fColumns.size();
      for (int i = 0; i < l; i++)
      {
         String t = fColumns.get(i).getAttachedMetaData("area");
         if (t.equals("row"))
            continue;
         String locationLabelsI = getLocationLabels(i);
         // add Values / a placeholder value
         if ((csvLength(locationLabels) + 1) == csvLength(locationLabelsI) && !fValuesFieldInRowArea)
            locationLabels = addValueFieldToLocationLabels(locationLabels);
         // Once the value label has been inserted, the longer string stays in use for the
         // remaining columns of the loop.
         if (locationLabels.equals(locationLabelsI))
            return fColumns.get(i).getName();
      }
      return null;
   }

   /**
    * A plain string comparison of the whole label, with no CSV splitting or quoting.
    */
   private String getRowAreaColumnNameByLabel(String locationLabels)
   {
      int l = fColumns.size();
      for (int i = 0; i < l; i++)
      {
         FieldDescriptor column = fColumns.get(i);
         String area = column.getAttachedMetaData("area");
         if (area.equals("row") && column.getLabel().equals(locationLabels))
            return column.getName();
      }
      return null;
   }

   private int csvLength(String locationLabels)
   {
      return StringUtil.splitCSV(locationLabels).length;
   }

   /*
    * Given a location labels list where you don't have the "Values" portion,
    * add the "Values" portion at the values field position.
    */
   private String addValueFieldToLocationLabels(String locationLabels) throws QueryException
   {
      // Get the label of the non-hidden Values field
      String valueLabel = getNonHiddenValueFieldLabel();
      
      // fValuesFieldPosition is zero-based; with position 1 and value label Sales, the labels
      // East,Q1 become East,Sales,Q1, while a position beyond the list size leaves the labels
      // unchanged.
      StringArray sa = new StringArray(StringUtil.splitCSV(locationLabels));

      if (fValuesFieldPosition <= sa.size())
         sa.add(fValuesFieldPosition, valueLabel);
      
      return StringUtil.joinCSV(sa);
   }

   /**
    * Returns an empty string when the pivot has no non-hidden value area field, and that empty
    * label is what gets inserted.
    */
   private String getNonHiddenValueFieldLabel() throws QueryException
   {
      String result = "";
      IRow field = fView.getPivot().getFirstNonHiddenValueAreaField();
      if (field != null)
         result = field.getValue("label");
      return result;
   }
}
