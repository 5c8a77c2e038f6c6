package as;

import ds.DataServerException;
import ds.IConstants;
import ds.QueryException;
import ds.StringHashMap;
import ds.StringSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing an expression, i.e. tree representing parsed
 * calculation formula.
 */
public abstract class Expression implements IConstants {

	public static final String ATTRIBUTE_TYPE = "type"; 
	public static final String ATTRIBUTE_ID = "id"; 
	public static final String ATTRIBUTE_LABELS = "labels";
	public static final String ATTRIBUTE_VALUE = "value";
	public static final String ATTRIBUTE_OPERATOR = "operator";
	public static final String ATTRIBUTE_OPERANDS = "operands";
	public static final String ATTRIBUTE_FUNCTION_NAME = "function_name";

	// validation errors
	public static final String VALIDATION_ERROR_NON_NUMERIC_OPERAND = "Validation Error: non-numeric operand in arithmetic calculation";

	public static final String TYPE_CONSTANT = "constant";
	public static final String TYPE_PIVOT_FIELD = "pivot_field";
	public static final String TYPE_LIST_FIELD = "list_field";
	public static final String TYPE_PIVOT_COLUMN = "pivot_column";
	public static final String TYPE_CALCULATION = "calculation";
	public static final String TYPE_FUNCTION = "function";
	public static final String TYPE_LITERAL = "literal";
	public static final String TYPE_LOGICAL = "logical";
	public static final String OPERATOR_PLUS = "+";
	public static final String OPERATOR_MINUS = "-";
	public static final String OPERATOR_MULTIPLY = "*";
	public static final String OPERATOR_DIVIDE = "/";

	/**
	 * This stays null until setDataType is called or a subclass assigns it.
	 */
	protected String fDataType;

	/**
	 * Serialize this Expression to a JSON Object
	 */
	public abstract JSONObject toJSON () throws DataServerException;

	/**
	 * Creates an appropriate expression (subclass) from the JSON
	 * definition.
	 */	
	public static Expression fromJSON (JSONObject json) throws DataServerException
	{
		try {
			String type = json.getString (ATTRIBUTE_TYPE);
			if (type == null) {
				return null;
			} else if (type.equals (TYPE_CONSTANT)) {
				return new ConstantExpression (json);
			} else if (type.equals (TYPE_LITERAL)) {
				return new LiteralExpression (json);
			} else if (type.equals (TYPE_LIST_FIELD)) {
				return new ListFieldExpression (json);				
			} else if (type.equals (TYPE_PIVOT_FIELD)) {
				return new PivotFieldExpression (json);
			} else if (type.equals (TYPE_PIVOT_COLUMN)) {
				return new PivotColumnExpression (json);
			} else if (type.equals (TYPE_CALCULATION)) {
				return new CalculatedExpression (json);
			} else if (type.equals (TYPE_FUNCTION)) {
				return new FunctionExpression (json);
			} else if (type.equals (TYPE_LOGICAL)) {
				return new LogicalExpression (json);
			} else {
				// An unrecognised type yields null rather than an exception, so callers must
				// handle a null expression.
				return null;
			}
		} catch (JSONException ex) {
			// JSON errors, including a missing "type" key, surface as DataServerException.
			throw new DataServerException (ex);
		}
	}

	/**
	 * Convert a string representation of a JSON encoding of an expression
	 * to an Expression
	 */	
	public static Expression fromJSONString (String calculation) throws DataServerException, JSONException
	{
		// A malformed string throws JSONException from the JSONObject constructor before fromJSON
		// can wrap it.
		return Expression.fromJSON (new JSONObject (calculation));
	}

	/**
	 * Validate this Expression. Throws a QueryException with a relevant
	 * message when invalid.
	 */
	public abstract void validate () throws QueryException;

	/**
	 * Prepares this Expression. Does nothing by default.
	 */
	public void prepare () throws QueryException
	{	
	}

	/**
	 * Gets a list of all the PivotField IDs from this Expression after it was validated.
	 */
	public StringSet getPivotFieldIds ()
	{
		// The defaults below return new empty sets or do nothing. Subclasses that hold fields or
		// children override them.
		return new StringSet ();
	}

	/**
	 * Gets a StringSet of all the ListField IDs from this Expression after it was validated.
	 * Assumes there is a single list and not multiple from a list group
	 */
	public StringSet getListFieldIds () throws QueryException
	{
		return new StringSet ();
	}

	/**
	 * Gets a StringSet of all the labels from the Expression
	 */
	public StringSet getRequiredLabels ()
	{
		return new StringSet ();
	}

	/**
	 * Gets a StringArraySet of all the unique subsets of fields required for the Expression
	 */
	public StringArraySet getRequiredSubsetLabels ()
	{
		return new StringArraySet ();
	}

	/**
	 * Returns true iff the Expression contains any constants with a fractional part
	 */
	public boolean anyConstantsWithFraction ()
	{
		return false;
	}

	/**
	 * Subsitutes the fieldId field in the PivotFieldExpressions starting from this node
	 * and proceeding to the children, with a corresponding new ids
	 */
	public void substitutePivotFieldIds (StringHashMap pivotFieldIds) throws QueryException
	{		
	}

	/**
	 * Subsitutes the fieldId field in the ListFieldExpressions starting from this node
	 * and proceeding to the children, with a corresponding new ids
	 */
	public void substituteListFieldIds (StringHashMap listFieldIds) throws QueryException
	{		
	}

	/**
	 * Sets the data type of the ListFieldExpressions starting from this node
	 * and proceeding to the children, based on the label and a HashMap of label --> data type 
	 * that is derived from the list field IDs
	 */
	public void setListFieldDataTypes (StringHashMap labelDataTypes) throws QueryException
	{		
	}

	/**
	 * Replaces all occurrences of a label.
	 * Recursively calls itself on child nodes
	 */
	public void replaceLabel (String toBeReplaced, String replacement, int newRowFieldLevel)
	{		
	}

	/**
	 * Returns true if this expression (or any of its children) contain a division operator
	 */
	public boolean hasDivision ()
	{
		return false;
	}

	/**
	 *	Get this expression's data type
	 */
	public String getDataType () throws QueryException
	{
		return fDataType;
	}
	
	/**
	 *	Set this expression's data type
	 */
	public void setDataType (String dataType)
	{
		fDataType = dataType;
	}

	/**
	 *	Check if the data type is valid for a numeric calculation
	 */
	public static boolean validTypeInNumericCalculation (String p_type)
	{
		// A null type throws NullPointerException. "automatic" is accepted, and so is "duration".
		return (p_type.equals ("automatic") || p_type.equals ("decimal") || p_type.equals ("int") || p_type.equals ("duration"));
	}

	/**
	 * Serialize this Expression to a JSON string
	 */
	public String toJSONString () throws DataServerException
	{ 
		return this.toJSON ().toString ();
	}
}
