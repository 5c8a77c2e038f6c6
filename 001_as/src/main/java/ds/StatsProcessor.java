/*
 * Builds an admin-only HTML status page: version, server start time, JVM memory, active user
 * sessions, connection pool counters and job scheduler stats. process opens the response writer
 * into the fOut field, and every helper writes through that field, so the helpers work only after
 * process has set it. Sections are div paragraphs and tables; any failure is logged and its
 * message shown in red inside the page, and the finally block closes the body whenever the writer
 * was opened.
 */
package ds;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class StatsProcessor extends Processor implements IConstants {
	/**
	 * Writer for the current response, shared by all helpers; set anew by each process call and
	 * null until the admin check passes.
	 */
	private PrintWriter fOut;

	public StatsProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public StatsProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// The check comes before getWriter so the 404 page can still write the response body.
			if (!DataServer.isSystemAdmin()) {
				// non-admins get a not-found page
				Servlet.show404Page(getServletContext(), response);
				return;
			}
			response.setContentType("text/html;charset=UTF-8");
			fOut = response.getWriter();
			fOut.println("<!DOCTYPE HTML>\n");
			fOut.println("<html>\n");
			fOut.println("<head>\n");
			fOut.println("<style type=\"text/css\">\n");
			fOut.println("body {\n");
			fOut.println("  font-family: Calibri, Arial, Helvetica, Verdana, sans-serif;\n");
			fOut.println("  padding: 5px;\n");
			fOut.println("}\n");
			fOut.println("table {\n");
			fOut.println("  border: 1px solid #eeeeee;\n");
			fOut.println("  border-collapse: collapse;\n");
			fOut.println("}\n");
			fOut.println("td {\n");
			fOut.println("  border: 1px solid #eeeeee;\n");
			fOut.println("  padding: 1px 4px;\n");
			fOut.println("}\n");
			fOut.println("</style>\n");
			fOut.println("</head>\n");
			fOut.println("<body>\n");
			Version version = new Version();
			paragraph("Version Information: name=" + version.getName() + " date=" + version.getDate() + " build=" + version.getBuild()
				+ " database_build=" + version.getDatabaseBuild() + " status=" + version.getStatus());
			Date startedOn = (Date) DataServer.getAttribute("started");
			paragraph("Server started on: " + StringUtil.stringFromDate(startedOn));
			// Bytes per megabyte, 2 to the 20th; integer division truncates, so 536870912 bytes
			// shows as 512 MB and 1048575 as 0 MB.
			int mb = 1048576;
			Runtime runtime = Runtime.getRuntime();
			paragraph("Max Memory: " + (runtime.maxMemory() / mb) + " MB");
			paragraph("Total Memory: " + (runtime.totalMemory() / mb) + " MB");
			paragraph("Free Memory: " + (runtime.freeMemory() / mb) + " MB");
			// Memory in use is the allocated heap minus its free part.
			paragraph("In use Memory: " + ((runtime.totalMemory() - runtime.freeMemory()) / mb) + " MB");
			paragraph("-------------------------");
			paragraph("Active User Session List:");
			listActiveUserSessions();
			paragraph("-------------------------");
			paragraph("System Data Source Connection Pools:");
			tableStart();
			ConnectionPoolStats stats = DataServer.getSystemConnectionPoolStats();
			poolstats(stats);
			tableEnd();
			stats = DataServer.getExploreDsConnectionPoolStats();
			// The two explore pools are optional and are shown only when DataServer returns stats
			// for them.
			if (stats != null) {
				paragraph("explore (old):");
				tableStart();
				poolstats(stats);
				tableEnd();
			}
			stats = DataServer.getExploreExConnectionPoolStats();
			if (stats != null) {
				paragraph("explore (new):");
				tableStart();
				poolstats(stats);
				tableEnd();
			}
			paragraph("-------------------------");
			paragraph("Tenant Data Source Connection Pools:");
			tableStart();
			String[] poolKeys = DataServer.getConnectionPoolKeys();
			ArrayList<ConnectionPoolStats> statsArray = new ArrayList<ConnectionPoolStats>();
			for (String key : poolKeys) {
				statsArray.add(DataServer.getConnectionPoolStats(key));
			}
			// Tenant pools are sorted with ConnectionPoolStatsComparator before one row is written
			// per pool key.
			Collections.sort(statsArray, new ConnectionPoolStatsComparator());
			for (ConnectionPoolStats s : statsArray) {
				poolstats(s);
			}
			tableEnd();
			paragraph("-------------------------");
			paragraph("Job Scheduler:");
			// The scheduler returns one block of text; splitting on newlines gives one escaped
			// paragraph per line.
			String[] lines = StringUtil.splitCSV(DataServer.getJobSchedulerThread().doStats(), '\n');
			for (String line : lines) {
				paragraph(line);
			}
		} catch (Throwable t) {
			DataServer.logError(t, "error during stats");
			paragraph(t.getMessage(), true);
		} finally {
			// fOut is null when the non-admin branch returned before opening the writer, so no
			// closing tags are written then.
			if (fOut != null) {
				fOut.println("</body></html>\n");
				fOut.close();
			}
		}
	}

	/**
	 * Orders sessions newest first by creation time, comparing with explicit tests rather than
	 * subtracting the longs.
	 */
	class MySessionComparable implements Comparator<HttpSession> {
		public int compare(HttpSession o1, HttpSession o2) {
			long x1 = o1.getCreationTime();
			long x2 = o2.getCreationTime();
			return (x1 > x2 ? -1 : (x1 == x2 ? 0 : 1));
		}
	}

	/**
	 * Writes a table of the active user sessions, newest first.
	 * 
	 * @throws QueryException
	 */
	private void listActiveUserSessions() throws QueryException {
		Date now = new Date();
		ArrayList<HttpSession> list = ActiveSessionList.getList();
		Collections.sort(list, new MySessionComparable());		
		UserSession userSession;
		String ip, created, idleTime, userId, impersonatedBy;
		tableStart();
		for (HttpSession session : list) {
			ip = (String) session.getAttribute("user_session_ip_addr");
			userSession = new UserSession(session);
			IRow user = userSession.getUser();
			// Sessions with no user set are skipped, so anonymous sessions never appear in the
			// table.
			if (user == null) {
				continue;
			}
			userId = "";
			impersonatedBy = "";
			userId = " " + Query.getActorName(user);
			IRow iUser = userSession.getImpersonatingUser();
			if (iUser != null) {
				impersonatedBy = " impersonated by " + iUser.getValue("user_id");
			}
			// Ages are whole seconds as strings, fed to DurationFormatter; a session created 90500
			// ms ago gives 90.
			created = String.valueOf((now.getTime() - session.getCreationTime()) / 1000);
			idleTime = String.valueOf((now.getTime() - session.getLastAccessedTime()) / 1000);
			DurationFormatter format = new DurationFormatter();
			tableRowStart();
			cell(ip);
			cell(userId + impersonatedBy);
			cell("age: " + format.format(created));
			cell("idle: " + format.format(idleTime));
			tableRowEnd();
		}
		tableEnd();
	}
	
	/**
	 * Writes one table row of nine cells for a pool: tenant, name, the rdbms value, then its
	 * counters.
	 */
	private void poolstats(ConnectionPoolStats stats) {
		tableRowStart();
		cell(stats.getTenantName());
		cell(stats.getName());
		cell(stats.getRdbms());
		cell(stats.getTransactions() + " transactions");
		cell(stats.getTimeouts() + " timeouts");
		cell(stats.getWaitTime() + " ms wait");
		cell(stats.getNumActive() + " active");
		cell(stats.getMaxActive() + " total");
		cell(stats.getNumIdle() + " open and idle");
		tableRowEnd();
	}

	private void tableStart() {
		fOut.print("<table>");
	}

	private void tableEnd() {
		fOut.print("</table>");
	}

	private void tableRowStart() {
		fOut.print("<tr>");
	}

	private void tableRowEnd() {
		fOut.println("</tr>");
	}

	/**
	 * A cell holds an escaped div, so cell text is escaped the same way as paragraphs.
	 */
	private void cell(String text) {
		fOut.print("<td>");
		paragraph(text);
		fOut.println("</td>");
	}

	private void paragraph(String text) {
		paragraph(text, false);
	}

	/**
	 * Text is HTML-escaped before output; red is used only for the error message from process.
	 */
	private void paragraph(String text, boolean red) {
		fOut.println("<div" + (red ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</div>\n");
	}
}
