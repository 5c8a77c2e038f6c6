package as;

import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.OrderByList;
import ds.QueryException;
import ds.RowSet;
import ds.StringHashMap;
import ds.StringUtil;
import ds.TableDescriptor;

/**
 * Normalize query results by synchronizing case for varchar columns.
 */

public class NormalizePivotQueryResults implements IAppConstants, IConstants  {
 
  /**
   * Make the case of varchar values in non value area columns consistent and,
   * for a case sensitive data source, sort and regroup the rowset if any value changed.
   * @param rowSet A grouped rowset, as returned by a pivot query
   * @param view The view the query was run for
   * @param orderByList Sort order used before regrouping
   * @param averageCountColumns Average count columns passed to the regrouping
   * @return The normalized rowset
   * @throws QueryException Database query error
   */
 public RowSet normalize(RowSet rowSet, View view, OrderByList orderByList,
	   StringHashMap averageCountColumns)
	 throws QueryException {
   boolean dataSourceIsCaseSensitive = false;
   boolean anyChangesMade = false;
   try {
     TableDescriptor table = view.getViewTableDescriptor();
     DataSourceDescriptor dsd = table.getDataSourceDescriptor();
     dataSourceIsCaseSensitive = (dsd != null && dsd.isCaseSensitive());
	 } catch (DataServerException e) {
		 throw new QueryException(e);
	 }
   TableDescriptor groupByTD = rowSet.getTableDescriptor();
   for (FieldDescriptor field:groupByTD.getFieldList()) {
	   String area = PivotQueryQuery.getFieldArea(field);
	   // Value area columns hold aggregates and are left untouched.
	   if ( area.equals("value") ) continue;
	   if (field.getType().equals("varchar")) {
			  StringHashMap map = new StringHashMap();
			  for (int i=0; i < rowSet.size() ; i++ ) {
				  IRow row = rowSet.getRow(i);
          String value = row.getValue(field.getName());
          // Empty values are skipped and never become the spelling others are rewritten to.
          if (StringUtil.empty(value) ) continue;
          String lower = value.toLowerCase();
			    // The first non-empty spelling seen for each lowercased value wins, e.g. "Paris",
			    // "PARIS", "paris" all become "Paris".
			    if (map.containsKey(lower)) {
			    	String previouslySeenValue = map.get(lower);
			    	if (!previouslySeenValue.equals(value)) {
				    	row.setValue(field.getName(),previouslySeenValue);
              anyChangesMade = true;
		    	  }
			    }
			    else
			  	  map.put(lower, value);
       }
		}
   }
   // Regrouping is needed only on a case sensitive source, where differently cased values formed
   // separate groups that now share one value; sorting first puts rewritten rows next to their
   // matches.
   if (anyChangesMade && dataSourceIsCaseSensitive) {
   	  rowSet.sort(orderByList);
      PivotGroupBy groupBy = new PivotGroupBy();
      rowSet = groupBy.group(rowSet, groupByTD, averageCountColumns);
   }
   return rowSet;
 }

 
 
}
