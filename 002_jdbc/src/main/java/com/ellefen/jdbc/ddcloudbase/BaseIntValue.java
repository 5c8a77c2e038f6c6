package com.ellefen.jdbc.ddcloudbase;

/**
 * A column value of the int type, read into value.
 */
public abstract class BaseIntValue extends DataValue {
    protected int value;

    protected BaseIntValue(BaseConnection connection, int typeCode) {
        super(connection, typeCode);
    }

    @Override
    protected Object toObject() {
        return Integer.valueOf(value);
    }
}
