/*
 * Queues one sample registration email through Email.queueMail and then writes a confirmation
 * paragraph. The body is fixed text ending with the value of the rs.support_email property. The
 * second to fourth arguments are passed as null. Only DataServerException is caught, and it is
 * handed to the inherited logExceptionAndReturnErrorPage.
 */
package test;

import as.IAppConstants;

import ds.DataServer;
import ds.DataServerException;
import ds.Email;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestemailProcessor extends Processor implements IAppConstants {

	private PrintWriter fOut;

	public TestemailProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TestemailProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		try {

			Email email = new Email();
			email
			.queueMail("test.user@mail.example",
					null,
					null,
					null,
					"Test Email",
					"Thank you for your new registration."
							+ "\n\n"
							+ "To activate your new account, please visit the following URL:"
							+ "\n\n"
							+ "https://portal.example/registration/activate?code="
							+ "\n\n"
							+ "Thank You!"
							+ "\n\n"
							+ "Sample Co Support"
							+ "\n\n"
							+ DataServer.getProperty("rs.support_email"));

			// This line is reached only when queueMail returns without throwing; the text reports
			// that the mail was queued, not that it was sent.
			paragraph("mail queued successfully");

		} catch (DataServerException qe) {
			// Other throwables are not caught here and propagate out of process.
			logExceptionAndReturnErrorPage(request, response, qe, "test error");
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
