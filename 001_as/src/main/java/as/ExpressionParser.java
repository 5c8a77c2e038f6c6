package as;

import ds.QueryException;
import ds.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Class responsible for parsing calculation expressions of pivot fields,
 * list fields, or list field groups into an appropriate expression.
 * Token types: 1 plus, 2 minus, 3 multiply, 4 divide, 5 open parenthesis,
 * 6 close parenthesis, 7 constant, 8 field, 9 function, 10 literal, 11 comma.
 */
public class ExpressionParser {

	// Labels for users
	public final static String PARSER_TYPE_CALCULATED_COLUMN = "calculated column";
	public final static String PARSER_TYPE_CALCULATED_VALUE = "calculated value";
	public final static String PARSER_TYPE_CALCULATED_FIELD = "calculated field";

	// The type of field being parsed
	private String fType = PARSER_TYPE_CALCULATED_VALUE;

	// Error messages
	private static final String NO_LEFT_OPERAND = "operator \"{0}\" without a left operand";
	private static final String NO_RIGHT_OPERAND = "operator \"{0}\" without a right operand";

	/**
	 * Sets the type of whatever is being parsed
	 */
	public void setType (String type)
	{
		fType = type;
	}

	/**
	 * Converts a string containing a calculation into an Expression
	 */

	public static Expression parseCalculatedValue (String calculation) throws QueryException
	{
		return parse (calculation, PARSER_TYPE_CALCULATED_VALUE);
	}

	public static Expression parseCalculatedColumn (String calculation) throws QueryException
	{
		return parse (calculation, PARSER_TYPE_CALCULATED_COLUMN);
	}

	public static Expression parseCalculatedField (String calculation) throws QueryException
	{
		return parse (calculation, PARSER_TYPE_CALCULATED_FIELD);
	}

	public static Expression parse (String calculation, String type) throws QueryException
	{
		ExpressionTokenArray list = ExpressionToken.tokenize (calculation);
		ExpressionParser parser = new ExpressionParser ();
		parser.setType (type);
		return parser.parse (list);
	}

	/**
	 * Converts a ExpressionTokenArray containing a (part of the) calculation into an Expression
	 */
	public Expression parse (ExpressionTokenArray tokens) throws QueryException
	{
		if (tokens.size () == 0)
			throw new QueryException ("Calculation is empty!", null);
		// Precedence runs from lowest to highest: comparisons, then + and -, then * and /, then
		// single terms. A leading minus applies to the single term after it, so "-2+3" is (-2)+3.
		return parseLogical (tokens);
	}

	/**
	 * Handles comparisons and logical operators
	 */
	private Expression parseLogical (ExpressionTokenArray tokens) throws QueryException
	{
		int depth = 0;
		int operatorLocation = -1;
		int len = tokens.size ();
		for (int i = 0; i < len; i++) {
			int type = tokens.get (i).getType ();
			if (type == 5) {
				depth++;
			} else if (type == 6) {
				// Only this level reports a stray close parenthesis. The lower levels just count
				// depth, because every expression enters through here.
				if (--depth < 0)
					errorInCalculation ("close parenthesis without a matching open parenthesis");
			} else if (depth == 0 && tokens.get (i).isLogicalOperator ()) {
				// The last top-level operator is kept, so the split happens at the rightmost
				// operator.
				operatorLocation = i;
			}
		}
		if (operatorLocation != -1) {
			String operator = tokens.get (operatorLocation).getValue ();
			if (operatorLocation == 0)
				errorInCalculation (MessageFormat.format (NO_LEFT_OPERAND, operator));
			if (operatorLocation == len - 1)
				errorInCalculation (MessageFormat.format (NO_RIGHT_OPERAND, operator));
			ExpressionTokenArray left = tokens.slice (0, operatorLocation);
			ExpressionTokenArray right = tokens.slice (operatorLocation + 1, len);
			Expression leftOperand = parseSum (left);
			Expression rightOperand = parseSum (right);
			ArrayList<Expression> operands = new ArrayList<Expression> ();
			operands.add (leftOperand);
			operands.add (rightOperand);
			// Both sides are parsed before this check, so operand errors are reported before the
			// disallowed comparison.
			if (fType.equals (PARSER_TYPE_CALCULATED_VALUE) || fType.equals (PARSER_TYPE_CALCULATED_COLUMN)) {
				throw new QueryException (MessageFormat.format ("A comparison operator \"{0}\" is not allowed", operator), null);
			} else {
				return new LogicalExpression (operator, operands);
			}
		} else {
			if (depth > 0)
				errorInCalculation ("open parenthesis without a matching close parenthesis");
			return parseSum (tokens);
		}
	}

	/**
	 * Handles addition and subtraction binary operations
	 */
	private Expression parseSum (ExpressionTokenArray tokens) throws QueryException
	{
		int depth = 0;
		int operatorLocation = -1;
		int len = tokens.size ();
		for (int i = 0; i < len; i++) {
			int type = tokens.get (i).getType ();
			if (type == 5) {
				depth++;
			} else if (type == 6) {
				depth--;
			} else if (depth == 0 && (type == 1 || (type == 2 && i > 0))) {
				// Splitting at the rightmost operator makes the chain left-associative. For
				// example, "a-b-c" parses as (a-b)-c. A minus at the start is a sign.
				operatorLocation = i;
			}
		}
		if (operatorLocation != -1) {
			String operator = tokens.get (operatorLocation).getValue ();
			if (operatorLocation == 0)
				errorInCalculation (MessageFormat.format (NO_LEFT_OPERAND, operator));
			if (operatorLocation == len - 1)
				errorInCalculation (MessageFormat.format (NO_RIGHT_OPERAND, operator));
			ExpressionTokenArray left = tokens.slice (0, operatorLocation);
			ExpressionTokenArray right = tokens.slice (operatorLocation + 1, len);
			Expression leftOperand = parseSum (left);
			// The right side goes to parseFactor, not parseSum, because it holds no top-level + or
			// -.
			Expression rightOperand = parseFactor (right);
			ArrayList<Expression> operands = new ArrayList<Expression> ();
			operands.add (leftOperand);
			operands.add (rightOperand);
			return new CalculatedExpression (operator, operands);
		} else if (depth > 0) {
			errorInCalculation ("open parenthesis without a matching close parenthesis");
		}
		return parseFactor (tokens);
	}

	/**
	 * Handles multiplication and division binary operations
	 */
	private Expression parseFactor (ExpressionTokenArray tokens) throws QueryException
	{
		int depth = 0;
		int operatorLocation = -1;
		int len = tokens.size ();
		for (int i = 0; i < len; i++) {
			int type = tokens.get (i).getType ();
			if (type == 5) {
				depth++;
			} else if (type == 6) {
				depth--;
			} else if (depth == 0 && (type == 3 || type == 4)) {
				// Splitting at the rightmost operator makes this left-associative too. For
				// example, "a/b*c" parses as (a/b)*c.
				operatorLocation = i;
			}
		}
		if (operatorLocation != -1) {
			String operator = tokens.get (operatorLocation).getValue ();
			if (operatorLocation == 0)
				errorInCalculation (MessageFormat.format (NO_LEFT_OPERAND, operator));
			if (operatorLocation == len - 1)
				errorInCalculation (MessageFormat.format (NO_RIGHT_OPERAND, operator));
			ExpressionTokenArray left = tokens.slice (0, operatorLocation);
			ExpressionTokenArray right = tokens.slice (operatorLocation + 1, len);
			Expression leftOperand = parseFactor (left);
			Expression rightOperand = parseArgument (right);
			ArrayList<Expression> operands = new ArrayList<Expression> ();
			operands.add (leftOperand);
			operands.add (rightOperand);
			return new CalculatedExpression (operator, operands);
		}
		return parseArgument (tokens);
	}

	/**
	 * Converts the term from the starting element of the list, into an expression
	 * of the appropriate type (a constant expression, a field expression, a parenthesized
	 * expression or a function
	 */
	private Expression parseArgument (ExpressionTokenArray tokens) throws QueryException
	{
		int firstTokenType = tokens.get (0).getType ();
		String firstTokenValue = tokens.get (0).getValue ();
		int len = tokens.size ();
		if (firstTokenType == 2) {
			if (len == 1)
				errorInCalculation (MessageFormat.format (NO_RIGHT_OPERAND, firstTokenValue));
			ArrayList<Expression> negated = new ArrayList<Expression> ();
			negated.add (parseArgument (tokens.slice (1, len)));
			return new CalculatedExpression (Expression.OPERATOR_MINUS, negated);
		}
		if (firstTokenType == 5) {
			// The opening parenthesis must close at the last token. For example, "(a)b" is
			// rejected here.
			if (tokens.get (len - 1).getType () != 6)
				errorInCalculation ("unexpected text \"" + tokens.get (len - 1).getValue () + "\" after close parenthesis. Perhaps missing an operator");
			// Two tokens starting with an open parenthesis can only be "()".
			if (len == 2)
				errorInCalculation ("nothing inside the parenthesis");
			ExpressionTokenArray inner = tokens.slice (1, len - 1);
			return parse (inner);
		} else {
			if (len > 1) {
				if (firstTokenType == 9) {
					// The shape must be function, open parenthesis, arguments, close parenthesis.
					// The arguments are the tokens from index 2 up to the last token.
					if (len < 3 || tokens.get (1).getType () != 5 || tokens.get (len - 1).getType () != 6)
						errorInCalculation ("A function, \"" + firstTokenValue	+ "\" must be followed by an expression in parenthesis. Perhaps it's not a function and it's missing quotes");
					ExpressionTokenArray inner = tokens.slice (2, len - 1);
					return parseFunction (firstTokenValue, inner);
				} else {
					errorInCalculation ("unexpected text \"" + tokens.get (1).getValue () + "\". Perhaps missing an operator.");
				}
			}
		}
		if (firstTokenType == 7) {
			return new ConstantExpression (firstTokenValue);
		} else if (firstTokenType == 10) 
			return new LiteralExpression (StringUtil.stripSingleQuotes (firstTokenValue));
		else if (firstTokenType == 8) {
			// Calculated columns keep the field token as written, while the other parser types
			// strip its quotes.
			if (fType.equals (PARSER_TYPE_CALCULATED_COLUMN))
				return new PivotColumnExpression (firstTokenValue);				
			if (fType.equals (PARSER_TYPE_CALCULATED_FIELD))
				return new ListFieldExpression (StringUtil.stripQuotes (firstTokenValue));
			else {
				return new PivotFieldExpression (StringUtil.stripQuotes (firstTokenValue));
			}
		} else
			throw new QueryException ("Unexpected token while parsing a calculation: " + firstTokenValue, null);
	}

	/**
	 * Handles a function, converting the argument into an expression and creating the
	 * appropriate expression 
	 */
	private Expression parseFunction (String functionName, ExpressionTokenArray tokens) throws QueryException
	{
		ArrayList<Expression> operands = new ArrayList<Expression> ();
		ArrayList<ExpressionTokenArray> arguments = splitFunctionArguments (tokens);
		for (ExpressionTokenArray argument : arguments) {

			// Convert any false unary minuses to binary before parsing
			ExpressionToken.fixFalseUnaryMinus (argument);

			Expression operand = argument.size () > 0 ? parse (argument) : null;
			operands.add (operand);
		}
		return new FunctionExpression (functionName, operands);
	}

	/**
	 * Splits a function's arguments into the component terms
	 */
	private ArrayList<ExpressionTokenArray> splitFunctionArguments (ExpressionTokenArray tokens) throws QueryException
	{
		ArrayList<ExpressionTokenArray> parts = new ArrayList<ExpressionTokenArray> ();
		// An empty argument list gives a function with no operands.
		if (tokens.size () == 0)
			return parts;
		int j = 0;
		int depth = 0;
		for (int i = 0; i < tokens.size (); i++) {
			int type = tokens.get (i).getType ();
			if (type == 5) {
				depth++;
			} else if (type == 6) {
				depth--;
			} else if (depth == 0 && type == 11) {
				// An empty argument, as in "f(a,,b)" or "f(,a)", is rejected here.
				if (i == j)
					throw new QueryException ("A function argument cannot be empty", null);
				parts.add (tokens.slice (j,i));
				j = i+1;
			}
		}
		// A trailing comma, as in "f(a,)", leaves an empty last argument and is rejected.
		if (j == tokens.size ())
			throw new QueryException ("A function argument cannot be empty", null);
		parts.add (tokens.slice (j,tokens.size ()));
		return parts;
	}

	private void errorInCalculation (String message) throws QueryException
	{
		throw new QueryException ("Error in calculation: " + message, null);
	}
}
