/*
 * Wraps the row that defines one calculated column and collects the CalculatedColumnInstance
 * objects created for each place it appears in a pivot query. Field reads go straight to the row,
 * while unique id lookups search the instances rather than the row.
 */
package as;

import ds.IConstants;
import ds.IRow;
import ds.QueryException;

import java.util.ArrayList;

/**
*****************************************************************
**
** A calculated column can be instantiated at multiple places in a pivot query, 
** so it may have multiple instances.
**
*****************************************************************
**/
public class CalculatedColumn implements IAppConstants, IConstants
  {
  private IRow fCalculatedColumnRow;
  /**
   * Starts empty and only grows through addInstance; getInstances hands out this same list, so
   * callers can change it.
   */
  private ArrayList<CalculatedColumnInstance> fInstances;
  
//==============================================================================
//=== public methods ===========================================================
//==============================================================================

  public CalculatedColumn(IRow calculatedColumnRow)
    {
    fCalculatedColumnRow = calculatedColumnRow;
    fInstances = new ArrayList<CalculatedColumnInstance>();
    }
  
  public IRow getCalculatedColumnRow()
    {
    return fCalculatedColumnRow;
    }
  
  public String getUniqueId()
    {
    return fCalculatedColumnRow.getUniqueId();
    }
  
  public String getValue(String fieldName) throws QueryException
    {
    return fCalculatedColumnRow.getValue(fieldName);
    }

  public void addInstance(CalculatedColumnInstance instance)
    {
    fInstances.add(instance);
    }
  
  public ArrayList<CalculatedColumnInstance> getInstances()
    {
    return fInstances;
    }
  
  public boolean labelEquals(String label) throws QueryException
    {
    // Compares the row's "label" value against the argument with equals, so a null label in the
    // row throws instead of returning false.
    return fCalculatedColumnRow.getValue("label").equals(label);
    }
  
  /**
   * Matches instance unique ids only, not the row's own unique id returned by getUniqueId.
   */
  public boolean hasUniqueId(String uniqueId)
    {
    for (CalculatedColumnInstance instance : fInstances)
      if (instance.getUniqueId().equals(uniqueId))
        return true;
    
    return false;
    }
  
  /**
   * "before" and "after" placements are positioned relative to a named base item; "start" and
   * "end" are not.
   */
  public boolean hasBaseItem() throws QueryException
    {
    String placement = getValue("placement");
    return placement.equals("after") || placement.equals("before");
    }
  }
