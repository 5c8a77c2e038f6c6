/*
 * Finds the position at which a calculated column is inserted within one range of pivot result
 * columns at one heading level. It shares the pivot query, transform and table held by the
 * PivotQueryCalculateColumns it is built from. Callers pass each position of a range in increasing
 * order to process, then call end to compute the insertion point, read it with getInsertionPoint,
 * and call clear before the next range. Positions are table field indexes, which end also inspects
 * to step past calculated columns already placed there.
 */
package as;

import ds.FieldDescriptor;
import ds.IConstants;
import ds.QueryException;
import ds.StringUtil;
import ds.TableDescriptor;

/**
*****************************************************************
**
** As we process the pivot query results, we insert additional calculated column headings and values into
** the streams.  This class helps us determine the insertion point within each range.
**
*****************************************************************
**/
public class CalculatedColumnPlacement implements IAppConstants, IConstants
  {
  private PivotQueryCalculateColumns fPivotQueryCalculateColumns;
  private PivotQuery fPivotQuery;
  private PivotQueryTransform fTransform;
  private CalculatedColumn fCalculatedColumn;
  private int fLevelIndex;
  private String fPlacementBaseItem;
  private TableDescriptor fTable;
  private int fRangeStart;
  /**
   * Not reset by clear; it is overwritten by the next process call.
   */
  private int fLastY;
  private int fItemStart;
  private int fItemEnd;
  private int fInsertionPoint;
  
//==============================================================================
//=== public methods ===========================================================
//==============================================================================

  public CalculatedColumnPlacement(PivotQueryCalculateColumns pivotQueryCalculateColumns, 
    int levelIndex, CalculatedColumn calculatedColumn) throws QueryException
    {
    fPivotQueryCalculateColumns = pivotQueryCalculateColumns;
    fLevelIndex = levelIndex;
    
    fCalculatedColumn = calculatedColumn;
    
    fPivotQuery = fPivotQueryCalculateColumns.fPivotQuery;
    fTransform = fPivotQueryCalculateColumns.fTransform;
    
    fTable = fPivotQueryCalculateColumns.fTable;
    
    fPlacementBaseItem = fCalculatedColumn.getValue("placement_base_item");
    
    clear();
    }
  
  public void process(int y) throws QueryException
    {
    // The first position seen after construction or clear marks the start of the range.
    if (fRangeStart == -1)
      fRangeStart = y;

    if (!StringUtil.empty(fPlacementBaseItem))
      {
      String levelLabel = fPivotQuery.additionalColumnHeadingLabel(fTransform, fLevelIndex, y);
      
      // if this hasn't started yet and we hit the starting point, then the start is here
      if (fItemStart == -1 && levelLabel.equals(fPlacementBaseItem))
        fItemStart = y;
      
      // if the start is active, and this is not the item to start on, this is the end
      if (fItemStart != -1 && fItemEnd == -1 && !levelLabel.equals(fPlacementBaseItem))
        fItemEnd = y;
      }

    fLastY = y;
    }
  
  public void end() throws QueryException
    {
    String placement = fCalculatedColumn.getValue("placement");
    
    // A "before" or "after" column without a base item cannot be placed, so this is rejected
    // before any branch runs.
    if (fCalculatedColumn.hasBaseItem() && StringUtil.empty(fPlacementBaseItem))
      throw new QueryException("Calculated column: placement " + placement + " and base item is not specified");
    
    if (placement.equals("start"))
      {
      fInsertionPoint = fRangeStart;

      // skip over calculated columns already placed at the start
      while (isCalculatedColumnSamePlacement(fInsertionPoint, placement, fPlacementBaseItem))
        fInsertionPoint++;
      }
    else if (placement.equals("before"))
      {
      // If the base item never appeared in the range, the column goes at the start of the range.
      if (fItemStart == -1)
        fInsertionPoint = fRangeStart;
      else
        fInsertionPoint = fItemStart;
      }
    else if (placement.equals("after"))
      {
      // With the example above, "after" gives 13 and then steps past calculated columns already
      // after B; if B ran to the range's last position, the column goes one past that last
      // position.
      if (fItemStart == -1)
        fInsertionPoint = fLastY + 1;
      else if (fItemEnd == -1)
        fInsertionPoint = fLastY + 1;
      else
        {
        fInsertionPoint = fItemEnd;
        // walk over all columns that are also attached to the same item
        while (isCalculatedColumnSamePlacement(fInsertionPoint, placement, fPlacementBaseItem))
          fInsertionPoint++;        
        }
      }
    else if (placement.equals("end"))
      {
      // Any placement value other than the four handled leaves the insertion point from the
      // previous range unchanged.
      fInsertionPoint = fLastY + 1;
      }
    }

  public void clear()
    {
    fRangeStart = -1;
    fItemStart = -1;
    fItemEnd = -1;
    }
  
  private boolean isCalculatedColumnSamePlacement(int index, String placement, String placementBaseItem)
    {
    // Stops the skipping loops at the end of the table's fields.
    if (index >= fTable.getFieldCount())
      return false;
    
    FieldDescriptor field = fTable.getField(index);
    if (StringUtil.checkTrue(field.getAttachedMetaData("calculated_column")))
      {
      String p = field.getAttachedMetaData("placement");

      if (StringUtil.nullToBlank(p).equals(placement))
        {        
        // "start" and "end" match on placement alone; "before" and "after" also need the same base
        // item, with null treated as blank on both sides.
        if (p.equals("start") || p.equals("end"))
          return true;
        
        String baseItem = field.getAttachedMetaData("placement_base_item");
        placementBaseItem = StringUtil.nullToBlank(placementBaseItem);
        return StringUtil.nullToBlank(baseItem).equals(placementBaseItem);
        }
      }

    return false;
    }
  
  public int getInsertionPoint()
    {
    return fInsertionPoint;
    }
  }
