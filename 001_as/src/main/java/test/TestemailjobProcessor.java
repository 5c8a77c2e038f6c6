/*
 * Runs an EmailScheduledTask once against an in-memory ds_job row whose parameters select the
 * renewal_letters job type, then reports Done. The row is built from the system table descriptor
 * and is not saved here; only its parameters field is filled, as a JSON string. Errors are logged
 * and shown in red, and the page is closed in finally.
 */
package test;

import ds.DataServer;
import ds.EmailScheduledTask;
import ds.IConstants;
import ds.Processor;
import ds.Row;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TestemailjobProcessor extends Processor implements IConstants {

	private PrintWriter fOut;

	public TestemailjobProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TestemailjobProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		try {

			EmailScheduledTask task = new EmailScheduledTask();
			Row job = new Row(DataServer.getSystemTableDescriptor("ds_job"));

			// The parameters value is a JSON object serialized to text,
			// {"job_type":"renewal_letters"}, and this is the form in which the task receives it
			// on the job row.
			JSONObject parameters = new JSONObject();
			parameters.put("job_type", "renewal_letters");
			job.setValue("parameters", parameters.toString());

			// "Done!" appears only if process returns without throwing.
			task.process(job);

			paragraph("Done!");

		} catch (Throwable t) {
			DataServer.logError(t, "error in testagent");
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
