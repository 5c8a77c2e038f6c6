/*
 * Describes result columns by reading fields of a ColumnMetadata that subclasses supply through
 * column, and gives row access defaults that subclasses holding rows override. With the defaults
 * nextRow reports no rows, so BaseResultSet never reaches getValue, and close does nothing.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The columns of a result. A metadata object that a statement attached to its executor also walks
 * the executor's rows for BaseResultSet (nextRow, getValue, close); one that only describes
 * columns has no rows.
 */
public abstract class BaseResultSetMetaData extends BaseWrapper implements ResultSetMetaData {
    /** 1-based. */
    protected abstract ColumnMetadata column(int column) throws SQLException;

    /**
     * Default for objects without rows: the cursor is at the end from the start.
     */
    public boolean nextRow() throws SQLException {
        return false;
    }

    /** The value of a column in the current row, 1-based. */
    public DataValue getValue(int column) throws SQLException {
        // BaseResultSet reads values only after nextRow returned true, so with the default nextRow
        // this is not reached from there.
        throw new SQLException("no rows");
    }

    public void close() throws SQLException {
    }

    /**
     * Each column getter goes through column, so index checking and its errors belong to the
     * subclass.
     */
    public String getColumnLabel(int column) throws SQLException {
        return column(column).label;
    }

    public String getColumnName(int column) throws SQLException {
        return column(column).columnName;
    }

    public int getColumnType(int column) throws SQLException {
        return column(column).sqlType;
    }

    public String getColumnTypeName(int column) throws SQLException {
        return column(column).typeName;
    }

    public int getPrecision(int column) throws SQLException {
        return column(column).precision;
    }

    public int getScale(int column) throws SQLException {
        return column(column).scale;
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        // Display size is taken from the column length field.
        return column(column).length;
    }

    public int isNullable(int column) throws SQLException {
        return column(column).nullable;
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        return column(column).autoIncrement;
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return column(column).caseSensitive;
    }

    public boolean isCurrency(int column) throws SQLException {
        return column(column).currency;
    }

    public boolean isSigned(int column) throws SQLException {
        return column(column).signed;
    }

    public boolean isSearchable(int column) throws SQLException {
        // True for any stored searchable value other than 1.
        return column(column).searchable != 1;
    }

    public boolean isReadOnly(int column) throws SQLException {
        return column(column).readOnly;
    }

    public boolean isWritable(int column) throws SQLException {
        return column(column).writable;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        // Always false, and it does not call column, so no index check is made here.
        return false;
    }

    public String getTableName(int column) throws SQLException {
        return column(column).tableName;
    }

    public String getSchemaName(int column) throws SQLException {
        return column(column).schemaName;
    }

    public String getCatalogName(int column) throws SQLException {
        return column(column).catalogName;
    }

    public String getColumnClassName(int column) throws SQLException {
        // The SQL type first passes through DataValue.mapSqlType, and the mapped code picks the
        // class name; for example INTEGER yields java.lang.Integer, and both BINARY and VARBINARY
        // yield the byte array class name.
        switch (DataValue.mapSqlType(column(column).sqlType)) {
        case java.sql.Types.BIT:
        case java.sql.Types.BOOLEAN: return Boolean.class.getName();
        case java.sql.Types.TINYINT: return Byte.class.getName();
        case java.sql.Types.SMALLINT: return Short.class.getName();
        case java.sql.Types.INTEGER: return Integer.class.getName();
        case java.sql.Types.BIGINT: return Long.class.getName();
        case java.sql.Types.REAL:
        case java.sql.Types.FLOAT: return Float.class.getName();
        case java.sql.Types.DOUBLE: return Double.class.getName();
        case java.sql.Types.NUMERIC:
        case java.sql.Types.DECIMAL: return java.math.BigDecimal.class.getName();
        case java.sql.Types.DATE: return java.sql.Date.class.getName();
        case java.sql.Types.TIME: return java.sql.Time.class.getName();
        case java.sql.Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
        case java.sql.Types.BINARY:
        case java.sql.Types.VARBINARY:
        case java.sql.Types.LONGVARBINARY: return byte[].class.getName();
        // Any mapped type not listed above is reported as java.lang.String.
        default: return String.class.getName();
        }
    }
}
