package ds;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/**
 * Groups the values of a field into N bins.
 * <p>
 * Types: "linear" splits the range of the values into N bins of equal width; "diverging" does the
 * same over a range centred on the neutral value; "quantile" puts about as many values
 * into each bin (with only the range known it splits like linear); "user defined" takes its bins
 * from the breaks: each pair of neighbouring breaks bounds one bin, and an open first or last bin
 * adds a bin below the first or above the last break. The first and last bins of the other types
 * are open, so every value of the range falls in a bin.
 * <p>
 * inclusiveOf tells which end a bin includes: "low end" gives [low, high), "high end" (low, high].
 * <p>
 * An age binning of a datetime field bins the age of each value in seconds (now minus the value);
 * its breaks and neutral value are then seconds too. The conditions of an age bin are on the
 * datetime field itself, with the dates the ages stand for now.
 * <p>
 * Each bin is a choice: its name holds the conditions that select the bin, for example
 * "&gt;=100&amp;&lt;200", so binCondition can make them from the name alone; its label is the
 * user's label for the bin or else shows its bounds, for example "100 - 200".
 */
public class Binning implements IConstants
{
	private static final int DEFAULT_N = 5;
	private static final String NAME_SEPARATOR = "&";
	private static final String LABEL_SEPARATOR = " - ";

	private int fN;
	private String fType = BINNING_TYPE_LINEAR;
	private String fNeutral;
	private boolean fAge;
	private String fInclusiveOf = BINNING_INCLUSIVE_OF_LOW_END;
	private boolean fFirstOpen;
	private boolean fLastOpen;
	private StringArray fBreaks = new StringArray();
	private StringArray fLabels = new StringArray();

	private String fDataType;
	private String fTimeZone = TimeZone.getDefault().getID();
	// Ages are all measured from the same moment.
	private Date fNow = new Date();

	// Range of the values, in the units the bins are computed in (see toNumber).
	private BigDecimal fRangeLow, fRangeHigh;
	// Bounds from the values themselves, set for quantile binning by applyToRowSet.
	private ArrayList<BigDecimal> fQuantileBounds;

	private ArrayList<Bin> fBins;
	private ChoiceList fChoiceList;

	/**
	 * One bin. The bounds are text in the units of the breaks (numbers, dates, or seconds for an
	 * age); a null bound is open. The label bounds are what the label shows.
	 */
	private class Bin
	{
		String low, high;
		String labelLow, labelHigh;

		Bin(String low, String high, String labelLow, String labelHigh)
		{
			this.low = low;
			this.high = high;
			this.labelLow = labelLow;
			this.labelHigh = labelHigh;
		}

		/**
		 * The conditions selecting this bin, joined into the choice name.
		 */
		String getName()
		{
			boolean lowEnd = isLowEndInclusive();
			StringArray parts = new StringArray();
			if (low != null)
				parts.add(boundary(lowEnd ? ">=" : ">", low));
			if (high != null)
				parts.add(boundary(lowEnd ? "<" : "<=", high));
			return StringUtil.join(parts.toArray(), NAME_SEPARATOR);
		}

		String getLabel() throws QueryException
		{
			boolean lowEnd = isLowEndInclusive();
			if (labelLow == null)
				return (lowEnd ? "< " : "<= ") + formatBound(labelHigh);
			if (labelHigh == null)
				return (lowEnd ? ">= " : "> ") + formatBound(labelLow);
			return formatBound(labelLow) + LABEL_SEPARATOR + formatBound(labelHigh);
		}

		boolean contains(BigDecimal value) throws ParseException
		{
			boolean lowEnd = isLowEndInclusive();
			if (low != null) {
				int c = value.compareTo(toNumber(low));
				if (lowEnd ? c < 0 : c <= 0)
					return false;
			}
			if (high != null) {
				int c = value.compareTo(toNumber(high));
				if (lowEnd ? c >= 0 : c > 0)
					return false;
			}
			return true;
		}
	}

//	----------------------------------------------------------------------------------------------------
	public Binning()
	{
	}

//	----------------------------------------------------------------------------------------------------
	/**
	 * The number of bins. Unless set, a user defined binning counts the bins its breaks make, and
	 * the other types have DEFAULT_N.
	 */
	public int getN()
	{
		if (fN > 0)
			return fN;
		if (BINNING_TYPE_USER_DEFINED.equals(fType) && fBreaks.size() > 0)
			return fBreaks.size() - 1 + (fFirstOpen ? 1 : 0) + (fLastOpen ? 1 : 0);
		return DEFAULT_N;
	}

	public void setN(int n)
	{
		fN = n;
	}

	public String getType()
	{
		return fType;
	}

	public void setType(String type)
	{
		fType = type;
	}

	public String getNeutral()
	{
		return fNeutral;
	}

	public void setNeutral(String neutral)
	{
		fNeutral = neutral;
	}

	public boolean isAge()
	{
		return fAge;
	}

	public void setAge(boolean age)
	{
		fAge = age;
	}

	public String getInclusiveOf()
	{
		return fInclusiveOf;
	}

	public void setInclusiveOf(String inclusiveOf)
	{
		fInclusiveOf = inclusiveOf;
	}

	public boolean isFirstOpen()
	{
		return fFirstOpen;
	}

	public void setFirstOpen(boolean firstOpen)
	{
		fFirstOpen = firstOpen;
	}

	public boolean isLastOpen()
	{
		return fLastOpen;
	}

	public void setLastOpen(boolean lastOpen)
	{
		fLastOpen = lastOpen;
	}

	/**
	 * The line is split into entries here and joined back by getBreaksCSV when stored; the labels
	 * work the same way.
	 */
	public void setBreaks(String line)
	{
		fBreaks = new StringArray(StringUtil.splitCSV(StringUtil.nullToBlank(line)));
	}

	public StringArray getBreaks() throws QueryException
	{
		return fBreaks;
	}

	public String getBreaksCSV() throws QueryException
	{
		return StringUtil.joinCSV(fBreaks);
	}

	public void setLabels(String line)
	{
		fLabels = new StringArray(StringUtil.splitCSV(StringUtil.nullToBlank(line)));
	}

	/**
	 * The labels as set until generateChoiceList has made the bins (a query does), then the label
	 * of each bin: the one set for it, or else one that shows its bounds.
	 */
	public StringArray getLabels() throws QueryException
	{
		if (fChoiceList == null)
			return fLabels;
		StringArray labels = new StringArray();
		for (int i = 0; i < fChoiceList.size(); i++)
			labels.add(fChoiceList.get(i).getLabel());
		return labels;
	}

	public String getLabelsCSV() throws QueryException
	{
		return StringUtil.joinCSV(fLabels);
	}

	public void setDataType(String dataType)
	{
		fDataType = dataType;
	}

	/**
	 * The time zone in which datetime values and breaks are read and written.
	 */
	public void setTimeZone(String timeZone)
	{
		fTimeZone = timeZone;
	}

//	----------------------------------------------------------------------------------------------------
	/**
	 * Sets the range of the values from their minimum and maximum, as values of the field. A null
	 * minimum means there are no values, and then no bins but user defined ones.
	 */
	public void setRange(String min, String max) throws QueryException, ParseException
	{
		fBins = null;
		fChoiceList = null;
		if (min == null) {
			fRangeLow = fRangeHigh = null;
			return;
		}
		BigDecimal low = valueToNumber(min);
		BigDecimal high = valueToNumber(max);
		// The oldest date has the greatest age.
		fRangeLow = low.min(high);
		fRangeHigh = low.max(high);
	}

//	----------------------------------------------------------------------------------------------------
	/**
	 * Computes the bins and makes one choice per bin, ordered from 1.
	 */
	public void generateChoiceList() throws QueryException
	{
		computeBins();
		fChoiceList = new ChoiceList();
		for (int i = 0; i < fBins.size(); i++) {
			Bin bin = fBins.get(i);
			ChoiceDescriptor cd = new ChoiceDescriptor();
			cd.setOrder(String.valueOf(i + 1));
			cd.setName(bin.getName());
			String label = (i < fLabels.size()) ? fLabels.get(i) : null;
			cd.setLabel(StringUtil.empty(label) ? bin.getLabel() : label);
			fChoiceList.add(cd);
		}
	}

	public ChoiceList getChoiceList()
	{
		return fChoiceList;
	}

//	----------------------------------------------------------------------------------------------------
	/**
	 * Returns the index of the bin holding the value, or -1 for an empty value or one outside
	 * every bin.
	 */
	public int findProperBinForValue(String value) throws QueryException
	{
		if (fBins == null)
			computeBins();
		if (StringUtil.empty(value))
			return -1;
		try {
			BigDecimal v = valueToNumber(value);
			for (int i = 0; i < fBins.size(); i++) {
				if (fBins.get(i).contains(v))
					return i;
			}
			return -1;
		} catch (ParseException e) {
			throw new QueryException(e);
		}
	}

//	----------------------------------------------------------------------------------------------------
	/**
	 * Replaces each value of the field with the name of its bin. Empty values stay empty (the NULL
	 * bin), and so do values outside every bin.
	 */
	public void applyToRowSet(RowSet rows, String fieldName) throws QueryException
	{
		if (BINNING_TYPE_QUANTILE.equals(fType))
			setQuantileBounds(rows, fieldName);
		generateChoiceList();
		for (IRow row : rows) {
			int bin = findProperBinForValue(row.getValue(fieldName));
			row.setValue(fieldName, (bin == -1) ? null : fChoiceList.get(bin).getName());
		}
	}

	/**
	 * Makes the field of the row set a choice field whose choices are the bins, sorted in bin
	 * order.
	 */
	public void convertFieldToChoice(RowSet rows, String fieldName) throws QueryException
	{
		if (fChoiceList == null)
			generateChoiceList();
		FieldDescriptor field = rows.getTableDescriptor().getField(fieldName);
		field.setType("choice");
		field.setChoiceList(fChoiceList);
		field.setChoiceSortBy("order");
		try {
			field.putAttachedMetaData("binning", "true");
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
	}

//	----------------------------------------------------------------------------------------------------
	/**
	 * The conditions on the item's field that select bin b.
	 */
	public ConditionList getBinConditions(SelectListItem item, int b) throws QueryException
	{
		return binCondition(item.getName(), fChoiceList.get(b).getName());
	}

	/**
	 * The condition that keeps values below the first bin out, for a closed first bin.
	 */
	public Condition getLowBoundaryCondition(SelectListItem item) throws QueryException
	{
		computeBins();
		Bin first = fBins.get(0);
		return binCondition(item.getName(), new Bin(first.low, null, null, null).getName()).get(0);
	}

	/**
	 * The condition that keeps values above the last bin out, for a closed last bin.
	 */
	public Condition getHighBoundaryCondition(SelectListItem item) throws QueryException
	{
		computeBins();
		Bin last = fBins.get(fBins.size() - 1);
		return binCondition(item.getName(), new Bin(null, last.high, null, null).getName()).get(0);
	}

	/**
	 * The one or two conditions on the field named by a bin's choice name: one for an open first
	 * or last bin, two for a bin with both bounds.
	 */
	public static ConditionList binCondition(String fieldName, String keyValue) throws QueryException
	{
		ConditionList list = new ConditionList();
		for (String part : keyValue.split(NAME_SEPARATOR)) {
			int length = (part.startsWith(">=") || part.startsWith("<=")) ? 2 : 1;
			String op = part.substring(0, length);
			Operator operator;
			if (op.equals(">="))
				operator = Operator.GE;
			else if (op.equals("<="))
				operator = Operator.LE;
			else if (op.equals(">"))
				operator = Operator.GT;
			else if (op.equals("<"))
				operator = Operator.LT;
			else
				throw new QueryException("Invalid bin value: \"" + keyValue + "\"", null);
			list.add(new PredicateCondition(fieldName, operator, part.substring(length)));
		}
		return list;
	}

//	----------------------------------------------------------------------------------------------------
	private boolean isLowEndInclusive()
	{
		return !BINNING_INCLUSIVE_OF_HIGH_END.equals(fInclusiveOf);
	}

	/**
	 * True when the values binned are ages of datetime values.
	 */
	private boolean isAgeOfDatetime()
	{
		return fAge && "datetime".equals(fDataType);
	}

	private boolean isDatetime()
	{
		return !fAge && "datetime".equals(fDataType);
	}

	/**
	 * One condition of a choice name: the operator and the bound as a value of the field. An age
	 * bound becomes the date of that age, which turns the comparison around: an age of at least
	 * 30 days is a date no later than 30 days ago.
	 */
	private String boundary(String op, String bound)
	{
		if (!isAgeOfDatetime())
			return op + bound;
		String date = StringUtil.ageToDate(fNow, bound, fTimeZone);
		String reversed = op.replace('<', '!').replace('>', '<').replace('!', '>');
		return reversed + date;
	}

	/**
	 * A bound as a label shows it: ages and durations formatted as durations.
	 */
	private String formatBound(String bound) throws QueryException
	{
		if (fAge || "duration".equals(fDataType))
			return new DurationFormatter().format(bound);
		return bound;
	}

	/**
	 * A bound or break as a number: seconds since 1970 for a datetime, else the number itself
	 * (seconds for an age or a duration).
	 */
	private BigDecimal toNumber(String bound) throws ParseException
	{
		if (isDatetime())
			return BigDecimal.valueOf(StringUtil.dateFromString(bound, fTimeZone).getTime() / 1000);
		return new BigDecimal(bound);
	}

	/**
	 * A value of the field as a number in the units of the bins: its age in seconds for an age
	 * binning.
	 */
	private BigDecimal valueToNumber(String value) throws ParseException
	{
		if (isAgeOfDatetime())
			return new BigDecimal(StringUtil.calculateAge(fNow, value, fTimeZone));
		return toNumber(value);
	}

	/**
	 * The bound text for a computed number: whole seconds as a date for a datetime, whole numbers
	 * for integers, ages and durations, and decimals without trailing zeroes.
	 */
	private String toBound(BigDecimal number)
	{
		if ("decimal".equals(fDataType) && !fAge)
			return StringUtil.trimTrailingZeroes(number.setScale(DEFAULT_SCALE, RoundingMode.HALF_UP).toPlainString());
		long whole = number.setScale(0, RoundingMode.HALF_UP).longValue();
		if (isDatetime())
			return StringUtil.stringFromDate(new Date(whole * 1000), fTimeZone);
		return String.valueOf(whole);
	}

//	----------------------------------------------------------------------------------------------------
	private void computeBins() throws QueryException
	{
		fBins = new ArrayList<Bin>();
		if (BINNING_TYPE_USER_DEFINED.equals(fType)) {
			int last = fBreaks.size() - 1;
			if (last < 0)
				return;
			if (fFirstOpen)
				fBins.add(new Bin(null, fBreaks.get(0), null, fBreaks.get(0)));
			for (int i = 0; i < last; i++)
				fBins.add(new Bin(fBreaks.get(i), fBreaks.get(i + 1), fBreaks.get(i), fBreaks.get(i + 1)));
			if (fLastOpen)
				fBins.add(new Bin(fBreaks.get(last), null, fBreaks.get(last), null));
			return;
		}
		if (fRangeLow == null)
			return;

		int n = getN();
		ArrayList<BigDecimal> bounds = fQuantileBounds;
		if (bounds == null || !BINNING_TYPE_QUANTILE.equals(fType)) {
			BigDecimal low = fRangeLow, high = fRangeHigh;
			if (BINNING_TYPE_DIVERGING.equals(fType) && !StringUtil.empty(fNeutral)) {
				try {
					BigDecimal neutral = toNumber(fNeutral);
					BigDecimal d = high.subtract(neutral).max(neutral.subtract(low));
					low = neutral.subtract(d);
					high = neutral.add(d);
				} catch (ParseException e) {
					throw new QueryException(e);
				}
			}
			BigDecimal width = high.subtract(low).divide(new BigDecimal(n), DEFAULT_SCALE, RoundingMode.HALF_UP);
			bounds = new ArrayList<BigDecimal>();
			for (int i = 0; i < n; i++)
				bounds.add(low.add(width.multiply(new BigDecimal(i))));
			bounds.add(high);
		}
		for (int i = 0; i < n; i++) {
			String low = toBound(bounds.get(i)), high = toBound(bounds.get(i + 1));
			fBins.add(new Bin(i == 0 && (n > 1 || !isLowEndInclusive()) ? null : low,
					i == n - 1 && (n > 1 || isLowEndInclusive()) ? null : high, low, high));
		}
	}

	/**
	 * Quantile bounds from the non-empty values of the field in the rows: bound i is the value i/N
	 * of the way through them in order, and the last bound is the greatest value.
	 */
	private void setQuantileBounds(RowSet rows, String fieldName) throws QueryException
	{
		try {
			ArrayList<BigDecimal> values = new ArrayList<BigDecimal>();
			for (IRow row : rows) {
				String value = row.getValue(fieldName);
				if (!StringUtil.empty(value))
					values.add(valueToNumber(value));
			}
			if (values.size() == 0)
				return;
			Collections.sort(values);
			int n = getN();
			fQuantileBounds = new ArrayList<BigDecimal>();
			for (int i = 0; i < n; i++)
				fQuantileBounds.add(values.get(i * values.size() / n));
			fQuantileBounds.add(values.get(values.size() - 1));
		} catch (ParseException e) {
			throw new QueryException(e);
		}
	}
}
