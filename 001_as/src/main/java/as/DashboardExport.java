/*
 * Writes one dashboard to an XML stream so that DashboardImport can rebuild it. The dashboard row,
 * its tabs and its items are dumped as table XML by their own queries, each closed in a finally
 * block. A second pass over the items writes the view behind each one. Slicers are written as they
 * are; a published view is exported through its source view, followed by a separate publishing
 * options element.
 */
package as;

import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.XMLUtil;

import java.io.IOException;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

import xs.App;

/*
 * Class for exporting a dashboard to an XML stream.
 */
public class DashboardExport implements IConstants, IAppConstants {

   /**
    * These tag and attribute names are also read through these constants by DashboardImport, so a
    * change here changes the file format on both sides.
    */
   public static final String DASHBOARD_SLICER_VIEW_TAG = "dashboard_slicer_view";
   public static final String DASHBOARD_VIEW_TAG = "dashboard_view";
   public static final String PUBLISHED_VIEW_ID_ATTRIBUTE = "published_view_id";
   public static final String DASHBOARD_VIEW_PUBLISHING_OPTIONS_TAG =
                                                     "dashboard_view_publishing_options";
   public static final String DASHBOARD_VIEW_FRESHNESS_ATTRIBUTE = "freshness";

   /**
    * Its unique id is the filter value for every query in this class.
    */
   private IRow fDashboardRow;

   /*
    * Constructor.
    */
   public DashboardExport(IRow dashboardRow) {
      fDashboardRow = dashboardRow;

   }  // end of constructor

   /*
    * Export record to XML stream writer.
    */
   public void export(XMLStreamWriter writer)  throws XMLStreamException,
                                                      IOException,
                                                      DataServerException {
      // Row tables come first and views after, all as siblings in the same stream.
      exportDashboardRecord(writer);
      exportDashboardTabs(writer);
      exportDashboardItems(writer);
      exportDashboardItemViews(writer);

   }  // end of export

   /*
    * Export dashboard record to XML stream.
    */
   private void exportDashboardRecord(XMLStreamWriter writer) throws QueryException,
                                                                     XMLStreamException {
      Query query = new Query("as_dashboard");

      try {
         // Selects the dashboard by its own ds_id, while the tab and item queries below match it
         // through their dashboard column.
         query.addCondition("ds_id", fDashboardRow.getUniqueId());
         query.query();
         XMLUtil.queryToXMLStream(query.getTableDescriptor(), query, writer);
      }
      finally {
         query.close();
      }
   }  // end of exportDashboardRecord

   /*
    * Export dashboard tab records to XML stream.
    */
   private void exportDashboardTabs(XMLStreamWriter writer) throws QueryException,
                                                                   XMLStreamException {
      Query query = new Query("as_dashboard_tab");

      try {
         query.addCondition("dashboard", fDashboardRow.getUniqueId());
         query.addOrderBy("order");
         query.query();
         XMLUtil.queryToXMLStream(query.getTableDescriptor(), query, writer);
      }
      finally {
         query.close();
      }  

   }  // end of exportDashboardTabs

   /*
    * Export dashboard item records to XML stream.
    */
   private void exportDashboardItems(XMLStreamWriter writer) throws QueryException,
                                                                    XMLStreamException {
      Query query = new Query("as_dashboard_item");

      try {
         query.addCondition("dashboard", fDashboardRow.getUniqueId());

         // Brings in the joined tab's order column so the items can be sorted by tab first, then
         // drop area, then position.
         query.addField("tab.order");
         query.addOrderBy("tab.order");
         query.addOrderBy("drop_area");
         query.addOrderBy("order");
         query.query();
         XMLUtil.queryToXMLStream(query.getTableDescriptor(), query, writer);
      }
      finally {
         query.close();
      }  

   }  // end of exportDashboardItems

   /*
    * Export all the views that are part of the dashboard. For regular views the
    * source views are exported, not the published views.
    */
   private void exportDashboardItemViews(XMLStreamWriter writer) throws XMLStreamException,
                                                                       IOException,
                                                                       DataServerException {
      // Same filter and sort as exportDashboardItems, so views are written in the same order as
      // the item rows.
      Query query = new Query("as_dashboard_item");

      try {
         query.addCondition("dashboard", fDashboardRow.getUniqueId());

         query.addField("tab.order");
         query.addOrderBy("tab.order");
         query.addOrderBy("drop_area");
         query.addOrderBy("order");
         query.query();

         while (query.next()) {
            String type = query.getValue("type");
            String viewId = query.getValue("view");

            // Only the literal "slicer" takes the slicer path; every other type is treated as a
            // published view.
            if (type.equals("slicer")) {
               exportSlicer(writer, viewId);
            }
            else {
               exportView(writer, viewId);
            }
         }  // end of while next view

      }
      finally {
         query.close();
      }  

   }  // end of exportDashboardItemViews

   /*
    * Export single slicer view to XML stream.
    */
   private void exportSlicer(XMLStreamWriter writer, String viewId)
                         throws XMLStreamException, QueryException, IOException {
      IRow viewRow = Query.querySingleRow("as_view", viewId);

      // Wraps the plain view export so the import side can tell slicers apart from published
      // views.
      writer.writeStartElement(DASHBOARD_SLICER_VIEW_TAG);
      writer.writeCharacters("\n");

      ViewExport export = ViewExport.getViewExport(viewRow);
      export.export(writer);

      writer.writeEndElement();
      writer.writeCharacters("\n");

   }  // end of exportSlicer

   /*
    * Export single regular view to XML stream. Create a source view copy for the
    * published view and use this view to export from.
    */
   private void exportView(XMLStreamWriter writer, String publishedViewId)
                       throws XMLStreamException, IOException, DataServerException {
      // The item's view column holds the published view id, which is kept as an attribute below so
      // the import can map the re-published view back to its items.
      View publishedView = new ViewFactory().getViewById(publishedViewId);
      String sourceViewId = publishedView.getViewRow().getValue("source_id");
      
      View source = null;
      
      // A null source_id, or an id that finds no view, both fall through to the temporary copy
      // below.
      if (sourceViewId != null) {
        source = new ViewFactory().getViewById(sourceViewId);
      }
      
      // Also decides at the end whether the copy made here must be deleted.
      boolean sourceFound = source != null;
      
      if (!sourceFound) {
        String newName = publishedView.getViewRow().getValue("name");
        String newLabel = publishedView.getViewRow().getValue("label");
        // The copy takes the published view's name and label; its new id replaces sourceViewId so
        // the publishing options lookup below uses the copy.
        IRow copy = publishedView.makeAUserViewCopy(newName, newLabel, false, false, false);
        
        source = new ViewFactory().getView(copy);
        sourceViewId = source.getViewRow().getUniqueId();
      }
           
      writer.writeStartElement(DASHBOARD_VIEW_TAG);
      writer.writeAttribute(PUBLISHED_VIEW_ID_ATTRIBUTE, publishedViewId);
      writer.writeCharacters("\n");

      ViewExport export = ViewExport.getViewExport(source.getViewRow());
      export.export(writer);

      writer.writeEndElement();
      writer.writeCharacters("\n");

      // Runs after the view element is closed, so the options element is a sibling of it rather
      // than a child.
      exportPublishingOptions(writer, publishedView, sourceViewId);
      
      // delete the temporary source view copy created for the export
      if (!sourceFound) {
         // Runs only after the options are written, because they are looked up by this copy's id.
         View.deleteWithChildren(source.getViewRow());
      }

   }  // end of exportView

   /*
    * Export the publishing options of a published view.
    */
   private void exportPublishingOptions(XMLStreamWriter writer, View publishedView,
                                        String sourceViewId) throws QueryException,
                                                                    DataServerException,
                                                                    XMLStreamException {
      JSONObject viewPublishingOptions;

      try {
         // Stored app publishing info for the source view wins; without it the defaults for that
         // source view are used.
         IRow publishingOptions = new App().getAppViewPublishingInfo(sourceViewId);

         if (publishingOptions != null) {
            viewPublishingOptions = new ViewPublishingOptions(publishingOptions).toJSON();
         }
         else {
            viewPublishingOptions = ViewPublishingOptions.getDefaults(sourceViewId);
         }

         // These puts come after the stored or default options are read, so name, label, subtitle
         // and login always reflect the published view itself.
         viewPublishingOptions.put("overwrite", true);

         IRow publishedViewRow = publishedView.getViewRow();
         viewPublishingOptions.put("name", publishedViewRow.getValue("name"));
         viewPublishingOptions.put("label", publishedViewRow.getValue("label"));
         viewPublishingOptions.put("subtitle", publishedViewRow.getValue("subtitle"));

         // Cached takes precedence over frozen: a view reporting both is written as "cached", and
         // one reporting neither as "live".
         viewPublishingOptions.put("freshness", 
                 publishedView.isCached()? "cached" : publishedView.isFrozen()? "frozen":"live");

         viewPublishingOptions.put("published_requires_login",
                                   publishedViewRow.getValue("published_requires_login"));

         writeViewPublishingOptions(writer, viewPublishingOptions, publishedViewRow.getUniqueId());
      }
      catch (JSONException e) {
         // JSON failures are wrapped so callers only deal with the data server exception type.
         throw new DataServerException(e);
      }

   }  // end of exportPublishingOptions

   /*
    * Write the view publishing options out to the XML stream.
    */
   private void writeViewPublishingOptions(XMLStreamWriter writer,
                                           JSONObject viewPublishingOptions,
                                           String publishedViewId)
                                               throws XMLStreamException, JSONException {
      writer.writeStartElement(DASHBOARD_VIEW_PUBLISHING_OPTIONS_TAG);
      // Uses the literal attribute name, which equals PUBLISHED_VIEW_ID_ATTRIBUTE, so the import
      // can pair these options with the matching view element.
      writer.writeAttribute("published_view_id", publishedViewId);
      writer.writeCharacters("\n");

      // Element order follows the JSONObject key iteration, so the reader matches children by
      // name, not position.
      Iterator<String> attributes = viewPublishingOptions.keys();

      while (attributes.hasNext()) {
         String attrName = attributes.next();

         writer.writeCharacters("\t");
         // Each JSON key becomes an element name, so keys must be valid XML names; the value is
         // written as its toString text, for example true becomes "true".
         writer.writeStartElement(attrName);
         writer.writeCharacters(viewPublishingOptions.get(attrName).toString());
         writer.writeEndElement();   
         writer.writeCharacters("\n");
      }

      // end the dashboard_view_publishing_options element
      writer.writeEndElement();
      // The tab and newline characters only format the output and carry no data.
      writer.writeCharacters("\n");

   }  // end of writeViewPublishingOptions

}  // end of DashboardExport class
