/*
 * Builds the fixed list of choices shown when a date/time field is grouped by a calendar interval:
 * quarter, month, day of month, day of week or hour of day. The constructor accepts only a name
 * that isFixedChoicesIntervalFunction approves, so getChoiceList always reaches one of its
 * branches. getChoiceList fills the list once through one add*Choices helper, each of which goes
 * through addChoiceDescriptor, and returns the same cached ChoiceList on later calls. Each choice
 * name is the raw interval value as a string, and its label comes from that interval's formatter,
 * except day of month, whose label is the number itself.
 */
package as;

import ds.ChoiceDescriptor;
import ds.ChoiceList;
import ds.DayOfWeekFormatter;
import ds.HourOfDayFormatter;
import ds.IConstants;
import ds.MonthFormatter;
import ds.QuarterFormatter;
import ds.QueryException;

/**
 * If a date time field is selected to be grouped into intervals, we
 * show choices of the various pieces of the interval choices (1, 2, 3, 4)
 * for quarter, hour (0, 1, ... 23) etc.
 * 
 * @stereotype presentation
 */
public class DatetimeChoice implements IAppConstants, IConstants {

	/**
	 * Message of the QueryException the constructor throws for a function without fixed choices.
	 */
	private static final String ERROR_BAD_INTERVAL_FUNCTION =
		"Choices are not available for this interval function";
	
	/**
	 * Set only in the constructor, so it always holds one of the five names accepted by
	 * isFixedChoicesIntervalFunction.
	 */
	private String fFunction;
	/**
	 * Null until the first getChoiceList call, then the cached result of every later call.
	 */
	private ChoiceList fChoiceList;

	public DatetimeChoice(String function) 
		throws QueryException {
		// Rejects unsupported names, null included, before any field is set.
		if (!isFixedChoicesIntervalFunction(function)) throw
			new QueryException(ERROR_BAD_INTERVAL_FUNCTION);
		fFunction = function;
	}

	/**
	 * Returns true if is a function for which all the order
	 * values are fixed and do not vary from application to application
	 * or pivot to pivot within an application.  For instance,
	 * quarter always has values 1, 2, 3 and 4 and day of week 
	 * always has values 1-7.
	 * @param function name
	 * @return true 
	 */
	public static boolean isFixedChoicesIntervalFunction(String function) {
		// The null check comes first so equals is never called on null; matching is exact and
		// case-sensitive, so "Month" or " month" returns false.
		return (function != null && 
			(
				function.equals("quarter") ||
				function.equals("month") ||
				function.equals("day_of_month") ||
				function.equals("day_of_week") ||
				function.equals("hour_of_day")
			)
		);
	}
	
	/**
	 * Builds the choice list for the interval function on first use.
	 * 
	 * @return the choices
	 * @throws QueryException
	 */
	public ChoiceList getChoiceList() 
		throws QueryException {
			
		// Later calls skip the rebuild and return the same list object.
		if (fChoiceList != null) return fChoiceList;
		// Assigned before the branches run because each helper adds straight into fChoiceList
		// rather than returning its own list.
		fChoiceList = new ChoiceList();
		
		if (fFunction.equals("quarter")) {
			addQuarterChoices();
		} else if (fFunction.equals("month")) {
			addMonthChoices();
		} else if (fFunction.equals("day_of_month")) {
			addDayOfMonthChoices();
		} else if (fFunction.equals("day_of_week")) {
			addDayOfWeekChoices();
		} else if (fFunction.equals("hour_of_day")) {
			addHourOfDayChoices();
		}
		return fChoiceList;
	}

	/**
	 * Adds a choice; the stored order is one-based.
	 * 
	 * @param order
	 * @param name
	 * @param label
	 */
	private void addChoiceDescriptor(int order, String name, String label) {
		ChoiceDescriptor cd = new ChoiceDescriptor();
		// Callers pass zero-based positions, so hour "0" at position 0 is stored with order "1"
		// and hour "23" with order "24"; for the one-based intervals the order equals the name.
		cd.setOrder(String.valueOf(order + 1));
		cd.setName(name);
		cd.setLabel(label);
		fChoiceList.add(cd);
	}

	private void addDayOfWeekChoices() throws QueryException {
		DayOfWeekFormatter format = new DayOfWeekFormatter();
		// Values run 1 to 7; each label is whatever DayOfWeekFormatter returns for the value, with
		// null as the second argument.
		addChoiceDescriptor(0, "1", format.format("1", null));
		addChoiceDescriptor(1, "2", format.format("2", null));
		addChoiceDescriptor(2, "3", format.format("3", null));
		addChoiceDescriptor(3, "4", format.format("4", null));
		addChoiceDescriptor(4, "5", format.format("5", null));
		addChoiceDescriptor(5, "6", format.format("6", null));
		addChoiceDescriptor(6, "7", format.format("7", null));
	}

	private void addHourOfDayChoices() throws QueryException {
		HourOfDayFormatter format = new HourOfDayFormatter();
		// Hours start at 0, unlike the other intervals, so each name is one less than its stored
		// order.
		addChoiceDescriptor(0, "0", format.format("0", null));
		addChoiceDescriptor(1, "1", format.format("1", null));
		addChoiceDescriptor(2, "2", format.format("2", null));
		addChoiceDescriptor(3, "3", format.format("3", null));
		addChoiceDescriptor(4, "4", format.format("4", null));
		addChoiceDescriptor(5, "5", format.format("5", null));
		addChoiceDescriptor(6, "6", format.format("6", null));
		addChoiceDescriptor(7, "7", format.format("7", null));
		addChoiceDescriptor(8, "8", format.format("8", null));
		addChoiceDescriptor(9, "9", format.format("9", null));
		addChoiceDescriptor(10,"10", format.format("10", null));
		addChoiceDescriptor(11,"11", format.format("11", null));
		addChoiceDescriptor(12,"12", format.format("12", null));
		addChoiceDescriptor(13,"13", format.format("13", null));
		addChoiceDescriptor(14,"14", format.format("14", null));
		addChoiceDescriptor(15,"15", format.format("15", null));
		addChoiceDescriptor(16,"16", format.format("16", null));
		addChoiceDescriptor(17,"17", format.format("17", null));
		addChoiceDescriptor(18,"18", format.format("18", null));
		addChoiceDescriptor(19,"19", format.format("19", null));
		addChoiceDescriptor(20,"20", format.format("20", null));
		addChoiceDescriptor(21,"21", format.format("21", null));
		addChoiceDescriptor(22,"22", format.format("22", null));
		addChoiceDescriptor(23,"23", format.format("23", null));
	}

	private void addDayOfMonthChoices() {
		// No formatter is used: the label is the day number itself, and all 31 days are listed
		// whatever the month's length.
		addChoiceDescriptor(0, "1", "1");
		addChoiceDescriptor(1, "2", "2");
		addChoiceDescriptor(2, "3", "3");
		addChoiceDescriptor(3, "4", "4");
		addChoiceDescriptor(4, "5", "5");
		addChoiceDescriptor(5, "6", "6");
		addChoiceDescriptor(6, "7", "7");
		addChoiceDescriptor(7, "8", "8");
		addChoiceDescriptor(8, "9", "9");
		addChoiceDescriptor(9, "10", "10");
		addChoiceDescriptor(10, "11", "11");
		addChoiceDescriptor(11, "12", "12");
		addChoiceDescriptor(12, "13", "13");
		addChoiceDescriptor(13, "14", "14");
		addChoiceDescriptor(14, "15", "15");
		addChoiceDescriptor(15, "16", "16");
		addChoiceDescriptor(16, "17", "17");
		addChoiceDescriptor(17, "18", "18");
		addChoiceDescriptor(18, "19", "19");
		addChoiceDescriptor(19, "20", "20");
		addChoiceDescriptor(20, "21", "21");
		addChoiceDescriptor(21, "22", "22");
		addChoiceDescriptor(22, "23", "23");
		addChoiceDescriptor(23, "24", "24");
		addChoiceDescriptor(24, "25", "25");
		addChoiceDescriptor(25, "26", "26");
		addChoiceDescriptor(26, "27", "27");
		addChoiceDescriptor(27, "28", "28");
		addChoiceDescriptor(28, "29", "29");
		addChoiceDescriptor(29, "30", "30");
		addChoiceDescriptor(30, "31", "31");
	}

	private void addMonthChoices() throws QueryException {
		// Names run 1 to 12, so position 0 gives name "1" and order "1".
		MonthFormatter format = new MonthFormatter();
		addChoiceDescriptor(0, "1", format.format("1", null)); // Jan
		addChoiceDescriptor(1, "2", format.format("2", null)); // Feb
		addChoiceDescriptor(2, "3", format.format("3", null)); // Mar
		addChoiceDescriptor(3, "4", format.format("4", null)); // Apr
		addChoiceDescriptor(4, "5", format.format("5", null)); // May
		addChoiceDescriptor(5, "6", format.format("6", null)); // Jun
		addChoiceDescriptor(6, "7", format.format("7", null)); // Jul
		addChoiceDescriptor(7, "8", format.format("8", null)); // Aug
		addChoiceDescriptor(8, "9", format.format("9", null)); // Sep
		addChoiceDescriptor(9, "10", format.format("10", null)); // Oct
		addChoiceDescriptor(10, "11", format.format("11", null)); // Nov
		addChoiceDescriptor(11, "12", format.format("12", null)); // Dec
	}

	private void addQuarterChoices() {
		QuarterFormatter format = new QuarterFormatter();
		// Quarters 1 to 4, labelled by QuarterFormatter; this helper and addDayOfMonthChoices are
		// the only two that declare no QueryException.
		addChoiceDescriptor(0, "1", format.format("1", null));
		addChoiceDescriptor(1, "2", format.format("2", null));
		addChoiceDescriptor(2, "3", format.format("3", null));
		addChoiceDescriptor(3, "4", format.format("4", null));
	}

}
