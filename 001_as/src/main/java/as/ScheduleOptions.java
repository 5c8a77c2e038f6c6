package as;

import ds.DataServerException;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
	Represents the extended schedule options - in addition to start, stop date and time, etc.
*/
public class ScheduleOptions implements IAppConstants, IConstants
	{
	private String fRepeat;
	private String fEvery;
	private String fWeeklyDays;
	private String fMonthlyBy;
	private String fMonthlyWeekdayOrdinal;
	private String fMonthlyDay;
	private String fMonthlyWeekdayDay;
	private String fTimeHours;
	private String fTimeMinutes;
	private String fTimeSeconds;
	private String fEndRepeat;
	private String fTimeZone;

	
	/**
	 * Every field is read with getParameter, so none is ever null after construction and the
	 * equals calls in validate cannot throw for a missing request parameter.
	 */
	public ScheduleOptions( HttpServletRequest request )
		{
		fRepeat = getParameter( request, "repeat" );
		fEvery = getParameter( request, "every" );
		fWeeklyDays = getParameter( request, "weekly_days" );
		fMonthlyBy = getParameter( request, "monthly_by" );
		fMonthlyWeekdayOrdinal = getParameter( request, "monthly_weekday_ordinal" ); 
		fMonthlyDay = getParameter( request, "monthly_day" );
		fMonthlyWeekdayDay = getParameter( request, "monthly_weekday_day" );
		fTimeHours = getParameter( request, "time_hours" );
		fTimeMinutes = getParameter( request, "time_minutes" );
		fTimeSeconds = getParameter( request, "time_seconds" );
		fEndRepeat = getParameter( request, "end_repeat" );
		fTimeZone = getParameter( request, "time_zone" );
		} // end of ScheduleOptions constructor
	
	
	/**
		Validates the provided options to make sure they are all valid for the corresponding field.
	*/
	public boolean validate( JSONObject response )
		throws DataServerException, JSONException
		{
		//validate repeat
		if ( Processor.validateChoiceField( "ds_schedule", "repeat", fRepeat ) == false )
			{
			// Checks stop at the first failure, so only one "message" is put in the response and
			// the order of the checks decides which problem is reported.
			response.put( "message", "Invalid value for \"repeat\"" );
			return false;
			} // end of if invalid 'repeat'
		

		//validate monthly_by
		if ( fRepeat.equals( "monthly" ) && Processor.validateChoiceField( "ds_schedule", "monthly_by", fMonthlyBy ) == false )
			{
			response.put( "message", "Invalid value for \"monthly by\"" );
			return false;
			} // end of if invalid 'monthly_by'
		

		//validate monthly_weekday_ordinal
		if ( fRepeat.equals( "monthly" ) && fMonthlyBy.equals( "weekday" ) 
			&& Processor.validateChoiceField( "ds_schedule", "monthly_weekday_ordinal", fMonthlyWeekdayOrdinal ) == false )
			{
			response.put( "message", "Invalid value for monthly week (first, second, etc.)" );
			return false;
			} // end of if invalid of day (first, second, etc.)
		

		//validate monthly_weekday_day
		if ( fRepeat.equals( "monthly" ) && fMonthlyBy.equals( "weekday" ) 
			&& Processor.validateChoiceField( "ds_schedule", "monthly_weekday_day", fMonthlyWeekdayDay ) == false )
			{
			response.put( "message", "Invalid value for monthly weekday" );
			return false;
			} // end of if invalid monthly weekday
				
			
		//validate time zone
		if ( Processor.validateChoiceField( "ds_schedule", "time_zone", fTimeZone ) == false )
			{
			response.put( "message", "Invalid value for time zone" );
			return false;
			} // end of if invalid value for time zone
		

		//validate weekly days
		if ( fRepeat.equals( "weekly" ) && StringUtil.empty( fWeeklyDays )  )
			{
			response.put( "message", "The field \"Weekly Days\" is required" );
			return false;
			} // end of if missing weekly days
		
		
		//everything seems to be in order
		return true;
		} // end of validate() method


	/**
	 * Turns a missing parameter into an empty string so callers can compare it without a null
	 * check.
	 */
	public String getParameter( HttpServletRequest request, String name )
		{
		String value = request.getParameter( name );
		if ( value == null ) value = "";
		return value;
		} // end of getParameter()
	
	
	public void setRepeat( String repeat )
		{
		fRepeat = repeat;
		} // end of setRepeat()
	
	/**
		'daily', 'weekly', 'monthly', or 'yearly'
	*/
	public String getRepeat()
		{
		return fRepeat;
		} // end of getRepeat()
	
	public void setEvery( String every )
		{
		fEvery = every;
		} // end of setEvery()
	
	/**
		Within each 'repeat' unit, the number of times the job should run,
		1 = every, 2 = every other, 3 = every third, etc.
		Ignored for 'monthly' and 'yearly' schedules.
	*/
	public String getEvery() 
		{
		return fEvery;
		} // end of getEvery() method
	
	public void setWeeklyDays( String weeklyDays )
		{
		fWeeklyDays = weeklyDays;
		} // end of setWeeklyDays() method
	
	
	/**
		Comma-separated list of days of the week. Each day must be one of the following:
		Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, and Sunday.
		This list is ignored for 'daily', 'monthly', and 'yearly' schedules.
	*/
	public String getWeeklyDays()
		{
		return fWeeklyDays;
		} // end of getWeeklyDays() method
	
	
	public void setMonthlyBy( String monthlyBy )
		{
		fMonthlyBy = monthlyBy;
		} // end of setMonthlyBy() method
	
	/**
		'date' or 'weekday', used when repeat is monthly to repeat monthly on the same day of the month,
		e.g. 1st, 2nd, 3rd, etc. (regardless of which day of the week that is) or every X weekday,
		e.g. first Monday, second Tuesday, etc.  Ignored for 'daily', 'weekly' and 'yearly' schedules.
	*/
	public String getMonthlyBy()
		{
		return fMonthlyBy;
		} // end of getMonthlyBy() method
	
	
	public void setMonthlyWeekdayOrdinal( String monthlyWeekdayOrdinal )
		{
		fMonthlyWeekdayOrdinal = monthlyWeekdayOrdinal;
		} // end of setMonthlyWeekdayOrdinal() method
	
	/**
		When 'monthly_by' is 'weekday', the '1st', '2nd', '3rd', '4th', 'last' day of the month.
		Must be one of 'first', 'second', 'third', 'fourth' or 'last'.  Ignored otherwise.
	*/
	public String getMonthlyWeekdayOrdinal()
		{
		return fMonthlyWeekdayOrdinal;
		} // end of getMonthlyWeekdayOrdinal() method


	public void setMonthlyDay( String monthlyDay )
		{
		fMonthlyDay = monthlyDay;
		} // end of setMonthlyDay() method
	
	/**
		When 'monthly_by' is 'date', the 'date' within the month specified by count.
		Must be a date between 1 and 31. Ignored otherwise.
	*/
	public String getMonthlyDay()
		{
		return fMonthlyDay;
		} // end of getMonthlyDay() method
	
	
	public void setMonthlyWeekdayDay( String monthlyWeekdayDay )
		{
		fMonthlyWeekdayDay = monthlyWeekdayDay;
		} // end of setMonthlyWeekdayDay() method
	
	
	/**
		When 'monthly_by' is 'weekday', the day of the week.
		Must be one of 'monday', 'tuesday', 'wednesday', 'thursday', 'friday', 'saturday', or 'sunday'. 
		Ignored otherwise.
	*/
	public String getMonthlyWeekdayDay()
		{
		return fMonthlyWeekdayDay;
		} // end of getMonthlyWeekdayDay() method
	
	
	public void setTimeHours( String timeHours )
		{
		fTimeHours = timeHours;
		} // end of setTimeHours() method
	

	/**
		The time of the day (hour) that the check should occur or the report (action) should be run, 
		on a 24-hour scale (0 = 12am, 23 = 11pm)
	*/
	public String getTimeHours()
		{
		return fTimeHours;
		} // end of getTimeHours() method
	
	
	public void setTimeMinutes( String timeMinutes )
		{
		fTimeMinutes = timeMinutes;
		} // end of setTimeMinutes() method
	
	
	/**
		The minute of the job, in addition to the hour, when the check should occur 
		or the report (action) should be run 
		(0 = on the hour, 30 = half past the hour, etc.).
	*/
	public String getTimeMinutes()
		{
		return fTimeMinutes;
		} // end of getTimeMinutes() method
	
	
	public void setTimeSeconds( String timeSeconds )
		{
		fTimeSeconds = timeSeconds;
		} // end of setTimeSeconds() method
	
	
	/**
		The second of the minute, in addition to the hour, and minute, when the check should occur 
		or the report (action) should be run 
	*/
	public String getTimeSeconds()
		{
		return fTimeSeconds;
		} // end of getTimeSeconds() method
	
	
	public void setEndRepeat( String endRepeat )
		{
		fEndRepeat = endRepeat;
		} // end of setEndRepeat() method
	

	/**
		'none' means the schedule continues indefinitely until it is deleted.  
		'date' means there is a specified last date when the schedule stops running.
	*/
	public String getEndRepeat()
		{
		return fEndRepeat;
		} // end of getEndRepeat() method
	
	
	public void setTimeZone( String timeZone )
		{
		fTimeZone = timeZone;
		} // end of setTimeZone() method

	
	/**
		The time zone in which the job should be executed, specified as a valid time zone key.
	*/
	public String getTimeZone()
		{
		return fTimeZone;
		} // end of getTimeZone() method

	} // end of ScheduleOptions class
