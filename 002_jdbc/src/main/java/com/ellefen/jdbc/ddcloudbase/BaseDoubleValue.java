package com.ellefen.jdbc.ddcloudbase;

/**
 * A column value of the double type, read into value.
 */
public abstract class BaseDoubleValue extends DataValue {
    protected double value;

    protected BaseDoubleValue(BaseConnection connection, int typeCode) {
        super(connection, typeCode);
    }

    @Override
    protected Object toObject() {
        return Double.valueOf(value);
    }
}
