package as;

import ds.Operator;
import ds.StringArray;
import ds.StringUtil;

import java.math.BigDecimal;

/**
 * A single token: an int type code (one of the constants below) plus the exact text it was built
 * from.
 */
public class ExpressionToken {	
	public static final int PLUS = 1;
	public static final int MINUS = 2;
	public static final int MULTIPLY = 3;
	public static final int DIVIDE = 4;
	public static final int OPEN_PARENTHESIS = 5;
	public static final int CLOSE_PARENTHESIS = 6;
	public static final int NUMBER = 7;
	public static final int IDENTIFIER = 8;
	public static final int FUNCTION = 9;
	public static final int LITERAL = 10;	
	public static final int COMMA = 11;
	public static final int EQ = 12;
	public static final int NOT_EQ = 13;
	public static final int GT = 14;
	public static final int LT = 15;
	public static final int GE = 16;
	public static final int LE = 17;
	private int fType;
	private String fValue;
	
	public ExpressionToken(int type, String value) { 
		setType(type);
		setValue(value);		
	}

   /**
	* Tokenize a string representing the SQL expression into a list of tokens, in the order they appear
	* in the expression.
	* @param expression
	* @return a list of tokens
	*/
	public static ExpressionTokenArray tokenize(String expression) {
		ExpressionTokenArray list = new ExpressionTokenArray();
		StringArray tokens = splitTokens(expression);
		for (String token : tokens) {		
			list.add(createToken(token));
		}
		// Runs after every token is typed. splitTokens always splits off a leading minus, so only
		// here does "-5 + x" become a single NUMBER "-5".
		fixFalseUnaryMinus(list);
		return list;
	}

   /**
    * If the list starts with a MINUS token followed by a non-negative NUMBER token, the two are merged
    * into a single negative NUMBER token.
    * This function modifies the list passed in.
    * @param list
    */
   public static void fixFalseUnaryMinus(ExpressionTokenArray list) {       
      // Only the first token is examined. A MINUS anywhere else in the list is left for the caller
      // to handle.
      if ((list.size() >= 2) && (list.get(0).getType() == ExpressionToken.MINUS)) {
         if ((list.get(1).getType() == ExpressionToken.NUMBER) &&       
             (list.get(1).getValue().charAt(0) != '-')) {  //negate the value
            String newValue = "-" + list.get(1).getValue();
            list.get(1).setValue(newValue);
            list.remove(0);
         }
      }
   }


	/**
	 * The resulting token is then checked to see if matches a pre-defined token (see ExpressionToken constants).
	 * If it is a match, the proper token is created and returned; otherwise, a function token is assumed and created
	 * @param token
	 * @return
	 */
	private static ExpressionToken createToken(String token) {
		// Order matters: operators are tested before isNumber, then identifiers, then literals.
		// "<>" is also accepted as NOT_EQ.
		if        (token.equals(Operator.EQ.toSQLString())) {
			return new ExpressionToken(ExpressionToken.EQ, token);
		} else if (token.equals(Operator.NOT_EQ.toSQLString()) || token.equals("<>")) {
			return new ExpressionToken(ExpressionToken.NOT_EQ, token);
		} else if (token.equals(Operator.GT.toSQLString())) {
			return new ExpressionToken(ExpressionToken.GT, token);
		} else if (token.equals(Operator.LT.toSQLString())) {
			return new ExpressionToken(ExpressionToken.LT, token);
		} else if (token.equals(Operator.GE.toSQLString())) {
			return new ExpressionToken(ExpressionToken.GE, token);
		} else if (token.equals(Operator.LE.toSQLString())) {
			return new ExpressionToken(ExpressionToken.LE, token);
		} else if (token.equals(",")) {
			return new ExpressionToken(ExpressionToken.COMMA, token);
		} else if (token.equals("+")) {
			return new ExpressionToken(ExpressionToken.PLUS, token);
		} else if (token.equals("-")) {
			return new ExpressionToken(ExpressionToken.MINUS, token);
		} else if (token.equals("*")) {
			return new ExpressionToken(ExpressionToken.MULTIPLY, token);
		} else if (token.equals("/")) {
			return new ExpressionToken(ExpressionToken.DIVIDE, token);
		} else if (token.equals("(")) {
			return new ExpressionToken(ExpressionToken.OPEN_PARENTHESIS, token);
		} else if (token.equals(")")) {
			return new ExpressionToken(ExpressionToken.CLOSE_PARENTHESIS, token);
		} else if (isNumber(token)) {
			return new ExpressionToken(ExpressionToken.NUMBER, token);
		} else if (isIdentifier(token)) {
			return new ExpressionToken(ExpressionToken.IDENTIFIER, token);
		} else if (isLiteral(token)) {
			return new ExpressionToken(ExpressionToken.LITERAL, token);			
		}
		// Anything unmatched becomes FUNCTION, including bare names such as "x" and unterminated
		// literals.
		return new ExpressionToken(ExpressionToken.FUNCTION, token);
	}

	private static boolean isLiteral(String token) {
		// The length check keeps a lone "'" from counting as a literal, since it both starts and
		// ends with a quote.
		return (token.length() >= 2) && (token.charAt(0) == '\'') && token.endsWith("'");
	}

	private static boolean isIdentifier(String token) {
		// charAt(0) relies on splitTokens never emitting an empty token. Only the first character
		// is checked; a closing ']' or '"' is not required.
		return (token.charAt(0) == '[') || (token.charAt(0) == '"');
	}

	private static boolean isNumber(String token) {
		// First, a quick character check so BigDecimal is only tried on tokens that could be numbers.
		for (int i = 0; i < token.length(); i++) {
			char c = token.charAt(i);
			// Since 'e', 'E' and '+' are rejected here, exponent forms like "1E5" never reach
			// BigDecimal. A misplaced '-', as in "1-2", passes this loop and is rejected by
			// BigDecimal.
			if (!(Character.isDigit(c) || (c == '.') || (c == '-')) ) {
				return false;
			}
		}
		
		try {	   
			new BigDecimal(token);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Splits a string into tokens. Token delimiters are ignored if they fall between quotes.
    * This method works fine for a single expression, but it will break down if given an entire SQL
    * command (due to comma separated column list, etc). So don't do that!
	 * @param line
	 * @return
	 */
	private static StringArray splitTokens(String line) {
		// j marks the start of the pending token. The three flags suppress splitting while inside
		// [..], "..." or '...'.
		StringArray tokens = new StringArray();
		boolean quotes = false;
		boolean singleQuotes = false;
		boolean brackets = false;
		String previousToken = null;
		int len = line.length();
		int j = 0;
		for (int i = 0; i < len; i++) {
			char c = line.charAt(i);
			// c2 is 0 on the last character, so the two-character operator lookahead never reads
			// past the end.
			char c2 = (i + 1) < len ? line.charAt(i + 1) : 0;
			
			if(!quotes && !singleQuotes) {
				if (!brackets && c == '[') {
					brackets = true;
				}
				else if (brackets && c == ']') {
					brackets = false;
				}
			}
			
			if (!singleQuotes && c == '"')
				quotes = !quotes;
				
			if (! quotes && c == '\'')
				singleQuotes = !singleQuotes;
			
			// Delimiters count only outside brackets and quotes, so "[a b]" and "'x,y'" each stay
			// one token.
			if (!brackets && (! quotes) && (! singleQuotes)) {
				if ((StringUtil.isWhiteSpace(c) || isOperator(c) || isLogicalOperator(c, c2) || isParenthesis(c) || isComma(c))
					&& !((c == '-') && (j==i) && minusNotAllowedAfter(previousToken)) ) {
					if (i > j) {
						String token = line.substring(j, i);					
						tokens.add(token);
						previousToken = token;
					}
					
					// Skips the delimiter itself, so whitespace never produces a token.
					j = i + 1;
	
					if (isOperator(c) || isParenthesis(c) || isComma(c)) {
						String token = String.valueOf(c);					
						tokens.add(token);
						previousToken = token;
					}
					
					// A two-character operator consumes c2 through i++. For example, "a>=1" yields
					// "a", ">=", "1". A bare "!" is not a delimiter.
					if (isLogicalOperator(c, c2)) {
						int opLen = getLogicalOperatorLength(c, c2);					
						String token = String.valueOf(c);
						if (opLen == 2) {
							token += String.valueOf(c2);
							i++;
							j = i+1;
						}
						tokens.add(token);
						previousToken = token;
					}
				}
			}
			
			// Flushes the final token. The i >= j test skips this when the line ends on a
			// delimiter.
			if ((i == len - 1) && (i >= j)) {
				String token = line.substring(j, i+1);					
				tokens.add(token);
				previousToken = token;
			}
		}
		
		return tokens;
	}

   /**
    * If the given token is a single + - * / or ( character then return true
    * @param previousToken
    * @return
    */
   private static boolean minusNotAllowedAfter(String previousToken) {
      // At the start of the expression this returns false, so a leading minus is split off and
      // later merged by fixFalseUnaryMinus.
      if (previousToken == null) return false;

      char c = previousToken.charAt(0);
      return (previousToken.length() == 1) && (isOperator(c) || (c == '('));
   }

   /**
	 * Determines whether or not the given character is a valid operator delimiter.
	 * @param c
	 * @return
	 */
	private static boolean isOperator(char c) {
		return (c == '+') || (c == '-') || (c == '*') || (c == '/');
	}
	
	private static boolean isLogicalOperator(char c, char c2) {
		return (c == '=') || (c == '<') || (c == '>') || ((c == '!') && (c2 == '='));
	}
	
	private static int getLogicalOperatorLength(char c, char c2) {
		// Only "!=", "<>", "<=" and ">=" pair up. "==" yields two separate "=" tokens.
		return 
			(((c == '!') && (c2 == '=')) || ((c == '<') && (c2 == '>')) || 
			((c == '<') && c2 == '=') || ((c == '>') && (c2 == '='))) 
				? 2 :  
				1;
	}
	
	private static boolean isParenthesis(char c) {
		return (c == '(') || (c == ')');
	}
	
	private static boolean isComma(char c) {
		return (c == ',');
	}
	
	public void setValue(String value) {
		fValue = value;
	}
	
	public String getValue() {
		return fValue;
	}
	
	public void setType(int type) {
		fType = type;
	}

	public int getType() {
		return fType;
	}

	/**
	 * True for the six comparison types only.
	 */
	public boolean isLogicalOperator() {
		return (fType == ExpressionToken.EQ) || (fType == ExpressionToken.NOT_EQ) ||  
			(fType == ExpressionToken.LT) || (fType == ExpressionToken.LE) ||
			(fType == ExpressionToken.GT) || (fType == ExpressionToken.GE);			
	}
	
	@Override
	public String toString() {
		return "token type: " + fType + ": " + fValue;
	}

}
