/*
 * Works out the data type of a calculated list field from its stored JSON calculation. Each list
 * field the expression references is looked up and typed, recursing when that field is itself
 * calculated, and the expression then combines the operand types.
 */
package as;

import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import org.json.JSONException;

public class CalculatedListField implements IAppConstants,IConstants {
	
	private IRow fListField;
	private TableDescriptor fViewTable;

	public CalculatedListField(IRow listField,TableDescriptor viewTable) {
		fListField = listField;
		fViewTable = viewTable;
	}

	/**
	 * A field counts as calculated only if it has a calculation value and its name fails
	 * StringUtil.fieldNameVariables.
	 */
	private boolean isCalculated(IRow viewField) throws QueryException {
		String calculation = viewField.getValue("calculation");
		if ( calculation == null )
			return false;
		String fieldName = viewField.getValue("name");
		return !StringUtil.fieldNameVariables(fieldName);
	}

	public String calculatedFieldDataType() throws DataServerException {
		String type = StringUtil.nullToBlank(fListField.getValue("calculation_data_type"));
		// An explicit type is returned unchanged; only a blank or "automatic" type is derived.
		// Referenced ids with no as_view_field row map to "automatic", and choice fields map to
		// "varchar".
		if ( StringUtil.empty(type) || type.equals("automatic") ) {
			Expression expression = getExpression();
			StringSet listFieldIds = expression.getListFieldIds();
			StringHashMap map = new StringHashMap();
			for ( String id : listFieldIds ) {
				IRow listFieldRow = Query.querySingleRow("as_view_field",id);
				if ( listFieldRow == null ) {
					map.put(id,"automatic");
					continue;
				}
				String dataType = getListFieldDataType(listFieldRow);
				if ( dataType.equals("choice") ) {
					dataType = "varchar"; // choice fields are treated as strings
				}
				map.put(id,dataType);
			}
			expression.setListFieldDataTypes(map);
			type = expression.getDataType();
		}
		return type;
	}

	public String getListFieldDataType(IRow viewField) throws DataServerException {
		if ( isCalculated(viewField) ) {
			// A fresh instance over the same view table resolves the nested calculation, so chains
			// of calculated fields recurse.
			return new CalculatedListField(viewField,fViewTable).calculatedFieldDataType();
		}
		String fieldName = viewField.getValue("name");
		// A plain field takes its type from its name dot-walked through the view table.
		return fViewTable.getFieldDotWalk(fieldName).getType();
	}
	
	public Expression getExpression() throws QueryException,DataServerException {
		try {
			String calculation = fListField.getValue("calculation");
			return Expression.fromJSONString(calculation);
		} catch (JSONException e) {
			// A malformed calculation string surfaces as a QueryException.
			throw new QueryException(e);
		}
	}

}
