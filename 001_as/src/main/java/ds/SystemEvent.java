/*
 * Keeps a queue of system events in the ds_system_event table. registerEvent inserts a row with
 * the current user's id and wakes the event scheduler thread after DataServer verifies it is
 * running. The scheduler side reads pending rows oldest first through getPendingEventQuery, then
 * either moves each to ds_processed_system_event or marks it as an error.
 */
package ds;

import org.json.JSONObject;

public class SystemEvent implements IConstants {
	public static final String USER_ADDED = "user added";
	public static final String USER_SUBMITTED_FEEDBACK = "user submitted feedback";
	public static final String LOGIN_FROM_NEW_ADDRESS = "login from new address";
	public static final String USER_PROFILE_CHANGED = "user profile changed";

	public void registerEvent(String type, JSONObject parameters) throws QueryException {
		Query event = new Query("ds_system_event");
		event.setValue("user", DataServer.getUserDsId());
		event.setValue("type", type);
		if (parameters != null) {
			event.setValue("parameters", parameters.toString());
		}
		event.insert();
		DataServer.verifySystemEventSchedulerIsRunning();
		SystemEventSchedulerThread.notifyOfWorkToDo();
	}

	public Query getPendingEventQuery() throws QueryException {
		Query query = new Query("ds_system_event");
		query.addCondition("status", "pending");
		query.addOrderBy("ds_created");
		return query;
	}

	/**
	 * The copy is inserted before the original is deleted, so a failed insert leaves the event row
	 * in place.
	 */
	public void markProcessed(IRow event) throws QueryException {
		Query processed = new Query("ds_processed_system_event");
		processed.setValue("user", event.getValue("user"));
		processed.setValue("type", event.getValue("type"));
		processed.setValue("parameters", event.getValue("parameters"));
		processed.insert();
		event.delete();
	}

	public void markError(IRow event, String error) throws QueryException {
		event.setValue("status", "error");
		event.setValue("error", error);
		event.update();
	}

}
