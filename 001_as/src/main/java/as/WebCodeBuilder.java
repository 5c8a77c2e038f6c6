/*
 * Builds the front end's bundle files by joining lists of JavaScript and CSS source files found
 * under the servlet folder. generate() builds eight bundles, each through generate(name, files).
 * That method overwrites the bundle file and appends each listed file in array order, using copy
 * to move the bytes. The order of entries in each array is therefore the order of their content in
 * the bundle. The total time is logged even when a bundle fails.
 */
package as;

import ds.DataServer;
import ds.StopWatch;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebCodeBuilder
{
  /**
   * Every path starts with "/" because it is appended directly to the servlet folder path.
   * Reordering entries reorders the code inside the bundle.
   */
  private static final String[] HEADER_JS = new String[] {
       "/js/classes.js",
      "/js/common.js",
      "/js/dialog.js",
      "/js/popupmenu.js",
      "/js/breadcrumbs.js",
      "/js/admin.js",
      "/js/abstractviewmanager.js",
      "/js/filterpicker.js",
      "/js/filterautocompleter.js",
      "/js/filter.js",
      "/js/predicateeditor.js",
      "/js/colpick.js",
      "/js/select.js"
  };
  
  private static final String HEADER_JS_NAME = "/js/explore_header.js";
  
  private static final String[] HEADER_CSS = new String[] {
      "/css/common.css",
      "/css/colpick.css",
      "/css/select.css"
  };
  
  private static final String HEADER_CSS_NAME = "/css/explore_header.css";
  
  /**
   * Largest bundle: 40 files joined into explore_ui.js.
   */
  private static final String[] UI_JS = new String[] {
    "/js/topmenu.js",
    "/js/layout.js",
    "/js/favorites.js",
    "/js/favoritesdata.js",
    "/js/favoritesloader.js",
    "/js/abstractfield.js",
    "/js/listfield.js",
    "/js/listfieldsettings.js",
    "/js/pivotfield.js",
    "/js/mashupfield.js",
    "/js/pivotfieldsettings.js",
    "/js/pivotbaseitempicker.js",
    "/js/chartfield.js",
    "/js/scorecarditem.js",
    "/js/scorecarditemdata.js",
    "/js/chartfieldxy.js",
    "/js/chartfieldmap.js",
    "/js/chartfieldtimecat.js",
    "/js/chartfieldpareto.js",
    "/js/chartfieldcalendar.js",
    "/js/chartfieldgrouping.js",
    "/js/preload.js",
    "/js/viewmanager.js",
    "/js/configure.js",
    "/js/datasource.js",
    "/js/upload.js",
    "/js/googledoc.js",
    "/js/encoding.js",
    "/js/email.js",
    "/js/publish.js",
    "/js/publishdashboard.js",
    "/js/animationedit.js",
    "/js/calculator.js",
    "/js/colors.js",
    "/js/binning.js",
    "/js/durationpicker.js",
    "/js/app.js",
    "/js/scorecardgroupdialog.js",
    "/js/businessservice.js",
    "/js/tutorial.js",
   };
  
  private static final String UI_JS_NAME = "/js/explore_ui.js";  

  private static final String[] UI_CSS = new String[] {
      "/css/layout.css",
      "/css/pivotfields.css",
      "/css/upload.css",
      "/css/email.css", 
      "/css/calculator.css", 
      "/css/colors.css", 
      "/css/businessservice.css",
      "/css/tutorial.css",
      };
  
  private static final String UI_CSS_NAME = "/css/explore_ui.css";
  
  /**
   * The chart data and renderer files under /js/viz come before view.js, list.js, pivot.js and
   * chart.js, and this order is kept in explore_view.js.
   */
  private static final String[] VIEW_JS = new String[] {
   "/js/viz/abstractviz.js",
   "/js/viz/timelinedata.js",
   "/js/viz/categorydata.js",
   "/js/viz/xydata.js",
   "/js/viz/mapdata.js",
   "/js/viz/paretodata.js",
   "/js/viz/calendardata.js", 
   "/js/viz/timeline.js",
   "/js/viz/timeline3d.js",
   "/js/viz/category.js",
   "/js/viz/category3d.js",
   "/js/viz/xychart.js",
   "/js/viz/mapchart.js",
   "/js/viz/pareto.js",
   "/js/viz/calendar.js",
   "/js/viz/calendarmonth.js",
   "/js/viz/calendarweek.js",
   "/js/viz/mapprojection.js",
   "/js/viz/pielabels.js",
   "/js/viz/charttooltip.js",
   "/js/viz/loess.js",
   "/js/viz/vizheader.js",
   "/js/viz/vizdialogs.js",
   "/js/view.js",
   "/js/list.js",
   "/js/pivot.js",
   "/js/chart.js",
   "/js/scorecard.js",   
   "/js/scorecardgroup.js"
  }; 

  private static final String VIEW_JS_NAME = "/js/explore_view.js";  
  
  private static final String[] VIEW_CSS = new String[] {
      "/css/viz.css",
      "/css/calendar.css", 
      "/css/scorecard.css", 
  };
  
  private static final String VIEW_CSS_NAME = "/css/explore_view.css";
  
  private static final String[] DASHBOARD_JS = new String[] {
      "/js/dashboard.js",
      "/js/dashboarditem.js",
      "/js/slicer.js",
      "/js/customslicer.js",
    };
  
  private static final String DASHBOARD_JS_NAME = "/js/explore_dashboard.js";
  
  private static final String[] DASHBOARD_CSS = new String[] {
      "/css/dashboard.css",
      };

  private static final String DASHBOARD_CSS_NAME = "/css/explore_dashboard.css";

  
  /**
   * The bundles are built in the order of the calls below. An IOException in one bundle stops the
   * rest, and the finally block still logs the elapsed time.
   */
  public void generate() throws IOException
  {
    StopWatch stopwatch = new StopWatch();
    
    try
    {      
      generate (HEADER_JS_NAME, HEADER_JS);
      generate (HEADER_CSS_NAME, HEADER_CSS);
      generate (UI_JS_NAME, UI_JS);
      generate (UI_CSS_NAME, UI_CSS);     
      generate (VIEW_JS_NAME, VIEW_JS);
      generate (VIEW_CSS_NAME, VIEW_CSS);
      generate (DASHBOARD_JS_NAME, DASHBOARD_JS);
      generate (DASHBOARD_CSS_NAME, DASHBOARD_CSS);
    }
    finally
    {
      long elapsed = stopwatch.getElapsedMilliseconds();
      DataServer.log ("Generated JS and CSS in " + elapsed + " millisec");
    }
  }
  
  private void generate (String name, String[] files) throws IOException
  {    
    String webFolder = DataServer.getServletFolderPath();    
    FileOutputStream output = null;
    
    try
    {
      // The false append flag truncates any existing bundle, so each run replaces the old contents
      // rather than adding to them.
      output = new FileOutputStream (webFolder + name, false);
      
      for (String file: files)
      {
        // A missing source file throws FileNotFoundException here. The outer finally closes the
        // output, leaving a bundle that holds only the files copied before it.
        FileInputStream input = new FileInputStream(webFolder + file);
        
        try
        {
          // Each input is closed in its own finally, so one file is open at a time even when a
          // copy fails.
          copy (input, output);
        }
        finally
        {
          if (input != null)
            input.close();
        }        
      }
    }
    finally
    {
      if (output != null)
        output.close();
    }
  }
  
  private void copy (FileInputStream input, FileOutputStream output) throws IOException
  {    
    // A 32 KB buffer moves each file in chunks rather than byte by byte.
    byte[] buf = new byte[32*1024];

    int len;
    
    // read returns -1 at end of file, which ends the loop. Files are joined with no separator, so
    // a file without a final newline runs into the first line of the next.
    while ((len = input.read(buf)) > 0) { 
      output.write(buf, 0, len); 
    }
  }
}
