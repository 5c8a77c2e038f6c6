/*
 * Copies each demo view to every non-service user that has a tenant, skipping users who already
 * own a private user view of the same name. process iterates the users with one Query and, for
 * each user, reruns a second Query over as_view rows whose purpose is demo_view. viewExists opens
 * and closes its own Query for each check. Each copy is made through ViewFactory, then given the
 * user and tenant, marked as a user view and updated. Both outer queries are closed in finally.
 */
package test;

import as.IAppConstants;
import as.ViewFactory;

import ds.DataServer;
import ds.IRow;
import ds.Operator;
import ds.PredicateCondition;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestdemoviewProcessor extends Processor implements IAppConstants {

	private PrintWriter fOut;

	public TestdemoviewProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TestdemoviewProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		Query user = new Query("ds_user");
		Query query = new Query("as_view");

		try {

			user.addCondition("service", "false");
			user.addCondition(new PredicateCondition("ds_tenant", Operator.IS_NOT_NULL));
			user.query();

			// The heading is written inside the user loop, so the page shows one "Copying demo
			// views" line per matching user.
			while (user.next()) {

				paragraph("Copying demo views");

				/*
				 * copy the demo view for each user
				 */
				query.addCondition("purpose", "demo_view");
				query.query();
				while (query.next()) {

					String viewName = query.getValue("name");

					// A copy is skipped when the user already has an unpublished user view with
					// this name, which keeps a rerun from making duplicates.
					if (viewExists(user, viewName)) {
						continue;
					}

					// makeACopy receives the source name and label with false as its third
					// argument; the returned row is then given the owner fields below.
					IRow row = new ViewFactory().getView(query).makeACopy(
							query.getValue("name"),
							query.getValue("label"), false);

					row.setValue("user", user.getUniqueId());
					row.setValue("ds_tenant", user.getValue("ds_tenant"));
					row.setValue("purpose", "user_view");
					row.update();

				}

			}

		} catch (Throwable t) {
			DataServer.logError(t, "error in test");
			paragraph(t.getMessage(), true);
		} finally {
			user.close();
			query.close();
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}

	/**
	 * Returns true when at least one as_view row matches all four conditions; the Query is closed
	 * in finally whether the lookup returns or throws.
	 */
	private boolean viewExists(IRow user, String viewName) throws QueryException {

		Query query = new Query("as_view");

		try {

			query.addCondition("name", viewName);
			query.addCondition("user", user.getUniqueId());
			query.addCondition("published", "false");
			query.addCondition("purpose", "user_view");
			query.query();

			return query.next();

		} finally {
			query.close();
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
