/*
 * Builds a ds_counter query with ds_created less than now minus ninety days, computed in the JVM
 * default calendar, then deletes all matching rows. Any exception is rethrown wrapped in a
 * QueryException.
 */
package ds;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Purges old records from ds_counter table. Keeps ninety days.
 *
 */
public class CounterPurgeScheduledTask extends ScheduledTask implements IConstants{

	@Override
	public void process(IRow task)
			throws QueryException {
		try{
			Query query = new Query("ds_counter");
			query.addCondition(new PredicateCondition("ds_created",Operator.LT,ninetyDaysAgo()));
			query.deleteAll();
		}
		catch (Exception e){
			throw new QueryException(e);
		}
	}
	private String ninetyDaysAgo(){
		GregorianCalendar cal = new GregorianCalendar();
		cal.add(Calendar.DAY_OF_MONTH, -90);
		return StringUtil.stringFromDate(cal.getTime());
	}


}
