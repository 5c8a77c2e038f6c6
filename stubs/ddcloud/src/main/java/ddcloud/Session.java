/*
 * Stand-in for the cloud SQL service that the 002_jdbc driver talks to: one logged-in session. It
 * owns a connection to the local database (the database named at login, with the login's user and
 * password), runs every statement for real on it, and keeps the executions whose results, long
 * values or uploads are still pending.
 */
package ddcloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

final class Session {
    static final int OP_AUTOCOMMIT = 2;
    static final int OP_COMMIT = 3;
    static final int OP_ROLLBACK = 4;
    static final int OP_DIRECT = 13;
    static final int OP_CATALOG = 20;
    static final int OP_PREPARED = 48;
    static final int OP_DESCRIBE = 49;
    static final int OP_BATCH = 52;

    /** Work the session holds under one execution id. */
    static final class Execution {
        final int id;
        ResultStream result;
        final Map<Integer, Lob> lobs = new HashMap<Integer, Lob>();
        final Map<Integer, ByteArrayOutputStream> uploads = new HashMap<Integer, ByteArrayOutputStream>();
        int nextLob = 1;

        Execution(int id) {
            this.id = id;
        }
    }

    /** A long value sent in chunks of at most chunk characters or bytes. */
    static final class Lob {
        private final Object value;
        private final int chunk;
        private int offset;

        Lob(Object value, int chunk) {
            this.value = value;
            this.chunk = chunk;
        }

        long length() {
            return value instanceof String ? ((String) value).length() : ((byte[]) value).length;
        }

        int pendingChunks() {
            return (int) ((length() - offset + chunk - 1) / chunk);
        }

        byte[] nextChunk() {
            int end = (int) Math.min(length(), offset + (long) chunk);
            byte[] b;
            if (value instanceof String) {
                String s = (String) value;
                if (end < s.length() && Character.isHighSurrogate(s.charAt(end - 1))) {
                    end--;
                }
                b = s.substring(offset, end).getBytes(StandardCharsets.UTF_8);
            } else {
                b = java.util.Arrays.copyOfRange((byte[]) value, offset, end);
            }
            offset = end;
            return b;
        }
    }

    final DDCloudStub server;
    final String token;
    private final Connection db;
    private final Map<Integer, Execution> executions = new HashMap<Integer, Execution>();
    private int nextExecution = 1;

    Session(DDCloudStub server, String token, Connection db) {
        this.server = server;
        this.token = token;
        this.db = db;
    }

    Execution newExecution() {
        Execution e = new Execution(nextExecution++);
        executions.put(e.id, e);
        return e;
    }

    /** Drops an execution once nothing of it is pending. */
    void release(Execution e) {
        if (e.result == null && e.lobs.isEmpty() && e.uploads.isEmpty()) {
            executions.remove(e.id);
        }
    }

    byte[] uploaded(int execId, int seq) throws SQLException {
        Execution e = executions.get(execId);
        ByteArrayOutputStream data = e == null ? null : e.uploads.remove(seq);
        if (data == null) {
            throw new SQLException("No uploaded data " + execId + "/" + seq + ".", "HY000");
        }
        release(e);
        return data.toByteArray();
    }

    /** Runs one execute request; a failure becomes an error record. */
    synchronized void execute(Wire.In in, Wire.Out out) throws IOException {
        try {
            int op = in.readUnsignedByte();
            switch (op) {
            case OP_AUTOCOMMIT:
                db.setAutoCommit(in.readByte() != 0);
                break;
            case OP_COMMIT:
                db.commit();
                break;
            case OP_ROLLBACK:
                db.rollback();
                break;
            case OP_DIRECT: {
                int cursorType = in.readInt();
                in.readByte();
                int timeout = in.readInt();
                Statement st = db.createStatement();
                try {
                    st.setQueryTimeout(Math.max(timeout, 0));
                    run(st, st.execute(in.readString()), cursorType, out);
                } catch (SQLException e) {
                    st.close();
                    throw e;
                }
                break;
            }
            case OP_PREPARED: {
                int cursorType = in.readInt();
                in.readByte();
                int timeout = in.readInt();
                PreparedStatement ps = db.prepareStatement(in.readString());
                try {
                    ps.setQueryTimeout(Math.max(timeout, 0));
                    new Params(this, in).readAndBind(in, ps);
                    run(ps, ps.execute(), cursorType, out);
                } catch (SQLException e) {
                    ps.close();
                    throw e;
                }
                break;
            }
            case OP_DESCRIBE:
                describe(in.readString(), out);
                break;
            case OP_BATCH:
                batch(in, out);
                break;
            case OP_CATALOG:
                catalog(in, out);
                break;
            default:
                throw new SQLException("Unknown request " + op + ".", "08S01");
            }
        } catch (SQLException e) {
            out.writeByte(Wire.RECORD_ERROR);
            out.writeError(e.getErrorCode(), e.getSQLState(), e.getMessage());
        }
        out.writeByte(Wire.END);
    }

    private void warnings(SQLWarning w, Wire.Out out) throws IOException {
        for (; w != null; w = w.getNextWarning()) {
            out.writeByte(Wire.RECORD_WARNING);
            out.writeError(w.getErrorCode(), w.getSQLState(), w.getMessage());
        }
    }

    /** A forward-only cursor streams its rows (10); any other cursor gets them buffered (51). */
    private void run(Statement st, boolean isResult, int cursorType, Wire.Out out) throws IOException, SQLException {
        warnings(st.getWarnings(), out);
        if (!isResult) {
            out.writeByte(Wire.RECORD_COUNT);
            out.writeInt(st.getUpdateCount());
            st.close();
            return;
        }
        ResultStream result = new ResultStream(this, st, st.getResultSet());
        out.writeByte(cursorType == ResultSet.TYPE_FORWARD_ONLY ? Wire.RECORD_COLUMNS : Wire.RECORD_BUFFERED);
        result.writeColumns(out);
        result.writeRows(out);
    }

    private void describe(String sql, Wire.Out out) throws IOException, SQLException {
        PreparedStatement ps = db.prepareStatement(sql);
        try {
            ParameterMetaData pm = ps.getParameterMetaData();
            out.writeByte(Wire.RECORD_PARAMETERS);
            out.writeInt(pm.getParameterCount());
            for (int i = 1; i <= pm.getParameterCount(); i++) {
                out.writeInt(pm.getParameterType(i));
                out.writeInt(pm.getPrecision(i));
                out.writeInt(pm.getScale(i));
                out.writeByte(pm.isNullable(i));
                out.writeString(pm.getParameterTypeName(i));
                out.writeBool(pm.isSigned(i));
                out.writeInt(pm.getParameterMode(i));
            }
            ResultSetMetaData md = ps.getMetaData();
            if (md != null && md.getColumnCount() > 0) {
                out.writeByte(Wire.RECORD_COLUMNS);
                ResultStream.writeColumns(md, out);
            }
        } finally {
            ps.close();
        }
    }

    /** Rows come inline (53 ... 54) or, after a continuation, from the uploaded rows. */
    private void batch(Wire.In in, Wire.Out out) throws IOException, SQLException {
        PreparedStatement ps = db.prepareStatement(in.readString());
        try {
            Params params = new Params(this, in);
            Wire.In rows = in;
            for (int code = rows.readUnsignedByte(); code != Wire.RECORD_BATCH_END; code = rows.readUnsignedByte()) {
                if (code == Wire.RECORD_CONTINUE) {
                    int execId = rows.readInt();
                    int seq = rows.readInt();
                    rows.readInt();
                    rows = new Wire.In(new java.io.ByteArrayInputStream(uploaded(execId, seq)));
                    continue;
                }
                params.readAndBind(rows, ps);
                ps.addBatch();
            }
            int[] counts;
            SQLException error = null;
            try {
                counts = ps.executeBatch();
            } catch (BatchUpdateException e) {
                counts = e.getUpdateCounts();
                error = e;
            }
            warnings(ps.getWarnings(), out);
            out.writeByte(Wire.RECORD_COUNTS);
            out.writeInt(counts.length);
            for (int c : counts) {
                out.writeInt(c);
            }
            for (; error != null; error = error.getNextException()) {
                out.writeByte(Wire.RECORD_ERROR);
                out.writeError(error.getErrorCode(), error.getSQLState(), error.getMessage());
            }
        } finally {
            ps.close();
        }
    }

    /** A DatabaseMetaData call by name; arguments come as strings. */
    private void catalog(Wire.In in, Wire.Out out) throws IOException, SQLException {
        String method = in.readString();
        String[] args = new String[in.readInt()];
        for (int i = 0; i < args.length; i++) {
            args[i] = in.readString();
        }
        DatabaseMetaData md = db.getMetaData();
        ResultSet rs;
        if (method.equals("getTables") && args.length == 4) {
            rs = md.getTables(args[0], args[1], args[2], args[3] == null ? null : args[3].split(","));
        } else if (method.equals("getImportedKeys") && args.length == 3) {
            rs = md.getImportedKeys(args[0], args[1], args[2]);
        } else {
            throw new SQLException("Catalog call " + method + " is not supported.", "HYC00");
        }
        ResultStream result = new ResultStream(this, rs.getStatement() != null ? rs.getStatement() : db.createStatement(), rs);
        out.writeByte(Wire.RECORD_COLUMNS);
        result.writeColumns(out);
        result.writeRows(out);
    }

    /** The next rows of a result (seq 0) or the next chunk of a long value. */
    synchronized void continueOperation(int execId, int seq, Wire.Out out) throws IOException {
        Execution e = executions.get(execId);
        try {
            if (e == null) {
                throw new SQLException("Execution " + execId + " is not pending.", "HY010");
            }
            if (seq == 0 && e.result != null) {
                e.result.writeRows(out);
            } else if (e.lobs.containsKey(seq)) {
                Lob lob = e.lobs.get(seq);
                byte[] chunk = lob.nextChunk();
                out.writeInt(chunk.length);
                out.write(chunk);
                if (lob.pendingChunks() > 0) {
                    out.writeInt(Wire.CHUNKED);
                    out.writeContinuation(execId, seq, lob.pendingChunks());
                } else {
                    out.writeInt(0);
                    e.lobs.remove(seq);
                    release(e);
                }
            } else {
                throw new SQLException("Execution " + execId + " has nothing pending under " + seq + ".", "HY010");
            }
        } catch (SQLException ex) {
            out.writeByte(Wire.RECORD_ERROR);
            out.writeError(ex.getErrorCode(), ex.getSQLState(), ex.getMessage());
        }
        out.writeByte(Wire.END);
    }

    /** Releases one long value (seq above 0) or a whole execution. */
    synchronized void clear(int execId, int seq, Wire.Out out) throws IOException {
        Execution e = executions.get(execId);
        if (e != null) {
            if (seq > 0) {
                e.lobs.remove(seq);
                release(e);
            } else {
                if (e.result != null) {
                    e.result.close();
                }
                executions.remove(execId);
            }
        }
        out.writeByte(Wire.END);
    }

    /**
     * Appends a piece of uploaded data under (execId, seq); execId 0 starts an execution. The reply
     * refers to the data, and while more pieces follow also addresses the next one.
     */
    synchronized void upload(int execId, int seq, boolean more, byte[] body, Wire.Out out) throws IOException {
        Execution e = execId == 0 ? newExecution() : executions.get(execId);
        if (e == null) {
            out.writeByte(Wire.RECORD_ERROR);
            out.writeError(0, "HY010", "Execution " + execId + " is not pending.");
        } else {
            ByteArrayOutputStream data = e.uploads.get(seq);
            if (data == null) {
                data = new ByteArrayOutputStream();
                e.uploads.put(seq, data);
            }
            data.write(body);
            out.writeContinuation(e.id, seq, 0);
            if (more) {
                out.writeContinuation(e.id, seq, 0);
            }
        }
        out.writeByte(Wire.END);
    }

    synchronized void close() {
        for (Execution e : executions.values()) {
            if (e.result != null) {
                e.result.close();
            }
        }
        executions.clear();
        try {
            db.close();
        } catch (SQLException e) {
            // the database dropped it already
        }
    }
}
