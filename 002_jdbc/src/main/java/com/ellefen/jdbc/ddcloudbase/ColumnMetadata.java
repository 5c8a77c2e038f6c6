package com.ellefen.jdbc.ddcloudbase;

/**
 * A result column as the service describes it. length is the display size in characters.
 */
public class ColumnMetadata {
    public int sqlType;
    public int precision;
    public int scale;
    public int nullable;
    public String label;
    public boolean autoIncrement;
    public int length;
    public boolean caseSensitive;
    public boolean currency;
    public boolean signed;
    /** 4 when the column can be used in a WHERE clause, 1 when not. */
    public int searchable;
    public boolean readOnly;
    public boolean writable;
    public String columnName;
    public String tableName;
    public String schemaName;
    public String catalogName;
    public String typeName;
}
