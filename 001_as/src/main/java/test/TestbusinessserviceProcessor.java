/*
 * Checks that a BusinessServiceField survives conversion between JSON and XML. It builds a field
 * from a JSON literal, then rebuilds it from its own XML, and then from its own JSON. Both
 * serialized forms are written at each of the three stages, so the outputs can be compared on the
 * page. Any Throwable ends the run with its message shown in red, and the finally block closes the
 * document.
 */
package test;

import as.BusinessServiceField;
import as.IAppConstants;

import ds.DataServer;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TestbusinessserviceProcessor extends Processor implements IAppConstants, IConstants {
	private PrintWriter fOut;

	public TestbusinessserviceProcessor(HttpServlet servlet, String prefix) {
		super(servlet, prefix);
	}

	public TestbusinessserviceProcessor(Processor p, String prefix) {
		super(p, prefix);
	}

	public void process(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		res.setContentType("text/html;charset=UTF-8");
		fOut = res.getWriter();
		
		fOut.println("<!DOCTYPE HTML>\n"
				+ "<html><body>");

		try {
			paragraph("Testing business Service Field");
			
			// org.json's lenient parser accepts the unquoted ci_classes key, but only ":" after a key.
			JSONObject jsonServiceField = new JSONObject("{\"field_name\":\"created_by.name\",\"traverse\":\"top\",\"max_levels\":10,\"type\":\"business_service_field\",\"encoded_query\":\"active=true\",ci_classes:[\"cmdb_ci_service\",\"service_offering\"]}");
			BusinessServiceField businessServiceField = new BusinessServiceField(jsonServiceField);
			String xml = businessServiceField.toXMLString();
			
			paragraph("xml: " + xml);
			JSONObject json = businessServiceField.toJSON();
			paragraph("json: " + json.toString());
			
			paragraph("From XML");
			// The result of fromXMLString is cast, so XML that parses to another field type would
			// fail here with a ClassCastException.
			businessServiceField = (BusinessServiceField) BusinessServiceField.fromXMLString(xml);
			xml = businessServiceField.toXMLString();
			paragraph("xml: " + xml);
			json = businessServiceField.toJSON();
			paragraph("json: " + json.toString());
			
			paragraph("From JSON");
			// Rebuilds from the JSON produced by the XML-built field, so this stage covers the
			// whole chain from JSON to XML and back to JSON.
			businessServiceField = (BusinessServiceField) BusinessServiceField.fromJSON(json);
			xml = businessServiceField.toXMLString();
			paragraph("xml: " + xml);
			json = businessServiceField.toJSON();
			paragraph("json: " + json.toString());
			paragraph("Done!");
			
		} catch (Throwable t) {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
		} finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}
	
	private void paragraph(String s) {
		paragraph(s, false);
	}

	/**
	 * Passes the text through StringUtil.escapeHTML and wraps it in a p element, with a red inline
	 * style when error is true.
	 */
	private void paragraph(String s, boolean error) {
		fOut.println("<p" + (error ? " style=\"color: red;\"" : "") + ">"
				+ StringUtil.escapeHTML(s) + "</p>\n");
	}

}
