package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Reference to work the service holds for this session: the rest of a result, a chunked value,
 * or uploaded data. On the wire it is record 12 followed by execId, sequence and pending.
 */
public class ContinuationMessage implements Cloneable {
    public static final int CODE = 12;

    public int execId;
    public int sequence;
    /** Chunks the service still holds for this reference; 0 once nothing is pending. */
    public int pending;

    public void read(MessageReader reader) throws IOException {
        execId = reader.readInt();
        sequence = reader.readInt();
        pending = reader.readInt();
    }

    public void writeTo(MessageWriter writer) throws IOException {
        writer.writeByte(CODE);
        writer.writeInt(execId);
        writer.writeInt(sequence);
        writer.writeInt(pending);
    }

    public void reset() {
        pending = 0;
    }

    /** Appends the query of a request addressed to this reference: 1 to 3 fields. */
    public void appendPath(StringBuilder sb, int fields) {
        sb.append("?exec_id=").append(execId);
        if (fields >= 2) {
            sb.append("&seq=").append(sequence);
        }
        if (fields >= 3) {
            sb.append("&pending=").append(pending);
        }
    }

    @Override
    public ContinuationMessage clone() {
        try {
            return (ContinuationMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
