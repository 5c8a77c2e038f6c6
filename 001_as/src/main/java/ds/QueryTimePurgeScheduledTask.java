/*
 * Scheduled job that deletes every ds_query_time row created more than 30 days ago; it ignores the
 * job row and rethrows any failure as a QueryException.
 */
package ds;

import java.util.GregorianCalendar;

/**
 * Purges query time entries older than 30 days.
 */
public class QueryTimePurgeScheduledTask extends ScheduledTask implements IConstants {

	@Override
	/**
	 * @param job not used
	 */
	public void process(IRow job) throws QueryException {
		try {
			Query query = new Query("ds_query_time");
			query.addCondition(new PredicateCondition("ds_created", Operator.LT, thirtyDaysAgo()));
			query.deleteAll();
		} catch (Exception e) {
			throw new QueryException(e);
		}
	}

	private String thirtyDaysAgo() {
		GregorianCalendar calendar = new GregorianCalendar();
		// The calendar rolls across month and year boundaries when going back 30 days.
		calendar.add(GregorianCalendar.DAY_OF_MONTH, -30);
		return StringUtil.stringFromDate(calendar.getTime());
	}

}
