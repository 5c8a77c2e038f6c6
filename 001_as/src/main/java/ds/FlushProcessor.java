/*
 * Serves a flush request. Callers who are not system admins get the 404 page; otherwise
 * DataServer.flush() runs and an HTML page reports the outcome. The response writer is kept in
 * fOut so the paragraph helpers can write into the open page body.
 */
package ds;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FlushProcessor extends Processor {

	private PrintWriter fOut;

	public FlushProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public FlushProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			if (!DataServer.isSystemAdmin()) {
				Servlet.show404Page(getServletContext(), response);
				return;
			}
		}
		catch (Throwable t) {
			// If the admin check itself throws, the error is only logged, and the method returns
			// without writing any response body.
			DataServer.logError(t, "error during flush");
			return;
		}
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
		try {
			DataServer.flush();
			paragraph("Flush operation complete");
		} catch (Throwable t) {
			DataServer.logError(t, "error during flush");
			paragraph(t.getMessage(), true);
		} finally {
			// This runs on both the success and the error path, so a failed flush still ends the
			// page with closing tags.
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}

	private void paragraph(String text) {
		paragraph(text, false);
	}

	/**
	 * The text goes through StringUtil.escapeHTML before output, and red adds an inline color
	 * style. It needs fOut, which is set only in process.
	 */
	private void paragraph(String text, boolean red) {
		fOut.println("<p" + (red ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
	}

}
