/*
 * Seeds tenant, user and role records and reports each step as an HTML paragraph. The process
 * method ensures a base tenant exists, creates two users under it only if their login names are
 * missing, tries to authenticate each, then ensures three more tenants. Each lookup-then-insert
 * helper checks first and inserts only when nothing matches, so running the page again leaves
 * existing rows alone. All helpers write through fOut, which process sets before calling any of
 * them.
 */
package test;

import ds.DataServer;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;
import ds.User;
import ds.UserAuthenticator;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TesttenantProcessor extends Processor implements IConstants {
	private PrintWriter fOut;

	public TesttenantProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public TesttenantProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n" + "<html><body>");
		
		try {

			String alexUserId;
			// The id of the base tenant is reused for both users and their role grants;
			// createTenant returns the existing id when the tenant is already there.
			String tenantId = createTenant("corp");
			
			UserAuthenticator auth = DataServer.getUserAuthenticator();
			IRow user = null;
			User userUtil = new User();
			
			paragraph("looking for user Alex");
			// Roles are granted only when the user is created in this run, so an existing user
			// keeps whatever roles it already has.
			if (userUtil.exists("alex")) 
				paragraph("user Alex exists");
			else {
				alexUserId = userUtil.create(tenantId, "alex", "secret-placeholder", "Alex", "Morgan", "alex@mail.example", "false", "admin").getUniqueId();
				grantRole(tenantId, alexUserId, "tenant_admin");
				grantRole(tenantId, alexUserId, "developer");
				paragraph("user Alex created");
			}
			
			user = auth.authenticate("alex", "secret-placeholder");
			// A null result prints nothing, so missing success lines are the only sign that
			// authentication failed.
			if (user != null) {
				paragraph("authentication successful");
				paragraph("user name is " + user.getValue("first_name") + " " + user.getValue("last_name"));
			}
			

			paragraph("looking for user Sam");
			if (userUtil.exists("sam")) 
				paragraph("user Sam exists");
			else {
				userUtil.create(tenantId, "sam", "secret-placeholder", "Sam", "Morgan", null, "false", "regular");
				paragraph("user Sam created");
			}
			
			user = auth.authenticate("sam", "secret-placeholder");
			if (user != null) {
				paragraph("authentication successful");
				paragraph("user name is " + user.getValue("first_name") + " " + user.getValue("last_name"));
			}
			

			paragraph("creating more tenants");
			createTenant("explore");
			createTenant("untitled");
			createTenant("all");

	} catch (Throwable t) {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
		} finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}
	
	/**
	 * Returns the unique id of the first ds_tenant row whose name matches, or null when none does;
	 * the finally block closes the query on both paths.
	 */
	private String getTenant(String name) throws QueryException {
		Query tenant = new Query("ds_tenant");
		try {
			tenant.addCondition("name", name);
			tenant.query();
			if (!tenant.next())
				return null;
			else
				return tenant.getUniqueId();
		} finally {
			tenant.close();
		}
	}
	
	private String createTenant(String name) throws QueryException {
		paragraph("looking for tenant " + name);
		String tenantId = getTenant(name);
		if (tenantId == null) {
			tenantId = createTenant0(name);
			paragraph("tenant " + name + " created");
		} else
			paragraph("tenant " + name + " already exists");
		return tenantId;
	}
	
	/**
	 * Inserts without checking for an existing row; callers go through createTenant, which does
	 * the lookup first, and the new id is read from the same Query after insert.
	 */
	private String createTenant0(String name) throws QueryException {
		
		// create the tenant
		Query tenant = new Query("ds_tenant");
		tenant.setValue("name", name);
		tenant.insert();
		
		return tenant.getUniqueId();
	}
	
	private void grantRole(String tenantId, String userId, String role) throws QueryException {
		paragraph("checking if user has " + role);
		boolean userHasTenantAdmin = false;
		Query query = new Query("ds_user_has_role");
		try {
			query.addCondition("user", userId);
			query.addCondition("role", role);
			query.addCondition("ds_tenant", tenantId);
			query.query();
			// hasMore serves as the existence check for a row matching user, role and tenant
			// together, so the same role held in another tenant does not count.
			userHasTenantAdmin = query.hasMore();
		} finally {
			query.close();
		}

		if (userHasTenantAdmin) 
			paragraph("user already has this role");
		else {
			Query insert = new Query("ds_user_has_role");
			insert.setValue("user", userId);
			insert.setValue("role", role);
			insert.setValue("ds_tenant", tenantId);
			insert.insert();
			paragraph("User now has " + role);
		}
	}
	
	private void paragraph(String text) {
		paragraph(text, false);
	}

	private void paragraph(String text, boolean red) {
		fOut.println("<p" + (red ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
}
