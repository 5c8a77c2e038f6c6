/*
 * Represents a reference to a single pivot field inside an expression, holding only that field's
 * id. It is built from JSON that carries an "id" attribute and written back as
 * {"type":"pivot_field","id":...}. toString prints it as a double-quoted, escaped literal. The id
 * can be renamed in place through a substitution map.
 */
package as;

import ds.DataServerException;
import ds.QueryException;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information about: "type":"pivot_field"
 */
public class PivotFieldExpression extends Expression {
	private String fPivotFieldId;

	public PivotFieldExpression() {
	}

	public PivotFieldExpression(String pivotFieldId) {
		fPivotFieldId = pivotFieldId;
	}

	public PivotFieldExpression(JSONObject json) throws QueryException, JSONException {
		// A missing "id" is reported as a QueryException with a readable message, instead of the
		// JSONException that getString would raise.
		if (!json.has("id")) {
			throw new QueryException("id attribute missing in pivot field expression");
		}
		fPivotFieldId = json.getString("id");
	}

	public JSONObject toJSON() throws DataServerException {
		JSONObject json = new JSONObject();
		try {
			json.put("type", "pivot_field");
			json.put("id", fPivotFieldId);
			return json;
		} catch (JSONException e) {
			throw new DataServerException(e);
		}
	}

	public void validate() throws QueryException {

	}

	public StringSet getPivotFieldIds() {
		StringSet set = new StringSet();
		set.add(fPivotFieldId);
		return set;
	}

	public void substitutePivotFieldIds(StringHashMap pivotFieldIds) throws QueryException {
		String newId = pivotFieldIds.get(fPivotFieldId);
		// Each referenced id must have a mapping. An unmapped id aborts the substitution rather
		// than keeping the old id, and fPivotFieldId is left unchanged.
		if (newId == null) {
			throw new QueryException("Calculated value: failed to substitute a reference to a pivot field id. A substitution was not provided for this id: " + fPivotFieldId);
		}
		fPivotFieldId = newId;
	}

	public String getPivotFieldId() {
		return fPivotFieldId;
	}

	public void setPivotFieldId(String pivotFieldId) {
		fPivotFieldId = pivotFieldId;
	}

	public String toString() {
		return "\"" + StringUtil.escapeDoubleQuotes(fPivotFieldId) + "\"";
	}

}
