/*
 * Adds an as_geo_map row labeled Argentina that points at a stored map file, then reads the row
 * back and analyzes that file's GeoJSON. The resulting origin and extent are written onto the same
 * row. Data flows from the row's file value into MapData, then into GeoJSONAnalyzer; its getters
 * feed both the HTML paragraphs and the row update. The insert comes before the lookup, and the
 * getters are read only after analyze() has run.
 */
package test;

import as.GeoJSONAnalyzer;
import as.IAppConstants;
import as.MapData;

import ds.DataServer;
import ds.IConstants;
import ds.Processor;
import ds.Query;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TestgeomapProcessor extends Processor implements IAppConstants, IConstants {

    private PrintWriter fOut;

    public TestgeomapProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }

    public TestgeomapProcessor(Processor parentProcessor, String servletPath) {
        super(parentProcessor, servletPath);
    }

    @Override
    public void process(HttpServletRequest httpReq, HttpServletResponse httpResp) throws ServletException, IOException {
        httpResp.setContentType("text/html;charset=UTF-8");
        fOut = httpResp.getWriter();
        fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
        Query q;
        try {
            q = new Query("as_geo_map");
            try {
                q.setValue("file", "268e94a8e8bb4e7a9dd4abcb27f841ce");
                q.setValue("label", "Argentina");
                q.insert();
                paragraph("inserted.");

                // A fresh Query is built for the lookup and q now refers to it, so the inner
                // finally closes this lookup Query.
                q = new Query("as_geo_map");
                q.addCondition("label", "Argentina");
                q.query();
                // If several rows carry the label, the row that next() makes current is the one
                // analyzed and updated.
                q.next();
                // The second argument is passed as true to getCustomMapJSONData. The returned
                // object is the only input the analyzer receives.
                JSONObject geoJSON = new MapData().getCustomMapJSONData(q.getValue("file"), true);
                GeoJSONAnalyzer analyzer = new GeoJSONAnalyzer(geoJSON);
                analyzer.analyze();
                paragraph("origin longitude: " + analyzer.getOriginLongitude());
                paragraph("origin latitude: " + analyzer.getOriginLatitude());
                paragraph("degrees width: " + analyzer.getDegreesWidth());
                paragraph("degrees height: " + analyzer.getDegreesHeight());

                // The doubles are stored as their String.valueOf text; for example, -73.5 becomes
                // "-73.5".
                q.setValue("origin_longitude", String.valueOf(analyzer.getOriginLongitude()));
                q.setValue("origin_latitude", String.valueOf(analyzer.getOriginLatitude()));
                q.setValue("degrees_width", String.valueOf(analyzer.getDegreesWidth()));
                q.setValue("degrees_height", String.valueOf(analyzer.getDegreesHeight()));
                q.update();
            } finally {
                q.close();
            }

            // Done! appears only when the insert, the analysis and the update all returned without
            // throwing.
            paragraph("Done!");

        } catch (Throwable t) {
            DataServer.logError(t, "error in testcondition");
            paragraph(t.getMessage(), true);
        } finally {
            fOut.println("</body></html>\n");
            fOut.close();
        }
    }

    private void paragraph(String text) {
        paragraph(text, false);
    }

    private void paragraph(String text, boolean error) {
        fOut.println("<p" + (error ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
    }

}
