package webservices;

// Stands in for the PHP data script a data source of type php posts to (ds.PHPDataAccess): takes
// the form POST at any path, checks the user and password it is configured with (403 otherwise),
// and answers in the script's text protocol - VERSION and DEBUG lines, a header of column names,
// types (int, real, datetime, date, time, year, blob, string) and sizes, then one CSV line per row -
// by building the requested select (select list, joins, condition XML with its bind values, group
// by with date functions and aggregates, order by, limit) and running it on a local MariaDB
// database; also the table list (get_tables), foreign keys (get_foreign_keys) and the version.
// Settings (key=value arguments): port (default 8103, 0 = any free port), db (the database used
// when the request's db_name is empty, default php_stand_in; filled from sample.sql while it has
// no tables), user and password (what the script accepts, default php_user and php_password),
// version (default 2016-01-07), and jdbc_url, db_user, db_password (the MariaDB server, default
// 127.0.0.1:3306, root, no password).

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class PhpScriptStub extends StubHttp {

	private final LocalDatabase fDatabase;
	private final String fDefaultDb;
	private final String fUser;
	private final String fPassword;
	private final String fVersion;

	public PhpScriptStub(Map<String, String> settings) throws Exception {
		fDatabase = new LocalDatabase(settings);
		fDefaultDb = settings.getOrDefault("db", "php_stand_in");
		fUser = settings.getOrDefault("user", "php_user");
		fPassword = settings.getOrDefault("password", "php_password");
		fVersion = settings.getOrDefault("version", "2016-01-07");
		fDatabase.prepare(fDefaultDb);
		listen(Integer.parseInt(settings.getOrDefault("port", "8103")), null);
		route("/", this::post);
	}

	// The script URL, as a data source's url setting takes it.
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/explore.php";
	}

	private void post(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			StubHttp.send(exchange, 405, "text/plain", "POST only");
			return;
		}
		Map<String, String> form = StubHttp.params(exchange);
		if (!fUser.equals(form.get("user")) || !fPassword.equals(form.get("pass"))) {
			StubHttp.send(exchange, 403, "text/plain; charset=utf-8", "Forbidden");
			return;
		}
		StringBuilder reply = new StringBuilder("VERSION:" + fVersion + "\n");
		String database = empty(form.get("db_name")) ? fDefaultDb : form.get("db_name");
		try (Connection connection = fDatabase.connect(database)) {
			if (yes(form, "get_version")) {
				reply.append("\"version\"\n\"string\"\n\"10\"\n");
			} else if (yes(form, "get_tables")) {
				reply.append("\"name\",\"type\"\n\"string\",\"string\"\n\"64\",\"10\"\n");
				LocalDatabase.appendTables(connection, reply, database);
			} else if (yes(form, "get_foreign_keys")) {
				reply.append("\"fk_table\",\"fk_column\",\"ref_table\",\"ref_column\",\"name\",\"position\"\n")
					.append("\"string\",\"string\",\"string\",\"string\",\"string\",\"int\"\n")
					.append("\"64\",\"64\",\"64\",\"64\",\"64\",\"11\"\n");
				LocalDatabase.appendForeignKeys(connection, reply, database);
			} else {
				List<String> binds = new ArrayList<String>();
				String sql = select(form, binds);
				reply.append("DEBUG: SQL: ").append(sql.replace('\n', ' ')).append('\n');
				query(connection, reply, sql, binds, !yes(form, "no_row_data"));
			}
		} catch (UnsupportedRequest e) {
			reply.append("USER ERROR:").append(e.getMessage()).append('\n');
		} catch (SQLException e) {
			reply.append("ERROR:").append(String.valueOf(e.getMessage()).replace('\n', ' ')).append('\n');
		}
		StubHttp.send(exchange, 200, "text/plain; charset=utf-8", reply.toString());
	}

	static class UnsupportedRequest extends Exception {
		private static final long serialVersionUID = 1L;

		UnsupportedRequest(String message) {
			super(message);
		}
	}

	// The select the request describes, with its bind values added to binds in order.
	static String select(Map<String, String> form, List<String> binds) throws UnsupportedRequest {
		List<String> tableAliases = list(form, "select_list_table_alias");
		List<String> columns = list(form, "select_list_column_name");
		List<String> aliases = list(form, "select_list_alias");
		List<String> groupBy = list(form, "group_by");
		List<String> groupByFunctions = list(form, "group_by_function");
		List<String> expressions = list(form, "group_by_expressions");
		List<String> aggregates = list(form, "group_by_expression_aggregates");
		boolean allDataPoints = yes(form, "all_data_points");
		boolean grouped = !groupBy.isEmpty() || !expressions.isEmpty();

		StringBuilder sql = new StringBuilder("SELECT ");
		List<String> groupExpressions = new ArrayList<String>();
		if (columns.isEmpty()) {
			sql.append('*');
		} else {
			// Grouping columns and aggregated columns each keep select-list order, so they are
			// matched against the group_by and group_by_expressions lists one after the other.
			int g = 0, e = 0;
			for (int i = 0; i < columns.size(); i++) {
				String column = column(tableAliases.get(i), columns.get(i));
				String expression = column;
				if (grouped && g < groupBy.size() && groupBy.get(g).equals(columns.get(i))) {
					expression = dateFunction(column, at(groupByFunctions, g++));
					groupExpressions.add(expression);
				} else if (grouped && e < expressions.size()) {
					String aggregate = aggregates.get(e++);
					if (!allDataPoints)
						expression = aggregate(column, aggregate);
				}
				sql.append(i > 0 ? ", " : "").append(expression).append(' ').append(ident(aliases.get(i)));
			}
		}

		List<String> fromTables = list(form, "from_list_table_name");
		if (fromTables.isEmpty()) {
			sql.append(" FROM ").append(ident(form.get("table"))).append(" `t0`");
		} else {
			List<String> fromAliases = list(form, "from_list_alias");
			List<String> primaryKeys = list(form, "from_list_primary_key");
			List<String> foreignKeys = list(form, "from_list_left_foreign_key");
			List<String> leftAliases = list(form, "from_list_left_table_alias");
			sql.append(" FROM ").append(ident(fromTables.get(0))).append(' ').append(ident(fromAliases.get(0)));
			for (int i = 1; i < fromTables.size(); i++)
				sql.append(" LEFT JOIN ").append(ident(fromTables.get(i))).append(' ').append(ident(fromAliases.get(i)))
					.append(" ON ").append(column(leftAliases.get(i), foreignKeys.get(i)))
					.append(" = ").append(column(fromAliases.get(i), primaryKeys.get(i)));
		}

		if (!empty(form.get("condition"))) {
			Condition condition = new Condition(form.get("condition"), list(form, "condition_variables"));
			sql.append(" WHERE ").append(condition.sql());
			binds.addAll(condition.binds());
		}

		if (grouped && !allDataPoints && !groupExpressions.isEmpty())
			sql.append(" GROUP BY ").append(String.join(", ", groupExpressions));

		List<String> orderBy = list(form, "order_by");
		List<String> orderByAliases = list(form, "order_by_table_alias");
		List<String> directions = list(form, "order_by_direction");
		List<String> orderFunctions = list(form, "order_by_function");
		for (int i = 0; i < orderBy.size(); i++) {
			String column = column(at(orderByAliases, i), orderBy.get(i));
			String function = at(orderFunctions, i);
			String expression = isAggregate(function) ? (allDataPoints ? column : aggregate(column, function))
					: dateFunction(column, function);
			sql.append(i == 0 ? " ORDER BY " : ", ").append(expression)
				.append("descending".equals(at(directions, i)) ? " DESC" : "");
		}

		if (yes(form, "no_row_data"))
			sql.append(" LIMIT 0");
		else if (!empty(form.get("limit")))
			sql.append(" LIMIT ").append(Integer.parseInt(form.get("limit").trim()));
		return sql.toString();
	}

	// The date interval functions of the group by and conditions, as MySQL expressions.
	static String dateFunction(String column, String function) throws UnsupportedRequest {
		if (empty(function) || function.equals("no_grouping"))
			return column;
		switch (function) {
		case "year": return "DATE_FORMAT(" + column + ", '%Y')";
		case "quarter": return "QUARTER(" + column + ")";
		case "month": return "DATE_FORMAT(" + column + ", '%m')";
		case "day_of_week": return "DAYOFWEEK(" + column + ")";
		case "day_of_month": return "DAYOFMONTH(" + column + ")";
		case "hour_of_day": return "HOUR(" + column + ")";
		case "week_of_year_sunday": return "WEEK(" + column + ", 0)";
		case "week_of_year_monday": return "WEEK(" + column + ", 5)";
		case "top_of_year": return "CAST(DATE_FORMAT(" + column + ", '%Y-01-01') AS DATETIME)";
		case "top_of_quarter": return "DATE_ADD(DATE_FORMAT(" + column + ", '%Y-01-01'), INTERVAL (QUARTER(" + column + ") - 1) QUARTER)";
		case "top_of_month": return "CAST(DATE_FORMAT(" + column + ", '%Y-%m-01') AS DATETIME)";
		case "top_of_week_sunday": return "DATE_SUB(DATE(" + column + "), INTERVAL (DAYOFWEEK(" + column + ") - 1) DAY)";
		case "top_of_week_monday": return "DATE_SUB(DATE(" + column + "), INTERVAL WEEKDAY(" + column + ") DAY)";
		case "top_of_week_saturday": return "DATE_SUB(DATE(" + column + "), INTERVAL (DAYOFWEEK(DATE_ADD(" + column + ", INTERVAL 1 DAY)) - 1) DAY)";
		case "top_of_day": return "CAST(DATE_FORMAT(" + column + ", '%Y-%m-%d') AS DATETIME)";
		case "top_of_hour": return "CAST(DATE_FORMAT(" + column + ", '%Y-%m-%d %H:00:00') AS DATETIME)";
		case "top_of_quarter_hour": return "DATE_ADD(DATE_FORMAT(" + column + ", '%Y-%m-%d %H:00:00'), INTERVAL (FLOOR(MINUTE(" + column + ")/15)*15) MINUTE)";
		default: throw new UnsupportedRequest("Unknown date function " + function);
		}
	}

	private static final List<String> AGGREGATES = Arrays.asList("sum", "count rows", "count distinct values",
			"count non-empty values", "average", "min", "max");

	static boolean isAggregate(String function) {
		return AGGREGATES.contains(function);
	}

	static String aggregate(String column, String aggregate) throws UnsupportedRequest {
		switch (aggregate) {
		case "sum": return "SUM(" + column + ")";
		case "count rows": return "COUNT(*)";
		case "count distinct values": return "COUNT(DISTINCT " + column + ")";
		case "count non-empty values": return "COUNT(" + column + ")";
		case "average": return "AVG(" + column + ")";
		case "min": return "MIN(" + column + ")";
		case "max": return "MAX(" + column + ")";
		default: throw new UnsupportedRequest("Unsupported aggregate " + aggregate);
		}
	}

	static String ident(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	static String column(String tableAlias, String name) {
		return empty(tableAlias) ? ident(name) : ident(tableAlias) + "." + ident(name);
	}

	private static void query(Connection connection, StringBuilder reply, String sql, List<String> binds, boolean withRows)
			throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < binds.size(); i++)
				statement.setString(i + 1, binds.get(i));
			try (ResultSet rs = statement.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				List<String> names = new ArrayList<String>(), types = new ArrayList<String>(), sizes = new ArrayList<String>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					names.add(md.getColumnLabel(i));
					types.add(scriptType(md.getColumnType(i), md.getColumnTypeName(i)));
					sizes.add(String.valueOf(md.getColumnDisplaySize(i)));
				}
				reply.append(StubHttp.joinCSV(names)).append('\n').append(StubHttp.joinCSV(types)).append('\n')
					.append(StubHttp.joinCSV(sizes)).append('\n');
				if (withRows)
					LocalDatabase.appendRows(rs, reply);
			}
		}
	}

	private static String scriptType(int type, String typeName) {
		if ("YEAR".equalsIgnoreCase(typeName))
			return "year";
		switch (type) {
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.BIT: case Types.BOOLEAN:
			return "int";
		case Types.DECIMAL: case Types.NUMERIC: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
			return "real";
		case Types.DATE:
			return "date";
		case Types.TIMESTAMP:
			return "datetime";
		case Types.TIME:
			return "time";
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
			return "blob";
		default:
			return "string";
		}
	}

	// A CSV list parameter; an empty or missing one is an empty list.
	static List<String> list(Map<String, String> form, String name) {
		String value = form.get(name);
		return empty(value) ? new ArrayList<String>() : StubHttp.splitCSV(value);
	}

	private static String at(List<String> list, int i) {
		return i < list.size() ? list.get(i) : null;
	}

	private static boolean yes(Map<String, String> form, String name) {
		return "yes".equals(form.get(name));
	}

	public static void main(String[] args) throws Exception {
		PhpScriptStub stub = new PhpScriptStub(StubHttp.settings(args));
		stub.start();
		System.out.println("PHP data script stand-in listening on " + stub.getUrl());
	}
}
