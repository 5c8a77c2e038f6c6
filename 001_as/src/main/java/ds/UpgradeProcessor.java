/*
 * Serves an HTTP request that starts the system upgrade. Callers who are not system admins get a
 * 404 page. Otherwise the Version state is cleared, DataServer.upgrade runs, and the reply reports
 * success as JSON or as plain text. Any exception is logged and turned into an error page.
 */
package ds;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class UpgradeProcessor extends Processor {

	public UpgradeProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public UpgradeProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			if (!DataServer.isSystemAdmin()) {
				Servlet.show404Page(getServletContext(), response);
				return;
			}

			new Version().clear();
			DataServer.upgrade();
			success(request, response);
		} catch (Exception e) {
			logExceptionAndReturnErrorPage(request, response, e, "upgrade error");
		}
	}

	private void success(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// If s_ajax is present at all, the reply is JSON; otherwise it is the plain text success.
		if (request.getParameter("s_ajax") != null) {
			try {
				this.writeJSONOutput(response, null, true);
			} catch (JSONException e) {
				DataServer.log(e);
			}
		} else {
			response.setContentType("text/plain; charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.println("success");
			out.close();
		}
	}
}
