package as;

import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Preference;
import ds.QueryException;
import ds.StringUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Dashboard publishing options. The options are stored on the dashboard row, and
 * the hide title and republish frozen views settings are also saved as user
 * preferences, used as defaults for dashboards without stored options.
 */
public class DashboardPublishingOptions  implements IAppConstants, IConstants {
   /**
    * Preference keys look like "dashboard_publishing_option_hide_title".
    */
   private static final String PREFERENCE_PUBLISHING_OPTION_PREFIX = "dashboard_publishing_option_";

   private boolean fHideTitle;
   private boolean fRepublishFrozenViews;

   private int fRotateTabs;
   private int fRefresh;
   
   /*
    * Constructor.
    */
   public DashboardPublishingOptions(HttpServletRequest request) {
      // When rotate_tabs or refresh is missing or unparseable, the String setters leave the field
      // at 0.
      setHideTitle(StringUtil.checkTrue(request.getParameter("hide_title")));

      setRepublishFrozenViews(StringUtil.checkTrue(request.getParameter("republish_frozen_views")));

      setRotateTabs(request.getParameter("rotate_tabs"));
      setRefresh(request.getParameter("refresh"));

   }  // end of constructor

   /*
    * Constructor that reads the values from a dashboard row.
    */
   public DashboardPublishingOptions(IRow row) throws QueryException {
      setHideTitle(row.getBooleanValue("hide_title"));
      setRepublishFrozenViews(row.getBooleanValue("republish_frozen_views"));
      setRotateTabs(row.getIntValue("rotate_tabs", 0));
      setRefresh(row.getIntValue("refresh", 0));
      
   }  // end of constructor

   /*
    * Private empty constructor.
    */
   private DashboardPublishingOptions() {
      
   }  // end of constructor

   /*
    * Create a new publishing options from a JSON string
    * (as used for dashboard.publishing_options)
    */
   private static DashboardPublishingOptions fromJSONString(String optionsString)
                                                                   throws JSONException {
      // Fields start at false and 0, and any key absent from the JSON keeps that value.
      DashboardPublishingOptions options = new DashboardPublishingOptions();
      JSONObject json = new JSONObject(optionsString);
       
      if (json.has("hide_title")) {
         options.setHideTitle(StringUtil.checkTrue(json.getString("hide_title")));
      }

      if (json.has("republish_frozen_views")) {
         options.setRepublishFrozenViews(StringUtil.checkTrue(json.getString("republish_frozen_views")));
      }

      if (json.has("rotate_tabs")) {
         options.setRotateTabs(json.getString("rotate_tabs"));
      }

      if (json.has("refresh")) {
         options.setRefresh(json.getString("refresh"));
      }
      
      return options;
      
   }  // end of fromJSONString

   /*
    * Save the options on the dashboard row and save hide title and republish
    * frozen views as preferences for the current user.
    */
   public void savePreferences(IRow dashboardRow) throws DataServerException, JSONException {
      // The row is updated first. Only the two boolean settings become user preferences, while
      // rotate_tabs and refresh are stored on the row only.
      dashboardRow.setValue("publishing_options", this.toJSONString());
      dashboardRow.update();
      setPreference("hide_title", String.valueOf(fHideTitle));
      setPreference("republish_frozen_views", String.valueOf(fRepublishFrozenViews));

   }  // end of savePreferences
   
   /*
    * Get all options in JSON format (for storing in as_dashboard.publishing_options).
    */
   public String toJSONString() throws JSONException {
     JSONObject json = new JSONObject();
      
     // All values are written as strings, for example
     // {"hide_title":"true","republish_frozen_views":"false","rotate_tabs":"30","refresh":"0"}.
     // This matches fromJSONString, which reads them with getString and parses them.
     json.put("hide_title", fHideTitle? "true" : "false");
     json.put("republish_frozen_views", fRepublishFrozenViews? "true" : "false");
     json.put("rotate_tabs", String.valueOf(fRotateTabs));
     json.put("refresh", String.valueOf(fRefresh));
     
     return json.toString();
     
   }  // end of toJSONString

   /*
    * Set a single publishing option.
    */
   private void setPreference(String fieldName, String value) throws DataServerException {
      Preference preference = new Preference();
      preference.setUserPreference(PREFERENCE_PUBLISHING_OPTION_PREFIX + fieldName, value);
      
   }  // end of setPreference

   /*
    * Get a single publishing option.
    */
   private static String getPreference(String fieldName) throws DataServerException {
      // An unset preference comes back as an empty string, which getDefaults turns into "false".
      return new Preference().getUserPreference(PREFERENCE_PUBLISHING_OPTION_PREFIX + fieldName, "");
      
   }  // end of getPreference
   
   /*
    * Get all default publishing options as a JSON object.
    */
   public static JSONObject getDefaults(IRow dashboardRow)
                                             throws DataServerException, JSONException {
      JSONObject json = new JSONObject();
      String optionsString = dashboardRow.getValue("publishing_options");

      DashboardPublishingOptions options = null;
      
      // A null or empty options string falls back to the user preferences. A malformed string
      // throws JSONException instead.
      if (!StringUtil.empty(optionsString)) {
        options = DashboardPublishingOptions.fromJSONString(optionsString);
      }
     
      // Preferences hold only the two booleans, so rotate_tabs and refresh default to "0" here.
      if (options == null) {
         String value = getPreference("hide_title");
         json.put("hide_title", StringUtil.empty(value)? "false" : value);

         value = getPreference("republish_frozen_views");
         json.put("republish_frozen_views", StringUtil.empty(value)? "false" : value);

         json.put("rotate_tabs", "0");
         json.put("refresh", "0");
      }
      else {        
         json.put("hide_title", options.isHideTitle()? "true" : "false");
         json.put("republish_frozen_views", StringUtil.nullToBlank(options.isRepublishFrozenViews()? "true" : "false"));

         json.put("rotate_tabs", String.valueOf(options.getRotateTabs()));
         json.put("refresh", String.valueOf(options.getRefresh()));
      }
      
      return json;
      
   }  // end of getDefaults

   public void setHideTitle(boolean hideTitle) {
      fHideTitle = hideTitle;
   }

   public boolean isHideTitle() {
      return fHideTitle;
   }

   public void setRepublishFrozenViews(boolean republishFrozenViews) {
      fRepublishFrozenViews = republishFrozenViews;
   }

   public boolean isRepublishFrozenViews() {
      return fRepublishFrozenViews;
   }

   /**
    * @param rotateTabs the rotateTabs to set
    */
   public void setRotateTabs(int rotateTabs) {
     fRotateTabs = rotateTabs;
   }

   /**
    * @return the rotateTabs
    */
   public int getRotateTabs() {
     return fRotateTabs;
   }
   
   /**
    * Set rotate tabs from string - does not affect the 
    * current setting if the string cannot be parsed.
    */
   public void setRotateTabs(String value) {
      // Empty or unparseable text keeps the current value. There is no range check, so "-5" is
      // stored as -5.
      if (StringUtil.empty(value)) {
        return;
      }
      
      try {
        setRotateTabs(Integer.parseInt(value));
      }
      catch (NumberFormatException e) {
        // don't do anything
      }
   }
   

   /**
    * @param refresh the refresh to set
    */
   public void setRefresh(int refresh) {
     fRefresh = refresh;
   }

   /**
    * @return the refresh
    */
   public int getRefresh() {
     return fRefresh;
   }
   
   /**
    * Set refresh from string - does not affect the 
    * current setting if the string cannot be parsed.
    */
   public void setRefresh(String value) {
      // The same parsing rules as setRotateTabs(String) apply: empty or bad text keeps the current
      // value, and any int, including negatives, is accepted.
      if (StringUtil.empty(value)) {
        return;
      }
      
      try {
        setRefresh(Integer.parseInt(value));
      }
      catch (NumberFormatException e) {
        // don't do anything
      }
   }
   
}  // end of DashboardPublishingOptions class
