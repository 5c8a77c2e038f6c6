/*
 * A serializable ArrayList of ExpressionToken; slice copies the tokens from fromIndex inclusive to
 * toIndex exclusive into a new, independent ExpressionTokenArray.
 */
package as;

import java.util.ArrayList;
import java.util.Collection;

public class ExpressionTokenArray extends ArrayList<ExpressionToken> {
	private static final long serialVersionUID = 1L;
  
	public ExpressionTokenArray() {
		super();
	}
	
	public ExpressionTokenArray(Collection<ExpressionToken> list) {
		super(list);
	}

	public ExpressionTokenArray slice(int fromIndex, int toIndex) {
		return new ExpressionTokenArray(subList(fromIndex, toIndex));
	}
}
