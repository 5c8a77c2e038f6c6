/*
 * Holds the percentile settings for aggregates: a percentile from 1 to 99, and whether it is
 * discrete or continuous. Settings are read from JSON and written back as JSON. Missing keys keep
 * the defaults, and values out of range are rejected through the setters with QueryException.
 */
package ds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Aggregate option parameters like percentile type and value. 
 * Pass in a JSON object or string and receive back a JSON object or string with all available options parameters 
 */
public class AggregateOptions implements IConstants {

    public static final String TYPE_DISCRETE = "discrete";
    public static final String TYPE_CONTINUOUS = "continuous";
    private static final String AGGREGATE_OPTION_PERCENTILE = "percentile";
    private static final String AGGREGATE_OPTION_TYPE = "type";
    
    private int fPercentile;
    private String fType;
    
    /**
     * Defaults are the 50th percentile, interpolated, so a new object asks for a continuous
     * median.
     */
    public AggregateOptions() {
        this.fPercentile = 50;
        this.fType = TYPE_CONTINUOUS;
    }
    
    /**
     * Each key present goes through its setter. {"percentile":90} gives 90, continuous.
     * {"percentile":0} throws QueryException. A value that is not a number throws JSONException
     * from getInt.
     */
    public AggregateOptions(JSONObject aggregateOptions) throws QueryException, JSONException {
        this();
        if ( aggregateOptions.has(AGGREGATE_OPTION_PERCENTILE)) {
            setPercentile(aggregateOptions.getInt(AGGREGATE_OPTION_PERCENTILE));
        }
        if ( aggregateOptions.has(AGGREGATE_OPTION_TYPE)) {
            setType(aggregateOptions.getString(AGGREGATE_OPTION_TYPE));
        }
    }
    
    /**
     * The text is parsed first, so malformed JSON throws JSONException before any option is
     * checked.
     */
    public AggregateOptions(String jsonString) throws QueryException, JSONException {
        this(new JSONObject(jsonString));
    }
    
    /**
     * Both keys are always written, including defaults, so the output can be parsed back to an
     * equal object.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(AGGREGATE_OPTION_PERCENTILE, getPercentile());
        json.put(AGGREGATE_OPTION_TYPE, getType());
        return json;
    }
    
    /**
     * Gives null instead of throwing if building the JSON fails.
     */
    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public int getPercentile() {
        return fPercentile;
    }
    
    /**
     * The range is inclusive: 1 and 99 are accepted; 0 and 100 throw and leave the old value.
     */
    public void setPercentile(int percentile) throws QueryException {
        if (percentile < 1 || percentile > 99) {
            throw new QueryException("Invalid percentile value. Must be a value between 1 and 99.", null);
        }
        fPercentile = percentile;            
    }
    
    public String getType() {
        return fType;
    }

    public boolean isTypeDiscrete() {
        return fType.equals(TYPE_DISCRETE);
    }

    /**
     * Exactly "discrete" or "continuous", case-sensitive; "Discrete" is rejected.
     */
    public void setType(String type) throws QueryException {
        if ( StringUtil.empty(type) || !(type.equals(TYPE_DISCRETE) || type.equals(TYPE_CONTINUOUS)) ) {
            throw new QueryException("Invalid percentile type. Must be discrete or continuous.", null);
        }
        fType = type;
    }
    
}
