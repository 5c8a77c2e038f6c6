/*
 * Builds a drill list of two paths and stores it as JSON on the first row-area field of the pivot
 * in the view named "drill anywhere". Each path holds a label, the field names and labels to drill
 * down through, and the names and labels to go up to. Each of these lists is split from a
 * comma-separated string into a JSON array. The result goes into the field's drill_list value and
 * is saved with update. Any failure is logged and shown in red, and the page is closed in finally.
 */
package test;

import as.IAppConstants;
import as.View;
import as.ViewFactory;

import ds.DataServer;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestdrillProcessor extends Processor implements IConstants, IAppConstants {

	private PrintWriter fOut;

	public TestdrillProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TestdrillProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		try {
			
			paragraph("testing drill anywhere");
			// info from the view
			View view = new ViewFactory().getViewByName("drill anywhere");
			// Only the first row-area field of the pivot receives the drill list; other pivot
			// fields are left unchanged.
			IRow pivotField = view.getPivot().getFirstRowAreaField();
			
			JSONObject drillList = new JSONObject();
			
			JSONArray paths = new JSONArray();
			JSONObject path1 = new JSONObject();
			path1.put("label", "Path 1");
			// down_names and down_labels are written in matching order, so "product_id.category"
			// lines up with "Prod Category", and so on down both lists.
			path1.put("down_names", new JSONArray(StringUtil.splitCSV("product_id.category,product_id.sub_category,product_id.name")));
			path1.put("down_labels", new JSONArray(StringUtil.splitCSV("Prod Category,Product Sub-Category, Product")));
			path1.put("up_names", new JSONArray(StringUtil.splitCSV("processor")));
			path1.put("up_labels", new JSONArray(StringUtil.splitCSV("Payment Processor")));
			paths.put(path1);
			
			JSONObject path2 = new JSONObject();
			path2.put("label", "Path 2");
			path2.put("down_names", new JSONArray(StringUtil.splitCSV("product_id.sub_category,product_id.name")));
			path2.put("down_labels", new JSONArray(StringUtil.splitCSV("Product Sub-Category,Product")));
			path2.put("up_names", new JSONArray(StringUtil.splitCSV("status")));
			path2.put("up_labels", new JSONArray(StringUtil.splitCSV("Status")));
			paths.put(path2);
			
			drillList.put("paths", paths);
			
			// The whole object, {"paths":[...]}, is stored as one string, and update then saves
			// the field row.
			pivotField.setValue("drill_list", drillList.toString());
			pivotField.update();
			
		} catch (Throwable t) {
			DataServer.logError(t, "error in test datetime format");
			paragraph(t.getMessage(), true);
		} finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}

	}

	private void paragraph(String text) {
		paragraph(text, false);
	}

	private void paragraph(String text, boolean red) {
		fOut.println("<p" + (red ? " style=\"color: red;\"" : "") + ">"
				+ StringUtil.escapeHTML(text) + "</p>\n");
	}

}
