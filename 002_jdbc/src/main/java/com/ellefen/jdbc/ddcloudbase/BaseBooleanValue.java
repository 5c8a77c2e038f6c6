package com.ellefen.jdbc.ddcloudbase;

/**
 * A column value of the boolean type, read into value.
 */
public abstract class BaseBooleanValue extends DataValue {
    protected boolean value;

    protected BaseBooleanValue(BaseConnection connection, int typeCode) {
        super(connection, typeCode);
    }

    @Override
    protected Object toObject() {
        return Boolean.valueOf(value);
    }
}
