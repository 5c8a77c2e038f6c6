package as;

import ds.DataServerException;
import ds.PredicateCondition;
import ds.QueryException;
import ds.RowSet;
import ds.StringSet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

/**
 * This interface declares the methods needed to handle both table- and view-based
 * list data requests.
 */
public interface IListQuery {

  // get list of formal query parameters without building the query
  StringSet getFormalParameters() throws QueryException;

  void setActualParameter(String name, String value);

  void setExportData(boolean exportData);

  // build and analyze the query, but do not execute
  void prepare() throws DataServerException;
  
  // get prepared column array
  ListColumnArray getListColumnArray() throws DataServerException;

  void setUserPreferenceSort(String sortOrderColumn, String sortOrderDirection) throws DataServerException;

  void mergeCondition(PredicateCondition condition) throws DataServerException;
  
  // query execution methods:
  // 1) execute after calling prepare()
  RowSet execute() throws DataServerException, JSONException;
  
  // 2) execute and stream output to the servlet response
  void executeAndStream(HttpServletResponse response, String source) throws DataServerException, UnsupportedEncodingException, IOException, JSONException;

  boolean isTopN();

  int getTopNLimit();
  
  void setTopNLimit(int topNLimit);

  // the row limit
  int getLimit();

  // after query execution, determine if the row limit was reached
  boolean wasLimitReached();

  // should we check for tags?
  void setCheckForTags(String tagsFieldId, boolean forceGrouping);

  /**
   * Request the high row limit.
   * 
   * @param highLimitRequested
   */
  void setHighLimitRequested(boolean highLimitRequested);
  
  boolean isHighLimitRequested();

  void setNoData(boolean noData);
  
  void setIgnoreCompanySeparation(boolean ignoreCompanySeparation);

}
