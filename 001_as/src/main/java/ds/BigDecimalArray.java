package ds;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Array of BigDecimal object.
 * Subclass of ArrayList<BigDecimal>
 * Extended to provide additional functionality.
 */
public class BigDecimalArray extends ArrayList<BigDecimal> implements
		IConstants {

	private static final long serialVersionUID = 1L;

	public void sort() {
		Collections.sort(this, new BigDecimalComparator());
	}

	public BigDecimal median() {
		BigDecimalArray list = cloneSkipNulls();
		if (list.size() == 0)
			return null;
		list.sort();
		BigDecimal result;
		if (list.size() % 2 == 1)
			result = list.get(list.size() / 2);
		else {
			BigDecimal m1 = list.get((list.size() / 2) - 1);
			BigDecimal m2 = list.get(list.size() / 2);
			result =
					m1.add(m2).divide(new BigDecimal(2), 6,
							RoundingMode.HALF_UP);
		}
		return result;
	}

	/**
	 * Compute a percentile of the non-null values.
	 * @param aggregateOptions
	 * @return value of percentile
	 */
	public BigDecimal percentile(AggregateOptions aggregateOptions) {
		boolean discrete = aggregateOptions.isTypeDiscrete();
		int percentile = aggregateOptions.getPercentile();	
		BigDecimalArray list = cloneSkipNulls();
		if (list.size() == 0)
			return null;
		list.sort();
		int n = list.size();
		BigDecimal result;

		/* Discrete percentile is a value from the list. */
		if (discrete) {
			int index = (int) ((percentile * (long) n + 99) / 100) - 1;
			result = list.get(index);
		} else {
			/* Interpolated percentile value. */
			double index = (percentile / 100.0) * (n - 1.0);
			int iPart = (int) index;
			double fraction = index - iPart;
			result = list.get(iPart);
			
			/* Check for index on the last element. */
			if ( fraction > 0.0 ) {
				BigDecimal extra = new BigDecimal(fraction).multiply( list.get(iPart+1).subtract(result));
				extra = extra.setScale(6, RoundingMode.HALF_UP);
				result = result.add( extra);
			}
		}
		return result;
	}

	/**
	 * Clone - return a list of non-null elements.
	 * 
	 * @return BigDecimalArray
	 */
	public BigDecimalArray cloneSkipNulls() {
		BigDecimalArray list = new BigDecimalArray();
		for (BigDecimal value : this) {
			if (value != null)
				list.add(value);
		}
		return list;
	}

	class BigDecimalComparator implements Comparator<BigDecimal> {

		@Override
		public int compare(BigDecimal v1, BigDecimal v2) {
			if (v1 == null && v2 == null)
				return 0;
			if (v1 == null)
				return -1;
			if (v2 == null)
				return 1;
			return v1.compareTo(v2);
		}
	}

}
