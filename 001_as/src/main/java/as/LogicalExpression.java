/*
 * Expression node that joins its operands with one operator and is always typed "varchar". It is
 * built from JSON holding "operator" and "operands", with each operand parsed recursively through
 * fromJSON. It is written back in the same form with type "logical".
 */
package as;

import ds.DataServerException;
import ds.QueryException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogicalExpression extends AbstractOperandsExpression {

	private String fOperator;

	public LogicalExpression() {
		// do nothing
	}

	public LogicalExpression(String operator, ArrayList<Expression> operands) {
		super(operands);
		fOperator = operator;
	}

	/**
	 * Both attributes are required, and a missing one raises a QueryException.
	 */
	public LogicalExpression(JSONObject json) throws JSONException, DataServerException {
		if (!json.has("operator"))
			throw new QueryException("operator attribute missing in calculated expression");
		fOperator = json.getString("operator");
		if (!json.has("operands"))
			throw new QueryException("operands attribute missing in calculated expression");
		fOperands = new ArrayList<Expression>();
		JSONArray arr = json.getJSONArray("operands");
		for (int i = 0; i < arr.length(); i++) {
			fOperands.add(fromJSON(arr.getJSONObject(i)));
		}
	}

	@Override
	public JSONObject toJSON() throws DataServerException {
		JSONObject object = new JSONObject();
		try {
			object.put("type", "logical");
			object.put("operator", fOperator);
			JSONArray arr = new JSONArray();
			for (Expression e : fOperands) {
				arr.put(e.toJSON());
			}
			object.put("operands", arr);
			return object;
		} catch (JSONException e) {
			throw new DataServerException(e);
		}
	}

	/**
	 * Validates the operands through the parent class, then checks the data type.
	 */
	@Override
	public void validate() throws QueryException {
		super.validate();
		getDataType();
	}

	/**
	 * True when any operand contains a division at any depth.
	 */
	@Override
	public boolean hasDivision() {
		for (Expression e : fOperands) {
			if (e.hasDivision())
				return true;
		}
		return false;
	}

	@Override
	public String getDataType() throws QueryException {
		return "varchar";
	}

	public void setOperator(String operator) {
		fOperator = operator;
	}

	public String getOperator() {
		return fOperator;
	}

	/**
	 * Operands are joined by the operator with spaces and no parentheses: "and" over a, b, c gives
	 * "a and b and c".
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();

		int len = fOperands.size();
		for (int i = 0; i < len; i++) {
			if (i > 0)
				buf.append(" " + fOperator + " ");
			Expression operand = fOperands.get(i);
			String text = operand.toString();
			buf.append(text);
		}
		return buf.toString();
	}

}
