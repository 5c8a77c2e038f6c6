/*
 * Declares the pivot query contract: parameter discovery and binding, option flags, query building
 * and execution, and post-run state such as the limit and a warning. Only declarations appear
 * here, so no call order is enforced.
 */
package as;

import ds.DataServerException;
import ds.OrderByList;
import ds.PredicateCondition;
import ds.QueryException;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringSet;
import ds.TableDescriptor;

import org.json.JSONException;

/**
 * This interface contains the common methods needed to construct both table- and view-based
 * pivot table requests.
 */
public interface IPivotQueryQuery {

  /**
   * Lists parameter names without values, to be filled through setActualParameter.
   */
  StringSet getFormalParameters() throws QueryException;

  void setActualParameter(String name, String value);

  void setAllDataPoints(boolean allDataPoints);

  /**
   * The only member declared to throw JSONException.
   */
  void buildQuery() throws DataServerException, JSONException;

  StringArray getPivotFieldId();
  
  TableDescriptor getTableDescriptor() throws QueryException;

  boolean isAllValuesDisplayAsNormal() throws QueryException;

  boolean isAnyCalculatedValues();
  
  // use the high row limit
  void setHighLimit(boolean highLimit);

  void setExportData(boolean exportData);

  boolean isAnyHiddenValues();

  boolean isAnyHiddenNeededForCalculation();

  int getColumnAreaSize();
  
  void mergeCondition(PredicateCondition condition) throws QueryException;

  RowSet executeQuery() throws QueryException;

  void sortByValue() throws QueryException;

  OrderByList getOrderByList() throws QueryException;

  StringHashMap getAverageCountColumns();

  boolean hasPageLevel() throws QueryException;

  void setSortByValueHere(boolean sortByValueHere);

  void setHasOutputFilter(boolean hasOutputFilter);

  // the row count limit
  int getLimit();

  /**
   * Reports whether the row limit from getLimit was hit.
   */
  boolean isLimitReached();

  String getQueryWarning();

  boolean needToSortChoices() throws QueryException;

  /**
   * Takes a boxed Boolean, so unlike the other boolean setters it can receive null.
   */
  void setAnyTotal(Boolean anyTotal);

  void setNoData(boolean noData);

  void setIgnoreCompanySeparation(boolean ignoreCompanySeparation);

}
