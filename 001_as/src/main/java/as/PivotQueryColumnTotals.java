package as;

import ds.AggregateFunction;
import ds.Formatter;
import ds.IRow;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringUtil;
import ds.TableDescriptor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PivotQueryColumnTotals extends PivotQueryTotals
{
  /**
   * Null until createGrandTotalRows runs. It holds one row, or one row per value field.
   */
  private Row[] fGrandTotalRows; 

  /**
   * Keyed by the comma-joined tuple prefix of the group, the same key used in fColumnTotals,
   * fColumnCounts and fColumnTotalFormatters.
   */
  private HashMap<String, Row[]> fSubtotalRows = new HashMap<String, Row[]>();

  private int fValueFieldIndex;

  private boolean fColumnSubtotals;

  private boolean fColumnGrandTotals;

  public PivotQueryColumnTotals(PivotQueryTransform transform, RowSet rowset, TableDescriptor table, RowSet pivotFields, View pivot, PivotQuery pivotQuery) throws QueryException
  {
    super(transform, rowset, table, pivotFields, pivot, pivotQuery);
  }

  public void process(boolean disableColumnSubtotals) throws QueryException
  {
    fByColumns = true;
    fSubtotalFields = new ArrayList<Integer>();
    fSubtotalFieldIds = new StringArray();

    fColumnGrandTotals = hasColumnGrandTotals();
    fColumnSubtotals = makeSubtotalsList("row") && !disableColumnSubtotals;

    if (fColumnGrandTotals)
      fColumnTotalFormatters.put("X", new Formatter[fValueAreaSize][fColumns.size()]);

    if (fColumnSubtotals)
    {
      createSubtotalRows();
      calculateColumnSubtotals();
    }

    if (fColumnGrandTotals)
    {
      createGrandTotalRows();
      calculateColumnGrandTotals();
    }

    // Subtotal and grand total sums are both built before any rows are inserted, because
    // processRow addresses data rows by index x in fRows and only data rows may be summed.
    // Inserting first would shift those indexes and count total rows into the totals.
    if (fColumnSubtotals)
      insertSubtotalRows();

    if (fColumnGrandTotals)
      appendGrandTotalRows();
  }

  private void createSubtotalRows() throws QueryException
  {
    String[] lastTuple = null;
    for (int x = 0; x < fRows.size(); ++x)
    {
      IRow row = fRows.getRow(x);
      String[] tuple = getRowTuple(row);

      // Detect the changing of one or more of the row area fields, which indicates a break.
      // If there has been a break, then process end-of-group or "control break" logic.
      if (tupleChanged(lastTuple, tuple))
        processRowTupleBreak(lastTuple, tuple);

      lastTuple = tuple;
    }

    // A null tuple marks end of data, so every subtotal level closes its final group.
    processRowTupleBreak(lastTuple, null);
  }

  private void createGrandTotalRows() throws QueryException
  {
    int grandTotals = 1;
    // Separate grand total rows are needed only when values are stacked down the row area.
    // Otherwise one row carries every value column.
    if (fValuesFieldInRowArea && fValueAreaSize > 1)
      grandTotals = fValueAreaSize;

    fGrandTotalRows = new Row[grandTotals];

    // VALUES field in row area.  Put total on first column.
    // Otherwise put value on Values column.
    String firstColumn = fTable.getField(0).getName();
    for (int i = 0; i < grandTotals; i++)
    {
      fGrandTotalRows[i] = new Row(fTable); 
      fGrandTotalRows[i].putAttachedMetaData("grand_total_row", "true");

      if (grandTotals > 1)
      {
        IRow valueField = getValueField(i);
        fGrandTotalRows[i].setValue(firstColumn, "Total");
        fGrandTotalRows[i].setValue("ds_values", valueField.getValue("label"));

        // When Values is the first column, it already shows the value label, so "Total" is also
        // written into the next column to keep the label visible.
        if (firstColumn.equals("ds_values") && fRowAreaSize >= 1)
        {
          String secondColumn = fTable.getField(1).getName();
          fGrandTotalRows[i].setValue(secondColumn, "Total");
        }
      }
      else
      {
        fGrandTotalRows[i].setValue(firstColumn, "Grand Total");
      }
    }

    fColumnTotals.put("X", new BigDecimal[grandTotals][fColumns.size()]);
    fColumnCounts.put("X", new BigDecimal[grandTotals][fColumns.size()]);
  }

  private void calculateColumnGrandTotals() throws QueryException
  {
    fValueFieldIndex = 0;

    for (int i = 0; i < fPivotFields.size(); i++)
    {
      IRow pivotField = fPivotFields.getRow(i);
      String pivotFieldId = pivotField.getValue("ds_id");
      String area = pivotField.getValue("area");

      if (area.equals("value"))
      {
        fValueAggregate = getPivotFieldAggregateForTotal(pivotField);

        for (int x = 0; x < fRows.size(); ++x)
          processRow("X", x, pivotField, pivotFieldId, fValueFieldIndex);

        putTotalsInTotalRows("X", fGrandTotalRows, pivotFieldId);

        // The index advances only when each value field has its own total row. Otherwise every
        // field accumulates into row 0 and is told apart by column.
        if (fValuesFieldInRowArea)
          fValueFieldIndex++;
      }
    }
  }

  private void putTotalsInTotalRows(String key, Row[] rows, String fieldId) throws QueryException
  {
    for (int i = 0; i < rows.length; i++)
    {
      // With values stacked in the row area, only the current value field's rows are finished here.
      if (fValuesFieldInRowArea && fValueAreaSize > 1 &&
          !getValueField(fValueFieldIndex).getValue("label").equals(rows[i].getValue("ds_values")))
        continue;

      for (int y = 0; y < fColumns.size(); ++y)
      {
        if (rowAreaColumn(y))
          continue;
  
        if (nonMatchingColumn(y, fieldId))
          continue;

        String colName = fColumns.get(y).getName();

        if (fColumnTotals.get(key)[i][y] != null)
        {
          // If we are calculating an average, divide the total by the count.
          if (AggregateFunction.isTypeOfAverage(fValueAggregate))
          {
            if (fColumnCounts.get(key)[i][y] != null &&
                fColumnCounts.get(key)[i][y].compareTo(BigDecimal.ZERO) != 0)
            {
              // Averages are carried as a running sum plus a count and divided here, in place, to
              // 6 decimals with HALF_UP (10 / 3 gives 3.333333). With a null or zero count, the
              // raw total is written unchanged.
              fColumnTotals.get(key)[i][y] = fColumnTotals.get(key)[i][y].divide(fColumnCounts.get(key)[i][y], 6, RoundingMode.HALF_UP);
              rows[i].putAttachedMetaData(colName + ".COUNT", fColumnCounts.get(key)[i][y].toPlainString());
            }
          }
  
          rows[i].setValue(colName, fColumnTotals.get(key)[i][y].toPlainString());
        }
      }
    }

    // Formatters for this key must already be registered in fColumnTotalFormatters, or get(key)
    // returns null.
    applyColumnFormatters(key, rows, fieldId);
  }

  private void processRow(String key, int x, IRow pivotField, String fieldId, int valueFieldIndex) throws QueryException
  {
    // If we are looking at a derived value field in the field area, make sure we are processing it
    // for the correct row.
    if (nonMatchingRow(x, pivotField))
      return;

    for (int y = 0; y < fColumns.size(); ++y)
      processCell(key, x, y, fieldId, valueFieldIndex);
  }

  private void appendGrandTotalRows()
  {
    fRows.add(fGrandTotalRows);
  }

  private IRow getValueField(int index) throws QueryException
  {
    int position = 0;
    for (int i = 0; i < fPivotFields.size(); i++)
    {
      IRow field = fPivotFields.getRow(i);
      if (field.getValue("area").equals("value"))
      {
        if (index == position)
          return field;

        position++;
      }
    }

    // Positions count only value-area fields, in pivot field order.
    throw new QueryException("Pivot value field " + index + " not found");
  }

  private boolean hasColumnGrandTotals() throws QueryException
  {
    // There are no column grand totals if the row dimension is empty, unless they are forced.
    if (fRowAreaSize == 0 && !fPivotQuery.isForceGrandTotals())
      return false;

    return fPivotQuery.hasColumnGrandTotals();
  }

  private void processRowTupleBreak(String lastTuple[], String tuple[]) throws QueryException
  {
    // For each row are field, check if that field has requested subtotals.
    for (int i = fSubtotalFields.size() - 1; i >= 0; i--)
    {
      int level = fSubtotalFields.get(i);

      // If there has been a "control break" at this level for any other field, then we need to
      // process it.  Since we are looping from the lowest level to the highest, we will get
      // lowest levels first, then the higher levels.
      if (tuple == null || breakLevel(lastTuple, tuple, level))
      {
        String valuesLabel = null;
        if (valuesFieldPositionInArea() >= 0 && valuesFieldPositionInArea() < level)
          valuesLabel = lastTuple[valuesFieldPositionInArea()];

        // Create the total row.
        Row[] subtotalRowGroup = createSubtotalRowGroup(lastTuple, valuesLabel, level);

        // Set the group level to which the subtotal applies.  Simply a concatenation
        // of the tuple fields, separated by commas.
        String key = StringUtil.joinCSV(lastTuple, level + 1);

        // Totals and counts are sized to match the row group, one row per group row and one column
        // per pivot column, so index [i][y] addresses the same cell as rows[i].
        fColumnTotals.put(key, new BigDecimal[subtotalRowGroup.length][fColumns.size()]);
        fColumnCounts.put(key, new BigDecimal[subtotalRowGroup.length][fColumns.size()]);

        fSubtotalRows.put(key, subtotalRowGroup);
      }
    }
  }

  private Row[] createSubtotalRowGroup(String[] lastTuple, String valueLabel, int subtotalFieldIndex) throws QueryException
  {
    // When the Values field sits in the row area after this level, the group needs one row per
    // value field. Otherwise a single row holds all values.
    boolean after = valuesFieldPositionInArea() > subtotalFieldIndex;
    int subtotalGroupSize = after ? fValueAreaSize : 1;

    Row[] subtotalRows = new Row[subtotalGroupSize];

    // The name of the field that will show the "Total" label.  Normally,
    // it will be one column after the last column in the tuple.
    String nextFieldName;
    // The table must have a field after the subtotal level, and two after it when the Values
    // header is skipped.
    nextFieldName = fTable.getField(subtotalFieldIndex + 1).getName();

    // If the field following the last field in the tuple happens to be
    // the Values header, then the "Total" label has to be pushed out
    // to the next field past the Values header.
    if (after && nextFieldName.equals("ds_values"))
      nextFieldName = fTable.getField(subtotalFieldIndex + 2).getName();

    for (int i = 0; i < subtotalGroupSize; ++i)
    {
      // Create a new row and set all fields from this level and up to the
      // specified tuple's value for that field.
      subtotalRows[i] = new Row(fTable);
      subtotalRows[i].putAttachedMetaData("subtotal_row", "true");

      subtotalRows[i].putAttachedMetaData("subtotal_field_id", getSubtotalFieldId(subtotalFieldIndex));

      // Copy the tuple values into the matching columns of the subtotal row.
      for (int x = 0; x <= subtotalFieldIndex; ++x)
      {
        String fieldName = fTable.getField(x).getName();
        subtotalRows[i].setValue(fieldName, lastTuple[x]);
      }

      // If the VALUES field appears before the current field in the row
      // area, then we need to repeat the VALUES value on each total row.
      // Otherwise we append the "Total" label on the first column following
      // the current row tuple.
      //
      // Example:
      //
      //                   Region
      //         State     Down     Up
      //      Los Angeles  25,502  23,232
      //         Total     25,502  23,232
      //      Sacramento   22,535  55,546
      //         Total     22,535  55,546
      //      Total        48,037  78,778  
      if (after)
      {
        // Fill the group's rows with each value label.
        subtotalRows[i].setValue("ds_values", getValueField(i).getValue("label"));
      }
      else if (valueLabel != null)
        subtotalRows[i].setValue("ds_values", valueLabel);

      subtotalRows[i].setValue(nextFieldName, "Total");
    }

    return subtotalRows;
  }

  private boolean breakLevel(String[] lastTuple, String[] tuple, int level)
  {
    for (int i = 0; i <= level; ++i)
    {
      // Positions 0 through level are compared, so lastTuple must be non-null and both tuples need
      // at least level + 1 elements.
      if (!lastTuple[i].equals(tuple[i]))
        return true;
    }

    return false;
  }

  private void insertSubtotalRows() throws QueryException
  {
    String[] lastTuple = null;

    int rowCount = fRows.size();
    for (int x = 0; x < rowCount; ++x)
    {
      IRow row = fRows.getRow(x);
      String[] tuple = getRowTuple(row);

      // Detect the changing of one or more of the row area fields, which indicates a break.
      // If there has been a break, then process end-of-group or "control break" logic.
      if (tupleChanged(lastTuple, tuple))
      {
        // For each row area field, check if that field has requested subtotals.
        for (int i = fSubtotalFields.size() - 1; i >= 0; i--)
        {
          int level = fSubtotalFields.get(i);

          // If there has been a "control break" at this level for any other field, then we need to
          // process it.  Since we are looping from the lowest level to the highest, we will get
          // lowest levels first, then the higher levels.
          if (breakLevel(lastTuple, tuple, level))
          {
            // Set the group level to which the subtotal applies.  Simply a concatenation
            // of the tuple fields, separated by commas.
            String key = StringUtil.joinCSV(lastTuple, level + 1);

            // Get the previously generated subtotal row for the specified
            // key and insert it BEFORE the current row.
            Row[] subtotalRowGroup = fSubtotalRows.get(key);

            // Inner levels are inserted first at x, then x moves past the group, so an outer group
            // lands after the inner one and still before the current row. Each key must already
            // exist in fSubtotalRows, which holds when this walk breaks on the same rows as
            // createSubtotalRows.
            fRows.insert(subtotalRowGroup, x);

            // bump over the current row by the group size.
            x += subtotalRowGroup.length;

            // increase row count size by the size of the group.
            rowCount += subtotalRowGroup.length;
          }
        }
      }

      lastTuple = tuple;
    }

    for (int i = fSubtotalFields.size() - 1; i >= 0; i--)
    {
      int level = fSubtotalFields.get(i);

      String key = StringUtil.joinCSV(lastTuple, level + 1);
      Row[] subtotalRowGroup = fSubtotalRows.get(key);
      // After the last data row, the remaining groups are appended in the same inner-to-outer
      // order as in the loop.
      fRows.insert(subtotalRowGroup, rowCount);
      rowCount += subtotalRowGroup.length;
    }
  }

  private void applyColumnFormatters(String key, Row[] rows, String fieldId)
  {
    for (int i = 0; i < rows.length; i++)
    {
      for (int y = 0; y < fColumns.size(); ++y)
      {
        if (nonMatchingColumn(y, fieldId))
          continue;

        String colName = fColumns.get(y).getName();

        if (fColumnTotalFormatters.get(key)[i][y] != null)
          rows[i].setFormatter(colName, fColumnTotalFormatters.get(key)[i][y]);
      }
    }
  }

  private void calculateColumnSubtotals() throws QueryException
  {
    fValueFieldIndex = 0;

    for (int i = 0; i < fPivotFields.size(); i++)
    {
      IRow pivotField = fPivotFields.getRow(i);

      String area = pivotField.getValue("area");
      if (area.equals("value"))
      {
        fValueAggregate = getPivotFieldAggregateForTotal(pivotField);

        String pivotFieldId = pivotField.getValue("ds_id");
        processValueFieldForColumnSubtotals(pivotField, pivotFieldId);

        if (fValuesFieldInRowArea)
          fValueFieldIndex++;
      }
    }
  }

  private void processValueFieldForColumnSubtotals(IRow pivotField, String pivotFieldId) throws QueryException
  {
    String[] lastTuple = null;

    // Walk through each row in order.
    for (int x = 0; x < fRows.size(); ++x)
    {
      IRow row = fRows.getRow(x);

      String[] tuple = getRowTuple(row);

      if (tupleChanged(lastTuple, tuple))
      {
        // For each row are field, check if that field has requested subtotals.
        for (int i = fSubtotalFields.size() - 1; i >= 0; i--)
        {
          int level = fSubtotalFields.get(i);

          // If there has been a "control break" at this level for any other field, then we need to
          // process it.  Since we are looping from the lowest level to the highest, we will get
          // lowest levels first, then the higher levels.
          if (breakLevel(lastTuple, tuple, level))
          {
            String key = StringUtil.joinCSV(lastTuple, level + 1);

            // The finished group is flushed before the current row is accumulated, so the row that
            // caused the break counts toward the new group only.
            putTotalsInTotalRows(key, fSubtotalRows.get(key), pivotFieldId);
          }
        }
      }

      lastTuple = tuple;

      // For each level of subtotals being requested.
      for (int i = fSubtotalFields.size() - 1; i >= 0; i--)
      {
        // Get the index of the field that we are supposed to get a subtotal for.
        int level = fSubtotalFields.get(i);

        // Key of the subtotal group this row belongs to at this level.
        String key = StringUtil.joinCSV(tuple, level + 1);

        // Unless the VALUES field is positioned after this row area field,
        // the values field index is zero.
        boolean after = valuesFieldPositionInArea() > level; 
        // A single-row group, where Values is not after this level, always uses row 0.
        int valueFieldIndex = after ? fValueFieldIndex : 0;

        // The formatter array is sized fValueAreaSize rows, which covers both group sizes
        // createSubtotalRowGroup can produce.
        if (fColumnTotalFormatters.get(key) == null)
          fColumnTotalFormatters.put(key, new Formatter[fValueAreaSize][fColumns.size()]);

        // Every data row feeds every requested subtotal level, each under its own key.
        processRow(key, x, pivotField, pivotFieldId, valueFieldIndex);
      }
    }

    for (int i = fSubtotalFields.size() - 1; i >= 0; i--)
    {
      int level = fSubtotalFields.get(i);

      String key = StringUtil.joinCSV(lastTuple, level + 1);

      putTotalsInTotalRows(key, fSubtotalRows.get(key), pivotFieldId);
    }
  }

  public void calculatedValueTotals(String calculatedValueId, Calculator calculator, PivotQueryColumnTotals sourceColumnTotals) throws QueryException
  {
    // If no column totals are being calculated then no totals cells were formatted to receive the
    // calculated value.
    if (!fColumnSubtotals && !fColumnGrandTotals)
      return;

    // A calculated value with its own total calculation is not computed here.
    IRow calculatedValue = fView.getPivot().getPivotRowById(calculatedValueId); 
    if (!StringUtil.empty(calculatedValue.getValue("calculation_total")))
      return;

    for (int x = 0; x < fRows.size(); ++x)
    {
      IRow row = fRows.getRow(x);

      // Skip rows that aren't totals rows.
      if (!isTotalsRow(row))
        continue;
  
      // Calculated values in the row area aren't totalled.  It only exists in one column on the cross
      // tabulation.
      if (nonMatchingRow(x, calculatedValue))
        continue;

      String key = "X";
      boolean valuesIncludedInKey = false;
      if (isSubtotalsRow(row))
      {
        int level = subtotalFieldIndex(row);
        // A subtotal row's own tuple holds "Total" labels, so the key comes from the nearest data
        // row above the run of subtotal rows.
        IRow row2 = null;
        for (int x2 = x - 1; x2 >= 0; --x2)
        {
          row2 = fRows.getRow(x2);
            
          if (!isSubtotalsRow(row2))
            break;
        }

        String[] tuple = getRowTuple(row2);

        // Set the group level to which the subtotal applies.  Simply a concatenation
        // of the tuple fields, separated by commas.
        key = StringUtil.joinCSV(tuple, level + 1);

        boolean after = valuesFieldPositionInArea() > level; 
        // True when the key tuple already carries the value label at the Values position, so
        // locateValue overwrites that slot instead of inserting one.
        valuesIncludedInKey = fValueAreaSize > 1 && fValuesFieldInRowArea && !after;
      }

      for (int y = 0; y < fColumns.size(); ++y)
      {
        // Row area columns aren't calculated.
        if (rowAreaColumn(y))
          continue;
  
        // If we are looking at a calculated value in the field area, make sure we are calculating it
        // for the correct column.
        if (nonMatchingColumn(y, calculatedValueId))
          continue;

        String[] headingTuple = getFullHeadingsTuple(y);

        // && binds tighter than ||, so this is (many values, not in row area) or (one value, no
        // column area).
        boolean valuesIncludedInHeading = fValueAreaSize > 1 && !fValuesFieldInRowArea || fValueAreaSize == 1 && fColumnAreaSize == 0;
        String calculatedValueTotal = sourceColumnTotals.calculatedValueTotal(calculator, key, headingTuple, valuesIncludedInKey, valuesIncludedInHeading);

        // When values run across columns, only the calculated value's own column receives the
        // result.
        if (fValuesFieldInRowArea || fColumns.get(y).getId().equals(calculatedValueId))
          row.setValue(fColumns.get(y).getName(), calculatedValueTotal);
      }
    }
  }

  // The tuple includes an element for each multi-valued header field and the XTAB "Values" field.
  // It does not include Row area fields.
  private String[] getFullHeadingsTuple(int y) throws QueryException
  {
    String t[] = getHeadingsTuple(y);
    String[] full = new String[t.length + 1];
    for (int i = 0; i < t.length; ++i)
      full[i] = t[i];

    // The column label is appended last; headings {"East"} with label "Sales" give {"East",
    // "Sales"}.
    full[t.length] = fColumns.get(y).getLabel();

    return full;
  }

  private String calculatedValueTotal(Calculator calculator, String key, String[] headingTuple, boolean valuesIncludedInKey, boolean valuesIncludedInHeading) throws QueryException
  {
    StringHashMap map = calculator.getValues();
    Set<String> pivotFieldIds = map.keySet();
    for (String pivotFieldId : pivotFieldIds)
    {
      // Locate the total cell that this calculated value depends on.
      String value = locateValue(key, headingTuple, pivotFieldId, valuesIncludedInKey, valuesIncludedInHeading);
      // The calculator's existing keys select which pivot fields are looked up, and each entry is
      // replaced by the located total.
      map.put(pivotFieldId, value);
    }

    // Calculate the calculated value
    calculator.setValues(map);
    return calculator.calculate();
  }

  private String locateValue(String key, String[] headingTuple, String pivotFieldId, boolean valuesIncludedInKey, boolean valuesIncludedInHeading) throws QueryException
  {
    String valueLabel = fView.getPivot().getPivotRowById(pivotFieldId).getValue("label");

    boolean grandTotal = key.equals("X");

    // Find the desired row.
    Row row = null;
    String[] rowTuple = StringUtil.splitCSV(key);
    int level = rowTuple.length - 1;
    boolean after = valuesFieldPositionInArea() > level;
    // Key "X" selects the grand total rows. Any other key is split back into tuple values to find
    // the subtotal level.
    Row[] rows = grandTotal ? fGrandTotalRows : fSubtotalRows.get(key);
    if (fValueAreaSize > 1 && fValuesFieldInRowArea)
    {
      if (after || grandTotal)
      {
        row = findRowWithValueLabel(rows, valueLabel);
      }
      else
      {
        // Redefine key in the case that there are multiple values in the row area and the
        // values field is positioned in the row area before the current row break.  If this
        // is the case, then we need to find the row that matches the value name and came
        // from the desired subtotal group.
        int position = valuesFieldPositionInArea();
        // Here the value label is part of the subtotal key: with Values at position 0, key "CA"
        // and label "Sales", the key becomes "Sales,CA".
        if (valuesIncludedInKey)
          rowTuple[position] = valueLabel;
        else
          rowTuple = StringUtil.arrayInsert(rowTuple, position, valueLabel);

        key = StringUtil.joinCSV(rowTuple);
  
        rows = fSubtotalRows.get(key);
        row = rows[0];
      }
    }
    else
      row = rows[0];

    if (fValueAreaSize > 1 && !fValuesFieldInRowArea)
    {
      int position = getValuesPositionInColumnArea();
      if (valuesIncludedInHeading)
        headingTuple[position] = valueLabel;
      else
        headingTuple = StringUtil.arrayInsert(headingTuple, position, valueLabel);
    }
    else if (fColumnAreaSize == 0 && fValuesFieldInRowArea)
      headingTuple[0] = ""; // findColumnByHeadings would normally fail if we didn't set this.

    // Find the desired column.
    int y = findColumnByHeadings(headingTuple);

    String fieldName = fColumns.get(y).getName();

    return row.getValue(fieldName);
  }

  private int findColumnByHeadings(String[] headingTuple) throws QueryException
  {
    for (int y = 0; y < fColumns.size(); ++y)
    {
      if (!rowAreaColumn(y))
      {
        String[] yTuple = getFullHeadingsTuple(y);

        if (StringUtil.isEqual(headingTuple, yTuple))
          return y;
      }
    }

    // The headings tuple must match a column's full headings exactly, including the trailing
    // label.
    throw new QueryException("Could not find pivot column with headings: " + StringUtil.joinCSV(headingTuple));
  }

  // Figure out which position the Values field is in in the column area.  In other words, if
  // the Values field is the second member of the column area, then its position is 1.
  private int getValuesPositionInColumnArea() throws QueryException
  {
    RowSet rows = fView.getPivot().getAggregateRowsForArea("column");

    for (int position = 0; position < rows.size(); ++position)
    {
      if (rows.getRow(position).getValue("type").equals("values"))
        return position;
    }

    throw new QueryException("Couldn't find Values in the column area");
  }

  private Row findRowWithValueLabel(Row[] rows, String valueLabel) throws QueryException
  {
    for (Row row : rows)
    {
      // Every row in a stacked-values group has ds_values set, so a label that matches none means
      // the lookup failed.
      if (row.getValue("ds_values").equals(valueLabel))
        return row;
    }

    throw new QueryException("Couldn't find row with DS_VALUES of \"" + valueLabel + "\" in column totals row group");
  }
}
