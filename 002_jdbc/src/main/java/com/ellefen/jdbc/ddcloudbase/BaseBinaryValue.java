package com.ellefen.jdbc.ddcloudbase;

import java.util.Arrays;

/**
 * A binary column value of at most the column's length, read into bytes.
 */
public abstract class BaseBinaryValue extends DataValue {
    protected final byte[] bytes;
    protected int length;

    protected BaseBinaryValue(BaseConnection connection, int typeCode, int maxLength) {
        super(connection, typeCode);
        bytes = new byte[maxLength];
    }

    @Override
    protected Object toObject() {
        return Arrays.copyOf(bytes, length);
    }
}
