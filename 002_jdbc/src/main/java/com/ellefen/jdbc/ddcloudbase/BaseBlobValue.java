package com.ellefen.jdbc.ddcloudbase;

import com.ellefen.ddcloudutil.ByteStore;

/**
 * A long binary column value of any length, held in a ByteStore.
 */
public abstract class BaseBlobValue extends DataValue {
    protected ByteStore buffer;

    protected BaseBlobValue(BaseConnection connection, int typeCode) {
        super(connection, typeCode);
    }

    @Override
    protected Object toObject() {
        return buffer.toByteArray();
    }
}
