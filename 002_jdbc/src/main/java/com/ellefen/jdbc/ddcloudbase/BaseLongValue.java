package com.ellefen.jdbc.ddcloudbase;

/**
 * A column value of the long type, read into value.
 */
public abstract class BaseLongValue extends DataValue {
    protected long value;

    protected BaseLongValue(BaseConnection connection, int typeCode) {
        super(connection, typeCode);
    }

    @Override
    protected Object toObject() {
        return Long.valueOf(value);
    }
}
