/*
 * Creates and maintains track-trend tasks, each of which points at a copy of a view marked with
 * purpose "trend_input_view". createTrackTrendTask copies the given view and inserts a task row
 * that references the copy and the table name. updateInputView replaces a task's input view with a
 * copy of a new view that keeps the old name and label. fixTrackTrendTask, for system admins only,
 * gives an older task its own input copy while acting as the job's user. createInputView stores
 * the copy in fInputView, which the callers read right after calling it.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.LightImpersonate;
import ds.Query;
import ds.QueryException;
import ds.UserSession;

import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;

public class TrackTrendTask implements IAppConstants, IConstants
{
	/**
	 * The marker that is appended to input view names and labels.
	 */
	private static final String INPUT_VIEW_NAME_SUFFIX = " - trend input";

	public IRow createTrackTrendTask(View view, String tableName) throws NoSuchAlgorithmException,
			DataServerException
	{
		createInputView(view);
		Query task = new Query("as_view_track_trend_task");
		task.setValue("view", fInputView.getViewRow().getUniqueId());
		task.setValue("table_name", tableName);
		task.insert();
		return task;
	}
	
	public void updateInputView(IRow task, View newView) throws DataServerException
	{
		// The name and label are read before the old view is deleted, so that the replacement
		// keeps them.
		IRow oldView = Query.querySingleRow("as_view", task.getValue("view"));
		String name = oldView.getValue("name");
		String label = oldView.getValue("label");
		View.deleteWithChildren(oldView, false);
		IRow newInput = newView.makeAUserViewCopy(name, label, false, false, false);
		newInput.setValue("purpose", "trend_input_view");
		newInput.update();
		task.setValue("view", newInput.getUniqueId());
		task.update();
	}

	public void fixTrackTrendTask(HttpServletRequest request, IRow task) throws DataServerException
	{
		if (!DataServer.isSystemAdmin())
		{
			throw new QueryException("You do not have the necessary role to perform this action");
		}
		View taskView = new ViewFactory().getViewById(task.getValue("view"));
		String purpose = taskView.getViewRow().getValue("purpose");
		// A task whose view is already an input copy is left alone, so running the fix twice does
		// nothing.
		if (purpose.equals("trend_input_view"))
		{
			// It is already fixed. So there is nothing to do.
			return;
		}
		IRow job = Query.querySingleRow("ds_job", task.getValue("job"));
		if (job == null)
		{
			DataServer.logEvent("error", "Can't find job for task", task.getUniqueId());
			return;
		}
		String user = job.getValue("user");
		if (user == null)
		{
			DataServer.logEvent("error", "Can't fix task. Job user is null", job.getUniqueId());
			return;
		}		

		// With no user session, a light impersonation of the job user with no tenant is used.
		// Otherwise the session impersonates through the request.
		UserSession session = DataServer.getUserSession();
		LightImpersonate lightImpersonate = new LightImpersonate();
		boolean impersonating = false;
		try
		{
			if (session == null)
			{
				lightImpersonate.start(user, null);
			}
			else
			{
				impersonating = true;
				session.impersonate(request, user);
			}
			createInputView(taskView);
			task.setValue("view", fInputView.getViewRow().getUniqueId());
			task.update();
		}
		finally
		{
			// stop is called on both paths. The session impersonation ends only if it was started.
			lightImpersonate.stop();
			if (impersonating)
			{
				session.stopImpersonating();
			}
		}		
	}

	private void createInputView(View view) throws DataServerException
	{
		String newName = makeInputViewName(view);
		String newLabel = makeInputViewLabel(view);
		IRow newInput = view.makeAUserViewCopy(newName, newLabel, false, true, false);
		newInput.setValue("purpose", "trend_input_view");
		newInput.update();
		fInputView = new ViewFactory().getView(newInput);
	}

	/**
	 * With the 14-character suffix the name is cut to 186 characters, so a 300-character name
	 * becomes 186 + 14 = 200. A name that already ends in the suffix does not get it a second
	 * time.
	 */
	private String makeInputViewName(View view) throws QueryException
	{
		String newName = view.getViewRow().getValue("name");
		if (newName.length() > 200 - INPUT_VIEW_NAME_SUFFIX.length())
		{
			newName = newName.substring(0, 200 - INPUT_VIEW_NAME_SUFFIX.length());
		}
		if (!newName.endsWith(INPUT_VIEW_NAME_SUFFIX))
		{
			newName += INPUT_VIEW_NAME_SUFFIX;
		}
		return newName;
	}

	/**
	 * Applies the same 200-character limit and suffix rule as makeInputViewName, but to the label.
	 */
	private String makeInputViewLabel(View view) throws QueryException
	{
		String newLabel = view.getViewRow().getValue("label");
		if (newLabel.length() > 200 - INPUT_VIEW_NAME_SUFFIX.length())
		{
			newLabel = newLabel.substring(0, 200 - INPUT_VIEW_NAME_SUFFIX.length());
		}
		if (!newLabel.endsWith(INPUT_VIEW_NAME_SUFFIX))
		{
			newLabel += INPUT_VIEW_NAME_SUFFIX;
		}
		return newLabel;
	}

	/**
	 * Set by createInputView and read right after it by the caller.
	 */
	private View fInputView;
}
