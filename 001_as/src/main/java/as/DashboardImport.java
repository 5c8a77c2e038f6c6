package as;

import ds.DOMUtil;
import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.StringHashMap;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Class for importing a dashboard from a DOM structure. The dashboard views are
 * imported as source views, then published, and the dashboard items are updated
 * to refer to the newly published views.
 */
public class DashboardImport extends ObjectWithViewsImport implements IAppConstants,
   IConstants {
   /**
    * Import requires exactly one as_dashboard element.
    */
   private static final String ERROR_MISSING_DASHBOARD =
      "Error. Missing dashboard element in the file being imported";
   private static final String ERROR_MULTIPLE_DASHBOARDS =
      "Error. Multiple dashboard elements in the file being imported";

   // the imported dashboard row
   private IRow fDashboardRow;

   /**
    * These maps are keyed by the published view id found in the file and filled from the
    * publishing options elements.
    */
   private StringHashMap fNameMap = new StringHashMap();
   private StringHashMap fLabelMap = new StringHashMap();
   private StringHashMap fSubtitleMap = new StringHashMap();
   
   // key: the published view id refered to by the dashboard lines in the file
   //      to be imported; value: the freshness to use when publishing this view
   private StringHashMap fFreshnessMap = new StringHashMap();
   
   // key: the published view id refered to by the dashboard lines in the file
   //      to be imported; value: true if the published view requires login
   private StringHashMap fRequiresLoginMap = new StringHashMap();
   
   // key: the published view id refered to by the dashboard lines in the file
   //      to be imported; value: the id of the imported source view
   private StringHashMap fSourceMap = new StringHashMap();
   
   // key: the id of a view in the file being imported; value: the id of the
   //      view that has already been imported for it
   private StringHashMap fAlreadyImportedMap;
   
   private HashMap<String, ViewPublishingOptions> fPublishingOptionsMap =
                                                         new HashMap<String, ViewPublishingOptions>();
   /*
    * Constructor.
    */
   public DashboardImport(Document doc) {
      super(doc);

   }  // end of constructor

   /*
    * Import table records from a DOM structure.
    */
   @Override
   public void importData() throws DataServerException {
      // The dashboard and tabs are imported before the items, because items translate their
      // dashboard and tab columns through the reference map.
      importDashboard();
      importTabs();

      // must be read before the dashboard views are published
      importPublishingOptions();
      importDashboardItemViews();
      importItems();
      publishAllViewsAndUpdateItems();

   }  // end of importData

   /*
    * Import single dashboard row from DOM structure.
    */
   private void importDashboard() throws DataServerException {
      Row row;
      Node node;

      node = getDashboardRowNode();

      row = new Row(DataServer.getSystemTableDescriptor("as_dashboard"));
      row.fromDOM(node);

      // A user-owned dashboard is reassigned to the importing user and its role lists are cleared.
      // Dashboards with no user keep their roles.
      if (row.getValue("user") != null) {
         row.setValue("user", DataServer.getUserDsId());
         row.setValue("read_roles", null);
         row.setValue("write_roles", null);
      }

      // The id read from the file is recorded before insertNewRow.
      row.setValue("import_source_id", row.getUniqueId());

      insertNewRow(row);

      // publishAllViewsAndUpdateItems loads the items of this inserted row.
      fDashboardRow = row;
      
   }  // end of importDashboard

   /*
    * Import dashboard tab records from a DOM structure.
    */
   private void importTabs() throws DataServerException {
      NodeList list;
      Node node;

      list = fDoc.getElementsByTagName("as_dashboard_tab");

      for (int i = 0; i < list.getLength(); i++) {
         node = list.item(i);
         importTab(node);
      }

   }  // end of importTabs

   /*
    * Import single dashboard tab records from a DOM structure.
    */
   private void importTab(Node node) throws DataServerException {
      Row row;

      row = new Row(DataServer.getSystemTableDescriptor("as_dashboard_tab"));
      row.fromDOM(node);

      row.setValue("dashboard", getReferenceMap().get(row.getValue("dashboard")));
      insertNewRow(row);

   }  // end of importTab

   /*
    * Import all view publishing options from a DOM structure.
    */
   private void importPublishingOptions() throws DataServerException {
      NodeList list;
      Node node;

      list = fDoc.getElementsByTagName(DashboardExport.DASHBOARD_VIEW_PUBLISHING_OPTIONS_TAG);

      for (int i = 0; i < list.getLength(); i++) {
         node = list.item(i);
         importPublishingOptions(node);
      }

   }  // end of importPublishingOptions

   /*
    * Import the publishing options of a single view from a DOM node.
    */
   private void importPublishingOptions(Node node) throws DataServerException {
      // This id keys every per-view map below. If the same id appears in a later element, it
      // overwrites the earlier values.
      String publishedViewId =
                         DOMUtil.getAttributeValue(node, DashboardExport.PUBLISHED_VIEW_ID_ATTRIBUTE);
      String freshness = null;
      String requiresLogin = null;
      String newName = null;
      String newLabel = null;
      String subtitle = null;
      NodeList children = node.getChildNodes();
      
      // Only element children are read, so whitespace text nodes are skipped. Fields not listed
      // here are ignored, though ViewPublishingOptions still reads the whole node.
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);
         
         if (child.getNodeType() == Node.ELEMENT_NODE) {
            String fieldName = child.getNodeName();
            String value = DOMUtil.getNodeText(child);
            
            if (fieldName.equals(DashboardExport.DASHBOARD_VIEW_FRESHNESS_ATTRIBUTE)) {
               freshness = value;
            }
            
            if (fieldName.equals("published_requires_login")) {
               requiresLogin = value;
            }
            
            if (fieldName.equals("name")) {
               newName = value;
            }
            
            if (fieldName.equals("label")) {
               newLabel = value;
            }
            
            if (fieldName.equals("subtitle")) {
               subtitle = value;
            }
         }
      }
      
      ViewPublishingOptions options = new ViewPublishingOptions(node);
      
      // A field missing from the element is stored as null and passed as null to publish.
      fNameMap.put(publishedViewId, newName);
      fLabelMap.put(publishedViewId, newLabel);
      fSubtitleMap.put(publishedViewId, subtitle);
      fFreshnessMap.put(publishedViewId, freshness);
      fRequiresLoginMap.put(publishedViewId, requiresLogin);
      fPublishingOptionsMap.put(publishedViewId, options);
      
   }  // end of importPublishingOptions

   /*
    * Import dashboard item views from a DOM structures.
    */
   private void importDashboardItemViews() throws DataServerException {
      importSlicers();
      importViews();

   }  // end of importDashboardItemViews

   /*
    * Import slicer views from DOM structures.
    */
   private void importSlicers() throws DataServerException {
      NodeList list;

      list = fDoc.getElementsByTagName(DashboardExport.DASHBOARD_SLICER_VIEW_TAG);
      importViewList(list, true);

   }  // end of importSlicers

   /*
    * Import regular views from DOM structures.
    */
   private void importViews() throws DataServerException {
      NodeList list;

      list = fDoc.getElementsByTagName(DashboardExport.DASHBOARD_VIEW_TAG);
      importViewList(list, false);

   }  // end of importViews

   /*
    * Import views from a node list.
    */
   private void importViewList(NodeList list, boolean slicer)
      throws DataServerException {
      Node node;
      Document doc;

      for (int i = 0; i < list.getLength(); i++) {
         node = list.item(i);
         String publishedViewId = DOMUtil.getAttributeValue(node, DashboardExport.PUBLISHED_VIEW_ID_ATTRIBUTE);

         // Each view element is turned into a standalone document carrying the export date, so a
         // normal ViewImport can process it.
         doc = ViewImport.elementToDocument((Element) node, fExportDate);

         // get the view import suited for this view (standard or mashup)
         ViewImport imp = ViewImport.getViewImport(doc);
         String viewId = imp.getViewId();
         
         // A view already imported elsewhere is not imported again. Its existing id is just
         // recorded for publishing, and nothing is added to the reference map.
         if (fAlreadyImportedMap != null && fAlreadyImportedMap.containsKey(viewId)) {
            fSourceMap.put(publishedViewId, fAlreadyImportedMap.get(viewId));
         }
         else {
            imp.setDoNotReuseId(isDoNotReuseId());
            imp.setSkipBadListFieldsForNonListView(true);

            if (imp instanceof AbstractMashupViewImport) {
               // pass in the table name map
               if (getTableNameMap() != null) {
                  ((AbstractMashupViewImport) imp).setTableNameMap(getTableNameMap());
               }

               ((AbstractMashupViewImport) imp).setDataSourceMap(getDataSourceMap());
            }
            else {
               // translate the data source and table names using the import mappings
               String tableName = imp.getTableName();
               // The data source name is translated first because table name translation depends
               // on the translated data source.
               String dataSourceName = translateDataSourceName(imp.getDataSourceName());
               
               tableName = translateTableName(dataSourceName, tableName);
               
               TableDescriptor td = null;

               td = DataServer.getTableDescriptorByDataSourceName(tableName, dataSourceName);

               imp.setTable(td);
            }
            
            if (slicer) {
               imp.setPurpose("slicer");
            }

            imp.importData();

            // collect all mappings from the nested imports into this import
            getReferenceMap().putAll(imp.getReferenceMap());
            
            String sourceViewId = imp.getCreatedView();
            
            // Put the imported view in the map under the published view id.
            // Slicers are not published, so they are not needed in the map.
            if (!slicer) {
               // Only regular views get a fSourceMap entry, since slicers are never published.
               fSourceMap.put(publishedViewId, sourceViewId);
            }         
         }
      }  // end of for each view

   }  // end of importViewList
   
   /*
    * Skip importing views that have already been imported.
    */
   public void skipAlreadyImportedViews(StringHashMap alreadyImportedMap) {
      // The map is kept as passed, not copied. While it is null, every view is imported.
      fAlreadyImportedMap = alreadyImportedMap;
      
   }  // end of skipAlreadyImportedViews

   /*
    * Import all dashboard item records from a DOM structure.
    */
   private void importItems() throws DataServerException {
      NodeList list;
      Node node;

      list = fDoc.getElementsByTagName("as_dashboard_item");

      for (int i = 0; i < list.getLength(); i++) {
         node = list.item(i);
         importItem(node);
      }

   }  // end of importItems

   /*
    * Import a single dashboard item from a DOM structure.
    */
   private void importItem(Node node) throws DataServerException {
      Row row;

      row = new Row(DataServer.getSystemTableDescriptor("as_dashboard_item"));
      row.fromDOM(node);

      row.setValue("dashboard", getReferenceMap().get(row.getValue("dashboard")));
      row.setValue("tab", getReferenceMap().get(row.getValue("tab")));

      // Only slicer items are remapped here. View items keep the old published view id until
      // publishAllViewsAndUpdateItems replaces it.
      if (row.getValue("type").equals("slicer")) {
         row.setValue("view", getReferenceMap().get(row.getValue("view")));
      }

      insertNewRow(row);

   }  // end of importItem

   /*
    * Publish all dashboard views and update the dashboard items. The old published
    * views will be found in the published view ids that were set to the view column
    * in the dashboard item.
    */
   private void publishAllViewsAndUpdateItems() throws DataServerException {
      Dashboard dashboard = new Dashboard(fDashboardRow);
      
      for (IRow item: dashboard.getDashboardItems()) {
         String itemType = item.getValue("type");
         
         // Only "view" items are published and rewritten. Other types stay as imported.
         if (itemType.equals("view")) {
            String oldPublishedViewId = item.getValue("view");
            String importedSourceViewId = fSourceMap.get(oldPublishedViewId);
            View sourceView = new ViewFactory().getViewById(importedSourceViewId);
            ViewPublishingOptions options = fPublishingOptionsMap.get(oldPublishedViewId);
            // A new id is generated per item. Two items pointing at the same old published view
            // therefore end up with two separate published views from the same source.
            String publishedViewId = StringUtil.genUUID();
            
            String freshness = fFreshnessMap.get(oldPublishedViewId);
            String requireLogin = fRequiresLoginMap.get(oldPublishedViewId);
            String newName = fNameMap.get(oldPublishedViewId);
            String newLabel = fLabelMap.get(oldPublishedViewId);
            String subtitle = fSubtitleMap.get(oldPublishedViewId);
            
            try {
              View newView = ViewProcessor.publish(
                                      sourceView, 
                                      newName, 
                                      newLabel, 
                                      subtitle, 
                                      freshness, 
                                      requireLogin, 
                                      true, 
                                      publishedViewId, 
                                      options);
              
              // The item's view column moves from the file's published view id to the newly
              // published one.
              item.setValue("view", newView.getViewRow().getUniqueId());
              item.update();
            }
            catch (ParseException e) {
               throw new DataServerException(e);
            }
            catch (NoSuchAlgorithmException e) {
               throw new DataServerException(e);
            }
            catch (JSONException e) {
               throw new DataServerException(e);
            }
            catch (IOException e) {
               throw new DataServerException(e);
            }
         }  
      } 
   }  // end of publishAllViewsAndUpdateItems
   
   /*
    * Get the root node for the dashboard record.
    */
   private Node getDashboardRowNode() throws QueryException {
      NodeList list;

      list = fDoc.getElementsByTagName("as_dashboard");

      // getElementsByTagName matches the exact name, so as_dashboard_tab and as_dashboard_item
      // elements are not counted.
      if (list.getLength() == 0) {
         throw new QueryException(ERROR_MISSING_DASHBOARD, null);
      }

      if (list.getLength() > 1) {
         throw new QueryException(ERROR_MULTIPLE_DASHBOARDS, null);
      }

      return list.item(0);

   }  // end of getDashboardRowNode

   /*
    * Get the dashboard id of the dashboard that was imported.
    */
   public String getDashboardId() throws DataServerException {
      Row row;

      // The row is rebuilt from the DOM on each call, not taken from the inserted row. It carries
      // the file's values, for example the original user and roles.
      row = getDashboardRow();
      return row.getUniqueId();

   }  // end of getDashboardId

   /*
    * Get the dashboard label of the dashboard that was imported.
    */
   public String getDashboardLabel() throws DataServerException {
      Row row;

      row = getDashboardRow();
      return row.getValue("label");

   }  // end of getDashboardLabel

   /*
    * Get the dashboard row that was imported.
    */
   public Row getDashboardRow() throws QueryException, DataServerException {
      Row row;
      Node node;

      node = getDashboardRowNode();
      row = new Row(DataServer.getSystemTableDescriptor("as_dashboard"));
      row.fromDOM(node);

      return row;

   }  // end of getDashboardRow
   
   /*
    * Get the dashboard view nodes from this import meaning both those 
    * dashboard_view and dashboard_slicer_view nodes under data. 
    */
   public ArrayList<Element> getViewNodes() {
      ArrayList<Element> nodes = new ArrayList<Element>();
      
      // This expects a data element and uses only the first one. Unlike importViews, only its
      // direct children are examined.
      Node data = fDoc.getElementsByTagName("data").item(0);
      
      NodeList list = data.getChildNodes();

      for (int i = 0; i < list.getLength(); i++) {
         Node node = list.item(i);
         String nodeName = node.getNodeName();
         
         if (nodeName.equals(DashboardExport.DASHBOARD_VIEW_TAG) ||
             nodeName.equals(DashboardExport.DASHBOARD_SLICER_VIEW_TAG)) {
            // The cast holds because only element nodes carry these tag names.
            nodes.add((Element) node);
         }
      } 
      
      return nodes;
            
   }  // end of getViewNodes

}  // end of DashboardImport class
