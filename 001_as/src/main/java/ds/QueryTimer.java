package ds;

import java.util.Date;

/**
 * A timer which upon stop will determine if the query is too long and will log the time if it is.
 * It uses the ds_query_time table to log the time.
 */
public class QueryTimer implements IConstants {
  private Date fQueryStartTime;
  // start-to-finish system queries longer than this are logged
  private static final int LONG_RUNNING_QUERY_THRESHOLD_SYSTEM = Integer.parseInt(DataServer
      .getProperty("ds.long_running_query_threshold", "250"));
  // user queries longer than this are logged
  private static final int LONG_RUNNING_QUERY_THRESHOLD = Integer.parseInt(DataServer.getProperty(
      "ds.long_running_query_threshold", "5000"));
  // the maximum length of text to put into the bind variables field
  private static final int BIND_VARS_MAX_LENGTH = 4000;

  public void timerStart() {
    fQueryStartTime = new Date();
  }

  /**
   * Inserts a ds_query_time row when the time since timerStart reaches the threshold. By default
   * that is 250 ms when there is no data source id and 5000 ms otherwise. timerStart must be
   * called first.
   */
  public void timerStop(String dataSourceId, String sql, String[] bindVars, String objectTable,
      String objectId, String objectName) throws QueryException {
    // only log while the server is started and not upgrading or flushing
    if (!DataServer.isStarted() || DataServer.isUpgrading() || DataServer.isFlushing()) {
      return;
    }

    int threshold = dataSourceId == null ? LONG_RUNNING_QUERY_THRESHOLD_SYSTEM
        : LONG_RUNNING_QUERY_THRESHOLD;

    // queries of the view-on-view stub are not logged
    if (StringUtil.nullToBlank(dataSourceId).equals("VIEW ON VIEW STUB ID")) {
      return;
    }

    // Elapsed milliseconds, narrowed to int.
    int milliseconds = (int) (new Date().getTime() - fQueryStartTime.getTime());
    if (milliseconds < threshold) {
      return;
    }
    // log the SQL
    Query insert = new Query("ds_query_time");
    insert.setValue("user", DataServer.getUserDsId());
    insert.setValue("data_source", dataSourceId);
    insert.setValue("sql", sql);
    insert.setIntValue("elapsed", milliseconds);
    if (bindVars != null && bindVars.length > 0) {
      // Bind variables are joined as CSV and cut to the first 4000 characters.
      String bindVarsText = StringUtil.joinCSV(bindVars);
      if (bindVarsText.length() > BIND_VARS_MAX_LENGTH) {
        bindVarsText = bindVarsText.substring(0, BIND_VARS_MAX_LENGTH);
      }
      insert.setValue("bind_variables", bindVarsText);
    }
    insert.setValue("object_table", objectTable);
    insert.setValue("object_id", objectId);
    insert.setValue("object_name", objectName);
    insert.insert();
  }
}
