/*
 * Names the analytical server tables and their columns, plus the allowed values of an app's
 * purpose column. Every table name has the xs_ prefix that XDBInit reports as its prefix. Every
 * link table points back to its app through a column named app. Column constants are grouped under
 * the table named by their prefix.
 */
package xs;

/**
 * 
 * This class contains constants that are static to the code.
 * 
 */
public interface IXSConstants {

	// analytical server - in Data Server instance
	public static final String APP						= "xs_app";
	// intermediate tables (link tables). used to implement 
	// association relationships
	public static final String APP_DATA_SOURCE			= "xs_app_data_source";
	/**
	 * Each link row joins one app to one view or one dashboard through the app column and the view
	 * or dashboard column defined below.
	 */
	public static final String APP_VIEW					= "xs_app_view";
	public static final String APP_DASHBOARD			= "xs_app_dashboard";
	/**
	 * Publishing settings per app; AppExport writes these rows in creation order.
	 */
	public static final String APP_VIEW_PUBLISHING_OPTIONS = "xs_view_publishing_options";
		
	/**
	 * Links apps to ds_job rows; xs_app_xml below links apps to ds_file rows, and AppExport
	 * resolves both kinds of link.
	 */
	public static final String APP_JOB 					= "xs_app_job";
	public static final String APP_XML 					= "xs_app_xml";
	/**
	 * Per-app import problems, described by the APP_IMPORT_ERROR_* columns.
	 */
	public static final String APP_IMPORT_ERROR			= "xs_app_import_error";
	
	/**
	 * Columns of the xs_app table itself.
	 */
	public static final String APP_USER 				= "user";
	public static final String APP_NAME 				= "name";
	public static final String APP_LABEL 				= "label";
	public static final String APP_DESCRIPTION			= "description";
	public static final String APP_PURPOSE				= "purpose";
	public static final String APP_INSTANCE				= "instance";
	public static final String APP_READ_ROLES			= "read_roles";
	public static final String APP_WRITE_ROLES			= "write_roles";
	// app expiration
	public static final String APP_EXPIRATION			= "expiration";
 
	// purpose values
	public static final String APP_PURPOSE_SYSTEM		= "system";
	public static final String APP_PURPOSE_USER			= "user";
	public static final String APP_PURPOSE_EVALUATION	= "evaluation";
	public static final String APP_PURPOSE_LICENSED		= "licensed";	

	// link data sources with apps
	public static final String APP_DATA_SOURCE_APP		= "app";
	/**
	 * A reference column: AppExport reads data_source.name through it and sorts on that name.
	 */
	public static final String APP_DATA_SOURCE_DATA_SOURCE = "data_source";
	public static final String APP_DATA_SOURCE_ALIAS	= "alias";
	// link views with apps
	public static final String APP_VIEW_APP				= "app";
	public static final String APP_VIEW_VIEW			= "view";
	/**
	 * Several constants share the value app; each names the app column of a different link table.
	 */
	public static final String APP_DASHBOARD_APP		= "app";
	public static final String APP_DASHBOARD_DASHBOARD	= "dashboard";
	
	public static final String APP_VIEW_PUBLISHING_OPTIONS_APP				= "app";
	/**
	 * A publishing options row refers to its view or dashboard through two separate columns.
	 */
	public static final String APP_VIEW_PUBLISHING_OPTIONS_VIEW				= "view";
	public static final String APP_VIEW_PUBLISHING_OPTIONS_DASHBOARD		= "dashboard";
	public static final String APP_VIEW_PUBLISHING_OPTIONS_NAME				= "name";
	public static final String APP_VIEW_PUBLISHING_OPTIONS_LABEL			= "label";
	public static final String APP_VIEW_PUBLISHING_OPTIONS_SUBTITLE			= "subtitle";
	public static final String APP_VIEW_PUBLISHING_OPTIONS_PUBLISH_FRESHNESS	= "publish_freshness";
	public static final String APP_VIEW_PUBLISHING_OPTIONS_PUBLISH_REQUIRES_LOGIN = "publish_requires_login";
	public static final String APP_VIEW_PUBLISHING_OPTIONS_OVERWRITE		= "overwrite";
	public static final String APP_VIEW_PUBLISHING_OPTIONS_HIDE_TITLE			= "hide_title";
	public static final String APP_VIEW_PUBLISHING_OPTIONS_REPUBLISH_FROZEN_VIEWS	= "republish_frozen_views";
	public static final String APP_VIEW_PUBLISHING_OPTIONS_ROTATE_TABS		= "rotate_tabs";
	public static final String APP_VIEW_PUBLISHING_OPTIONS_REFRESH			= "refresh";

	public static final String APP_JOB_APP = "app";
	/**
	 * Holds the linked ds_job id, which AppExport loads with Query.querySingleRow.
	 */
	public static final String APP_JOB_JOB	= "job";

	public static final String APP_XML_APP = "app";
	/**
	 * Holds the linked ds_file id, loaded the same way.
	 */
	public static final String APP_XML_FILE	= "file";
	
	/**
	 * An import error row records where a problem was found (view and input view labels, data
	 * source, table, field and field type) along with an error type.
	 */
	public static final String APP_IMPORT_ERROR_APP						= "app";
	public static final String APP_IMPORT_ERROR_VIEW_LABEL				= "view_label";
	public static final String APP_IMPORT_ERROR_INPUT_VIEW_LABEL		= "input_view_label";
	public static final String APP_IMPORT_ERROR_TYPE					= "type";
	public static final String APP_IMPORT_ERROR_DATA_SOURCE_NAME		= "data_source_name";
	public static final String APP_IMPORT_ERROR_TABLE_NAME				= "table_name";
	public static final String APP_IMPORT_ERROR_FIELD_NAME				= "field_name";
	public static final String APP_IMPORT_ERROR_FIELD_TYPE				= "field_type";
}
