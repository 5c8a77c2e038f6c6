/*
 * A list of calculated columns with lookups that return true as soon as any member matches.
 */
package as;

import ds.QueryException;

import java.util.ArrayList;

/**
*****************************************************************
**
** list of CalculatedColumns
**
*****************************************************************
**/
public class CalculatedColumnArray extends ArrayList<CalculatedColumn>
  {
  private static final long serialVersionUID = 1L;

//==============================================================================
//=== interface methods ========================================================
//==============================================================================

  public boolean hasLabel(String label) throws QueryException
    {
    for (CalculatedColumn c: this)
      if (c.labelEquals(label))
        return true;
    return false;
    }
  
  public boolean hasUniqueId(String uniqueId)
    {
    // A null id returns false without scanning, since member instances compare with equals on
    // their own ids.
    if (uniqueId == null)
      return false;
    
    // Searches every column's instances, so an id that belongs to any placed instance of any
    // column is found.
    for (CalculatedColumn c: this)
      if (c.hasUniqueId(uniqueId))
        return true;
    
    return false;
    }
  }
