/*
 * Serves HTTP requests that read and edit field metadata kept in the ds_field and ds_table rows.
 * It lists a data source's tables and a table's fields, updates or deletes fields, adds SQL
 * expression fields, edits choice lists, and manages named drill-down hierarchies. A hierarchy is
 * stored as hierarchy, drill_up and drill_down values on each field row. process dispatches first
 * on the second path item and then on the s_action parameter. Each write goes through Query or
 * IRow and then removes the affected TableDescriptor from DataServer's cache, so the next
 * descriptor lookup is rebuilt from the changed rows.
 */
package as;

import ds.DataAccess;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.Dictionary;
import ds.FieldDescriptor;
import ds.IDataAccess;
import ds.IRow;
import ds.JSONUtil;
import ds.Operator;
import ds.OrderedStringSet;
import ds.PredicateCondition;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;
import ds.TableDescriptor;
import ds.UniqueIndexException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldProcessor 
   extends Processor
   implements IAppConstants
{
   /**
    * Matched against the second path item in process; the ACTION_ constants below are matched
    * against the s_action parameter instead.
    */
   private static final String TABLES_REQUEST
      = "tables";
   private static final String FIELDS_REQUEST
      = "fields";
   private static final String UPDATE_REQUEST
      = "update";
   private static final String ACTION_HIERARCHY_LIST
      = "get_hierarchy_list";
   private static final String ACTION_GET_HIERARCHY
      = "get_hierarchy";
   private static final String ACTION_ADD_HIERARCHY
      = "add_hierarchy";
   private static final String ACTION_EDIT_HIERARCHY
      = "edit_hierarchy";
   private static final String ACTION_REMOVE_HIERARCHY
      = "remove_hierarchy";
   private static final String ACTION_UPDATE_FIELD_CHOICES
      = "update_field_choices";
   private static final String ACTION_ADD_SQL_EXPRESSION_FIELD 
      = "add_sql_expression_field";
   /**
    * Caps how many distinct values generateChoiceList reads when a field is switched to the choice
    * type; groups past the first 1000 are not added as choices.
    */
   private static final int CHOICE_LIST_LIMIT
      = 1000;
   /**
    * Sent by processUpdate when updateField raises UniqueIndexException, which can only surface
    * from the reference-type path that adds indexes on the target field.
    */
   private static final String UNIQUE_INDEX_FAILURE
      = "The request could not be completed. To serve as a key for the "
         + "target table, the target field must have no duplicate values. "
         + "Please select a field that uniquely identifies records in the "
         + "target table.";
   
   /**
    * Both constructors pass rootPath to Processor unchanged; one takes the servlet, the other a
    * parent processor.
    */
   public FieldProcessor(HttpServlet callingServlet, String rootPath)
   {
      super(callingServlet, rootPath);
   }
   
   public FieldProcessor(Processor parent, String rootPath)
   {
      super(parent, rootPath);
   }
   
   /**
    * The path checks for tables, fields and update run first, and each one returns after writing
    * its response. Otherwise s_action selects delete, a choice-list update, a hierarchy action or
    * a new SQL expression field. A request matching none of these writes nothing. Any exception is
    * passed to logExceptionAndReturnErrorPage, including JSONException from malformed JSON
    * parameters and QueryException from the helpers.
    */
   public void process(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException 
   {
      try {
         if(checkPathItem(1, TABLES_REQUEST))
         {
            String dataSourceId
               = getParameter(req, "dataSource");
            // The response echoes dataSource next to the table list, so the caller can tell which
            // source the list belongs to.
            JSONArray tables
               = getTableNamesFromDataSource(dataSourceId);
            JSONObject json = new JSONObject();
            json.put("tables", tables);
            json.put("dataSource", dataSourceId);
            writeJSONOutput(resp, json, true);
            return;
         }
         else if(checkPathItem(1, FIELDS_REQUEST))
         {
            String dataSourceId
               = getParameter(req, "dataSource");
            String tableName
               = getParameter(req, "tableName");
            JSONArray fields
               = getTableFields(dataSourceId, tableName);
            JSONObject json = new JSONObject();
            json.put("fields", fields);
            writeJSONOutput(resp, json, true);
            return;
         }
         else if(checkPathItem(1, UPDATE_REQUEST))
         {
            processUpdate(req, resp);
            return;
         }
         
         // Shared response body for the s_action branches; the delete and SQL expression branches
         // write their own responses and leave it unused.
         JSONObject json = new JSONObject();
         if(checkParameter(req, "s_action", "delete"))
            processDelete(req, resp);
         else if(checkParameter(req, "s_action", ACTION_UPDATE_FIELD_CHOICES))
         {
            String fieldId = getParameter(req, "fieldId");
            String dataSourceId = getParameter(req, "dataSource");
            // choiceList must be JSON array text; malformed text throws JSONException here, before
            // any permission check, and ends in the error page.
            JSONArray list = new JSONArray(getParameter(req, "choiceList"));
            String choiceSortBy = getParameter(req, "choice_sort_by");
            DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);         
            // Demo sources are read-only, only tenant_admin may edit, and the field id must belong
            // to the named data source. Without the last check, a valid dataSource could be paired
            // with a field from a different source.
            if(dsd.isDemo() || !DataServer.userHasRole("tenant_admin")
               || !fieldBelongsToDataSource(fieldId, dataSourceId))
            {
               json.put("message", "You do not have the necessary role to perform this action");
               writeJSONOutput(resp, json, false);
               return;
            }

            // The sort value must be one of the choices defined for the choice_sort_by column of
            // ds_field.
            if(!validateChoiceField("ds_field", "choice_sort_by", choiceSortBy))
            {
               json.put("message", "Invalid choice-list sort by");
               writeJSONOutput(resp, json, false);
               return;
            }
            
            // This runs before updateFieldChoices. When the sort value changed, the cached
            // descriptor has therefore already been dropped by the time updateFieldChoices fetches
            // one.
            updateFieldChoiceSortBy(fieldId, dataSourceId, choiceSortBy);
            
            updateFieldChoices(list, fieldId, dataSourceId);
            
            writeJSONOutput(resp, null, true);
            return;
         }
         else if(checkParameter(req, "s_action", ACTION_HIERARCHY_LIST))
         {
            // Each hierarchy action needs checkAdmin to pass and then write access to the table.
            // When checkAdmin fails, the branch returns without writing anything more itself.
            if(!checkAdmin(resp, false)) return;
            
            String tableDsId = getParameter(req, "tableDsId");
            
            TableDescriptor table
               = DataServer.getTableDescriptorById(tableDsId);
            if(!table.canWrite())
            {
               json.put("message", "You do not have the necessary role to perform this action");
               writeJSONOutput(resp, json, false);
               return;
            }
            
            addHierarchyListToJson(table, json);
            writeJSONOutput(resp, json, true);
         }
         else if(checkParameter(req, "s_action", ACTION_GET_HIERARCHY))
         {
            if(!checkAdmin(resp, false)) return;
            
            String tableDsId = getParameter(req, "tableDsId");
            String name = getParameter(req, "name");
            
            TableDescriptor table
               = DataServer.getTableDescriptorById(tableDsId);
            if(!table.canWrite())
            {
               json.put("message", "You do not have the necessary role to perform this action");
               writeJSONOutput(resp, json, false);
               return;
            }
            
            // getHierarchy throws QueryException when no head field exists for the name, so an
            // unknown name ends in the error page, not in an empty list.
            getHierarchy(table, name, json);
            writeJSONOutput(resp, json, true);
         }
         else if(checkParameter(req, "s_action", ACTION_ADD_HIERARCHY))
         {
            if(!checkAdmin(resp, false)) return;
            
            String tableDsId = getParameter(req, "tableDsId");
            String name = getParameter(req, "name");
            JSONArray hierarchy
               = new JSONArray(getParameter(req, "hierarchy"));
            
            TableDescriptor table
               = DataServer.getTableDescriptorById(tableDsId);
            if(!table.canWrite())
            {
               json.put("message", "You do not have the necessary role to perform this action");
               writeJSONOutput(resp, json, false);
               return;
            }
            // The check covers only names already stored on this table's fields, and it runs
            // before any field row is changed.
            if(getHierarchyList(table).contains(name))
            {
               json.put("message", "Error: a hierarchy named \""
                  +name+"\" alreay exists. Please specify a different name or remove "
                  + "the old hierarchy before re-creating it.");
               writeJSONOutput(resp, json, false);
               return;
            }
            // The cache entry is dropped after all rows are linked, so the next descriptor lookup
            // sees the new drill_up and drill_down values.
            createHierarchy(table, name, hierarchy);
            
            DataServer.removeTableDescriptorFromCache(table);
            json.put("name", name);
            writeJSONOutput(resp, json, true);
         }
         else if(checkParameter(req, "s_action", ACTION_EDIT_HIERARCHY))
         {
            if(!checkAdmin(resp, false)) return;
            
            String tableDsId = getParameter(req, "tableDsId");
            String name = getParameter(req, "name");
            String oldName = getParameter(req, "old_name");
            JSONArray hierarchy
               = new JSONArray(getParameter(req, "hierarchy"));
            
            TableDescriptor table
               = DataServer.getTableDescriptorById(tableDsId);
            if(!table.canWrite())
            {
               json.put("message", "You do not have the necessary role to perform this action");
               writeJSONOutput(resp, json, false);
               return;
            }
            // updateFieldDrillDown refuses any field whose row still carries a hierarchy. Fields
            // in oldName pass this check because removeHierarchy clears them just below, but a
            // field in any other hierarchy is rejected here before anything is written.
            for(int i=0; i<hierarchy.length(); ++i)
            {
               // The check uses the descriptor's view of each field, so a name missing from the
               // table gives a null field and ends in the error page.
               String other = table.getField(hierarchy.getString(i)).getHierarchy();
               if(other != null && !other.equals(oldName))
               {
                  json.put("message", "The field \""+hierarchy.getString(i)
                     + "\" already belongs to the \"" + other
                     + "\" hierarchy. A field cannot belong to more "
                     + "than one hierarchy.");
                  writeJSONOutput(resp, json, false);
                  return;
               }
            }
            // Clearing comes before creating, so fields kept from the old hierarchy have no
            // hierarchy value when updateFieldDrillDown checks them. This is also what allows name
            // to equal oldName or to differ, as in a rename.
            removeHierarchy(tableDsId, oldName);
            createHierarchy(table, name, hierarchy);
            
            DataServer.removeTableDescriptorFromCache(table);
            writeJSONOutput(resp, json, true);
         }
         else if(checkParameter(req, "s_action", ACTION_REMOVE_HIERARCHY))
         {
            if(!checkAdmin(resp, false)) return;
            
            String tableDsId = getParameter(req, "tableDsId");
            String name = getParameter(req, "name");
            
            TableDescriptor table
               = DataServer.getTableDescriptorById(tableDsId);
            if(!table.canWrite())
            {
               json.put("message", "You do not have the necessary role to perform this action");
               writeJSONOutput(resp, json, false);
               return;
            }
            // Clears every field row of this table that carries the name; an unknown name changes
            // nothing and still reports success.
            removeHierarchy(tableDsId, name);
            DataServer.removeTableDescriptorFromCache(table);
            json.put("name", name);
            writeJSONOutput(resp, json, true);
         }
         else if(checkParameter(req, "s_action", ACTION_ADD_SQL_EXPRESSION_FIELD))
            processAddSQLExpressionField(req, resp);
      }
      catch(Exception ex)
      {
         logExceptionAndReturnErrorPage(req, resp, ex,
         "error processing field request");
      }
   }
   
   /**
    * Adds a computed field to a JDBC table. The steps are: check admin and write access, reject
    * demo or non-jdbc sources, validate the inputs, reject a clashing name or label, test-run the
    * expression, then insert the ds_field row as the last field in order.
    */
   private void processAddSQLExpressionField(
      HttpServletRequest req, HttpServletResponse resp)
      throws JSONException, IOException, DataServerException
   {
      if(!checkAdmin(resp, false)) return;
      
      String tableId = getParameter(req, "tableId");
      TableDescriptor table
         = DataServer.getTableDescriptorById(tableId);
      if(!table.canWrite())
      {
         writeJSONUserError(resp, "You do not have the necessary role to perform this action");
         return;
      }

      DataSourceDescriptor dsd
         = table.getDataSourceDescriptor();
      // The null test comes first so that getType is never called on a missing descriptor; the
      // type must equal "jdbc" exactly.
      if(dsd == null || dsd.isDemo() || !dsd.getType().equals("jdbc"))
      {
         writeJSONUserError(resp, "Adding a SQL Expression Field is not allowed for this data source");
         return;
      }
      
      String name = getParameter(req, "name");
      String label = getParameter(req, "label");
      String type = getParameter(req, "type");
      String expression = getParameter(req, "expression");
      
      if(!validateRequired(resp, name, "name")) return;
      if(!validateRequired(resp, label, "label")) return;
      if(!validateChoiceField("ds_field", "type", type))
      {
         writeJSONUserError(resp, "invalid field type");
         return;
      }
      if(!validateRequired(resp, expression, "expression")) return;

      // Name and label are compared case-insensitively against every existing field, so "Total"
      // clashes with "total". The first clash found decides the message.
      for(FieldDescriptor field : table.getFieldList())
      {
         if(field.getName().equalsIgnoreCase(name))
         {
            writeJSONUserError(resp, "The specified name already exists in this table");
            return;
         }
         if(field.getLabel().equalsIgnoreCase(label))
         {
            writeJSONUserError(resp, "The specified label already exists in this table");
            return;
         }
      }
      
      // On failure, the validator has already written the user error, so this method only returns.
      if(!validateSQLExpression(resp, table, name, label, type, expression))
         return;
      
      Query insert = new Query("ds_field");
      insert.setValue("table", table.getId());
      insert.setValue("name", name);
      insert.setValue("label", label);
      insert.setValue("type", type);
      // Places the new field last. For example, a table with 7 fields gives order 8, which assumes
      // orders run 1..n as renumberFields keeps them.
      insert.setIntValue("order", table.getFieldCount() + 1);
      // Numeric types take their default size and scale from FieldDescriptor, and every other type
      // gets size 255 and scale 0, matching the descriptor built for the test query in
      // validateSQLExpression.
      if(FieldDescriptor.isNumeric(type))
      {
         insert.setIntValue("size", FieldDescriptor.getNumericFieldDefaultSize(type));
         insert.setIntValue("scale", FieldDescriptor.getNumericFieldDefaultScale(type));
      }
      else
      {
         insert.setIntValue("size", 255);
         insert.setIntValue("scale", 0);
      }
      insert.setValue("expression", expression);
      insert.insert();
      DataServer.removeTableDescriptorFromCache(table);
      writeJSONOutput(resp, null, true);
   }
   
   /**
    * The candidate field is added to table.copyShallow() rather than to the descriptor that was
    * passed in, and the one-row test query then runs against that copy.
    */
   private boolean validateSQLExpression(
      HttpServletResponse resp,
      TableDescriptor table,
      String name,
      String label,
      String type,
      String expression)
      throws QueryException, IOException, JSONException
   {
      table = table.copyShallow();
      FieldDescriptor field = new FieldDescriptor();
      field.setName(name);
      field.setType(type);
      field.setLabel(label);
      field.setExpression(expression);
      if(field.isNumeric())
         field.setNumericFieldDefaultSizeAndScale();
      else
         field.setSize(255);
      field.setTable(table);
      table.addField(field);
      return validateSQLExpression(resp, table);
   }
   
   /**
    * A one-row query makes the database evaluate the whole field list, expression included. A
    * QueryException becomes a user error and a false result, other exceptions propagate, and the
    * query is closed in every case.
    */
   private boolean validateSQLExpression(
      HttpServletResponse resp, TableDescriptor table)
      throws QueryException, IOException, JSONException
   {
      Query query = new Query(table);
      try {
         query.setLimit(1);
         query.query();
         query.next();
      }
      catch(QueryException ex)
      {
         writeJSONUserError(resp, "SQL Validation failed: " + ex.getMessage());
         return false;
      }
      finally
      {
         query.close();
      }
      return true;
   }
   
   /**
    * Same test query as the overload above, but for callers with no response to write: a failure
    * is rethrown as a QueryException with the same message prefix, and a normal return always
    * yields true.
    */
   private boolean validateSQLExpression(TableDescriptor table)
      throws QueryException, IOException, JSONException 
   {
      Query query = new Query(table);
      try {
         query.setLimit(1);
         query.query();
         query.next();
      }
      catch(QueryException ex)
      {
         throw new QueryException(
            "SQL Validation failed: " + ex.getMessage(), null);
      }
      finally
      {
         query.close();
      }
      return true;
   }
   
   private void processUpdate(
      HttpServletRequest req, HttpServletResponse resp)
   throws DataServerException, QueryException, JSONException, IOException
   {
      String fieldId = getParameter(req, "fieldId");
      String dataSourceId = getParameter(req, "dataSource");
      String label = getParameter(req, "label");
      String type = getParameter(req, "type");
      String targetTable = getParameter(req, "targetTable");
      String targetField = getParameter(req, "targetField");
      boolean useAsLabel = getBooleanParameter(req, "useAsLabel");
      // An empty expression parameter counts as no expression, which matters for the rule in
      // updateField that forbids changing to or from being a SQL expression.
      String expression = StringUtil.emptyToNull(getParameter(req, "expression"));

      DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);          
      JSONObject json = new JSONObject();
      // Same permission rule as the choice-list branch of process: not demo, tenant_admin, and the
      // field must belong to dataSource.
      if(dsd.isDemo() || !DataServer.userHasRole("tenant_admin")
         || !fieldBelongsToDataSource(fieldId, dataSourceId))
      {
         json.put("message", "You do not have the necessary role to perform this action");
         writeJSONOutput(resp, json, false);
         return;
      }
      
      if(!validateChoiceField("ds_field", "type", type))
      {
         json.put("message", "invalid field type");
         writeJSONOutput(resp, json, false);
         return;
      }

      
      try {
         String tableName
            = updateField(
               fieldId, dataSourceId, label, type,
               targetTable, targetField, useAsLabel, expression);
         json.put("fieldId", fieldId);
         json.put("dataSource", dataSourceId);
         json.put("label", label);
         json.put("type", type);
         
         // updateField has dropped the cached descriptor, so this lookup sees the saved changes,
         // including a choice list that generateChoiceList may have just built.
         TableDescriptor td
            = DataServer.getTableDescriptor(dataSourceId, tableName);
         FieldDescriptor fd = td.getFieldById(fieldId);
         json.put("choice_sort_by", fd.getChoiceSortBy());
         json.put("choiceList", fd.getChoiceList().toJSONArray());
         writeJSONOutput(resp, json, true);
      }
      catch(UniqueIndexException ex)
      {
         json.put("message", UNIQUE_INDEX_FAILURE);
         writeJSONOutput(resp, json, false);
      }
   }
   
   /**
    * Deletes one field by its ds_id. Every refusal sends the same role message: missing row, table
    * with no data source, demo source, no tenant_admin role, or a non-expression field on an
    * explore source. On explore sources, only SQL expression fields can be deleted.
    */
   private void processDelete(
      HttpServletRequest req, HttpServletResponse resp)
   throws DataServerException, IOException, JSONException
   {
      String fieldId = getParameter(req, "ds_id");
      
      IRow row = Query.querySingleRow("ds_field", fieldId);
      if(row == null)
      {
         writeJSONUserError(resp, "You do not have the necessary role to perform this action");
         return;
      }
      
      String dataSourceId = row.getValue("table.data_source");
      if(dataSourceId == null)
      {
         writeJSONUserError(resp, "You do not have the necessary role to perform this action");
         return;
      }
      
      DataSourceDescriptor dsd
         = new DataSourceDescriptor(dataSourceId);

      if(dsd.isDemo() || !DataServer.userHasRole("tenant_admin"))
      {
         writeJSONUserError(resp, "You do not have the necessary role to perform this action");
         return;
      }
      
      if(dsd.isExplore())
      {
         if(row.getValue("expression") == null)
         {
            writeJSONUserError(resp, "You do not have the necessary role to perform this action");
            return;
         }
      }
      
      // The descriptor is looked up before the row is deleted, since its table id is needed for
      // renumbering and its cache entry must be dropped afterwards.
      String tableName = row.getValue("table.name");
      TableDescriptor table
         = DataServer.getTableDescriptor(dataSourceId, tableName);
      row.delete();
      renumberFields(table.getId(), fieldId);
      DataServer.removeTableDescriptorFromCache(table);
      writeJSONOutput(resp, null, true);
   }
   
   /**
    * Rewrites order as 1..n in the current order, skipping the removed field. For example, orders
    * 1,2,3,4 with the field at 2 removed become 1,2,3 for the former 1,3,4. Every remaining row is
    * updated, even when its order is unchanged.
    */
   private void renumberFields(String tableId, String fieldBeingRemoved)
      throws QueryException
   {
      Query q = new Query("ds_field");
      try {
         q.addCondition("table", tableId);
         q.addOrderBy("order");
         q.query();
         int index = 1;
         while(q.next())
         {
            // This skip keeps the removed field from taking a number if the query still returns
            // its row.
            if(q.getUniqueId().equals(fieldBeingRemoved)) continue;
            q.setIntValue("order", index++);
            q.update();
         }
      }
      finally
      {
         q.close();
      }
   }
   
   /**
    * Finds the head of the named hierarchy, the field in it with no drill_up, and then follows
    * drill_down links to list field names from top to bottom. If several rows qualify as head,
    * only the first one returned is used.
    */
   private void getHierarchy(
      TableDescriptor table, String hierarchy, JSONObject json)
      throws QueryException, JSONException
   {
      String field;
      Query query = new Query("ds_field");
      try {
         query.addCondition("table", table.getId());
         query.addCondition("hierarchy", hierarchy);
         query.addCondition(new PredicateCondition("drill_up", Operator.IS_NULL));
         query.query();
         if(!query.next())
            throw new QueryException("The hierarchy \""+hierarchy+"\" was not found.", null);
         field = query.getValue("name");
      }
      finally
      {
         query.close();
      }
      
      JSONArray list = new JSONArray();
      do
      {
         list.put(field);
         // The chain is followed through the table descriptor, not through ds_field. For example,
         // A down to B, B down to C, and C down to null yields ["A","B","C"].
         field = table.getField(field).getDrillDown();
      }
      while(field != null);
      json.put("hierarchy", list);
   }
   
   /**
    * Clears hierarchy, drill_up and drill_down on every ds_field row of the table that carries
    * this hierarchy name, one update per row.
    */
   private void removeHierarchy(String tableDsId, String hierarchy)
      throws QueryException
   {
      Query query = new Query("ds_field");
      try {
         query.addCondition("table", tableDsId);
         query.addCondition("hierarchy", hierarchy);
         query.query();
         while(query.next())
         {
            query.setValue("hierarchy", null);
            query.setValue("drill_up", null);
            query.setValue("drill_down", null);
            query.update();
         }
      }
      finally
      {
         query.close();
      }
   }
   
   /**
    * Turns a top-to-bottom list into a doubly linked chain. For ["Year","Quarter","Month"], Year
    * gets up null and down Quarter, Quarter gets Year and Month, and Month gets Quarter and null.
    * A one-item list gives both links null, and an empty list changes nothing.
    */
   private void createHierarchy(
      TableDescriptor table, String hierarchy, JSONArray list)
      throws DataServerException, JSONException
   {
      for(int i=0; i<list.length(); ++i)
      {
         String drillUp
            = (i == 0) ? null : list.getString(i - 1);
         String drillDown
            = (i == (list.length() - 1)) ? null : list.getString(i + 1);
         updateFieldDrillDown(table, hierarchy, list.getString(i), drillUp, drillDown);
      }
   }

   /**
    * Reads the current row rather than the descriptor, and refuses a field already in any
    * hierarchy, the same name included. A list that names one field twice therefore fails on its
    * second occurrence, because the first occurrence has just set the value.
    */
   private void updateFieldDrillDown(
      TableDescriptor table,
      String hierarchy,
      String fieldName,
      String drillUp,
      String drillDown)
      throws QueryException
   {
      IRow field = Query.querySingleRow(
         "ds_field", table.getField(fieldName).getId());
         
      if(field.getValue("hierarchy") != null)
         throw new QueryException("The field \""+fieldName
            + "\" already belongs to the \""
            + field.getValue("hierarchy")
            + "\" hierarchy. A field cannot belong to more "
            + "than one hierarchy.", null);
         
      field.setValue("hierarchy", hierarchy);
      field.setValue("drill_up", drillUp);
      field.setValue("drill_down", drillDown);
      field.update();
   }
   
   /**
    * Writes the row and drops the cached descriptor only when the stored sort value differs from
    * the requested one.
    */
   private void updateFieldChoiceSortBy(
      String fieldId, String dataSourceId, String choiceSortBy)
      throws QueryException, DataServerException
   {
      IRow row = getFieldById(fieldId);
      if(!row.getValue("choice_sort_by").equals(choiceSortBy))
      {
         row.setValue("choice_sort_by", choiceSortBy);
         row.update();
         String tableName = row.getValue("table.name");
         TableDescriptor td
            = DataServer.getTableDescriptor(dataSourceId, tableName);
         DataServer.removeTableDescriptorFromCache(td);         
      }
   }
   
   /**
    * Each hierarchy name becomes a {value, label} object with the same text in both keys, in the
    * order that getHierarchyList yields.
    */
   private void addHierarchyListToJson(
      TableDescriptor table, JSONObject json)
   throws JSONException
   {
      String[] array = getHierarchyList(table).toArray();
      JSONArray jarr = new JSONArray();
      for(String item : array)
      {
         JSONObject obj = new JSONObject();
         obj.put("value", item);
         obj.put("label", item);
         jarr.put(obj);
      }
      json.put("listItems", jarr);
   }
   
   /**
    * Collects the hierarchy names of the table's fields in field-list order, skipping fields with
    * no hierarchy.
    */
   private OrderedStringSet getHierarchyList(TableDescriptor table)
      throws JSONException 
   {
      OrderedStringSet set = new OrderedStringSet();
      for(FieldDescriptor field : table.getFieldList())
      {
         if(field.getHierarchy() != null)
            set.add(field.getHierarchy());
      }
      return set;
   }
   
   /**
    * Replaces the descriptor's choices with the submitted {name, label} objects in the order
    * given, then passes the descriptor to Dictionary.createChoiceList. An empty array clears every
    * choice, and an item without "name" or "label" throws JSONException.
    */
   private void updateFieldChoices(
      JSONArray list, String fieldId, String dataSourceId)
      throws DataServerException, JSONException
   {  
      IRow row = getFieldById(fieldId);
      String tableName = row.getValue("table.name");
      TableDescriptor td
         = DataServer.getTableDescriptor(dataSourceId, tableName);
         
      String fieldName = row.getValue("name");
      FieldDescriptor fd = td.getField(fieldName);
      if(fd == null)
         throw new QueryException(
            "Field "+fieldName+" not found in table "+tableName);
      fd.getChoiceList().clear();
      for(int i=0; i<list.length(); ++i)
      {
         JSONObject item = list.getJSONObject(i);
         String name = item.getString("name");
         String label = item.getString("label");
         fd.addChoice(name, label);
      }
      new Dictionary().createChoiceList(fd, true);
   }
   
   /**
    * Returns false for an unknown field id or a field whose table has no data source; otherwise
    * the two ids must be equal strings.
    */
   private boolean fieldBelongsToDataSource(String fieldId, String dataSourceId)
      throws QueryException
   {
      IRow row = Query.querySingleRow("ds_field", fieldId);
      if(row == null)
         return false;
      String fieldDataSource = row.getValue("table.data_source");
      return fieldDataSource != null && fieldDataSource.equals(dataSourceId);
   }
   
   /**
    * Unlike querySingleRow, this never returns null: a missing row becomes a QueryException.
    */
   private IRow getFieldById(String fieldId)
      throws QueryException
   {
      IRow row = Query.querySingleRow("ds_field", fieldId);
      if(row == null)
         throw new QueryException("Field not found");
      return row;
   }
   
   /**
    * Applies label, type, reference target, use-as-label and expression to the ds_field row, and
    * returns the table name so the caller can reload the descriptor.
    */
   private String updateField(
      String fieldId,
      String dataSourceId,
      String label,
      String type,
      String targetTable,
      String targetField,
      boolean useAsLabel,
      String expression)
      throws QueryException, IOException, JSONException
   {
      IRow row = getFieldById(fieldId);

      try {
         String tableName = row.getValue("table.name");
         TableDescriptor td
            = DataServer.getTableDescriptor(dataSourceId, tableName);
         String fieldName = row.getValue("name");
         // Indexes are added before the row is touched, so if index creation fails, none of the
         // field's changes are written.
         if(type.equals("reference"))
         {
            addIndexes(td, dataSourceId, tableName, fieldName,
               targetTable, targetField);

            row.setValue("target", targetTable);
            row.setValue("target_field", targetField);
         }
         else
         {
            row.setValue("target", null);
            row.setValue("target_field", null);
         }
         // The previous type is read before it is overwritten, so that a change into the choice
         // type can be detected below.
         String oldType = row.getValue("type");
         row.setValue("label", label);
         row.setValue("type", type);
         // The flag is stored as "true" or null, never "false".
         row.setValue("use_as_label", (useAsLabel ? "true" : null));
         
         // Once a field becomes a SQL Expression, it cannot "unbecome"
         // one, and vice versa.
         String existingExpression = row.getValue("expression");
         // Both absent or both present passes; for example, a plain field sent with a new
         // expression, or an expression field sent an empty one, is rejected before any write.
         if((expression != null && existingExpression == null)
            || (expression == null && existingExpression != null))
         {
            throw new QueryException(
               "Invalid conversion. A field cannot change to/from "
                  + "being a SQL expression", null);
         }
         // A changed expression is tested on a copy of the table carrying the new expression; a
         // failing test throws before the row is updated.
         if(expression != null && !expression.equals(existingExpression))
         {
            TableDescriptor table = td.copyWithFields();
            FieldDescriptor field = table.getField(fieldName);
            field.setExpression(expression);
            validateSQLExpression(table);
            row.setValue("expression", expression);
         }
         
         row.update();
         // Only one field per table keeps use_as_label. Every other field flagged in the
         // descriptor loaded before this update has its flag cleared in its own row.
         if(useAsLabel)
         {
            for(FieldDescriptor field : td.getFieldList())
            {
               if(field.getId().equals(fieldId)) continue;
               if(field.isUseAsLabel())
               {
                  IRow other = getFieldById(field.getId());
                  other.setValue("use_as_label", null);
                  other.update();
               }
            }
         }
         // The cache is cleared before generateChoiceList so that it loads a descriptor with the
         // new type.
         DataServer.removeTableDescriptorFromCache(td);
         // A choice list is generated only when a field first switches to choice; a field that was
         // already choice keeps its list.
         if(type.equals("choice") && !type.equals(oldType))
            generateChoiceList(dataSourceId, tableName, fieldName);
         return tableName;
      }
      catch(UniqueIndexException ex)
      {
         throw ex;
      }
      catch(DataServerException ex)
      {
         if(ex instanceof QueryException)
            throw (QueryException)ex;
         throw new QueryException(ex);
      }
   }
   
   /**
    * Rebuilds a field's choices from the distinct non-null values in its column, at most
    * CHOICE_LIST_LIMIT of them, each added with a null label. The result is then passed to
    * Dictionary.createChoiceList.
    */
   private void generateChoiceList(
      String dataSourceId, String tableName, String fieldName)
      throws DataServerException
   {
      TableDescriptor td
         = DataServer.getTableDescriptor(dataSourceId, tableName);
      FieldDescriptor fd = td.getField(fieldName);
      if(fd == null)
         throw new QueryException(
            "Field "+fieldName+" not found in table "+tableName);
      fd.getChoiceList().clear();
      Query query = new Query(td);
      try {
         query.addGroupBy(fieldName, fieldName);
         query.addCondition(
            new PredicateCondition(fieldName, Operator.IS_NOT_NULL));
         query.setLimit(CHOICE_LIST_LIMIT);
         query.query();
         while(query.next())
            fd.addChoice(query.getValue(fieldName), null);
         new Dictionary().createChoiceList(fd, true);         
      }
      finally
      {
         query.close();
      }
   }
 
   /**
    * Runs only for explore data sources; others return before any connection is opened, which is
    * why da can still be null in the finally block. It adds a non-unique index on the referencing
    * field and a unique one on the target field, then records the target as unique.
    */
   private void addIndexes(
      TableDescriptor td,
      String dataSourceId,
      String tableName,
      String fieldName,
      String targetTable,
      String targetField)
      throws DataServerException
   {
      IDataAccess da = null;
      try {
         DataSourceDescriptor dsd
            = td.getDataSourceDescriptor();
         if(!dsd.isExplore()) return;
         DataAccess daf = new DataAccess();
         da = daf.getDataAccess(td);
         da.connect();
         da.addIndexIfNotExists(tableName, fieldName, false);
         da.addIndexIfNotExists(targetTable, targetField, true);
         markTargetFieldAsUnique(dataSourceId, targetTable, targetField);
      }
      finally
      {
         if(da != null)
            da.close();
      }
   }
   
   /**
    * Flags the target field's row with has_unique_key and drops the target table's descriptor,
    * which is a different cache entry from the one for the referencing table.
    */
   private void markTargetFieldAsUnique(
      String dataSourceId,
      String targetTable,
      String targetField)
      throws DataServerException
   {
      TableDescriptor td
         = DataServer.getTableDescriptor(dataSourceId, targetTable);
      FieldDescriptor fd = td.getField(targetField);
      IRow f = Query.querySingleRow("ds_field", fd.getId());
      f.setValue("has_unique_key", "true");
      f.update();
      DataServer.removeTableDescriptorFromCache(td);
   }
   
   /**
    * An unknown table becomes "Table not found". Otherwise it returns the table's ds_field rows in
    * field order, converted by JSONUtil.queryToJSONArray.
    */
   private JSONArray getTableFields(String dataSourceId, String tableName)
      throws QueryException, JSONException
   {
      TableDescriptor td;
      try {
         td = DataServer.getTableDescriptor(dataSourceId, tableName);
      }
      catch(DataServerException ex)
      {
         throw new QueryException("Table not found");
      }
      
      Query query = new Query("ds_field");
      try {
         query.addCondition("table", td.getId());
         query.addOrderBy("order");
         query.query();
         return JSONUtil.queryToJSONArray(query, false);
      }
      finally
      {
         query.close();
      }
   }
   
   /**
    * Lists the data source's tables sorted by label, with only name and label for each one; an
    * unknown source gives an empty array.
    */
   private JSONArray getTableNamesFromDataSource(String dataSourceId)
      throws QueryException, JSONException
   {
      Query query = new Query("ds_table");
      JSONArray tables = new JSONArray();
      try {
         query.addCondition("data_source", dataSourceId);
         query.addOrderBy("label");
         query.query();
         while(query.next())
         {
            JSONObject table = new JSONObject();
            table.put("name", query.getValue("name"));
            table.put("label", query.getValue("label"));
            tables.put(table);
         }
      }
      finally
      {
         query.close();
      }
      return tables;
   }
}
