package com.ellefen.jdbc.ddcloudbase;

/**
 * A column value of the float type, read into value.
 */
public abstract class BaseFloatValue extends DataValue {
    protected float value;

    protected BaseFloatValue(BaseConnection connection, int typeCode) {
        super(connection, typeCode);
    }

    @Override
    protected Object toObject() {
        return Float.valueOf(value);
    }
}
