/*
 * Replaces the parameters of the view named "Incidents by group" with a single new one. It first
 * deletes each row in the view's parameter set. It then inserts one as_view_parameter row that
 * links the view through its row's unique id, with name "col0" and alias "group". Deleting before
 * inserting means repeated runs do not leave the old rows beside the new one. Errors are logged
 * and shown in red, and the page is closed in finally.
 */
package test;

import as.IAppConstants;
import as.View;
import as.ViewFactory;

import ds.DataServer;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.RowSet;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestparameterProcessor extends Processor implements IConstants, IAppConstants {

	private PrintWriter fOut;

	public TestparameterProcessor(HttpServlet parent, String path) {
		super(parent, path);
	}

	public TestparameterProcessor(Processor parent, String path) {
		super(parent, path);
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text/html;charset=UTF-8");
		fOut = resp.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");
		try {
			paragraph("adding/replacing a view parameter");

			ViewFactory factory = new ViewFactory();
			View view = factory.getViewByName("Incidents by group");
			{
				RowSet parameters = view.getViewParameters();
				for (IRow p : parameters) {
					p.delete();
				}
			}
			// A new Query on the table serves as the row to insert; only the three values set
			// below are given before insert.
			IRow parameter = new Query("as_view_parameter");
			parameter.setValue("view", view.getViewRow().getUniqueId());
			parameter.setValue("name", "col0");
			parameter.setValue("alias", "group");
			parameter.insert();
			paragraph("Done");
		}
		catch(Throwable t) {
			DataServer.logError(t, "error in test datetime format");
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
