/*
 * Constant string operand of a calculated expression, always typed "varchar". It is read from and
 * written to JSON objects of type "literal".
 */
package as;

import ds.DataServerException;
import ds.QueryException;
import ds.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LiteralExpression extends Expression {

	private String fValue;

	public LiteralExpression(String value) {
		fValue = value;
		fDataType = "varchar";
	}

	/**
	 * A missing "value" attribute is rejected with a QueryException.
	 */
	public LiteralExpression(JSONObject json) throws JSONException, QueryException {
		if (!json.has("value"))
			throw new QueryException("value attribute missing in constant expression");
		fValue = json.getString("value");
		fDataType = "varchar";
	}

	@Override
	public JSONObject toJSON() throws DataServerException {
		JSONObject object = new JSONObject();
		try {
			object.put("type", "literal");
			// A null value is written as blank.
			object.put("value", StringUtil.nullToBlank(fValue));
			return object;
		} catch (JSONException e) {
			throw new DataServerException(e);
		}
	}

	@Override
	public void validate() throws QueryException {
		// nothing to do here
	}

	@Override
	public boolean anyConstantsWithFraction() {
		return false;
	}

	public String getValue() {
		return fValue;
	}

	public void setValue(String value) {
		fValue = value;
	}

	/**
	 * The value is wrapped in single quotes with inner quotes doubled, so it's becomes 'it''s'.
	 */
	@Override
	public String toString() {
		String s = StringUtil.replaceAll(fValue, "'", "''");
		return "'" + s + "'";
	}

}
