package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * The header of a parameter in an execute request. The storage format says which descriptors
 * the statement had: 1 formal only, 2 formal and actual, 4 actual only, 0 none; a value follows
 * in the request only for 1 and 2.
 */
public class ColumnDescriptor {
    private int sqlType;
    private int storageFormat;
    private int precision;
    private int scale;
    private boolean fixedLength;
    private boolean exactNumeric;

    public void setSqlType(int sqlType) {
        this.sqlType = sqlType;
    }

    public void setStorageFormat(int storageFormat) {
        this.storageFormat = storageFormat;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setFixedLength(boolean fixedLength) {
        this.fixedLength = fixedLength;
    }

    public void setExactNumeric(boolean exactNumeric) {
        this.exactNumeric = exactNumeric;
    }

    public int getKind() {
        return storageFormat;
    }

    /** int sqlType, byte format, int precision, int scale, byte fixed, byte exact. */
    public void writeHeader(MessageWriter out) throws IOException {
        out.writeInt(sqlType);
        out.writeByte(storageFormat);
        out.writeInt(precision);
        out.writeInt(scale);
        out.writeByte(fixedLength ? 1 : 0);
        out.writeByte(exactNumeric ? 1 : 0);
    }
}
