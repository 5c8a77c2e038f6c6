package ds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data source lists for other processors. It has no (HttpServlet, String) constructor, so
 * Servlet's URL lookup skips it and it serves no page.
 */
public class DatasourceProcessor implements IConstants
{
  private DatasourceProcessor()
  {
  }

  /**
   * The data sources the current user may read, ordered by label, each as value (ds_id), label
   * and name.
   */
  public static JSONArray getDataSourcePickList() throws DataServerException, JSONException
  {
    JSONArray choices = new JSONArray();
    Query query = new Query("ds_data_source");
    try
    {
      query.setCheckRowLevelRoles(true);
      query.addOrderBy("label");
      query.query();
      while (query.next())
      {
        JSONObject choice = StringUtil.valueAndLabel(query.getUniqueId(), query.getValue("label"));
        choice.put("name", query.getValue("name"));
        choices.put(choice);
      }
      return choices;
    }
    finally
    {
      query.close();
    }
  }
}
