/*
 * Compares strings by their lower-cased forms; on any exception, such as a null argument, it logs
 * both strings and returns 1.
 */
package ds;

import java.util.Comparator;

public class CaseInsensitiveComaprator implements Comparator<String>, IConstants 
{
  public int compare(String thisStr, String otherStr)
  {
    try {
      return thisStr.toLowerCase().compareTo(otherStr.toLowerCase());
    } catch (Exception e) {
      DataServer.logError(e, "this string: " + thisStr + " other string: " + otherStr);
    }
    return 1;
  }
}
