/*
 * Writes CSV output through the inherited fCsv writer from four kinds of source: a live Query, a
 * RowSet, pivot or table JSON column descriptors, and JSON data rows. The JSON writers share three
 * private helpers. Those helpers turn each column object into a display name, a field alias or an
 * additional-heading string. The animated writers then line data up against a separate merged
 * column list. Both export methods close fCsv when they finish, so nothing can be written through
 * the same instance after either of them has run.
 */
package as;

import ds.CSVUtil;
import ds.DataServerException;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.StringArray;
import ds.StringUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates CSV for query
 */
public class AppCSVUtil extends CSVUtil implements IAppConstants {

  /**
   * CSV for query results
   *
   * @param writer
   */
  public AppCSVUtil(OutputStreamWriter writer) {
    super(writer);
  }

  /**
   * Export Query to CSV
   *
   * @param query
   * @param listColumns
   * @param outputFilter
   *          if set, FALSE will avert a row from being written
   * @throws IOException
   */
  public void exportQueryToCSV(Query query, ListColumnArray listColumns,
      ListOutputFilter outputFilter) throws IOException, DataServerException {
    // The time zone stays null unless the table has a data source descriptor, and that value is
    // handed on to the calculated-field evaluator.
    String timezone = null;
    if (query.getTableDescriptor().getDataSourceDescriptor() != null) {
      timezone = query.getTableDescriptor().getDataSourceDescriptor().getTimeZone();
    }
    ListQueryCalculateFields calculateFields = new ListQueryCalculateFields(listColumns, timezone);
    String[] columnLabels = listColumns.getNonHiddenLabelsArray();
    String[] columnFields = listColumns.getNonHiddenFieldsArray();
    // The header row holds only the non-hidden labels. It is written in the same order as the
    // non-hidden fields array, so position i in every data line matches label i.
    fCsv.writeNext(columnLabels);
    int lineCount = 0;
    // One array is reused for every row and overwritten in place, because every row has the same
    // width as the header.
    String[] line = new String[columnLabels.length];
    while (query.next()) {
      // Calculated fields are evaluated before the filter runs, so the filter and the formatted
      // values both see the computed results for the current row.
      if (calculateFields.isAnyCalculatedFields()) {
        calculateFields.calculate(query);
      }
      // A null filter writes every row. Otherwise, rows for which process returns false are
      // skipped and are not counted toward the flush interval.
      if (outputFilter == null || outputFilter.process(query)) {
        int i = 0;
        for (String field : columnFields) {
          // Null formatted values become blanks, so a missing value gives an empty CSV cell.
          line[i++] = StringUtil.nullToBlank(query.getFormattedValue(field));
        }
        fCsv.writeNext(line);
        lineCount++;
        // The writer is flushed after every 1000th written row (1000, 2000, ...), which bounds how
        // much output sits buffered during a long query.
        if (lineCount % 1000 == 0) {
          fCsv.flush();
        }
      }
    }
    // Closing here ends the stream, so the export must be the last thing written through this
    // instance.
    fCsv.close();
  }

  /**
   *
   * @param rowset
   * @param listColumns
   * @throws IOException
   */
  public void exportRowSetToCSV(RowSet rowset, ListColumnArray listColumns)
      throws QueryException, IOException {
    String[] columnLabels = listColumns.getNonHiddenLabelsArray();
    String[] columnFields = listColumns.getNonHiddenFieldsArray();
    // The loop mirrors exportQueryToCSV without calculated fields or filtering: every row in the
    // set is written, in the label order of the non-hidden columns.
    fCsv.writeNext(columnLabels);
    int lineCount = 0;
    String[] line = new String[columnLabels.length];
    for (IRow row : rowset) {
      int i = 0;
      for (String field : columnFields) {
        line[i++] = StringUtil.nullToBlank(row.getFormattedValue(field));
      }
      fCsv.writeNext(line);
      lineCount++;
      if (lineCount % 1000 == 0) {
        fCsv.flush();
      }
    }
    fCsv.close();
  }

  /**
   * CSV column header for pivot
   *
   * @param tableColumns
   * @param numberOfAdditionalColumnHeadings
   * @throws JSONException
   */
  public void writeJSONColumnNamesToCSV(String pageLevelLabel, JSONArray tableColumns,
      int numberOfAdditionalColumnHeadings)
      throws JSONException {
    // One extra header row is written per heading level before the names row. For example, with 2
    // levels and a value column whose additionalHeadings is "East,North", row 0 gets "East" and
    // row 1 gets "North", while columns in other areas get blanks.
    for (int i = 0; i < numberOfAdditionalColumnHeadings; i++) {
      StringArray arr = new StringArray();
      // A leading blank keeps the heading rows aligned with the names row, which gains a
      // page-level column below.
      if (pageLevelLabel != null) {
        arr.add("");
      }
      for (int col = 0; col < tableColumns.length(); col++) {
        JSONObject column = tableColumns.getJSONObject(col);
        String area = column.getString("area");
        if ("column".equals(area) || "value".equals(area)) {
          // Each column or value column must have an additionalHeadings string that splits into
          // more than i entries, because labels[i] is read without a bounds check.
          String[] labels = StringUtil.splitCSV(column.getString("additionalHeadings"));
          arr.add(labels[i]);
        } else {
          arr.add("");
        }
      }
      fCsv.writeNext(arr.toArray());
    }
    // The final header row uses each column's label or name, with the page-level label prepended
    // when one is given.
    String[] columnNames = getColumnNames(tableColumns);
    if (pageLevelLabel != null) {
      columnNames = addPageLevel(pageLevelLabel, columnNames);
    }
    fCsv.writeNext(columnNames);
  }

  /**
   * Get column headings
   *
   * @param tableColumns
   * @return
   */
  private String[] getColumnNames(JSONArray tableColumns) throws JSONException {
    StringArray arr = new StringArray();
    for (int i = 0; i < tableColumns.length(); i++) {
      JSONObject column = tableColumns.getJSONObject(i);
      // A column's label is preferred, and its name is the fallback when no label key exists.
      if (column.has("label")) {
        arr.add(column.getString("label"));
      } else {
        arr.add(column.getString("name"));
      }
    }
    return arr.toArray();
  }

  /**
   * Get column field aliases
   *
   * @param tableColumns
   * @return
   */
  private String[] getColumnAliases(JSONArray tableColumns) throws JSONException {
    StringArray arr = new StringArray();
    for (int i = 0; i < tableColumns.length(); i++) {
      JSONObject column = tableColumns.getJSONObject(i);
      arr.add(column.getString("field"));
    }
    return arr.toArray();
  }

  /**
   * Get column additional headings.
   *
   * @param tableColumns
   * @return
   */
  private String[] getColumnAdditionalLabels(JSONArray tableColumns) throws JSONException {
    StringArray arr = new StringArray();
    for (int i = 0; i < tableColumns.length(); i++) {
      JSONObject column = tableColumns.getJSONObject(i);
      // Columns without additionalHeadings get an empty string instead of null, so the equals
      // comparison in localeColumn can run on every entry.
      arr.add(column.has("additionalHeadings") ? column.getString("additionalHeadings") : "");
    }
    return arr.toArray();
  }

  /**
   * CSV column header
   *
   * @param pageLevelLabel
   * @param tableColumns
   * @throws JSONException
   */
  public void writeJSONColumnNamesToCSV(String pageLevelLabel, JSONArray tableColumns)
      throws JSONException {
    String[] columnNames = getColumnNames(tableColumns);
    if (pageLevelLabel != null) {
      columnNames = addPageLevel(pageLevelLabel, columnNames);
    }
    fCsv.writeNext(columnNames);
  }

  /**
   * JSON data to CSV
   *
   * @param jsonData
   * @param tableColumns
   * @throws JSONException
   */
  public void writeJSONDataToCSV(JSONArray jsonData, JSONArray tableColumns)
      throws JSONException {
    String[] columnNames = getColumnNames(tableColumns);
    String[] columnAliases = getColumnAliases(tableColumns);
    // The row buffer is reused across records. A record lacking a column's alias key yields a
    // blank cell rather than an error.
    String[] row = new String[columnNames.length];
    for (int i = 0; i < jsonData.length(); i++) {
      JSONObject data = jsonData.getJSONObject(i);
      for (int col = 0; col < columnNames.length; col++) {
        String alias = columnAliases[col];
        row[col] = data.has(alias) ? data.getString(alias) : "";
      }
      fCsv.writeNext(row);
    }
  }

  /**
   * Animated chart JSON data to CSV
   *
   * @param pageLevelLabel
   * @param jsonData
   * @param tableColumns
   * @param mergedTableColumns
   * @throws JSONException
   */
  public void writeAnimatedChartJSONDataToCSV(String pageLevelLabel, JSONArray jsonData,
      JSONArray tableColumns, JSONArray mergedTableColumns)
      throws JSONException {
    String[] columnNames = getColumnNames(tableColumns);
    String[] columnAliases = getColumnAliases(tableColumns);
    // Output rows follow the merged column order. Each merged name is looked up by name in this
    // chart's own columns to find which alias to read.
    String mergedColumnNames[] = getColumnNames(mergedTableColumns);
    String[] row = new String[mergedColumnNames.length];
    for (int i = 0; i < jsonData.length(); i++) {
      JSONObject data = jsonData.getJSONObject(i);
      for (int j = 0; j < mergedColumnNames.length; j++) {
        int col = StringUtil.indexOf(columnNames, mergedColumnNames[j]);
        // A merged column that this chart does not have is written as a blank cell, so rows from
        // different charts keep the same width.
        if (col == -1) {
          row[j] = "";
        } else {
          String alias = columnAliases[col];
          row[j] = data.has(alias) ? data.getString(alias) : "";
        }
      }
      // The page-level label becomes the first cell of every data row, matching the header built
      // by addPageLevel.
      fCsv.writeNext(addPageLevel(pageLevelLabel, row));
    }
  }

  /**
   * JSON data to CSV, with pivot headings if necessary
   *
   * @param jsonData
   * @param tableColumns
   * @param additionalColumnHeadings
   * @throws JSONException
   * @throws IOException
   */
  public void writeJSONDataToCSV(JSONArray jsonData, JSONArray tableColumns,
      JSONArray additionalColumnHeadings) throws JSONException, IOException {
    // Each element of additionalColumnHeadings is an array of heading objects, and their _label
    // values form one header row. The plain names row follows without a page-level column, and
    // then the data rows.
    for (int i = 0; i < additionalColumnHeadings.length(); i++) {
      StringArray arr = new StringArray();
      JSONArray cols = additionalColumnHeadings.getJSONArray(i);
      for (int col = 0; col < cols.length(); col++) {
        arr.add(cols.getJSONObject(col).getString("_label"));
      }
      fCsv.writeNext(arr.toArray());
    }
    writeJSONColumnNamesToCSV(null, tableColumns);
    writeJSONDataToCSV(jsonData, tableColumns);
  }

  /**
   * Animated pivot JSON data to CSV
   *
   * @param pageLevelLabel
   * @param jsonData
   * @param tableColumns
   * @param mergedTableColumns
   * @param hasAdditionalColumnHeadings
   * @throws JSONException
   */
  public void writeAnimatedPivotJSONDataToCSV(String pageLevelLabel, JSONArray jsonData,
      JSONArray tableColumns, JSONArray mergedTableColumns, boolean hasAdditionalColumnHeadings)
      throws JSONException {
    String[] columnNames = getColumnNames(tableColumns);
    String[] columnAliases = getColumnAliases(tableColumns);
    String[] columnAdditionalLabels = getColumnAdditionalLabels(tableColumns);
    String mergedColumnNames[] = getColumnNames(mergedTableColumns);
    String mergedColumnAdditionalLabels[] = getColumnAdditionalLabels(mergedTableColumns);
    String[] row = new String[mergedColumnNames.length];
    for (int i = 0; i < jsonData.length(); i++) {
      JSONObject data = jsonData.getJSONObject(i);
      for (int j = 0; j < mergedColumnNames.length; j++) {
        int col;
        // With additional headings, a column is matched by both name and heading string. For
        // example, two columns both named "Sales" with headings "East" and "West" are told apart,
        // whereas a match by name alone would always pick the first one.
        if (hasAdditionalColumnHeadings) {
          col = localeColumn(columnNames, columnAdditionalLabels, mergedColumnNames[j],
              mergedColumnAdditionalLabels[j]);
        } else {
          col = StringUtil.indexOf(columnNames, mergedColumnNames[j]);
        }
        if (col == -1) {
          row[j] = "";
        } else {
          String alias = columnAliases[col];
          row[j] = data.has(alias) ? data.getString(alias) : "";
        }
      }
      fCsv.writeNext(addPageLevel(pageLevelLabel, row));
    }
  }

  /**
   * Find the column position
   *
   * @param names
   * @param additionalLabels
   * @param name
   * @param labels
   * @return
   */
  private int localeColumn(String[] names, String[] additionalLabels, String name, String labels) {
    // This returns the index of the first column whose name and additional label both equal the
    // given pair, or -1 when there is none.
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(name) && additionalLabels[i].equals(labels)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Add page level to columns array
   *
   * @param pageLevelLabel
   * @param columns
   * @return
   */
  private String[] addPageLevel(String pageLevelLabel, String[] columns) {
    // The result is a new array one cell longer than the input, with the label at index 0 and the
    // columns shifted right by one. The input array is left unchanged.
    String[] withPageLevel = new String[columns.length + 1];
    withPageLevel[0] = pageLevelLabel;
    for (int i = 0; i < columns.length; i++) {
      withPageLevel[i + 1] = columns[i];
    }
    return withPageLevel;
  }
}
