package ds;

import java.util.ArrayList;

/**
 * Growable list of int values that hands them back as a plain int array.
 */
public class IntArray extends ArrayList<Integer>
{
	private static final long serialVersionUID = 1L;

	/**
	 * The values in list order.
	 */
	public int[] getArray()
	{
		int[] array = new int[size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = get(i);
		}
		return array;
	}
}
