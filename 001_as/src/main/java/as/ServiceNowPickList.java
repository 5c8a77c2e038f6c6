/*
 * Builds pick-list values and choice lists for ServiceNow views from tables of the view's own data
 * source, with the CI and service lists sharing one query routine.
 */
package as;

import ds.ChoiceList;
import ds.DataServer;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;
import ds.TableDescriptor;
import ds.TableNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;

public class ServiceNowPickList extends PickList
{
	
	public StringArray generateCIList(View view, String term) throws DataServerException {
		return generateCIList("cmdb_ci",view, term);
	}
	
	public StringArray generateServiceList(View view, String term) throws DataServerException {
		return generateCIList("cmdb_ci_service",view, term);
	}
	
	/**
	 * Returns distinct, non-empty label values from the named table, grouped by the label field,
	 * which is the table's use-as-label field or "name" when none is set. A term of "*" lists
	 * every label; any other term keeps only labels containing it. The limit caps the result at
	 * 5001 values.
	 */
	public StringArray generateCIList(String tableName, View view, String term) throws DataServerException {
		StringArray pickList = new StringArray();
		
		String dataSourceId = view.getViewTableDescriptor().getDataSource();
		
		TableDescriptor table = DataServer.getTableDescriptor(dataSourceId,tableName);
		
		Query query = new Query(table);
		
		try {
			
			String labelField = table.getUseAsLabel() == null ? "name" : table.getUseAsLabel().getName();
			
			query.addGroupBy(labelField, null, labelField);
			
			if (!term.equals("*"))
				query.addCondition(new PredicateCondition(labelField, Operator.CONTAINS, term));
			
			query.addCondition(new PredicateCondition(labelField, Operator.IS_NOT_EMPTY));
			
			query.setLimit(5001);
			
			query.query();
			
			while (query.next()) {
				pickList.add(StringUtil.nullToBlank(query.getValue(labelField)));
			}
		} finally {
			query.close();
		}
		
		return pickList;
	}
	
	/**
	 * Returns the choices of sys_class_name on cmdb_ci; a missing table is turned into a
	 * QueryException with a user-facing message.
	 */
	public static JSONArray getCIClassChoices(String dataSourceId) throws DataServerException, JSONException {

		
		try {
			TableDescriptor table = DataServer.getTableDescriptor(dataSourceId,"cmdb_ci");
			
			FieldDescriptor field = table.getField("sys_class_name");
			ChoiceList choices = field.getChoiceList();
			
			return choices.toJSONArray();
			
		} catch (TableNotFoundException e) {
			throw new QueryException("To report on business services, you need access to the Configuration Item table",null);
		}

		
	}
	
}
