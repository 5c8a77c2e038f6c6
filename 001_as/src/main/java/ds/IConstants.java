/*
 * Holds the shared names and values of the ds package. These are the ds_-prefixed names of system
 * tables, the column names inside each table, the allowed values of choice-like columns, and the
 * tokens used for aggregates, date grouping, binning, request parameters, session keys, roles and
 * HTTP status codes. Each initializer is either a literal or a concatenation of other constants,
 * so the values are fixed at compile time and there is no runtime state or call order to respect.
 * Code reads them either by qualified name, such as IConstants.TABLE, or by implementing the
 * interface and using the bare name.
 */
package ds;

/**
 * Every field here is implicitly public, static and final, and each is a compile-time constant, so
 * Java copies the value into each class that references it; after changing a value, every class
 * that uses it must be recompiled or it keeps the old string.
 */
public interface IConstants {  
	/**
	 * DS_PREFIX is concatenated into the table names, the system field names and DEMO_DATA_SOURCE,
	 * so TABLE becomes "ds_table" and DEMO_DATA_SOURCE "ds_demo"; GUEST ("ds_guest") and the token
	 * inside DS_DATA_SOURCE_URL are plain literals, so a change here does not reach them.
	 */
	public static final String DS_PREFIX = "ds_";
	public static final String AS_PREFIX = "as_";
	public static final String RS_PREFIX = "rs_";
	public static final String XS_PREFIX = "xs_";
	public static final String TS_PREFIX = "ts_";
	public static final String DEMO_PREFIX = "demo_";

	// Tables
	public static final String TABLE = DS_PREFIX + "table";
	/**
	 * Names of the system tables, each DS_PREFIX plus a word; for example USER is "ds_user" and
	 * FILE_BLOCK is "ds_file_block".
	 */
	public static final String FIELD = DS_PREFIX + "field";
	public static final String CHOICE = DS_PREFIX + "choice";
	public static final String DATA_SOURCE = DS_PREFIX + "data_source";
	/**
	 * TENANT has the same value, "ds_tenant", as the system field DS_TENANT further down, so a
	 * string comparison cannot tell the table name from the column name.
	 */
	public static final String TENANT = DS_PREFIX + "tenant";
	public static final String TENANT_ATTRIBUTE = DS_PREFIX + "tenant_attribute";
	public static final String PREFERENCE = DS_PREFIX + "preference";
	public static final String USER = DS_PREFIX + "user";
	public static final String USER_ATTRIBUTE = DS_PREFIX + "user_attribute";
	public static final String SECURITY_TOKEN = DS_PREFIX + "security_token";
	public static final String USER_HAS_ROLE = DS_PREFIX + "user_has_role";
	public static final String ROLE_HAS_ROLE = DS_PREFIX + "role_has_role";
	public static final String GROUP = DS_PREFIX + "group"; 
	public static final String GROUP_HAS_ROLE = DS_PREFIX + "group_has_role";
	public static final String GROUP_MEMBER = DS_PREFIX + "group_member";
	public static final String USER_EXTERNAL_AUTH = DS_PREFIX + "user_external_auth";
	public static final String FILE = DS_PREFIX + "file";
	public static final String FILE_BLOCK = DS_PREFIX + "file_block";
	public static final String VERSION = DS_PREFIX + "version";
	public static final String EVENT_LOG = DS_PREFIX + "event_log";
	
	public static final String SYSTEM_EVENT = DS_PREFIX + "system_event";
	public static final String PROCESSED_SYSTEM_EVENT = DS_PREFIX + "processed_system_event";
	public static final String JOB = DS_PREFIX + "job";
	public static final String TASK_STATUS = DS_PREFIX + "task_status";
	public static final String USER_SECURITY_QUESTION = DS_PREFIX + "user_security_question";
	public static final String SECURITY_QUESTION = DS_PREFIX + "security_question";
	
	public static final String EMAIL_QUEUE = DS_PREFIX + "email_queue";
	public static final String EMAIL_QUEUE_ATTACHMENT = DS_PREFIX + "email_queue_attachment";
	public static final String EMAIL_LOG = DS_PREFIX + "email_log";
	public static final String SERVER_INFO = DS_PREFIX + "server_info";
	public static final String QUERY_TIME = DS_PREFIX + "query_time";
	public static final String COUNTER = DS_PREFIX + "counter";
	public static final String SCHEDULE = DS_PREFIX + "schedule";
	public static final String IP_HISTORY = DS_PREFIX + "ip_history";
	public static final String NOTICE_EMAIL = DS_PREFIX + "notice_email";
	
	public static final String COMPANY_SEPARATION = DS_PREFIX + "company_separation";
	public static final String DATA_SOURCE_SSO = DS_PREFIX + "data_source_sso";	
	
	// Field Types
	public static final String TYPE_VARCHAR = "varchar";
	/**
	 * Field type tokens are unprefixed lowercase words; TYPE_BINARY is the one whose value,
	 * "varbinary", differs from its constant's name, so code that compares types must use the
	 * value rather than the word "binary".
	 */
	public static final String TYPE_INT = "int";
	public static final String TYPE_DATETIME = "datetime";
	public static final String TYPE_DECIMAL = "decimal";
	public static final String TYPE_REFERENCE = "reference";
	public static final String TYPE_CHOICE = "choice";
	public static final String TYPE_BINARY = "varbinary";
	public static final String TYPE_DURATION = "duration";
	public static final String TYPE_AUTOMATIC = "automatic";
	public static final String TYPE_BOOLEAN = "boolean";

	// Data Lengths
	public static final int REFERENCE_SIZE = 32;
	/**
	 * REFERENCE_SIZE is 32, while CHOICE_SIZE and ACTOR_USER_SIZE are both 256.
	 */
	public static final int CHOICE_SIZE = 256;
	public static final int ACTOR_USER_SIZE = 256;
	
	// System Fields
	public static final String DS_ID = DS_PREFIX + "id";
	public static final String DS_ID_LABEL = "Id";
	/**
	 * System field names carry DS_PREFIX ("ds_created", "ds_updated_by"), while the per-table
	 * column constants further down are bare words such as "name", so the two sets do not share a
	 * value; each system name is paired with the display label that follows it.
	 */
	public static final String DS_CREATED = DS_PREFIX + "created";
	public static final String DS_CREATED_LABEL = "Created";
	public static final String DS_UPDATED = DS_PREFIX + "updated";
	public static final String DS_UPDATED_LABEL = "Updated";
	public static final String DS_CREATED_BY = DS_PREFIX + "created_by";
	public static final String DS_CREATED_BY_LABEL = "Created By";
	public static final String DS_UPDATED_BY = DS_PREFIX + "updated_by";
	public static final String DS_UPDATED_BY_LABEL = "Updated By"; 
	public static final String DS_TENANT = DS_PREFIX + "tenant";
	public static final String DS_TENANT_LABEL = "Tenant"; 
	
	// Data Source Fields
	public static final String DATA_SOURCE_NAME = "name";
	/**
	 * Column names of the data source table; these values repeat across tables, for example
	 * DATA_SOURCE_LABEL, TABLE_LABEL, FIELD_LABEL and FILE_LABEL are all "label", so a column
	 * constant is only distinct within its own table.
	 */
	public static final String DATA_SOURCE_LABEL = "label";
	public static final String DATA_SOURCE_DESCRIPTION = "description";
	public static final String DATA_SOURCE_TYPE = "type";
	public static final String DATA_SOURCE_DRIVER = "driver";
	public static final String DATA_SOURCE_URL = "url";
	public static final String DATA_SOURCE_USER = "user";
	public static final String DATA_SOURCE_PASSWORD = "password";
	public static final String DATA_SOURCE_INITIALIZATION_VECTOR = "initialization_vector";
	public static final String DATA_SOURCE_CATALOG = "catalog";
	public static final String DATA_SOURCE_MAX_ACTIVE = "max_active";
	public static final String DATA_SOURCE_RDBMS = "rdbms";
	public static final String DATA_SOURCE_EXPLORE = "explore";
	public static final String DATA_SOURCE_AGENT = "agent";
	public static final String DATA_SOURCE_KEY = "key";
	public static final String DATA_SOURCE_CREATE_DEMO_VIEWS = "create_demo_views";
	public static final String DATA_SOURCE_AUTH = "auth";
	public static final String DATA_SOURCE_IMPERSONATE = "impersonate";
	public static final String DATA_SOURCE_CHECK_TABLE_ACCESS_ON_QUERY = "check_table_access_on_query";
	public static final String DATA_SOURCE_READ_ROLES = "read_roles";
	public static final String DATA_SOURCE_REDIRECT_URL = "redirect_url";
	public static final String DATA_SOURCE_AUTH_PAGE = "auth_page";
	public static final String DATA_SOURCE_COMPANY_FIELD = "company_field";
	public static final String DATA_SOURCE_BIND_DATETIME_AS_TIMESTAMP = "bind_datetime_as_timestamp";
	public static final String DATA_SOURCE_TIME_ZONE = "time_zone";
	
    // Data Source RDBMS Subtypes
	public static final String DATA_SOURCE_RDBMS_MYSQL = "mysql";
	/**
	 * RDBMS subtype tokens are exact lowercase strings, and DATA_SOURCE_RDBMS_SERVICENOW has the
	 * same value, "servicenow", as DATA_SOURCE_TYPE_SERVICENOW, one being an RDBMS value and the
	 * other a data source type.
	 */
	public static final String DATA_SOURCE_RDBMS_ORACLE = "oracle";
	public static final String DATA_SOURCE_RDBMS_MSACCESS = "msaccess";
	public static final String DATA_SOURCE_RDBMS_MSSQL = "mssql";
	public static final String DATA_SOURCE_RDBMS_POSTGRESQL = "postgresql";
	public static final String DATA_SOURCE_RDBMS_DB2 = "db2";
	public static final String DATA_SOURCE_RDBMS_SERVICENOW = "servicenow";
	public static final String DATA_SOURCE_RDBMS_CIRRO = "cirro";
	public static final String DATA_SOURCE_RDBMS_DATA_DIRECT_CLOUD = "data_direct_cloud";
	public static final String DATA_SOURCE_RDBMS_SQLITE = "sqlite";
	public static final String DATA_SOURCE_RDBMS_INFORMIX = "informix";
	
	public static final String DATA_SOURCE_RDBMS_CDATA_PREFIX = "cdata_"; // Subtypes are determined by a prefix
	/**
	 * This value starts with DATA_SOURCE_RDBMS_CDATA_PREFIX, so a prefix test on "cdata_" matches
	 * it; the subtype-specific part is what remains after the six-character prefix.
	 */
	public static final String DATA_SOURCE_RDBMS_CDATA_SUGARCRM = "cdata_sugarcrm";
	
	// Table Fields
	public static final String TABLE_NAME = "name";
	public static final String TABLE_LABEL = "label";
	public static final String TABLE_DATA_SOURCE = "data_source";
	public static final String TABLE_DESCRIPTION = "description";
	public static final String TABLE_READ_ROLES = "read_roles";
	public static final String TABLE_WRITE_ROLES = "write_roles";
	public static final String TABLE_DATA_LENGTH = "data_length";
	public static final String TABLE_STUB = "stub";
	public static final String TABLE_ABSOLUTE_BASE = "absolute_base";
	public static final String TABLE_OWNER = "owner";
	
	// Field Fields
	public static final String FIELD_TABLE = "table";
	/**
	 * Several column values here and in other tables, such as "order", "table", "default", "user"
	 * and "group", are also SQL reserved words, so if they are written into SQL text they need the
	 * dialect's identifier quoting.
	 */
	public static final String FIELD_ORDER = "order";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_SIZE = "size";
	public static final String FIELD_SCALE = "scale";
	public static final String FIELD_TARGET = "target";
	public static final String FIELD_TARGET_FIELD = "target_field";
	public static final String FIELD_LABEL = "label";
	public static final String FIELD_DEFAULT = "default";
	public static final String FIELD_USE_AS_LABEL = "use_as_label";
	public static final String FIELD_IS_PRIMARY_KEY = "is_primary_key";
	public static final String FIELD_HAS_UNIQUE_KEY = "has_unique_key";
	public static final String FIELD_HAS_KEY = "has_key";
	public static final String FIELD_DRILL_DOWN = "drill_down";
	public static final String FIELD_DRILL_UP = "drill_up";
	public static final String FIELD_HIERARCHY = "hierarchy";
	public static final String FIELD_CHOICE_SORT_BY = "choice_sort_by";
	public static final String FIELD_EXPRESSION = "expression";
	
	// Choice Fields
	public static final String CHOICE_FIELD = "field";
	public static final String CHOICE_NAME = "name";
	public static final String CHOICE_LABEL = "label";
	public static final String CHOICE_ORDER = "order";
	
	// Preference Fields
	public static final String PREFERENCE_USER = "user";
	public static final String PREFERENCE_OBJECT_ID = "object_id";
	public static final String PREFERENCE_OBJECT_TABLE = "object_table";
	public static final String PREFERENCE_NAME = "name";
	public static final String PREFERENCE_VALUE = "value";
	
	// User Fields
	public static final String USER_ACTIVE = "active";
	/**
	 * USER_USER_ID ("user_id") is a column of the user table, separate from its ds_id;
	 * USER_EXTERNAL_AUTH_USER_ID has the same value but belongs to the external auth table.
	 */
	public static final String USER_USER_ID = "user_id";
	public static final String USER_FIRST_NAME = "first_name";
	public static final String USER_LAST_NAME = "last_name";
	public static final String USER_PASSWORD = "password";
	public static final String USER_SALT = "salt";
	public static final String USER_SERVICE = "service";
	public static final String USER_SERVICE_PASSWORD = "service_password";
	public static final String USER_EMAIL = "email";
	public static final String USER_STATUS = "status";
	public static final String USER_LAST_LOGIN = "last_login";
	public static final String USER_LIMITED = "limited";
	public static final String USER_REACTIVATED = "reactivated";
	public static final String USER_SMS_EMAIL = "sms_email";
	public static final String USER_LOCKED = "locked";	
	
	// User Attribute Fields
	public static final String USER_ATTRIBUTE_USER = "user";
	public static final String USER_ATTRIBUTE_NAME = "name";
	public static final String USER_ATTRIBUTE_VALUE = "value";
		
	// Tenant Attribute Fields
	public static final String TENANT_ATTRIBUTE_NAME = "name";
	public static final String TENANT_ATTRIBUTE_VALUE = "value";
	
	// User Status Values
	public static final String USER_STATUS_ACTIVE = "active";
	/**
	 * User status values are phrases with spaces ("no subscription", "awaiting activation"), so
	 * comparisons must match the exact spacing and case.
	 */
	public static final String USER_STATUS_NO_SUBSCRIPTION = "no subscription";
	public static final String USER_STATUS_AWAITING_ACTIVATION = "awaiting activation";
	public static final String USER_STATUS_EXPIRED = "expired";
	
	// Security Token Fields
	public static final String SECURITY_TOKEN_USER = "user";
	public static final String SECURITY_TOKEN_TOKEN = "token";
	public static final String SECURITY_TOKEN_USED = "used";
	
	// Tenant Fields
	public static final String TENANT_NAME = "name";
	public static final String TENANT_LATEST_SUBSCRIPTION = "latest_subscription";
		
	// User Has Role Fields
	public static final String USER_HAS_ROLE_USER = "user";
	public static final String USER_HAS_ROLE_ROLE = "role";
	
	// Role Has Role Fields
	public static final String ROLE_HAS_ROLE_PARENT_ROLE = "parent_role";
	/**
	 * The two columns of the role-to-role link table, one naming the parent role and one the
	 * child.
	 */
	public static final String ROLE_HAS_ROLE_CHILD_ROLE = "child_role";
		
	// Group Fields
	public static final String GROUP_NAME = "name";
	public static final String GROUP_DESCRIPTION = "description";
	
	// Group Has Role
	public static final String GROUP_HAS_ROLE_GROUP = "group";
	public static final String GROUP_HAS_ROLE_ROLE = "role";
	
	// Group Member
	public static final String GROUP_MEMBER_GROUP = "group";
	public static final String GROUP_MEMBER_USER = "user";
	
	// User External Auth
	public static final String USER_EXTERNAL_AUTH_USER = "user";
	public static final String USER_EXTERNAL_AUTH_TYPE = "type";
	public static final String USER_EXTERNAL_AUTH_USER_ID = "user_id";
	
	// User External Auth Type
	public static final String USER_EXTERNAL_AUTH_TYPE_GOOGLE = "google";
		
	// File Fields
	public static final String FILE_NAME = "name";
	public static final String FILE_LABEL = "label";
	public static final String FILE_DATA_LENGTH = "data_length";
	public static final String FILE_TYPE = "type";
	
	// File Data Types
	public static final String FILE_TYPE_DATA = "data";
	public static final String FILE_TYPE_IMAGE = "image";
	public static final String FILE_TYPE_XML = "xml";
	public static final String FILE_TYPE_EMAIL_ATTACHMENT = "email_attachment";
	public static final String FILE_TYPE_ATTACHMENT = "attachment";
	public static final String FILE_TYPE_GEO_JSON = "GeoJSON";
	
	// File Block
	public static final String FILE_BLOCK_FILE = "file";
	public static final String FILE_BLOCK_ORDER = "order";
	public static final String FILE_BLOCK_DATA = "data";
	/**
	 * BLOCK_SIZE is 32768 bytes (2^15). If a file's data is divided into blocks of this size, a
	 * 100,000-byte file takes four blocks: three full ones of 32768 bytes and a last one of 1,696
	 * bytes.
	 */
	public static final int BLOCK_SIZE = 32768;
	
	// Version
	public static final String VERSION_BUILD = "build";
	public static final String VERSION_DATABASE_BUILD = "database_build";
		
	// Event Log
	public static final String EVENT_LOG_USER = "user";
	public static final String EVENT_LOG_ACTION = "action";
	public static final String EVENT_LOG_PARAMETER_1 = "parameter_1";
	public static final String EVENT_LOG_PARAMETER_2 = "parameter_2";
	public static final String EVENT_LOG_PARAMETER_3 = "parameter_3";
	
	// System Event Fields
	public static final String SYSTEM_EVENT_USER = "user";
	public static final String SYSTEM_EVENT_TYPE = "type";
	public static final String SYSTEM_EVENT_PARAMETERS = "parameters";
	public static final String SYSTEM_EVENT_STATUS = "status";
	public static final String SYSTEM_EVENT_ERROR = "error";
	/**
	 * SYSTEM_EVENT_ERROR is a column name and SYSTEM_EVENT_STATUS_ERROR a status value, yet both
	 * are "error", the same as ERROR, EMAIL_QUEUE_STATUS_ERROR and NOTICE_EMAIL_STATUS_ERROR;
	 * "pending" is likewise shared by the event, email queue and notice email statuses.
	 */
	public static final String SYSTEM_EVENT_STATUS_PENDING = "pending";
	public static final String SYSTEM_EVENT_STATUS_ERROR = "error";
	
	// Processed System Event
	public static final String PROCESSED_SYSTEM_EVENT_USER = "user";
	public static final String PROCESSED_SYSTEM_EVENT_TYPE = "type";
	public static final String PROCESSED_SYSTEM_EVENT_PARAMETERS = "parameters";
	
	// Job Fields
	public static final String JOB_USER = "user";
	public static final String JOB_EVENT_TYPE = "event_type";
	public static final String JOB_SCHEDULE = "schedule";
	public static final String JOB_TASK = "task";
	public static final String JOB_PARAMETERS = "parameters";
	public static final String JOB_LAST_EXECUTION = "last_execution";
	public static final String JOB_ERROR = "error";
	public static final String JOB_NEXT_EXECUTION = "next_execution";
	/**
	 * JOB_ERROR holds the error text and JOB_ERROR_COUNT a count; the values allowed for JOB_STATE
	 * are JOB_STATE_ACTIVE and JOB_STATE_SUSPENDED further down.
	 */
	public static final String JOB_ERROR_COUNT = "error_count";
	public static final String JOB_STATE = "state";
	
	// Task Status Fields
	public static final String TASK_STATUS_TASK = "task";
	public static final String TASK_STATUS_ITEM = "item";
	public static final String TASK_STATUS_VALUE = "value";
	
	// Security Question Fields
	public static final String SECURITY_QUESTION_LANGUAGE = "language";
	public static final String SECURITY_QUESTION_QUESTION = "question";
	
	// User Security Question Fields
	public static final String USER_SECURITY_QUESTION_USER = "user";
	public static final String USER_SECURITY_QUESTION_QUESTION = "question";
	public static final String USER_SECURITY_QUESTION_ANSWER = "answer";
	public static final String USER_SECURITY_QUESTION_SALT = "salt";
	
	// Email Queue Fields
	public static final String EMAIL_QUEUE_SENDER = "sender";
	public static final String EMAIL_QUEUE_USER = "user";
	public static final String EMAIL_QUEUE_TO = "to";
	public static final String EMAIL_QUEUE_CC = "cc";
	public static final String EMAIL_QUEUE_BCC = "bcc";
	public static final String EMAIL_QUEUE_REPLY_TO = "reply_to";
	public static final String EMAIL_QUEUE_SUBJECT = "subject";
	public static final String EMAIL_QUEUE_CONTENT = "content";
	public static final String EMAIL_QUEUE_STATUS = "status";
	public static final String EMAIL_QUEUE_ERROR = "error";
	
	// Email Queue Attachment Fields
	public static final String EMAIL_QUEUE_ATTACHMENT_EMAIL = "email";
	public static final String EMAIL_QUEUE_ATTACHMENT_FILE = "file";
	public static final String EMAIL_QUEUE_ATTACHMENT_ORDER = "order";
	public static final String EMAIL_QUEUE_ATTACHMENT_MIME_TYPE = "mime_type";
	
	// Email Queue Status
	public static final String EMAIL_QUEUE_STATUS_PENDING = "pending";
	public static final String EMAIL_QUEUE_STATUS_ERROR = "error";
	
	// Email Queue Sender
	public static final String EMAIL_QUEUE_SENDER_SERVICE = "service";
	public static final String EMAIL_QUEUE_SENDER_SALES = "sales";
	
	// Email Log Fields
	public static final String EMAIL_LOG_USER = "user";
	public static final String EMAIL_LOG_TO = "to";
	public static final String EMAIL_LOG_CC = "cc";
	public static final String EMAIL_LOG_BCC = "bcc";
	public static final String EMAIL_LOG_REPLY_TO = "reply_to";
	public static final String EMAIL_LOG_SUBJECT = "subject";
	public static final String EMAIL_LOG_CONTENT = "content";
	
	// Server Info Fields
	public static final String SERVER_INFO_SERVER_ID = "server_id";
	
	// Query Time Fields
	public static final String QUERY_TIME_USER = "user";
	public static final String QUERY_TIME_DATA_SOURCE = "data_source";
	public static final String QUERY_TIME_SQL = "sql";
	public static final String QUERY_TIME_ELAPSED = "elapsed";
	public static final String QUERY_TIME_BIND_VARIABLES = "bind_variables";
	public static final String QUERY_TIME_OBJECT_TABLE = "object_table";
	public static final String QUERY_TIME_OBJECT_ID = "object_id";
	public static final String QUERY_TIME_OBJECT_NAME = "object_name";
	
	// Counter Fields
	public static final String COUNTER_OBJECT_ID = "object_id";
	public static final String COUNTER_OBJECT_TABLE = "object_table";
	public static final String COUNTER_PERIOD_START = "period_start";
	public static final String COUNTER_PERIOD_END = "period_end";
	public static final String COUNTER_NAME = "name";
	public static final String COUNTER_VALUE = "value";
	
	// Counter Names
	public static final String COUNTER_NAME_QUERY = "query";
	public static final String COUNTER_NAME_CONNECT_TIMEOUT = "connect timeout";
	public static final String COUNTER_NAME_CONNECT_WAIT = "connect wait";
	
	// Schedule Fields
	public static final String SCHEDULE_NAME = "name";
	/**
	 * Schedule columns; REPEAT takes a SCHEDULE_REPEAT_ value, MONTHLY_BY takes a
	 * SCHEDULE_MONTHLY_BY_ value, and the time of day is split into three separate columns for
	 * hours, minutes and seconds.
	 */
	public static final String SCHEDULE_REPEAT = "repeat";
	public static final String SCHEDULE_EVERY = "every";
	public static final String SCHEDULE_WEEKLY_DAYS = "weekly_days";
	public static final String SCHEDULE_MONTHLY_BY = "monthly_by";
	public static final String SCHEDULE_MONTHLY_DAY = "monthly_day";
	public static final String SCHEDULE_MONTHLY_WEEKDAY_ORDINAL = "monthly_weekday_ordinal";
	public static final String SCHEDULE_MONTHLY_WEEKDAY_DAY = "monthly_weekday_day";
	public static final String SCHEDULE_TIME_HOURS = "time_hours";
	public static final String SCHEDULE_TIME_MINUTES = "time_minutes";
	public static final String SCHEDULE_TIME_SECONDS = "time_seconds";
	public static final String SCHEDULE_END_REPEAT = "end_repeat";
	public static final String SCHEDULE_TIME_ZONE = "time_zone";
	
	// Schedule Repeat
	public static final String SCHEDULE_REPEAT_DAILY = "daily";
	/**
	 * The three repeat values are lowercase words; a value outside these three matches none of
	 * them.
	 */
	public static final String SCHEDULE_REPEAT_WEEKLY = "weekly";
	public static final String SCHEDULE_REPEAT_MONTHLY = "monthly";
	
	// Schedule Monthly By
	public static final String SCHEDULE_MONTHLY_BY_WEEKDAY = "weekday";
	/**
	 * The two monthly_by values, "weekday" and "day", choose between the weekday columns (ordinal
	 * and day) and the monthly_day column, going by the column names above.
	 */
	public static final String SCHEDULE_MONTHLY_BY_DAY = "day";
	
	// IP History Fields
	public static final String IP_HISTORY_USER = "user";
	public static final String IP_HISTORY_IP_ADDRESS = "ip_address";
	
	// Notice Email Fields
	public static final String NOTICE_EMAIL_DATE = "date";
	public static final String NOTICE_EMAIL_FILE = "file";
	public static final String NOTICE_EMAIL_SUBJECT = "subject";
	public static final String NOTICE_EMAIL_STATUS = "status";
	public static final String NOTICE_EMAIL_LIST = "list";	
	public static final String NOTICE_EMAIL_STATUS_PENDING = "pending";
	public static final String NOTICE_EMAIL_STATUS_PROCESSED = "processed";
	public static final String NOTICE_EMAIL_STATUS_ERROR = "error";
	public static final String NOTICE_EMAIL_LIST_ADMINS = "admins";
	
	// Company Separation Fields
	public static final String COMPANY_SEPARATION_COMPANY_TABLE = "company_table";
	public static final String COMPANY_SEPARATION_COMPANY_FIELD = "company_field";
	public static final String COMPANY_SEPARATION_DISPLAY_FIELD = "display_field";
	public static final String COMPANY_SEPARATION_VIEW_SEPARATION = "view_separation";
	
	// Data Source SSO Fields
	public static final String DATA_SOURCE_SSO_DATA_SOURCE = "data_source";
	public static final String DATA_SOURCE_SSO_AUTHORIZATION_URI = "authorization_uri";
	public static final String DATA_SOURCE_SSO_VALIDATE_TOKEN_URI = "validate_token_uri";
	public static final String DATA_SOURCE_SSO_PROTOCOL = "protocol";
	public static final String DATA_SOURCE_SSO_CLIENT_PASSWORD = "client_password";
	public static final String DATA_SOURCE_SSO_INITIALIZATION_VECTOR = "initialization_vector";
	
	// Data Source SSO Protocol
	public static final String DATA_SOURCE_SSO_PROTOCOL_EA_JSON = "ea_json";
	
	// XML Tags
	public static final String TABLE_TAG = "table";
	public static final String FIELD_TAG = "field";
	public static final String CHOICE_TAG = "choice";
	public static final String CONDITION_TAG = "condition";
	public static final String CONDITION_VALUE_TAG = "condition_value";
	public static final String DATA_TAG = "data";
	public static final String DATA_SOURCE_TAG = "data_source";
	
	// Aggregates
	public static final String AGGREGATE_SUM = "sum";
	/**
	 * Aggregate tokens are readable phrases with spaces and a hyphen, for example "count non-empty
	 * values", so a lookup must use the exact string; three of them, "min", "max" and "sum", are
	 * single words.
	 */
	public static final String AGGREGATE_COUNT_NON_EMPTY = "count non-empty values";
	public static final String AGGREGATE_COUNT_DISTINCT = "count distinct values";
	public static final String AGGREGATE_COUNT_ROWS = "count rows";
	public static final String AGGREGATE_AVERAGE = "average";
	public static final String AGGREGATE_MIN = "min";
	public static final String AGGREGATE_MAX = "max";
	public static final String AGGREGATE_MIN_DATETIME = "min datetime";
	public static final String AGGREGATE_MAX_DATETIME = "max datetime";
	public static final String AGGREGATE_AVERAGE_AGE = "average age";
	public static final String AGGREGATE_MIN_AGE = "min age";
	public static final String AGGREGATE_MAX_AGE = "max age";
	public static final String AGGREGATE_SUM_OF_AGE = "sum of age";
	public static final String AGGREGATE_MEDIAN = "median";
	public static final String AGGREGATE_PERCENTILE = "percentile";
		
	// Data Source Types
	public static final String DATA_SOURCE_TYPE_JDBC = "jdbc";
	public static final String DATA_SOURCE_TYPE_PHP = "php";
	public static final String DATA_SOURCE_TYPE_SERVICENOW = "servicenow";
	public static final String DATA_SOURCE_TYPE_GOOGLE_CLOUD_SQL = "google_cloud_sql";
	/**
	 * DATA_SOURCE_TYPE_VIEW has the same value, "view", as TABLE_LIST_TYPE_VIEW further down.
	 */
	public static final String DATA_SOURCE_TYPE_VIEW = "view";
	
	// Job State
	public static final String JOB_STATE_ACTIVE = "active";
	public static final String JOB_STATE_SUSPENDED = "suspended";
	
	// Table List Fields
	public static final String TABLE_LIST = "table_list";
	public static final String TABLE_LIST_NAME = "name";
	public static final String TABLE_LIST_TYPE = "type";
	public static final String TABLE_LIST_LABEL = "label";
	public static final String TABLE_LIST_ABSOLUTE_BASE = "absolute_base";
	
	// Table List Types
	public static final String TABLE_LIST_TYPE_VIEW = "view";
	public static final String TABLE_LIST_TYPE_TABLE = "table";
	
	// Foreign Key List Fields
	public static final String FK_LIST = "fk_list";
	/**
	 * Columns of the foreign key list, where each row links one referencing column (fk_table,
	 * fk_column) to one referenced column (ref_table, ref_column) under a key name.
	 */
	public static final String FK_LIST_FK_TABLE = "fk_table";
	public static final String FK_LIST_FK_COLUMN = "fk_column";
	public static final String FK_LIST_REF_TABLE = "ref_table";
	public static final String FK_LIST_REF_COLUMN = "ref_column";
	public static final String FK_LIST_NAME = "name";
	public static final String FK_LIST_POSITION = "position"; // position of column in foreign key
	
	// Datetime Constants
	public static final String WEEKDAY_SUNDAY = "sunday";
	public static final String WEEKDAY_MONDAY = "monday";
	public static final String WEEKDAY_TUESDAY = "tuesday";
	public static final String WEEKDAY_WEDNESDAY = "wednesday";
	public static final String WEEKDAY_THURSDAY = "thursday";
	public static final String WEEKDAY_FRIDAY = "friday";
	public static final String WEEKDAY_SATURDAY = "saturday";
	
	/**
	 * Ordinal words kept as lowercase strings; LAST is "last", not "fifth", so a month's final
	 * matching weekday is named by a word rather than a number.
	 */
	public static final String FIRST = "first";
	public static final String SECOND = "second";
	public static final String THIRD = "third";
	public static final String FOURTH = "fourth";
	public static final String LAST = "last";
	
	/**
	 * NO_LIMIT is negative, so it cannot equal a real row count of zero or more; a limit check has
	 * to test for this value before comparing counts against it.
	 */
	public static final int NO_LIMIT = -1;
	
	public static final String INTERVAL_FUNCTION = "interval_function";
	/**
	 * Date grouping tokens; INTERVAL_FUNCTION is the key name, while the others are the values
	 * that name a calendar part, with week of year split by whether weeks start on Sunday or on
	 * Monday.
	 */
	public static final String INTERVAL_YEAR = "year";
	public static final String INTERVAL_QUARTER = "quarter";
	public static final String INTERVAL_MONTH = "month";
	public static final String INTERVAL_DAY_OF_MONTH = "day_of_month";
	public static final String INTERVAL_DAY_OF_WEEK = "day_of_week";
	public static final String INTERVAL_WEEK_OF_YEAR_SUNDAY = "week_of_year_sunday";
	public static final String INTERVAL_WEEK_OF_YEAR_MONDAY = "week_of_year_monday";
	public static final String INTERVAL_HOUR_OF_DAY = "hour_of_day";
	
	public static final String TOP_OF_PREFIX = "top_of_"; // used to identify start of range in a leaf
	/**
	 * Each TOP_OF_ value is the prefix plus a period word, so TOP_OF_YEAR is "top_of_year" and
	 * TOP_OF_QUARTER_HOUR is "top_of_quarter_hour", and a startsWith test on TOP_OF_PREFIX matches
	 * all nine.
	 */
	public static final String TOP_OF_YEAR = TOP_OF_PREFIX + "year";
	public static final String TOP_OF_QUARTER = TOP_OF_PREFIX + "quarter";
	public static final String TOP_OF_MONTH = TOP_OF_PREFIX + "month";
	public static final String TOP_OF_WEEK_SUNDAY = TOP_OF_PREFIX + "week_sunday";
	public static final String TOP_OF_WEEK_MONDAY = TOP_OF_PREFIX + "week_monday";
	public static final String TOP_OF_WEEK_SATURDAY = TOP_OF_PREFIX + "week_saturday";
	public static final String TOP_OF_DAY = TOP_OF_PREFIX + "day";
	public static final String TOP_OF_HOUR = TOP_OF_PREFIX + "hour";
	public static final String TOP_OF_QUARTER_HOUR = TOP_OF_PREFIX + "quarter_hour";
	
	public static final String NO_GROUPING = "no_grouping"; // used to identify an aggregate or numeric value in a leaf
	/**
	 * INTERVAL_BINNING and BINNING further down both hold "binning", so they compare equal even
	 * though they sit in different groups.
	 */
	public static final String INTERVAL_BINNING = "binning";
	public static final String AGGREGATE = "aggregate";
	
	// Binning constants
	public static final String BINNING = "binning";
	
	/**
	 * Binning type values; "user defined" contains a space, unlike the other three.
	 */
	public static final String BINNING_TYPE_LINEAR = "linear";
	public static final String BINNING_TYPE_DIVERGING = "diverging";
	public static final String BINNING_TYPE_USER_DEFINED = "user defined";
	public static final String BINNING_TYPE_QUANTILE = "quantile";
	
	/**
	 * The two values say which end of a bin includes its boundary, one naming the high end and one
	 * the low end.
	 */
	public static final String BINNING_INCLUSIVE_OF_HIGH_END = "high end";
	public static final String BINNING_INCLUSIVE_OF_LOW_END = "low end";
		
	/**
	 * With a scale of 6, a quotient such as 1/3 keeps six digits after the point, giving 0.333333.
	 */
	public static final int DEFAULT_SCALE = 6; // 6 decimal places
	
	public static final String EXPLORE_ANALYTICS = "Explore Analytics";
	public static final String UNKNOWN = "unknown";
	public static final String ERROR = "error";
	public static final String WARNING = "warning";
	
	// Scheduler Field Values
	public static final String SCHEDULER_JOB_ERROR = "job error";
	
	// UI Form Constants
	public static final String UTF_8 = "UTF-8";
	public static final String WINDOWS_1252 = "Cp1252"; // Windows-1252 (also known as code page 1252 or Cp1252) is a character encoding of the Latin alphabet, used by default in the legacy components of Microsoft Windows for English and some other Western languages
	
	public static final String GZIP = "gzip";
	/**
	 * These are lowercase tokens. Boolean.parseBoolean accepts "true" in any case but returns
	 * false for "yes", so YES and NO have to be compared as strings.
	 */
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String YES = "yes";
	public static final String NO = "no";
	public static final String LABEL = "label";
	public static final String VALUE = "value";
	public static final String NAME = "name";
	public static final String DATA = "data";
	public static final String DIRTY = "dirty";
	public static final String ASCENDING = "ascending";
	public static final String DESCENDING = "descending";
	public static final String HIDDEN_FIELD = "hidden";
	public static final String CHOICE_LIST = "choice_list";
	public static final String FIELD_LIST = "field_list";
	public static final String FIELD_FULL_NAME = "fullName";
	public static final String TABLE_FIELD_TYPE = "tableFieldType";
	public static final String TARGET_FIELD_TYPE = "targetFieldType";
	public static final String TARGET_TABLE_USE_AS_LABEL = "targetTableUseAsLabel";
	public static final String SORT_DIRECTION = "sort_direction";
	public static final String AGGREGATE_OPTIONS = "aggregate_options";
	public static final String FILL_MISSING_CATEGORIES = "fill_missing_categories";
	public static final String SUCCESS = "success";
	public static final String MESSAGE = "message";
	public static final String USER_FIELD = "user";
	/**
	 * Each marker and DATA_SOURCE_URL_PARAMETER below begins with this "s_" prefix, so a
	 * startsWith test on SYSTEM_PARAMETER_PREFIX matches "s_ajax", "s_agent", "s_iframe",
	 * "s_dashboard", "s_auto_width" and "s_data_source".
	 */
	public static final String SYSTEM_PARAMETER_PREFIX = "s_";
	public static final String AJAX_MARKER = "s_ajax";
	public static final String AGENT_MARKER = "s_agent";
	public static final String IFRAME_MARKER = "s_iframe";
	public static final String DASHBOARD_MARKER = "s_dashboard";
	public static final String AUTO_WIDTH_MARKER = "s_auto_width";
	public static final String DATA_SOURCE_URL_PARAMETER = "s_data_source";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String REMEMBER_ME = "remember_me";
	public static final String CREDENTIALS_ENCRYPTED = "credentials_encrypted";
	
	// Explore Specific
	public static final String EXPLORE = "explore";
	/**
	 * DEMO_DATA_SOURCE is DS_PREFIX plus "demo", giving "ds_demo", and is paired with the display
	 * label "Demo".
	 */
	public static final String DEMO_DATA_SOURCE = DS_PREFIX + "demo";
	public static final String DEMO_DATA_SOURCE_LABEL = "Demo";
	public static final String SYSTEM = "system";
	/**
	 * The mask is always eight asterisks, whatever the length of the value it stands in for.
	 */
	public static final String PASSWORD_MASK = "********";
	/**
	 * These are java.text.DecimalFormat patterns. "#,###.#" turns 1234.56 into "1,234.6" and 0.5
	 * into ".5", with no leading zero, because every digit is optional.
	 */
	public static final String DECIMAL_NUMBER_FORMAT = "#,###.#";
	/**
	 * "#,##0.00" always shows two decimals and at least one integer digit, so 1234.5 gives
	 * "1,234.50" and 0 gives "0.00"; the integer pattern gives "1,235" for 1234.5 under
	 * DecimalFormat's default half-even rounding.
	 */
	public static final String DECIMAL_WITH_SEPARATORS_FORMAT = "#,##0.00";
	public static final String INTEGER_WITH_SEPARATORS_FORMAT = "#,##0";
	/**
	 * The trailing percent sign makes DecimalFormat multiply by 100, so 0.1234 prints as "12.34%"
	 * and 0.5 as "50%".
	 */
	public static final String PERCENT_FORMAT = "#,##0.##%";
	
	// Error Messages
	public static final String NO_ROLE_FOR_ACTION = "You do not have the necessary role to perform this action";
	public static final String INVALID_PARAMETER = "Action failed due to missing or invalid parameter";
	/**
	 * "USER ERROR:" does not begin with "ERROR:", so startsWith tells a user error apart from a
	 * plain error, but a contains test would match both.
	 */
	public static final String REMOTE_USER_ERROR_PREFIX = "USER ERROR:";
	public static final String REMOTE_ERROR_PREFIX = "ERROR:";
	public static final String REMOTE_DEBUG_PREFIX = "DEBUG:";
	public static final String REMOTE_VERSION_PREFIX = "VERSION:";
	/**
	 * The concatenation gives "DEBUG: SQL: ", with a space after each colon, so it starts with
	 * REMOTE_DEBUG_PREFIX.
	 */
	public static final String REMOTE_DEBUG_SQL_PREFIX = REMOTE_DEBUG_PREFIX + " SQL: ";
	
	// Session values
	public static final String USER_SESSION_IP_ADDRESS = "user_session_ip_addr";
	
	// URL Parameters
	public static final String COMPANY = "company";
	public static final String ADD_TO_MAILING_LIST = "add_to_mailing_list";
	public static final String ADD_TO_CRM = "add_to_crm";
	public static final String CREATE_DEMO_VIEWS = "create_demo_views";
	
	// Query Limits
	public static final int PICK_LIST_LIMIT = 5000;
	/**
	 * Row limits for lists: a pick list can hold up to 5000 rows, while autocomplete is capped far
	 * lower at 100.
	 */
	public static final int AUTOCOMPLETE_LIMIT = 100;
	
	// Created reference field values
	public static final String DS_DATA_SOURCE_URL = "${ds_data_source_url}";
	
	public static final String SERVICE_NOW_USER_SYS_ID = "service_now_user_sys_id";
	
	// User attributes
	public static final String USER_ATTR_COMPANY = "company";
	
	// Response Codes
	public static final int INTERNAL_SERVER_ERROR = 500; // Server
	/**
	 * The values are standard HTTP status codes; the trailing comments group 500 and 503 as
	 * server-side and 401, 403, 408 and 429 as user-side.
	 */
	public static final int SERVICE_UNAVAILABLE = 503; // Server
	public static final int AUTHORIZATION_FAILED = 401; // User
	public static final int UNAUTHORIZED_NOT_LOGGED_IN = 403; // User
	public static final int REQUEST_TIMEOUT = 408; // User
	public static final int TOO_MANY_REQUESTS = 429; // User
	
	// User types
	public static final String USER_TYPE_READ_ONLY = "readonly";
	/**
	 * User type tokens; the read-only value is written as one word, "readonly", with no hyphen or
	 * underscore.
	 */
	public static final String USER_TYPE_ADMIN = "admin";
	public static final String USER_TYPE_REGULAR = "regular";
	
	// JavaScript Variables
	public static final String THIS = "this"; // identifies the enclosing object in an action script literal
	
	// OAuth tokens
	public static final String OAUTH_TOKEN_STATE_SIGNIN = "signin";
	/**
	 * ACCESS_TOKEN, "access_token", matches the parameter name used in OAuth 2.0 token responses;
	 * the security token parameter and the "signin" state value are names of this package's own.
	 */
	public static final String OAUTH_PARAM_SECURITY_TOKEN = "security_token";
	public static final String ACCESS_TOKEN = "access_token";
	
	// Marks whether the choice list needs to be refreshed
	public static final String CHOICELIST_DIRTY = "choicelist_dirty";
	
	// Job parameters
	public static final String JOB_PARAM_JOB_TYPE = "job_type";
	
	// Job types
	public static final String JOB_TYPE_EVALUATION_WELCOME = "evaluation_welcome";
	public static final String JOB_TYPE_RENEWAL_LETTERS = "renewal_letters";
	public static final String JOB_TYPE_NOTICE_EMAIL = "notice_email";
	public static final String JOB_TYPE_EVALUATION_NEW_SERVICENOW = "new_servicenow";
	
	// Reserved words
	public static final String READ_ROLES = "read_roles";
	/**
	 * The reserved words are plain lowercase strings; READ_ROLES has the same value, "read_roles",
	 * as DATA_SOURCE_READ_ROLES and TABLE_READ_ROLES.
	 */
	public static final String CHOICES = "choices";
	public static final String HIDE_DEMO = "hide_demo";
	public static final String TRUNCATED = "truncated";
	
	public static final String GUEST = "ds_guest";
	
	// ServiceNow URL Parameter Names
	public static final String SNC_VARIABLE_PREFIX = "snc_variable,";
	
	// Challenge Admin Password parameters
	public static final String PARAM_REQUIRE_UPLOAD_ROLE_FOR_UPLOAD = "require_upload_role_for_upload";
	public static final String PASSWORD_CHANGED = "password_changed";
	
	public static final String SERVER_NAME = "server_name";
	
	// Tags
	public static final String TAGS = "tags";
	
	// Import Errors Status
	public static final String IMPORT_ERROR_FIELD_TYPE_FILTER = "filter_field";
	/**
	 * The two import error types are "filter_field" and "drill_field".
	 */
	public static final String IMPORT_ERROR_FIELD_TYPE_DRILL = "drill_field";
	
	// Default varchar length
	public static final int USER_FIELD_DEFAULT_VARCHAR_SIZE = 255;
	
	// Session variables
	public static final String SESSION_ANTI_FORGERY_TOKEN = "anti_forgery_token";
	
	// Session variable - Sign in with Google
	public static final String SESSION_CONNECT_EXTERNAL = "connect_external";
	public static final String SESSION_GOOGLE_USER_EMAIL = "google_email";
	public static final String SESSION_GOOGLE_USER_FIRST_NAME = "google_first_name";
	public static final String SESSION_GOOGLE_USER_LAST_NAME = "google_last_name";
	public static final String SESSION_SIGNINWITHGOOGLE_SOURCE = "source";
	/**
	 * The three source values, "registration", "login" and "activation", are the ones stored under
	 * the key SESSION_SIGNINWITHGOOGLE_SOURCE ("source").
	 */
	public static final String SESSION_SIGNINWITHGOOGLE_SOURCE_REGISTRATION = "registration";
	public static final String SESSION_SIGNINWITHGOOGLE_SOURCE_LOGIN = "login";
	public static final String SESSION_SIGNINWITHGOOGLE_SOURCE_ACTIVATION = "activation";
	
	// Session variable - Activation Code
	public static final String SESSION_ACTIVATION_CODE = "activation_code";
	
	// System Tenant
	public static final String SYSTEM_TENANT_DS_ID = "505085b4920e4e9baffcc1260db09f65";
	public static final String SYSTEM_TENANT_NAME = "system";
	/**
	 * SYSTEM_ROLE_PREFIX is "system" with no trailing underscore, so a startsWith test on it
	 * matches the four system role names below, and also any other name that begins with those
	 * letters, including SYSTEM_TENANT_NAME and SYSTEM itself.
	 */
	public static final String SYSTEM_ROLE_PREFIX = "system";
	
	// System Roles
	public static final String SYSTEM_ADMIN = "system_admin";
	/**
	 * The system role names each begin with SYSTEM_ROLE_PREFIX followed by an underscore and a
	 * word, as in "system_admin" and "system_noone".
	 */
	public static final String SYSTEM_IMPERSONATE_ANYONE = "system_impersonate_anyone";
	public static final String SYSTEM_ADD_SYSTEM_USER = "system_add_system_user";
	public static final String SYSTEM_NOONE = "system_noone";
	
	/**
	 * Tenant-level role names are bare lowercase words, so none of them begins with "system".
	 */
	public static final String TENANT_ADMIN = "tenant_admin";
	public static final String APP_BUILDER = "app_builder";
	public static final String PUBLISHER = "publisher";
	public static final String SCHEDULER = "scheduler";
	public static final String EXPLORER = "explorer";
	public static final String UPLOADER = "uploader";
	public static final String ALL_COMPANIES = "all_companies";
	public static final String BROWSER = "browser";
}
