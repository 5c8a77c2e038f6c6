/*
 * Keeps the set of drill paths for one pivot field, each path holding the fields reachable by
 * drilling down and up, parsed from the JSON in the field's "drill_list" value. The constructors
 * capture the field's own name and label and parse the JSON into DrillPath objects. drillDown or
 * drillUp narrows the list to paths that go to the requested field and shifts each one step, using
 * the captured name and label as the field being left. copyTo then writes the list back as JSON.
 * intersection keeps only the paths and leading steps that two lists have in common.
 */
package as;

import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.StringArray;
import ds.StringSet;
import ds.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrillList implements IAppConstants, IConstants
  {
    /**
     * Format:
     * 
     * {
     *   "paths":
     *   [
     *     {
     *       "label":"",
     *       "down_names":[],
     *       "down_labels":[],
     *       "up_names":[],
     *       "up_labels":[]
     *     },
     *     ...
     *   ]
     * }
     * 
     * 
     */
    private static final    String PATHS          = "paths";
    /**
     * Null when the source had no drill_list JSON; an empty list is a different state, produced
     * when drillDown or drillUp filters out every path.
     */
    private                 ArrayList<DrillPath> fPaths;
    private                 String fCurrentName;
    private                 String fCurrentLabel;

    /**
     * Reads name, label and drill_list from a stored pivot field row; an empty drill_list leaves
     * fPaths null.
     */
    public DrillList(IRow pivotField) throws QueryException, JSONException
      {
        fCurrentName   = pivotField.getValue("name");
        fCurrentLabel  = pivotField.getValue("label");
        String drillListJSON = pivotField.getValue("drill_list");
        if (!StringUtil.empty(drillListJSON))
          populate(new JSONObject(drillListJSON));
      }

    /**
     * Same as the row constructor but takes the values from a PivotColumn.
     */
    public DrillList(PivotColumn pivotColumn) throws JSONException
      {
        fCurrentName   = pivotColumn.getName();
        fCurrentLabel  = pivotColumn.getPivotFieldLabel();
        String drillListJSON = pivotColumn.getDrillList();
        if (!StringUtil.empty(drillListJSON))
          populate(new JSONObject(drillListJSON));
      }

    /**
     * Used only by makeACopy, which fills the fields itself.
     */
    private DrillList()
      {
      }

    /**
     * Paths whose next down field is not drillToField are dropped. Each kept path is shifted one
     * level down, with this field's name and label pushed onto its up side.
     */
    public void drillDown(String drillToField) throws JSONException
      {
        if (fPaths == null)
          return;
        ArrayList<DrillPath> newList = new ArrayList<DrillPath>();
        for (DrillPath path : fPaths)
          if (StringUtil.nullToBlank(path.getDrillDownFieldName()).equals(drillToField))
            {
              path.drillDown(fCurrentName, fCurrentLabel);
              newList.add(path);
            }
        // The list is replaced even when nothing matched, so it can become empty rather than null.
        fPaths = newList;
      }

    /**
     * Mirror of drillDown: keeps the paths whose next up field is drillToField and shifts each one
     * level up.
     */
    public void drillUp(String drillToField) throws JSONException
      {
        if (fPaths == null)
          return;
        ArrayList<DrillPath> newList = new ArrayList<DrillPath>();
        for (DrillPath path : fPaths)
          if (StringUtil.nullToBlank(path.getDrillUpFieldName()).equals(drillToField))
            {
              path.drillUp(fCurrentName, fCurrentLabel);
              newList.add(path);
            }
        fPaths = newList;
      }

    /**
     * Null paths write a null drill_list. An empty list, for example after a drillDown that
     * matched nothing, writes {"paths":[]}.
     */
    public void copyTo(IRow pivotField) throws QueryException, JSONException
      {
        if (fPaths == null)
          pivotField.setValue("drill_list", null);
        else
          {
            JSONObject drillList = new JSONObject();
            JSONArray  paths = new JSONArray();
            for (DrillPath path : fPaths)
              paths.put(path.getJSON());
            drillList.put(PATHS, paths);
            pivotField.setValue("drill_list", drillList.toString());
          }
      }

    /**
     * getJSONArray throws JSONException if the "paths" key is missing, so a drill_list without it
     * fails the constructor.
     */
    private void populate(JSONObject json) throws JSONException
      {
        fPaths = new ArrayList<DrillPath>();
        JSONArray paths = json.getJSONArray(PATHS);
        for (int i = 0; i < paths.length(); i++)
          fPaths.add(new DrillPath(paths.getJSONObject(i)));
      }

    /**
     * Get the field names for all drill down paths
     * @return Names of fields to drill down to, or null if response array is empty
     * @throws JSONException
     */
    public StringArray getDrillDownFieldName() throws JSONException
      {
        if (isEmpty())
          return null;
        // Names are de-duplicated in first-seen order. Paths with no further down step return null
        // and are skipped.
        StringArray names = new StringArray();
        for (DrillPath path : fPaths)
          {
            String name = path.getDrillDownFieldName();
            if (name != null && !names.contains(name))
              names.add(name);
          }
        // Returns null, not an empty array, when every path has reached the bottom of its down
        // list.
        return names.size() > 0 ? names : null;
      }

    /**
     * Get the field labels for all drill down paths
     * @return Labels of fields to drill down to, or null if response array is empty
     * @throws JSONException
     */
    public StringArray getDrillDownFieldLabel() throws JSONException
      {
        if (isEmpty())
          return null;
        // Names are tracked only to de-duplicate, so labels come back in the same order as
        // getDrillDownFieldName. For example, paths going down to city, city and store give labels
        // for city and store at indexes 0 and 1.
        StringArray names  = new StringArray();
        StringArray labels = new StringArray();
        for (DrillPath path : fPaths)
          {
            String name  = path.getDrillDownFieldName();
            String label = path.getDrillDownFieldLabel();
            if (name != null && !names.contains(name))
              {
                names.add(name);
                labels.add(label);
              }
          }
        // For each duplicated name, the label kept is the one from the first path that has it.
        return labels.size() > 0 ? labels : null;
      }

    /**
     * Get the field names for all drill up paths
     * @return Names of fields to drill up to, or null if response array is empty
     * @throws JSONException
     */
    public StringArray getDrillUpFieldName() throws JSONException
      {
        if (isEmpty())
          return null;
        // Same de-duplication as the down version, applied to the first entry of each path's up
        // list.
        StringArray names = new StringArray();
        for (DrillPath path : fPaths)
          {
            String name = path.getDrillUpFieldName();
            if (name != null && !names.contains(name))
              names.add(name);
          }
        return names.size() > 0 ? names : null;
      }

    /**
     * Get the field labels for all drill up paths
     * @return Labels of fields to drill up to, or null if response array is empty
     * @throws JSONException
     */
    public StringArray getDrillUpFieldLabel() throws JSONException
      {
        if (isEmpty())
          return null;
        // Labels stay index-aligned with getDrillUpFieldName because both use the same name-based
        // de-duplication.
        StringArray names  = new StringArray();
        StringArray labels = new StringArray();
        for (DrillPath path : fPaths)
          {
            String name  = path.getDrillUpFieldName();
            String label = path.getDrillUpFieldLabel();
            if (name != null && !names.contains(name))
              {
                names.add(name);
                labels.add(label);
              }
          }
        return labels.size() > 0 ? labels : null;
      }

    /**
     * Union of every up and down name across all paths; an empty set when there are no paths.
     */
    public StringSet getAllFieldNames() throws JSONException
      {
        StringSet set = new StringSet();
        if (fPaths != null)
          for (DrillPath path : fPaths)
            set.addAll(path.getAllFieldNames());
        return set;
      }

    /**
     * Returns the first path whose next step in the given direction has a label that matches
     * drillToLabel, ignoring case. Any type other than "drill_up" means down.
     */
    public DrillPath locatePath(String type, String drillToLabel) throws JSONException
      {
        if (fPaths == null)
          return null;
        for (DrillPath path : fPaths)
          {
            String label = type.equals("drill_up") ?
                path.getDrillUpFieldLabel()  :
                path.getDrillDownFieldLabel();
            if (label != null && label.equalsIgnoreCase(drillToLabel))
              return path;
          }
        return null;
      }

    /**
     * Looks up a path by its own label with a case-sensitive match. This is what intersection uses
     * to pair the paths of two lists.
     */
    public DrillPath locatePath(String pathName)
      {
        if (fPaths == null)
          return null;
        for (DrillPath path : fPaths)
          if (path.getLabel().equals(pathName))
            return path;
        return null;
      }

    /**
     * Create a drill list which represents a true intersection of the two lists
     * @param   a - The first list
     * @param   b - The second list
     * @return  The intersection, or a itself if it has no paths
     * @throws  QueryException 
     * @throws  JSONException
     */
    public static DrillList intersection(DrillList a, DrillList b) throws QueryException, JSONException
      {
        // An empty or null list is returned unchanged, not copied.
        if (a.fPaths == null || a.fPaths.size() == 0)
          return a;
        DrillList c = a.makeACopy();
        // Walks backwards so that removing the path at index i does not shift the paths still to
        // be visited.
        for (int i = c.fPaths.size() - 1; i >= 0; i--)
          {
            DrillPath path  = c.fPaths.get(i);
            // A path survives only if b has a path with exactly the same label.
            // DrillPath.intersection then trims it to the steps both paths share.
            DrillPath bPath = b.locatePath(path.getLabel());
            if (bPath == null)
              c.removePath(path);
            else
              {
                DrillPath intersection = DrillPath.intersection(path, bPath);
                if (intersection == null)
                  c.removePath(path);
                else
                  c.fPaths.set(i, intersection);
              }
          }
        // Collapses an empty result to null so that isEmpty is true and copyTo writes a null
        // drill_list.
        if (c.fPaths.size() == 0)
          c.fPaths = null;
        return c;
      }

    /**
     * Throws when the path is not in the list, rather than ignoring the call.
     */
    private void removePath(DrillPath path) throws QueryException
      {
        if (!fPaths.remove(path))
          throw new QueryException("Cannot remove path from drill list. The path does not exist");
      }

    /**
     * Each path is copied through DrillPath.makeACopy, and the name and label are carried over.
     */
    private DrillList makeACopy() throws JSONException
      {
        DrillList copy = new DrillList();
        copy.fCurrentLabel = fCurrentLabel;
        copy.fCurrentName  = fCurrentName;
        if (fPaths != null)
          {
            copy.fPaths = new ArrayList<DrillPath>();
            for (DrillPath path : fPaths)
              copy.fPaths.add(path.makeACopy());
          }
        return copy;
      }

    public boolean isEmpty()
      {
        return fPaths == null || fPaths.size() == 0;
      }
  }
