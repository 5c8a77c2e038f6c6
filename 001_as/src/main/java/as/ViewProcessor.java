/*
 * Serves HTTP requests about saved views. process reads the s_action parameter and either runs an
 * action that needs no current view, such as create, import, delete, share, search or
 * autocomplete, or loads the current view through findView and runs an action on it. Requests with
 * no matching action go to a processor chosen by the kind of view. Handlers read request
 * parameters, check roles or rights, change rows in tables such as as_view, ds_schedule, ds_job
 * and the task tables, and answer with writeJSONOutput. Per-request state lives in inherited
 * fields (fRequest, fResponse, fView, fViewRow, fViewId), so view handlers must run only after
 * findView has succeeded. The sharing, publishing, scheduling and content block helpers are public
 * or protected static, so they can be called without a request.
 */
package as;

import ds.Call;
import ds.CompanySeparation;
import ds.Condition;
import ds.DBFile;
import ds.DBFileInputStream;
import ds.DOMUtil;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.DataSourceFunction;
import ds.Dictionary;
import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.IDataAccess;
import ds.IRow;
import ds.JSONUtil;
import ds.Job;
import ds.JobSchedulerThread;
import ds.LogicalCondition;
import ds.Operator;
import ds.PredicateCondition;
import ds.Preference;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.ScheduleDescriptor;
import ds.Servlet;
import ds.StringArray;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;
import ds.TableNotFoundException;
import ds.TableUtil;
import ds.UserAttribute;
import ds.XMLUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import rs.Subscription;

import xs.AnalyticalServer;
import xs.App;

/**
 * Request dispatcher for view actions, built on AbstractViewProcessor. Its inherited fields hold
 * the request, response and current view, so process must be called with the request before any
 * handler that reads them.
 */
public class ViewProcessor extends AbstractViewProcessor {
	/**
	 * Values of the s_action request parameter that process compares against. Each value selects
	 * one branch or handler method.
	 */
	private static final String ACTION_SET_TYPE = "set_type";
	private static final String ACTION_VIEW_TO_SCORECARD = "view_to_scorecard";
	private static final String ACTION_SHARE_MULTIPLE_VIEWS = "share_multiple_views";
	private static final String ACTION_UNSHARE_MULTIPLE_VIEWS = "unshare_multiple_views";
	private static final String ACTION_ADD_TRACK_TREND = "add_track_trend";
	private static final String ACTION_UPDATE_TRACK_TREND = "update_track_trend";
	private static final String ACTION_SET_FILTER = "set_filter";
	private static final String ACTION_SET_DATA_SOURCE_FILTER = "set_data_source_filter";
	private static final String ACTION_SET_OUTPUT_FILTER = "set_output_filter";
	public static final String ACTION_SAVE_COLUMN_SORT = "save_column_sort";
	private static final String ACTION_CREATE_NEW_VIEW = "create_new_view";
	private static final String ACTION_SET_TOP_N = "set_top_n";
	private static final String ACTION_IMPORT = "import";
	private static final String ACTION_AUTOCOMPLETE_VIEW_NAME = "autocomplete_view_name";
	private static final String ACTION_CREATE_MASHUP_VIEW = "create_mashup_view";
	private static final String ACTION_GET_PUBLISHED_VIEW_GRANT = "get_published_view_grant";
	private static final String ACTION_SET_PUBLISHED_VIEW_GRANT = "set_published_view_grant";
	private static final String ACTION_GET_SERVICE_NOW_PUBLISHING_INFO = "get_service_now_publishing_info";
	private static final String ACTION_CREATE_SERVICE_NOW_CONTENT_BLOCK = "create_service_now_content_block";
	private static final String ACTION_SAVE_TO_TABLE = "save_to_table";
	private static final String ACTION_EDIT_SUBTITLE = "edit_subtitle";
	private static final String ACTION_ADD_TREND_TO_SCORECARD = "add_trend_to_scorecard";
	private static final String ACTION_UPDATE_TAGS = "update_tags";
	private static final String ACTION_UPDATE_MULTIPLE_TAGS = "update_multiple_tags";
	private static final String ACTION_TAGS_PICK_LIST = "tags_pick_list";
	private static final String ACTION_DELETE_MULTIPLE_VIEWS = "delete_multiple_views";
	private static final String ACTION_ADD_INPUT_VIEW = "add_input_view";
	private static final String ACTION_DELETE_INPUT_VIEW = "delete_input_view";
	private static final String ACTION_BUSINESS_SERVICE_FIELD_METADATA = "business_service_field_metadata";
	private static final String ACTION_VIEW_SEARCH = "view_search";
	private static final String ACTION_SET_MASHUP_OPTIONS = "set_mashup_options";
	private static final String ACTION_VALIDATE_NUMBER_FORMAT = "validate_number_format";
	private static final String ACTION_NEW_COMPOSITE_VIEW = "new_composite_view";
	private static final String ACTION_GET_VIEW_PARAMETERS = "get_view_parameters";
	private static final String ACTION_SET_VIEW_PARAMETER = "set_view_parameter";
	private static final String ACTION_REMOVE_PARAMETER = "remove_parameter";
	private static final String ACTION_GET_VALIDATED_SOURCE_ID = "get_validated_source_id";
	private static final String ACTION_SET_COMPANY_SEPARATION = "set_company_separation";
	
	/**
	 * Names of request parameters read by the handlers below.
	 */
	private static final String PARAMETER_FIELD_NAME = "field_name";
	private static final String PARAMETER_VALUE = "value";
	private static final String PARAMETER_DATA_SOURCE_FUNCTION = "data_source_function";
	private static final String PARAMETER_FILTER = "filter";
	private static final String PARAMETER_EXCLUDE = "exclude";
	private static final String PARAMETER_REQUEST_NUMBER = "request_number";
	private static final String PARAMETER_APPLY_CONDITION = "apply_condition";
	private static final String PARAMETER_FRESH = "fresh";
	private static final String PARAMETER_VIEW_FIELD_ID = "viewFieldId";
	private static final String PARAMETER_ASCENDING = "ascending";
	private static final String PARAMETER_OVERWRITE = "overwrite";
	private static final String PARAMETER_SUBTITLE = "subtitle";
	private static final String PARAMETER_TERM = "term";
	private static final String PARAMETER_N = "n";
	private static final String PARAMETER_MASHUP_NAME = "mashupName";
	private static final String PARAMETER_VIEW_LIST = "viewList";
	private static final String PARAMETER_MY_VIEWS = "myViews";
	private static final String PARAMETER_SHARED_VIEWS = "sharedViews";
	private static final String PARAMETER_EXCLUDE_SCORECARD_VIEWS = "excludeScorecardViews";
	private static final String PARAMETER_SCORECARD_GROUP = "scorecardGroup";
	private static final String PARAMETER_PUBLISHED = "published";
	private static final String PARAMETER_OVERRIDE_WARNING = "overrideWarning";
	private static final String PARAMETER_VERSION = "version";
	private static final String PARAMETER_SPECIAL_CASE = "special_case";
	public static final String PARAMETER_VIEW_BEING_ADDED = "view_being_added";
	private static final String VIEW_NOT_FOUND = "Error: view not found";
	/**
	 * Query parameter that publishContentBlockToDataSource adds to content block URLs, always with
	 * the value true.
	 */
	private static final String EXPLORE_MARKER = "s_explore";
	/**
	 * Suffix added to the names and labels of filtered copies. getFilteredViewName and
	 * getFilteredViewNameLabel keep the result within 200 characters.
	 */
	private static final String FILTERED_VIEW_NAME_SUFFIX = " - filtered";
	private static final String WARNING = "warning";
	/**
	 * Preference keys. They are stored per view under as_view, and the size is also stored as a
	 * preference for the whole user.
	 */
	public static final String PREFERENCE_CONTENT_BLOCK_SIZE = "content_block_size";
	public static final String PREFERENCE_CONTENT_BLOCK_NAME = "content_block_name";
	public static final String PREFERENCE_CONTENT_BLOCK_DATA_SOURCE = "content_block_data_source";
	public static final String VIEW_PUBLISHING_OPTIONS_DEFAULTS = "publishing_options_defaults";
	/**
	 * These are MessageFormat patterns, so {0} is replaced with the view or parameter name. A
	 * single quote added to one of them would be treated as a quoting character.
	 */
	private static final String USER_MESSAGE_VIEW_ALREADY_EXISTS = "A view named \"{0}\" already exists. Please enter another name";
	private static final String USER_MESSAGE_NO_BACKSLASH_IN_TAGS = "Sorry, a tag cannot contain a backslash. The backslash character is reseved for future use.";
	private static final String PARAMETER_ALREADY_EXISTS_MESSAGE = "Cannot add a new parameter \"{0}\". A parameter with this name already exists.";
	private static final String PARAMETER_ALREADY_EXISTS_MESSAGE_UPDATE = "Cannot update parameter name to \"{0}\". A parameter with this name already exists.";
	
	public ViewProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}
	
	/**
	 * Used when another processor hands a request to this one. The sub-processors created at the
	 * end of process are built the same way, with this instance as their parent.
	 */
	public ViewProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	/**
	 * Dispatches one request by s_action. Actions up to validate_number_format work without a
	 * current view. After that, findView must succeed and the view must be a user view, otherwise
	 * a 404 page is shown. Each matched branch writes its own response and returns. Only when no
	 * action matches does the request go to the processor for the view's kind. Any exception is
	 * logged and turned into an error page that names the action and the view id.
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		fRequest = request;
		fResponse = response;
		// The inherited table name is set on every request, before dispatch, so every branch sees
		// the view table.
		fObjectTableName = "as_view";
		JSONObject json = new JSONObject();
		boolean success = false;
		try {
			if (checkParameter(request, "s_action", ACTION_CREATE_NEW_VIEW)) {
				processCreateNewView(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", "create")) {
				processCreateNewListView(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_IMPORT)) {
				processImport(request, response);
				return;
			} else 
			if (checkParameter(request, "s_action", "get_read_roles")) {
				processGetRoles(request, response, false);
				return;
			} else
			if (checkParameter(request, "s_action", "update_read_roles")) {
				processUpdateRoles(request, response, false);
				return;
			} else
			if (checkParameter(request, "s_action", "get_write_roles")) {
				processGetRoles(request, response, true);
				return;
			} else
			if (checkParameter(request, "s_action", "update_write_roles")) {
				processUpdateRoles(request, response, true);
				return;
			} else
			if (checkParameter(request, "s_action", "delete")) {
				// Deletes a view by ds_id without needing a current view. A missing row and a row
				// the user may not delete get the same message.
				String viewDsId = getParameter(request, "ds_id");
				IRow row = Query.querySingleRow("as_view", viewDsId);
				if (row == null || !View.canDelete(row)) {
					success = false;
					json.put("message", "You do not have the necessary role to perform this action");
				} else {
					// The children are removed together with the view before the deletion is
					// logged. The label and id in the reply come from the row already held in
					// memory.
					View.deleteWithChildren(row);
					View.logViewDeletion(row, "delete");
					success = true;
					json.put("label", row.getValue("name"));
					json.put("ds_id",  viewDsId);
				}
				writeJSONOutput(fResponse, json, success);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_DELETE_MULTIPLE_VIEWS)) {
				processDeleteMultipleViews(request, response);
				return;
			} else if (checkParameter(request, "s_action", "share")) {
				processShare(request, response);
				return;
			} else if (checkParameter(request, "s_action", "unshare")) {
				processUnShare(request, response);
				return;
			} else if (checkParameter(request, "s_action", ACTION_SHARE_MULTIPLE_VIEWS)) {
				processShareMultipleViews(request, response);
				return;
			} else if (checkParameter(request, "s_action", ACTION_UNSHARE_MULTIPLE_VIEWS)) {
				processUnShareMultipleViews(request, response);
				return;
			} else if (checkParameter(request, "s_action", "rename")) {
				processRename(request, response);
				return;
			} else if (checkParameter(request, "s_action", "get_published_url")) {
				processGetPublishedUrl(request, response);
				return;
			} else if (checkParameter(request, "s_action", "export_definition")) {
				// Streams the view definition as an XML download. The read check comes before the
				// header is written, so a refusal raises an exception instead of sending part of a
				// file. The finally block closes the writer even when the export fails midway.
				String viewDsId = getParameter(request, "id");
				IRow viewRow = Query.querySingleRow("as_view", viewDsId);
				if (viewRow == null) {
					errorPage(request, response, VIEW_NOT_FOUND);
					return;
				}
				if (!View.canRead(viewRow)) {
					throw new QueryException("You do not have the necessary role to perform this action", null);
				}
				XMLUtil.writeHttpHeader(response, viewRow.getValue("label"));
				XMLStreamWriter writer = XMLUtil.getWriter(response);
				try {
					XMLUtil.writeExportDocumentStart(writer);
					ViewExport export = ViewExport.getViewExport(viewRow);
					export.export(writer);
					XMLUtil.writeExportDocumentEnd(writer);
				} finally {
					writer.close();
				}
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_SET_TOP_N)) {
				// n is normalised before use. Empty becomes "0", and any other value is clamped by
				// makeInt to 1..100, with "0" for non-numbers. For example, "250" gives "100" and
				// "abc" gives "0".
				String viewDsId = getParameter(request, "id");
				String n = getParameter(request, PARAMETER_N);
				if (StringUtil.empty(n)) {
					n = "0";
				} else {
					n = makeInt(n, 1, 100, "0");
				}
				IRow viewRow = Query.querySingleRow("as_view", viewDsId);
				if (viewRow == null) {
					errorPage(request, response, VIEW_NOT_FOUND);
					return;
				}
				if (!View.canWrite(viewRow)) {
					json.put("message", "You do not have the necessary role to perform this action");
					writeJSONOutput(response, json, false);
					return;
				}
				// List views keep the limit in list_top_n. Every other type, including chart, uses
				// pivot_top_n.
				if (viewRow.getValue("type").equals("list")) {
					viewRow.setValue("list_top_n", n);
				} else {
					viewRow.setValue("pivot_top_n", n);
				}
				viewRow.update();
				writeJSONOutput(response, json, true);
				markMashupAsUpdated(viewRow);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_AUTOCOMPLETE_VIEW_NAME)) {
				processAutocompleteViewName(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_CREATE_MASHUP_VIEW)) {
				processCreateMashupView(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_GET_SERVICE_NOW_PUBLISHING_INFO)) {
				processGetServiceNowPublishingInfo(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_CREATE_SERVICE_NOW_CONTENT_BLOCK)) {
				processCreateServiceNowContentBlock(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_UPDATE_MULTIPLE_TAGS)) {
				processUpdateMultipleTags(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_TAGS_PICK_LIST)) {
				processTagsPickList(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", "validate_source_id")) {
				processValidateSourceId(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_DELETE_INPUT_VIEW)) {
				processDeleteInputView(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_VIEW_SEARCH)) {
				processViewSearch(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_VALIDATE_NUMBER_FORMAT)) {
				processValidateNumberFormat(request, response);
				return;
			}
			// for all other action types, there is a current view
			if (!findView()) {
				return;
			}
			// Only user views are served through this dispatcher. Any other view gets the 404 page
			// instead of a JSON error.
			if (!View.isUserView(fViewRow)) {
				Servlet.show404Page(getServletContext(), fResponse);
				return;
			}
			if (checkParameter(request, "s_action", "get_info")) {
				GetViewInfo viewInfo = new GetViewInfo(fView, fViewRow, fViewInfoParameters);
				viewInfo.processGetInfo(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_SAVE_TO_TABLE)) {
				processSaveToTable(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_SAVE_COLUMN_SORT)) {
				processSaveColumnSort(request, response);
				return;			
			} else
			if (checkParameter(request, "s_action", ACTION_SET_TYPE)) {
				// When checkCanEdit returns false, the request ends here.
				if (!checkCanEdit()) {
					return;
				}
				String newType = getParameter(request, "type");	// chart, list, pivot
				fView.updateViewType(newType);
				// For a chart, the chart type left by updateViewType is sent back so the client
				// knows which chart it now has.
				if (newType.equals("chart")) {
					String chartType = fView.getChart().getValue("type");
					json.put("chartType", chartType);
				}
				writeJSONOutput(fResponse, json, true);
				markMashupAsUpdated(fViewRow);
				CompositeView.pivotFieldChanged(fViewRow);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_SET_FILTER)) {
				processSetFilter(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_SET_DATA_SOURCE_FILTER)) {
				processSetDataSourceFilter(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_SET_OUTPUT_FILTER)) {
				processSetOutputFilter(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", "copy")) {
				processCopy(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_VIEW_TO_SCORECARD)) {
				processViewToScorecard(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", "publish")) {
				processPublish(request, response);
				return;
			} else 
			if (checkParameter(request, "s_action", ACTION_SET_PUBLISHED_VIEW_GRANT)) {
				if (!checkCanWrite()) {
					return;
				}
				processSetPublishedViewGrant(request, response);
				return;
			} else 
			if (checkParameter(request, "s_action", ACTION_GET_PUBLISHED_VIEW_GRANT)) {
				if (!checkCanWrite()) {
					return;
				}
				processGetPublishedViewGrant(request, response);
				return;
			} else 
			if (checkParameter(request, "s_action", ACTION_ADD_TRACK_TREND) || checkParameter(request, "s_action", ACTION_UPDATE_TRACK_TREND)) {
				String tableLabel = getParameter(request, "tableName");
				// The table name is the label with characters that are illegal in table names
				// removed. The label itself is kept as the display name of the new task.
				String tableName = TableUtil.stripIllegalNameCharacters(tableLabel);
				String taskId = getParameter(request, "task_id");	// used on update only
				ScheduleOptions scheduleOptions = new ScheduleOptions(request);
				boolean actionAdd = checkParameter(request, "s_action", ACTION_ADD_TRACK_TREND);
				// Both the scheduler role and the right to copy the view are required.
				if (!DataServer.userHasRole("scheduler") || !fView.canCopy()) {
					json.put("message", "You do not have the necessary role to perform this action");
					writeJSONOutput(fResponse, json, false);
					return;
				}
				if (fView.isPublished()) {
					json.put("message", "You can't track trend on a published view");
					writeJSONOutput(fResponse, json, false);
					return;
				}
				if (!scheduleOptions.validate(json)) {
					writeJSONOutput(fResponse, json, false);
					return;
				}
				// Runs before anything is created or changed, so a view that cannot be turned into
				// a table leaves no task or job behind.
				ViewToTable.validateView(fView, "Track Trend");
				IRow job;
				// On update, the job is reached through the task named by task_id, and jobFromTask
				// also checks write rights on that job. After its schedule row is rewritten, the
				// next execution is computed again.
				if (!actionAdd) {
					job = jobFromTask(taskId, "as_view_track_trend_task", "job");
					String scheduleId = job.getValue("schedule");
					updateSchedule(scheduleId, scheduleOptions);
					new Job().calcNextExecution(job);
				} else {
					if (!validateRequired(tableLabel)) {
						return;
					}
					// Rejects a table name that already exists exactly in the explore data source,
					// before any task is created.
					if (new ExploreDataSource().existsInExploreExactMatch(tableName)) {
						json.put("message", "Table \"" + tableName + "\" already exists. Please choose a different name.");
						writeJSONOutput(response, json, false);
						return;
					}
					IRow scheduledTask = new TrackTrendTask().createTrackTrendTask(fView, tableLabel);
					ScheduleDescriptor schedule = createSchedule(scheduleOptions);
					job = createJob(schedule, scheduledTask, "as.ViewTrackTrendScheduledTask");
					// The job row is marked create_table_only through attached metadata, and then
					// Job.runNow starts it at once.
					Row.rowFromIRow(job).putAttachedMetaData("create_table_only", "true");
					Job.runNow(job);
					// A scorecard that has no trend yet is offered one. The reply carries the new
					// task id, which processAddTrendToScorecard later takes as task_id.
					if (fView instanceof ScorecardView && !((ScorecardView)fView).hasTrend()) {
						json.put("offer_adding_trend", true);
						json.put("task_id", scheduledTask.getUniqueId());
					}
				}
				nextExecution(json, job);
				json.put("job_id", job.getUniqueId());
				json.put("state", job.getValue("state"));
				// Tells the scheduler thread there is work to do once the job and schedule rows
				// are saved.
				JobSchedulerThread.notifyOfWorkToDo();
				success = true;
				writeJSONOutput(fResponse, json, success);
				return;
			} else 
			if (checkParameter(request, "s_action", "schedule") || checkParameter(request, "s_action", "update_schedule")) {
				String name = getParameter(request, "name");
				String label = getParameter(request, "label");
				String subtitle = getParameter(request, PARAMETER_SUBTITLE);
				String type = getParameter(request, "type");
				String requireLogin = getParameter(request, "require_login");
				String emailList = getParameter(request, "email_list");
				String subject = getParameter(request, "subject");
				String content = getParameter(request, "content");
				String supressEmpty = getParameter(request, "supress_empty");
				String exportAndAttach = getParameter(request, "export_and_attach");
				String taskId = getParameter(request, "task_id");	// for update only
				ScheduleOptions scheduleOptions = new ScheduleOptions(request);
				ViewPublishingOptions publishingOptions = new ViewPublishingOptions(request);
				ContentBlockPublishingOptions contentBlockOptions = new ContentBlockPublishingOptions(request);
				boolean actionAdd = checkParameter(request, "s_action", "schedule");
				// A system admin must impersonate a user to schedule. When this returns false, the
				// request ends here.
				if (!checkSystemAdminMustImpersonate(fResponse, json, "To schedule this view")) {
					return;
				}
				if (!DataServer.userHasRole("scheduler") || !fView.canCopy()) {
					json.put("message", "You do not have the necessary role to perform this action");
				} else
				if (fView.isPublished()) {
					json.put("message", "You can't schedule a published view");
				} else {
					if (!scheduleOptions.validate(json)) {
						writeJSONOutput(fResponse, json, false);
						return;
					}
					// Publishing without login is allowed only when the subscription permits it.
					// The value of require_login counts as true only when checkTrue accepts it.
					if (!StringUtil.checkTrue(requireLogin) && !new Subscription().canPublishWithoutRequiringLogin()) {
						json.put("message", "Your subscription level does not allow publishing without requiring the user to login");
					} else {
						if (!validateRequired(name) || !validateRequired(label)) {
							return;
						}
						IRow job;
						if (!actionAdd) {
							job = jobFromTask(taskId, "as_view_scheduled_task", "job");
							IRow scheduledTask = Query.querySingleRow("as_view_scheduled_task", taskId);
							String scheduleId = job.getValue("schedule");
							updateScheduledTask(scheduledTask, name, label, subtitle, type, requireLogin, emailList, subject, content, supressEmpty, exportAndAttach, publishingOptions, contentBlockOptions);
							updateSchedule(scheduleId, scheduleOptions);
							new Job().calcNextExecution(job);
						} else {
							String publishedViewId = null;
							// With overwrite set, a new published view id is generated now and
							// stored in the task. This lets the reply include the view's URL and
							// embed URL before any run has created the view.
							if (actionAdd && publishingOptions.isOverwrite()) {
								publishedViewId = StringUtil.genUUID();
								String url = getPublishedViewURL(request, publishedViewId);
								json.put("url", url);
								json.put("embed_url", url);
							}
							IRow scheduledTask = createScheduledTask(name, label, subtitle, type, requireLogin, emailList, subject, content, supressEmpty, exportAndAttach, publishedViewId, publishingOptions, contentBlockOptions);
							ScheduleDescriptor schedule = createSchedule(scheduleOptions);
							job = createJob(schedule, scheduledTask, "as.ViewScheduledTask");
							json.put("task_id", scheduledTask.getUniqueId());
						}
						nextExecution(json, job);
						json.put("job_id", job.getUniqueId());
						json.put("state", job.getValue("state"));
						JobSchedulerThread.notifyOfWorkToDo();
						success = true;
					}
				}
				// When a content block is requested, its preferences are saved at view level.
				// Otherwise only the stored data source preference for this view is removed.
				if (contentBlockOptions.isPublishContentBlock()) {
					saveContentBlockPreferences(contentBlockOptions, true);
				} else {
					clearContentBlockDataSourcePreference();
				}
				// The publishing option preferences for the source view are saved on every path
				// that reaches here, including refusals.
				publishingOptions.savePreferences(fViewRow.getUniqueId());
				writeJSONOutput(fResponse, json, success);
				return;
			} else 
			if (checkParameter(request, "s_action", "favorite")) {
				String favorite = getParameter(request, "favorite");
				String urlParameters = getParameter(request, "parameters");
				String title = getParameter(request, "title");
				String position = getParameter(request, "position");
				// favorite is parsed with Boolean.parseBoolean, so only "true", in any case, sets
				// it. position must be present, because equals is called on it. "top" maps to 1
				// and any other value to 0.
				new Favorite().setFavorite(fViewRow, urlParameters, Boolean.parseBoolean(favorite), title, position.equals("top") ? 1 : 0);
				json.put("viewId", fViewId);
				json.put("viewName", fViewName);
				writeJSONOutput(fResponse, json, true);
				return;
			} else
			if (checkParameter(request, "s_action", "pick_list")) {
				// Builds the distinct values of a field for a filter pick list. The request number
				// and the inputs are echoed in the reply, so the client can match each reply to
				// its request.
				String requestNumber  = getParameter(request, PARAMETER_REQUEST_NUMBER);
				String tableName = getParameter(request, "tableName");
				String fieldFullName  = getParameter(request, "field_full_name");
				String applyCondition  = getParameter(request, PARAMETER_APPLY_CONDITION);
				String function = StringUtil.emptyToNull(getParameter(request, "interval_function"));
				boolean fresh = getBooleanParameter(request, PARAMETER_FRESH);
				StringArray pickList;
				// interval_function "service_list" takes the service list and ignores the table. A
				// tableName selects a readable table in the view's data source. Otherwise the
				// view's own table is used, filtered by the view filter only when apply_condition
				// is "yes".
				if (function != null && function.equals("service_list")) {
					pickList = new ServiceNowPickList().generateServiceList(fView, "");
				} else if (!StringUtil.empty(tableName)) {
					TableDescriptor table = getViewDataSourceTable(tableName);
					pickList = new CachedPickList().generatePickList(json, table, fieldFullName, function, null, fresh);
				} else {
					pickList = new CachedPickList().generatePickList(
						json, 
						fView.getViewTableDescriptor(), 
						fieldFullName, 
						function, 
						applyCondition.equals("yes") ? fView.getFilter() : null,
						fresh);
				}
				json.put("viewName", fViewName);
				json.put("requestNumber", requestNumber);
				json.put("tableName", tableName);	// from parameters
				json.put("fieldFullName", fieldFullName);
				if (function != null) { json.put("intervalFunction", function); }
				json.put("applyCondition", applyCondition);
				boolean truncated = false;
				// A size of exactly 5001 means the generator returned its extra entry. That entry
				// is dropped and truncated is set, so 5000 values are sent. Any other size is sent
				// as it is.
				if (pickList.size() == 5001) {
					pickList.remove(5000);	// added one extra to detect list was truncated
					truncated = true;
				}
				json.put("truncated", truncated);
				json.put("pickList", pickList);			
				writeJSONOutput(fResponse, json, true);
				return;
			} else
			if (checkParameter(request, "s_action", "autocomplete")) {
				// Autocomplete for one field. special_case must be present, because equals is
				// called on it. The CI and service lists take priority over tableName. Otherwise
				// PickList searches a named readable table, or else the view itself.
				String tableName = getParameter(request, "tableName");
				String fieldFullName  = getParameter(request, "field_full_name");
				String specialCase = getParameter(request, PARAMETER_SPECIAL_CASE);	
				String term  = getParameter(request, PARAMETER_TERM);
				StringArray pickList;
				if (specialCase.equals("ci_list")) {
					pickList = new ServiceNowPickList().generateCIList(fView, term);
				} else if (specialCase.equals("service_list")) {
					pickList = new ServiceNowPickList().generateServiceList(fView, term);
				} else if (!StringUtil.empty(tableName)) {
					TableDescriptor table = getViewDataSourceTable(tableName);
					pickList = new PickList().generateAutoComplete(table, fieldFullName, term);
				} else {
					pickList = new PickList().generateAutoComplete(fView, fieldFullName, term);
				}
				json.put("fieldFullName", fieldFullName);
				json.put(PARAMETER_TERM, term);
				json.put("pickList", pickList);			
				writeJSONOutput(fResponse, json, true);
				return;
			} else
			if (checkParameter(request, "s_action", "get_content_block_publishing_info")) {
				processGetContentBlockPublishingInfo(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", "get_reference_field_metadata")) {
				processGetReferenceFieldMetaData(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_EDIT_SUBTITLE)) {
				processEditSubtitle(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_ADD_TREND_TO_SCORECARD)) {
				processAddTrendToScorecard(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_UPDATE_TAGS)) {
				processUpdateTags(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_ADD_INPUT_VIEW)) {
				processAddInputView(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_BUSINESS_SERVICE_FIELD_METADATA)) {
				processBusinessServiceFieldMetadata(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_SET_MASHUP_OPTIONS)) {
				processSetMashupOptions(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_NEW_COMPOSITE_VIEW)) {
				processNewCompositeView(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_GET_VIEW_PARAMETERS)) {
				processGetViewParameters(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_SET_VIEW_PARAMETER)) {
				processSetViewParameter(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_REMOVE_PARAMETER)) {
				processRemoveParameter(request, response);
				return;
			} else
			if (checkParameter(request, "s_action", ACTION_GET_VALIDATED_SOURCE_ID)) {
				processGetValidatedSourceId(request, response);
				return;
			} else 
			if (checkParameter(request, "s_action", ACTION_SET_COMPANY_SEPARATION)) {
				processSetCompanySeparation(request, response);
				return;
			}
			// if no other action was taken, dispatch to the processor for the view type
			String viewType = fViewRow.getValue("type");
			// The scorecard group and scorecard tests come before the type column, so those views
			// go to their own processors whatever their type. Each processor receives this
			// instance and the view info parameters. A view with neither scorecard flag and a type
			// other than pivot, list or chart gets no response from this method.
			if (View.isScorecardGroup(fViewRow)) {
				ScorecardgroupProcessor processor = new ScorecardgroupProcessor(this, getServletPath());
				processor.setViewInfoParameters(fViewInfoParameters);
				processor.process(request, response);
			} else if (View.isScorecardView(fViewRow)) {
				ScorecardProcessor processor = new ScorecardProcessor(this, getServletPath());
				processor.setViewInfoParameters(fViewInfoParameters);
				processor.process(request, response);
			} else if (viewType.equals("pivot")) {
				PivotProcessor processor = new PivotProcessor(this, getServletPath());
				processor.setViewInfoParameters(fViewInfoParameters);
				processor.process(request, response);
			} else if (viewType.equals("list")) {
				ListProcessor processor = new ListProcessor(this, getServletPath());
				processor.setViewInfoParameters(fViewInfoParameters);
				processor.process(request, response);	
			} else if (viewType.equals("chart")) {
				ChartProcessor processor = new ChartProcessor(this, getServletPath());
				processor.setViewInfoParameters(fViewInfoParameters);
				processor.process(request, response);
			}
		} catch (Exception e) {
			// The action is read straight from the request, blank when absent, so the log message
			// can be built even when the failure came from parameter handling.
			String action = StringUtil.nullToBlank(request.getParameter("s_action"));
			logExceptionAndReturnErrorPage(e, "Error processing view " + action + " request", fViewId);
		}
	}
	
	/**
	 * Returns the login URL and the embed URL of a published view given by ds_id. An unpublished
	 * view gets the same message as a missing one. Read rights are checked only after that.
	 */
	private void processGetPublishedUrl(HttpServletRequest request, HttpServletResponse response) throws JSONException, DataServerException, IOException {

		boolean success = false;
		JSONObject json = new JSONObject();
		String viewDsId = getParameter(request, "ds_id");
		IRow viewRow = Query.querySingleRow("as_view", viewDsId);
		if (viewRow == null || !StringUtil.checkTrue(viewRow.getValue("published"))) {
			json.put("message", VIEW_NOT_FOUND);
		} else if (!View.canRead(viewRow)) {
			json.put("message", "You do not have the necessary role to perform this action");
		} else {
			json.put("url", getPublishedViewURL(request, viewRow, false));			
			json.put("embed_url", getPublishedViewURL(request, viewRow, true));
			success = true;
		}
		writeJSONOutput(response, json, success);		
	}

	/**
	 * Checks that the view this one was made from still exists and is readable. A view with no
	 * source_id gets a user error without a lookup.
	 */
	private void processGetValidatedSourceId(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, QueryException {
		String sourceId = fViewRow.getValue("source_id");
		if (sourceId == null) {
			writeJSONUserError(response, "The source for this view is not available");
			return;
		}
		validateSourceId(request, response, sourceId);
	}

	/**
	 * Deletes one view parameter by its ds_id. Needs write rights on a view that is not a system
	 * view and not published.
	 */
	private void processRemoveParameter(HttpServletRequest request, HttpServletResponse response) throws QueryException, IOException, JSONException {
		if (!fView.canWrite() || fView.isSystemView() || fView.isPublished()) {
			writeJSONUserError(fResponse, "You do not have the necessary role to perform this action");
			return;
		}
		String itemDsId = getParameter(request, "item");
		if (!validateRequired(itemDsId)) {
			return;
		}
		RowSet viewParameters = fView.getViewParameters();
		// The lookup covers only this view's parameters, so an id that belongs to another view is
		// reported as not found.
		IRow viewParameter = viewParameters.findRow("ds_id", itemDsId);
		if (viewParameter == null) {
			throw new QueryException("View parameter update request failed because the parameter could not be located.", null);
		}
		viewParameter.delete();
		writeJSONOutput(response, null, true);	
	}

	/**
	 * Adds or updates a view parameter from a JSON item, with the same rights rule as
	 * processRemoveParameter. Aliases must be unique within the view.
	 */
	private void processSetViewParameter(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, QueryException {
		if (!fView.canWrite() || fView.isSystemView() || fView.isPublished()) {
			writeJSONUserError(fResponse, "You do not have the necessary role to perform this action");
			return;
		}
		boolean update = getBooleanParameter(request, "update");
		String itemString = getParameter(request, "item");
		if (!validateRequired(itemString)) {
			return;
		}
		// The item is parsed as JSON. getString throws JSONException when alias, name,
		// interval_function or multiple_selection is absent, and also ds_id on update. process
		// turns that exception into an error page.
		JSONObject item = new JSONObject(itemString);
		RowSet viewParameters = fView.getViewParameters();
		String alias = item.getString("alias");
		IRow existing = viewParameters.findRow("alias", alias);
		IRow viewParameter;
		if (update) {
			viewParameter = viewParameters.findRow("ds_id", item.getString("ds_id"));
			if (viewParameter == null) {
				throw new QueryException("View parameter update request failed because the parameter could not be located.", null);
			}
			// On update, a clash is ignored when it is the row being updated, so keeping the same
			// alias works. For example, changing alias "region" to "area" fails if another
			// parameter of this view already uses "area".
			if (existing != null && !existing.getUniqueId().equals(viewParameter.getUniqueId())) {
		        throw new QueryException(MessageFormat.format(
		        		PARAMETER_ALREADY_EXISTS_MESSAGE_UPDATE, alias), null);
			}
		} else {
			if (existing != null) {
		        throw new QueryException(MessageFormat.format(
		        		PARAMETER_ALREADY_EXISTS_MESSAGE, alias), null);				
			}
			// New rows are created as a Query on as_view_parameter and linked to the current view
			// before the shared field setting below.
			viewParameter = new Query("as_view_parameter");
			viewParameter.setValue("view", fViewId);
		}
		viewParameter.setValue("name", item.getString("name"));
		viewParameter.setValue("alias", alias);
		// An empty interval function is stored as null. multiple_selection becomes true only for a
		// value that checkTrue accepts.
		viewParameter.setValue("interval_function", StringUtil.emptyToNull(item.getString("interval_function")));
		viewParameter.setBooleanValue("multiple_selection", StringUtil.checkTrue(item.getString("multiple_selection")));
		if (update) {
			viewParameter.update();
		} else {
			viewParameter.insert();
		}
		JSONObject json = new JSONObject();
		json.put("update", update);
		JSONObject vp = JSONUtil.rowToJSON(viewParameter, true);
		// The client shows the alias as the parameter's label.
		vp.put("label", vp.getString("alias"));
		json.put("viewParameter", vp);
		writeJSONOutput(response, json, true);	
	}

	/**
	 * Lists the view's parameters, each with a label, together with the date grouping choices for
	 * parameters.
	 */
	private void processGetViewParameters(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, QueryException {
		JSONObject json = new JSONObject();
		RowSet rowset = fView.getViewParameters();
		JSONArray viewParameters = JSONUtil.rowsetToJSONArray(rowset, false);
		for (int i = 0; i < viewParameters.length(); i++) {
			JSONObject param = viewParameters.getJSONObject(i);
			// The label is the alias when the JSON has one, otherwise the name.
			if (param.has("alias")) {
				param.put("label", param.getString("alias"));
			} else {
			    param.put("label", param.getString("name"));
			}
		}
		json.put("viewParameters", viewParameters);
		json.put("dateGroupingChoices", PivotFieldProcessor.viewParameterDateGroupingChoices(false));
		writeJSONOutput(response, json, true);
	}

	/**
	 * Creates a composite view from the current view. validateAndPrepare must run before create,
	 * because create works on what it prepared. The reply always gives the type as list.
	 */
	private void processNewCompositeView(HttpServletRequest request, HttpServletResponse response) throws DataServerException, NoSuchAlgorithmException, JSONException, IOException {
		String label = getParameter(request, "label");
		boolean addToFavorites = getBooleanParameter(request, "add_to_favorites");
		CompositeViewCreator creator = new CompositeViewCreator();
		creator.validateAndPrepare(fViewRow.getUniqueId(), label, addToFavorites);
		CompositeView newView = creator.create();
		JSONObject json = new JSONObject();
		json.put("viewName", newView.getViewRow().getValue("name"));
		json.put("viewType", "list");
		json.put("viewLabel", label);
		json.put("viewId", newView.getViewRow().getUniqueId());
		writeJSONOutput(response, json, true);			
	}

	/**
	 * Validates a number pattern by building a DecimalFormat from it. An illegal pattern throws
	 * IllegalArgumentException, which becomes a user error. For example, "#,##0.00" passes, while
	 * "0.0.0", which has two decimal separators, fails.
	 */
	private void processValidateNumberFormat(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
		String format = getParameter(request, "format");
		try {
			new DecimalFormat(format);
			writeJSONOutput(response, null, true);
		} catch (IllegalArgumentException e) {
			writeJSONUserError(response, "The custom number format is not valid");
		}
	}

	/**
	 * Creates a list view for a table found by its ds_id. A missing table raises an exception. An
	 * existing name or a missing read right gets a message instead.
	 */
	private void processCreateNewListView(HttpServletRequest request, HttpServletResponse response) throws DataServerException, QueryException, JSONException, IOException {
		JSONObject json = new JSONObject();
		boolean success = false;
		String tableDsId = getParameter(request, "tableDsId");
		String name = getParameter(request, "name");
		String label = getParameter(request, "label");
		boolean addToFavorites = getBooleanParameter(request, "add_to_favorites");
		TableDescriptor td = DataServer.getTableDescriptorById(tableDsId);
		if (td == null) {
			throw new QueryException("Table not found for " + tableDsId);			
		}
		if (View.exists(name)) {
			json.put("message", MessageFormat.format(USER_MESSAGE_VIEW_ALREADY_EXISTS, name));
		} else 
		if (!td.canRead()) {
			json.put("message", "You do not have the necessary role to perform this action");
		} else {
			IRow newView =  new ViewCreator().createInitialViewForTable(td, name, label, addToFavorites);
			json.put("viewName", name);
			json.put("viewType", "list");
			json.put("viewLabel", label);
			json.put("viewId", newView.getUniqueId());
			success = true;
		}
		writeJSONOutput(response, json, success);
	}

	/**
	 * Creates a view of the requested kind from a data source id and a table name, optionally with
	 * a chart type. Any DataServerException from the lookup is treated as table not found.
	 */
	private void processCreateNewView(HttpServletRequest request, HttpServletResponse response) throws QueryException, DataServerException, JSONException, IOException {
		String dataSourceId = getParameter(request, "dataSourceId");
		String tableName = getParameter(request, "tableName");
		String viewName = getParameter(request, "viewName");
		String viewType = getParameter(request, "viewType");
		String chartType = getParameter(request, "chartType");
		boolean addToFavorites = getBooleanParameter(request, "add_to_favorites");
		TableDescriptor td;
		try {
			td = DataServer.getTableDescriptor(dataSourceId, tableName);
		} catch (DataServerException e) {
			td = null;	// not found
		}
		JSONObject json = new JSONObject();
		boolean success = false;
		// td may be null here. The explorer role is tested first. The read test applies only to a
		// table that was found, so a null table falls through to the not-found message.
		if (!DataServer.userHasRole("explorer") || (td != null && !td.canRead())) { 
			json.put("message", "You do not have the necessary role to perform this action");
		} else
		if (td == null) {
			json.put("message", "Table \"" + tableName + "\" was not found. Please check and try again.");
		} else
		if (DataServer.isSystemAdmin() && !StringUtil.empty(td.getTenant()) && !td.getTenant().equals("505085b4920e4e9baffcc1260db09f65")) { 
			json.put("message", "To view a user table you'll need to impersonate the user");
		} else 
		if (View.exists(viewName)) {
			json.put("message", MessageFormat.format(USER_MESSAGE_VIEW_ALREADY_EXISTS, viewName));
		} else
		if (!td.canRead()) {
			json.put("message", "You do not have the necessary role to perform this action");
		} else {
			IRow newView =  new ViewCreator().createInitialViewForTable(td, viewName, viewName, addToFavorites);
			fView = new ViewFactory().getView(newView);
			fView.updateViewType(viewType);
			// The chart type is checked against the choices of the as_chart type field after the
			// view already exists.
			if (!StringUtil.empty(chartType) && !validateChoiceField("as_chart", "type", chartType)) {
				json.put("message", "Invalid chart type");
			} else {
				if (!StringUtil.empty(chartType)) {
					IRow chart = fView.getChart();
					chart.setValue("type", chartType);
					// Calendar charts show all data points only when the calendar type is event.
					// xy charts keep their current setting, and every other chart type turns it
					// off.
					if (chartType.equals("calendar")) {
						IRow calendar = fView.getChartCalendar();
						boolean event = calendar.getValue("type").equals("event");
						chart.setBooleanValue("all_data_points", event);
					} else 
					if (!chartType.equals("xy")) {
						chart.setValue("all_data_points", "false");
					}
					chart.update();
					// Category and timeline charts also get an initial pivot row for the chart,
					// built from the table.
					if (chartType.equals("category") || chartType.equals("timeline")) {
						Pivot.createInitialPivotRow(newView, td, "chart");
					}
				}
				json.put("viewName", viewName);
				json.put("viewType", viewType);
				json.put("viewLabel", viewName);
				json.put("viewId", newView.getUniqueId());
				success = true;
			}
		}
		writeJSONOutput(response, json, success);
	}
	
	/**
	 * Returns up to 100 distinct view labels, sorted. Users who are not tenant admins see only
	 * their own views and shared ones. A system admin is limited to the current tenant.
	 */
	private void processViewSearch(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		if(!DataServer.userHasRole("explorer")) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}
		String term = getParameter(request, PARAMETER_TERM);
		// a set eliminates duplicate labels
		StringSet pickList = new StringSet();
		Query query = new Query("as_view");
		try {
			// Grouping by label makes the query return each label once. The StringSet also removes
			// any repeats that remain.
			query.addGroupBy("label", null, "label");	
			// A term that is a UUID matches a ds_id exactly. "*" adds no label condition, and any
			// other term is a contains match on the label.
			if (StringUtil.isUUID(term)) {
				query.addCondition("ds_id", term);
			} else
			if (!term.equals("*")) {
				query.addCondition(new PredicateCondition("label", Operator.CONTAINS, term));
			}
			query.addCondition(new PredicateCondition("label", Operator.IS_NOT_EMPTY));
			if (!DataServer.userHasRole("tenant_admin")) {
				query.addCondition(new LogicalCondition(
					new PredicateCondition("user", DataServer.getUserDsId()),
					Operator.OR,
					new PredicateCondition("user", Operator.IS_NULL)
				));
			}
			if (DataServer.isSystemAdmin()) {
				query.addCondition("ds_tenant", DataServer.getTenant());
			}
			query.addCondition(new PredicateCondition("ds_tenant", Operator.IS_NOT_NULL));
			query.addCondition(new PredicateCondition("purpose", Operator.IN, View.PURPOSE_USER_OR_INPUT));
			// The limit applies before the sort below, so which 100 labels come back depends on
			// the order of the query results.
			query.setLimit(100);
			query.query();
			while (query.next()) {
				pickList.add(query.getValue("label"));
			}
		} finally {
			query.close();
		}
		// sort the result
		StringArray list = new StringArray(pickList);
		// Sorting is done in memory, because the grouped query has no order by.
		Collections.sort(list);
		JSONObject json = new JSONObject();
		json.put("choices", list.toJSONArray());
		writeJSONOutput(fResponse, json, true);
	}
	
	/**
	 * Removes an input view from the mashup that uses it. The id comes from input_view on the
	 * stored request. Delete rights on the input view are checked first, then the owning mashup is
	 * looked up and does the unregistering and deleting itself.
	 */
	private void processDeleteInputView(HttpServletRequest request, HttpServletResponse response) throws DataServerException, IOException, JSONException {
		String viewId = getParameter(fRequest, "input_view");
		View input = new ViewFactory().getViewById(viewId);
		if (input == null || !View.canDelete(input.getViewRow())) {
			writeJSONUserError(fResponse, "You do not have the necessary role to perform this action");
			return;
		}
		IRow mashupRow = MashupView.getAbstractMashupViewForInputView(viewId);
		if (mashupRow == null) {
			writeJSONUserError(fResponse, "Error: could not locate the mashup view for this input view");
			return;
		}
		AbstractMashupView mashup = (AbstractMashupView) new ViewFactory().getView(mashupRow);
		mashup.unregisterAndDeleteInputView(input);
		JSONObject json = new JSONObject();
		json.put("viewLabel", input.getViewRow().getValue("label"));
		writeJSONOutput(response, json, true);
	}

	/**
	 * Adds the view named by view_being_added to the current mashup or scorecard group. The ids of
	 * the existing inputs plus the new one are joined as CSV and validated by the matching
	 * creator. The second CSV is built with the count of existing inputs.
	 */
	private void processAddInputView(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException  {
		
		JSONObject json = new JSONObject();
		if (!checkCanEdit()) {
			return;
		}
		if (!(fView instanceof MashupView) && !(fView instanceof ScorecardGroup)) {
			writeJSONUserError(fResponse, "The view being modified must be a mashup or scorecard group");
			return;
		}
        if (fView instanceof MashupView) {
        	MashupView mashup = (MashupView)fView;
        	ArrayList<View> mashupInputs = mashup.getInputViews();
        	// One slot more than the current inputs, so the new view's id goes at the end.
        	String[] inputViews = new String[mashupInputs.size() + 1];
        	int i = 0;
        	for (View input : mashupInputs) {
        		inputViews[i++] = input.getViewRow().getUniqueId();
        	}
        	inputViews[i] = getParameter(request, PARAMETER_VIEW_BEING_ADDED);
    		boolean overrideWarning = getBooleanParameter(request, PARAMETER_OVERRIDE_WARNING);
        	MashupViewCreator creator = new MashupViewCreator();
			// Status 1 is a warning. Unless overrideWarning is set, only the warning is returned
			// and nothing is added.
			int status = creator.validateAndPrepare(StringUtil.joinCSV(inputViews), fViewRow.getValue("label"), false, StringUtil.joinCSV(inputViews, mashupInputs.size()));
    		if (!overrideWarning && status == 1) {	// 1 signals a warning
    			json.put(WARNING, creator.getWarningMessage());
    		} else {
	        	ArrayList<View> validatedInputs = creator.getInputViews();
	        	// Starting at the old input count adds only the views that validation placed after
	        	// the existing inputs. For example, with inputs A and B, adding C validates
	        	// "A,B,C" and adds the entry at index 2.
	        	for (i = mashupInputs.size(); i < validatedInputs.size(); i++) {
	        		mashup.addInputView(validatedInputs.get(i));
	        	}
	        }
        }
        // Same steps as for a mashup, using the scorecard group creator and the group's own input
        // list.
        if (fView instanceof ScorecardGroup) {
        	ScorecardGroup scorecardGroup = (ScorecardGroup)fView;
        	ArrayList<View> inputs = scorecardGroup.getInputViews();
        	String[] inputViews = new String[inputs.size() + 1];
        	int i = 0;
        	for (View input : inputs) {
        		inputViews[i++] = input.getViewRow().getUniqueId();
        	}
        	inputViews[i] = getParameter(request, PARAMETER_VIEW_BEING_ADDED);
    		boolean overrideWarning = getBooleanParameter(request, PARAMETER_OVERRIDE_WARNING);
        	ScorecardGroupCreator creator = new ScorecardGroupCreator();
			int status = creator.validateAndPrepare(StringUtil.joinCSV(inputViews), fViewRow.getValue("label"), false, StringUtil.joinCSV(inputViews, inputs.size()));
    		if (!overrideWarning && status == 1) {	// 1 signals a warning
				json.put(WARNING, creator.getWarningMessage());
    		} else {
	        	ArrayList<View> validatedInputs = creator.getInputViews();
	        	for (i = inputs.size(); i < validatedInputs.size(); i++) {
	        		scorecardGroup.addInputView(validatedInputs.get(i));
	        	}
        	}
        }
		// Success is reported on every path that reaches here, including the warning case, in
		// which the warning key is set and nothing was added.
		writeJSONOutput(response, json, true);
	}

	private void processValidateSourceId(HttpServletRequest request, HttpServletResponse response) throws QueryException, JSONException, IOException {
		String sourceId = getParameter(request, "sourceId");
		validateSourceId(request, response, sourceId);
	}
	
	/**
	 * Reports whether a source view exists and is readable, and returns its id when it is.
	 */
	private void validateSourceId(HttpServletRequest request, HttpServletResponse response, String sourceId) throws QueryException, JSONException, IOException {
		JSONObject json = new JSONObject();
		IRow row = Query.querySingleRow("as_view", sourceId);
		if (row == null) {
			// the source view may have been deleted since
			json.put("message", "The source view for this view does not exist. It most likely has been deleted.");
			writeJSONOutput(fResponse, json, false);
			return;
		}
		if (!View.canRead(row)) {
			// When the view is not readable, a personal view of another user gets its own message.
			// Otherwise the message is about roles.
			String user = row.getValue("user");
			if (user != null && !user.equals(DataServer.getUserDsId())) {
				json.put("message", "You do not have the right to view the source view because it's a personal view of another user");
			} else {
				json.put("message", "You do not have the the necessary role to view the source view");
			}
			writeJSONOutput(fResponse, json, false);
			return;
		}
		json.put("sourceId", sourceId);
		writeJSONOutput(fResponse, json, true);
	}

	/**
	 * Deletes each listed view in order. At the first id that is missing or may not be deleted, it
	 * stops with an error, and the views before it stay deleted.
	 */
	private void processDeleteMultipleViews(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		JSONObject json = new JSONObject();
		String[] viewIds = StringUtil.splitCSV(getParameter(request, "view"));
		for (String viewId : viewIds) {
			IRow row = Query.querySingleRow("as_view", viewId);
			if (row == null || !View.canDelete(row)) {
				json.put("message",  "You do not have the necessary role to perform this action");
				writeJSONOutput(fResponse, json, false);
				return;
			}
			View.deleteWithChildren(row);
			View.logViewDeletion(row, ACTION_DELETE_MULTIPLE_VIEWS);
		}
		writeJSONOutput(fResponse, json, true);
	}
	
	/**
	 * Adds a filter on a data source function field to both the view filter and the output filter.
	 * The function must decode as a BusinessServiceField. Both conditions are built before the
	 * write check, so a view that may not be changed gets them in a new filtered copy instead.
	 */
	private void processSetDataSourceFilter(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException, NoSuchAlgorithmException {
		String fieldFullName = getParameter(request, PARAMETER_FIELD_NAME);
		String fieldLabel = getParameter(request, "label");
		if (StringUtil.empty(fieldFullName) || StringUtil.empty(fieldLabel)) {
			throw new QueryException("Bad field parameter in set data source filter");
		}
		String dataSourceFunctionStr = getParameter(request, PARAMETER_DATA_SOURCE_FUNCTION);
		if (StringUtil.empty(dataSourceFunctionStr)) {
			throw new QueryException("Missing data source function parameter");
		}
		// The function arrives as a JSON string and is decoded with DataSourceFunction.fromJSON.
		// Malformed JSON raises JSONException.
		DataSourceFunction dsf = DataSourceFunction.fromJSON(new JSONObject(dataSourceFunctionStr));
		if (!(dsf instanceof BusinessServiceField)) {
			throw new QueryException("Bad data source function");
		}
		boolean exclude = getBooleanParameter(request, PARAMETER_EXCLUDE);
		String value = getParameter(request, PARAMETER_VALUE);
		Condition cond = new DrillAction(fView).addDataSourceFunctionFilterToCondition(fView.getFilter(), fieldFullName, dsf, exclude, false, value, null);
		// A null condition becomes a null filter string, which clears the filter.
		String newFilter = cond == null ? null : cond.toJSON().toString();
		Condition combinedOutputCondition = new DrillAction(fView).addDataSourceFunctionFilterToOutputFilter(fView.getOutputFilter(), dsf, fieldLabel, false, value, null, exclude, "show_matching");
		String newOutputFilter = combinedOutputCondition.toJSON().toString();
		// A view that cannot be written, is published, is a mashup other than a composite view, or
		// is a system view is left unchanged, and a filtered copy is made instead.
		if (!View.canWrite(fViewRow) || View.isPublished(fViewRow) || (fView instanceof AbstractMashupView && !(fView instanceof CompositeView)) || View.isSystemView(fViewRow)) { 
			createFilteredView(request, response, newFilter, newOutputFilter);
			return;
		}
		fView.updateFilter(newFilter);
		fView.updateOutputFilter(newOutputFilter);
		writeJSONOutput(response, null, true);
		markMashupAsUpdated(fViewRow);
	}
	
	/**
	 * Stores the filter JSON on the view. A view that fails the same test as in
	 * processSetDataSourceFilter gets a filtered copy instead. After saving, mashups are flagged
	 * and composite views are told that the pivot fields changed.
	 */
	private void processSetFilter(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException, NoSuchAlgorithmException {
		if (!View.canWrite(fViewRow) || View.isPublished(fViewRow) || (fView instanceof AbstractMashupView && !(fView instanceof CompositeView)) || View.isSystemView(fViewRow)) { 
			createFilteredView(request, response);
			return;
		}
		String newFilter = getParameter(request, PARAMETER_FILTER);
		fView.updateFilter(newFilter);
		writeJSONOutput(response, null, true);
		markMashupAsUpdated(fViewRow);
		CompositeView.pivotFieldChanged(fViewRow);		
	}
	
	/**
	 * Sets list_mashup_type on a list mashup. An empty value is stored as null.
	 */
	private void processSetMashupOptions(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, QueryException {
		if (!View.canWrite(fViewRow) || View.isPublished(fViewRow) || View.isSystemView(fViewRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}
		// The view must be both of type list and a MashupView. Anything else raises an exception
		// rather than a user message.
		if (!fView.getViewType().equals("list") || !(fView instanceof MashupView)) {
			throw new QueryException("Invalid operation for this type of view");
		}
		fViewRow.setValue("list_mashup_type", StringUtil.emptyToNull(getParameter(request, "list_mashup_type")));
		fViewRow.update();
		writeJSONOutput(response, null, true);
		markMashupAsUpdated(fViewRow);
	}

	/**
	 * Unlike processSetFilter, a view that cannot be edited gets an error rather than a filtered
	 * copy.
	 */
	private void processSetOutputFilter(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException, NoSuchAlgorithmException {
		if (!View.canWrite(fViewRow) || View.isPublished(fViewRow) || View.isSystemView(fViewRow)) { 
			writeJSONUserError(response, "Can't edit the output filter. This view cannot be modified");
			return;
		}
		String newFilter = getParameter(request, PARAMETER_FILTER);
		fView.updateOutputFilter(newFilter);
		writeJSONOutput(response, null, true);
		markMashupAsUpdated(fViewRow);
	}
	
	/**
	 * Filtered copy built from the filter parameter only. The output filter stays as copied from
	 * the source view.
	 */
	private void createFilteredView(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException, NoSuchAlgorithmException {
		String newFilter = getParameter(request, PARAMETER_FILTER);
		createFilteredView(request, response, newFilter, null);
	}
		
	/**
	 * Checks run before copying. show_matching_or_exclude must be true, a system admin may filter
	 * only views with no tenant or with the tenant id written here, and a published frozen view
	 * cannot be filtered. On success the reply carries filtered_view, the new id and the new name.
	 */
	private void createFilteredView(HttpServletRequest request, HttpServletResponse response, String newFilter, String newOutputFilter) throws IOException, JSONException, DataServerException, NoSuchAlgorithmException {
		JSONObject json = new JSONObject();
		if (!getBooleanParameter(request, "show_matching_or_exclude")) {
			json.put("message", "You do not have the necessary role to perform this action");
			writeJSONOutput(response, json, false);
			return;
		}
		// A null ds_tenant passes this test, because the equals check runs only when a tenant is
		// set.
		if (DataServer.isSystemAdmin() && fViewRow.getValue("ds_tenant") != null && !fViewRow.getValue("ds_tenant").equals("505085b4920e4e9baffcc1260db09f65")) {
			json.put("message", "To filter a user view, please impersonate the user");
			writeJSONOutput(response, json, false);
			return;					
		}
		if (StringUtil.checkTrue(fViewRow.getValue("published")) && fView.isFrozen()) {
			json.put("message", "Filtering is not available for a frozen view");
			writeJSONOutput(response, json, false);
			return;								
		}
		IRow filteredView = createFilteredView(newFilter, newOutputFilter);
		json.put("filtered_view", true);	// lets client know
		json.put("view", filteredView.getUniqueId());
		json.put("name", filteredView.getValue("name"));
		writeJSONOutput(response, json, true);		
	}
	
	/**
	 * The order matters. Old child drill views are deleted, then the copy is made, marked
	 * filtered_view with the parent's published flag and the parent id, and saved. Only then are
	 * the filters applied, through a View built from the saved row. The parent's published view
	 * grants are copied last.
	 */
	private IRow createFilteredView(String newFilter, String newOutputFilter) throws NoSuchAlgorithmException, DataServerException {
		View.deleteChildDrillViews(fViewRow.getUniqueId(), true);	// delete all previous child drill through views (otherwise a filtered views could get a long list of drill through destinations)	
		String newName = getFilteredViewName();
		String newLabel = getFilteredViewNameLabel();
		String parentId = fViewRow.getUniqueId();
		String published = fViewRow.getValue("published");
		// The three boolean arguments follow makeAUserViewCopy's parameters. processCopy passes a
		// different combination for a plain copy.
		IRow filteredView = fView.makeAUserViewCopy(newName, newLabel, false, true, true);
		filteredView.setValue("purpose", "filtered_view");
		filteredView.setValue("published", published);
		filteredView.setValue("parent", parentId);
		filteredView.update();
		View newView = new ViewFactory().getView(filteredView);
		// The filter is written through the new view object, so the parent's filter is not
		// changed.
		newView.updateFilter(newFilter);
		if (newOutputFilter != null) {
			newView.updateOutputFilter(newOutputFilter);
		}
		// Grants are copied onto the new row's id, which exists only after the update above.
		View.copyPublishedViewGrants(parentId, filteredView.getUniqueId());
		return filteredView;
	}

	/**
	 * Keeps the name within 200 characters including the suffix, and does not add the suffix
	 * twice. For example, a 200 character name is cut to 189 characters and gets " - filtered",
	 * which is 11 characters, making 200. "Sales - filtered" stays as it is.
	 */
	private String getFilteredViewName() throws QueryException {
		String newName = fViewRow.getValue("name");
		if (newName.length() > 200 - FILTERED_VIEW_NAME_SUFFIX.length()) {
			newName = newName.substring(0, 200 - FILTERED_VIEW_NAME_SUFFIX.length());
		}
		if (!newName.endsWith(FILTERED_VIEW_NAME_SUFFIX)) {
			newName = newName + FILTERED_VIEW_NAME_SUFFIX;
		}
		return newName;
	}
	
	/**
	 * Same rule as getFilteredViewName, applied to the label.
	 */
	private String getFilteredViewNameLabel() throws QueryException {
		String newLabel = fViewRow.getValue("label");
		if (newLabel.length() > 200 - FILTERED_VIEW_NAME_SUFFIX.length()) {
			newLabel = newLabel.substring(0, 200 - FILTERED_VIEW_NAME_SUFFIX.length());
		}
		if (!newLabel.endsWith(FILTERED_VIEW_NAME_SUFFIX)) {
			newLabel = newLabel + FILTERED_VIEW_NAME_SUFFIX;
		}
		return newLabel;
	}

	/**
	 * Makes a published copy of the current view. A system admin is refused first, with an early
	 * return. Then the publisher role and copy right, an already published source, and the login
	 * rule are checked, each giving a message.
	 */
	private void processPublish(HttpServletRequest request, HttpServletResponse response) throws DataServerException, JSONException, IOException, UnsupportedEncodingException, NoSuchAlgorithmException, ParseException {

		JSONObject json = new JSONObject();
		boolean success = false;
		String newName = getParameter(request, "name");
		String newLabel = getParameter(request, "label");
		String subtitle = getParameter(request, PARAMETER_SUBTITLE);
		String type = getParameter(request, "type");
		String requireLogin = getParameter(request, "require_login");
		boolean overwrite = getBooleanParameter(request, PARAMETER_OVERWRITE);
		ViewPublishingOptions publishingOptions = new ViewPublishingOptions(request);
		ContentBlockPublishingOptions contentBlockOptions = new ContentBlockPublishingOptions(request);
		// A system admin is refused before any other check, so this message takes priority over
		// the role messages.
		if (DataServer.isSystemAdmin()) {		
			json.put("message", "System Admin cannot publish a view");
			writeJSONOutput(response, json, false);
			return;
		}
		if (!DataServer.userHasRole("publisher") || !fView.canCopy()) {
			json.put("message", "You do not have the necessary role to perform this action");
		} else
		if (fView.isPublished()) {
			json.put("message", "You can't publish a published view");
		} else 
		if (!StringUtil.checkTrue(requireLogin) && !new Subscription().canPublishWithoutRequiringLogin()) {
			json.put("message", "Your subscription level does not allow publishing without requiring the user to login");
		} else {
			View newView = publish(fView, newName, newLabel, subtitle, type, requireLogin, overwrite, null, publishingOptions);
			IRow newViewRow = newView.getViewRow();
			json.put("url", getPublishedViewURL(request, newViewRow, false));
			String embedUrl = getPublishedViewURL(request, newViewRow, true);
			json.put("embed_url", embedUrl);
			// The content block uses the embed URL. Its preferences are saved only when one is
			// created.
			if (contentBlockOptions.isPublishContentBlock()) {
				publishContentBlock(contentBlockOptions, newView, embedUrl);
				saveContentBlockPreferences(contentBlockOptions, true);
			} else {
				clearContentBlockDataSourcePreference();
			}
			publishingOptions.savePreferences(fViewRow.getUniqueId());
			AnalyticalServer.saveViewPublishingOptions(fViewRow, newName, newLabel, subtitle, type, requireLogin, publishingOptions, contentBlockOptions);
			success = true;
		}
		writeJSONOutput(response, json, success);
	}
	
	/**
	 * Copies the current view under a new name and label.
	 */
	private void processCopy(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, NoSuchAlgorithmException, DataServerException {
		JSONObject json = new JSONObject();
		boolean success = false;
		String newName = getParameter(request, "name");
		String newLabel = getParameter(request, "label");
		boolean addToFavorites = getBooleanParameter(request, "add_to_favorites");
		if (StringUtil.empty(newName) || StringUtil.empty(newLabel)) {
			json.put("message", "View copy operation failed: invalid view name or label");
			writeJSONOutput(fResponse, json, false);
			return;			
		}
		// normalize the name to reduce confusing near-duplicate names
		newName = StringUtil.cleanViewName(newName);
		// The name is cleaned before the duplicate check, so two spellings that clean to the same
		// name collide. The copy right is checked only after the name check.
		if (View.exists(newName)) {
			json.put("message", "A view named \"" + newName + "\" already exists");
		} else 
		if (!fView.canCopy()) {
			json.put("message", "You do not have the necessary role to copy this view");
		} else {
			IRow newView = fView.makeAUserViewCopy(newName, newLabel, addToFavorites, true, false);
			json.put("newId", newView.getUniqueId());
			success = true;
		}
		writeJSONOutput(response, json, success);
	}

	/**
	 * Converts the current view into a new scorecard with the given label. The reply returns the
	 * name that was generated, because no name is requested.
	 */
	private void processViewToScorecard(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, NoSuchAlgorithmException, DataServerException {
		JSONObject json = new JSONObject();
		boolean success = false;
		String newLabel = getParameter(request, "label");
		boolean addToFavorites = getBooleanParameter(request, "add_to_favorites");
		if (!validateRequired(newLabel)) {
			return;
		}
		if (!fView.canCopy()) {
			json.put("message", "You do not have the necessary role to perform this action");
		} else {
			ViewToScorecard generator = new ViewToScorecard(fView);
			generator.setLabel(newLabel);
			ScorecardView scorecard = generator.convertToScorecard(addToFavorites);
			IRow scorecardViewRow = scorecard.getViewRow();
			json.put("newId", scorecardViewRow.getUniqueId());
			json.put("newName", scorecardViewRow.getValue("name"));
			json.put("newLabel", scorecardViewRow.getValue("label"));
			json.put("addToFavorites", addToFavorites);
			success = true;
		}
		writeJSONOutput(response, json, success);
	}
		
	/**
	 * Renames the view given by ds_id, which runs before findView and need not be the current
	 * view. The cleaned name may match this same view, so changing only the label is allowed.
	 */
	private void processRename(HttpServletRequest request, HttpServletResponse response) throws QueryException, JSONException, IOException {
		JSONObject json = new JSONObject();
		boolean success = false;
		String viewDsId = getParameter(request, "ds_id");
		String newLabel = getParameter(request, "label");
		String newName = getParameter(request, "name");
		boolean addToFavorites = getBooleanParameter(request, "add_to_favorites");
		String urlParameters = StringUtil.nullToBlank(getParameter(request, "parameters"));
		// normalize the name to reduce the likelihood of confusing duplicate names
		newName = StringUtil.cleanViewName(newName);
		// An existing view with this name blocks the rename only when it is a different view.
		View existing = new ViewFactory().getViewByName(newName);
		if (existing != null && !existing.getViewRow().getUniqueId().equals(viewDsId)) {
			json.put("message", "A view named \"" + newName + "\" already exists");
		} else {
			IRow row = Query.querySingleRow("as_view", viewDsId);
			if (row == null || !View.canWrite(row)) {
				json.put("message", "You do not have the necessary role to perform this action");
			} else {
				View view = new ViewFactory().getView(row);
				view.rename(newName, newLabel);
				// With add_to_favorites the view is made a favorite at position 0. Otherwise any
				// favorite saved for these URL parameters is renamed. favoriteType is "scorecard"
				// for scorecards and groups, and the view type otherwise.
				if (addToFavorites) {
					new Favorite().setFavorite(row, urlParameters, true, null, 0);
				} else {
					new Favorite().renameFavorite(viewDsId, urlParameters, newName, newLabel);
				}
				success = true;
				json.put("name", row.getValue("name"));
				json.put("label", row.getValue("label"));
				if (addToFavorites) {
					json.put("favoriteType", row.getBooleanValue("scorecard") || row.getBooleanValue("scorecard_group") ? "scorecard" : row.getValue("type"));
				}
				json.put("parameters", urlParameters);
				markMashupAsUpdated(row);
			}
		}
		writeJSONOutput(response, json, success);
	}

	/**
	 * Share requires write rights on the view, while unshare requires delete rights.
	 */
	private void processShare(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		String viewDsId = getParameter(request, "ds_id");
		JSONObject json = new JSONObject();
		boolean success = false;
		IRow row = Query.querySingleRow("as_view", viewDsId);
		if (row == null || !View.canWrite(row)) {
			success = false;
			json.put("message", "You do not have the necessary role to perform this action");
		} else {
			shareView(row, "user_view");
			success = true ;
			json.put("id", viewDsId);
			json.put("label", row.getValue("label"));
			json.put("purpose", row.getValue("purpose"));
		}
		writeJSONOutput(response, json, success);
	}

	/**
	 * Takes the view back to the current user. A missing view and missing delete rights give the
	 * same message.
	 */
	private void processUnShare(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		String viewDsId = getParameter(request, "ds_id");
		JSONObject json = new JSONObject();
		boolean success = false;
		IRow row = Query.querySingleRow("as_view", viewDsId);
		if (row == null || !View.canDelete(row)) {
			success = false;
			json.put("message", "You do not have the necessary role to perform this action");
		} else {
			unShareView(row);
			success = true ;
			json.put("id", viewDsId);
			json.put("label", row.getValue("label"));
			json.put("purpose", row.getValue("purpose"));
		}
		writeJSONOutput(response, json, success);
	}
	
	/**
	 * Shares each listed view in order. It stops at the first failure, and the views before it
	 * stay shared.
	 */
	private void processShareMultipleViews(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		JSONObject json = new JSONObject();
		String[] viewIds = StringUtil.splitCSV(getParameter(request, "view"));
		for (String viewId : viewIds) {
			IRow row = Query.querySingleRow("as_view", viewId);
			if (row == null || !View.canWrite(row)) {
				json.put("message", "You do not have the necessary role to perform this action");
				writeJSONOutput(response, json, false);
				return;
			}
			shareView(row, "user_view");
		}
		writeJSONOutput(response, json, true);
	}

	/**
	 * Unshares each listed view in order. It stops at the first view that is missing or may not be
	 * deleted, and the views before it stay unshared.
	 */
	private void processUnShareMultipleViews(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		JSONObject json = new JSONObject();
		String[] viewIds = StringUtil.splitCSV(getParameter(request, "view"));
		for (String viewId : viewIds) {
			IRow row = Query.querySingleRow("as_view", viewId);
			if (row == null || !View.canDelete(row)) {
				json.put("message", "You do not have the necessary role to perform this action");
				writeJSONOutput(response, json, false);
				return;
			}
			unShareView(row);
		}
		writeJSONOutput(response, json, true);
	}
	
	/**
	 * Makes a view shared by clearing its owner and parent and setting its purpose. Its input
	 * views are then shared with the purpose that matches each kind of composite. For user_view,
	 * published copies follow, and company read roles are added when company separation applies.
	 */
	public static void shareView(IRow row, String purpose) throws DataServerException {
		row.setValue("user", null);
		row.setValue("purpose", purpose);
		row.setValue("parent", null);	// breaks the link to a parent view
		row.update();
		if (View.isMashupView(row)) {
			shareMashupInputViews(row.getUniqueId(), "mashup_input_view");
		}
		if (View.isScorecardView(row)) {
			shareMashupInputViews(row.getUniqueId(), "scorecard_input_view");
		}
		if (View.isScorecardGroup(row)) {
			shareMashupInputViews(row.getUniqueId(), "scorecard_group_input_view");
		}
		if (View.isCompositeView(row)) {
			shareMashupInputViews(row.getUniqueId(), "composite_input_view");
		}
		// Published copies are found through source_id and shared as user_view themselves, so the
		// sharing recurses into their own published copies.
		if (purpose.equals("user_view")) {
			sharePublishedViews(row.getUniqueId());
		}
		// This runs after the input views and published copies, and only for the row passed in.
		onShareViewCompanySeparation(row, purpose);
	}

	/**
	 * The query itself is passed as the row, so each published copy is updated in place while the
	 * cursor moves on.
	 */
	private static void sharePublishedViews(String viewId) throws DataServerException {
		Query query = new Query("as_view");
		try {
			query.addCondition("source_id", viewId);
			query.addCondition("published", "true");
			query.addCondition("purpose", "user_view");
			query.query();
			while (query.next()) {
				shareView(query, "user_view");
			}
		} finally {
			query.close();
		}		
	}

	/**
	 * Gives the view to the current user and clears its read and write roles. Input views of every
	 * mashup kind are unshared. Published copies follow only when purpose is user_view, and
	 * purpose must not be null.
	 */
	public static void unShareView(IRow row) throws DataServerException {
		row.setValue("user", DataServer.getUserDsId());
		row.setValue("read_roles", null);
		row.setValue("write_roles", null);
		row.update();
		if (View.isAbstractMashupView(row)) {
			unShareMashupInputViews(row.getUniqueId());
		}
		// Published copies are unshared only for views whose purpose is user_view.
		if (row.getValue("purpose").equals("user_view")) {
			unSharePublishedViews(row.getUniqueId());
		}
	}

	private static void unSharePublishedViews(String viewId) throws DataServerException {
		Query query = new Query("as_view");
		try {
			query.addCondition("source_id", viewId);
			query.addCondition("published", "true");
			query.addCondition("purpose", "user_view");
			query.query();
			while (query.next()) {
				unShareView(query);
			}
		} finally {
			query.close();
		}		
	}

	/**
	 * Adds the read roles "company <display>" and "all_companies" to a view just shared as
	 * user_view. This is skipped for other purposes, for system admins, tenant admins and
	 * all_companies users, when there is no company separation row, when view separation is off,
	 * and when the user has no company attribute.
	 */
	private static void onShareViewCompanySeparation(IRow viewRow, String purpose) throws DataServerException {
		if (!purpose.equals("user_view")) {
			return;
		}
		if (DataServer.isSystemAdmin()) {
			return;
		}
		if (DataServer.userHasRole("tenant_admin") || DataServer.userHasRole("all_companies")) {
			return;
		}
		IRow companySeparation = CompanySeparation.getCompanySeparation();
		if (companySeparation == null) {
			return;
		}
		if (!companySeparation.getBooleanValue("view_separation")) {
			return;
		}
		UserAttribute ua = new UserAttribute(DataServer.getUserDsId());
		String company = ua.get("company", "");
		if (StringUtil.empty(company)) {
			return;
		}
		String display = CompanySeparation.getCompanyDisplayValue(companySeparation, company);
		String roles = StringUtil.nullToBlank(viewRow.getValue("read_roles"));
		// Existing roles are kept, and the set prevents duplicates. For example, read_roles
		// "sales" with company display "North" ends up holding sales, company North and
		// all_companies.
		StringSet rolesArray = new StringSet(StringUtil.splitCSV(roles));
		rolesArray.add("company " + display);
		rolesArray.add("all_companies");
		viewRow.setValue("read_roles", StringUtil.joinCSV(rolesArray));
		viewRow.update();
	}
	
	/**
	 * Shares each input view listed in as_mashup_input for the view, using the given purpose,
	 * which also recurses through shareView. A missing input view stops with an error, and the
	 * inputs before it stay shared.
	 */
	private static void shareMashupInputViews(String viewDsId, String purpose) throws DataServerException {
		Query query = new Query("as_mashup_input");
		try {
			query.addCondition("view", viewDsId);
			query.query();
			while (query.next()) {
				IRow row = Query.querySingleRow("as_view", query.getValue("input_view"));
				if (row == null) {
					throw new QueryException("Sharing this view failed because an input view could not be accessed", null);		
				}
				shareView(row, purpose);
			}
		} finally {
			query.close();
		}
	}
	
	/**
	 * Unshares each input view listed in as_mashup_input. A missing input view stops with an
	 * error, and the inputs before it stay unshared.
	 */
	private static void unShareMashupInputViews(String viewDsId) throws DataServerException {
		Query query = new Query("as_mashup_input");
		try {
			query.addCondition("view", viewDsId);
			query.query();
			while (query.next()) {
				IRow row = Query.querySingleRow("as_view", query.getValue("input_view"));
				if (row == null) {
					throw new QueryException("Un-sharing this view failed because an input view could not be accessed", null);		
				}
				unShareView(row);
			}
		} finally {
			query.close();
		}
	}

	/**
	 * Creates the ds_job row, owned by the current user, for a schedule and a task class, then
	 * links the task to the job.
	 */
	protected static Row createJob(ScheduleDescriptor schedule, IRow scheduledTask, String taskClass) throws JSONException, DataServerException, ParseException {
		Query job = new Query("ds_job");
		job.setValue("user", DataServer.getUserDsId());
		job.setValue("schedule", schedule.getId());
		job.setValue("task", taskClass);
		// The next execution is written before insert, so the job row is complete when first
		// saved.
		schedule.updateJobNextExecution(job);
		job.insert();
		// The task can be linked only after the insert, because it needs the job's unique id.
		scheduledTask.setValue("job", job.getUniqueId());
		scheduledTask.update();
		return (Row) job.getRow();
	}

	/**
	 * Inserts a new ds_schedule row from the options and returns a descriptor for its id.
	 */
	protected static ScheduleDescriptor createSchedule(ScheduleOptions scheduleOptions) throws DataServerException {
		Query schedule = new Query("ds_schedule");		
		setScheduleFields(schedule, scheduleOptions);
		schedule.insert();
		return new ScheduleDescriptor(schedule.getUniqueId());
	}

	protected static void updateSchedule(String scheduleId, ScheduleOptions scheduleOptions) throws QueryException {
		IRow schedule = Query.querySingleRow("ds_schedule", scheduleId);
		setScheduleFields(schedule, scheduleOptions);
		schedule.update();
	}

	/**
	 * Copies schedule options into a row and clamps the numbers with makeInt. Monthly fields are
	 * written only for a monthly repeat. The weekday ordinal and day are written only when
	 * monthly_by is weekday.
	 */
	protected static void setScheduleFields(IRow schedule, ScheduleOptions scheduleOptions) throws QueryException {
		schedule.setValue("repeat", scheduleOptions.getRepeat());
		schedule.setValue("every", makeInt(scheduleOptions.getEvery(), 1, 999, "1"));	// otherwise, exceptions if blank
		schedule.setValue("weekly_days", scheduleOptions.getWeeklyDays());
		if (scheduleOptions.getRepeat().equals("monthly")) {
			schedule.setValue("monthly_by", scheduleOptions.getMonthlyBy());
			// A missing or non-numeric monthly day falls back to today's day of month in the
			// schedule's time zone. "40" is clamped to "31", while "x" becomes today's day in that
			// zone.
			schedule.setValue("monthly_day", makeInt(scheduleOptions.getMonthlyDay(), 1, 31, todayDayOfMonth(scheduleOptions.getTimeZone())));
			if (scheduleOptions.getMonthlyBy().equals("weekday")) {
				// The weekday ordinal and day are set only for weekday mode.
				schedule.setValue("monthly_weekday_ordinal", scheduleOptions.getMonthlyWeekdayOrdinal());
				schedule.setValue("monthly_weekday_day", scheduleOptions.getMonthlyWeekdayDay());
			}
		} 
		// The default is the string "00", while a valid value becomes a plain number, so "07" is
		// stored as "7".
		schedule.setValue("time_hours", makeInt(scheduleOptions.getTimeHours(), 0, 23, "00"));
		schedule.setValue("time_minutes", makeInt(scheduleOptions.getTimeMinutes(), 0, 59, "00"));
		schedule.setValue("time_seconds", makeInt(scheduleOptions.getTimeSeconds(), 0, 59, "00"));
		if (StringUtil.empty(scheduleOptions.getEndRepeat())) {
			schedule.setValue("end_repeat", null);
		} else {
			// An end value of at most 10 characters is taken as a date alone and gets " 23:59:59"
			// appended, so the repeat ends at the close of that day. Longer values are kept as
			// given.
			schedule.setValue("end_repeat", scheduleOptions.getEndRepeat().length() > 10 ? scheduleOptions.getEndRepeat() : scheduleOptions.getEndRepeat() + " 23:59:59");
		}
		schedule.setValue("time_zone", scheduleOptions.getTimeZone());
	}
	
	/**
	 * Returns today's day of month in the given zone, as a string.
	 */
	private static String todayDayOfMonth(String timeZone) {
		GregorianCalendar cal = new GregorianCalendar();
		// TimeZone.getTimeZone returns GMT for an unknown id, so a bad zone still gives a day.
		cal.setTimeZone(TimeZone.getTimeZone(timeZone));
		cal.setTime(new Date());
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		return String.valueOf(dayOfMonth);
	}
		
	/**
	 * Parses s and clamps it into min..max. Empty or non-integer input returns the default
	 * unchanged, and the default need not lie in the range. For example, makeInt("0", 1, 31, d)
	 * gives "1", and makeInt("12a", 1, 31, "5") gives "5".
	 */
	private static String makeInt(String s, int min, int max, String defaultValue) {
		if (StringUtil.empty(s)) {
			return defaultValue;
		}
		int value;
		try {
			value = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
		if (value < min) value = min;
		if (value > max) value = max;
		return String.valueOf(value);
	}
	
	/**
	 * Inserts a new as_view_scheduled_task row for the current view from the request values.
	 */
	private IRow createScheduledTask(String name, String label, String subtitle, String type, String requireLogin, String emailList, String subject, String content, String supressEmpty, String exportAndAttach, String publishedViewId, ViewPublishingOptions publishingOptions, ContentBlockPublishingOptions contentBlockOptions) throws DataServerException {
		Query task = new Query("as_view_scheduled_task");
		setScheduledTaskFields(task, name, label, subtitle, type, requireLogin, emailList, subject, content, supressEmpty, exportAndAttach, publishedViewId, publishingOptions, contentBlockOptions);
		task.insert();
		return task;
	}

	/**
	 * Passes null as the published view id, so the id stored in the task is left as it is.
	 */
	private void updateScheduledTask(IRow task, String name, String label, String subtitle, String type, String requireLogin, String emailList, String subject, String content, String supressEmpty, String exportAndAttach, ViewPublishingOptions publishingOptions, ContentBlockPublishingOptions contentBlockOptions) throws DataServerException {
		setScheduledTaskFields(task, name, label, subtitle, type, requireLogin, emailList, subject, content, supressEmpty, exportAndAttach, null, publishingOptions, contentBlockOptions);
		task.update();
	}
	
	/**
	 * Writes every task column from the request values and the option objects. reply_to is the
	 * current user's email and servlet_address is the address of this request. type is stored as
	 * publish_freshness.
	 */
	private void setScheduledTaskFields(IRow task, String name, String label, String subtitle, String type, String requireLogin, String emailList, String subject, String content, String supressEmpty, String exportAndAttach, String publishedViewId, ViewPublishingOptions publishingOptions, ContentBlockPublishingOptions contentBlockOptions) throws DataServerException {
		task.setValue("view", fViewRow.getUniqueId());
		task.setValue("name", name);
		task.setValue("label", label);
		task.setValue("subtitle", subtitle);
		task.setValue("email_list", StringUtil.emptyToNull(emailList));
		task.setValue("subject", subject);
		task.setValue("content", content);
		task.setValue("reply_to", DataServer.getUser().getValue("email"));
		task.setValue("supress_empty", supressEmpty);
		task.setValue("export_and_attach", exportAndAttach);
		task.setValue("publish_freshness", type);
		// requireLogin is reduced to "true" or "false", and this reduced value is also what
		// AnalyticalServer receives below.
		requireLogin = StringUtil.checkTrue(requireLogin) ? "true" : "false";
		task.setValue("publish_requires_login", requireLogin);
		task.setValue("servlet_address", StringUtil.servletAddress(fRequest));
		if (publishedViewId != null) {
			task.setValue("published_view_id", publishedViewId);
		}
		task.setBooleanValue("hide_title", publishingOptions.isHideTitle());
		task.setBooleanValue("hide_subtitle", publishingOptions.isHideSubtitle());
		task.setBooleanValue("hide_header", publishingOptions.isHideHeader());
		task.setBooleanValue("hide_animation_controls", publishingOptions.isHideAnimationControls());
		task.setBooleanValue("hide_legend", publishingOptions.isHideLegend());
		task.setBooleanValue("hide_map_controls", publishingOptions.isHideMapControls());
		task.setBooleanValue("hide_timeline_controls", publishingOptions.isHideTimelineControls());
		task.setBooleanValue("hide_explore_button", publishingOptions.isHideExploreButton());
		task.setBooleanValue("hide_full_screen_button", publishingOptions.isHideFullScreenButton());
		task.setValue("animation_autoplay", publishingOptions.getAnimationAutoplay());
		task.setBooleanValue("hide_row_count", publishingOptions.isHideRowCount());
		task.setBooleanValue("fit_to_width", publishingOptions.isFitToWidth());
		task.setBooleanValue("hide_background_and_border", publishingOptions.isHideBackgroundAndBorder());
		task.setBooleanValue("disallow_drill_through", publishingOptions.isDisallowDrillThrough());
		task.setBooleanValue("disallow_drill_down", publishingOptions.isDisallowDrillDown());
		task.setBooleanValue("drill_down_new_tab", publishingOptions.isDrillDownNewTab());
		task.setBooleanValue("drill_through_new_tab", publishingOptions.isDrillThroughNewTab());
		task.setBooleanValue("overwrite", publishingOptions.isOverwrite());
		
		task.setBooleanValue("publish_content_block", contentBlockOptions.isPublishContentBlock());
		task.setValue("publish_content_block_data_source", contentBlockOptions.getPublishContentBlockDataSource());
		task.setValue("content_block_name", contentBlockOptions.getContentBlockName());
		task.setValue("content_block_width", StringUtil.emptyToNull(contentBlockOptions.getContentBlockWidth()));
		task.setValue("content_block_height", StringUtil.emptyToNull(contentBlockOptions.getContentBlockHeight()));
		task.setBooleanValue("content_block_auto_width", contentBlockOptions.isContentBlockAutoWidth());
		
		AnalyticalServer.saveViewPublishingOptions(fViewRow, name, label, subtitle, type, requireLogin, publishingOptions, contentBlockOptions);
	}
	
	/**
	 * Makes the published copy under the cleaned name and applies the publishing options. For
	 * "frozen" and "cached" it runs the view and saves its data, passing false for frozen and true
	 * for cached. Any other type publishes without saved data. type must not be null.
	 */
	public static View publish(View view, String newName, String newLabel, String subtitle, String type, String requireLogin, boolean overwrite, String publishedViewId, ViewPublishingOptions publishingOptions) throws QueryException, JSONException, IOException, DataServerException, NoSuchAlgorithmException, ParseException {
		newName = StringUtil.cleanViewName(newName);
		IRow newView = view.makeAPublishedCopy(newName, newLabel, requireLogin, overwrite, publishedViewId, subtitle, publishingOptions);
		View publishedView = new ViewFactory().getView(newView);
		publishedView.setViewPublishingOptions(publishingOptions);
		// Two separate tests, so only one of them can match a given type.
		if (type.equals("frozen")) {
			publishedView.executeViewAndSaveData(false);
		}
		if (type.equals("cached")) {
			publishedView.executeViewAndSaveData(true);
		}
		return publishedView;
	}
	
	/**
	 * Chooses the data source for the content block call. A chosen data source is also saved on
	 * the published view as auth_data_source. Otherwise the view's own data source is used.
	 */
	public static void publishContentBlock(ContentBlockPublishingOptions contentBlockOptions, View publishedView, String url) throws DataServerException, UnsupportedEncodingException {
		DataSourceDescriptor dsd;
		if (contentBlockOptions.getPublishContentBlockDataSource() != null) {
			// if data source is chosen, this data source's credentials will be used instead of the table's
			dsd = getContentBlockDataSourceDescriptor(contentBlockOptions);
			IRow viewRow = publishedView.getViewRow();
			viewRow.setValue("auth_data_source", dsd.getId());
			viewRow.update();
		} else {
			dsd = publishedView.getViewDataSourceDescriptor();
		}
		publishContentBlockToDataSource(contentBlockOptions, url, dsd);
	}

	/**
	 * Turns a missing data source into a QueryException with a message for the user.
	 */
	public static DataSourceDescriptor getContentBlockDataSourceDescriptor(ContentBlockPublishingOptions contentBlockOptions) throws QueryException {
		try {
			return new DataSourceDescriptor(contentBlockOptions.getPublishContentBlockDataSource());
		} catch (DataServerException e) {
			throw new QueryException("Error: the content block could not be created because the target data source was not found, perhaps it was deleted.", null);
		}
	}

	/**
	 * Calls the data source procedure create_or_replace_iframe_block with the block's name, width,
	 * height and URL.
	 */
	public static void publishContentBlockToDataSource(ContentBlockPublishingOptions contentBlockOptions, String url, DataSourceDescriptor dsd) throws UnsupportedEncodingException, QueryException {
		Call call = new Call("create_or_replace_iframe_block", dsd);
		call.addParameter("name", contentBlockOptions.getContentBlockName());
		call.addParameter("width", contentBlockOptions.getContentBlockWidth());
		call.addParameter("height", contentBlockOptions.getContentBlockHeight());
		// The URL gains s_explore and s_iframe, and s_auto_width only for auto width, each set to
		// true.
		url = StringUtil.addURLQueryParameter(url, EXPLORE_MARKER, "true");
		url = StringUtil.addURLQueryParameter(url, "s_iframe", "true");
		if (contentBlockOptions.isContentBlockAutoWidth()) {
			url = StringUtil.addURLQueryParameter(url, "s_auto_width", "true");
		}
		call.addParameter("url", url);
		call.execute();	// may be slow due to the remote call
		call.close();
	}
		
	/**
	 * Builds the URL of a published view. Mashups skip the data source test.
	 */
	public static String getPublishedViewURL(HttpServletRequest request, IRow viewRow, boolean embed) throws DataServerException {
		boolean requiresLogin = StringUtil.checkTrue(viewRow.getValue("published_requires_login"));
		boolean dataSourceAuth = false;		
		View publishedView = new ViewFactory().getView(viewRow);
		if (!(publishedView instanceof AbstractMashupView)) {
			DataSourceDescriptor dsd = publishedView.getViewDataSourceDescriptor();
			dataSourceAuth = dsd != null && dsd.isAuth();
		}
		// /view/ is used only when login is required, the data source has no auth of its own, and
		// the URL is not for embedding. Otherwise it is /pub/view/. For a view that requires
		// login, on a data source without auth, url gets /view/<id> and embed_url gets
		// /pub/view/<id>.
		return 
			StringUtil.servletAddress(request) + 
				((requiresLogin && !dataSourceAuth && !embed) ? "/view/" : "/pub/view/") + 
				viewRow.getUniqueId();		
	}
	
	/**
	 * URL for a published view id that was just generated, always under /pub/view/.
	 */
	private String getPublishedViewURL(HttpServletRequest request, String publishedViewId) {
		return StringUtil.servletAddress(request) + "/pub/view/" + publishedViewId;	
	}

	/**
	 * Stores a sort on one column. Sort preferences saved earlier are removed first.
	 */
	public void processSaveColumnSort(HttpServletRequest request, HttpServletResponse response) throws DataServerException, IOException, JSONException {
		String fieldId = getParameter(request, PARAMETER_VIEW_FIELD_ID);
		boolean ascending = getBooleanParameter(request, PARAMETER_ASCENDING);
		Preference preference = new Preference();
		preference.removeUserPreference("as_view", fViewId, "sort field");	// not needed any longer
		preference.removeUserPreference("as_view", fViewId, "sort direction"); // not needed any longer
		// A view the user may not change keeps the sort only as the user's preferences. A mashup
		// other than a composite view applies it to the fields of each input view. Any other view
		// has its own fields updated.
		if (!fView.canWrite() || fView.isPublished() || fView.isSystemView()) {
			preference.setUserPreference("as_view", fViewId, "sort field", fieldId);
			preference.setUserPreference("as_view", fViewId, "sort direction", ascending ? "true" : "false");
		} else 
		if (fView instanceof AbstractMashupView && !(fView instanceof CompositeView)) {
			for (View inputView : ((MashupView)fView).getInputViews()) {				
				updateColumnSort(inputView.getViewFields(), fieldId, ascending);
			}
			markViewAsChanged();
		} else {
			RowSet viewFields = fView.getViewFields();
			updateColumnSort(viewFields, fieldId, ascending);
			markViewAsChanged();			
		}
		writeJSONOutput(response, null, true);
	}
	
	/**
	 * Makes the chosen field the only sorted one. It gets sort_order 1 and the direction, and
	 * every other field with a sort order loses it and is reset to ascending. A row is written
	 * only when it changed. For example, with A at order 1, B at order 2 and C unsorted, choosing
	 * C descending updates all three and leaves only C sorted.
	 */
	private void updateColumnSort(RowSet viewFields, String fieldId, boolean ascending) throws QueryException {
		for (int i = 0; i < viewFields.size(); i++) {
			boolean updated = false;
			IRow field = viewFields.getRow(i);
			if (field.getUniqueId().equals(fieldId)) {
				field.setValue("sort_order", "1");
				field.setValue("sort_direction", ascending ? "ascending" : "descending");
				updated = true;
			} else {
				String sortOrder = field.getValue("sort_order");
				if (sortOrder != null) {
					field.setValue("sort_order", null);
					field.setValue("sort_direction", "ascending");
					updated = true;					
				}
			}
			if (updated) {
				field.update();
			}
		}
	}

	/**
	 * Returns the grant emails of the current view joined with commas, or an empty value when
	 * there are none.
	 */
	private void processGetPublishedViewGrant(HttpServletRequest request, HttpServletResponse response) throws QueryException, IOException, JSONException {
		StringBuilder emails = new StringBuilder();
		Query query = new Query("as_published_view_grant");
		try {
			query.addCondition("view", fView.getViewRow().getUniqueId());
			query.query();
			while (query.next()) {
				if (emails.length() > 0) {
					emails.append(",");
				}
				emails.append(query.getValue("to_email"));
			}
		} finally {
			query.close();
		}
		JSONObject json = new JSONObject();
		json.put("to_email", emails);
		writeJSONOutput(response, json, true);
	}

	/**
	 * Replaces the grant list. All existing grants of the view are deleted, then one row is
	 * inserted per address after any display name is stripped.
	 */
	private void processSetPublishedViewGrant(HttpServletRequest request, HttpServletResponse response) throws QueryException, JSONException, IOException {
		String toEmail = getParameter(request, "to_email");
		String[] emails = StringUtil.splitCSV(toEmail);
		Query query = new Query("as_published_view_grant");
		try {
			query.addCondition("view", fView.getViewRow().getUniqueId());
			query.query();
			while (query.next()) {
				// The same Query object is used for the deletes and then for the inserts. view is
				// set once and kept across inserts.
				query.delete();
			}
			query.setValue("view", fView.getViewRow().getUniqueId());
			for (String email : emails) {
				query.setValue("to_email", stripEmail(email));
				query.insert();
				// After each insert, ds_tenant is cleared with a separate update.
				query.setValue("ds_tenant", null);
				query.update();
			}
		} finally {
			query.close();
		}
		writeJSONOutput(response, null, true);
	}

	private String stripEmail(String email) {
		// converts "Some Name <someone@mail.example>" into "someone@mail.example"
		int i = email.indexOf('<');
		if (i == -1) return email;
		email = email.substring(i+1);
		// When a '<' is present, a '>' must follow it, since the result is cut at that index.
		i = email.indexOf('>');
		return email.substring(0, i);
	}
	
	/**
	 * Imports a view definition from an uploaded file into a table, or as a mashup. The file is
	 * parsed first. A view imported before needs confirmation, and the first call returns only the
	 * details of that view.
	 */
	private void processImport(HttpServletRequest request, HttpServletResponse response) throws DataServerException, JSONException, IOException {

		JSONObject json = new JSONObject();
		String tableDsId = getParameter(request, "tableDsId");
		String fileId = getParameter(request, "fileId");
		boolean overwriteConfirmed = getBooleanParameter(request, "overwrite_confirmed");
		String overwriteDecision = getParameter(request, "overwrite_decision");

		if (!validateRequired(tableDsId) || !validateRequired(fileId)) { return; }

		TableDescriptor td = DataServer.getTableDescriptorById(tableDsId);
		DBFileInputStream dbf = new DBFileInputStream(fileId);
		Document doc;
		boolean parsed = false;
		try {
			doc = DOMUtil.parse(dbf);
			parsed = true;
		} finally {
			dbf.close();
			// On a failed parse the temporary file is removed here. On success it is kept until
			// the finally block below removes it after the import.
			if (!parsed) {
				DBFile.cleanupDbFile(fileId, true);	// temp import file deleted with no fanfare
			}
		}
		
		ViewImport imp = ViewImport.getViewImport(doc);
		boolean mashup = imp instanceof AbstractMashupViewImport;
		String viewId = imp.getViewId();
		// A definition without an owning user counts as shared and is matched against shared
		// views.
		boolean shared = StringUtil.empty(imp.getViewUserId());
		
		// Mashups are not tied to one table, so null is passed for the table.
		IRow previouslyImported = checkIfPreviouslyImported(mashup ? null : tableDsId, viewId, shared);
		boolean setImportSourceId = true;
		if (previouslyImported != null) {
			if (!overwriteConfirmed) {
				json.put("previouslyImported", true);
				json.put("existingViewLabel", previouslyImported.getValue("label"));
				json.put("dataSourceLabel", mashup ? "" : td.getDataSourceDescriptor().getLabel());
				writeJSONOutput(response, json, true);
				return;
			}
			// overwrite_decision must be present once overwrite is confirmed. "overwrite" maps the
			// old id onto the existing view and deletes it before insert. "keep" imports a new
			// view without recording the source id. Any other value imports a new view that still
			// records the source id.
			if (overwriteDecision.equals("overwrite")) {
				imp.addMapping(viewId, previouslyImported.getUniqueId());
				imp.setDeleteBeforeInsert(true);
			} else if (overwriteDecision.equals("keep")) {
				setImportSourceId = false;
			}
		}
		
		if (!mashup) {
			imp.setTable(td);
		}
		// Imports always become user views with new ids, and shared definitions are allowed.
		imp.setAllowShared(true);
		imp.setDoNotReuseId(true);
		imp.setRecordSourceId(setImportSourceId);
		imp.setPurpose("user_view");

		try {
			if (mashup) {
				((AbstractMashupViewImport)imp).validate();
			} else {
				imp.validate(td);
			}
			imp.importData();
		} finally {
			DBFile.cleanupDbFile(fileId, true);	// temp import file deleted with no fanfare
		}	
		json.put("viewLabel", imp.getViewLabel());
		json.put("viewId", imp.getCreatedView());
		writeJSONOutput(response, json, true);
	}

	/**
	 * Returns the first view with the given import source id, table and owner scope, or null when
	 * there is none.
	 */
	private IRow checkIfPreviouslyImported(String tableDsId, String viewId, boolean shared) throws QueryException {
		Query query = new Query("as_view");
		try {
			query.addCondition("table", tableDsId);	
			if (shared) {
				query.addCondition(new PredicateCondition("user", Operator.IS_NULL));
			} else {
				query.addCondition("user", DataServer.getUserDsId());
			}
			query.addCondition("import_source_id", viewId);
			query.query();
			if (!query.next()) {
				return null;
			}
			return query.getRow();
		} finally {
			query.close();
		}
	}

	/**
	 * Returns up to 100 user views whose label matches the term, filtered by the published flag,
	 * owner scope and scorecard options.
	 */
	private void processAutocompleteViewName(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		JSONObject json = new JSONObject();
		if (!DataServer.userHasRole("explorer")) {
			json.put("message", "You do not have the necessary role to perform this action");
			writeJSONOutput(response, json, false);
			return;
		}
		String term = getParameter(request, PARAMETER_TERM);
		boolean myViews = getBooleanParameter(request, PARAMETER_MY_VIEWS);
		boolean sharedViews = getBooleanParameter(request, PARAMETER_SHARED_VIEWS);
		boolean excludeScorecardViews = getBooleanParameter(request, PARAMETER_EXCLUDE_SCORECARD_VIEWS);
		boolean scorecardGroup = getBooleanParameter(request, PARAMETER_SCORECARD_GROUP);
		boolean published = getBooleanParameter(request, PARAMETER_PUBLISHED);
		JSONArray choices = new JSONArray();
		Query query = new Query("as_view");
		try {
			if (!term.equals("*")) {
				query.addCondition(new PredicateCondition("label", Operator.CONTAINS, term));
			}
			query.addCondition("purpose", "user_view");
			query.addCondition("published", published ? "true" : "false");
			// myViews with sharedViews gives both the user's views and shared ones. myViews alone
			// uses addUserCondition, and otherwise only shared views are returned.
			if (myViews && sharedViews) {
				query.addCondition(new LogicalCondition(
					new PredicateCondition("user", Operator.IS_NULL),
					Operator.OR,
					new PredicateCondition("user", DataServer.getUserDsId())));
			} else
			if (myViews) {
				query.addUserCondition();
			} else {
				query.addCondition(new PredicateCondition("user", Operator.IS_NULL));				
			}
			if (excludeScorecardViews) {
				query.addCondition("scorecard", "false");
				query.addCondition("scorecard_group", "false");
			} else if (scorecardGroup) {
				query.addCondition(new LogicalCondition(
					new PredicateCondition("scorecard", "true"),
					Operator.OR,
					new PredicateCondition("scorecard_group", "true")));	
			}
			query.addCondition(new PredicateCondition("ds_tenant", Operator.IS_NOT_NULL));
			query.addOrderBy("label");
			query.addOrderBy("ds_created", "descending");	// so when a label shows up a second time for most recent view
			query.clearSelectList();
			query.addField("ds_id");
			query.addField("label");
			query.addField("read_roles");
			// The limit applies before the role filter below, so fewer than 100 choices may come
			// back.
			query.setLimit(100);
			query.query();
			String previousLabel = "";
			while (query.next()) {
				String readRoles = query.getValue("read_roles");
				// Rows whose read roles the user lacks are skipped unless the user is a tenant
				// admin.
				if (!DataServer.userHasRole(readRoles) && !DataServer.userHasRole("tenant_admin")) {
					continue;
				}
				JSONObject item = new JSONObject();
				String label = query.getValue("label");
				if (!published || !label.equals(previousLabel)) {	// published views skip repeated labels
					item.put("value", query.getUniqueId());
					item.put("label", label);	
					choices.put(item);
				}
				// Set after the role check, so rows skipped by continue never become the previous
				// label. With the order by, the row kept for a repeated published label is the
				// newest.
				previousLabel = label;
			}
		} finally {
			query.close();
		}	
		json.put("choices", choices);
		writeJSONOutput(response, json, true);
	}

	/**
	 * Creates a mashup, or a scorecard group when scorecardGroup is set, from a CSV list of views.
	 * Status 1 from validateAndPrepare is a warning. Without overrideWarning only the warning is
	 * returned and nothing is created. The reply is success in both cases.
	 */
	private void processCreateMashupView(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException, NoSuchAlgorithmException {
		JSONObject json = new JSONObject();
		if (!DataServer.userHasRole("explorer")) {
			json.put("message", "You do not have the necessary role to perform this action");
			writeJSONOutput(response, json, false);
			return;
		}
		String mashupName = getParameter(request, PARAMETER_MASHUP_NAME);
		if (View.exists(mashupName)) {
			json.put("message", MessageFormat.format(USER_MESSAGE_VIEW_ALREADY_EXISTS, mashupName));
			writeJSONOutput(response, json, false);
			return;
		}
		String viewList = getParameter(request, PARAMETER_VIEW_LIST);
		boolean addToFavorites = getBooleanParameter(request, "add_to_favorites");
		boolean overrideWarning = getBooleanParameter(request, PARAMETER_OVERRIDE_WARNING);
		boolean scorecardGroup = getBooleanParameter(request, PARAMETER_SCORECARD_GROUP);
		if (scorecardGroup) {
			ScorecardGroupCreator creator = new ScorecardGroupCreator();
			// validate check for duplicates
			int status = creator.validateAndPrepare(viewList, mashupName, addToFavorites);
			if (!overrideWarning && status == 1) {	// 1 signals a warning
				json.put(WARNING, creator.getWarningMessage());
			} else {
				ScorecardGroup view = creator.create();
				IRow row = view.getViewRow();
				json.put("viewId", row.getUniqueId());
				json.put("viewName", row.getValue("name"));
				json.put("viewType", "scorecard");
				json.put("viewLabel", row.getValue("label"));
			}
		} else {
			MashupViewCreator creator = new MashupViewCreator();
			// validate check for duplicates
			int status = creator.validateAndPrepare(viewList, mashupName, addToFavorites);
			if (!overrideWarning && status == 1) {	// 1 signals a warning
				json.put(WARNING, creator.getWarningMessage());
			} else {
				MashupView mashup = creator.create();
				IRow row = mashup.getViewRow();
				json.put("viewId", row.getUniqueId());
				json.put("viewName", row.getValue("name"));
				json.put("viewType", row.getValue("type"));
				json.put("viewLabel", row.getValue("label"));
			}
		}
		writeJSONOutput(response, json, true);
	}

	/**
	 * Only tenant admins or all_companies users may change whether the current view ignores
	 * company separation.
	 */
	private void processSetCompanySeparation(HttpServletRequest request, HttpServletResponse response) throws DataServerException, IOException, JSONException {
		if (!DataServer.userHasRole("tenant_admin") && !DataServer.userHasRole("all_companies")) {
			throw new QueryException("You do not have the necessary role to perform this action");
		}
		boolean ignoreCompanySeparation = getBooleanParameter(request, "ignore_company_separation");
		fViewRow.setBooleanValue("ignore_company_separation", ignoreCompanySeparation);
		fViewRow.update();
		writeJSONOutput(response, null, true);
	}

	/**
	 * Lists the data sources available for content blocks and suggests the view's own data source
	 * when it is of that type. Defaults then come from the app's saved options when the view has
	 * them, and from the user's preferences otherwise.
	 */
	private void processGetContentBlockPublishingInfo(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		// options saved with an app take precedence over the user's preferences
		JSONObject json = new JSONObject();
		JSONArray dataSourceList = getServiceNowDataSourceList();
		json.put("dataSourceList", dataSourceList);
		if (!(fView instanceof AbstractMashupView)) {
			DataSourceDescriptor dsd = fView.getViewDataSourceDescriptor();
			if (dsd != null && dsd.getType().equals("servicenow")) {
				json.put("dataSourceId", dsd.getId());
			}
		}
		IRow publishingOptions = new App().getAppViewPublishingInfo(fViewRow.getUniqueId());
		if (publishingOptions != null) {
			addContentBlockPublishingInfoFromApp(publishingOptions, json);
		} else {
			addContentBlockPublishingInfoFromPreferences(json, dataSourceList);
		}
		writeJSONOutput(response, json, true);
	}

	/**
	 * Content block fields are filled only when the app publishes a content block, and the data
	 * source is blank otherwise. The size is "width,height".
	 */
	private void addContentBlockPublishingInfoFromApp(IRow publishingOptions, JSONObject json) throws JSONException, DataServerException {
		if (publishingOptions.getBooleanValue("publish_content_block")) {
			json.put("content_block_data_source", publishingOptions.getValue("publish_content_block_data_source"));
			String[] size = new String[2];
			size[0] = publishingOptions.getValue("content_block_width");
			size[1] = publishingOptions.getValue("content_block_height");
			json.put(PREFERENCE_CONTENT_BLOCK_SIZE, StringUtil.joinCSV(size));
			json.put(PREFERENCE_CONTENT_BLOCK_NAME, publishingOptions.getValue("content_block_name"));
		} else {
			json.put("content_block_data_source", "");
		}
		JSONObject opt = new JSONObject();
		// Every as_chart_publishing field that the app row also has is copied into the defaults.
		TableDescriptor table = DataServer.getSystemTableDescriptor("as_chart_publishing");
		FieldDescriptorArray fields = table.getFieldList();
		for (FieldDescriptor field : fields) {
			if (publishingOptions.hasField(field.getName())) {
				opt.put(field.getName(), publishingOptions.getValue(field.getName()));
			}
		}
		json.put(VIEW_PUBLISHING_OPTIONS_DEFAULTS, opt);
	}

	/**
	 * The data source preference is read only when at least one data source is listed. Otherwise
	 * it is blank.
	 */
	private void addContentBlockPublishingInfoFromPreferences(JSONObject json, JSONArray dataSourceList) throws DataServerException, JSONException {
		String preferedDataSourceId = "";
		if (dataSourceList.length() > 0) {
			preferedDataSourceId = new Preference().getUserPreference("as_view", fViewRow.getUniqueId(), PREFERENCE_CONTENT_BLOCK_DATA_SOURCE, "");
		}
		json.put("content_block_data_source", preferedDataSourceId);
		json.put(PREFERENCE_CONTENT_BLOCK_SIZE, getViewCotentBlockSizeFromPreferences(fViewRow.getUniqueId()));
		String name = new Preference().getUserPreference("as_view", fViewRow.getUniqueId(), PREFERENCE_CONTENT_BLOCK_NAME, "");
		json.put(PREFERENCE_CONTENT_BLOCK_NAME, name);
		JSONObject viewPublishingOptions = ViewPublishingOptions.getDefaults(fViewRow.getUniqueId());
		json.put(VIEW_PUBLISHING_OPTIONS_DEFAULTS, viewPublishingOptions);	
	}

	/**
	 * Uses the view-level size preference first and the user-wide one when the view has none. Both
	 * default to blank.
	 */
	public static String getViewCotentBlockSizeFromPreferences(String viewId) throws DataServerException {
		String value = new Preference().getUserPreference("as_view", viewId, PREFERENCE_CONTENT_BLOCK_SIZE, "");
		if (StringUtil.empty(value)) {
			value = new Preference().getUserPreference(PREFERENCE_CONTENT_BLOCK_SIZE, "");
		}
		return value;
	}
	
	/**
	 * The size is stored as "width,height", so width 600 and height 400 give "600,400". At view
	 * level the name is stored only when it differs from the view label and removed otherwise, and
	 * a null data source is stored as blank. The user-wide size is always saved.
	 */
	private void saveContentBlockPreferences(ContentBlockPublishingOptions contentBlockOptions, boolean viewLevel) throws DataServerException {
		String[] dims = new String[2];
		dims[0] = contentBlockOptions.getContentBlockWidth();
		dims[1] = contentBlockOptions.getContentBlockHeight();
		String size = StringUtil.joinCSV(dims);
		if (viewLevel) {
			new Preference().setUserPreference("as_view", fViewRow.getUniqueId(), PREFERENCE_CONTENT_BLOCK_SIZE, size);
			String viewLabel = fViewRow.getValue("label");
			String name = contentBlockOptions.getContentBlockName();
			if (!name.equals(viewLabel)) {
				new Preference().setUserPreference("as_view", fViewRow.getUniqueId(), PREFERENCE_CONTENT_BLOCK_NAME, name);
			} else {
				new Preference().removeUserPreference("as_view", fViewRow.getUniqueId(), PREFERENCE_CONTENT_BLOCK_NAME);				
			}
			String dataSourceId = contentBlockOptions.getPublishContentBlockDataSource();
			new Preference().setUserPreference("as_view", fViewRow.getUniqueId(), PREFERENCE_CONTENT_BLOCK_DATA_SOURCE, StringUtil.nullToBlank(dataSourceId));
		}
		// Saved on both paths, so the next content block defaults to this size for the user.
		new Preference().setUserPreference(PREFERENCE_CONTENT_BLOCK_SIZE, size);
	}
	
	/**
	 * Removes only the data source preference. The size and name preferences stay.
	 */
	private void clearContentBlockDataSourcePreference() throws DataServerException {
		new Preference().removeUserPreference("as_view", fViewRow.getUniqueId(), PREFERENCE_CONTENT_BLOCK_DATA_SOURCE);		
	}

	/**
	 * Sends only the data source list and the user-wide size preference, because this action runs
	 * before findView.
	 */
	private void processGetServiceNowPublishingInfo(HttpServletRequest request, HttpServletResponse response) throws DataServerException, JSONException, IOException {
		JSONObject json = new JSONObject();
		json.put("dataSourceList", getServiceNowDataSourceList());
		String value = new Preference().getUserPreference(PREFERENCE_CONTENT_BLOCK_SIZE, "");
		json.put(PREFERENCE_CONTENT_BLOCK_SIZE, value);
		writeJSONOutput(response, json, true);
	}

	/**
	 * Lists the data sources of the type in the condition that the user may see under row-level
	 * roles, ordered by label. Each entry's version comes from a live connection.
	 */
	public static JSONArray getServiceNowDataSourceList() throws JSONException, DataServerException {
		JSONArray arr = new JSONArray();
		Query query = new Query("ds_data_source");
		try {
			query.addCondition("type", "servicenow");
			query.setCheckRowLevelRoles(true);
			query.addOrderBy("label");
			query.query();
			while (query.next()) {
				JSONObject dataSource = new JSONObject();
				String dataSourceId = query.getUniqueId();
				dataSource.put("ds_id", dataSourceId);
				dataSource.put("label", query.getValue("label"));
				dataSource.put(PARAMETER_VERSION, getDataSourceVersion(dataSourceId));
				arr.put(dataSource);
			}
			return arr;
		} finally {
			query.close();
		}
	}
	
	/**
	 * Connects to read the version. Any DataServerException gives a blank version, and a
	 * connection that was obtained is always closed.
	 */
	private static String getDataSourceVersion(String dataSourceId) {
		IDataAccess da = null;
		try {
			DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);
			da = Dictionary.getDataAccess(dsd);
			da.connect();
			return da.getVersion();
		} catch (DataServerException e) {
			return "";
		} finally {
			if (da != null) {
				da.close();
			}
		}
	}

	/**
	 * Creates a content block for a view id given in the request. The URL is /pub/view/<id> with
	 * s_data_source added. The data source and the view id are required.
	 */
	private void processCreateServiceNowContentBlock(HttpServletRequest request, HttpServletResponse response) throws DataServerException, IOException, JSONException {
		String viewId = getParameter(request, "view");
		ContentBlockPublishingOptions contentBlockOptions = new ContentBlockPublishingOptions(request);
		contentBlockOptions.validateContentBlockParameters();
		String dataSourceId = contentBlockOptions.getPublishContentBlockDataSource();
		if (StringUtil.empty(dataSourceId)) {
			throw new QueryException("Data source is missing in request", null);
		}
		if (StringUtil.empty(viewId)) {
			throw new QueryException("View is missing in request", null);
		}
		DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);
		// The view id is used as given, without looking it up.
		String url = StringUtil.servletAddress(request) + "/pub/view/" + viewId;
		url = StringUtil.addURLQueryParameter(url, "s_data_source",  dataSourceId);
		publishContentBlockToDataSource(contentBlockOptions, url, dsd);
		// false stores only the user-wide size. The view-level preferences need fViewRow, which
		// this early action does not load.
		saveContentBlockPreferences(contentBlockOptions, false); 
		writeJSONOutput(response, null, true);		
	}


	/**
	 * Writes the view's rows into an explore table named from the label. replace chooses whether
	 * an existing table is replaced.
	 */
	private void processSaveToTable(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		JSONObject json = new JSONObject();
		String tableLabel = getParameter(request, "name");
		boolean replace = getBooleanParameter(request, "replace");
		String tableName = TableUtil.stripIllegalNameCharacters(tableLabel);
		String actualTableName = tableName;
		ViewToTable vtt = new ViewToTable(fView);
		vtt.setAddDateField(false);
		vtt.setReplace(replace);
		vtt.setTaskName("View to Table");
		vtt.process(tableName, tableLabel);
		// When a table is created, its actual name may differ from the requested one, and that
		// name is used for the lookup and the reply.
		if (vtt.isTableCreated()) {
			actualTableName = vtt.getActualTableName();
		}
		TableDescriptor td = DataServer.getTableDescriptorByDataSourceName(actualTableName, "explore");
		json.put("dataSource", "explore");
		json.put("tableName", actualTableName);
		json.put("tableLabel", tableLabel);
		json.put("tableDsId", td.getId());
		writeJSONOutput(response, json, true);
	}

	/**
	 * Returns metadata for a reference field, either from a readable table named by tableName in
	 * the view's data source or from the view itself.
	 */
	private void processGetReferenceFieldMetaData(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		JSONObject json = new JSONObject();
		String referenceFieldName = getParameter(request, "fullName");
		if (!validateRequired(referenceFieldName)) { return; }
		String tableName = getParameter(request, "tableName");
		if (!StringUtil.empty(tableName)) {
			TableDescriptor table = getViewDataSourceTable(tableName);
			json.put("fieldMetaData", View.referenceFieldTableMetaData(referenceFieldName, table));			
		} else {
			json.put("fieldMetaData", fView.referenceFieldTableMetaData(referenceFieldName));
		}
		writeJSONOutput(fResponse, json, true);
	}

	/**
	 * Stores the subtitle, with empty stored as null, and reports whether it contains variables as
	 * ViewSubtitle parses them.
	 */
	private void processEditSubtitle(HttpServletRequest request, HttpServletResponse response) throws QueryException, JSONException, IOException {
		JSONObject json = new JSONObject();
		String subtitle = getParameter(request, PARAMETER_SUBTITLE);
		if (!fView.canWrite()) {
			json.put("message", "You do not have the necessary role to perform this action");
			writeJSONOutput(response, json, false);
			return;
		}
		fViewRow.setValue(PARAMETER_SUBTITLE, StringUtil.emptyToNull(subtitle));
		fViewRow.update();
		// Parsed from the raw parameter, so an empty subtitle still gets an answer.
		ViewSubtitle viewSubtitle = new ViewSubtitle(subtitle);
		json.put("has_variable", viewSubtitle.hasVariables());
		writeJSONOutput(fResponse, json, true);
		markMashupAsUpdated(fViewRow);
	}

	/**
	 * Attaches the trend job of the task given by task_id to the current scorecard. The job's
	 * write rights are checked inside jobFromTask.
	 */
	private void processAddTrendToScorecard(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		JSONObject json = new JSONObject();
		if (!fView.canWrite()) {
			json.put("message", "You do not have the necessary role to perform this action");
			writeJSONOutput(response, json, false);
			return;
		}
		if (!(fView instanceof ScorecardView)) {
			json.put("message", "Error: the current view is not a scorecard");
			writeJSONOutput(response, json, false);
			return;
		}
		String taskId = getParameter(request, "task_id");
		IRow job = jobFromTask(taskId, "as_view_track_trend_task", "job");
		((ScorecardView)fView).addTrend(job, taskId);
		writeJSONOutput(fResponse, json, true);		
	}
	
	/**
	 * Replaces the current view's tags after write rights are checked.
	 */
	private void processUpdateTags(HttpServletRequest request, HttpServletResponse response) throws QueryException, JSONException, IOException {
		JSONObject json = new JSONObject();
		if (!fView.canWrite()) {
			json.put("message", "You do not have the necessary role to perform this action");
			writeJSONOutput(response, json, false);
			return;
		}
		String tags = getParameter(request, "tags");
		if (tags.contains("\\")) {
			json.put("message", USER_MESSAGE_NO_BACKSLASH_IN_TAGS);
			writeJSONOutput(response, json, false);
			return;			
		}
		// Backslashes are rejected above. The CSV is trimmed, and an empty result is stored as
		// null.
		tags = StringUtil.trimCSV(tags);
		fViewRow.setValue("tags", StringUtil.emptyToNull(tags));
		fViewRow.update();
		json.put("tags", tags);
		writeJSONOutput(fResponse, json, true);
		markMashupAsUpdated(fViewRow);
	}
	
	/**
	 * Sets tags on several views. It stops at the first view that is missing or not writable, and
	 * the views before it stay updated.
	 */
	private void processUpdateMultipleTags(HttpServletRequest request, HttpServletResponse response) throws QueryException, JSONException, IOException {
		JSONObject json = new JSONObject();
		String tags = getParameter(request, "tags");
		String addReplace = getParameter(request, "add_replace");
		if (tags.contains("\\")) {
			json.put("message", USER_MESSAGE_NO_BACKSLASH_IN_TAGS);
			writeJSONOutput(response, json, false);
			return;			
		}
		tags = StringUtil.trimCSV(tags);
		String[] viewIds = StringUtil.splitCSV(getParameter(request, "view"));
		for (String viewId : viewIds) {
			View view = new ViewFactory().getViewById(viewId);
			if (view == null || !view.canWrite()) {
				json.put("message", "You do not have the necessary role to perform this action");
				writeJSONOutput(response, json, false);
				return;
			}
			IRow viewRow = view.getViewRow();
			String tagsToSet = tags;
			// "add" merges the new tags into each view's existing tags. Any other add_replace
			// value replaces them.
			if (addReplace.equals("add")) {
				tagsToSet = StringUtil.mergeTags(viewRow.getValue("tags"), tags);
			}
			viewRow.setValue("tags", StringUtil.emptyToNull(tagsToSet));
			viewRow.update();
			markMashupAsUpdated(viewRow);
		}
		json.put("tags", tags);
		writeJSONOutput(fResponse, json, true);
	}
	
	/**
	 * Suggests existing tags. An empty term means "*".
	 */
	private void processTagsPickList(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		String term = getParameter(request, PARAMETER_TERM);
		if (StringUtil.empty(term)) {
			term = "*";
		}
		StringArray pickList = new PickList().generateTagsAutoComplete(term);
		JSONObject json = new JSONObject();
		boolean truncated = false;
		// Lists of 5001 or more entries are cut to 5000 and flagged as truncated.
		if (pickList.size() >= 5001) {
			pickList.truncate(5000);
			truncated = true;
		}
		json.put("truncated", truncated);
		json.put("choices", pickList);
		writeJSONOutput(fResponse, json, true);
	}
	
	/**
	 * Returns field metadata for the business service base table in the view's data source,
	 * cmdb_ci_service by default, together with the CI class choices.
	 */
	private void processBusinessServiceFieldMetadata(HttpServletRequest request, HttpServletResponse response) throws DataServerException, JSONException, IOException {
		String businessServiceBaseTable = getParameter(request, "base_table");
		if (StringUtil.empty(businessServiceBaseTable)) {
			businessServiceBaseTable = "cmdb_ci_service";
		}
		String dataSourceId = fView.getViewTableDescriptor().getDataSource();
		try {
			TableDescriptor table = DataServer.getTableDescriptor(dataSourceId, businessServiceBaseTable);
			TableFieldMetaData generator = new TableFieldMetaData();
			generator.setNoServiceNowCIs(true);
			JSONArray fieldMetaData = generator.tableFieldsMetaData(table, 1);
			JSONObject json = new JSONObject();
			json.put("fieldMetaData", fieldMetaData);
			json.put("tableName", table.getName());
			json.put("ciClassChoices", ServiceNowPickList.getCIClassChoices(dataSourceId));
			writeJSONOutput(fResponse, json, true);
		} catch (TableNotFoundException e) {
			throw new QueryException("To build a filter on business services, you need access to the Business Service table", null);
		}
	}

	/**
	 * Follows the task row to the job id in jobField and then to the ds_job row. Each missing step
	 * raises an exception naming the task id, and write rights on the job are required.
	 */
	protected static IRow jobFromTask(String taskId, String taskTable, String jobField) throws DataServerException {
		if (StringUtil.empty(taskId)) {
			throw new QueryException("Missing task_id parameter in the request");
		}
		IRow scheduledTask = Query.querySingleRow(taskTable, taskId);
		if (scheduledTask == null) {
			throw new QueryException("Task not found: " + taskId);
		}
		IRow job = Query.querySingleRow("ds_job", scheduledTask.getValue(jobField));
		if (job == null) {
			throw new QueryException("Job not found for task: " + taskId);
		}
		if (!Job.canWrite(job)) {
			throw new QueryException("You do not have the necessary role to perform this action", null);
		}
		return job;
	}
	
	/**
	 * A table that is not found and one that cannot be read give the same role message.
	 */
	private TableDescriptor getViewDataSourceTable(String tableName) throws DataServerException, QueryException {
		String dataSourceId = fView.getViewTableDescriptor().getDataSource();
		try {
			TableDescriptor table = DataServer.getTableDescriptor(dataSourceId, tableName);
			if (!table.canRead()) {
				throw new QueryException("You do not have the necessary role to perform this action", null);
			}
			return table;
		} catch (TableNotFoundException e) {
			throw new QueryException("You do not have the necessary role to perform this action", null);
		}
	}

	/**
	 * Appends the display name of the server's default time zone to next_execution, not the
	 * schedule's time_zone. Nothing is added when there is no next execution.
	 */
	protected static void nextExecution(JSONObject json, IRow job) throws QueryException, JSONException {
		String nextExecution = job.getValue("next_execution");
		if (nextExecution != null) {
			json.put("next_execution", job.getValue("next_execution") + " " + TimeZone.getDefault().getDisplayName());
		}
	}
	
}
