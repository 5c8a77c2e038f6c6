/*
 * Holds one ds_schedule row that says when a job repeats: daily, weekly or monthly, every N units,
 * at a set time of day in a named time zone, and optionally until an end date. Values come either
 * from configured defaults or from the database by ds_id. The choice setters check their values
 * against the same table definition. calcNextExecution does the date arithmetic on a calendar in
 * the schedule's zone, using the runOnThisDay helpers and nextMonthDay. updateJobNextExecution
 * writes that result, or null once past the end date, into a job's next_execution.
 */
package ds;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@SuppressWarnings("serial")
public class ScheduleDescriptor extends Descriptor implements IConstants {

   private String  fName;
   private String  fRepeat;
   private int     fEvery;                  // every N weeks, days, etc.
   private String  fWeeklyDays;             // this weekly days
   private String  fMonthlyBy;              // day or weekday
   private int     fMonthlyDay;             // which day of the month
   private String  fMonthlyWeekdayOrdinal;  // first, second, etc.
   private String  fMonthlyWeekdayDay;      // which weekday
   private int     fTimeHours;              // time in 24 h format
   private int     fTimeMinutes;            // time in 24 h format
   private int     fTimeSeconds;            // time in 24 h format
   private String  fEndRepeat;              // date when repeat should end; null means without end
   private String  fTimeZone;               // time zone for schedule

   /**
    * Only fields with configured defaults are set here, so fWeeklyDays and fEndRepeat stay null
    * and the time fields stay 0, which is midnight. This path skips setEvery's positive check, and
    * calcNextExecution clamps fEvery for that reason.
    */
   public ScheduleDescriptor() throws DataServerException {
      // fill in default values
      fEvery = Integer.parseInt(Processor.getDefaultValue("ds_schedule", "every"));
      fRepeat = Processor.getDefaultValue("ds_schedule", "repeat");
      fMonthlyBy = Processor.getDefaultValue("ds_schedule", "monthly_by");
      fMonthlyWeekdayOrdinal = Processor.getDefaultValue("ds_schedule", "monthly_weekday_ordinal");
      fMonthlyWeekdayDay = Processor.getDefaultValue("ds_schedule", "monthly_weekday_day");
      fTimeZone = Processor.getDefaultValue("ds_schedule", "time_zone");
   }

   public ScheduleDescriptor(String dsId) throws DataServerException {
      // load from DB
      fromDB(new PredicateCondition("ds_id", dsId));
   }

   String getTableName() {
      return "ds_schedule";
   }

   public void insert() throws DataServerException {
      insertDB();
   }

   // Calc next job execution based on previous execution and job schedule
   // Note: The next execution date will be calculated based on the specified time zone in
   // the schedule descriptor.

   public Date calcNextExecution(Date previousExecution) {
      // A null previous execution means the job has never run, so the calculation starts from now
      // and first lets the step below move back a day.
      boolean first = false;
      if (previousExecution == null) {
         previousExecution = new Date();
         first = true;
      }
      // Working in the schedule's zone makes the hours, minutes and seconds local to that zone;
      // the millisecond field is kept from previousExecution.
      Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(fTimeZone));
      cal.setTime(previousExecution);
      cal.set(Calendar.HOUR_OF_DAY, fTimeHours);
      cal.set(Calendar.MINUTE, fTimeMinutes);
      cal.set(Calendar.SECOND, fTimeSeconds);
      // if we're starting off of current date then and execution date/time is after now
      // then do this the day before
      if (first && cal.after(getNow()))
         cal.add(Calendar.DATE, -1);

      // A non-positive fEvery counts as 1. Example of a first run: now is 08:00 and the job is
      // daily at 09:00, so the calendar was moved back to yesterday 09:00 and adding one day gives
      // today 09:00.
      int every = fEvery > 0 ? fEvery : 1;
      if (fRepeat.equals("daily"))
         cal.add(Calendar.DATE, every);

      // With every other than 1, the calendar jumps whole weeks and then moves forward up to six
      // single days to a day named in fWeeklyDays. If none matches it stays six days past the
      // jump. With every 1, lookForNextExecutionDay checks the next seven days.
      if (fRepeat.equals("weekly")) {
         if (every != 1) {
            cal.add(Calendar.DATE, every * 7);
            for (int i = 0; i < 6; i++) {
               int day = cal.get(Calendar.DAY_OF_WEEK);
               if (runOnThisDay(day))
                  break;
               cal.add(Calendar.DATE, 1);
            }
         }
         else
            cal = lookForNextExecutionDay(cal);
      }

      if (fRepeat.equals("monthly")) {
         // The monthly helpers always move into the following month, so only every - 1 months are
         // added here. For example, every=3 from 10 January adds two months to reach 10 March, and
         // the helper then lands in April.
         if (every > 1)
            cal.add(Calendar.MONTH, every - 1);
         int dayOfMonth = fMonthlyDay > 0 ? fMonthlyDay : 1;
         if (! fMonthlyBy.equals("day")) {
            if (fMonthlyWeekdayOrdinal.equals("last")) {
               // The first call moves to the 1st of next month and the second, with offset 0, to
               // that month's last day. The loop then walks back at most six days to
               // fMonthlyWeekdayDay. Example: 10 January, then 1 February, then 28 February in a
               // non-leap year.
               cal = nextMonthDay(cal, 1);
               cal = nextMonthDay(cal, 0);
               for (int i = 0; i < 6; i++) {
                  int day = cal.get(Calendar.DAY_OF_WEEK);
                  if (runOnThisDayMonthly(day))
                     break;
                  cal.add(Calendar.DATE, -1);
               }
            }
            else {
               // w counts the whole weeks to skip, and "first" or any other ordinal gives 0.
               // Starting on day 1, 8, 15 or 22 of next month and walking forward at most six days
               // finds the first, second, third or fourth such weekday.
               int w = 0;
               if (fMonthlyWeekdayOrdinal.equals("second"))
                  w = 1;
               else
               if (fMonthlyWeekdayOrdinal.equals("third"))
                  w = 2;
               else
               if (fMonthlyWeekdayOrdinal.equals("fourth"))
                  w = 3;
               cal = nextMonthDay(cal, 1 + (7 * w));
               for (int i = 0; i < 6; i++) {
                  int day = cal.get(Calendar.DAY_OF_WEEK);
                  if (runOnThisDayMonthly(day))
                     break;
                  cal.add(Calendar.DATE, 1);
               }
            }
         }
         else {
            // A day past the next month's length rolls over. From 20 January with fMonthlyDay 31,
            // the calendar moves 31 - 20 + 31 = 42 days, to 3 March in a non-leap year.
            cal = nextMonthDay(cal, dayOfMonth);
         }
      }

      // If the result is already past, for example after missed periods, it starts again from now
      // through the first-run path and does not return the missed slot.
      if (cal.before(getNow()))
         return calcNextExecution(null);
      else
         return cal.getTime();
   }

   /**
    * Next run is computed from last_execution, or from now if that is null. A run after a set end
    * date clears next_execution. A run exactly on the end date is kept, since only compareTo > 0
    * clears it.
    */
   public void updateJobNextExecution(IRow job) throws QueryException, ParseException {
      String  lastExecution = job.getValue("last_execution");
      String  endRepeat = StringUtil.emptyToNull(getEndRepeat());
      Date    d = lastExecution == null ? null : StringUtil.dateFromString(lastExecution);
      Date    nextExecution = calcNextExecution(d);
      if  (endRepeat != null && nextExecution.compareTo(StringUtil.dateFromString(endRepeat)) > 0)
         job.setValue("next_execution", (String)null);
      else
         job.setValue("next_execution", StringUtil.stringFromDate(nextExecution));
   }

   /**
    * Adds lastDayOfMonth - day + dayOfMonth days to reach that day of the following month, and
    * with 0 it reaches the current month's last day. The same Calendar is changed and returned.
    * Example: 20 January with 15 adds 31 - 20 + 15 = 26 days, giving 15 February.
    */
   private Calendar nextMonthDay(Calendar cal, int dayOfMonth) {
      int day = cal.get(Calendar.DAY_OF_MONTH);
      int lastDayOfMonth = cal.getActualMaximum(Calendar.DATE);
      cal.add(Calendar.DAY_OF_MONTH, lastDayOfMonth - day + dayOfMonth);
      return cal;
   }

   /**
    * Starts from the next day, never the current one, and checks at most seven days. If no day
    * matches, the calendar ends seven days ahead.
    */
   private Calendar lookForNextExecutionDay(Calendar cal) {
      for (int i = 0; i < 7; i++) {
         cal.add(Calendar.DATE, 1);
         int day = cal.get(Calendar.DAY_OF_WEEK);
         if (runOnThisDay(day))
            break;
      }
      return cal;
   }

   /**
    * Uses substring matching, so fWeeklyDays can hold several lowercase day names in one string,
    * such as "monday,friday".
    */
   private boolean runOnThisDay(int day) {
      switch (day) {
         case Calendar.SUNDAY:
            return fWeeklyDays.contains("sunday");
         case Calendar.MONDAY:
            return fWeeklyDays.contains("monday");
         case Calendar.TUESDAY:
            return fWeeklyDays.contains("tuesday");
         case Calendar.WEDNESDAY:
            return fWeeklyDays.contains("wednesday");
         case Calendar.THURSDAY:
            return fWeeklyDays.contains("thursday");
         case Calendar.FRIDAY:
            return fWeeklyDays.contains("friday");
         case Calendar.SATURDAY:
            return fWeeklyDays.contains("saturday");
      }
      return false;
   }

   /**
    * Unlike runOnThisDay, this needs fMonthlyWeekdayDay to be exactly one lowercase day name.
    */
   private boolean runOnThisDayMonthly(int day) {
      switch (day) {
         case Calendar.SUNDAY:
            return fMonthlyWeekdayDay.equals("sunday");
         case Calendar.MONDAY:
            return fMonthlyWeekdayDay.equals("monday");
         case Calendar.TUESDAY:
            return fMonthlyWeekdayDay.equals("tuesday");
         case Calendar.WEDNESDAY:
            return fMonthlyWeekdayDay.equals("wednesday");
         case Calendar.THURSDAY:
            return fMonthlyWeekdayDay.equals("thursday");
         case Calendar.FRIDAY:
            return fMonthlyWeekdayDay.equals("friday");
         case Calendar.SATURDAY:
            return fMonthlyWeekdayDay.equals("saturday");
      }
      return false;
   }

   // Return right now in specified time zone
   private Calendar getNow() {
      Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(fTimeZone));
      cal.setTime(new Date());
      return cal;
   }

   public String getName() {
      return fName;
   }

   public void setName(String name) {
      fName = name;
   }

   public String getRepeat() {
      return fRepeat;
   }

   /**
    * calcNextExecution acts only on "daily", "weekly" and "monthly"; any other accepted value adds
    * no interval.
    */
   public void setRepeat(String repeat) throws DataServerException {
      // validate field
      if (! Processor.validateChoiceField("ds_schedule", "repeat", repeat))
         throw new DataServerException("Invalid value for schedule repeat");
      fRepeat = repeat;
   }

   public int getEvery() {
      return fEvery;
   }

   public void setEvery(String every) throws DataServerException {
      if (! StringUtil.empty(every))
         setEvery(Integer.parseInt(every));
   }

   public void setEvery(int every) throws DataServerException {
      // check for positive value
      if (every <= 0)
         throw new DataServerException("A positive value is expected");
      fEvery = every;
   }

   public String getWeeklyDays() {
      return fWeeklyDays;
   }

   public void setWeeklyDays(String weeklyDays) {
      fWeeklyDays = weeklyDays;
   }

   public String getMonthlyBy() {
      return fMonthlyBy;
   }

   public void setMonthlyBy(String monthlyBy) throws DataServerException {
      // validate field
      if (! Processor.validateChoiceField("ds_schedule", "monthly_by", monthlyBy))
         throw new DataServerException("Invalid value for schedule monthly_by");
      fMonthlyBy = monthlyBy;
   }

   public int getMonthlyDay() {
      return fMonthlyDay;
   }

   public void setMonthlyDay(String monthlyDay) {
      if (! StringUtil.empty(monthlyDay))
         setMonthlyDay(Integer.parseInt(monthlyDay));
   }

   public void setMonthlyDay(int monthlyDay) {
      fMonthlyDay = monthlyDay;
   }

   public String getMonthlyWeekdayOrdinal() {
      return fMonthlyWeekdayOrdinal;
   }

   public void setMonthlyWeekdayOrdinal(String monthlyWeekdayOrdinal) throws DataServerException {
      // validate field
      if (! Processor.validateChoiceField("ds_schedule", "monthly_weekday_ordinal", monthlyWeekdayOrdinal))
         throw new DataServerException("Invalid value for schedule monthly_weekday_ordinal");
      fMonthlyWeekdayOrdinal = monthlyWeekdayOrdinal;
   }

   public String getMonthlyWeekdayDay() {
      return fMonthlyWeekdayDay;
   }

   public void setMonthlyWeekdayDay(String monthlyWeekdayDay) throws DataServerException {
      // validate field
      if (! Processor.validateChoiceField("ds_schedule", "monthly_weekday_day", monthlyWeekdayDay))
         throw new DataServerException("Invalid value for schedule monthly_weekday_day");
      fMonthlyWeekdayDay = monthlyWeekdayDay;
   }

   public int getTimeHours() {
      return fTimeHours;
   }

   public void setTimeHours(String timeHours) {
      if (! StringUtil.empty(timeHours))
         setTimeHours(Integer.parseInt(timeHours));
   }

   /**
    * No range check is done here; the value goes straight to Calendar.set, and a lenient
    * GregorianCalendar rolls values outside 0-23 into nearby days.
    */
   public void setTimeHours(int timeHours) {
      fTimeHours = timeHours;
   }

   public int getTimeMinutes() {
      return fTimeMinutes;
   }

   public void setTimeMinutes(String timeMinutes) {
      if (! StringUtil.empty(timeMinutes))
         setTimeMinutes(Integer.parseInt(timeMinutes));
   }

   public void setTimeMinutes(int timeMinutes) {
      fTimeMinutes = timeMinutes;
   }

   public int getTimeSeconds() {
      return fTimeSeconds;
   }

   public void setTimeSeconds(String timeSeconds) {
      if (! StringUtil.empty(timeSeconds))
         setTimeSeconds(Integer.parseInt(timeSeconds));
   }

   public void setTimeSeconds(int timeSeconds) {
      fTimeSeconds = timeSeconds;
   }

   public String getTimeZone() {
      return fTimeZone;
   }

   /**
    * The value is passed to TimeZone.getTimeZone, which falls back to GMT for IDs it does not
    * know.
    */
   public void setTimeZone(String timeZone) throws DataServerException {
      // validate field
      if (! Processor.validateChoiceField("ds_schedule", "time_zone", timeZone))
         throw new DataServerException("Invalid value for schedule time_zone");
      fTimeZone = timeZone;
   }

   public void setEndRepeat(String endRepeat) {
      fEndRepeat = endRepeat;
   }

   public String getEndRepeat() {
      return fEndRepeat;
   }
}
