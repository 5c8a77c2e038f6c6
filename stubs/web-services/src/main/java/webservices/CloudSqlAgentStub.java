package webservices;

// Stands in for the Google Cloud SQL agent a data source of type google_cloud_sql posts to
// (ds.GoogleAgentSQLDataAccess): takes the form POST agent_request (the agent request XML),
// data_source (the data source XML), user_id and password at /agent, checks the client's user id
// and password (403 otherwise), runs the request on a local MariaDB database - the data source's
// catalog, or the db setting when it has none - and answers in the agent's reply format: a VERSION
// line, then for a query a DEBUG SQL line, column labels, types (varchar, int, decimal, datetime,
// varbinary), sizes and one CSV line per row (varbinary as base64); the table list for get_tables,
// the foreign keys for get_foreign_keys; ERROR:<message> when the statement fails.
// Settings (key=value arguments): port (default 8104, 0 = any free port), db (default
// cloud_sql_stand_in; filled from sample.sql while it has no tables), client_user and
// client_password (the client the agent accepts; default the web app's built-in ones), version
// (default 2018-04-05), and jdbc_url, db_user, db_password (the MariaDB server, default
// 127.0.0.1:3306, root, no password).

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;

public class CloudSqlAgentStub extends StubHttp {

	private final LocalDatabase fDatabase;
	private final String fDefaultDb;
	private final String fClientUser;
	private final String fClientPassword;
	private final String fVersion;

	public CloudSqlAgentStub(Map<String, String> settings) throws Exception {
		fDatabase = new LocalDatabase(settings);
		fDefaultDb = settings.getOrDefault("db", "cloud_sql_stand_in");
		fClientUser = settings.getOrDefault("client_user", "agent-client.example");
		fClientPassword = settings.getOrDefault("client_password", "PASSWORD_PLACEHOLDER");
		fVersion = settings.getOrDefault("version", "2018-04-05");
		fDatabase.prepare(fDefaultDb);
		listen(Integer.parseInt(settings.getOrDefault("port", "8104")), null);
		route("/agent", this::post);
	}

	// The agent URL, as the web app's ds.google_app_agent_url setting takes it.
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/agent";
	}

	private void post(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			StubHttp.send(exchange, 405, "text/plain", "POST only");
			return;
		}
		Map<String, String> form = StubHttp.params(exchange);
		if (!fClientUser.equals(form.get("user_id")) || !fClientPassword.equals(form.get("password"))) {
			StubHttp.send(exchange, 403, "text/plain; charset=utf-8", "Forbidden");
			return;
		}
		Element request, dataSource;
		try {
			request = parse(form.get("agent_request"));
			dataSource = parse(form.get("data_source"));
		} catch (Exception e) {
			StubHttp.send(exchange, 400, "text/plain; charset=utf-8", "agent_request and data_source must be XML: " + e);
			return;
		}
		StringBuilder reply = new StringBuilder("VERSION:" + fVersion + "\n");
		if (!flag(request, "get_version")) {
			String catalog = dataSource.getAttribute("catalog");
			String database = catalog.isEmpty() ? fDefaultDb : catalog;
			try (Connection connection = fDatabase.connect(database)) {
				if (flag(request, "get_tables")) {
					reply.append("\"name\",\"type\"\n\"varchar\",\"varchar\"\n\"30\",\"30\"\n");
					LocalDatabase.appendTables(connection, reply, database);
				} else if (flag(request, "get_foreign_keys")) {
					reply.append("\"fk_table\",\"fk_column\",\"ref_table\",\"ref_column\",\"name\",\"position\"\n")
						.append("\"varchar\",\"varchar\",\"varchar\",\"varchar\",\"varchar\",\"int\"\n")
						.append("\"200\",\"200\",\"200\",\"200\",\"200\",\"40\"\n");
					LocalDatabase.appendForeignKeys(connection, reply, database);
				} else {
					query(connection, reply, request, "true".equals(dataSource.getAttribute("bind_datetime_as_timestamp")),
							dataSource.getAttribute("time_zone"));
				}
			} catch (SQLException | ParseException e) {
				reply.append("ERROR:").append(String.valueOf(e.getMessage()).replace('\n', ' ')).append('\n');
			}
		}
		StubHttp.send(exchange, 200, "text/plain; charset=utf-8", reply.toString());
	}

	private void query(Connection connection, StringBuilder reply, Element request, boolean bindDatetimeAsTimestamp, String timeZone)
			throws SQLException, ParseException {
		String sql = null;
		List<String[]> binds = new ArrayList<String[]>(); // value, type
		for (Node child = request.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals("variable_value")) {
				Element variable = (Element) child;
				binds.add(new String[] {variable.getAttribute("value"), variable.hasAttribute("type") ? variable.getAttribute("type") : null});
			} else if (child.getNodeName().equals("sql_statement") && child.getFirstChild() instanceof CharacterData) {
				sql = ((CharacterData) child.getFirstChild()).getData();
			}
		}
		if (sql == null || sql.trim().isEmpty())
			throw new SQLException("The request has no SQL statement");
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			reply.append("DEBUG: SQL: ").append(sql.replace('\n', ' ')).append('\n');
			for (int i = 0; i < binds.size(); i++) {
				String value = binds.get(i)[0];
				String type = binds.get(i)[1];
				if (value.length() == 31 && value.startsWith("__{{ts \\") && value.endsWith("}}__")) {
					// a value marked to be bound as a timestamp
					statement.setTimestamp(i + 1, new Timestamp(dateFormat().parse(value.substring(8, 27)).getTime()));
				} else if (bindDatetimeAsTimestamp && "datetime".equals(type)) {
					Timestamp ts = new Timestamp(dateFormat().parse(value).getTime());
					if (timeZone.isEmpty())
						statement.setTimestamp(i + 1, ts);
					else
						statement.setTimestamp(i + 1, ts, Calendar.getInstance(TimeZone.getTimeZone(timeZone)));
				} else {
					statement.setString(i + 1, value);
				}
			}
			try (ResultSet rs = statement.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				int count = md.getColumnCount();
				List<String> labels = new ArrayList<String>(), types = new ArrayList<String>(), sizes = new ArrayList<String>();
				for (int i = 1; i <= count; i++) {
					labels.add(md.getColumnLabel(i).replace("\n", "\\\n"));
					types.add(appType(md.getColumnType(i), md.getScale(i)));
					sizes.add(String.valueOf(md.getColumnDisplaySize(i)));
				}
				reply.append(StubHttp.joinCSV(labels)).append('\n').append(StubHttp.joinCSV(types)).append('\n')
					.append(StubHttp.joinCSV(sizes)).append('\n');
				if ("true".equals(request.getAttribute("no_row_data")))
					return;
				List<String> values = new ArrayList<String>();
				while (rs.next()) {
					values.clear();
					for (int i = 1; i <= count; i++) {
						String value;
						if (types.get(i - 1).equals("varbinary")) {
							byte[] bytes = rs.getBytes(i);
							value = bytes == null ? "" : Base64.getEncoder().encodeToString(bytes);
						} else {
							value = rs.getString(i);
						}
						values.add(value == null ? "" : value.replace("\r", "").replace("\n", "\\\n"));
					}
					reply.append(StubHttp.joinCSV(values)).append('\n');
				}
			}
		}
	}

	// The web app's column types for the JDBC types.
	private static String appType(int type, int scale) {
		switch (type) {
		case Types.DATE: case Types.TIMESTAMP:
			return "datetime";
		case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT:
			return scale == 0 ? "int" : "decimal";
		case Types.INTEGER: case Types.SMALLINT: case Types.BIGINT: case Types.TINYINT:
			return "int";
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
			return "varbinary";
		default:
			return "varchar";
		}
	}

	private static SimpleDateFormat dateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	private static boolean flag(Element request, String name) {
		return "true".equalsIgnoreCase(request.getAttribute(name));
	}

	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	public static void main(String[] args) throws Exception {
		CloudSqlAgentStub stub = new CloudSqlAgentStub(StubHttp.settings(args));
		stub.start();
		System.out.println("Cloud SQL agent stand-in listening on " + stub.getUrl());
	}
}
