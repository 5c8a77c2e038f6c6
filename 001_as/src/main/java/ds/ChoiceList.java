/*
 * Ordered list of ChoiceDescriptor objects that can be read from and written to JSON, looked up by
 * name, compared, merged with another list, deep-copied and sorted. Lookups by name scan the list
 * and take the first match, and both equalsTo and merge rely on that lookup.
 */
package ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceList extends ArrayList<ChoiceDescriptor> implements IConstants 
{
  private static final long serialVersionUID = 1L;

  public ChoiceList()
  {
  }

  public ChoiceList(JSONArray jsonArray) throws JSONException
  {
    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject choice = jsonArray.getJSONObject(i);
      ChoiceDescriptor cd = new ChoiceDescriptor();
      cd.setName(choice.getString("name"));
      cd.setLabel(choice.getString("label"));
      // Orders follow array position starting at 1, so the third element gets order 3; getString
      // throws JSONException when name or label is missing.
      cd.setOrder(String.valueOf(i + 1));
      add(cd);
    }
  }

  public JSONArray toJSONArray() throws JSONException 
  {
    JSONArray array = new JSONArray();
    for (ChoiceDescriptor choice : this) {
      JSONObject choiceJson = new JSONObject();
      choiceJson.put("order", choice.getOrder());
      choiceJson.put("name", choice.getName());
      // getLabel falls back to the name, so a choice without a label writes its name here.
      choiceJson.put("label", choice.getLabel());
      array.put(choiceJson);
    }
    return array;
  }

  public ChoiceDescriptor findByName(String name)
  {
    for (ChoiceDescriptor c : this) {
      if (c.getName().equals(name))
        return c;
    }
    return null;
  }

  public boolean equalsTo(ChoiceList other)
  {
    if (other == null)
      return false;
    // With equal sizes, every choice of the other list must be found here by name, so list
    // positions may differ; only each choice's order, name and label must agree.
    if (other.size() != size())
      return false;
    for (ChoiceDescriptor otherChoice : other) {
      ChoiceDescriptor thisChoice = findByName(otherChoice.getName());
      if (thisChoice == null)
        return false;
      if (!thisChoice.equalsTo(otherChoice))
        return false;
    }
    return true;
  }
  public boolean merge(ChoiceList other, FieldDescriptor field)
  {
    if (other == null)
      return false;
    boolean anyChanges = false;
    for (ChoiceDescriptor otherChoice : other) {
      if (findByName(otherChoice.getName()) == null) {
        ChoiceDescriptor cd = new ChoiceDescriptor(otherChoice);
        // Only names not yet present are added. The new choice's order is the list size after
        // adding, so a fourth choice gets order 4.
        cd.setOrder(size() + 1);
        // A null field keeps the field reference copied from the other choice.
        if (field != null)
          cd.setField(field);
        add(cd);
        anyChanges = true;
      }
    }
    return anyChanges;
  }

  public ChoiceList makeACopy()
  {
    ChoiceList copy = new ChoiceList();
    for (ChoiceDescriptor cd : this) {
      // Each ChoiceDescriptor is copied, but the copies still point to the same FieldDescriptor.
      copy.add(new ChoiceDescriptor(cd));
    }
    return copy;
  }

  public void sortChoices(String sortBy, String sortDirection)
  {
    Collections.sort(this, new ChoiceListComparator(sortBy, sortDirection));
  }
  class ChoiceListComparator implements Comparator<ChoiceDescriptor>
  {
    String fSortBy;
    String fSortDirection;

    public ChoiceListComparator(String sortBy, String sortDirection) {
      // Null sort settings become blank, which selects an ascending sort by order.
      fSortBy = StringUtil.nullToBlank(sortBy);
      fSortDirection = StringUtil.nullToBlank(sortDirection);
    }

    public int compare(ChoiceDescriptor thisChoice, ChoiceDescriptor otherChoice) 
    {
      int compare;
      try {
        if (fSortBy.equals("name")) {
          compare = thisChoice.getName().compareTo(otherChoice.getName());
        } else if (fSortBy.equals("label")) {
          compare = thisChoice.getLabel().compareTo(otherChoice.getLabel());
        } else {
          // Orders 2 and 5 give -3, putting order 2 first before any reversal.
          compare = thisChoice.getOrder() - otherChoice.getOrder();
        }
        if (fSortDirection.equals("descending"))
          compare = -compare;
      } catch (Exception e) {
        DataServer.logDebug("ChoiceList compare: " + e.getMessage() + " this row " + thisChoice + " otherRow " + otherChoice);
        // Any exception, such as a null name or label, is logged and treated as this choice
        // sorting after the other.
        return 1;
      }
      return compare;
    }
  }
}
