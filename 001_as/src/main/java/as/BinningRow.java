/*
 * Builds a binning setup on top of Binning, either from a stored row or from request parameters,
 * and writes it back to JSON or to a row. Both constructors, toJSON and applyToRow use the same
 * nine "binning_*" keys. validate checks the setup against the data type of the binned field. The
 * binning type and the bin-boundary setting must be accepted choice values, and a diverging
 * binning needs a valid neutral value. A user defined binning needs exactly n labels, the matching
 * count of "To" values, each parseable and strictly increasing. Every failure is raised as a
 * QueryException carrying one of the message formats below.
 */
package as;

import ds.Binning;
import ds.DataServerException;
import ds.DurationFormatter;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class BinningRow extends Binning implements IConstants,  IAppConstants
	{
	private static final String BAD_TYPE = "Error: invalid binning type: \"{0}\"";
	private static final String BAD_INCLUSIVE_OF = "Error: invalid setting for bin boundaries: \"{0}\"";
	private static final String BAD_INTEGER = "Invalid integer value: \"{0}\"";
	private static final String BAD_DECIMAL = "Invalid decimal value: \"{0}\"";
	private static final String BAD_DATE = "Invalid date value: \"{0}\"";
	private static final String BAD_DURATION = "Invalid duration/age value: \"{0}\"";
	private static final String INCORRECT_NUMBER_OF_LABELS = "Incorrect number of labels \"{0,number,integer}\" != \"{1,number,integer}\"";
	private static final String INCORRECT_NUMBER_OF_BREAKS = "Incorrect number of \"To\" values \"{0,number,integer}\" != \"{1,number,integer}\"";
	private static final String BREAKS_MUST_BE_INCREASING = "\"To\" values must be increasing: \"{0}\" is not less than \"{1}\"";
	
//	----------------------------------------------------------------------------------------------------
	public BinningRow(IRow row) throws QueryException
		{
		// binning_n defaults to 0 when absent, and only a positive value is applied, so a missing
		// or non-positive value leaves N as Binning set it.
		int n = row.getIntValue("binning_n", 0);
		if (n > 0) setN(n);
		setType(row.getValue("binning_type"));
		setNeutral(row.getValue("binning_neutral"));
		setAge(row.getBooleanValue("binning_age"));
		setInclusiveOf(row.getValue("binning_inclusive_of"));
		setFirstOpen(row.getBooleanValue("binning_first_open"));
		setLastOpen(row.getBooleanValue("binning_last_open"));
		// Breaks and labels arrive as one string each, the same single-string form that toJSON and
		// applyToRow write back through the CSV getters.
		setBreaks(row.getValue("binning_breaks"));
		setLabels(row.getValue("binning_labels"));
		}
		
//	----------------------------------------------------------------------------------------------------
	public BinningRow(Processor processor, HttpServletRequest request) throws QueryException
		{
		// Mirrors the row constructor key for key, with the same rule that only a positive
		// binning_n is applied.
		int n = processor.getIntParameter(request, "binning_n", 0);
		if (n > 0) setN(n);
		setType(processor.getParameter(request, "binning_type"));
		setNeutral(processor.getParameter(request, "binning_neutral"));
		setAge(processor.getBooleanParameter(request, "binning_age"));
		setInclusiveOf(processor.getParameter(request, "binning_inclusive_of"));
		setFirstOpen(processor.getBooleanParameter(request, "binning_first_open"));
		setLastOpen(processor.getBooleanParameter(request, "binning_last_open"));
		setBreaks(processor.getParameter(request, "binning_breaks"));
		setLabels(processor.getParameter(request, "binning_labels"));
		}

//	----------------------------------------------------------------------------------------------------
	public JSONObject toJSON() throws JSONException, QueryException
		{
		JSONObject json = new JSONObject();
		json.put("binning_n", getN());
		json.put("binning_type", getType());
		json.put("binning_neutral", getNeutral());
		json.put("binning_age", isAge());
		json.put("binning_inclusive_of", getInclusiveOf());
		json.put("binning_first_open", isFirstOpen());
		json.put("binning_last_open", isLastOpen());
		json.put("binning_breaks", getBreaksCSV());
		json.put("binning_labels", getLabelsCSV());
		// Only user defined binnings get a choice_list, and generateChoiceList is called before
		// getChoiceList is read.
		if (getType().equals("user defined"))
			{
			generateChoiceList();
			json.put("choice_list", getChoiceList().toJSONArray());
			}
		return json;
		}

//	----------------------------------------------------------------------------------------------------
	public void applyToRow(IRow row) throws QueryException
		{
		// Writes the same keys the row constructor reads, so a row written here can be read back
		// into an equal setup.
		row.setIntValue("binning_n", getN());
		row.setValue("binning_type", getType());
		row.setValue("binning_neutral", getNeutral());
		row.setBooleanValue("binning_age", isAge());
		row.setValue("binning_inclusive_of", getInclusiveOf());
		row.setBooleanValue("binning_first_open", isFirstOpen());
		row.setBooleanValue("binning_last_open", isLastOpen());
		row.setValue("binning_breaks", getBreaksCSV());
		row.setValue("binning_labels", getLabelsCSV());
		}
		
//	----------------------------------------------------------------------------------------------------
	public void validate(String dataType) throws DataServerException, NumberFormatException, ParseException
		{
		String type = getType(); 
		// An empty type is rejected before the choice check; nullToBlank keeps the message
		// readable when the type is null.
		if (StringUtil.empty(type) || !Processor.validateChoiceField("as_pivot_field", "binning_type", type))
			throw new QueryException(MessageFormat.format(BAD_TYPE, StringUtil.nullToBlank(type)), null);
		
		// A datetime field binned by age is checked as a duration, so its breaks and neutral must
		// be whole numbers rather than dates. Reassigning the parameter affects every check below.
		if (dataType.equals("datetime") && isAge()) dataType = "duration";
		
		// Only diverging binnings use a neutral value, so other types never have it checked.
		if (type.equals("diverging")) validateValue(getNeutral(), dataType);
		
		String inclusiveOf = getInclusiveOf();
		if (StringUtil.empty(inclusiveOf) || !Processor.validateChoiceField("as_pivot_field", "binning_inclusive_of", inclusiveOf))
			throw new QueryException(MessageFormat.format(BAD_INCLUSIVE_OF, StringUtil.nullToBlank(inclusiveOf)), null);

		if (type.equals("user defined"))
			{
			int n = getN();
			StringArray breaks = getBreaks();
			StringArray labels = getLabels();
			if (labels.size() != n)
				throw new QueryException(MessageFormat.format(INCORRECT_NUMBER_OF_LABELS, labels.size(), n), null);
			// Example with n = 4 bins: there are 3 inner boundaries. Both ends closed adds a lower
			// and an upper bound, giving 5. First end open gives 4, and both ends open gives 3.
			int numOfBreaks = (n - 1) + (isFirstOpen() ? 0 : 1) + (isLastOpen() ? 0 : 1);
			if (breaks.size() != numOfBreaks)
				throw new QueryException(MessageFormat.format(INCORRECT_NUMBER_OF_BREAKS, breaks.size(), numOfBreaks), null);
			for (String value : breaks)
				validateValue(value, dataType);
			// Runs only after every break has passed validateValue, so the parsing inside the
			// increasing checks does not meet a badly formatted value of a known type.
			checkIncreasing(breaks, dataType);
			}
		}
		
//	----------------------------------------------------------------------------------------------------
	private void checkIncreasing(StringArray breaks, String dataType) throws ParseException, NumberFormatException, DataServerException
		{
		// Any other data type is not checked at all and raises nothing, matching validateValue.
		if (dataType.equals("int"))
			checkIncreasingIntOrDuration(breaks, dataType);
		else if (dataType.equals("decimal"))
			checkIncreasingDecimal(breaks);
		else if (dataType.equals("datetime"))
			 checkIncreasingDatetime(breaks);
		else if (dataType.equals("duration"))
			checkIncreasingIntOrDuration(breaks, dataType);
		}
		
//	----------------------------------------------------------------------------------------------------
	private void checkIncreasingDatetime(StringArray breaks) throws QueryException, ParseException
		{
		Date v[] = new Date[breaks.size()];
		for (int i=0; i<v.length; ++i)
			{
			v[i] = StringUtil.dateFromStringUTC(breaks.get(i));
			// Equal neighbours are rejected because compareTo <= 0 fails, so breaks must be
			// strictly increasing.
			if (i > 0 && v[i].compareTo(v[i-1]) <= 0)
				throw new QueryException(MessageFormat.format(BREAKS_MUST_BE_INCREASING, breaks.get(i-1), breaks.get(i)), null);
			}
		}

//	----------------------------------------------------------------------------------------------------
	private void checkIncreasingDecimal(StringArray breaks) throws QueryException
		{
		BigDecimal v[] = new BigDecimal[breaks.size()];
		for (int i=0; i<v.length; ++i)
			{
			// BigDecimal compareTo ignores scale, so "1.0" followed by "1.00" counts as equal and
			// is rejected.
			v[i] = new BigDecimal(breaks.get(i));
			if (i > 0 && v[i].compareTo(v[i-1]) <= 0)
				throw new QueryException(MessageFormat.format(BREAKS_MUST_BE_INCREASING, breaks.get(i-1), breaks.get(i)), null);
			}
		}

//	----------------------------------------------------------------------------------------------------
	private void checkIncreasingIntOrDuration(StringArray breaks, String dataType) throws QueryException
		{
		long v[] = new long[breaks.size()];
		for (int i=0; i<v.length; ++i)
			{
			// Int and duration breaks are both parsed as long. For durations, the message shows
			// both values passed through DurationFormatter instead of the raw numbers.
			v[i] = Long.parseLong(breaks.get(i));
			if (i > 0 && v[i] <= v[i-1])
				{
				String from = breaks.get(i-1), to = breaks.get(i);
				if (dataType.equals("duration"))
					{
					from = new DurationFormatter().format(from);
					to = new DurationFormatter().format(to);
					}
				throw new QueryException(MessageFormat.format(BREAKS_MUST_BE_INCREASING, from, to), null);
				}
			}
		}

//	----------------------------------------------------------------------------------------------------
	private void validateValue(String value, String dataType) throws QueryException
		{
		// Each branch only tries to parse the value and discards the result. A failure becomes a
		// QueryException naming the bad value. The duration branch catches any Exception, not only
		// NumberFormatException. Unknown data types accept every value.
		if (dataType.equals("int")) 
			try { Long.parseLong(value); }
			catch (NumberFormatException e) { throw new QueryException(MessageFormat.format(BAD_INTEGER, value), null); }
		else if (dataType.equals("decimal")) 
			try { new BigDecimal(value); }
			catch (NumberFormatException e) { throw new QueryException(MessageFormat.format(BAD_DECIMAL, value), null); }
		else if (dataType.equals("datetime")) 
			try { StringUtil.dateFromStringUTC(value); }
			catch (ParseException e) { throw new QueryException(MessageFormat.format(BAD_DATE, value), null); }
		else if (dataType.equals("duration")) 
			try { Long.parseLong(value); }
			catch (Exception e) { throw new QueryException(MessageFormat.format(BAD_DURATION, value), null); }
		}
	}
