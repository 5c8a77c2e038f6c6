/*
 * Stand-in for the cloud SQL service that the 002_jdbc driver talks to: the encoding of its
 * message bodies. Numbers are big-endian; a string or a variable-length value is an int byte
 * count (UTF-8) whose negative values are markers; a fixed-width value starts with a status byte.
 */
package ddcloud;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class Wire {
    static final int NULL = -1;
    static final int ERROR = -2;
    static final int UNCHANGED = -3;
    static final int CHUNKED = -4;

    static final int RECORD_SESSION = 1;
    static final int RECORD_ERROR = 5;
    static final int RECORD_WARNING = 6;
    static final int RECORD_ROW = 7;
    static final int RECORD_END_ROWS = 8;
    static final int RECORD_COLUMNS = 10;
    static final int RECORD_COUNT = 11;
    static final int RECORD_CONTINUE = 12;
    static final int RECORD_PARAMETERS = 50;
    static final int RECORD_BUFFERED = 51;
    static final int RECORD_BATCH_ROW = 53;
    static final int RECORD_BATCH_END = 54;
    static final int RECORD_COUNTS = 55;
    static final int END = 255;

    private Wire() {
    }

    static final class In extends DataInputStream {
        In(InputStream in) {
            super(in);
        }

        String readString() throws IOException {
            int len = readInt();
            if (len < 0) {
                return null;
            }
            byte[] b = new byte[len];
            readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }

        byte[] readBytes(int len) throws IOException {
            byte[] b = new byte[len];
            readFully(b);
            return b;
        }
    }

    static final class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        void writeString(String s) throws IOException {
            if (s == null) {
                writeInt(NULL);
            } else {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                writeInt(b.length);
                write(b);
            }
        }

        void writeBool(boolean b) throws IOException {
            writeByte(b ? 1 : 0);
        }

        /** An error or warning body: code, SQL state, text. */
        void writeError(int code, String state, String message) throws IOException {
            writeInt(code);
            writeString(state);
            writeString(message);
        }

        void writeContinuation(int execId, int sequence, int pending) throws IOException {
            writeByte(RECORD_CONTINUE);
            writeInt(execId);
            writeInt(sequence);
            writeInt(pending);
        }

        byte[] toByteArray() throws IOException {
            flush();
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
