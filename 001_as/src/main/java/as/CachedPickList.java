/*
 * Caches slow pick lists as JSON rows in the "as_picklist_cache" table. generatePickList first
 * decides whether caching applies to the call, then returns an unexpired cached row, or
 * regenerates the list through the inherited generatePickList and stores the result if generation
 * took long enough. Cache rows are keyed by table id and field name, plus the user's data source
 * id only when the table's data source impersonates; otherwise the user key is null. A cache hit
 * also writes an "as_of" age description into the caller's JSON.
 */
package as;

import ds.CalendarUtil;
import ds.Condition;
import ds.DataServer;
import ds.DataServerException;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;
import ds.TableDescriptor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CachedPickList extends PickList
  {
  public StringArray generatePickList(JSONObject json, TableDescriptor table, String fieldFullName, String function, 
    Condition filterCondition, boolean fresh) throws DataServerException, JSONException, ParseException 
    {
    // Caching needs a data source descriptor and a user data source id, and is turned off by any
    // function or filter condition, since the cache key records neither of them.
    boolean caching = true;
    
    if (table.getDataSourceDescriptor() == null)
      caching = false;
    
    String userDsId = DataServer.getUserDsId();
    if (userDsId == null)
      caching = false;

    if (function != null)
      caching = false;
    
    if (filterCondition != null)
      caching = false;
    
    // Short-circuiting on caching means isImpersonate is only called when the descriptor was found
    // non-null.
    boolean impersonate = caching && table.getDataSourceDescriptor().isImpersonate();
    
    StringArray choices;    
    
    if (caching && !fresh)
      {
      choices = getFromCache(json, table, fieldFullName, impersonate ? userDsId : null);
      if (choices != null)
        return choices;
      }
    
    // A fresh request deletes the matching rows even when caching is off for this call; in that
    // case impersonate is false, so rows with a null user are removed.
    if (fresh)
      clearCache(table, fieldFullName, impersonate ? userDsId : null);

    Date startTime = new Date();
    
    choices = generatePickList(table, fieldFullName, function, filterCondition);
    // Integer division truncates, so 4999 ms counts as 4 seconds and is not cached by the check
    // below.
    long seconds = (new Date().getTime() - startTime.getTime()) / 1000;
    
    // only slow pick lists are worth caching
    if (caching && seconds >= 5)
      putInCache(seconds, table, fieldFullName, choices, impersonate ? userDsId : null);
    
    return choices;
    }
    
  private void clearCache(TableDescriptor table, String fieldFullName, String userDsId) throws QueryException
    {
    Query query = new Query("as_picklist_cache");
    query.addCondition("table", table.getId());
    query.addCondition("user", userDsId);
    query.addCondition("field_name", fieldFullName);
    
    query.deleteAll();
    }
  
  private void putInCache(long seconds, TableDescriptor table, String fieldFullName, StringArray choices, String user) throws QueryException 
    {
    String expiration = calcExpiration(seconds);
    
    Query query = new Query("as_picklist_cache");
    query.setValue("table", table.getId());
    query.setValue("expiration", expiration);
    query.setValue("field_name", fieldFullName);
    query.setValue("user", user);
    query.setValue("data", new JSONArray(choices).toString());
    query.insert();
    }

  private String calcExpiration(long seconds)
    {
    // Lists that took 5 to 9 seconds expire after 8 days; 10 seconds or more keeps them for 30
    // days.
    int days = seconds < 10 ? 8 : 30;
    CalendarUtil cu = new CalendarUtil();
    return cu.daysFromToday(days);
    }

  private StringArray getFromCache(JSONObject json, TableDescriptor table, String fieldFullName, String userDsId) throws QueryException, JSONException, ParseException
    {
    Query query = new Query("as_picklist_cache");    
    
    try
      {
      query.addCondition("table", table.getId());
      query.addCondition("user", userDsId);
      query.addCondition("field_name", fieldFullName);
      // Only rows whose expiration string compares greater than the current time string are
      // returned, so expired rows are skipped but not deleted here.
      query.addCondition(new PredicateCondition("expiration", Operator.GT, StringUtil.now()));
    
      query.query();
      
      // Only the first matching row is read; with duplicates for the same key the rest are
      // ignored.
      if (!query.next())
        return null;
      
      addAsOfInformationToJSON(json, query.getValue("ds_created"));
      
      return new StringArray(new JSONArray(query.getValue("data")));
      }
    finally
      {
      // Closing in finally also runs on the early null return and when parsing the cached data
      // throws.
      query.close();
      }
    }

  private void addAsOfInformationToJSON(JSONObject json, String created) throws ParseException, JSONException
    {
    Date createdDate = StringUtil.dateFromString(created);
    
    // Age is truncated to whole minutes: 59 gives "59 minutes ago", 150 gives "2 hours ago", and
    // 1440 or more shows the creation month and day.
    long minutes = (new Date().getTime() - createdDate.getTime()) / 60000;
    
    String asOf;
    if (minutes < 60)
      asOf = minutes + " minutes ago";
    else if (minutes < 60 * 24)
      asOf = (minutes / 60) + " hours ago";
    else
      {
      SimpleDateFormat format = new SimpleDateFormat("MMMMM d");
      asOf = format.format(createdDate);
      }
    
    json.put("as_of", asOf);
    }
  }
