package com.ellefen.jdbc.ddcloudbase;

/**
 * A character column value of at most the column's length, decoded into chars.
 */
public abstract class BaseCharValue extends DataValue {
    protected final char[] chars;
    protected int length;

    protected BaseCharValue(BaseConnection connection, int typeCode, int maxLength) {
        super(connection, typeCode);
        chars = new char[maxLength];
    }

    @Override
    protected Object toObject() {
        return new String(chars, 0, length);
    }
}
