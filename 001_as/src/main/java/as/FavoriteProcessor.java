/*
 * Handles favorites requests from the browser, choosing a handler from the s_action parameter.
 * change_order renumbers the current user's as_favorite rows to follow the order of a JSON array,
 * and move_favorite_to_tag_folder adds a tag to a view and then deletes the view's favorite entry.
 * process stores the request and response in fields before dispatching, and
 * processChangeOrderRequest reads them from there, so process must run first. Each handler reports
 * its outcome through writeJSONOutput with a success flag, and an exception that escapes a handler
 * ends in the error page.
 */
package as;

import ds.DataServerException;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This processor performs actions related to "favorites".
 * Currently the actions supported are:
 * <ul>
 *   <li>change order of list items (favorites)</li>
 *   <li>move item to a tag folder</li>
 * </ul>
 */
public class FavoriteProcessor extends Processor implements IAppConstants {
   /**
    * Favorite builds tag folder parameters as this prefix followed by the URL-encoded tag, and the
    * move handler strips it off to get the tag back.
    */
   public static final String TAG_FOLDER_PREFIX = "ds_tags=";
   
   // supported requests
   private static final String ACTION_MOVE_FAVORITE_TO_TAG_FOLDER = "move_favorite_to_tag_folder";
   /**
    * Values of the s_action request parameter that process compares against.
    */
   private static final String ACTION_CHANGE_ORDER           = "change_order";
   
   // request parameters
   private static final String PARAM_ITEMS                   = "items";
   /**
    * URL-encoded parameters of the target tag folder, such as ds_tags=my%20tag.
    */
   private static final String PARAM_TAGS_PARAMETERS         = "tags_parameters";
   /**
    * Id of the view being moved, looked up through ViewFactory.getViewById.
    */
   private static final String PARAM_ITEM_VIEW               = "item_view";
   /**
    * Parameters of the favorite to delete once the view is tagged.
    */
   private static final String PARAM_ITEM_PARAMETERS         = "item_parameters";

   // fields
   private HttpServletRequest  fRequest;
   /**
    * Assigned on every process call; processChangeOrderRequest reads these fields instead of
    * taking the request and response as arguments.
    */
   private HttpServletResponse fResponse;

   public FavoriteProcessor(HttpServlet servlet, String servletPath) {
      super(servlet, servletPath);
   }

   public FavoriteProcessor(Processor processor, String servletPath) {
      super(processor, servletPath);
   }

   @Override
   public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      fRequest  = request;
      fResponse = response;
      try {
         // If s_action matches neither action, neither branch runs and nothing is written here.
         if        (checkParameter(request, "s_action", ACTION_CHANGE_ORDER)) {
            processChangeOrderRequest();
         } else if (checkParameter(request, "s_action", ACTION_MOVE_FAVORITE_TO_TAG_FOLDER)) {
            processMoveFavoriteToTagFolderRequest(request, response);
         }
      } catch (Exception e) {
         // Also catches a JSONException thrown by the move handler.
         logExceptionAndReturnErrorPage(request, response, e, "error processing favorites request");
      }
   }
   
   private void processChangeOrderRequest() throws DataServerException, IOException {
      try {
          JSONObject result  = new JSONObject();
          // The array index sets the new order, so index 0 gives order 1.
          JSONArray  items   = new JSONArray(getParameter(fRequest, PARAM_ITEMS));
          Query      query   = new Query("as_favorite");
          boolean    success = true;
          try {
             query.addUserCondition();
             query.query();
             // Each favorite row is compared with every item in turn. Rows that match no item keep
             // their old order. For example, items [{A,""},{B,"ds_tags=x"}] give A order 1 and B
             // order 2.
             while (query.next()) {
                String currentId = query.getValue("object_id");
                // Null parameters become blank so that they match an item whose parameters are "".
                String currentUrlParameters = StringUtil.nullToBlank(query.getValue("parameters"));
                for (int i = 0; i < items.length(); i++) {
                   JSONObject item = items.getJSONObject(i);
                   String id = item.getString("object_id");
                   String urlParameters = item.getString("parameters");
                   if (id.equals(currentId) && urlParameters.equals(currentUrlParameters)) {
                      query.setIntValue("order", i+1);
                      query.update();
                      // The first matching item wins, so an item repeated in the array keeps its
                      // earliest position.
                      break;
                   }
                }
             }
          } catch (QueryException e) {
             // Rows updated before the failure stay updated, and the reply carries the error
             // message with success false.
             success = false;
             result.put("message", e.getMessage());
          } finally {
             query.close();
          }
          writeJSONOutput(fResponse, result, success);
      } catch (JSONException e) {
         logExceptionAndReturnErrorPage(fRequest, fResponse, e, "error processing favorites request");
      }
   }
   
   /**
    * Move the given item to the tag folder.
    * @param request
    * @param response
    * 
    * @throws IOException
    * @throws JSONException
    * @throws DataServerException
    */
   private void processMoveFavoriteToTagFolderRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException, DataServerException {
      String tagParameters  = getParameter(request, PARAM_TAGS_PARAMETERS);
      String itemView       = getParameter(request, PARAM_ITEM_VIEW);
      String itemParameters = getParameter(request, PARAM_ITEM_PARAMETERS);
      JSONObject result     = new JSONObject();
      
      View view = new ViewFactory().getViewById(itemView);
      if (view == null) {
         result.put("message", "The view being moved was not found");
         writeJSONOutput(response, result, false);
      } else {
         IRow viewRow = view.getViewRow(); 
         // The move is allowed only for a writable view or one owned by the current user.
         if (view.canWrite() || (new ViewSecurity(viewRow)).isOwnedByCurrentUser()) {
            
            // ds_tags=my%20tag
            tagParameters = URLDecoder.decode(tagParameters, "UTF-8");
            
            String prefix = TAG_FOLDER_PREFIX;
            // Rejects input that lacks the prefix or has nothing after it.
            if (!tagParameters.startsWith(prefix) || (tagParameters.length() == prefix.length())) {
               result.put("message", "Error: missing tags");
               writeJSONOutput(response, result, false);
               return;
            }
            String tag = tagParameters.substring(prefix.length());
            // only a single tag is accepted
            if (StringUtil.splitCSV(tag).length > 1) {
               result.put("message", "Error: single tag expected");
               writeJSONOutput(response, result, false);
               return;
            }
            //the backslash is reserved and not allowed in a tag
            if (tag.contains("\\")) {
               result.put("message", "Sorry, a tag cannot contain a backslash. The backslash character is reseved for future use.");
               writeJSONOutput(response, result, false);
               return;
            }
            //add the tag to the view if it's not already there
            String existingTags = viewRow.getValue("tags");
            // With no existing tags the new tag becomes the whole value. Otherwise it is appended
            // to the CSV list only if it is not already there.
            if (StringUtil.empty(existingTags)) {
              viewRow.setValue("tags", tag);
              viewRow.update();
            }else{
              StringArray list = new StringArray(StringUtil.splitCSV(existingTags));
              // Quotes are stripped before the duplicate check and before the tag is appended.
              tag = StringUtil.stripQuotes(tag);
              if (!list.contains(tag)) {
                list.add(tag);
                viewRow.setValue("tags", StringUtil.joinCSV(list));
                viewRow.update();
              } 
            }
            
            //delete the favorite as now it should appear in tag folder
            Favorite favorite = new Favorite();
            // Deletes the current user's favorite that matches this view and the item parameters.
            favorite.removeFavorite(viewRow.getUniqueId(), itemParameters);
            writeJSONOutput(response, result, true);
         } else {
            // Without permission the reply fails with no message.
            writeJSONOutput(response, result, false);
         }
      }
   }
}
