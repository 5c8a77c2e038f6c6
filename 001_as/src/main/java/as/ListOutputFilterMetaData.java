/*
 * Turns a list's columns into JSON filter metadata: the public getMetaData decides whether to
 * describe any columns, then the private overload builds one object per column, adding choice
 * names and labels for "choice" columns.
 */
package as;

import ds.ChoiceDescriptor;
import ds.IConstants;
import ds.QueryException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListOutputFilterMetaData implements IAppConstants, IConstants{
	private ListColumnArray fColumnArray;
	
	
	/**
	 * @param columnArray
	 * @throws QueryException 
	 */
	public ListOutputFilterMetaData(ListColumnArray columnArray) throws QueryException {
		fColumnArray = columnArray;
	}

	public JSONArray getMetaData(boolean bInclude) throws JSONException, QueryException {
		JSONArray array = new JSONArray();
		boolean bAllFields = false;
		// When bInclude is false, columns are described only if at least one is calculated or has
		// a data source function; otherwise the returned array stays empty.
		if(!bInclude) {
			// Determine whether we have any calculated columns
			for(int i=0;i<fColumnArray.size();i++) {
				ListColumn oColumn = fColumnArray.get(i);
				if(oColumn.isCalculated() || oColumn.getDataSourceFunction() != null) {
					bAllFields = true;
				}
			}
		} else {
			bAllFields = true;
		}
		// Output is all or nothing: when enabled, every column is added in array order.
		if(bAllFields)
			for(int i=0;i<fColumnArray.size();i++) {
				ListColumn oColumn = fColumnArray.get(i);
				array.put(getMetaData(oColumn, i));
			}
		return array;
	}
	private JSONObject getMetaData(ListColumn oColumn, int i) throws JSONException, QueryException {
		JSONObject o = new JSONObject();
		// All four name and label keys take the column label.
		o.put("name", oColumn.getColumnLabel());
		o.put("label", oColumn.getColumnLabel());
		o.put("fullName", oColumn.getColumnLabel());
		o.put("fullLabel", oColumn.getColumnLabel());
		o.put("type", oColumn.getType());
		if(oColumn.getType().equals("choice")) {
			JSONArray aChoices = new JSONArray();
			for(ChoiceDescriptor oChoice : oColumn.getChoiceList()) {
				JSONObject oChoiceJSON = new JSONObject();
				oChoiceJSON.put("name", oChoice.getName());
				oChoiceJSON.put("label", oChoice.getLabel());
				aChoices.put(oChoiceJSON);
			}
			o.put("choice_list", aChoices);
		}
		return o;
	}

}
