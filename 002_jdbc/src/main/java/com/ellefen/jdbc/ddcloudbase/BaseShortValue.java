package com.ellefen.jdbc.ddcloudbase;

/**
 * A column value of the short type, read into value.
 */
public abstract class BaseShortValue extends DataValue {
    protected short value;

    protected BaseShortValue(BaseConnection connection, int typeCode) {
        super(connection, typeCode);
    }

    @Override
    protected Object toObject() {
        return Short.valueOf(value);
    }
}
