/*
 * Stand-in for the cloud SQL service that the 002_jdbc driver talks to: a result set of the
 * local database, described and sent row by row in the service's encoding. Rows go out until a
 * reply holds a page of bytes; the rest waits behind a continuation (record 12). Long text and
 * binary values above a chunk are sent in chunks that the client fetches one by one.
 */
package ddcloud;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;

final class ResultStream {
    /** Columns of text or binary longer than this are sent as long values. */
    static final int LONG_LIMIT = 16384;
    /** The unscaled part of a decimal takes at most this many bytes on the wire. */
    static final int MAX_DECIMAL_BYTES = 17;

    private final Session session;
    private final Statement statement;
    private final ResultSet rs;
    private final int[] wireTypes;
    private final byte[][] last;
    private Session.Execution execution;

    ResultStream(Session session, Statement statement, ResultSet rs) throws SQLException {
        this.session = session;
        this.statement = statement;
        this.rs = rs;
        ResultSetMetaData md = rs.getMetaData();
        wireTypes = new int[md.getColumnCount()];
        last = new byte[wireTypes.length][];
        for (int i = 0; i < wireTypes.length; i++) {
            wireTypes[i] = wireType(md.getColumnType(i + 1), md.getPrecision(i + 1), md.getColumnDisplaySize(i + 1));
        }
    }

    static int wireType(int type, int precision, int displaySize) {
        switch (type) {
        case Types.BIT:
        case Types.BOOLEAN: return Types.BOOLEAN;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.DATE:
        case Types.TIMESTAMP: return type;
        // the service sends 4-byte floats as type 6
        case Types.REAL: return Types.FLOAT;
        case Types.FLOAT: return Types.DOUBLE;
        case Types.TIME:
        case Types.TIME_WITH_TIMEZONE: return Types.TIME;
        // an instant is sent as epoch milliseconds, under the service's type 2100
        case Types.TIMESTAMP_WITH_TIMEZONE: return 2100;
        case Types.BINARY:
        case Types.VARBINARY: return precision > 0 && precision <= LONG_LIMIT ? type : Types.LONGVARBINARY;
        case Types.LONGVARBINARY:
        case Types.BLOB: return Types.LONGVARBINARY;
        case Types.LONGVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.CLOB:
        case Types.NCLOB: return Types.LONGVARCHAR;
        case Types.CHAR:
        case Types.NCHAR: return displaySize > 0 && displaySize <= LONG_LIMIT ? Types.CHAR : Types.LONGVARCHAR;
        default: return displaySize > 0 && displaySize <= LONG_LIMIT ? Types.VARCHAR : Types.LONGVARCHAR;
        }
    }

    void writeColumns(Wire.Out out) throws IOException, SQLException {
        writeColumns(rs.getMetaData(), out);
    }

    /** int count, then per column the fields the client reads in this order. */
    static void writeColumns(ResultSetMetaData md, Wire.Out out) throws IOException, SQLException {
        out.writeInt(md.getColumnCount());
        for (int i = 1; i <= md.getColumnCount(); i++) {
            out.writeInt(wireType(md.getColumnType(i), md.getPrecision(i), md.getColumnDisplaySize(i)));
            out.writeInt(Math.max(md.getPrecision(i), 0));
            out.writeInt(md.getScale(i));
            out.writeByte(md.isNullable(i));
            out.writeString(md.getColumnLabel(i));
            out.writeBool(md.isAutoIncrement(i));
            out.writeInt(Math.max(md.getColumnDisplaySize(i), 1));
            out.writeBool(md.isCaseSensitive(i));
            out.writeBool(md.isCurrency(i));
            out.writeBool(md.isSigned(i));
            out.writeBool(md.isSearchable(i));
            out.writeByte(md.isReadOnly(i) ? 0 : 1);
            out.writeString(md.getColumnName(i));
            out.writeString(md.getTableName(i));
            out.writeString(md.getSchemaName(i));
            out.writeString(md.getCatalogName(i));
            out.writeString(md.getColumnTypeName(i));
        }
    }

    private Session.Execution execution() {
        if (execution == null) {
            execution = session.newExecution();
            execution.result = this;
        }
        return execution;
    }

    /**
     * Writes rows until the last (then record 8, and true) or until the reply holds a page (then a
     * continuation, and false).
     */
    boolean writeRows(Wire.Out out) throws IOException, SQLException {
        while (true) {
            if (out.size() > session.server.pageBytes) {
                out.writeContinuation(execution().id, 0, 1);
                return false;
            }
            if (!rs.next()) {
                out.writeByte(Wire.RECORD_END_ROWS);
                finish();
                return true;
            }
            out.writeByte(Wire.RECORD_ROW);
            for (int i = 0; i < wireTypes.length; i++) {
                writeValue(out, i);
            }
        }
    }

    private void finish() throws SQLException {
        statement.close();
        if (execution != null) {
            execution.result = null;
            session.release(execution);
        }
    }

    void close() {
        try {
            statement.close();
        } catch (SQLException e) {
            // already gone with its connection
        }
    }

    private static boolean variable(int wireType) {
        switch (wireType) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARCHAR:
        case Types.LONGVARBINARY: return true;
        default: return false;
        }
    }

    /** A value equal to the one of the previous row goes as the unchanged marker. */
    private void writeValue(Wire.Out out, int i) throws IOException, SQLException {
        int type = wireTypes[i];
        if (type == Types.LONGVARCHAR || type == Types.LONGVARBINARY) {
            writeLong(out, i + 1, type);
            return;
        }
        Wire.Out value = new Wire.Out();
        try {
            encode(value, i + 1, type);
        } catch (SQLException | ArithmeticException e) {
            String state = e instanceof SQLException ? ((SQLException) e).getSQLState() : "22003";
            int code = e instanceof SQLException ? ((SQLException) e).getErrorCode() : 0;
            value = new Wire.Out();
            if (variable(type)) {
                value.writeInt(Wire.ERROR);
            } else {
                value.writeByte(Wire.ERROR);
            }
            value.writeError(code, state, e.getMessage());
            out.write(value.toByteArray());
            last[i] = null;
            return;
        }
        byte[] bytes = value.toByteArray();
        boolean isNull = variable(type) ? bytes.length == 4 && bytes[0] == -1 && bytes[3] == -1 : bytes[0] == -1;
        if (!isNull && Arrays.equals(bytes, last[i])) {
            if (variable(type)) {
                out.writeInt(Wire.UNCHANGED);
            } else {
                out.writeByte(Wire.UNCHANGED);
            }
            return;
        }
        out.write(bytes);
        last[i] = bytes;
    }

    private void encode(Wire.Out out, int col, int type) throws IOException, SQLException {
        switch (type) {
        case Types.BOOLEAN: {
            boolean b = rs.getBoolean(col);
            out.writeByte(rs.wasNull() ? Wire.NULL : b ? 1 : 0);
            return;
        }
        case Types.TINYINT: {
            byte v = rs.getByte(col);
            if (!nullFixed(out)) {
                out.writeByte(1);
                out.writeByte(v);
            }
            return;
        }
        case Types.SMALLINT: {
            short v = rs.getShort(col);
            if (!nullFixed(out)) {
                out.writeByte(2);
                out.writeShort(v);
            }
            return;
        }
        case Types.INTEGER: {
            int v = rs.getInt(col);
            if (!nullFixed(out)) {
                out.writeByte(4);
                out.writeInt(v);
            }
            return;
        }
        case Types.BIGINT: {
            long v = rs.getLong(col);
            if (!nullFixed(out)) {
                out.writeByte(8);
                out.writeLong(v);
            }
            return;
        }
        case Types.FLOAT: {
            float v = rs.getFloat(col);
            if (!nullFixed(out)) {
                out.writeByte(4);
                out.writeFloat(v);
            }
            return;
        }
        case Types.DOUBLE: {
            double v = rs.getDouble(col);
            if (!nullFixed(out)) {
                out.writeByte(8);
                out.writeDouble(v);
            }
            return;
        }
        case Types.NUMERIC:
        case Types.DECIMAL: {
            BigDecimal v = rs.getBigDecimal(col);
            if (v == null) {
                out.writeByte(Wire.NULL);
                return;
            }
            if (v.scale() < 0) {
                v = v.setScale(0);
            }
            byte[] unscaled = v.unscaledValue().toByteArray();
            if (unscaled.length > MAX_DECIMAL_BYTES || v.scale() > Byte.MAX_VALUE) {
                throw new SQLException("The decimal value " + v + " is too large to send.", "22003");
            }
            out.writeByte(1 + unscaled.length);
            out.writeByte(v.scale());
            out.write(unscaled);
            return;
        }
        case Types.DATE: {
            java.sql.Date v = rs.getDate(col);
            if (v == null) {
                out.writeByte(Wire.NULL);
                return;
            }
            LocalDate d = v.toLocalDate();
            out.writeByte(4);
            out.writeShort(d.getYear());
            out.writeByte(d.getMonthValue());
            out.writeByte(d.getDayOfMonth());
            return;
        }
        case Types.TIME: {
            java.sql.Time v = rs.getTime(col);
            if (v == null) {
                out.writeByte(Wire.NULL);
                return;
            }
            LocalTime t = v.toLocalTime();
            out.writeByte(3);
            out.writeByte(t.getHour());
            out.writeByte(t.getMinute());
            out.writeByte(t.getSecond());
            return;
        }
        case Types.TIMESTAMP: {
            Timestamp v = rs.getTimestamp(col);
            if (v == null) {
                out.writeByte(Wire.NULL);
                return;
            }
            LocalDateTime t = v.toLocalDateTime();
            out.writeByte(t.getNano() == 0 ? 7 : 11);
            out.writeShort(t.getYear());
            out.writeByte(t.getMonthValue());
            out.writeByte(t.getDayOfMonth());
            out.writeByte(t.getHour());
            out.writeByte(t.getMinute());
            out.writeByte(t.getSecond());
            if (t.getNano() != 0) {
                out.writeInt(t.getNano());
            }
            return;
        }
        case 2100: {
            Timestamp v = rs.getTimestamp(col);
            if (v == null) {
                out.writeByte(Wire.NULL);
                return;
            }
            out.writeByte(v.getNanos() == 0 ? 8 : 12);
            out.writeLong(v.getTime());
            if (v.getNanos() != 0) {
                out.writeInt(v.getNanos());
            }
            return;
        }
        case Types.BINARY:
        case Types.VARBINARY: {
            byte[] v = rs.getBytes(col);
            if (v == null) {
                out.writeInt(Wire.NULL);
            } else {
                out.writeInt(v.length);
                out.write(v);
            }
            return;
        }
        default: {
            String v = rs.getString(col);
            if (v == null) {
                out.writeInt(Wire.NULL);
            } else {
                byte[] b = v.getBytes(StandardCharsets.UTF_8);
                out.writeInt(b.length);
                out.write(b);
            }
        }
        }
    }

    private boolean nullFixed(Wire.Out out) throws IOException, SQLException {
        if (rs.wasNull()) {
            out.writeByte(Wire.NULL);
            return true;
        }
        return false;
    }

    /** Inline up to a chunk; longer values leave a reference to their chunks and their length. */
    private void writeLong(Wire.Out out, int col, int type) throws IOException {
        Object v;
        try {
            v = type == Types.LONGVARCHAR ? rs.getString(col) : rs.getBytes(col);
        } catch (SQLException e) {
            out.writeInt(Wire.ERROR);
            out.writeByte(Wire.RECORD_ERROR);
            out.writeError(e.getErrorCode(), e.getSQLState(), e.getMessage());
            return;
        }
        if (v == null) {
            out.writeInt(Wire.NULL);
            return;
        }
        int chunk = session.server.lobChunk;
        if (v instanceof String ? ((String) v).length() <= chunk : ((byte[]) v).length <= chunk) {
            byte[] b = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
            out.writeInt(b.length);
            out.write(b);
            return;
        }
        Session.Execution e = execution();
        Session.Lob lob = new Session.Lob(v, chunk);
        int seq = e.nextLob++;
        e.lobs.put(seq, lob);
        out.writeInt(Wire.CHUNKED);
        out.writeContinuation(e.id, seq, lob.pendingChunks());
        out.writeLong(lob.length());
    }
}
