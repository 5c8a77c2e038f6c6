/*
 * Keeps a row's column descriptions in the order they are added, so getColumn(1) returns the first
 * one added; an index outside 1 to getColumnCount() throws from the list.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a row of results.
 */
public class ResultRow {
    private final List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();

    public void addColumn(ColumnMetadata column) {
        columns.add(column);
    }

    public int getColumnCount() {
        return columns.size();
    }

    /** 1-based. */
    public ColumnMetadata getColumn(int index) {
        return columns.get(index - 1);
    }
}
