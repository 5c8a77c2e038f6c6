package ds;

import java.util.TreeSet;

/**
 * A set of strings that is iterated in the alphabetical order.
 */
public class OrderedStringSet extends TreeSet<String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Get the string array from this ordered string set.
	 * @return The string array of this ordered string set.
	 */
	public String[] toArray()
	{
		// A zero-length array lets the set allocate one of the right size. The strings come out in
		// ascending natural order.
		return super.toArray(new String[0]);
	}
	
	/**
	 * Default constructor.
	 */
	public OrderedStringSet(){}

}
