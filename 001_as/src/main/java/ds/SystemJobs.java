/*
 * Seeds the database with a fixed set of daily schedules and the jobs that run on them.
 * createSystemJobs makes eight createJob calls, and each call writes a ds_schedule row and then a
 * ds_job row that points at that schedule by id. A row is inserted only when looking it up by its
 * fixed id returns null, so running this again leaves existing rows alone. JSON and parse errors
 * are rewrapped as DataServerException.
 */
package ds;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemJobs implements IConstants {

	/**
	 * Each job id is paired with a schedule id and a schedule name. createJob looks rows up by
	 * these fixed ids, so changing an id would make it insert a new row next to the old one.
	 */
	private static final String JOB_EVALUATION_WELCOME_ID = "0da96a82cf06450491c635c1ad28e8b2";
	private static final String SCHEDULE_EVALUATION_WELCOME_ID = "a3be6ed0951f4649ac8742b54babb4f0";
	private static final String SCHEDULE_EVALUATION_WELCOME_NAME = "Evaluation Welcome Message";
	
	private static final String JOB_RENEWAL_LETTERS_ID = "8eb150cade864c38a4cf1aa4169bc475";
	private static final String SCHEDULE_RENEWAL_LETTERS_ID = "978ab356251c404ba80cad94437d2c46";
	private static final String SCHEDULE_RENEWAL_LETTERS_NAME = "Renewal letters";
	
	private static final String JOB_NOTICE_EMAIL_ID = "34c29558c0ca48639e9a27f5a3ec82de";
	private static final String SCHEDULE_NOTICE_EMAIL_ID = "290eb9e50b3d48f593a531c8cc2951da";
	private static final String SCHEDULE_NOTICE_EMAIL_NAME = "Notice Emails";
	
	private static final String JOB_DB_FILE_PURGE_ID = "2487f9768eb341ecad197200a25d600a";
	private static final String SCHEDULE_DB_FILE_PURGE_ID = "4e177822a4c543c3bf8169c5a1ca0221";
	private static final String SCHEDULE_DB_FILE_PURGE_NAME = "Database File Purge";
	
	private static final String JOB_QUERY_TIME_PURGE_ID = "f995f4b5ac4f4e5db3d7bd5689c01513";
	private static final String SCHEDULE_QUERY_TIME_PURGE_ID = "f34374da037e43539af06fcc4b0ac5b7";
	private static final String SCHEDULE_QUERY_TIME_PURGE_NAME = "Query Time Purge";

	private static final String JOB_COUNTER_PURGE_ID = "3bd4d9cfd2ce46c28b6258f5a6622f8e";
	private static final String SCHEDULE_COUNTER_PURGE_ID = "c26848fe2a154f6bb5a37a888e01259b";
	private static final String SCHEDULE_COUNTER_PURGE_NAME = "Performance Counter Purge";
	
	private static final String JOB_EVALUATION_NEW_SERVICENOW_ID = "5c019379753c4b34aa620dfd5813b814";
	private static final String SCHEDULE_EVALUATION_NEW_SERVICENOW_ID = "a3f524384ca84901be3c16b97b5dd4bb";
	private static final String SCHEDULE_EVALUATION_NEW_SERVICENOW_NAME = "Evaluation New ServiceNow";
	
	private static final String JOB_TRACK_TREND_RETENTION_PURGE_ID = "e6910beb859b4088b0e7a6b6bff853a4";
	private static final String SCHEDULE_TRACK_TREND_RETENTION_PURGE_ID = "b8d12f0ca8c743bfbf0f762ccaacd3af";
	private static final String SCHEDULE_TRACK_TREND_RETENTION_PURGE_NAME = "Track Trend Retention Purge";
	
	/**
	 * Stored as the time zone of every schedule row, so the hour, minute and second arguments
	 * below are wall-clock times in this zone.
	 */
	private static final String PACIFIC_TIME = "America/Los_Angeles";
	
	/*
	 * Create the system jobs and schedules if they do not exist yet.
	 */
	public void createSystemJobs() throws DataServerException {
		
		try {
			
			// The arguments are repeat, hours, minutes, seconds, job id, job type and task class;
			// "5", "43", "0" means daily at 05:43:00. Several jobs share ds.EmailScheduledTask and
			// are told apart only by their job_type parameter.
			createJob(SCHEDULE_EVALUATION_WELCOME_ID, SCHEDULE_EVALUATION_WELCOME_NAME, "daily", "5", "43", "0", JOB_EVALUATION_WELCOME_ID, "evaluation_welcome", "ds.EmailScheduledTask");
			
			createJob(SCHEDULE_RENEWAL_LETTERS_ID, SCHEDULE_RENEWAL_LETTERS_NAME, "daily", "5", "49", "30", JOB_RENEWAL_LETTERS_ID, "renewal_letters", "ds.EmailScheduledTask");
			
			createJob(SCHEDULE_NOTICE_EMAIL_ID, SCHEDULE_NOTICE_EMAIL_NAME, "daily", "5", "52", "0", JOB_NOTICE_EMAIL_ID, "notice_email", "ds.EmailScheduledTask");
			
			// A null job type means this job row is written with no parameters value.
			createJob(SCHEDULE_DB_FILE_PURGE_ID, SCHEDULE_DB_FILE_PURGE_NAME, "daily", "5", "46", "0", JOB_DB_FILE_PURGE_ID, null, "ds.DBFilePurgeScheduledTask");

			createJob(SCHEDULE_QUERY_TIME_PURGE_ID, SCHEDULE_QUERY_TIME_PURGE_NAME, "daily", "5", "40", "30", JOB_QUERY_TIME_PURGE_ID, null, "ds.QueryTimePurgeScheduledTask");

			createJob(SCHEDULE_COUNTER_PURGE_ID, SCHEDULE_COUNTER_PURGE_NAME, "daily", "5", "38", "30", JOB_COUNTER_PURGE_ID, null, "ds.CounterPurgeScheduledTask");
			
			createJob(SCHEDULE_EVALUATION_NEW_SERVICENOW_ID, SCHEDULE_EVALUATION_NEW_SERVICENOW_NAME, "daily", "5", "44", "30", JOB_EVALUATION_NEW_SERVICENOW_ID, "new_servicenow", "ds.EmailScheduledTask");

			// The eight times are all different and fall between 05:38:30 and 05:52:00, so the
			// order of these calls is not the order in which the jobs run.
			createJob(SCHEDULE_TRACK_TREND_RETENTION_PURGE_ID, SCHEDULE_TRACK_TREND_RETENTION_PURGE_NAME, "daily", "5", "48", "30", JOB_TRACK_TREND_RETENTION_PURGE_ID, null, "as.TrackTrendRetentionPurgeScheduledTask");
						
		}
		catch (ParseException e) {
			// Both checked exceptions from createJob are wrapped, so callers only have to handle
			// DataServerException.
			throw new DataServerException(e);
		} 
		catch (JSONException e) {
			throw new DataServerException(e);
		}
	}
	
	private void createJob(String scheduleId, String scheduleName, String repeat, String hours, String minutes, String seconds, 
						   String jobId, String jobType, String task) throws DataServerException, JSONException, ParseException {
		
		// The schedule and the job are checked separately, so either one is recreated if it is
		// missing, even when the other still exists.
		if (Query.querySingleRow("ds_schedule", scheduleId) == null) {

			Query schedule = new Query("ds_schedule");
			schedule.setValue("name", scheduleName);
			schedule.setValue("repeat", repeat);
			schedule.setValue("time_hours", hours);
			schedule.setValue("time_minutes", minutes);
			schedule.setValue("time_seconds", seconds);
			schedule.setValue("time_zone", PACIFIC_TIME);
			schedule.setValue("ds_id", scheduleId);
			schedule.insert();
		}
		
		if (Query.querySingleRow("ds_job", jobId) == null) {
			
			// For a job type such as "notice_email" this becomes {"job_type":"notice_email"},
			// stored as text in the parameters column.
			JSONObject parameters = null;
			if (jobType != null) {
				parameters = new JSONObject();
				parameters.put("job_type", jobType);
			}

			Query job = new Query("ds_job");
			job.setValue("schedule", scheduleId);
			job.setValue("task", task);
			if (parameters != null) {
				job.setValue("parameters", parameters.toString());
			}
			// The schedule insert comes first in each call, so the schedule row already exists
			// when this descriptor is built from its id and sets the job's next run.
			ScheduleDescriptor sd = new ScheduleDescriptor(scheduleId);
			sd.updateJobNextExecution(job);
			// The fixed id is set explicitly so that the lookup at the top of the next call finds
			// this row.
			job.setValue("ds_id", jobId);
			job.insert();
		}
	}
}
