package ds;

import java.util.ArrayList;

public class CallParameterList extends ArrayList<CallParameterListItem>
{
  private static final long serialVersionUID = 1L;

  /**
   * Find parameter info from list
   * @param name of parameter to find
   * @return found parameter
   */
  public CallParameterListItem find(String name)
  {
    // Matching is exact and case-sensitive. The first item with the name wins, and null means
    // there is no such parameter.
    for (CallParameterListItem item: this) {
      if (item.getName().equals(name)) return item;
    }
    return null;
  }

  /**
   * Convert parameter list to simple string array.
   * @return string array containing parameter names.
   */
  public String[] getNameArray()
  {
    // Names come out in the order the parameters were added.
    String[] name = new String[this.size()];
    for (int i = 0; i < this.size(); i++) {
      CallParameterListItem item = get(i);
      name[i] = item.getName();
    }
    return name;
  }

  /**
   * Add a parameter to the CALL definition
   * @param name of parameter
   */
  public void addParameter(String name)
  {
    add(new CallParameterListItem(name));
  }

}
