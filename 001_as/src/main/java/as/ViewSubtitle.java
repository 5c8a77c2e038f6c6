/*
 * Holds a view subtitle template and tracks which of its variables are grand totals, so it can
 * fill them in with values or rename them. The constructor parses the template once with
 * TextTemplate. getGrandTotals derives field names from those parsed variables and caches them,
 * and hasGrandTotals and hasGrandTotalVariable read that cache. process and
 * renameGrandTotalVariable work on the raw subtitle text instead.
 */
package as;

import ds.IConstants;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;

public class ViewSubtitle
   implements IAppConstants,IConstants
{
   /**
    * Variables written as "grand_total:<field>" are grand totals; for example "grand_total:Sales"
    * refers to the field Sales.
    */
   public static final String GRAND_TOTAL_VARIABLE_PREFIX = "grand_total:";

   private String fSubtitle;
   private StringSet fVariables;
   private StringSet fGrandTotalFields;

   public ViewSubtitle(String subtitle)
   {
      fSubtitle = subtitle;
      
      if (!StringUtil.empty(fSubtitle))
      {
         // fVariables stays null for an empty subtitle, and hasVariables and getGrandTotals treat
         // that as having no variables.
         fVariables = new TextTemplate().parse(fSubtitle);
      }
   }

   public boolean hasVariables()
   {
      return (fVariables != null && fVariables.size() > 0);
   }

   public boolean hasGrandTotals()
   {
      return (getGrandTotals().size() > 0);
   }

   public StringSet getGrandTotals()
   {
      if (fGrandTotalFields != null)
      {
         return (fGrandTotalFields);
      }

      // Computed once and then reused, since the subtitle does not change after construction.
      fGrandTotalFields = new StringSet();

      if (fVariables != null)
      {
         for (String variable : fVariables)
         {
            if (variable.startsWith(GRAND_TOTAL_VARIABLE_PREFIX))
            {
               // Strips the prefix, so "grand_total:Revenue" adds "Revenue".
               fGrandTotalFields.add(variable.substring(GRAND_TOTAL_VARIABLE_PREFIX.length()));
            }
         }
      }

      return (fGrandTotalFields);
   }

   public String process(StringHashMap variableValues)
   {
      if (StringUtil.empty(fSubtitle))
      {
         return (fSubtitle);
      }

      TextTemplate template = new TextTemplate();
      
      for (String name : variableValues.keySet())
      {
         // Callers pass plain field names and the prefix is added here, so a value for "Sales"
         // fills ${grand_total:Sales}.
         template.setVariable(GRAND_TOTAL_VARIABLE_PREFIX + name,variableValues.get(name));
      }

      return (template.process(fSubtitle));
   }

   public boolean hasGrandTotalVariable(String grandTotalVariable)
   {
      for (String fieldName : getGrandTotals())
      {
         if (fieldName.equals(grandTotalVariable))
         {
            return (true);
         }
      }

      return (false);
   }

   public String renameGrandTotalVariable(String label,String newLabel)
   {
      String lookFor = "${" + GRAND_TOTAL_VARIABLE_PREFIX + label + "}";
      String replaceWith = "${" + GRAND_TOTAL_VARIABLE_PREFIX + newLabel+ "}";

      // Only exact placeholders match: label "A" and newLabel "B" turn "${grand_total:A}" into
      // "${grand_total:B}". The result is returned, and fSubtitle itself is left as it was.
      return (fSubtitle.replace(lookFor,replaceWith));
   }
}
