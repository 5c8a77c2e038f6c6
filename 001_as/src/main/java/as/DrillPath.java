/*
 * Represents one named drill path as four parallel JSON arrays: the fields below the current field
 * (names and labels) and the fields above it. Index 0 of each array is the next step in that
 * direction. drillDown and drillUp move the current field from one side to the other, and the
 * getters read index 0. intersection trims a copy to the leading steps that two paths share.
 */
package as;

import ds.IConstants;
import ds.QueryException;
import ds.StringSet;
import ds.StringUtil;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrillPath implements IAppConstants, IConstants
  {
    /**
     * Format:
     * 
     * {
     *   "down_names":[],
     *   "down_labels":[],
     *   "up_names":[],
     *   "up_labels":[],
     *   "label":""
     * }
     * 
     */
    public static final     String DOWN_NAMES     = "down_names";
    public static final     String DOWN_LABELS    = "down_labels";
    public static final     String UP_NAMES       = "up_names";
    public static final     String UP_LABELS      = "up_labels";
    /**
     * The names arrays and the labels arrays on the same side are kept the same length; the shift
     * and truncate methods always change both together.
     */
    private                 JSONArray fDownNames;
    private                 JSONArray fDownLabels;
    private                 JSONArray fUpNames;
    private                 JSONArray fUpLabels;
    /**
     * Stored under the "label" key; DrillList matches paths by this value.
     */
    private                 String fLabel;

    /**
     * All five keys are required. A missing array or label makes the constructor throw
     * JSONException.
     */
    public DrillPath(JSONObject path) throws JSONException
      {
        fDownNames  = path.getJSONArray(DOWN_NAMES);
        fDownLabels = path.getJSONArray(DOWN_LABELS);
        fUpNames    = path.getJSONArray(UP_NAMES);
        fUpLabels   = path.getJSONArray(UP_LABELS);
        fLabel      = path.getString("label");
      }

    public JSONObject getJSON() throws JSONException
      {
        JSONObject path = new JSONObject();
        path.put(DOWN_NAMES,      fDownNames);
        path.put(DOWN_LABELS,     fDownLabels);
        path.put(UP_NAMES,        fUpNames);
        path.put(UP_LABELS,       fUpLabels);
        path.put("label",         fLabel);
        return path;
      }

    /**
     * With no down steps left this does nothing. Otherwise, for down [city, store] and up [],
     * drilling from region gives down [store] and up [region].
     */
    public void drillDown(String currentName, String currentLabel) throws JSONException
      {
        if (fDownNames.length() > 0)
          {
            fDownNames.remove(0);
            fDownLabels.remove(0);
            AppJSONUtil.insert(fUpNames,  0, currentName);
            AppJSONUtil.insert(fUpLabels, 0, currentLabel);
          }
      }

    /**
     * Mirror of drillDown: pops the first up step and puts the current field at the front of the
     * down lists.
     */
    public void drillUp(String currentName, String currentLabel) throws JSONException
      {
        if (fUpNames.length() > 0)
          {
            fUpNames.remove(0);
            fUpLabels.remove(0);
            AppJSONUtil.insert(fDownNames,  0, currentName);
            AppJSONUtil.insert(fDownLabels, 0, currentLabel);
          }
      }

    /**
     * Each getter returns null when its array is empty, which DrillList treats as the end of that
     * direction.
     */
    public String getDrillDownFieldName() throws JSONException
      {
        if (fDownNames.length() > 0)
          return fDownNames.getString(0);
        return null;
      }
    
    public String getDrillDownFieldLabel() throws JSONException
      {
        if (fDownLabels.length() > 0)
          return fDownLabels.getString(0);
        return null;
      }
    
    public String getDrillUpFieldName() throws JSONException
      {
        if (fUpNames.length() > 0)
          return fUpNames.getString(0);
        return null;
      }
    
    public String getDrillUpFieldLabel() throws JSONException
      {
        if (fUpLabels.length() > 0)
          return fUpLabels.getString(0);
        return null;
      }
    
    /**
     * The set collects up names first, then down names.
     */
    public StringSet getAllFieldNames() throws JSONException
      {
        StringSet set = new StringSet();
        for (int index = 0; index < fUpNames.length(); index++)
          set.add(fUpNames.getString(index));
        for (int index = 0; index < fDownNames.length(); index++)
          set.add(fDownNames.getString(index));
        return set;
      }

    /**
     * Create a drill path which is a true intersection between two input path.
     * If there is no intersection, the method returns null
     * @param   a - The first path
     * @param   b - The second path
     * @return  A path which is an intersection
     * @throws  QueryException 
     * @throws  JSONException
     */
    public static DrillPath intersection(DrillPath a, DrillPath b) throws QueryException, JSONException
      {
        // Labels are compared ignoring case; null becomes blank before the comparison.
        String labelA = StringUtil.nullToBlank(a.getLabel());
        String labelB = StringUtil.nullToBlank(b.getLabel());
        if (!labelA.equalsIgnoreCase(labelB))
          throw new QueryException(MessageFormat.format(
              "Cannot calculate the drill path intersection - labels does not match \"{0}\" vs. \"{1}\"", labelA, labelB));
        // Works on a copy of a, so the names kept are a's, while the matching uses labels only.
        DrillPath c = a.makeACopy();
        // Keeps the longest common leading run of down labels. For example, a's [Region, City,
        // Store] against b's [Region, County] stops at index 1 and keeps [Region]. If b runs out
        // first, a is cut to b's length.
        for (int i = 0; i < c.fDownLabels.length(); i++)
          if (b.fDownLabels.length() > i)
            if (c.fDownLabels.getString(i).equalsIgnoreCase(b.fDownLabels.getString(i)))
              continue;
            else
              {
                c.truncateDown(i);
                break;
              }
          else
            {
              c.truncateDown(i);
              break;
            }
        // The same prefix matching is applied to the up labels.
        for (int i = 0; i < c.fUpLabels.length(); i++)
          if (b.fUpLabels.length() > i)
            if (c.fUpLabels.getString(i).equalsIgnoreCase(b.fUpLabels.getString(i)))
              continue;
            else
              {
                c.truncateUp(i);
                break;
              }
          else
            {
              c.truncateUp(i);
              break;
            }
        // A result with no steps in either direction is reported as no intersection.
        if (c.fDownLabels.length() == 0 && c.fUpLabels.length() == 0)
          return null;
        return c;
      }

    /**
     * Builds the copy by feeding this path's getJSON output back into the constructor.
     */
    public DrillPath makeACopy() throws JSONException
      {
        return new DrillPath(getJSON());
      }

    /**
     * Keeps the first size entries of both down arrays by rebuilding them as new arrays. The names
     * array must have at least size entries.
     */
    private void truncateDown(int size) throws JSONException
      {
        truncateDownLabels(size);
        truncateDownNames(size);
      }

    private void truncateDownLabels(int size) throws JSONException
      {
        JSONArray temp = new JSONArray();
        for (int i = 0; i < size; i++)
          temp.put(fDownLabels.getString(i));
        fDownLabels = temp;
      }

    private void truncateDownNames(int size) throws JSONException
      {
        JSONArray temp = new JSONArray();
        for (int i = 0; i < size; i++)
          temp.put(fDownNames.getString(i));
        fDownNames = temp;
      }

    /**
     * Same as truncateDown, for the up arrays.
     */
    private void truncateUp(int size) throws JSONException
      {
        truncateUpLabels(size);
        truncateUpNames(size);
      }

    private void truncateUpLabels(int size) throws JSONException
      {
        JSONArray temp = new JSONArray();
        for (int i = 0; i < size; i++)
          temp.put(fUpLabels.getString(i));
        fUpLabels = temp;
      }

    private void truncateUpNames(int size) throws JSONException
      {
        JSONArray temp = new JSONArray();
        for (int i = 0; i < size; i++)
          temp.put(fUpNames.getString(i));
        fUpNames = temp;
      }

    public String getLabel()
      {
        return fLabel;
      }
  }
