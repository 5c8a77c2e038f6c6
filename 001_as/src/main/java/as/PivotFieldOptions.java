/*
 * Parses and emits the JSON kept in a pivot field's options. That JSON may hold a
 * values_explicitly_placed_in_mashup flag and an "aggregate" object, which is parsed into
 * AggregateOptions. Input that StringUtil.empty accepts, and absent keys, leave the defaults of
 * false and null. toJSON writes only a true flag and a non-null aggregate, and returns null when
 * neither is present. The static helper runs a row's "options" value through the same parser, so a
 * null value and a false value read the same way.
 */
package as;

import ds.AggregateOptions;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items which can occur in the pivot_field.options property:
 * - values_explicitly_placed_in_mashup
 * - aggregate (type: AggregateOptions)
 */
public class PivotFieldOptions implements IConstants, IAppConstants {
	private static final String VALUES_EXPLICITLY_PLACED_IN_MASHUP = "values_explicitly_placed_in_mashup";
	private boolean fValuesExplicitlyPlacedInMashup;
	private AggregateOptions fAggregateOptions;
	
	public PivotFieldOptions() {
	}

	public PivotFieldOptions(String jsonString) throws JSONException, QueryException {
		// Parsing is skipped for input that StringUtil.empty accepts, so that input yields default
		// options instead of a JSON parse error.
		if (!StringUtil.empty(jsonString)) {
			JSONObject json = new JSONObject(jsonString);
			if (json.has(VALUES_EXPLICITLY_PLACED_IN_MASHUP)) {
				setValuesExplicitlyPlacedInMashup(json.getBoolean(VALUES_EXPLICITLY_PLACED_IN_MASHUP));
			}
			if (json.has("aggregate")) {
				setAggregateOptions(json.getJSONObject("aggregate"));
			}
		}
	}
	
	private void setAggregateOptions(JSONObject aggregateOptions) throws QueryException, JSONException {
		setAggregateOptions(new AggregateOptions(aggregateOptions));
	}

	public boolean isValuesExplicitlyPlacedInMashup() {
		return fValuesExplicitlyPlacedInMashup;
	}

	public void setValuesExplicitlyPlacedInMashup(boolean valuesExplicitlyPlacedInMashup) {
		fValuesExplicitlyPlacedInMashup = valuesExplicitlyPlacedInMashup;
	}
	
	public AggregateOptions getAggregateOptions() {
		return fAggregateOptions;
	}

	public void setAggregateOptions(AggregateOptions aggregateOptions) {
		fAggregateOptions = aggregateOptions;
	}

	public String toString() {
		JSONObject json = toJSON();
		return json == null ? null : json.toString();
	}
	
	public JSONObject toJSON() {
		try{
			JSONObject json = new JSONObject();
			// Only true is written, so a false flag and a missing key serialize identically.
			if (isValuesExplicitlyPlacedInMashup()) {
				json.put(VALUES_EXPLICITLY_PLACED_IN_MASHUP, true);
			}
			if (getAggregateOptions() != null) {
				json.put("aggregate", getAggregateOptions().toJSON());
			}
			// Default options become null rather than {}, and toString passes that null straight
			// through.
			return json.length() == 0 ? null : json;
		} catch (JSONException e) {
			// A serialization error is swallowed and reported as null, which callers cannot tell
			// apart from empty options.
			return null;
		}
	}

	/**
	 * Apply the conventions that 1) a null metadata is equivalent to an empty JSON and
	 * 2) missing/false are equivalent.
	 * @param pivotField
	 * @throws QueryException
	 * @throws JSONException
	 */
	public static boolean isValuesExplicitlyPlacedForMashup(IRow pivotField) throws QueryException, JSONException {
		PivotFieldOptions options = new PivotFieldOptions(pivotField.getValue("options"));
		return options.isValuesExplicitlyPlacedInMashup();
	}
}
