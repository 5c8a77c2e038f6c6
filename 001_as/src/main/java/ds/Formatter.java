package ds;

/**
 * Common base class for various DataServer Formatter classes.
 */
public abstract class Formatter {
	
	String fPattern;
	
	Formatter fBefore;
	
	/**
	 * Constructs a new instance of this class.
	 */
	public Formatter(String pattern) {
		fPattern = pattern;
	}
	
	/**
	 * Returns a new formatted value, given the original value and a row of data.
	 */
	public abstract String format(String value, IRow row) throws QueryException;
	
	/**
	 * Adds a chained formatter that should run <i>before</i> this one in the chain.
	 */
	public void addChainedFormatter(Formatter before) {
		// Replaces any earlier predecessor, so each formatter holds at most one; longer chains are
		// built by chaining onto the predecessor.
		fBefore = before;
	}
	
	/**
	 * Executes chained formatters leading into this one, given the original value and a row of
	 * data.
	 */
	public String formatChain(String value, IRow row) throws QueryException {
		// Recursion runs the earliest formatter first: for the chain A before B before C,
		// C.formatChain returns C(B(A(value))).
		if (fBefore != null) {
			value = fBefore.formatChain(value, row);
		}
		return format(value, row);
	}
	
	/**
	 * Returns the formatter chained in front of this one, or null if none.
	 */
	public Formatter getBefore() {
		return fBefore;
	}

}
