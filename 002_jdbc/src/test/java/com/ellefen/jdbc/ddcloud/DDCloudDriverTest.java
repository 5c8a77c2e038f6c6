/*
 * Runs the driver end to end against a DDCloudStub service through one shared connection and one
 * table t, which has a column for each SQL type. Setup opens the connection with small long-value
 * lengths so the long-value paths run. The tests then write rows with literals, setters and
 * batches and read them back through forward-only and scroll-insensitive results. The row counts
 * in preparedInsertAndBatch assume that the row with id 1 from queryReadsEveryColumnType is
 * already in the table.
 */
package com.ellefen.jdbc.ddcloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ddcloud.DDCloudStub;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The driver against the stand-in service, which runs the statements on an in-memory HSQLDB
 * database. Pages of 1 KB and chunks of 100 make the continuation, chunk and upload paths run
 * with small data.
 */
class DDCloudDriverTest {
    static DDCloudStub service;
    static Connection conn;

    /**
     * 40 copies of 13 characters give 520 characters, far over longStringLength=200; é and € make
     * the UTF-8 form multi-byte.
     */
    static final String LONG_TEXT = repeat("long text \u00e9\u20ac ", 40);
    static final byte[] LONG_BYTES = new byte[300];

    @BeforeAll
    static void start() throws Exception {
        service = new DDCloudStub(0, "jdbc:hsqldb:mem:{db}", 1024, 100);
        // The array starts as 300 zeros and is filled here, before any test writes it; 300 bytes
        // is over longBinaryLength=200.
        Arrays.fill(LONG_BYTES, (byte) 7);
        // The port comes from service.getPort(), so it is only known once the stub has started.
        conn = DriverManager.getConnection("jdbc:datadirect:ddcloud://127.0.0.1:" + service.getPort()
                + ";databaseName=drivertest;useSSL=false;longStringLength=200;longBinaryLength=200;requestLimit=600", "sa", "");
        try (Statement st = conn.createStatement()) {
            // The column order fixes the indexes that checkRow and set use: id is 1, tz is 11, vc
            // is 12, cl is 15 and bl is 16.
            st.executeUpdate("CREATE TABLE t (id INT PRIMARY KEY, sm SMALLINT, bi BIGINT, ti TINYINT, bo BOOLEAN,"
                    + " de DECIMAL(10,2), db DOUBLE, d DATE, tm TIME, ts TIMESTAMP(9), tz TIMESTAMP WITH TIME ZONE,"
                    + " vc VARCHAR(20), ch CHAR(3), vb VARBINARY(8), cl CLOB, bl BLOB)");
        }
    }

    @AfterAll
    static void stop() throws SQLException {
        // The connection is closed while the service is still running.
        conn.close();
        service.stop();
    }

    static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    private static void checkRow(ResultSet rs) throws SQLException {
        assertEquals(1, rs.getInt("ID"));
        assertEquals(-2, rs.getShort(2));
        assertEquals(1L << 40, rs.getLong(3));
        assertEquals(7, rs.getByte(4));
        assertTrue(rs.getBoolean(5));
        assertEquals(new BigDecimal("-12.34"), rs.getBigDecimal(6));
        assertEquals(2.5, rs.getDouble(7));
        assertEquals(Date.valueOf("2024-02-29"), rs.getDate(8));
        assertEquals(Time.valueOf("23:59:58"), rs.getTime(9));
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.123456789"), rs.getTimestamp(10));
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.5"), rs.getTimestamp(11));
        assertEquals("x\u00e9", rs.getString(12));
        // CHAR(3) pads the inserted 'ab' to three characters.
        assertEquals("ab ", rs.getString(13));
        assertArrayEquals(new byte[] {1, 2, (byte) 255}, rs.getBytes(14));
        assertEquals(LONG_TEXT, rs.getString(15));
        assertArrayEquals(LONG_BYTES, rs.getBytes(16));
    }

    private static void set(PreparedStatement ps, Object[] row) throws SQLException {
        for (int i = 0; i < row.length; i++) {
            if (row[i] == null) {
                // Only row[10] (tz) and row[11] (vc) are ever null; tz gets the TIMESTAMP type and
                // everything else gets VARCHAR.
                ps.setNull(i + 1, i == 10 ? Types.TIMESTAMP : Types.VARCHAR);
            } else {
                ps.setObject(i + 1, row[i]);
            }
        }
    }

    /** Each column type through a streamed result (reply 10) and a buffered one (reply 51). */
    @Test
    void queryReadsEveryColumnType() throws Exception {
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO t VALUES (1, -2, ?, 7, TRUE, -12.34, 2.5,"
                + " DATE '2024-02-29', TIME '23:59:58', TIMESTAMP '2024-01-02 03:04:05.123456789', ?,"
                + " 'x\u00e9', 'ab', X'0102FF', ?, ?)")) {
            // 1L << 40 is 1099511627776, which is past the int range, so the value has to travel
            // as a BIGINT.
            ps.setLong(1, 1L << 40);
            ps.setTimestamp(2, Timestamp.valueOf("2024-01-02 03:04:05.5"));
            ps.setString(3, LONG_TEXT);
            ps.setBytes(4, LONG_BYTES);
            assertEquals(1, ps.executeUpdate());
        }
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM t WHERE id = 1")) {
            assertEquals(Types.TIMESTAMP, rs.getMetaData().getColumnType(11));
            assertTrue(rs.next());
            checkRow(rs);
            assertFalse(rs.next());
        }
        try (Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = st.executeQuery("SELECT * FROM t WHERE id = 1")) {
            assertTrue(rs.next());
            checkRow(rs);
        }
        // Sends an HSQLDB system table and function unchanged and expects the row of the current
        // session.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
                "select 1 from information_schema.system_sessions where session_id = cursessionid()")) {
            assertTrue(rs.next());
        }
    }

    /** Every value writer, then a batch that repeats values and outgrows one request. */
    @Test
    void preparedInsertAndBatch() throws Exception {
        // With auto-commit off, the single insert and the batch commit together at conn.commit();
        // the finally block turns auto-commit back on even if an assertion fails.
        conn.setAutoCommit(false);
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO t VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            Object[] row = {2, (short) 3, 4L, (byte) 5, false, new BigDecimal("1.50"), 0.25, Date.valueOf("1999-12-31"),
                    Time.valueOf("01:02:03"), Timestamp.valueOf("2000-01-01 00:00:00.000000500"), null, "vc", "c",
                    new byte[] {9}, LONG_TEXT, LONG_BYTES};
            set(ps, row);
            assertEquals(1, ps.executeUpdate());
            for (int id = 10; id < 40; id++) {
                row[0] = id;
                // Even ids get "even" and odd ids get NULL, so 15 of the 30 batch rows have a vc
                // value.
                row[11] = id % 2 == 0 ? "even" : null;
                set(ps, row);
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            assertEquals(30, counts.length);
            conn.commit();
        } finally {
            conn.setAutoCommit(true);
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*), COUNT(vc), SUM(de), MAX(ts), MIN(d) FROM t WHERE id >= ? AND tm = ?")) {
            ps.setInt(1, 2);
            ps.setTime(2, Time.valueOf("01:02:03"));
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            // 31 is id 2 plus ids 10 to 39; row 1 has the time 23:59:58 and is filtered out.
            assertEquals(31, rs.getInt(1));
            // 16 is id 2's "vc" plus the 15 even ids.
            assertEquals(16, rs.getInt(2));
            // 31 × 1.50 = 46.50; compareTo ignores any difference in scale.
            assertEquals(0, new BigDecimal("46.50").compareTo(rs.getBigDecimal(3)));
            assertEquals(Timestamp.valueOf("2000-01-01 00:00:00.000000500"), rs.getTimestamp(4));
            assertEquals(Date.valueOf("1999-12-31"), rs.getDate(5));
        }
        // id < 100 leaves out the id-100 row that the error test may insert; the 32 rows are ids
        // 1, 2 and 10 to 39.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT id, vc, tz, cl FROM t WHERE id < 100 ORDER BY id")) {
            int n = 0;
            while (rs.next()) {
                n++;
                // Id 11 is odd, so both vc and tz are NULL, while the CLOB still holds the full
                // text.
                if (rs.getInt(1) == 11) {
                    assertNull(rs.getString(2));
                    assertNull(rs.getTimestamp(3));
                    assertEquals(LONG_TEXT, rs.getString(4));
                }
            }
            assertEquals(32, n);
        }
    }

    /** Errors of the service's database arrive as SQLException, batch errors with their counts. */
    @Test
    void serviceErrorArrivesAsSQLException() throws Exception {
        try (Statement st = conn.createStatement()) {
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("SELECT nope FROM t"));
            assertEquals("42501", e.getSQLState());
            assertEquals(-5501, e.getErrorCode());
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO t (id) VALUES (?)")) {
            // The second insert of id 100 breaks the primary key, so the batch fails with state
            // 23505.
            for (int id : new int[] {100, 100}) {
                ps.setInt(1, id);
                ps.addBatch();
            }
            BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
            assertEquals("23505", e.getSQLState());
        }
    }
}
