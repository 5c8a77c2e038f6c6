/*
 * Represents a reference to a pivot column by its list of labels, built from bracketed text, from
 * a JSON object with a "labels" array, or from an existing array. toJSON writes the labels back
 * under type "pivot_column". toString writes them back as text the string constructor accepts.
 */
package as;

import ds.DataServerException;
import ds.JSONUtil;
import ds.QueryException;
import ds.StringArray;
import ds.StringSet;
import ds.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PivotColumnExpression extends Expression {
	
	private StringArray fLabels;
	
	public PivotColumnExpression() {
	}
	
	public PivotColumnExpression(StringArray labels) {
		fLabels = labels;
	}
	
	/**
	 * One outer pair of brackets is stripped first, e.g. "[ a , b ]" becomes " a , b ". Whitespace
	 * outside double quotes is then dropped, giving "a,b", and the result is split by
	 * StringUtil.splitCSV. Any other bracket outside quotes raises a QueryException.
	 */
	public PivotColumnExpression(String identifier) throws QueryException {
		
		if (identifier.startsWith("[") && identifier.endsWith("]")) {
			identifier = identifier.substring(1, identifier.length() - 1);
		}
		
		StringBuilder buf = new StringBuilder();
		boolean quotes = false;
		for (int i = 0; i < identifier.length(); i++) {
			char c = identifier.charAt(i);
			// The quote character itself is kept in the buffer, and while inside quotes both
			// spaces and brackets are kept.
			if (c == '"') quotes = !quotes;
			if (!quotes && StringUtil.isWhiteSpace(c)) continue;
			if (!quotes && (c == '[' || c == ']')) throw new QueryException("Error in calculation: unexpected bracket", null);
			buf.append(c);
		}
		String[] labels = StringUtil.splitCSV(buf.toString());
		fLabels = new StringArray(labels);
	}

	public PivotColumnExpression(JSONObject json) throws QueryException, JSONException {
		if (!json.has("labels")) {
			throw new QueryException("labels attribute missing in pivot column expression");
		}
		fLabels = JSONUtil.arrayList(json.getJSONArray("labels"));
	}

	@Override
	public JSONObject toJSON() throws DataServerException {
		JSONObject json = new JSONObject();
		try {
			json.put("type", "pivot_column");
			json.put("labels", new JSONArray(fLabels));
		} catch (JSONException e) {
			throw new DataServerException(e);
		}
		return json;
	}
	
	@Override
	public void validate() throws QueryException {
		// No validation
	}
	
	/**
	 * Only the first label is reported, while getRequiredSubsetLabels reports the whole list.
	 */
	@Override
	public StringSet getRequiredLabels() {
		StringSet set = new StringSet();
		set.add(fLabels.get(0));
		return set;
	}
	
	@Override
	public StringArraySet getRequiredSubsetLabels() {
		StringArraySet set = new StringArraySet();
		set.add(fLabels);
		return set;
	}
	
	@Override
	public void replaceLabel(String oldLabel, String newLabel, int index) {
		if (index >= fLabels.size()) return;
		if (fLabels.get(index).equals(oldLabel)) fLabels.set(index, newLabel);
	}
	
	public StringArray getLabels() {
		return fLabels;
	}
	
	public void setLabels(StringArray labels) {
		fLabels = labels;
	}

	@Override
	public String toString() {
		// A single label is written without brackets; several are bracketed so the string
		// constructor strips them back off.
		if (fLabels.size() == 1) return StringUtil.joinCSV(fLabels);
		return "[" + StringUtil.joinCSV(fLabels) + "]";
	}
	
}
