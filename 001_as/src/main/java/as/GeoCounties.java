package as;

import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.RowMap;
import ds.RowSet;

/**
 * Lookup table for U.S. counties and county equivalents.
 */
public class GeoCounties implements IAppConstants, IConstants
{

   private RowSet fRowSet;
   private RowMap fMap;
   private RowMap fMapFips;

   /**
    * Constructor.
    */
   public GeoCounties() throws QueryException
   {
      fRowSet = loadCountyTable();
      fRowSet.addRowMap("fips");
      fMap = new RowMap();
      // Index by state and county name.
      for (IRow county : fRowSet)
      {
         String key1 = county.getValue("state");
         String key2 = county.getValue("name");
         if (key1 == null || key2 == null)
            continue;
         fMap.put(key1 + key2, county);
      }
      fMapFips = new RowMap();
      // Index by state and county FIPS.
      for (IRow county : fRowSet)
      {
         String key1 = county.getValue("state");
         String key2 = county.getValue("county_fips");
         if (key1 == null || key2 == null)
            continue;
         fMapFips.put(key1 + key2, county);
      }
   }

   /**
    * Load the U.S. counties table.
    * 
    * @return RowSet
    */
   private RowSet loadCountyTable() throws QueryException
   {
      Query query = new Query("as_county");
      try
      {
         // The state name and FIPS are fetched along with each county so that callers can read
         // "state.name" and "state.fips" from county rows.
         query.addField("state.name");
         query.addField("state.fips");
         query.query();
         return query.getRowSet();
      }
      finally
      {
         query.close();
      }
   }

   /**
    * Returns the row set.
    * 
    * @return RowSet
    */
   public RowSet getRowSet()
   {
      return fRowSet;
   }

   /**
    * Return the counties index.
    * 
    * @return RowMap
    */
   public RowMap getMap()
   {
      return fMap;
   }

   /**
    * Return the county FIPS index.
    * 
    * @return RowMap
    */
   public RowMap getMapFips()
   {
      return fMapFips;
   }

}
