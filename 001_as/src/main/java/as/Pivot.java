/*
 * Reads and edits one view's pivot configuration: its field rows in "as_pivot_field" and its
 * calculated columns in "as_pivot_calculated_column". getAggregateRows(viewType) loads the active
 * field rows for one view type and caches them. On each load it first adds a "values" pseudo-field
 * row if none exists, then records where that row sits, attaches each field's data type as
 * metadata, and marks the innermost row and column field. Most lookups scan that cached set by
 * "area" and "type". The create methods insert straight through Query and do not touch the caches,
 * so clearRowsCache or clearCalculatedColumns is needed before new rows show up in later reads.
 */
package as;

import ds.AggregateFunction;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

/**
 Represents the pivot users can pick for their views
*/

public class Pivot
  implements IConstants, IAppConstants
  {
  /**
   * Supplies the view row, the current view type, field descriptors and the chart row.
   */
  private View fView;
  /**
   * Holds rows for a single view type at a time, named by fPivotRowsViewType; asking for another
   * view type replaces the cache.
   */
  protected RowSet fPivotRows;
  protected String fPivotRowsViewType;
  /**
   * Set by processRows when the "values" row sits in the "row" area.
   */
  private boolean fValuesFieldInRowArea;
  /**
   * The "values" pseudo-field row found by the last processRows run; null until rows have been
   * loaded.
   */
  private IRow fValuesField;
  /**
   * Cached for whatever view type was current on first use; only clearCalculatedColumns resets it.
   */
  private RowSet fCalculatedColumns;

public Pivot( View view)
  {
  fView = view;
  }

public RowSet getPivotRows()
  throws ds.QueryException
  {
  // Always uses the "pivot" view type, so calling this after getChartRows reloads the cache.
  return getAggregateRows( "pivot");
  }

public RowSet getChartRows()
  throws ds.QueryException
  {
  return getAggregateRows( "chart");
  }

public RowSet getAggregateRows()
  throws ds.QueryException
  {
  return getAggregateRows( fView.getViewType());
  }

public RowSet getAggregateRows( String viewType)
  throws ds.QueryException
  {
  // A cache hit needs the same non-null view type; with a null viewType every call reloads and
  // inserts nothing new only if a "values" row already exists.
  if ( fPivotRows != null && fPivotRowsViewType != null && fPivotRowsViewType.equals( viewType))
    {
    return fPivotRows;
    }
  IRow viewRow = fView.getViewRow();
  fPivotRows = getAggregateRows( viewRow.getUniqueId(), viewType);
  fPivotRowsViewType = viewType;
  // The order matters: the "values" row must be inserted before processRows so fValuesField is
  // set, and markInnerMost relies on the area/order sort from the query.
  checkForSpecialRows( viewRow, viewType);
  processRows( true);
  markInnerMost();
  return fPivotRows;
  }

public RowSet getAggregateRows(
  String viewId,
  String viewType)
  throws ds.QueryException
  {
  // With a null viewType the view type condition is dropped, so rows for every view type of the
  // view are returned.
  Query query = new Query( "as_pivot_field");
  query.addCondition( "view", viewId);
  if ( viewType != null)
    {
    query.addCondition( "view_type", viewType);
    }
  // Sorting by area and then order groups each area's fields in display order, which markInnerMost
  // depends on.
  query.addOrderBy( "area");
  query.addOrderBy( "order");
  // Only rows whose "active" column holds "active" are loaded.
  query.addCondition( "active", "active");
  query.query();
  return query.getRowSet();
  }

public IRow getPivotRow(
  String fullName,
  String function,
  String label)
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows();
  for ( int i = 0; i < rows.size(); i++)
    {
    IRow row = rows.getRow( i);
    if ( row.getValue( "name").equals( fullName))
      {
      String area = row.getValue( "area");
      // A null function or label matches anything; the function is compared against a
      // blank-normalised interval_function, so "" matches rows that have none. The "values"
      // pseudo-field is never returned.
      if (
          ( area.equals( "row") || area.equals( "column"))
          && ( function == null || StringUtil.nullToBlank( row.getValue( "interval_function")).equals( function))
          && ( label == null || row.getValue( "label").equals( label))
          && ! row.getValue( "type").equals( "values"))
        {
        return row;
        }
      }
    }
  return null;
  }

public RowSet getAggregateRowsForArea( String area)
  throws ds.QueryException
  {
  return getAggregateRowsForArea( area, fView.getViewType());
  }

public RowSet getAggregateRowsForArea(
  String area,
  String viewType)
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows( viewType);
  // The answer shares the table descriptor and holds the same row objects, so attached metadata
  // such as "inner_most" is still visible.
  RowSet answer = new RowSet( rows.getTableDescriptor());
  for ( IRow row : rows)
    {
    if ( row.getValue( "area").equals( area))
      {
      answer.add( row);
      }
    }
  return answer;
  }

public RowSet getCalculatedValues()
  throws ds.QueryException
  {
  RowSet rows = getAggregateRowsForArea( "value");
  RowSet answer = new RowSet( rows.getTableDescriptor());
  for ( IRow row : rows)
    {
    // Keeps only value-area rows whose type is "calculated", skipping plain table fields.
    if ( row.getValue( "type").equals( "calculated"))
      {
      answer.add( row);
      }
    }
  return answer;
  }

public RowSet getOwnCalculatedColumns()
  throws ds.QueryException
  {
  // Returns the same cached set as getCalculatedColumns.
  return getCalculatedColumns();
  }

public RowSet getCalculatedColumns()
  throws ds.QueryException
  {
  // The cache is not keyed by view type, so a later change of view type still returns the first
  // loaded set.
  if ( fCalculatedColumns != null)
    {
    return fCalculatedColumns;
    }
  IRow viewRow = fView.getViewRow();
  fCalculatedColumns = getCalculatedColumns( viewRow.getUniqueId(), fView.getViewType());
  return fCalculatedColumns;
  }

public boolean anyCalculatedColumns()
  throws ds.QueryException
  {
  return getCalculatedColumns().size() > 0;
  }

public boolean anyBinnedFields()
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows();
  for ( IRow row : rows)
    {
    if ( row.getBooleanValue( "binning"))
      {
      return true;
      }
    }

  return false;
  }

public RowSet getCalculatedColumns( String levelPivotFieldId)
  throws ds.QueryException
  {
  RowSet rows = getCalculatedColumns();
  // Keeps the calculated columns attached to one level field, matched on "level_field".
  return rows.filter( "level_field", levelPivotFieldId);
  }

protected void clearCalculatedColumns()
  {
  fCalculatedColumns = null;
  }

private RowSet getCalculatedColumns(
  String viewId,
  String viewType)
  throws ds.QueryException
  {
  // Ordered by level field, placement, base item and then order, so columns for one level come out
  // grouped.
  Query query = new Query( "as_pivot_calculated_column");

  try
    {
    query.addCondition( "view", viewId);
    query.addCondition( "view_type", viewType);
    query.addOrderBy( "level_field");
    query.addOrderBy( "placement");
    query.addOrderBy( "placement_base_item");
    query.addOrderBy( "order");
    query.query();
    return query.getRowSet();
    }
  finally
    {
    // The row set is taken before the finally block closes the query, including when the query
    // throws.
    query.close();
    }
  }

public boolean isValuesFieldInRowArea()
  {
  return fValuesFieldInRowArea;
  }

public boolean isValuesFieldDisplayedInRowArea()
  throws ds.QueryException
  {
  if ( ! fValuesFieldInRowArea)
    {
    return false;
    }
  // The values header shows in the row area only with two or more value fields; with one value
  // field this returns false even when the values row is in the row area.
  return getAggregateRowsForArea( "value").size() > 1;
  }

public IRow getValuesField()
  {
  return fValuesField;
  }

public String getValuesFieldId()
  {
  // Requires a prior load through getAggregateRows; otherwise fValuesField is null and this throws
  // a NullPointerException.
  return fValuesField.getUniqueId();
  }

private void checkForSpecialRows( IRow viewRow, String viewType)
  throws ds.QueryException
  {
  // Stops at the first "values" row; a view that already has one gets no second row.
  boolean valuesFound = false;
  for ( IRow row : fPivotRows)
    {
    if ( row.getValue( "type").equals( "values"))
      {
      valuesFound = true;
      break;
      }
    }

  if ( valuesFound)
    {
    return;
    }

  // The new row is stored in the database, so later loads find it and skip this insert, and it is
  // also appended to the current cache.
  IRow insertedRow = createSpecialValuesPivotField( viewRow, viewType);
  fPivotRows.add( insertedRow);
  }

public static IRow createSpecialValuesPivotField( IRow viewRow, String viewType)
  throws ds.QueryException
  {
  Query insertValuesRow = new Query( "as_pivot_field");
  insertValuesRow.setValue( "view", viewRow.getUniqueId());
  insertValuesRow.setValue( "view_type", viewType);
  insertValuesRow.setValue( "name", "values");
  insertValuesRow.setValue( "label", "Values");
  insertValuesRow.setValue( "type", "values");
  insertValuesRow.setValue( "order", "1");
  // The pseudo-field defaults to the column area with order "1".
  insertValuesRow.setValue( "area", "column");
  insertValuesRow.insert();
  return insertValuesRow.getRow();
  }

public static void createInitialPivotRow( IRow viewRow, TableDescriptor td, String viewType)
  throws ds.QueryException
  {
  // A table with no fields cannot provide the name this row needs, so creation fails with a
  // QueryException.
  if ( td.getFieldCount() == 0)
    {
    throw new QueryException( "Can't create view. Table \"" + td.getName() + "\" has no fields.", null);
    }

  Query initialRow = new Query( "as_pivot_field");
  initialRow.setValue( "view", viewRow.getUniqueId());
  initialRow.setValue( "view_type", viewType);
  // The first table field only supplies a name; with the "count rows" aggregate its values are not
  // used.
  initialRow.setValue( "name", td.getField( 0).getName());
  initialRow.setValue( "label", "Count");
  initialRow.setValue( "area", "value");
  initialRow.setValue( "aggregate", "count rows");
  initialRow.setValue( "order", "1");
  initialRow.insert();
  }

public IRow getPivotRowById( String id)
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows();
  // Looks the row up by its "ds_id" in the current view type's rows.
  return rows.findRow( "ds_id", id);
  }

private IRow findPivotFieldByAreaAndName( String area, String name)
  throws ds.QueryException
  {
  // Searches the rows of the view's current view type.
  return findPivotFieldByViewTypeAreaAndName( fView.getViewType(), area, name);
  }

public IRow findPivotFieldByViewTypeAreaAndName( String viewType, String area, String name)
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows( viewType);
  for ( int i = 0; i < rows.size(); i++)
    {
    IRow row = rows.getRow( i);
    // Returns the first match in area/order sequence, or null.
    if ( row.getValue( "area").equals( area) && row.getValue( "name").equals( name))
      {
      return row;
      }
    }

  return null;
  }

public String findRowFieldByName( String name)
  throws ds.QueryException
  {
  IRow row = findPivotFieldByAreaAndName( "row", name);
  if ( row != null)
    {
    return row.getUniqueId();
    }
  return null;
  }

public boolean isFieldInRowArea( String name)
  throws ds.QueryException
  {
  IRow row = findPivotFieldByAreaAndName( "row", name);
  return row != null;
  }

public String getFirstRowAreaFieldName()
  throws ds.QueryException
  {
  IRow row = getFirstRowAreaField();
  if ( row == null)
    {
    return null;
    }
  return row.getValue( "name");
  }

public IRow getFirstRowAreaField()
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows();
  for ( int i = 0; i < rows.size(); i++)
    {
    IRow row = rows.getRow( i);
    // Only "table_field" rows count, so the "values" pseudo-field and calculated fields are
    // skipped.
    if ( row.getValue( "area").equals( "row") && row.getValue( "type").equals( "table_field"))
      {
      return row;
      }
    }

  return null;
  }

public IRow getFirstNonHiddenValueAreaField()
  throws ds.QueryException
  {
  return getFirstNonHiddenValueAreaField( fView.getViewType());
  }

public IRow getFirstNonHiddenValueAreaField( String viewType)
  throws ds.QueryException
  {
  for ( IRow row : getAggregateRows( viewType))
    {
    if ( row.getValue( "area").equals( "value"))
      {
      // Hidden value fields are passed over; null is returned if every value field is hidden.
      if ( StringUtil.checkTrue( row.getValue( "hide")))
        {
        continue;
        }
      return row;
      }
    }

  return null;
  }

public IRow getFirstColumnField( String viewType)
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows( viewType);
  for ( int i = 0; i < rows.size(); i++)
    {
    IRow row = rows.getRow( i);
    // Unlike the other lookups this throws when the column area holds only the "values" row or
    // nothing.
    if ( row.getValue( "area").equals( "column") && ! row.getValue( "type").equals( "values"))
      {
      return row;
      }
    }

  throw new QueryException( "There are no fields in the columns");
  }

public boolean isColumnAreaEmpty()
  throws ds.QueryException
  {
  return isColumnAreaEmpty( fView.getViewType());
  }

public boolean isChartColumnAreaEmpty()
  throws ds.QueryException
  {
  return isColumnAreaEmpty( "chart");
  }

public boolean isColumnAreaEmpty( String viewType)
  throws ds.QueryException
  {
  for ( IRow field : getAggregateRows( viewType))
    {
    // The "values" pseudo-field does not count, so a column area holding only it is reported
    // empty.
    if ( field.getValue( "type").equals( "values"))
      {
      continue;
      }
    if ( field.getValue( "area").equals( "column"))
      {
      return false;
      }
    }

  return true;
  }

public boolean hasPageLevel()
  throws ds.QueryException
  {
  return getPageField() != null;
  }

public IRow getPageField()
  throws ds.QueryException
  {
  // Returns the first page-area field in order, or null when there is no page level.
  for ( IRow field : getAggregateRows())
    {
    if ( field.getValue( "area").equals( "page"))
      {
      return field;
      }
    }

  return null;
  }

public IRow findValueFieldByLabel( String valueFieldLabel)
  throws ds.QueryException
  {
  return findValueFieldByLabel( valueFieldLabel, true);
  }

public IRow findValueFieldByLabel( String valueFieldLabel, boolean throwException)
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows();
  for ( int i = 0; i < rows.size(); i++)
    {
    IRow row = rows.getRow( i);
    if ( row.getValue( "area").equals( "value") && row.getValue( "label").equals( valueFieldLabel))
      {
      return row;
      }
    }
  // With throwException false a missing label gives null instead of an exception.
  if ( throwException)
    {
    throw new QueryException( "Pivot value field \"" + valueFieldLabel + "\" is not found in the view", null);
    }
  return null;
  }

public boolean hasCompareToPrevOrNext()
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows();
  for ( int i = 0; i < rows.size(); i++)
    {
    IRow row = rows.getRow( i);
    // A missing base item is treated as blank so the comparison below cannot fail on null.
    String baseItem = StringUtil.nullToBlank( row.getValue( "base_item"));
    String displayAs = row.getValue( "display_as");
    // True only for a value field whose "display as" compares against a base item and whose base
    // item is "(previous)" or "(next)".
    if (
        row.getValue( "area").equals( "value")
        && ! StringUtil.empty( displayAs)
        && PivotQueryDisplayAs.comparingAgainstBaseItem( displayAs)
        && ( baseItem.equals( "(previous)") || baseItem.equals( "(next)"))
        )
      {
      return true;
      }
    }
  return false;
  }

public boolean hasRunningTotalsInOrBy()
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows();
  for ( int i = 0; i < rows.size(); i++)
    {
    IRow row = rows.getRow( i);
    String displayAs = row.getValue( "display_as");
    // The constant is on the left of equals, so a null display_as just fails the test.
    if (
        row.getValue( "area").equals( "value")
        && ( "running total in".equals( displayAs) || "running total by".equals( displayAs)))
      {
      return true;
      }
    }
  return false;
  }

public boolean hasPctRunningTotalsInOrBy()
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows();
  for ( int i = 0; i < rows.size(); i++)
    {
    IRow row = rows.getRow( i);
    String displayAs = row.getValue( "display_as");
    // Same test as hasRunningTotalsInOrBy but for the percentage variants.
    if (
        row.getValue( "area").equals( "value")
        && ( "% running total in".equals( displayAs) || "% running total by".equals( displayAs)))
      {
      return true;
      }
    }
  return false;
  }

public boolean anySubtotals()
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows();
  for ( int i = 0; i < rows.size(); i++)
    {
    // The cast gives access to attached metadata, which markInnerMost set during loading.
    Row row = (Row)rows.getRow( i);
    if ( ( row.getValue( "area").equals( "row") || row.getValue( "area").equals( "column")) && ! row.getValue( "type").equals( "values"))
      {
      String innerMost = row.getAttachedMetaData( "inner_most");
      // Subtotals on the innermost field are ignored, so a single row field with subtotal set does
      // not count.
      if ( ! StringUtil.checkTrue( innerMost) && StringUtil.checkTrue( row.getValue( "subtotal")))
        {
        return true;
        }
      }
    }
  return false;
  }

public int getValueAreaSize()
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows();
  int count = 0;
  for ( int i = 0; i < rows.size(); i++)
    {
    // Counts every value-area row, hidden or not; the create methods use it to pick the next
    // order.
    if ( rows.getRow( i).getValue( "area").equals( "value"))
      {
      count++;
      }
    }
  return count;
  }

public int getNonHiddenValueAreaSize()
  throws ds.QueryException
  {
  return getNonHiddenValueAreaSize( fView.getViewType());
  }

public int getColumnAreaSize()
  throws ds.QueryException
  {
  return getColumnAreaSize( fView.getViewType());
  }

public int getColumnAreaSize( String viewType)
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows( viewType);
  int count = 0;
  for ( IRow row : rows)
    {
    // The "values" pseudo-field is left out of the count.
    if ( row.getValue( "type").equals( "values"))
      {
      continue;
      }
    if ( row.getValue( "area").equals( "column"))
      {
      count++;
      }
    }
  return count;
  }

public int getNonHiddenValueAreaSize( String viewType)
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows( viewType);
  int count = 0;
  for ( int i = 0; i < rows.size(); i++)
    {
    // Counts value fields whose "hide" flag is not true; e.g. three value fields with one hidden
    // gives 2.
    if ( rows.getRow( i).getValue( "area").equals( "value") && ! StringUtil.checkTrue( rows.getRow( i).getValue( "hide")))
      {
      count++;
      }
    }
  return count;
  }

public RowSet getNonHiddenValueAreaRows()
  throws ds.QueryException
  {
  return getNonHiddenValueAreaRows( fView.getViewType());
  }

public RowSet getNonHiddenValueAreaRows( String viewType)
  throws ds.QueryException
  {
  RowSet rows = getAggregateRows( viewType);
  RowSet answer = new RowSet( rows.getTableDescriptor());
  for ( IRow row : rows)
    {
    if ( row.getValue( "area").equals( "value") && ! StringUtil.checkTrue( row.getValue( "hide")))
      {
      answer.add( row);
      }
    }
  return answer;
  }

public int getPivotColumnAreaSize(
  String area)
  throws ds.QueryException
  {
  // Always reads the "pivot" view type rows, whatever the view's current type.
  RowSet rows = getPivotRows();
  int count = 0;
  for ( int i = 0; i < rows.size(); i++)
    {
    if ( ! rows.getRow( i).getValue( "type").equals( "values") && rows.getRow( i).getValue( "area").equals( area))
      {
      count += 1;
      }
    }
  return count;
  }

public void clearRowsCache()
  {
  // Forces the next getAggregateRows to query again; fValuesField and fValuesFieldInRowArea keep
  // their values until then.
  fPivotRows = null;
  fPivotRowsViewType = null;
  }

protected void processRows( boolean enrich)
  throws ds.QueryException
  {
  // Reset before the scan so a values row moved out of the row area no longer reads as in it.
  fValuesFieldInRowArea = false;
  for ( int i = 0; i < fPivotRows.size(); i++)
    {
    IRow row = fPivotRows.getRow( i);
    String type = row.getValue( "type");
    String area = row.getValue( "area");
    // The "values" row gets no type metadata; its position only sets the two fields.
    if ( type.equals( "values"))
      {
      fValuesField = row;
      if ( area.equals( "row"))
        {
        fValuesFieldInRowArea = true;
        }
      }
    else if ( enrich && ! type.equals( "calculated"))
      {
      String fieldName = row.getValue( "name");
      try
        {
        // Calculated fields are skipped above because their names do not resolve to view fields.
        FieldDescriptor field = fView.getViewFieldDescriptor( fieldName);
        ((Row)row).putAttachedMetaData( "type", field.getType());
        }
      catch ( DataServerException e)
        {
        // The field could not be resolved in the view; leave the row without type metadata.
        }
      }
    }
  }

protected void markInnerMost()
  throws ds.QueryException
  {
  boolean rowAreaMarked = false;
  boolean columnAreaMarked = false;
  // Walking backward over the area/order sort reaches the highest-order field of each area first;
  // with "region" then "city" in the row area, "city" is marked.
  for ( int i = fPivotRows.size() - 1; i >= 0; i--)
    {
    IRow row = fPivotRows.getRow( i);
    String type = row.getValue( "type");
    String area = row.getValue( "area");
    if ( type.equals( "values"))
      {
      // The "values" pseudo-field is never marked innermost, even when it is last in its area.
      continue;
      }
    if ( ! rowAreaMarked && area.equals( "row"))
      {
      ((Row)row).putAttachedMetaData( "inner_most", "true");
      rowAreaMarked = true;
      }
    if ( ! columnAreaMarked && area.equals( "column"))
      {
      ((Row)row).putAttachedMetaData( "inner_most", "true");
      columnAreaMarked = true;
      }
    }
  }

/** Returns a pivot field id. */
public String createCalculatedPivotField(
  String calculation,
  String name,
  String label,
  String calculationDataType,
  String calculationTotal)
  throws ds.QueryException
  {
  Query insertValueRow = new Query( "as_pivot_field");
  insertValueRow.setValue( "view", fView.getViewRow().getUniqueId());
  insertValueRow.setValue( "view_type", fView.getViewType());
  insertValueRow.setValue( "name", name);
  insertValueRow.setValue( "label", label);
  insertValueRow.setValue( "type", "calculated");
  insertValueRow.setValue( "calculation", calculation);
  insertValueRow.setValue( "calculation_data_type", calculationDataType);
  // An empty total choice is stored as null.
  insertValueRow.setValue( "calculation_total", StringUtil.emptyToNull( calculationTotal));
  // The new field goes after the existing value fields; with two value fields its order is "3".
  insertValueRow.setValue( "order", String.valueOf( getValueAreaSize() + 1));
  insertValueRow.setValue( "area", "value");
  insertValueRow.insert();

  // Returns the id of the inserted row.
  return insertValueRow.getUniqueId();
  }

public IRow createCalculatedColumn(
  String levelFieldId,
  String calculation,
  String label,
  String placement,
  String placementBaseItem,
  String order,
  String valueField)
  throws ds.QueryException
  {
  Query calculatedColumn = new Query( "as_pivot_calculated_column");
  calculatedColumn.setValue( "view", fView.getViewRow().getUniqueId());
  calculatedColumn.setValue( "view_type", fView.getViewType());
  calculatedColumn.setValue( "label", label);
  calculatedColumn.setValue( "calculation", calculation);
  calculatedColumn.setValue( "level_field", levelFieldId);
  calculatedColumn.setValue( "placement", placement);
  calculatedColumn.setValue( "placement_base_item", placementBaseItem);
  calculatedColumn.setValue( "order", order);
  // An empty value field is stored as null.
  calculatedColumn.setValue( "value_field", StringUtil.emptyToNull( valueField));
  calculatedColumn.insert();
  // The inserted Query itself is returned as the row.
  return calculatedColumn;
  }

/**
 Returns a pivot field id.
*/

public String createValueField(
  String label,
  String fieldName,
  String aggregate,
  String options,
  String hide)
  throws ds.QueryException
  {
  Query insertValueRow = new Query( "as_pivot_field");
  insertValueRow.setValue( "view", fView.getViewRow().getUniqueId());
  insertValueRow.setValue( "view_type", fView.getViewType());
  insertValueRow.setValue( "name", fieldName);
  insertValueRow.setValue( "label", label);
  insertValueRow.setValue( "aggregate", aggregate);
  insertValueRow.setValue( "options", StringUtil.emptyToNull( options));
  insertValueRow.setValue( "type", "table_field");
  // Same ordering rule as calculated fields; e.g. with no value fields the order is "1".
  insertValueRow.setValue( "order", String.valueOf( getValueAreaSize() + 1));
  insertValueRow.setValue( "area", "value");
  // The hide flag is stored as given, without conversion.
  insertValueRow.setValue( "hide", hide);
  insertValueRow.insert();

  return insertValueRow.getUniqueId();
  }

public void deletePivotField( IRow row)
  throws
    ds.DataServerException,
    org.json.JSONException
  {
  // Only column-area fields can own calculated columns, so only they cascade.
  if ( row.getValue( "area").equals( "column"))
    {
    deleteCalculatedColumns( row);
    }
  row.delete();
  }

private void deleteCalculatedColumns( IRow row)
  throws
    ds.DataServerException,
    org.json.JSONException
  {
  // Reads the cached calculated columns whose level field is this field's id; removing dependents
  // before each delete keeps no column referring to a deleted one.
  RowSet calculated = getCalculatedColumns( row.getUniqueId());
  for ( IRow calculatedColumn : calculated)
    {
    PivotQueryCalculateColumns.removeDependentCalculatedColumns( this, calculatedColumn);
    calculatedColumn.delete();
    }
  }

public boolean isCategoryOrTimelineChart()
  throws ds.QueryException
  {
  // Only chart views can be category or timeline charts.
  if ( ! fView.getViewType().equals( "chart"))
    {
    return false;
    }
  String chartType = fView.getChart().getValue( "type");
  return chartType.equals( "category") || chartType.equals( "timeline");
  }

public boolean isCategoryOrTimelineChartThreeD()
  throws ds.QueryException
  {
  if ( ! fView.getViewType().equals( "chart"))
    {
    return false;
    }
  String chartType = fView.getChart().getValue( "type");
  // Other chart types never count as three-dimensional here.
  if ( ! chartType.equals( "category") && ! chartType.equals( "timeline"))
    {
    return false;
    }
  RowSet rowAreaFields = getAggregateRowsForArea( "row");
  int count = 0;
  for ( IRow row : rowAreaFields)
    {
    if ( ! row.getValue( "type").equals( "values"))
      {
      count += 1;
      }
    // Returns as soon as a second non-"values" row field is seen; e.g. "region" and "city" in rows
    // gives true.
    if ( count > 1)
      {
      return true;
      }
    }

  return false;
  }

/** Returns the data type of a value field taking "display as" into account. */
public String getValueFieldDataType( IRow valueFieldRow)
  throws
    ds.DataServerException,
    org.json.JSONException
  {
  String type = getValueFieldDataTypeWithoutDisplayAs( valueFieldRow);

  String displayAs = valueFieldRow.getValue( "display_as");
  // Percentage "display as" modes always yield "decimal"; empty, null or "normal" keep the base
  // type.
  if ( ! StringUtil.empty( displayAs) && ! displayAs.equals( "normal"))
    {
    if ( PivotQueryDisplayAs.isPercent( displayAs))
      {
      return "decimal";
      }
    // Every other "display as" keeps the underlying type.
    return type;
    }
  else
    {
    return type;
    }
  }

private String getValueFieldDataTypeWithoutDisplayAs( IRow valueFieldRow)
  throws
    ds.DataServerException,
    org.json.JSONException
  {
  // Calculated fields take their type from their expression or explicit setting instead of a table
  // field.
  boolean calculated = valueFieldRow.getValue( "type").equals( "calculated");

  if ( calculated)
    {
    return calculatedFieldDataType( valueFieldRow);
    }

  String fieldName = valueFieldRow.getValue( "name");

  // The view is loaded from the row's own "view" id, so rows of other views are typed against
  // their own table.
  View view = new ViewFactory().getViewById( valueFieldRow.getValue( "view"));

  TableDescriptor table = view.getViewTableDescriptor();
  // Field names may be dot paths into related tables, resolved by getFieldDotWalk.
  String fieldDataType = table.getFieldDotWalk( fieldName).getType();

  String aggregate = valueFieldRow.getValue( "aggregate");
  PivotFieldOptions options = new PivotFieldOptions( valueFieldRow.getValue( "options"));

  String dataType = fieldDataType;
  // Count aggregates always give "int" and age aggregates "duration"; an int field under average,
  // median or a continuous percentile gives "decimal", and anything else keeps the field type, so
  // "sum" of an int stays "int".
  if ( AggregateFunction.isTypeOfCount( aggregate))
    {
    dataType = "int";
    }
  else if ( AggregateFunction.isAgeFunction( aggregate))
    {
    // Age aggregates are reported as durations regardless of their actual unit.
    dataType = "duration";
    }
  else if (
           fieldDataType.equals( "int")
           && (
               aggregate.equals( "average")
               || aggregate.equals( "median")
               || (
                   aggregate.equals( "percentile")
                   && options.getAggregateOptions().getType().equals( "continuous")
                   )
               )
           )
    {
    dataType = "decimal";
    }
  return dataType;
  }

private String calculatedFieldDataType( IRow row)
  throws
    ds.DataServerException,
    org.json.JSONException
  {
  // A missing setting is treated as blank so it falls through to deriving the type from the
  // expression.
  String calculationDataType = StringUtil.nullToBlank( row.getValue( "calculation_data_type"));

  if ( calculationDataType.equals( "int"))
    {
    return "int";
    }
  else if ( calculationDataType.equals( "decimal"))
    {
    return "decimal";
    }
  else if ( calculationDataType.equals( "duration"))
    {
    return "duration";
    }

  // With no explicit type the result depends on the expression and the fields it references.
  Expression expression = PivotQueryCalculateValues.getExpression( row);

  boolean anyDecimals = false;

  // If *any* of the selected value fields are durations then the entire expression result is a duration.
  // Any decimal makes it a decimal, otherwise an int.
  StringSet pivotFieldIds = expression.getPivotFieldIds();
  for ( String id : pivotFieldIds)
    {
    // Each referenced field is read from the database and typed through getValueFieldDataType,
    // which recurses for referenced calculated fields.
    IRow pivotFieldRow = Query.querySingleRow( "as_pivot_field", id);
    String dataType = getValueFieldDataType( pivotFieldRow);
    if ( dataType.equals( "duration"))
      {
      return "duration";
      }
    if ( dataType.equals( "decimal"))
      {
      anyDecimals = true;
      }
    }

  // Division or a fractional constant forces "decimal" even when every operand is an int; e.g. two
  // int fields divided give "decimal".
  if ( anyDecimals || expression.hasDivision() || expression.anyConstantsWithFraction())
    {
    return "decimal";
    }
  else
    {
    return "int";
    }
  }

public static boolean isCalculated( IRow pivotField)
  throws ds.QueryException
  {
  // Depends only on the "type" column equalling "calculated".
  return pivotField.getValue( "type").equals( "calculated");
  }

} // end of Pivot class
