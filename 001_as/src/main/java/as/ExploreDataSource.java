/*
 * Finds the data source named "explore" and looks up tables in it. The data source id is cached
 * after the first successful lookup, and both table searches depend on it. A match found by either
 * search records the table name, which getExistingTableName then returns.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.LogicalCondition;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;

public class ExploreDataSource implements IConstants
  {
    /**
     * Null until a lookup finds the data source or creates it.
     */
    private String fExploreDataSourceId;
    /**
     * Set only when a search succeeds; a failed search leaves the previous value in place.
     */
    private String fExistingTableName;

    /**
     * When autoCreate is false and no data source exists, this returns null and caches nothing, so
     * the next call queries again.
     */
    public String getExploreDataSourceId(boolean autoCreate) throws QueryException
      {
        if (fExploreDataSourceId != null)
          return fExploreDataSourceId;
        Query query = new Query("ds_data_source");
        try
          {
            // System administrators also filter on a fixed ds_tenant value.
            if (DataServer.isSystemAdmin())
              query.addCondition("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
            query.addCondition("name", "explore");
            query.query();
            if (query.next())
              fExploreDataSourceId = query.getUniqueId();
            else if (autoCreate)
              fExploreDataSourceId = DataServer.createExploreDataSource();
            return fExploreDataSourceId;
          }
        catch (DataServerException e)
          {
            // QueryExceptions pass through unchanged; any other DataServerException is wrapped so
            // the method throws only QueryException.
            if (e instanceof QueryException)
              throw (QueryException) e;
            else
              throw new QueryException(e);
          }
        finally
          {
            query.close();
          }
      }

    /**
     * Returns false without querying when no explore data source exists.
     */
    public boolean existsInExploreExactMatch(String name) throws QueryException
      {
        String dataSourceId = getExploreDataSourceId(false);
        if (dataSourceId == null)
          return false;
        Query query = new Query("ds_table");
        try
          {
            query.addCondition("name", name);
            query.addCondition("data_source", dataSourceId);
            query.query();
            if (query.next())
              setExistingTableName(name);
            else
              return false;
            return true;
          }
        finally
          {
            query.close();
          }
      }

    /**
     * Search for a table in the ds_table records
     * @param   name      - The name
     * @return  true or false
     * @throws  QueryException 
     */
    public boolean existsInExplore(String name) throws QueryException
      {
        String dataSourceId = getExploreDataSourceId(false);
        if (dataSourceId == null)
          return false;
        Query query = new Query("ds_table");
        try
          {
            // Candidates are tables whose name starts with the given name, or whose label equals
            // it.
            query.addCondition(
              new LogicalCondition(
                new PredicateCondition("name", Operator.STARTS_WITH, name), Operator.OR,
                new PredicateCondition("label", name)
              )
                 );
            query.addCondition("data_source", dataSourceId);
            // Ordered by name, so the first qualifying row in name order wins.
            query.addOrderBy("name");
            query.query();
            while (query.next())
              {
                String tableName = query.getValue("name");
                String tableLabel = query.getValue("label");
                // The first row that passes any of the three checks below is accepted.
                if (tableLabel.equals(name))
                  {
                    setExistingTableName(tableName);
                    return true;
                  }
                int nameLen = name.length();
                // Among names starting with the given name, equal length means an exact match.
                if (tableName.length() == nameLen)
                  {
                    setExistingTableName(tableName);
                    return true;
                  }
                // Also accepts the name followed by an underscore and three digits. For example,
                // "sales" matches "sales_002", whose length is 5 + 4 = 9.
                if (tableName.length() == nameLen + 3 + 1 &&
                    tableName.charAt(nameLen) == '_' &&
                    Character.isDigit(tableName.charAt(nameLen + 1)) &&
                    Character.isDigit(tableName.charAt(nameLen + 2)) &&
                    Character.isDigit(tableName.charAt(nameLen + 3)))
                  {
                    setExistingTableName(tableName);
                    return true;
                  }
              }
            return false;
          }
        finally
          {
            query.close();
          }
      }

    public String getExistingTableName()
      {
        return fExistingTableName;
      }

    private void setExistingTableName(String existingTableName)
      {
        fExistingTableName = existingTableName;
      }
  }
