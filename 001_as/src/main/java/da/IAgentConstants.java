/*
 * Defines the string names used in the text exchanged between the agent and the server: actions,
 * tag names, and attribute keys for requests and data source settings. AgentWorker uses
 * DATA_SOURCE_ID and REQUEST_ID as the keys of the first two key=value lines of every posted
 * response.
 */
package da;

/**
 * This file contains constants for the protocol between
 * the DataServer Agent and Server.
 */
public interface IAgentConstants {
    String NO_WORK = "no_work";
    String ACTION_GET_WORK = "get_work";
    String S_ACTION = "s_action";
    String DATA_SOURCE_ID = "data_source_id";
    String REQUEST_ID = "request_id";
    String REQUEST_TAG = "request";
    String SQL_STATEMENT_TAG = "sql_statement";
    String VARIABLE_VALUE_TAG = "variable_value";
    String ATTRIBUTE_AGENT_USER_ID = "agent_user_id";
    /**
     * These two attribute names alias DATA_SOURCE_ID and REQUEST_ID, so each pair holds the same
     * string and changing one changes the other.
     */
    String ATTRIBUTE_DATA_SOURCE_ID = DATA_SOURCE_ID;
    String ATTRIBUTE_REQUEST_ID = REQUEST_ID;
    String ATTRIBUTE_BIND_VARIABLES = "bind_variables";
    String ATTRIBUTE_VARIABLE_COUNT = "variable_count";
    String ATTRIBUTE_BIND_VARIABLE_VALUE = "value";
    String ATTRIBUTE_BIND_VARIABLE_TYPE = "type";
    String ATTRIBUTE_KEY = "key";
    String ATTRIBUTE_LIMIT = "limit";
    String ATTRIBUTE_NO_ROW_DATA = "no_row_data";
    String ATTRIBUTE_GET_TABLES = "get_tables";
    String ATTRIBUTE_GET_FOREIGN_KEYS = "get_foreign_keys";
    String ATTRIBUTE_CONFIGURE_DATA_SOURCE = "configure_data_source";
    String ATTRIBUTE_INVALIDATE_CONNECTION_POOL =
            "invalidate_connection_pool";
    String ATTRIBUTE_GET_STATS = "get_stats";
    String ATTRIBUTE_GET_VERSION = "get_version";
    String ATTRIBUTE_DB_DRIVER = "db_driver";
    String ATTRIBUTE_DB_URL = "db_url";
    String ATTRIBUTE_DB_USER = "db_user";
    String ATTRIBUTE_DB_PASS = "db_pass";
    String ATTRIBUTE_DB_CATALOG = "db_catalog";
    String ATTRIBUTE_DB_MAX_ACTIVE = "db_max_active";
    String ATTRIBUTE_DB_RDBMS = "rdbms";
    String ATTRIBUTE_BIND_DATETIME_AS_TIMESTAMP = "bind_datetime_as_timestamp";
    String ATTRIBUTE_TIME_ZONE = "time_zone";
}
