/*
 * Holds one CALL parameter name, set by the constructor or by setName.
 */
package ds;

public class CallParameterListItem implements IConstants
{
 private String fName;
 public CallParameterListItem(String name)
 {
   setName(name);
 }
 public void setName(String name)
 {
   fName = name;
 }
  
 public String getName()
 {
   return fName;
 }
}
