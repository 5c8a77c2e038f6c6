/*
 * Answers column questions by delegating to the ResultRow it was built with, so each lookup reads
 * that row's columns.
 */
package com.ellefen.jdbc.ddcloudbase;

/**
 * The columns of a ResultRow.
 */
public class BasicResultSetMetaData extends BaseResultSetMetaData {
    private final ResultRow row;

    public BasicResultSetMetaData(ResultRow row) {
        this.row = row;
    }

    @Override
    protected ColumnMetadata column(int column) {
        return row.getColumn(column);
    }

    public int getColumnCount() {
        return row.getColumnCount();
    }
}
