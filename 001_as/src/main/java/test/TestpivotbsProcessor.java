/*
 * Rewrites the data source function of one stored pivot field to a business service field
 * definition and reports the outcome as a small HTML page. process loads the as_pivot_field row by
 * its id and builds a BusinessServiceField from an empty JSON object. It sets the field's
 * traversal and dotted field name, serializes it to JSON text into data_source_function and saves
 * the row.
 */
package test;

import as.BusinessServiceField;
import as.IAppConstants;

import ds.DataServer;
import ds.IConstants;
import ds.IRow;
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

/**
 * Test business service pivot fields
 *
 */
public class TestpivotbsProcessor extends Processor implements IAppConstants, IConstants {

	private PrintWriter fOut;

	public TestpivotbsProcessor(HttpServlet theServlet, String theServletPath) {
		super(theServlet, theServletPath);
	}

	public TestpivotbsProcessor(Processor theProcessor, String theServletPath) {
		super(theProcessor, theServletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		try {
			IRow pivotField = Query.querySingleRow("as_pivot_field", "1e6b8fdc753b41d9be02e731209456b1");
			// Starting from an empty object means the only values set here are the traversal and
			// field name below, beyond what the constructor itself fills in.
			BusinessServiceField bsf = new BusinessServiceField(new JSONObject("{}"));
			bsf.setTraverse("stop_condition");
			bsf.setFieldName("managed_by.name");
			pivotField.setValue("data_source_function", bsf.toJSON().toString());
			// Nothing is saved until update runs, so if the lookup or serialization throws, the
			// stored row is not changed and the error appears in red.
			pivotField.update();
			paragraph("Done!");
		} catch(Throwable t) {
			DataServer.logError(t, "error in test");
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
		fOut.println("<p" + (red ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
	
}
