/*
 * Parses a calculation JSON string into the name and type of an snc_variable call. The expression
 * must be a function expression with exactly three operands whose second and third are literals;
 * these give the variable name and the type, and the first operand is not inspected. A failed
 * check throws QueryException, and JSON parse failures are rethrown as DataServerException.
 */
package as;

import ds.DataServerException;
import ds.QueryException;

import java.util.ArrayList;

import org.json.JSONException;

public class ServiceNowVariable
{
	String fVariableName;
	String fType;
	
	public ServiceNowVariable(String calculation) throws DataServerException {
		try {
	    	Expression expression = Expression.fromJSONString(calculation);
			if (!(expression instanceof FunctionExpression))
				throw new QueryException("Unsupported calculation type in list view");
			FunctionExpression fe = (FunctionExpression) expression;
			
			ArrayList<Expression> operands = fe.getOperands();
			if (operands.size() !=3)
				throw new QueryException("Wrong number of arguments in snc_variable function");
			
			Expression variableName = operands.get(1);
			if (!(variableName instanceof LiteralExpression))
				throw new QueryException("Wrong type of argument in snc_variable function - second argument");
			fVariableName =  ((LiteralExpression)variableName).getValue();
			
			Expression type = operands.get(2);
			if (!(type instanceof LiteralExpression))
				throw new QueryException("Wrong type of argument in snc_variable function - third argument");
			fType =  ((LiteralExpression)type).getValue();
			
		} catch (JSONException e) {
			throw new DataServerException(e);
		}
	}
	

	
	public String getVariableName() {
		return fVariableName;
	}
	
	/**
	 * Returns the type taken from the third operand.
	 */
	public String fType() {
		return fType;
	}
}
