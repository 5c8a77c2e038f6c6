/*
 * Stand-in for the cloud SQL service that the 002_jdbc driver talks to: the parameters of an
 * execute request. Each has a header (type, storage format, precision, scale, two flags); a value
 * follows only for storage formats 1 and 2, and a repeat of the previous row's value comes as the
 * unchanged marker. Long values may refer to data uploaded before the request.
 */
package ddcloud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;

final class Params {
    private static final Object UNCHANGED = new Object();

    private final Session session;
    private final int[] types;
    private final boolean[] sent;
    private final Object[] last;

    Params(Session session, Wire.In in) throws IOException {
        this.session = session;
        int n = in.readInt();
        types = new int[n];
        sent = new boolean[n];
        last = new Object[n];
        for (int i = 0; i < n; i++) {
            types[i] = in.readInt();
            int format = in.readByte();
            in.readInt();
            in.readInt();
            in.readByte();
            in.readByte();
            sent[i] = format == 1 || format == 2;
        }
    }

    /** Reads one row of values and binds them. */
    void readAndBind(Wire.In in, PreparedStatement ps) throws IOException, SQLException {
        for (int i = 0; i < types.length; i++) {
            Object v = sent[i] ? read(in, types[i]) : null;
            if (v == UNCHANGED) {
                v = last[i];
            }
            last[i] = v;
            if (v == null) {
                ps.setNull(i + 1, jdbcType(types[i]));
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    private static int jdbcType(int type) {
        return type == 2100 ? Types.TIMESTAMP : type == Types.FLOAT ? Types.REAL : type;
    }

    private Object read(Wire.In in, int type) throws IOException, SQLException {
        switch (type) {
        case Types.BIT:
        case Types.BOOLEAN: {
            int b = in.readByte();
            return b == Wire.NULL ? null : Boolean.valueOf(b != 0);
        }
        case Types.LONGVARCHAR:
        case Types.LONGVARBINARY:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.ROWID: {
            int len = in.readInt();
            boolean text = type != Types.LONGVARBINARY && type != Types.BINARY && type != Types.VARBINARY;
            if (len == Wire.NULL) {
                return null;
            }
            if (len == Wire.UNCHANGED) {
                return UNCHANGED;
            }
            byte[] b;
            if (len == Wire.CHUNKED) {
                in.readUnsignedByte();
                int execId = in.readInt();
                int seq = in.readInt();
                in.readInt();
                in.readLong();
                b = readUploaded(session.uploaded(execId, seq));
            } else {
                b = in.readBytes(len);
            }
            return text ? new String(b, StandardCharsets.UTF_8) : b;
        }
        default:
            break;
        }
        int status = in.readByte();
        if (status == Wire.NULL) {
            return null;
        }
        if (status == Wire.UNCHANGED) {
            return UNCHANGED;
        }
        switch (type) {
        case Types.TINYINT: return in.readByte();
        case Types.SMALLINT: return in.readShort();
        case Types.INTEGER: return in.readInt();
        case Types.BIGINT: return in.readLong();
        case Types.FLOAT:
        case Types.REAL: return in.readFloat();
        case Types.DOUBLE: return in.readDouble();
        case Types.NUMERIC:
        case Types.DECIMAL: {
            int scale = in.readByte();
            return new BigDecimal(new BigInteger(in.readBytes(status - 1)), scale);
        }
        case Types.DATE: return java.sql.Date.valueOf(LocalDate.of(in.readShort(), in.readByte(), in.readByte()));
        case Types.TIME: return java.sql.Time.valueOf(LocalTime.of(in.readByte(), in.readByte(), in.readByte()));
        case 2100: {
            Timestamp ts = new Timestamp(in.readLong());
            if (status == 12) {
                ts.setNanos(in.readInt());
            }
            return ts;
        }
        default:
            throw new SQLException("Parameter type " + type + " is not supported.", "HYC00");
        }
    }

    /** An uploaded value: pieces of int length and bytes; -4 ends a request, 0 the value. */
    private static byte[] readUploaded(byte[] body) throws IOException {
        Wire.In in = new Wire.In(new ByteArrayInputStream(body));
        java.io.ByteArrayOutputStream value = new java.io.ByteArrayOutputStream();
        for (int n = in.readInt(); n != 0; n = in.readInt()) {
            if (n > 0) {
                value.write(in.readBytes(n));
            }
        }
        return value.toByteArray();
    }
}
