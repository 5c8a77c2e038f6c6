/*
 * Turns view parameter rows into conditions on a Query. Callers first supply actual values through
 * put. apply then walks the parameter rows: a row with a fixed value or a ${...} placeholder adds
 * that condition directly. A row with no value uses the matching actual value, if one was
 * supplied.
 */
package as;

import ds.Condition;
import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.LogicalCondition;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.RowSet;
import ds.StringHashMap;
import ds.StringUtil;

import xs.AnalyticalServer;

public class ViewParameters implements IConstants, IAppConstants
{
  /**
   * Keys are stored lowercased so lookups ignore case.
   */
  private StringHashMap fActualParameters;

  public ViewParameters()
  {
    fActualParameters = new StringHashMap();
  }

  public void put(String name, String value)
  {
    fActualParameters.put(name.toLowerCase(), value);
  }
  
  public void apply(RowSet viewParameters, Query query) throws DataServerException
  {
    for (IRow viewParameter: viewParameters)
      this.apply(viewParameter, query);
  }

  private void apply(IRow viewParameter, Query query) throws DataServerException
  {
    String fieldName = viewParameter.getValue("name");
    String alias = viewParameter.getValue("alias");
    // The alias takes precedence over the field name, and both are lowercased to match put; for
    // example, alias "Region" finds a value put under "REGION".
    String parameterName = (alias != null ? alias : fieldName).toLowerCase();
    String value = viewParameter.getValue("value");
    String intervalFunction = viewParameter.getValue("interval_function");
    boolean hasIntervalFunction = ! StringUtil.empty(intervalFunction);
    boolean multipleSelection = viewParameter.getBooleanValue("multiple_selection");
    
    // With no row value and no actual value, the parameter adds no condition.
    if (value == null)
    {
      if (fActualParameters.containsKey(parameterName))
      {
        value = fActualParameters.get(parameterName);

        Condition cond;

        if (intervalFunction != null && intervalFunction.equals("custom"))
        {
          CustomDatetimeCondition customDatetimeCondition = new CustomDatetimeCondition(fieldName, value);

          cond = customDatetimeCondition.getCondition();
        }
        else
        {
          // Example: a multiple-selection value "East,West" becomes field IN [East, West]; if any
          // split item is empty and there is no interval function, the condition becomes IN ... OR
          // IS_EMPTY.
          if (multipleSelection && value.length() > 0)
          {
            String[] arr = StringUtil.splitCSV(value);
            boolean arrayContainsEmpty = false;
            for (int i = 0; i < arr.length; ++i)
              if (StringUtil.empty(arr[i]))
            	  arrayContainsEmpty = true;
            cond = new PredicateCondition(fieldName, Operator.IN, arr);
            if (arrayContainsEmpty && ! hasIntervalFunction) // test for empty value only applies for a string
            	cond = new LogicalCondition(cond, Operator.OR, new PredicateCondition(fieldName, Operator.IS_EMPTY));
          }
          else if (value.length() == 0)
            cond = new PredicateCondition(fieldName, Operator.IS_EMPTY);
          else
            cond = new PredicateCondition(fieldName, value);
          
          // The interval function is set on the single predicate; in this branch cond is a
          // LogicalCondition only when there is no interval function.
          if (hasIntervalFunction && cond instanceof PredicateCondition)
            ((PredicateCondition) cond).setFunction(intervalFunction);
        }

        query.mergeCondition(cond);
      }
    }
    else if (value.equals("${current_user}"))
    {
      // Placeholders are matched as exact strings; any other value falls through to plain
      // equality.
      query.addCondition(fieldName, DataServer.getUserDsId());
    }
    else if (value.equals("${current_user_email}"))
    {
      query.addCondition(fieldName, DataServer.getUser().getValue("email"));
    }
    else if (value.equals("${current_user_or_null}"))
    {
      query.addCondition(new LogicalCondition(
            new PredicateCondition(fieldName, DataServer.getUserDsId()),
            Operator.OR,
            new PredicateCondition(fieldName, Operator.IS_NULL)));
    }
    else if (value.equals("${current_user_or_null_if_not_tenant_admin}"))
    {
      // Tenant admins get no restriction here; other users see their own rows or rows with a null
      // field.
      if (!DataServer.userHasRole("tenant_admin"))
      {
        query.addCondition(new LogicalCondition(
              new PredicateCondition(fieldName, DataServer.getUserDsId()),
              Operator.OR,
              new PredicateCondition(fieldName, Operator.IS_NULL)));
      }
    }
    else if (value.equals("${purpose_user_or_input}"))
    {
      query.addCondition(new PredicateCondition(fieldName, Operator.IN, View.PURPOSE_USER_OR_INPUT));
    }
    else if (value.equals("${current_tenant}"))
    {
      query.addCondition(fieldName, DataServer.getTenant());
    }
    else if (value.equals("${current_tenant_or_null}"))
    {
      query.addCondition(new LogicalCondition(
            new PredicateCondition(fieldName, DataServer.getTenant()),
            Operator.OR,
            new PredicateCondition(fieldName, Operator.IS_NULL)));
    }
    else if (value.equals("${null}"))
    {
      query.addCondition(new PredicateCondition(fieldName, Operator.IS_NULL));
    }
    else if (value.equals("${not_null}"))
    {
      query.addCondition(new PredicateCondition(fieldName, Operator.IS_NOT_NULL));
    }
    else if (value.equals("${user_applications}"))
    {
      query.addCondition(new PredicateCondition(fieldName, Operator.NOT_EQ, "system"));
    }
    else if (value.equals("$${job_in_app}"))
    {
      // The actual parameter value is used as the app id.
      String appId = fActualParameters.get(parameterName);
      String list[] = AnalyticalServer.getJobIdsForApp(appId);
      
      if (list.length > 0)
        query.addCondition(new PredicateCondition(fieldName, Operator.IN, list));
      else
        query.addCondition(fieldName, StringUtil.genUUID());   
    }
    else
    {
      query.addCondition(fieldName, value);
    }
  }
}
