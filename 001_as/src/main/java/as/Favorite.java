package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Provides method that are useful for dealing with as_favorite records.
 */
public class Favorite implements IAppConstants, IConstants {

   /**
    * Query as_favorite to see if the specific object and parameters are favorited for the current user.
    * @param objectsId - e.g. ds_user_1
    * @param urlParameters may be null
    * @return true if the object is configured as a favorite, false otherwise
    */
   public boolean isFavorite(String objectsId, String urlParameters) throws QueryException {
     // Uses the current user's ds id.
     return isFavorite(objectsId, urlParameters, DataServer.getUserDsId());
   }

   /**
    * Query as_favorite to see if the specific object and parameters are favorited for the specified user.
    * @param objectsId - e.g. ds_user_1
    * @param urlParameters may be null
    * @param userDsId whose favorites will be queryed
    * @return true if the object is configured as a favorite, false otherwise
    */
   public boolean isFavorite(String objectsId, String urlParameters, String userDsId) throws QueryException {
      Query query = new Query("as_favorite");
      try {
         query.addCondition("object_id", objectsId);
         // emptyToNull makes "" and null parameters match the same stored rows.
         query.addCondition("parameters", StringUtil.emptyToNull(urlParameters));
         query.addCondition("user", userDsId);
         query.query();
         // True if at least one row matched; duplicates are not counted.
         return query.next();
      } finally {
         query.close();
      }
   }

   /**
    * Given an objectId, chagne the associated name and label
    * @param objectId
    * @param urlParameters
    * @param newName
    * @param newLabel
    * @throws QueryException
    */
   public void renameFavorite(String objectId, String urlParameters, String newName, String newLabel) throws QueryException {
      Query query = new Query("as_favorite");
      try {
         query.addCondition("object_id", objectId);
         query.addCondition("user", DataServer.getUserDsId());
         query.query();
         while(query.next()) {
            // Favorites that are not tag folders are renamed whatever their parameters. Tag folder
            // rows are renamed only when the parameters match.
            if (query.getValue("type").equals("tags")) {
               String params = StringUtil.emptyToNull(query.getValue("parameters"));
               // Both sides are normalised the same way, so "" and null compare equal.
               urlParameters = StringUtil.emptyToNull(urlParameters);
               
               // tag folder favorites must also match the parameters
               if (!params.equals(urlParameters)) continue; 
            }
           
            query.setValue("name", newName);
            query.setValue("label", newLabel);
            query.update();
         }
      } finally {
         query.close();
      }
   }
   
   /**
    * Either changes or removes the favorite-ignore if it's a duplicate
    * @param viewRow
    * @param urlParameters
    * @param favorite
    * @param label
    * @param position
    * @throws QueryException 
    */
   public void setFavorite(IRow viewRow, String urlParameters, boolean favorite, String label, int position) throws QueryException {
      if (favorite) {
         // Adds only when absent, so repeated calls never create duplicates. A null user means the
         // current user.
         if (!isFavorite(viewRow.getUniqueId(), urlParameters)) {
            makeViewFavorite(viewRow, urlParameters, null, position, label);
         }
      } else {
         // Removes at most one matching row; see removeFavorite.
         removeFavorite(viewRow.getUniqueId(), urlParameters);
      }
   }

   public void setFavoriteDashboard(IRow dashboardRow, String urlParameters, boolean favorite, String label, int position) throws QueryException {
      if (favorite) {
         if (!isFavorite(dashboardRow.getUniqueId(), urlParameters)) {
            makeDashboardFavorite(dashboardRow, urlParameters, null, position, label);
         }
      } else {
         removeFavorite(dashboardRow.getUniqueId(), urlParameters);
      }
   }

   /**
    * Query as_favorite to remove the specified object and parameters from the favorite list for the current user.
    * @param objectId - e.g. ds_user_1
    * @param urlParameters may be null
    * @throws QueryException
    */
   public void removeFavorite(String objectId, String urlParameters) throws QueryException {
      Query query = new Query("as_favorite");
      try {
         query.addCondition("object_id", objectId);
         query.addCondition("parameters", StringUtil.emptyToNull(urlParameters));
         query.addCondition("user", DataServer.getUserDsId());
         query.query();
         if (query.next()) {
            // Only the first matching row is deleted, so any duplicates remain.
            query.delete();
         }
      } finally {
         query.close();
      }
   }

   /**
    * Makes the given View favorite for the current user. This does not check for duplicates before
    * adding the favorite. This will add the favorite at the end of the list.
    * @param viewRow the view being added to the favorite list
    * @param urlParameters
    * @throws QueryException 
    */
   public void makeViewFavorite(IRow viewRow, String urlParameters) throws QueryException {
      // Position 0 appends after the current greatest order.
      makeViewFavorite(viewRow, urlParameters, null, 0);
   }

   /**
    * Makes the given View favorite for the given user. This does not check for duplicates before
    * adding the favorite. Adds the favorite as given; if position is beyond the end of the list,
    * the effect is the same as inserting at the end of the list. Specifying position < 1 causes
    * it to be added to the end of the list.
    * @param viewRow the view being added to the favorite list
    * @param userDsId
    * @param position insertion index in the list; 1 to insert at beginning
    * @throws QueryException
    */
   public void makeViewFavorite(IRow viewRow, String urlParameters, String userDsId, int position) throws QueryException {
      makeViewFavorite(viewRow, urlParameters, userDsId, position, null);
   }

   /**
    * As above, but optionally provide a label for the favorite, if null uses the one in the view
    * @param viewRow
    * @param urlParameters
    * @param userDsId
    * @param position
    * @throws QueryException 
    */
   public void makeViewFavorite(IRow viewRow, String urlParameters, String userDsId, int position, String label) throws QueryException {
      String name  = viewRow.getValue("name");
      // Scorecard views and groups are stored as "scorecard" rather than the view's own type.
      String type  = (View.isScorecardView(viewRow) || View.isScorecardGroup(viewRow)) ? "scorecard" : viewRow.getValue("type");
      // An empty label falls back to the view's label.
      label = StringUtil.empty(label) ? viewRow.getValue("label") : label;
      makeFavorite(getViewTableId(), viewRow.getUniqueId(), name, type, urlParameters, userDsId, position, label);
   }

   public void makeDashboardFavorite(IRow dashboardRow, String urlParameters, String userDsId, int position, String label) throws QueryException {
      String name  = dashboardRow.getValue("name");
      String type  = "dashboard";
      label = StringUtil.empty(label) ? dashboardRow.getValue("label") : label;
      makeFavorite(getDashboardTableId(), dashboardRow.getUniqueId(), name, type, urlParameters, userDsId, position, label);
   }
   
   
   /**
    * Inserts an as_favorite row, moving existing favorites at or after the given position one step back.
    */
   private void makeFavorite(String tableId, String objectId, String name,
         String type, String urlParameters, String userDsId, int position, String label) throws QueryException {
      //if explicit position is < 1 then add it at the end - same as other favorites
      if (position < 1) {
         // Appends: the result is one more than the current greatest order, or 1 when the user has
         // none.
         position = getNextFavoriteOrder(userDsId);
      }
      else{ //try to manage favorites index manually
         Query query = new Query("as_favorite");//update all favorites forward from position
         try {
            // Shifts every order >= position up by one to free the slot. For example, inserting at
            // 2 into 1,2,3 gives 1,3,4, and the new row takes 2. A position past the end shifts
            // nothing and may leave a gap.
            query.addCondition(new PredicateCondition("order", Operator.GE, String.valueOf(position)));
            if (userDsId != null){
               query.addCondition("user", userDsId);
            }
            else{
               // The shift must target the same user as the insert below, otherwise another user's
               // orders would move.
               query.addUserCondition();
            }
            query.query();
            while(query.next()) {
               String order = query.getValue("order");
               query.setValue("order", StringUtil.addOne(order));
               query.update();
            } 
         } finally {
            query.close();
         }
      }

      Query insert = new Query("as_favorite");
      if (userDsId != null) {
         // When inserting for another user, the row takes that user's tenant with tenant
         // separation overridden. If the user row is missing, no tenant is set explicitly.
         IRow user = Query.querySingleRow("ds_user", userDsId);
         if (user != null) {
            insert.setOverrideTenantSeparation(true);
            insert.setValue("ds_tenant", user.getValue("ds_tenant"));
         }
         insert.setValue("user", userDsId); 
      }
      else{
         insert.setUserValue();
      }
      insert.setValue("object_id", objectId);
      insert.setValue("name", name);
      insert.setValue("label", label);
      insert.setValue("object_table", tableId);
      // Tag folder favorites (as_user_views with ds_tags parameters) get type "tags", which
      // renameFavorite relies on to compare parameters.
      if (name.equals("as_user_views") && StringUtil.nullToBlank(urlParameters).contains("ds_tags")) {
         type = "tags"; //if tag folder special type
      }
      insert.setValue("type", type);
      insert.setIntValue("order", position);
      insert.setValue("parameters", StringUtil.emptyToNull(urlParameters));
      insert.insert();
   }

   /**
    * Gets the table id for the as_view table.
    * @return
    * @throws QueryException
    */
   private String getViewTableId() throws QueryException {
      try {
         return DataServer.getSystemTableId("as_view");
      } catch (DataServerException e) {
         throw new QueryException(e);
      }
   }

   private String getDashboardTableId() throws QueryException {
      try { 
         return DataServer.getSystemTableId("as_dashboard");
      } catch (DataServerException e) {
         throw new QueryException(e);
      }
   }

   
   /**
    * Gets the next favorite order to use for the given user, or the current user if userDsId is null.
    * If there are no favorites for the user then 1 is returned. Otherwise one more than the current
    * greatest order is returned.
    * @param userDsId
    * @return
    * @throws QueryException
    */
   private int getNextFavoriteOrder(String userDsId) throws QueryException {
      Query query = new Query("as_favorite");
      try {
         if (userDsId != null) {
            query.addCondition("user", userDsId);
         }
         else{
            query.addUserCondition();            
         }
         // Query the greatest favorite order (orders may have gaps: 1,3,5, etc.)
         query.addGroupExpression("order", "max", "order");
         query.query();
         if (!query.next()) return 1;
         String value = query.getValue("order");
         // An empty aggregate value means the user has no favorites yet.
         if (StringUtil.empty(value)) return 1;
         // For example, orders 1,3,5 give 6.
         return Integer.parseInt(value) + 1;
      } finally {
         query.close();
      }
   }
   
   /**
    * Update the type of as_favorite records matching the given objects id and user id.
    * @param objectId
    * @param newType
    * @throws QueryException
    */
   public void updateFavoriteType(String objectId, String newType) throws QueryException {
      Query query = new Query("as_favorite");
      try {
         query.addCondition("object_id", objectId);
         query.addCondition("user", DataServer.getUserDsId());
         query.query();
         while (query.next()) {
            query.setValue("type", newType);
            query.update();
         }
      } finally {
         query.close();
      }
   }
   
   /**
    * Delete the current user's as_favorite view row with the given view name.
    * @param name of view
    * @throws QueryException 
    */
   public void deleteOrphanedFavoriteView(String name) throws QueryException {
      Query query = new Query("as_favorite");
      try {
         // Restricting to the as_view table id keeps a dashboard favorite with the same name from
         // being deleted.
         query.addCondition("object_table", getViewTableId());
         query.addCondition("user", DataServer.getUserDsId());
         query.addCondition("name", name);
         query.query();
         if (query.next()) {
            query.delete();
         }
      } finally {
         query.close();
      }
   }
   
   // makes a tag folder favorite for the given user unless it already exists
   // passes label = tag by default
   public void addFavoriteFolder(String tag, String userDsId) throws QueryException {
      // The tag itself serves as the label.
      addFavoriteFolder(tag, userDsId, tag);
    }
   private void addFavoriteFolder(String tag, String userDsId, String label) throws QueryException {
      try {
         // For example, the tag "my tag" becomes "ds_tags=my+tag", because URLEncoder encodes a
         // space as '+'.
         String urlParameters = FavoriteProcessor.TAG_FOLDER_PREFIX + URLEncoder.encode(tag, "UTF-8");
         View folder = new ViewFactory().getViewByName("as_user_views");
         // A new folder is inserted at position 1, shifting existing favorites up.
         if (!isFavorite(folder.getViewRow().getUniqueId(), urlParameters, userDsId)) {
            //add tag
            makeViewFavorite(folder.getViewRow(), urlParameters, userDsId, 1, label);
         }
      } catch (UnsupportedEncodingException e) {
         throw new QueryException(e);
      }
   }
}
