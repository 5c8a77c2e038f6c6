package webservices;

// The local MariaDB database the PHP data script and Cloud SQL agent stand-ins answer from:
// connects to it, fills it from the bundled sample.sql while it has no tables, and writes its table
// list, foreign keys and result rows as the CSV lines of their replies.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class LocalDatabase {

	static final String DEFAULT_JDBC_URL = "jdbc:mysql://127.0.0.1:3306/?useSSL=false&useUnicode=true&characterEncoding=UTF-8";

	private final String fUrl;
	private final String fUser;
	private final String fPassword;

	// Settings: jdbc_url, db_user (default root) and db_password (default empty).
	LocalDatabase(Map<String, String> settings) {
		fUrl = settings.getOrDefault("jdbc_url", DEFAULT_JDBC_URL);
		fUser = settings.getOrDefault("db_user", "root");
		fPassword = settings.getOrDefault("db_password", "");
	}

	// A connection with the database as its catalog.
	Connection connect(String database) throws SQLException {
		Connection connection = DriverManager.getConnection(fUrl, fUser, fPassword);
		try {
			connection.setCatalog(database);
		} catch (SQLException e) {
			connection.close();
			throw e;
		}
		return connection;
	}

	// Creates the database if missing and loads sample.sql into it while it has no tables.
	void prepare(String database) throws SQLException, IOException {
		try (Connection connection = DriverManager.getConnection(fUrl, fUser, fPassword)) {
			try (Statement statement = connection.createStatement()) {
				statement.execute("CREATE DATABASE IF NOT EXISTS `" + database.replace("`", "``") + "` CHARACTER SET utf8mb4");
			}
			try (PreparedStatement count = connection.prepareStatement(
					"SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = ?")) {
				count.setString(1, database);
				try (ResultSet rs = count.executeQuery()) {
					rs.next();
					if (rs.getInt(1) > 0)
						return;
				}
			}
			connection.setCatalog(database);
			StringBuilder sql = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					LocalDatabase.class.getResourceAsStream("sample.sql"), StandardCharsets.UTF_8));
					Statement statement = connection.createStatement()) {
				for (String line; (line = reader.readLine()) != null;) {
					if (line.startsWith("--"))
						continue;
					sql.append(line).append('\n');
					if (line.trim().endsWith(";")) {
						statement.execute(sql.toString().trim().replaceAll(";$", ""));
						sql.setLength(0);
					}
				}
			}
		}
	}

	// The database's tables and views, one line each: name, then table or view.
	static void appendTables(Connection connection, StringBuilder reply, String database) throws SQLException {
		appendRows(connection, reply, "SELECT TABLE_NAME, IF(TABLE_TYPE = 'VIEW', 'view', 'table') FROM information_schema.TABLES"
				+ " WHERE TABLE_SCHEMA = ? ORDER BY TABLE_NAME", database);
	}

	// The database's foreign keys, one line per column: table, column, referenced table and column,
	// constraint name and position.
	static void appendForeignKeys(Connection connection, StringBuilder reply, String database) throws SQLException {
		appendRows(connection, reply, "SELECT TABLE_NAME, COLUMN_NAME, REFERENCED_TABLE_NAME, REFERENCED_COLUMN_NAME,"
				+ " CONSTRAINT_NAME, ORDINAL_POSITION FROM information_schema.KEY_COLUMN_USAGE"
				+ " WHERE TABLE_SCHEMA = ? AND REFERENCED_TABLE_NAME IS NOT NULL"
				+ " ORDER BY TABLE_NAME, CONSTRAINT_NAME, ORDINAL_POSITION", database);
	}

	private static void appendRows(Connection connection, StringBuilder reply, String sql, String database) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, database);
			try (ResultSet rs = statement.executeQuery()) {
				appendRows(rs, reply);
			}
		}
	}

	// One CSV line per row; a line break inside a value continues the line after a backslash.
	static void appendRows(ResultSet rs, StringBuilder reply) throws SQLException {
		int count = rs.getMetaData().getColumnCount();
		List<String> values = new ArrayList<String>();
		while (rs.next()) {
			values.clear();
			for (int i = 1; i <= count; i++) {
				String value = rs.getString(i);
				values.add(value == null ? "" : value.replace("\r", "").replace("\n", "\\\n"));
			}
			reply.append(StubHttp.joinCSV(values)).append('\n');
		}
	}
}
