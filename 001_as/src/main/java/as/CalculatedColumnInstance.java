/*
 * Holds the values recorded for one placement of a calculated column: a unique id, two string
 * tuples, the first and last values of a range, and a value field label. It has only setters and
 * getters, with no checks or derived values.
 */
package as;

/**
*****************************************************************
**
** represents an instance of a calculated column.
**
*****************************************************************
**/
public class CalculatedColumnInstance
  {
  /**
   * Every field is null until its setter runs; nothing is validated.
   */
  private String fUniqueId;
  /**
   * The tuple arrays are stored by reference, so later changes to the array passed to
   * setAboveTuple or setBelowTuple show through the getters.
   */
  private String[] fAboveTuple;
  private String[] fBelowTuple;
  private String fRangeFirst;
  private String fRangeLast;
  private String fValueFieldLabel;
  
//==============================================================================
//=== public methods ===========================================================
//==============================================================================

  public CalculatedColumnInstance()
    {
    }
  
  public void setUniqueId(String uniqueId)
    {
    fUniqueId = uniqueId;
    }
  
  public String getUniqueId()
    {
    return fUniqueId;
    }
  
  public void setAboveTuple(String[] aboveTuple)
    {
    fAboveTuple = aboveTuple;
    }
  
  public String[] getAboveTuple()
    {
    return fAboveTuple;
    }
  
  public void setBelowTuple(String[] belowTuple)
    {
    fBelowTuple = belowTuple;
    }
  
  public String[] getBelowTuple()
    {
    return fBelowTuple;
    }
  
  public void setRangeFirst(String rangeFirst)
    {
    fRangeFirst = rangeFirst;
    }
  
  public String getRangeFirst()
    {
    return fRangeFirst;
    }
  
  public void setRangeLast(String rangeLast)
    {
    fRangeLast = rangeLast;
    }
  
  public String getRangeLast()
    {
    return fRangeLast;
    }
  
  public void setValueFieldLabel(String valueFieldLabel)
    {
    fValueFieldLabel = valueFieldLabel;
    }
  
  public String getValueFieldLabel()
    {
    return fValueFieldLabel;
    }
  
  }
