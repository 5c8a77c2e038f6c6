/*
 * Scheduled job that deletes old rows from track-trend result tables. process reads each
 * as_view_track_trend_task that has a positive retention period and a unit. For each task it
 * impersonates the owning job's user and tenant and computes a cutoff date from the period. It
 * then counts the rows whose as_date is before the cutoff and, if there are any, deletes them and
 * logs the count. A DataServerException on one task is logged, and the loop goes on to the next
 * task.
 */
package as;

import ds.CalendarUtil;
import ds.DataServer;
import ds.DataServerException;
import ds.Duration;
import ds.IConstants;
import ds.IRow;
import ds.LightImpersonate;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;
import ds.ScheduledTask;
import ds.StopWatch;
import ds.TableDescriptor;

public class TrackTrendRetentionPurgeScheduledTask extends ScheduledTask implements IAppConstants, IConstants
{
	@Override
	public void process(IRow job) throws QueryException
	{
		Query query = new Query("as_view_track_trend_task");
		try
		{
			// These filters keep tasks that have no retention policy out of the loop.
			query.addCondition(new PredicateCondition("retention_period", Operator.GT, "0"));
			query.addCondition(new PredicateCondition("retention_period_unit", Operator.IS_NOT_EMPTY));
			query.query();
			while (query.next())
			{
				IRow task = query.getRow();
				try
				{
					applyRetentionPolicy(task);
				}
				catch (DataServerException e)
				{
					DataServer.logError(e, "Error applying retention policy for track-trend task",
							query.getUniqueId());
				}
			}
		}
		finally
		{
			// The query is closed even when the loop throws.
			query.close();
		}
	}
	
	/**
	 * The stopwatch covers the job lookup, the impersonation and the purge. A task whose job row
	 * is missing returns before the try block, so no timing line is logged for it.
	 */
	private void applyRetentionPolicy(IRow task) throws DataServerException
	{
		StopWatch stopWatch = new StopWatch();
		String jobId = task.getValue("job");
		IRow job = Query.querySingleRow("ds_job", jobId);
		if (job == null)
		{
			DataServer.logErrorEvent("Can't apply retention policy, track trend task is missing its job",
					task.getUniqueId(),
					jobId == null ? "null" : jobId);
			return;
		}
		String user = job.getValue("user");
		String tenantId = job.getValue("ds_tenant");
		LightImpersonate lightImpersonate = new LightImpersonate();
		try
		{
			// stop runs in finally, so the impersonated identity ends with this task even if the
			// purge fails.
			lightImpersonate.start(user, tenantId);
			applyRetentionPolicy0(task);
		}
		finally
		{
			lightImpersonate.stop();
			long elapsed = stopWatch.getElapsedMilliseconds();
			DataServer.log("Apply Retention Policy: Task " + task.getUniqueId() + ": " + elapsed
					+ " millisec");
		}
	}

	private void applyRetentionPolicy0(IRow task) throws DataServerException
	{
		String tableName = task.getValue("actual_table_name");
		// The task's physical table is looked up under the "explore" data source name.
		TableDescriptor td = DataServer.getTableDescriptorByDataSourceName(tableName,
				"explore");
		String units = task.getValue("retention_period_unit");
		int count = task.getIntValue("retention_period", 0);
		// getIntValue gives 0 when the value is absent, and this check guards that case even
		// though the query already filters for values above zero.
		if (count == 0)
		{
			return;
		}
		// The cutoff is used by both the count and the delete, so both act on the same rows.
		String beginDate = new CalendarUtil().getDuringLastBeginDate(String.valueOf(count),
				new Duration(units));
		String asDateFieldName = "as_date";
		// The check fails fast before any condition on as_date is built against a table that lacks
		// that field.
		if (td.getField(asDateFieldName) == null)
		{
			throw new QueryException("The track trend task table is missing the field: "
					+ asDateFieldName);
		}
		String tenantName = task.getValue("ds_tenant.name");
		// Counting first means a delete runs, and an event is logged with the row count, only when
		// there is something to purge.
		int rowCount = getRowCount(td, asDateFieldName, beginDate);
		if (rowCount > 0)
		{
			purge(td, asDateFieldName, beginDate);
			DataServer.logEvent("retention purge", tenantName, tableName, String.valueOf(rowCount)
					+ " rows");
		}
	}

	private void purge(TableDescriptor td, String asDateFieldName, String beginDate)
			throws QueryException
	{
		Query query = new Query(td);
		query.addCondition(new PredicateCondition(asDateFieldName, Operator.LT, beginDate));
		query.deleteAll();
	}

	/**
	 * Reads the grouped count from the as_date column of the first result row, and returns 0 when
	 * the query returns no row.
	 */
	private int getRowCount(TableDescriptor td, String asDateFieldName, String beginDate)
			throws QueryException
	{
		Query query = new Query(td);
		try
		{
			query.addCondition(new PredicateCondition(asDateFieldName, Operator.LT, beginDate));
			query.addGroupExpression(asDateFieldName, "count rows", asDateFieldName);
			query.query();
			int rowCount = 0;
			if (query.next())
			{
				rowCount = query.getIntValue(asDateFieldName, 0);
			}
			return rowCount;
		}
		finally
		{
			query.close();
		}
	}
}
