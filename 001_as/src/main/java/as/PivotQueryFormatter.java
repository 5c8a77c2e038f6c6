/*
 * Chooses the Formatter for one pivot or chart result column from the field's area, interval
 * function, type, aggregate, choice list and format, together with the owning View's type. The
 * constructors only capture these values. getFormatter picks a base formatter by a fixed
 * precedence and puts an EmptyFormatter in front of it for every field not in the value area. For
 * value fields flagged empty_to_zero it appends an EmptyToZeroFormatter to the chain, and
 * addEmptyToZeroFormatter is static, so any chain can use it.
 */
package as;

import ds.CategoryDateFormatter;
import ds.ChoiceFormatter;
import ds.ChoiceList;
import ds.DayOfWeekFormatter;
import ds.DecimalFormatter;
import ds.DurationFormatter;
import ds.EmptyFormatter;
import ds.EmptyToZeroFormatter;
import ds.FieldDescriptor;
import ds.Formatter;
import ds.HourOfDayFormatter;
import ds.IConstants;
import ds.MonthFormatter;
import ds.QuarterFormatter;
import ds.QueryException;
import ds.StringUtil;

public class PivotQueryFormatter implements IConstants, IAppConstants {
	private View fView;

	// Nullable.
	private String fArea;

	private String fIntervalFunction;

	private String fType;

	private String fAggregate;
	private ChoiceList fChoiceList;
	private boolean fEmptyToZero;
	private String fFormat;

	// ------ Formatters

	private MonthFormatter fMonthFormatter = new MonthFormatter();
	private QuarterFormatter fQuarterFormatter = new QuarterFormatter();
	private DayOfWeekFormatter fDayOfWeekFormatter = new DayOfWeekFormatter();
	private HourOfDayFormatter fHourOfDayFormatter = new HourOfDayFormatter();

	private DecimalFormatter fAverageFormatter;
	private DecimalFormatter fRound3Formatter;

	public PivotQueryFormatter(View view, FieldDescriptor field) throws QueryException {
		fView = view;
		fArea = field.getAttachedMetaData("area");
		fIntervalFunction = field.getAttachedMetaData("interval_function");
		fType = field.getType();
		fAggregate = field.getAttachedMetaData("aggregate");
		fChoiceList = field.getChoiceList();
		fEmptyToZero = StringUtil.checkTrue(field.getAttachedMetaData("empty_to_zero"));
		fFormat = field.getAttachedMetaData("format");
		initFormatters();
	}

	/**
	 * Builds from explicit values, so fEmptyToZero stays false and fFormat stays null: no
	 * EmptyToZero step is ever added, and EmptyFormatter, DurationFormatter and the custom number
	 * check receive a null format.
	 */
	public PivotQueryFormatter(View view, String area, String intervalFunction, String type, String aggregate, ChoiceList choiceList) throws QueryException {
		fView = view;
		fArea = area;
		fIntervalFunction = intervalFunction;
		fType = type;
		fAggregate = aggregate;
		fChoiceList = choiceList;
		initFormatters();
	}

	private void initFormatters() throws QueryException {
		fAverageFormatter = new DecimalFormatter("#,##0.###");
		fRound3Formatter = new DecimalFormatter("#.###");
	}

	/**
	 * Interval functions win over type: a quarter or month interval gives those formatters
	 * whatever the type. int is tested before the general numeric check, so integers never reach
	 * the decimal branches. A null result is possible only for value fields without empty_to_zero,
	 * for example a summed decimal value in a chart, which is neither average nor row area.
	 */
	public Formatter getFormatter() throws QueryException {
		Formatter formatter = null;

		if (isQuarter()) {
			formatter = fQuarterFormatter;
		} else if (isMonth()) {
			formatter = fMonthFormatter;
		} else if (fType.equals("duration")) {
			if (fView.isViewTypePivot()) {
				formatter = new DurationFormatter(fFormat);
			} else if (fView.isViewTypeChart() && !isAggregateField()) {  
				// For charts - use duration formatter when not aggregated
				formatter = new DurationFormatter(fFormat);
			} else {
				// Aggregated durations in charts and other views get the integer formatter
				formatter = PivotQuery.getIntegerFormatter();
			}
		} else if (isInteger()) {
			if (isAggregateField() && fView.isViewTypePivot()) {
				// Examples: 18,016
				if (CustomNumberFormatter.isNumberFormat(fFormat)) {
					formatter = CustomNumberFormatter.getFormatter(fFormat);
				} else {
					// Integer with thousands separators.
					formatter = PivotQuery.getIntegerWithSeparatorsFormatter();
				}
			} else {
				formatter = PivotQuery.getIntegerFormatter();
			}
		} else if (FieldDescriptor.isNumeric(fType)) {
			if (fView.isViewTypePivot()) {
				if (CustomNumberFormatter.isNumberFormat(fFormat)) {
					formatter = CustomNumberFormatter.getFormatter(fFormat);
				} else if (isAverageField()) {
					formatter = fAverageFormatter;
				} else {
					formatter = PivotQuery.getDecimalFormatter();
				}
			} else if (fView.isViewTypeChart()) {
				if (isAverageField()) {
					formatter = fRound3Formatter;
				} else if (isRowAreaField()) {
					formatter = PivotQuery.getDecimalFormatter();
				}
			}
		} else if (isDayOfWeek()) {
			formatter = fDayOfWeekFormatter;
		} else if (isHourOfDay()) {
			formatter = fHourOfDayFormatter;
		} else if (fType.equals("datetime") && (!fView.isViewTimelineChart() || isColumnAreaField() || isPageAreaField())) {
			formatter = new CategoryDateFormatter(fIntervalFunction);
		} else if (fType.equals("choice")) {
			formatter = new ChoiceFormatter(fChoiceList);
		}

		// Formatter may be null at this point.

		if (!isValueAreaField()) {
			Formatter f = new EmptyFormatter(fFormat);
			if (formatter != null) {
				f.addChainedFormatter(formatter);
			}
			formatter = f;
		}

		// Keep at the bottom - must be after any value replacement to add on the end.
		if (isValueAreaField() && fEmptyToZero) {
			formatter = addEmptyToZeroFormatter(formatter);
		}

		return formatter;
	}

	// The formatter passed in may be null.
	public static Formatter addEmptyToZeroFormatter(Formatter formatter) {
		Formatter f = new EmptyToZeroFormatter();
		if (formatter != null) {
			Formatter c = formatter;
			while (c.getBefore() != null) {
				c = c.getBefore();
			}
			c.addChainedFormatter(f);
		} else {
			formatter = f;
		}
		return formatter;
	}

	/**
	 * A null or empty area counts as page here.
	 */
	private boolean isPageAreaField() {
		if (StringUtil.empty(fArea)) {
			return true;
		}
		return fArea.equals("page");
	}

	private boolean isRowAreaField() {
		return StringUtil.nullToBlank(fArea).equals("row");
	}

	private boolean isColumnAreaField() {
		return StringUtil.nullToBlank(fArea).equals("column");
	}

	private boolean isValueAreaField() {
		return StringUtil.nullToBlank(fArea).equals("value");
	}

	private boolean isQuarter() {
		return StringUtil.nullToBlank(fIntervalFunction).equals("quarter");
	}

	private boolean isMonth() {
		return StringUtil.nullToBlank(fIntervalFunction).equals("month");
	}

	private boolean isDayOfWeek() throws QueryException {
		return StringUtil.nullToBlank(fIntervalFunction).equals("day_of_week");
	}

	private boolean isHourOfDay() throws QueryException {
		return StringUtil.nullToBlank(fIntervalFunction).equals("hour_of_day");
	}

	private boolean isAggregateField() {
		return !StringUtil.empty(fAggregate);
	}

	private boolean isAverageField() {
		return StringUtil.nullToBlank(fAggregate).equals("average");
	}

	private boolean isInteger() {
		return fType.equals("int");
	}

}
