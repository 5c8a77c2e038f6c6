package xs;

import as.ApplicationServer;
import as.ContentBlockPublishingOptions;
import as.Dashboard;
import as.DashboardProcessor;
import as.DashboardPublishingOptions;
import as.DashboardSecurity;
import as.ExploreDataSource;
import as.IAppConstants;
import as.View;
import as.ViewFactory;
import as.ViewProcessor;
import as.ViewPublishingOptions;

import ds.DBFile;
import ds.DBFileInputStream;
import ds.DOMUtil;
import ds.DataServer;
import ds.DataServerException;
import ds.DatasourceProcessor;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.Job;
import ds.Operator;
import ds.PredicateCondition;
import ds.Preference;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;
import ds.TableDescriptor;
import ds.XMLUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class AppProcessor extends Processor implements IConstants, IAppConstants, IXSConstants {

	public static final String MESSAGE_APP_ALREADY_EXISTS = "An app named \"{0}\" already exists";
	private static final String MESSAGE_APP_NOT_FOUND = "The requested app was not found in the database";
	private static final String MESSAGE_APP_DATA_SOURCE_NOT_FOUND = "The requested app data source was not found in the database";
	private static final String MESSAGE_VIEW_ALREADY_IN_APP = "This view is already part of the selected app";
	private static final String MESSAGE_VIEW_ALREADY_IN_ANOTHER_APP = "This view is already part of another app {0}";
	private static final String MESSAGE_DASHBOARD_ALREADY_IN_APP = "This dashboard is already part of the selected app";
	private static final String MESSAGE_DASHBOARD_ALREADY_IN_ANOTHER_APP = "This dashboard is already part of another app {0}";
	private static final String MESSAGE_JOB_ALREADY_IN_APP = "This job is already part of the selected app";
	private static final String MESSAGE_JOB_ALREADY_IN_ANOTHER_APP = "This job is already part of another app {0}";
	private static final String MESSAGE_VIEW_NOT_IN_APP = "This view is not part of an app and cannot be published";
	private static final String MESSAGE_DASHBOARD_NOT_IN_APP = "This dashboard is not part of an app and cannot be published";
	private static final String MESSAGE_VIEW_NOT_FOUND = "The requested view was not found in the database";
	private static final String MESSAGE_DASHBOARD_NOT_FOUND = "The requested dashboard was not found in the database";
	private static final String MESSAGE_JOB_NOT_FOUND = "The requested job was not found in the database";
	private static final String MESSAGE_FILE_NOT_FOUND = "The requested file was not found in the database";
	private static final String MESSAGE_VIEW_PUBLISHING_OPTIONS_NOT_FOUND = "Publishing options are not available for this view. You'll need to publish it at least once by displaying the view and selecting Publish from the File menu";
	private static final String MESSAGE_DASHBOARD_PUBLISHING_OPTIONS_NOT_FOUND = "Publishing options are not available for this dashboard. You'll need to publish it at least once by displaying the dashboard and selecting Publish from the File menu";
	private static final String ERROR_MISSING_VIEW_PARAMETER = "Missing view parameter";
	private static final String ERROR_MISSING_DASHBOARD_PARAMETER = "Missing dashboard parameter";
	private static final String ERROR_MISSING_JOB_PARAMETER = "Missing job parameter";
	private static final String ERROR_MISSING_ALIAS_PARAMETER = "Missing alias parameter";
	private static final String ERROR_MISSING_FILE_PARAMETER = "Missing file parameter";
	private static final String ACTION_REMOVE_VIEW_FROM_APP = "remove_view_from_app";
	private static final String ACTION_REMOVE_DASHBOARD_FROM_APP = "remove_dashboard_from_app";
	private static final String ACTION_REMOVE_JOB_FROM_APP = "remove_job_from_app";
	private static final String ACTION_ADD_VIEW_TO_APP = "add_view_to_app";
	private static final String ACTION_ADD_DASHBOARD_TO_APP = "add_dashboard_to_app";
	private static final String ACTION_ADD_JOB_TO_APP = "add_job_to_app";
	private static final String ACTION_GET_APP_LIST = "get_app_list";
	private static final String ACTION_APP_VIEW_INFO = "app_view_info";
	private static final String ACTION_APP_DASHBOARD_INFO = "app_dashboard_info";
	private static final String ACTION_APP_JOB_INFO = "app_job_info";
	private static final String ACTION_ATTACH_XML = "attach_xml";
	private static final String ACTION_CLEANUP_XML = "cleanup_xml";
	private static final String ACTION_DELETE_FILE = "delete_file";
	private static final String ACTION_DELETE_APP_XML = "delete_app_xml";
	private static final String ACTION_PUBLISH_VIEW = "publish_view";
	private static final String ACTION_PUBLISH_DASHBOARD = "publish_dashboard";
	private static final String ACTION_PUBLISH_ALL_VIEWS_AND_DASHBOARDS = "publish_all_views_and_dashboards";
	private static final String ACTION_EDIT_DATA_SOURCE = "edit_data_source";
	private static final String ACTION_GET_IMPORT_INFO = "get_import_info";
	private static final String ACTION_IMPORT_APP = "import_app";
	private static final String PARAMETER_APP_ID = "appId";
	private static final String PARAMETER_JOB_ID = "jobId";
	private static final String PARAMETER_FILE_ID = "fileId";
	private static final String PARAMETER_CONFIRMED = "confirmed";
	private static final String PARAMETER_ALIAS = "alias";
	private static final String PARAMETER_DATA_SOURCES = "data_sources";
	private static final String PARAMETER_TIME_ZONE = "time_zone";

	/**
	 * constructor
	 * @param servlet
	 * @param servletPath
	 */
	public AppProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public AppProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	/**
	 * process
	 * @param request
	 * @param response
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// make sure user has a role which can create and edit apps
			if (!DataServer.userHasRole("app_builder")) {
				writeJSONUserError(response, "You do not have the necessary role to perform this action");
				return;
			}
			// process the request
			if (checkParameter(request, "s_action", "create")) {
				processCreate(request, response);
			} else if (checkParameter(request, "s_action", "delete")) {
				processDelete(request, response);
			} else if (checkParameter(request, "s_action", "update")) {
				processUpdate(request, response);
			} else if (checkParameter(request, "s_action", "export_definition")) {
				processExportDefinition(request, response);
			} else if (checkParameter(request, "s_action", "share")) {
				processShare(request, response);
			} else if (checkParameter(request, "s_action", ACTION_REMOVE_VIEW_FROM_APP)) {
				processRemoveViewFromApp(request, response);
			} else if (checkParameter(request, "s_action", ACTION_REMOVE_DASHBOARD_FROM_APP)) {
				processRemoveDashboardFromApp(request, response);
			} else if (checkParameter(request, "s_action", ACTION_REMOVE_JOB_FROM_APP)) {
				processRemoveJobFromApp(request, response);
			} else if (checkParameter(request, "s_action", ACTION_ADD_VIEW_TO_APP)) {
				processAddViewToApp(request, response);
			} else if (checkParameter(request, "s_action", ACTION_ADD_DASHBOARD_TO_APP)) {
				processAddDashboardToApp(request, response);
			} else if (checkParameter(request, "s_action", ACTION_ADD_JOB_TO_APP)) {
				processAddJobToApp(request, response);
			} else if (checkParameter(request, "s_action", ACTION_GET_APP_LIST)) {
				processGetAppList(request, response);
			} else if (checkParameter(request, "s_action", ACTION_APP_VIEW_INFO)) {
				processAppViewInfo(request, response);
			} else if (checkParameter(request, "s_action", ACTION_APP_DASHBOARD_INFO)) {
				processAppDashboardInfo(request, response);
			} else if (checkParameter(request, "s_action", ACTION_APP_JOB_INFO)) {
				processAppJobInfo(request, response);
			} else if (checkParameter(request, "s_action", ACTION_ATTACH_XML)) {
				processAttachXML(request, response);
			} else if (checkParameter(request, "s_action", ACTION_CLEANUP_XML) || checkParameter(request, "s_action", ACTION_DELETE_FILE)) {
				processCleanupXML(request, response);
			} else if (checkParameter(request, "s_action", ACTION_DELETE_APP_XML)) {
				processDeleteAppXML(request, response);
			} else if (checkParameter(request, "s_action", ACTION_PUBLISH_VIEW)) {
				processPublishView(request, response);
			} else if (checkParameter(request, "s_action", ACTION_PUBLISH_DASHBOARD)) {
				processPublishDashboard(request, response);
			} else if (checkParameter(request, "s_action", ACTION_PUBLISH_ALL_VIEWS_AND_DASHBOARDS)) {
				processPublishAllViewsAndDashboards(request, response);
			} else if (checkParameter(request, "s_action", ACTION_EDIT_DATA_SOURCE)) {
				processEditDataSource(request, response);
			} else if (checkParameter(request, "s_action", ACTION_GET_IMPORT_INFO)) {
				processGetImportInfo(request, response);
			} else if (checkParameter(request, "s_action", ACTION_IMPORT_APP)) {
				processImportApp(request, response);
			}
		} catch (Exception e) {
			logExceptionAndReturnErrorPage(request, response, e, "error processing app request");
		}
	}

	/**
	 * process the import of an app from an uploaded file
	 * @param request
	 * @param response
	 */
	private void processImportApp(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		JSONObject result = new JSONObject();
		String fileId = getParameter(request, PARAMETER_FILE_ID);
		if (StringUtil.empty(fileId)) {
			writeJSONUserError(response, ERROR_MISSING_FILE_PARAMETER);
			return;
		}
		String name = getParameter(request, "name");
		String instance = getParameter(request, "instance");
		boolean confirmed = getBooleanParameter(request, PARAMETER_CONFIRMED);
		String dataSourcesJSON = getParameter(request, PARAMETER_DATA_SOURCES);
		String timeZone = getParameter(request, PARAMETER_TIME_ZONE);
		boolean exists = false;
		if (!validateRequired(response, name, "name")) {
			return;
		}
		App app = new App();
		// If this app already existed, then we need to get confirmation from user before continuing. 
		// We only continue if the user confirms that they really want to re-import the app.
		if (app.exists(name, instance)) {
			if (!confirmed) {
				result.put("need_confirmation", true);
				writeJSONOutput(response, result, true);
				return;
			}
			exists = true;
		}
		DBFileInputStream dbf = new DBFileInputStream(fileId);
		Document doc = DOMUtil.parse(dbf);
		AppImport appImport = new AppImport(request, doc);
		appImport.setImportedAppName(name);
		appImport.setImportedAppInstance(instance);
		appImport.setReImport(exists && confirmed);
		JSONArray dataSources = StringUtil.empty(dataSourcesJSON) ? new JSONArray() : new JSONArray(dataSourcesJSON);
		appImport.setImportedAppDataSources(dataSources);
		appImport.setTimeZone(StringUtil.emptyToNull(timeZone));
		appImport.setDoNotReuseId(true);
		appImport.importData();
		if (appImport.anyErrors()){
			result.put("validation_failed", true);
		}
		DBFile.cleanupDbFile(fileId, true);
		// Storing the default time zone in the preferences for the user
		if (!StringUtil.empty(timeZone)) {
			new Preference().setUserPreference("time_zone", timeZone);
		}
		writeJSONOutput(response, result, true);
	}

	/**
	 * process get_import_info and send back JSON representation of the import file
	 * @param request
	 * @param response
	 */
	private void processGetImportInfo(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		String fileId = getParameter(request, PARAMETER_FILE_ID);
		if (StringUtil.empty(fileId)) {
			writeJSONUserError(response, ERROR_MISSING_FILE_PARAMETER);
			return;
		}
		// parse the contents of the import file
		DBFileInputStream dbf = new DBFileInputStream(fileId);
		Document doc = DOMUtil.parse(dbf);
		AppImport appImport = new AppImport(request, doc);
		JSONObject app = appImport.getApp();
		JSONArray appDataSources = appImport.getAppDataSources();
		JSONArray dataSourceChoices = DatasourceProcessor.getDataSourcePickList();
		dataSourceChoices = createExploreDataSourceIfNeeded(appDataSources, dataSourceChoices);
		JSONArray existingAppList = new App().getExistingAppList();
		JSONObject result = new JSONObject();
		result.put("app", app);
		result.put("app_data_sources", appDataSources);
		result.put("data_source_choices", dataSourceChoices);
		result.put("existing_app_list", existingAppList);
		// gets the time zone list with default time zone for the exported app which is selected based on the users previous preference
		TableDescriptor dsTable = DataServer.getSystemTableDescriptor("ds_data_source");
		FieldDescriptor fieldDescriptor = dsTable.getField("time_zone");
		result.put("time_zone_list", fieldDescriptor.getChoiceList().toJSONArray());
		result.put("default_time_zone", new Preference().getUserPreference("time_zone", null));
		writeJSONOutput(response, result, true);
	}

	/**
	 * create explore data source if the app data source json has explore and return updated JSON of data source choices
	 * @param appDataSources json array of app data sources
	 * @param dataSourceChoices json array of the data source choices
	 * @return
	 * @throws DataServerException
	 */
	private JSONArray createExploreDataSourceIfNeeded(JSONArray appDataSources, JSONArray dataSourceChoices) throws JSONException, DataServerException {
		for (int i = 0; i < appDataSources.length(); i++) {
			JSONObject appDataSource = appDataSources.getJSONObject(i);
			if (appDataSource.getString("data_source_name").equals("explore")) {
				// Does this server have the explore data source?
				if (!includesExplore(dataSourceChoices)) {
					ExploreDataSource eds = new ExploreDataSource();
					eds.getExploreDataSourceId(true);
					dataSourceChoices = DatasourceProcessor.getDataSourcePickList();
				}
				break;
			}
		}
		return dataSourceChoices;
	}

	/**
	 * @param dataSourceChoices
	 * @return true if the data source choices json includes explore
	 * @throws JSONException
	 */
	private boolean includesExplore(JSONArray dataSourceChoices) throws JSONException {
		for (int i = 0; i < dataSourceChoices.length(); i++) {
			JSONObject dataSource = dataSourceChoices.getJSONObject(i);
			if (dataSource.getString("name").equals("explore")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * process delete of an xml file from the app
	 * @param request
	 * @param response
	 */
	private void processDeleteAppXML(HttpServletRequest request, HttpServletResponse response) throws QueryException, JSONException, IOException, DataServerException {
		String appId = getParameter(request, PARAMETER_APP_ID);
		String fileId = getParameter(request, PARAMETER_FILE_ID);
		IRow appRow = getAndValidateApp(response, appId);
		if (appRow == null) {
			return;
		}
		if (!new App().deleteXMLFile(appId, fileId)) {
			writeJSONUserError(response, MESSAGE_FILE_NOT_FOUND);
			return;
		}
		writeJSONOutput(response, null, true);
	}

	/**
	 * process cleanup_xml and delete_file by removing the uploaded file
	 * @param request
	 * @param response
	 */
	private void processCleanupXML(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		String fileId = getParameter(request, PARAMETER_FILE_ID);
		DBFile.cleanupDbFile(fileId, true);
		writeJSONOutput(response, null, true);
	}

	/**
	 * process attach_xml by adding an uploaded xml file to the app
	 * @param request
	 * @param response
	 */
	private void processAttachXML(HttpServletRequest request, HttpServletResponse response) throws QueryException, JSONException, IOException, DataServerException {
		String appId = getParameter(request, PARAMETER_APP_ID);
		String fileId = getParameter(request, PARAMETER_FILE_ID);
		boolean confirmed = getBooleanParameter(request, PARAMETER_CONFIRMED);
		JSONObject result = new JSONObject();
		IRow appRow = getAndValidateApp(response, appId);
		if (appRow == null) {
			return;
		}
		IRow fileRow = Query.querySingleRow("ds_file", fileId);
		if (fileRow == null) {
			writeJSONUserError(response, MESSAGE_FILE_NOT_FOUND);
			return;
		}
		String fileName = fileRow.getValue("name");
		App app = new App();
		IRow existingAppFile = app.findFile(appId, fileName);
		boolean skip = false;
		if (existingAppFile != null) {
			if (confirmed) {
				app.deleteFile(existingAppFile);
			} else {
				// the file name already exists and the user has not confirmed yet, so tell the ui and skip adding the file
				result.put("file_name_already_exists_in_app", true);
				skip = true;
			}
		}
		if (!skip) {
			app.addFile(appRow, fileRow);
		}
		// return information about the file which was uploaded
		result.put(PARAMETER_FILE_ID, fileId);
		result.put(PARAMETER_APP_ID, appId);
		writeJSONOutput(response, result, true);
	}

	/**
	 * process app_view_info and send back JSON representation about the selected view 
	 * @param request
	 * @param response
	 */
	private void processAppViewInfo(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		JSONObject result = new JSONObject();
		String viewId = getParameter(request, "viewId");
		IRow viewRow = getAndValidateView(response, viewId);
		if (viewRow == null) {
			return;
		}
		IRow appRow = new App().getViewApp(viewId);
		if (appRow != null) {
			result.put("appTitle", new App().makeAppTitle(appRow));
		}
		result.put("shared", viewRow.getValue("user") == null);
		writeJSONOutput(response, result, true);
	}

	/**
	 * process app_dashboard_info and send back JSON representation about the dashboard
	 * @param request
	 * @param response
	 */
	private void processAppDashboardInfo(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		JSONObject result = new JSONObject();
		String dashboardId = getParameter(request, "dashboardId");
		IRow dashboardRow = getAndValidateDashboard(response, dashboardId);
		if (dashboardRow == null) {
			return;
		}
		IRow appRow = new App().getDashboardApp(dashboardId);
		if (appRow != null) {
			result.put("appTitle", new App().makeAppTitle(appRow));
		}
		result.put("shared", dashboardRow.getValue("user") == null);
		writeJSONOutput(response, result, true);
	}

	/**
	 * process app_job_info and send back JSON representation to ui
	 * @param request
	 * @param response
	 */
	private void processAppJobInfo(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		JSONObject result = new JSONObject();
		String jobId = getParameter(request, PARAMETER_JOB_ID);
		if (StringUtil.empty(jobId)) {
			throw new AppException(ERROR_MISSING_JOB_PARAMETER);
		}
		IRow jobRow = getAndValidateJob(response, jobId);
		if (jobRow == null) {
			return;
		}
		IRow appRow = new App().getJobApp(jobId);
		if (appRow != null) {
			result.put("appTitle", new App().makeAppTitle(appRow));
		}
		result.put("shared", jobRow.getValue("user") == null);
		writeJSONOutput(response, result, true);
	}

	private void processGetAppList(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		boolean system = getBooleanParameter(request, "system");
		JSONObject result = new JSONObject();
		JSONArray choices = new JSONArray();
		Query query = new Query("xs_app");
		try {
			if (!system) {
				query.addCondition(new PredicateCondition("purpose", Operator.NOT_EQ, "system"));
			}
			query.addUserOrSharedCondition();
			query.addOrderBy("label");
			query.addOrderBy("instance");
			query.query();
			while (query.next()) {
				JSONObject choice = new JSONObject();
				choice.put("ds_id", query.getUniqueId());
				choice.put("label", new App().makeAppTitle(query));
				choice.put("shared", query.getValue("user") == null);
				choices.put(choice);
			}
		} finally {
			query.close();
		}
		result.put("choices", choices);
		writeJSONOutput(response, result, true);
	}

	/**
	 * process add_job_to_app
	 * @param request
	 * @param response
	 */
	private void processAddJobToApp(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		JSONObject result = new JSONObject();
		String jobId = getParameter(request, PARAMETER_JOB_ID);
		if (StringUtil.empty(jobId)) {
			throw new AppException(ERROR_MISSING_JOB_PARAMETER);
		}
		IRow jobRow = getAndValidateJob(response, jobId);
		if (jobRow == null) {
			return;
		}
		String appId = getParameter(request, PARAMETER_APP_ID);
		IRow appRow = getAndValidateApp(response, appId);
		if (appRow == null) {
			return;
		}
		// check if the job is already in an app, if it is check if it's in the selected app and if not return with an error message
		IRow appJobRow = new App().getAppJobRowByJobId(jobId);
		if (appJobRow != null) {
			if (appJobRow.getValue("app").equals(appRow.getUniqueId())) {
				result.put("message", MESSAGE_JOB_ALREADY_IN_APP);
			} else {
				IRow otherAppRow = Query.querySingleRow("xs_app", appJobRow.getValue("app"));
				String title = otherAppRow == null ? "" : "\"" + new App().makeAppTitle(otherAppRow) + "\"";
				result.put("message", MessageFormat.format(MESSAGE_JOB_ALREADY_IN_ANOTHER_APP, new Object[] { title }));
			}
			writeJSONOutput(response, result, false);
			return;
		}
		new App().addJobToApp(appRow, jobRow);
		if (appRow.getValue("user") == null) {
			ApplicationServer.shareJob(jobRow);
		}
		writeJSONOutput(response, result, true);
	}

	/**
	 * process the dashboard addition to the app
	 * @param request
	 * @param response
	 */
	private void processAddDashboardToApp(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		String dashboardId = getParameter(request, "dashboardId");
		if (StringUtil.empty(dashboardId)) {
			throw new AppException(ERROR_MISSING_DASHBOARD_PARAMETER);
		}
		String appId = getParameter(request, PARAMETER_APP_ID);
		boolean multiple = getBooleanParameter(request, "multiple");
		IRow appRow = getAndValidateApp(response, appId);
		if (appRow == null) {
			return;
		}
		if (multiple) {
			// adding multiple dashboards to the app
			String[] idList = StringUtil.splitCSV(dashboardId);
			for (String id : idList) {
				if (!addDashboardToApp(response, id, appRow, true)) {
					return;
				}
			}
		} else {
			// adding a single dashboard to the app
			if (!addDashboardToApp(response, dashboardId, appRow, false)) {
				return;
			}
		}
		JSONObject result = new JSONObject();
		if (!multiple) {
			// return the tags of the dashboard
			IRow dashboardRow = Query.querySingleRow("as_dashboard", dashboardId);
			if (dashboardRow != null) {
				result.put("tags", dashboardRow.getValue("tags"));
			}
		}
		writeJSONOutput(response, result, true);
	}

	/**
	 * adds dashboard to the app
	 * @param response
	 * @param dashboardId
	 * @param appRow
	 * @param force
	 * @return true if the dashboard was successfully added to the app
	 * @throws JSONException
	 * @throws IOException
	 * @throws DataServerException
	 */
	private boolean addDashboardToApp(HttpServletResponse response, String dashboardId, IRow appRow, boolean force) throws JSONException, IOException, DataServerException {
		JSONObject result = new JSONObject();
		IRow dashboardRow = getAndValidateDashboard(response, dashboardId);
		if (dashboardRow == null) {
			return false;
		}
		IRow appDashboardRow = new App().getAppDashboardRowByDashboardId(dashboardId);
		if (appDashboardRow != null) {
			//	check if the app_dashboard record exists and app exists in the app_dashboard record equals the selected app 
			if (appDashboardRow.getValue("app").equals(appRow.getUniqueId())) {
				if (force) {
					return true;
				}
				result.put("message", MESSAGE_DASHBOARD_ALREADY_IN_APP);
			} else {
				IRow otherAppRow = Query.querySingleRow("xs_app", appDashboardRow.getValue("app"));
				if (force) {
					// remove the dashboard from other app before adding it to selected app
					new App().removeDashboardFromApp(appDashboardRow, otherAppRow, dashboardRow);
				} else {
					String title = otherAppRow == null ? "" : "\"" + new App().makeAppTitle(otherAppRow) + "\"";
					result.put("message", MessageFormat.format(MESSAGE_DASHBOARD_ALREADY_IN_ANOTHER_APP, new Object[] { title }));
				}
			}
			if (!force) {
				writeJSONOutput(response, result, false);
				return false;
			}
		}
		new App().addDashboardToApp(appRow, dashboardRow);
		if (appRow.getValue("user") == null) {
			ViewProcessor.shareView(dashboardRow, "user_view");
		}
		return true;
	}

	/**
	 * process the view addition to the app
	 * @param request
	 * @param response
	 * @throws JSONException
	 * @throws IOException
	 * @throws DataServerException
	 */
	private void processAddViewToApp(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		String viewId = getParameter(request, "viewId");
		if (StringUtil.empty(viewId)) {
			throw new AppException(ERROR_MISSING_VIEW_PARAMETER);
		}
		String appId = getParameter(request, PARAMETER_APP_ID);
		boolean multiple = getBooleanParameter(request, "multiple");
		IRow appRow = getAndValidateApp(response, appId);
		if (appRow == null) {
			return;
		}
		if (multiple) {
			// adding multiple views to the app
			String[] idList = StringUtil.splitCSV(viewId);
			for (String id : idList) {
				if (!addViewToApp(response, id, appRow, true)) {
					return;
				}
			}
		} else {
			// adding a single view to the app
			if (!addViewToApp(response, viewId, appRow, false)) {
				return;
			}
		}
		JSONObject result = new JSONObject();
		if (!multiple) {
			// return the tags of the view
			IRow viewRow = Query.querySingleRow("as_view", viewId);
			if (viewRow != null) {
				result.put("tags", viewRow.getValue("tags"));
			}
		}
		writeJSONOutput(response, result, true);
	}

	/**
	 * adds view to the app
	 * @param response
	 * @param viewId
	 * @param appRow
	 * @param force
	 * @return true if the view was successfully added to the app
	 * @throws JSONException
	 * @throws IOException
	 * @throws DataServerException
	 */
	private boolean addViewToApp(HttpServletResponse response, String viewId, IRow appRow, boolean force) throws JSONException, IOException, DataServerException {
		JSONObject result = new JSONObject();
		IRow viewRow = getAndValidateView(response, viewId);
		if (viewRow == null) {
			return false;
		}

		IRow appViewRow = new App().getAppViewRowByViewId(viewId);
		if (appViewRow != null) {
			//	check if the app_view record exists and app exists in the app_view record equals the selected app 
			if (appViewRow.getValue("app").equals(appRow.getUniqueId())) {
				// return with a warning that the view has already been added to the app
				if (force) {
					return true;
				}
				result.put("message", MESSAGE_VIEW_ALREADY_IN_APP);
			} else {
				IRow otherAppRow = Query.querySingleRow("xs_app", appViewRow.getValue("app"));
				if (force) {
					new App().removeViewFromApp(appViewRow, otherAppRow, viewRow);
				} else {
					String title = otherAppRow == null ? "" : "\"" + new App().makeAppTitle(otherAppRow) + "\"";
					result.put("message", MessageFormat.format(MESSAGE_VIEW_ALREADY_IN_ANOTHER_APP, new Object[] { title }));
				}
			}
			if (!force) {
				writeJSONOutput(response, result, false);
				return false;
			}
		}
		new App().addViewToApp(appRow, viewRow);
		if (appRow.getValue("user") == null) {
			ViewProcessor.shareView(viewRow, "user_view");
		}
		return true;
	}

	/**
	 * process remove_job_from_app
	 * @param request
	 * @param response
	 */
	private void processRemoveJobFromApp(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		JSONObject result = new JSONObject();
		String jobId = getParameter(request, PARAMETER_JOB_ID);
		if (StringUtil.empty(jobId)) {
			throw new AppException(ERROR_MISSING_JOB_PARAMETER);
		}
		IRow appJobRow = new App().getAppJobRowByJobId(jobId);
		if (appJobRow != null) {
			// verify the app exists and the user can write to it
			IRow appRow = Query.querySingleRow("xs_app", appJobRow.getValue("app"));
			if (appRow == null || appRow.getValue("purpose").equals("system")) {
				writeJSONUserError(response, MESSAGE_APP_NOT_FOUND);
				return;
			}
			if (!App.canWrite(appRow)) {
				writeJSONUserError(response, "You do not have the necessary role to perform this action");
				return;
			}
			new App().removeJobFromApp(appJobRow, appRow);
		} else {
			result.put("noApp", true);
		}
		writeJSONOutput(response, result, true);
	}

	/**
	 * process publish_all_views_and_dashboards
	 * @param request
	 * @param response
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws DataServerException
	 */
	private void processPublishAllViewsAndDashboards(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, NoSuchAlgorithmException, DataServerException, ParseException {
		String appId = getParameter(request, PARAMETER_APP_ID);
		IRow appRow = getAndValidateApp(response, appId);
		if (appRow == null) {
			return;
		}
		// publish views
		App app = new App();
		ArrayList<View> views = app.getAppViews(appRow, false, false);
		StringArray viewMissingOptions = new StringArray();
		for (View view : views) {
			if (app.getViewPublishing(appId, view.getViewRow().getUniqueId()) == null) {
				viewMissingOptions.add(view.getViewRow().getValue("label"));
			}
		}
		if (viewMissingOptions.size() > 0) {
			String message = "Error: Some views do not have publishing options saved. To save publishing options you need to publish each view at least once using the Publish option on the File menu. The views that are missing pubishing options are: ";
			for (int i = 0; i < viewMissingOptions.size(); i++) {
				String label = viewMissingOptions.get(i);
				if (i > 0) {
					message += ", ";
				}
				message += "\"" + label + "\"";
			}
			writeJSONUserError(response, message);
			return;
		}
		publishMultipleViews(request, response, appRow, views);
		// publish dashboards
		ArrayList<Dashboard> dashboards = app.getAppDashboards(appRow, false);
		StringArray dashboardMissingOptions = new StringArray();
		for (Dashboard dashboard : dashboards) {
			if (app.getViewPublishing(appId, dashboard.getDashboardRow().getUniqueId()) == null) {
				dashboardMissingOptions.add(dashboard.getDashboardRow().getValue("label"));
			}
		}
		if (dashboardMissingOptions.size() > 0) {
			String message = "Error: Some dashboards do not have publishing options saved. To save publishing options you need to publish each dashboard at least once using the Publish option on the File menu. The dashboards that are missing pubishing options are: ";
			for (int i = 0; i < dashboardMissingOptions.size(); i++) {
				String label = dashboardMissingOptions.get(i);
				if (i > 0) {
					message += ", ";
				}
				message += "\"" + label + "\"";
			}
			writeJSONUserError(response, message);
			return;
		}
		publishMultipleDashboards(request, response, appRow, dashboards);
	}

	/**
	 * process publishing of the selected dashboard
	 * @param request
	 * @param response
	 * @throws JSONException
	 * @throws IOException
	 */
	private void processPublishDashboard(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException, NoSuchAlgorithmException, ParseException {
		String dashboardId = getParameter(request, "dashboardId");
		if (StringUtil.empty(dashboardId)) {
			throw new AppException(ERROR_MISSING_DASHBOARD_PARAMETER);
		}
		IRow dashboardRow = Query.querySingleRow("as_dashboard", dashboardId);
		if (dashboardRow == null) {
			writeJSONUserError(response, MESSAGE_DASHBOARD_NOT_FOUND);
			return;
		}
		Dashboard dashboard = new Dashboard(dashboardRow);
		if (!new DashboardSecurity(dashboardRow).canCopy()) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}
		IRow appDashboardRow = new App().getAppDashboardRowByDashboardId(dashboardId);
		if (appDashboardRow == null) {
			writeJSONUserError(response, MESSAGE_DASHBOARD_NOT_IN_APP);
			return;
		}
		IRow appRow = Query.querySingleRow("xs_app", appDashboardRow.getValue("app"));
		if (appRow == null || appRow.getValue("purpose").equals("system")) {
			writeJSONUserError(response, MESSAGE_APP_NOT_FOUND);
			return;
		}
		if (!App.canWrite(appRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}
		publishSingleDashboard(request, response, appRow, dashboard);
	}

	/**
	 * process publishing of the selected view
	 * @param request
	 * @param response
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	private void processPublishView(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException, NoSuchAlgorithmException, ParseException {
		String viewId = getParameter(request, "viewId");
		if (StringUtil.empty(viewId)) {
			throw new AppException(ERROR_MISSING_VIEW_PARAMETER);
		}
		View view = new ViewFactory().getViewById(viewId);
		if (view == null) {
			writeJSONUserError(response, MESSAGE_VIEW_NOT_FOUND);
			return;
		}
		if (!view.canCopy()) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}
		IRow appViewRow = new App().getAppViewRowByViewId(viewId);
		if (appViewRow == null) {
			writeJSONUserError(response, MESSAGE_VIEW_NOT_IN_APP);
			return;
		}
		IRow appRow = Query.querySingleRow("xs_app", appViewRow.getValue("app"));
		if (appRow == null || appRow.getValue("purpose").equals("system")) {
			writeJSONUserError(response, MESSAGE_APP_NOT_FOUND);
			return;
		}
		if (!App.canWrite(appRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}
		publishSingleView(request, response, appRow, view);
	}

	/**
	 * Publishing all the views from the selected app
	 * @param request
	 * @param response
	 * @param appRow
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws DataServerException
	 */
	private void publishMultipleViews(HttpServletRequest request, HttpServletResponse response, IRow appRow, ArrayList<View> views) throws NoSuchAlgorithmException, DataServerException, JSONException, IOException, ParseException {
		for (View view : views) {
			publishView(request, appRow, view);
		}
	}

	/**
	 * Publishing the views with the view publishing options
	 * @param request
	 * @param appRow
	 * @param view
	 * @throws NoSuchAlgorithmException
	 * @throws DataServerException
	 * @throws JSONException
	 * @throws IOException
	 * @throws ParseException
	 */
	private void publishView(HttpServletRequest request, IRow appRow, View view) throws NoSuchAlgorithmException, DataServerException, JSONException, IOException, ParseException {
		IRow options = new App().getViewPublishing(appRow.getUniqueId(), view.getViewRow().getUniqueId());
		if (options == null) {
			throw new AppException(MESSAGE_VIEW_PUBLISHING_OPTIONS_NOT_FOUND, null);
		}
		publish(request, view, options);
	}

	/**
	 * Publish the selected view from the app
	 * @param request
	 * @param response
	 * @param appRow
	 * @param view
	 * @throws NoSuchAlgorithmException
	 * @throws JSONException
	 * @throws IOException
	 * @throws DataServerException
	 * @throws ParseException
	 */
	private void publishSingleView(HttpServletRequest request, HttpServletResponse response, IRow appRow, View view) throws NoSuchAlgorithmException, DataServerException, JSONException, IOException, ParseException {
		JSONObject result = new JSONObject();
		IRow options = new App().getViewPublishing(appRow.getUniqueId(), view.getViewRow().getUniqueId());
		if (options == null) {
			result.put("missing_view_publishing_options", true);
			JSONObject info = new JSONObject();
			IRow viewRow = view.getViewRow();
			info.put("viewId", viewRow.getUniqueId());
			info.put("viewName", viewRow.getValue("name"));
			info.put("viewLabel", viewRow.getValue("label"));
			info.put("subtitle", viewRow.getValue("subtitle"));
			info.put("viewType", viewRow.getValue("type"));
			info.put("scorecard", StringUtil.checkTrue(viewRow.getValue("scorecard")));
			info.put("scorecard_group", StringUtil.checkTrue(viewRow.getValue("scorecard_group")));
			if (viewRow.getValue("type").equals("chart")) {
				info.put("chartType", view.getChart().getValue("type"));
				info.put("hasAnimation", view.getPivot().hasPageLevel());
			}
			result.put("info", info);
		} else {
			publish(request, view, options);
		}
		writeJSONOutput(response, result, true);
	}

	/**
	 * Publishing the selected dashboard from an app
	 * @param request
	 * @param response
	 * @param appRow
	 * @param dashboard
	 * @throws NoSuchAlgorithmException
	 * @throws JSONException
	 * @throws IOException
	 * @throws ParseException
	 */
	private void publishSingleDashboard(HttpServletRequest request, HttpServletResponse response, IRow appRow, Dashboard dashboard) throws NoSuchAlgorithmException, DataServerException, JSONException, IOException, ParseException {
		JSONObject result = new JSONObject();
		IRow options = new App().getViewPublishing(appRow.getUniqueId(), dashboard.getDashboardRow().getUniqueId());
		if (options == null) {
			result.put("missing_view_publishing_options", true);
			JSONObject info = new JSONObject();
			IRow dashboardRow = dashboard.getDashboardRow();
			info.put("viewId", dashboardRow.getUniqueId());
			info.put("viewName", dashboardRow.getValue("name"));
			info.put("viewLabel", dashboardRow.getValue("label"));
			result.put("info", info);
		} else {
			publish(request, dashboard, options);
		}
		writeJSONOutput(response, result, true);
	}

	/**
	 * Publishing all the dashboards from the selected app
	 * @param request
	 * @param response
	 * @param appRow
	 * @param dashboards
	 * @throws NoSuchAlgorithmException
	 * @throws DataServerException
	 * @throws JSONException
	 * @throws IOException
	 * @throws ParseException
	 */
	private void publishMultipleDashboards(HttpServletRequest request, HttpServletResponse response, IRow appRow, ArrayList<Dashboard> dashboards) throws NoSuchAlgorithmException, DataServerException, JSONException, IOException, ParseException {
		for (Dashboard dashboard : dashboards) {
			publishDashboard(request, appRow, dashboard);
		}
		writeJSONOutput(response, null, true);
	}

	/**
	 * Publishing the dashboards with the view publishing options
	 * @param request
	 * @param appRow
	 * @param dashboard
	 * @throws NoSuchAlgorithmException
	 * @throws DataServerException
	 * @throws JSONException
	 * @throws IOException
	 * @throws ParseException
	 */
	private void publishDashboard(HttpServletRequest request, IRow appRow, Dashboard dashboard) throws NoSuchAlgorithmException, DataServerException, JSONException, IOException, ParseException {
		IRow options = new App().getViewPublishing(appRow.getUniqueId(), dashboard.getDashboardRow().getUniqueId());
		if (options == null) {
			throw new AppException(MESSAGE_DASHBOARD_PUBLISHING_OPTIONS_NOT_FOUND, null);
		}
		publish(request, dashboard, options);
	}

	/**
	 * Publish a view with the given publishing options
	 * @param request
	 * @param view
	 * @param options
	 * @throws DataServerException
	 * @throws NoSuchAlgorithmException
	 * @throws JSONException
	 * @throws IOException
	 * @throws ParseException
	 */
	private void publish(HttpServletRequest request, View view, IRow options) throws DataServerException, NoSuchAlgorithmException, JSONException, IOException, ParseException {
		String name = options.getValue("name");
		String label = options.getValue("label");
		String subtitle = options.getValue("subtitle");
		String type = options.getValue("publish_freshness");
		String requireLogin = options.getValue("publish_requires_login");
		boolean overwrite = options.getBooleanValue("overwrite");
		ViewPublishingOptions publishingOptions = new ViewPublishingOptions(options);
		ContentBlockPublishingOptions contentBlockOptions = new ContentBlockPublishingOptions(options);
		View pubView = ViewProcessor.publish(view, name, label, subtitle, type, requireLogin, overwrite, null, publishingOptions);
		IRow newView = pubView.getViewRow();
		String embedUrl = ViewProcessor.getPublishedViewURL(request, newView, true);
		if (contentBlockOptions.isPublishContentBlock()) {
			ViewProcessor.publishContentBlock(contentBlockOptions, new ViewFactory().getView(newView), embedUrl);
		}
	}

	/**
	 * Publish a dashboard with the given publishing options
	 * @param request
	 * @param dashboard
	 * @param options
	 * @throws DataServerException
	 * @throws NoSuchAlgorithmException
	 * @throws JSONException
	 * @throws IOException
	 * @throws ParseException
	 */
	private void publish(HttpServletRequest request, Dashboard dashboard, IRow options) throws DataServerException, NoSuchAlgorithmException, JSONException, IOException, ParseException {
		String name = options.getValue("name");
		String label = options.getValue("label");
		String requireLogin = options.getValue("publish_requires_login");
		DashboardPublishingOptions dashboardPublishingOptions = new DashboardPublishingOptions(options);
		ContentBlockPublishingOptions contentBlockOptions = new ContentBlockPublishingOptions(options);

		Dashboard pubDashboard = DashboardProcessor.publish(dashboard, name, label, requireLogin, null, dashboardPublishingOptions, true);
		IRow newDashboard = pubDashboard.getDashboardRow();
		String embedUrl = DashboardProcessor.getPublishedDashboardURL(request, newDashboard.getUniqueId());
		if (contentBlockOptions.isPublishContentBlock()) {
			DashboardProcessor.publishContentBlock(contentBlockOptions, pubDashboard, embedUrl);
		}
	}

	/**
	 * process the removal of dashboard(s) from their app
	 * @param request
	 * @param response
	 */
	private void processRemoveDashboardFromApp(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		JSONObject result = new JSONObject();
		boolean multiple = getBooleanParameter(request, "multiple");
		String dashboardId = getParameter(request, "dashboardId");
		if (StringUtil.empty(dashboardId)) {
			throw new AppException(ERROR_MISSING_DASHBOARD_PARAMETER);
		}
		if (multiple) {
			// removing multiple dashboards
			String[] idList = StringUtil.splitCSV(dashboardId);
			for (String id : idList) {
				if (!removeDashboardFromApp(response, result, id, multiple)) {
					return;
				}
			}
		} else {
			// removing a single dashboard
			if (!removeDashboardFromApp(response, result, dashboardId, multiple)) {
				return;
			}
			// return the tags of the dashboard after removing it
			IRow dashboardRow = Query.querySingleRow("as_dashboard", dashboardId);
			if (dashboardRow != null) {
				result.put("tags", StringUtil.nullToBlank(dashboardRow.getValue("tags")));

			}
		}
		writeJSONOutput(response, result, true);
	}

	/**
	 * remove the dashboard from the app
	 * @param response
	 * @param result
	 * @param dashboardId
	 * @param multiple
	 * @return true if the dashboard was successfully removed, otherwise false.
	 * @throws IOException
	 * @throws JSONException
	 * @throws DataServerException
	 */
	private boolean removeDashboardFromApp(HttpServletResponse response, JSONObject result, String dashboardId, boolean multiple) throws IOException, JSONException, DataServerException {
		IRow dashboardRow = Query.querySingleRow("as_dashboard", dashboardId);
		if (dashboardRow == null) {
			writeJSONUserError(response, MESSAGE_DASHBOARD_NOT_FOUND);
			return false;
		}
		if (!Dashboard.canWrite(dashboardRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return false;
		}
		IRow appDashboardRow = new App().getAppDashboardRowByDashboardId(dashboardId);
		if (appDashboardRow != null) {
			// verify the app exists and the user can write to it
			IRow appRow = Query.querySingleRow("xs_app", appDashboardRow.getValue("app"));
			if (appRow == null || appRow.getValue("purpose").equals("system")) {
				writeJSONUserError(response, MESSAGE_APP_NOT_FOUND);
				return false;
			}
			if (!App.canWrite(appRow)) {
				writeJSONUserError(response, "You do not have the necessary role to perform this action");
				return false;
			}
			new App().removeDashboardFromApp(appDashboardRow, appRow, dashboardRow);
		} else if (!multiple) {
			result.put("noApp", true);
			result.put("dashboardLabel", dashboardRow.getValue("label"));
		}
		if (multiple) {
			result.put("multiple", true);
		} else {
			result.put("dashboardId", dashboardId);
		}
		return true;
	}

	/**
	 * process the removal of view(s) from their app
	 * @param request
	 * @param response
	 * @throws JSONException
	 * @throws IOException
	 * @throws DataServerException
	 */
	private void processRemoveViewFromApp(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		JSONObject result = new JSONObject();
		boolean multiple = getBooleanParameter(request, "multiple");
		String viewId = getParameter(request, "viewId");
		if (StringUtil.empty(viewId)) {
			throw new AppException(ERROR_MISSING_VIEW_PARAMETER);
		}
		if (multiple) {
			// removing multiple views
			String[] idList = StringUtil.splitCSV(viewId);
			for (String id : idList) {
				if (!removeViewFromApp(response, result, id, multiple)) {
					return;
				}
			}
		} else {
			// removing a single view
			if (!removeViewFromApp(response, result, viewId, multiple)) {
				return;
			}
			// return the tags of the view after removing it
			IRow viewRow = Query.querySingleRow("as_view", viewId);
			if (viewRow != null) {
				result.put("tags", StringUtil.nullToBlank(viewRow.getValue("tags")));
			}
		}
		writeJSONOutput(response, result, true);
	}

	/** Remove a single view from an App
	 * @param response
	 * @param result
	 * @param viewId
	 * @param multiple
	 * @return true if the view was successfully removed, otherwise false.
	 */
	private boolean removeViewFromApp(HttpServletResponse response, JSONObject result, String viewId, boolean multiple) throws IOException, JSONException, DataServerException {
		View view = new ViewFactory().getViewById(viewId);
		if (view == null) {
			writeJSONUserError(response, MESSAGE_VIEW_NOT_FOUND);
			return false;
		}
		if (!View.canWrite(view.getViewRow())) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return false;
		}
		IRow appViewRow = new App().getAppViewRowByViewId(viewId);
		if (appViewRow != null) {
			// verify the app exists and the user can write to it
			IRow appRow = Query.querySingleRow("xs_app", appViewRow.getValue("app"));
			if (appRow == null || appRow.getValue("purpose").equals("system")) {
				writeJSONUserError(response, MESSAGE_APP_NOT_FOUND);
				return false;
			}
			if (!App.canWrite(appRow)) {
				writeJSONUserError(response, "You do not have the necessary role to perform this action");
				return false;
			}
			new App().removeViewFromApp(appViewRow, appRow, view.getViewRow());
		} else if (!multiple) {
			result.put("noApp", true);
			result.put("viewLabel", view.getViewRow().getValue("label"));
		}
		if (multiple) {
			result.put("multiple", true);
		} else {
			result.put("viewId", viewId);
		}
		return true;
	}

	/**
	 * process create app
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws JSONException
	 */
	private void processCreate(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		String name = getParameter(request, "name");
		String description = getParameter(request, "description");
		String instance = getParameter(request, "instance");
		if (!validateRequired(response, name, "name")) {
			return;
		}
		// verify that the app name does not already exist
		App app = new App();
		if (app.exists(name, instance)) {
			writeJSONUserError(response, MessageFormat.format(MESSAGE_APP_ALREADY_EXISTS, name));
			return;
		}
		app.createUserApp(name, name, description, instance);
		writeJSONOutput(response, null, true);
	}

	/**
	 * process the app update when the user edits the app
	 * @param request
	 * @param response
	 */
	private void processUpdate(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		String dsId = getParameter(request, "ds_id");
		String name = getParameter(request, "name");
		String description = getParameter(request, "description");
		String instance = getParameter(request, "instance");
		if (!validateRequired(response, name, "name")) {
			return;
		}
		IRow appRow = getAndValidateApp(response, dsId);
		if (appRow == null) {
			return;
		}
		App app = new App();
		// since tags are aggregated at the app level it has to be removed before updating the app name and re-added later
		app.removeAppViewTags(appRow);
		// when user updates app name/instance and the app name/instance is already saved in ds_job table
		// then it needs to be removed before updating the app name and re-added later
		app.updateJobTableNames(appRow, false, true);
		app.updateUserApp(appRow, name, name, description, instance);
		app.addAppViewTags(appRow);
		app.addAppDashboardTags(appRow);
		app.updateJobTableNames(appRow, true, false);
		writeJSONOutput(response, null, true);
	}

	/**
	 * process the app deletion
	 * @param request
	 * @param response
	 * @throws JSONException
	 * @throws IOException
	 */
	private void processDelete(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		JSONObject result = new JSONObject();
		String dsId = getParameter(request, "ds_id");
		IRow appRow = Query.querySingleRow("xs_app", dsId);
		if (appRow == null) {
			writeJSONUserError(response, MESSAGE_APP_NOT_FOUND);
			return;
		}
		if (!App.canWrite(appRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}
		App app = new App();
		// retrieve the values chosen in the delete app dialog
		boolean deleteViews = getBooleanParameter(request, "delete_app_views");
		boolean deleteDashboards = getBooleanParameter(request, "delete_app_dashboards");
		boolean deleteScheduledJobs = getBooleanParameter(request, "delete_scheduled_jobs");
		boolean deleteTrendJobs = getBooleanParameter(request, "delete_trend_jobs");
		boolean deleteTrendTables = getBooleanParameter(request, "delete_trend_tables");

		if (deleteViews) {
			// delete all the views in the selected app 
			app.deleteAppViews(appRow);
		}
		if (deleteDashboards) {
			// delete all the dashboards in the selected app 
			app.deleteAppDashboards(appRow);
		}
		if (deleteTrendTables) {
			// delete the trend tables of the selected app
			app.deleteAppTrendTables(appRow);
		}
		if (deleteScheduledJobs) {
			// delete the scheduled jobs of the selected app
			app.deleteAppScheduledJobs(appRow);
		}
		if (deleteTrendJobs) {
			//delete all the trend jobs from the selected app
			app.deleteAppTrendJobs(appRow);
		}
		// After deleting the views/dashboards/jobs, we can delete the app
		app.deleteApp(appRow);
		result.put("hasApps", new App().userHasApps());
		writeJSONOutput(response, result, true);
	}

	/**
	 * process export_definition
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws DataServerException
	 * @throws XMLStreamException
	 */
	private void processExportDefinition(HttpServletRequest request, HttpServletResponse response) throws QueryException, IOException, DataServerException, JSONException, XMLStreamException {
		String dsId = getParameter(request, "id");
		IRow appRow = Query.querySingleRow("xs_app", dsId);
		if (appRow == null) {
			errorPage(request, response, MESSAGE_APP_NOT_FOUND);
		} else {
			if (!App.canRead(appRow)) {
				writeJSONUserError(response, "You do not have the necessary role to perform this action");
				return;
			}
			new App().refresh(appRow);
			XMLUtil.writeHttpHeader(response, appRow.getValue("label"));
			XMLStreamWriter writer = XMLUtil.getWriter(response);
			try {
				XMLUtil.writeExportDocumentStart(writer);
				AppExport export = new AppExport(appRow);
				export.export(writer);
				XMLUtil.writeExportDocumentEnd(writer);

			} finally {
				writer.close();
			}
		}
	}

	/**
	 * process share
	 * @param request
	 * @param response
	 * @throws JSONException
	 * @throws IOException
	 */
	private void processShare(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException, DataServerException {
		String dsId = getParameter(request, "ds_id");
		IRow appRow = Query.querySingleRow("xs_app", dsId);
		if (appRow == null) {
			writeJSONUserError(response, MESSAGE_APP_NOT_FOUND);
			return;
		}
		if (!App.canWrite(appRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return;
		}
		new App().shareApp(appRow);
		writeJSONOutput(response, null, true);
	}

	/**
	 * called when the user edits the alias of an app data source
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws JSONException
	 */
	private void processEditDataSource(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
		String dsId = getParameter(request, "ds_id");
		IRow appDataSourceRow = Query.querySingleRow("xs_app_data_source", dsId);
		if (appDataSourceRow == null) {
			writeJSONUserError(response, MESSAGE_APP_DATA_SOURCE_NOT_FOUND);
			return;
		}
		IRow appRow = getAndValidateApp(response, appDataSourceRow.getValue("app"));
		if (appRow == null) {
			return;
		}
		String alias = getParameter(request, PARAMETER_ALIAS);
		if (StringUtil.empty(alias)) {
			writeJSONUserError(response, ERROR_MISSING_ALIAS_PARAMETER);
			return;
		}
		appDataSourceRow.setValue("alias", alias);
		appDataSourceRow.update();
		writeJSONOutput(response, null, true);
	}

	/**
	 * @param appId
	 * @return Row if app found and user can write to it otherwise a JSON user error is written to the caller and we return null
	 */
	private IRow getAndValidateApp(HttpServletResponse response, String appId) throws QueryException, JSONException, IOException, DataServerException {
		IRow appRow = Query.querySingleRow("xs_app", appId);
		if (appRow == null || appRow.getValue("purpose").equals("system")) {
			writeJSONUserError(response, MESSAGE_APP_NOT_FOUND);
			return null;
		}
		if (!App.canWrite(appRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return null;
		}
		return appRow;

	}

	/**
	 * @param viewId
	 * @return if view found and view is yours otherwise a JSON user error is written to the caller and we return null
	 */
	private IRow getAndValidateView(HttpServletResponse response, String viewId) throws QueryException, JSONException, IOException {
		View view = new ViewFactory().getViewById(viewId);
		if (view == null) {
			writeJSONUserError(response, MESSAGE_VIEW_NOT_FOUND);
			return null;
		}
		IRow viewRow = view.getViewRow();
		if (!View.canWrite(viewRow) || !viewRow.getValue("purpose").equals("user_view")) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return null;
		}
		return viewRow;
	}

	/**
	 * @param dashboardId
	 * @return if dashboardRow found and it can be edited by the user
	 */
	private IRow getAndValidateDashboard(HttpServletResponse response, String dashboardId) throws JSONException, IOException, DataServerException {
		IRow row = Query.querySingleRow("as_dashboard", dashboardId);
		if (row == null) {
			writeJSONUserError(response, MESSAGE_DASHBOARD_NOT_FOUND);
			return null;
		}
		if (!Dashboard.canWrite(row) || row.getBooleanValue("published")) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return null;
		}
		return row;
	}

	/**
	 * @param jobId
	 * @return if jobRow is found and it can be edited by the user otherwise a JSON user error is written to the caller and we return null
	 */
	private IRow getAndValidateJob(HttpServletResponse response, String jobId) throws JSONException, IOException, DataServerException {
		IRow jobRow = Query.querySingleRow("ds_job", jobId);
		if (jobRow == null) {
			writeJSONUserError(response, MESSAGE_JOB_NOT_FOUND);
			return null;
		}
		if (!Job.canWrite(jobRow)) {
			writeJSONUserError(response, "You do not have the necessary role to perform this action");
			return null;
		}
		return jobRow;
	}
}
