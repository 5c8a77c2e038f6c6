/*
 * Inserts a geo map row labelled "Council Districts" and owned by the current user, then reads it
 * back by that label and sets its match_by value to "property". The insert and the later update go
 * through two Query objects on the same table. The second row is found by label because the code
 * keeps no key from the insert. Progress is written as HTML paragraphs, and the page is closed in
 * the finally block even after an error has been logged and shown in red.
 */
package test;

import as.IAppConstants;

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

public class TestlocationmapProcessor extends Processor implements IAppConstants, IConstants {

	private PrintWriter fOut;

	public TestlocationmapProcessor(HttpServlet parent, String path) {
		super(parent, path);
	}

	public TestlocationmapProcessor(Processor parent, String path) {
		super(parent, path);
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text/html;charset=UTF-8");
		fOut = resp.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");
		try {
			{
				Query geoMap = new Query("as_location_geo_map");
				try {
					geoMap.setValue("file", "ba14f804cbf54f69b77bbeb156469599");
					geoMap.setValue("label", "Council Districts");
					geoMap.setValue("owner", DataServer.getUserDsId());
					geoMap.insert();
					paragraph("inserted.");

					geoMap = new Query("as_location_geo_map");
					// If several rows share this label, next() moves only to the first one the
					// query returns, and only that row gets match_by.
					geoMap.addCondition("label", "Council Districts");
					geoMap.query();
					geoMap.next();
					geoMap.setValue("match_by", "property");
					geoMap.update();
				}
				finally {
					// Closes whichever Query geoMap holds at this point, which is the second one
					// once the reassignment above has run.
					geoMap.close();
				}
			}
			paragraph("Done!");
		}
		catch (Throwable t) {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
			return;
		}
		finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}

	private void paragraph(String text) {
		paragraph(text, false);
	}

	private void paragraph(String text, boolean warning) {
		fOut.println("<p" + (warning ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
}
