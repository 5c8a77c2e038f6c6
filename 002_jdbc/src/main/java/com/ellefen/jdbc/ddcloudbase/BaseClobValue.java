package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;

/**
 * A long character column value of any length, held in a CharStore. hasValue tells that the
 * current value arrived inline rather than in chunks.
 */
public abstract class BaseClobValue extends DataValue {
    protected CharStore buffer;
    protected boolean hasValue;

    protected BaseClobValue(BaseConnection connection, int typeCode) {
        super(connection, typeCode);
    }

    protected void reset() {
        hasValue = false;
    }

    @Override
    protected Object toObject() {
        return buffer.toString();
    }

    protected long parseLong(String s) {
        return Long.parseLong(s);
    }

    @Override
    public long getLong(BaseExceptions ex) throws SQLException {
        if (isNull) {
            return 0;
        }
        try {
            return parseLong(getString(-1, ex).trim());
        } catch (NumberFormatException e) {
            throw ex.create(6024);
        }
    }
}
