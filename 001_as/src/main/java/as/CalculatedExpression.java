/*
 * Models an arithmetic node made of one operator applied to a list of operand expressions, which
 * may themselves be calculations. It can be built directly or from a JSON object and written back
 * to JSON tagged as type "calculation". Validation runs the base-class checks and then derives the
 * result data type, which throws if an operand is not numeric. toString renders the tree as infix
 * text and adds parentheses only where precedence demands them.
 */
package as;

import ds.DataServerException;
import ds.QueryException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalculatedExpression extends AbstractOperandsExpression {

	private String fOperator;

	public CalculatedExpression() {

	}

	public CalculatedExpression(String operator,ArrayList<Expression> operands) {
		super(operands);
		fOperator = operator;
	}

	/**
	 * Both keys are required, and a missing one raises QueryException before anything is parsed;
	 * each array element is parsed recursively through Expression.fromJSON, so nested calculations
	 * rebuild as a tree.
	 */
	public CalculatedExpression(JSONObject json) throws JSONException,DataServerException {
		if ( !json.has("operator") )
			throw new QueryException("operator attribute missing in calculated expression");
		fOperator = json.getString("operator");
		if ( !json.has("operands") )
			throw new QueryException("operands attribute missing in calculated expression");
		fOperands = new ArrayList<Expression>();
		JSONArray arr = json.getJSONArray("operands");
		for ( int i=0;i<arr.length();i++ ) {
			fOperands.add(Expression.fromJSON(arr.getJSONObject(i)));
		}
	}

	@Override
	public JSONObject toJSON() throws DataServerException {
		JSONObject json = new JSONObject();
		try {
			json.put("type","calculation");
			json.put("operator",fOperator);
			JSONArray arr = new JSONArray();
			for ( Expression e : fOperands ) {
				arr.put(e.toJSON());
			}
			json.put("operands",arr);
			return json;
		} catch (JSONException e) {
			throw new DataServerException(e);
		}
	}

	@Override
	public void validate() throws QueryException {
		super.validate();
		// The returned type is discarded; the call is made only so a non-numeric operand raises
		// its exception here.
		getDataType();
	}

	@Override
	public boolean hasDivision() {
		// Checks this node first, then recurses into every operand, so a "/" at any depth makes
		// this true.
		if ( fOperator.equals("/") )
			return true;
		for ( Expression e : fOperands ) {
			if ( e.hasDivision() )
				return true;
		}
		return false;
	}

	/*
	 * Verify that all sub-expressions have numeric data types and return the data type as the combination of the expressions.
	 */
	@Override
	public String getDataType() throws QueryException {
		boolean anyDecimals = false;
		boolean anyDuration = false;
		for ( Expression e : fOperands ) {
			String type = e.getDataType();
			// A duration operand makes the result a duration; the remaining operands are still type-checked.
			if ( type.equals("duration") ) {
				anyDuration = true;
				continue;
			}
			if ( type.equals("decimal") )
				anyDecimals = true;
			if ( !validTypeInNumericCalculation(type) )
				throw new QueryException("Validation Error: non-numeric operand in arithmetic calculation",null);
		}
		// Duration beats decimal: int + duration gives "duration", int + decimal gives "decimal",
		// and int / int gives "decimal" because of the operator.
		if ( anyDuration )
			return "duration";
		if ( anyDecimals || fOperator.equals("/") )
			return "decimal";
		return "int";
	}

	public void setOperator(String operator) {
		fOperator = operator;
	}

	public String getOperator() {
		return fOperator;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		int len = fOperands.size();
		// A single operand is written in prefix form, with a nested calculation wrapped, e.g. "-
		// (a + b)".
		if ( len == 1 ) {
			buf.append(fOperator + " " );
			Expression operand = fOperands.get(0);
			String text = operand.toString();
			if ( operand instanceof CalculatedExpression )
				buf.append("(");
			buf.append(text);
			if ( operand instanceof CalculatedExpression )
				buf.append(")");
			return buf.toString();
		}
		for ( int i=0;i<len;i++ ) {
			if ( i > 0 )
				buf.append(" " + fOperator + " ");
			Expression operand = fOperands.get(i);
			String text = operand.toString();
			boolean parenthesisNeeded = false;
			if ( operand instanceof CalculatedExpression ) {
				String innerOperator = ((CalculatedExpression)operand).getOperator();
				// A leading sum needs no parentheses under "-", since a + b - c reads the same.
				// Under "*" an inner "+" operand renders as "x *  ( a + b ) ", and under "-" at
				// i=1 it renders as "a -  ( b + c ) ".
				if ( !fOperator.equals("+") && !(fOperator.equals("-") && i==0) ) {
					// top-level calculation is not entirely sums or differences, however sub-expression is mixed or entirely sums or differences,
					// make sure sub-expression is enclosed in parentheses
					if (innerOperator.equals("+")||innerOperator.equals("-"))
						parenthesisNeeded = true;
				}
				// if top-level operator is division, put a parenthesis around each operand.
				if ( fOperator.equals("/") ) 
					parenthesisNeeded = true;
			}
			if ( parenthesisNeeded )
				buf.append(" ( ");
			buf.append(text);
			if ( parenthesisNeeded )
				buf.append(" ) ");
		}
		return buf.toString();
	}

}
