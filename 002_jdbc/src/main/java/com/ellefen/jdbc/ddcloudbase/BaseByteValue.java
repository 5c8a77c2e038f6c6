package com.ellefen.jdbc.ddcloudbase;

/**
 * A column value of the byte type, read into value.
 */
public abstract class BaseByteValue extends DataValue {
    protected byte value;

    protected BaseByteValue(BaseConnection connection, int typeCode) {
        super(connection, typeCode);
    }

    @Override
    protected Object toObject() {
        return Byte.valueOf(value);
    }
}
