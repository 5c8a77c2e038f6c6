/*
 * Collapses a row set, whose rows are already ordered by the group-by columns, into one output row
 * for each run of equal group-by values. Each aggregate column is filled with a sum, min, max,
 * average, count, median, percentile or datetime extreme. group first splits the select list into
 * parallel arrays of group-by aliases, aggregate aliases, function names and options. doGrouping
 * then walks adjacent rows and, each time the key changes, hands the finished run to addOutputRow
 * as a half-open index range. The partial-grouping flag, on by default, treats input values as
 * results of an earlier aggregation, so counts are summed and averages are weighted by a matching
 * count column.
 */
package ds;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;

public class GroupBy implements IConstants  {

    
    private static final String CANT_AGGREGATE_PARTIALLY_AGGREGATED_PERCENTILE = "Can't aggregate percentile when data is already partially aggregated";
    private static final String CANT_AGGREGATE_PARTIALLY_AGGREGATED_MEDIAN = "Can't aggregate the median when data is already partially aggregated";
    private static final String CANT_AGGREGATE_PARTIALLY_AGGREGATED_COUNT_DISTINCT = "Can't aggregate count of distinct values when data is already partially aggregated";
    /**
     * Defaults to true, so unless setPartiallyGroupedBy(false) is called, counts are summed,
     * averages need a count column, and median, percentile and distinct counts refuse runs holding
     * more than one value.
     */
    private boolean fPartiallyGroupedBy = true;
    /**
     * Defaults to true and is passed to GroupByUtil, so rows with CA and ca in a group-by column
     * fall into the same group.
     */
    private boolean fCaseInsensitive = true;
 
    // name of fields to group by (for example: bar, state)
    private String[] fGroupByFields;
    // name of fields to aggregate (for example: caddbazz)
    private String[] fAggregateFields;
    // aggregate functions (for example: sum OR max OR min)
    private String[] fAggregateFunctions;
    /**
     * Parallel to fAggregateFields and fAggregateFunctions: index i of all three describes the
     * same output column, and only the percentile handler reads its entry.
     */
    private AggregateOptions[] fAggregateOptions;
    /**
     * Keyed by average alias and read only by setAverageValue, which throws when an alias has no
     * entry.
     */
    private StringHashMap fAverageCountFields;
    
    /**
     * Replaced by each doGrouping call and appended to by addOutputRow.
     */
    private RowSet fOutputRowSet;


    /**
     * processSelectList must run first because it overwrites every group-by and aggregate array
     * through the public setters; an empty input yields an empty row set.
     */
    public RowSet group(RowSet inputRowSet, SelectList selectList) throws QueryException {
        processSelectList(selectList);
        return doGrouping(inputRowSet);
    }
    
    public void setGroupByFields(String[] groupByFields) {
        fGroupByFields = groupByFields;
    }
    
    public void setAggregateFields(String[] aggregateFields) {
        fAggregateFields = aggregateFields;
    }
    
    public void setAggregateFunctions(String[] aggregateFunctions) {
        fAggregateFunctions = aggregateFunctions;
    }

    public void setAggregateOptions(AggregateOptions[] aggregateOptions) {
        fAggregateOptions = aggregateOptions;
    }

    /**
     * Maps each average field alias to the alias of its "count non-empty values" field.
     */
    public void setAverageCountFields(StringHashMap averageCountFields) {
        fAverageCountFields = averageCountFields;
    }
    

    /**
     * Uses RowSet to return a resulting RowSet that is grouped into new Row's 
     * according to the select from command. A single Row is placed in the group when 
     * all of the Row values match that of the select from command.  The value of 
     * that Row and the return Row are "copied" when the value type is grouped by 
     * (for example: bar, state) OR the (aggregated) sum of the row values (for example:
     * caddbazz) is aggregated in the return row. Only one Row is kept for the return 
     * RowSet and each sum of the caddbazz field of every single group.  For example, 
     * there may only be 7 'bar' or 23 'states' in the resulting return RowSet with each 
     * caddbazz field containing the sum of the specific bar  or state's caddbazz value. 
     * 
     * This operates on the premise that each of the group by values
     * is sorted according to the select from command.  
     * 
     * @param inputRowSet  input RowSet
     * @return RowSet a RowSet which has been grouped
     * @throws QueryException 
     */
    protected RowSet doGrouping(RowSet inputRowSet) throws QueryException {
        // The output shares the input's table descriptor, so getType looks up aggregate column
        // types in the same schema the input rows use.
        fOutputRowSet = new RowSet(inputRowSet.getTableDescriptor());
        fOutputRowSet.copyFormattersFromRowSet(inputRowSet);
        
        // Note: assuming the input RowSet is already sorted in the correct group by field values
        // so we don't need to worry about aggregating dupes that aren't subsequent

        int previousIndex = 0;
        // Starting at 1 compares each row with its predecessor: for keys A, A, B the break is
        // found at i = 2, giving the range [0, 2), and previousIndex moves to 2.
        for (int i=1; i<inputRowSet.size(); i++) {
            IRow thisRow = inputRowSet.getRow(i);
            IRow previousRow = inputRowSet.getRow(i-1);
            if (!sameGroupByValues(thisRow, previousRow)) {
                addOutputRow(inputRowSet, previousIndex, i);
                previousIndex = i;
            }
        }
        // The last run never meets a key change inside the loop, so it is flushed here: for A, A,
        // B this adds [2, 3); for an empty input, previousIndex 0 is not below size 0 and nothing
        // is added.
        if (previousIndex < inputRowSet.size()) {
            addOutputRow(inputRowSet, previousIndex, inputRowSet.size());
        }

        return fOutputRowSet;
    }

    private void addOutputRow(RowSet inputRowSet, int previousIndex, int nextIndex) throws QueryException {
        // Under partial grouping a one-row run needs no combining, so the input row object itself
        // is moved into the output instead of being rebuilt. With partial grouping off, even a
        // single row goes through the aggregate path, so count rows gives 1 rather than the stored
        // value.
        if ((previousIndex == nextIndex - 1) && fPartiallyGroupedBy) {
            IRow row = inputRowSet.getRow(previousIndex);
            fOutputRowSet.add(row);
            if (row instanceof Row) {
                ((Row)row).setRowSet(fOutputRowSet);
            }
        } else {
            Row newRow = RowSetUtil.createRowForRowset(fOutputRowSet);
            newRow.setFieldNameValidation(false);
            // Group-by values come from the first row of the run; with case-insensitive matching,
            // that row's spelling wins when later rows differ only in case.
            copyGroupByFieldValues(inputRowSet.getRow(previousIndex), newRow);
            setAggregateValues(newRow, inputRowSet, previousIndex, nextIndex);
            fOutputRowSet.add(newRow);
        }
    }

    private void setAggregateValues(Row newRow, RowSet inputRowSet, int previousIndex, int nextIndex) throws QueryException {
        // Walks the three parallel arrays by the same index, so they must have equal length;
        // processSelectList builds them that way.
        for (int i = 0; i < fAggregateFields.length; i++) {
            String column = fAggregateFields[i];
            String aggregate = fAggregateFunctions[i];
            AggregateOptions aggregateOptions = fAggregateOptions[i];
            
            setAggregateValue(newRow, inputRowSet, previousIndex, nextIndex, column, aggregate, aggregateOptions);
        }
    }

    private void setAggregateValue(Row newRow, RowSet inputRowSet, int previousIndex, int nextIndex, String column, String aggregate, AggregateOptions aggregateOptions) throws QueryException {

        // Each test below is a separate if rather than else-if, so every matching handler runs in
        // turn on the same column, and a function name that matches none leaves the column unset.
        if (aggregate.equals("min datetime") || aggregate.equals("max datetime")) {
            setMinMaxDatetimeValue(aggregate.equals("min datetime"), newRow, inputRowSet, previousIndex, nextIndex, column);
        }
        
        if (aggregate.equals("sum")) {
            setTotalValue(newRow, inputRowSet, previousIndex, nextIndex, column);
        }
                
        if (AggregateFunction.isTypeOfMax(aggregate)) {
            setMaxValue(newRow, inputRowSet, previousIndex, nextIndex, column);
        }

        if (AggregateFunction.isTypeOfMin(aggregate)) {
            setMinValue(newRow, inputRowSet, previousIndex, nextIndex, column);
        }
        
        if (AggregateFunction.isTypeOfAverage(aggregate)) {
            // Partial grouping needs the weighted average, because averages 2 over 1 value and 5
            // over 3 values have a true mean of 17 / 4 = 4.25, not the plain 3.5.
            if (fPartiallyGroupedBy) {
                setAverageValue(newRow, inputRowSet, previousIndex, nextIndex, column);
            } else {
                setSimpleAverageValue(newRow, inputRowSet, previousIndex, nextIndex, column);
            }
        }

        if (aggregate.equals("count rows")) {
            // Under partial grouping each input row already carries a row count, so counts of 3
            // and 4 are added to give 7, where setCountRowsValue would give 2.
            if (fPartiallyGroupedBy) {
                setTotalValue(newRow, inputRowSet, previousIndex,  nextIndex, column);
            } else {
                setCountRowsValue(newRow, inputRowSet, previousIndex, nextIndex, column);
            }
        }

        if (aggregate.equals("count non-empty values")) {
            if (fPartiallyGroupedBy) {
                setTotalValue(newRow, inputRowSet, previousIndex, nextIndex, column);
            } else {
                setCountNonEmptyValue(newRow, inputRowSet, previousIndex, nextIndex, column);
            }
        }

        // Distinct counts cannot be added across subgroups, since the same value may appear in
        // both, so the partial path only passes a single non-zero count through.
        if (aggregate.equals("count distinct values")) {
            if (fPartiallyGroupedBy) {
                setTotalDistinctValue(newRow, inputRowSet, previousIndex, nextIndex, column);
            } else {
                setCountDistinctValue(newRow, inputRowSet, previousIndex, nextIndex, column);
            }
        }
        
        if (aggregate.equals("median")) {
            setMedian(newRow, inputRowSet, previousIndex, nextIndex, column);
        }
        
        if (aggregate.equals("percentile")) {
            setPercentile(newRow, inputRowSet, previousIndex, nextIndex, column, aggregateOptions);
        }

    }

    private void setPercentile(Row newRow, RowSet inputRowSet, int previousIndex, int nextIndex, String column, AggregateOptions aggregateOptions) throws QueryException {
        BigDecimalArray list = bigDecimalList(inputRowSet, previousIndex, nextIndex, column);
        // A run whose values are all empty leaves the column unset.
        if (list.size() == 0) { return; }
        // Under partial grouping each value is already a percentile of some subgroup and cannot be
        // combined, so only a run with at most one non-empty value is accepted.
        if (list.size() > 1 && fPartiallyGroupedBy) {
            throw new QueryException(CANT_AGGREGATE_PARTIALLY_AGGREGATED_PERCENTILE, null);
        }
        
        BigDecimal result = list.percentile(aggregateOptions);
        newRow.setValue(column, result.toPlainString());
    }

    
    /**
     * Empty values are skipped rather than read as zero, so they do not pull a median or
     * percentile down.
     */
    private BigDecimalArray bigDecimalList(RowSet inputRowSet, int previousIndex, int nextIndex, String column) throws QueryException {
        BigDecimalArray list = new BigDecimalArray();
        
        for (int i=previousIndex; i<nextIndex; i++) {
            String value = inputRowSet.getRow(i).getValue(column);
            if (!StringUtil.empty(value)) {
                // A non-numeric value makes the BigDecimal constructor throw NumberFormatException
                // rather than QueryException.
                BigDecimal v = new BigDecimal(value);
                list.add(v);
            }
        }
        
        return list;
    }

    /**
     * Calculates the median of the column.
     * @param newRow
     * @param inputRowSet
     * @param previousIndex
     * @param nextIndex
     * @param column
     * @throws QueryException
     */
    private void setMedian(Row newRow, RowSet inputRowSet, int previousIndex, int nextIndex, String column) throws QueryException {
        
        BigDecimalArray list = bigDecimalList(inputRowSet, previousIndex, nextIndex, column);
        if (list.size() == 0) { return; }
        // A median of medians is not the median of the whole set, so with partial grouping a run
        // may hold at most one non-empty value.
        if (list.size() > 1 && fPartiallyGroupedBy) {
            throw new QueryException(CANT_AGGREGATE_PARTIALLY_AGGREGATED_MEDIAN, null);
        }

        BigDecimal median = list.median();
        newRow.setValue(column, median.toPlainString());
        
    }

    private void setTotalValue(Row newRow, RowSet inputRowSet, int previousIndex, int nextIndex, String column) throws QueryException {
        // Null rather than zero marks that no value was seen, so a run whose values are all empty
        // leaves the column unset instead of writing 0.
        BigDecimal total = null;

        for (int i=previousIndex; i<nextIndex; i++) {
            String value = inputRowSet.getRow(i).getValue(column);
            if (!StringUtil.empty(value)) {
                BigDecimal v = new BigDecimal(value);
                total = total == null ? v : total.add(v);
            }
        }
        
        if (total != null) {
            // toPlainString keeps results free of exponent notation: a total held as 1E+3 is
            // written as 1000.
            newRow.setValue(column, total.toPlainString());
        }
    }


    private void setCountRowsValue(Row newRow, RowSet inputRowSet, int previousIndex, int nextIndex, String column) throws QueryException {
        // Counts rows, not values: the range [3, 7) gives 4 even if some of those rows are empty
        // in this column.
        newRow.setValue(column, String.valueOf(nextIndex-previousIndex));
    }


    private void setCountNonEmptyValue(Row newRow, RowSet inputRowSet, int previousIndex, int nextIndex, String column) throws QueryException {
        // Empty values are excluded, so values 5, empty, 7 give 2; the result is written even when
        // it is 0.
        int total = 0;

        for (int i=previousIndex; i<nextIndex; i++) {
            String value = inputRowSet.getRow(i).getValue(column);
            if (!StringUtil.empty(value)) {
                total++;
            }
        }
        newRow.setValue(column, String.valueOf(total));
    }



    private void setTotalDistinctValue(Row newRow, RowSet inputRowSet, int previousIndex, int nextIndex, String column) throws QueryException {
        // Zero and empty entries are ignored, so subgroups that saw nothing do not block the
        // pass-through: counts 0, 5 and empty give 5, counts 3 and 5 throw, and a run with no
        // non-zero count writes 0.
        String total = null;

        for (int i=previousIndex; i<nextIndex; i++) {
            String value = inputRowSet.getRow(i).getValue(column);
            if (!StringUtil.empty(value) && !value.equals("0")) {
                if (total != null) {
                    throw new QueryException(CANT_AGGREGATE_PARTIALLY_AGGREGATED_COUNT_DISTINCT, null);
                }
                total = value;
            }
        }
        if (total == null) {
            total = "0";
        }
        newRow.setValue(column, total);
    }


    private void setCountDistinctValue(Row newRow, RowSet inputRowSet, int previousIndex, int nextIndex, String column) throws QueryException {
        // Values are lower-cased before insertion, so Bar and bar count once whatever
        // fCaseInsensitive says; empty values are not counted, and an all-empty run writes 0.
        StringSet set = new StringSet();

        for (int i=previousIndex; i<nextIndex; i++) {
            String value = inputRowSet.getRow(i).getValue(column);
            if (!StringUtil.empty(value)) {
                set.add(value.toLowerCase());
            }
        }

        newRow.setValue(column, String.valueOf(set.size()));
    }


    private void setMinValue(Row newRow, RowSet inputRowSet, int previousIndex, int nextIndex, String column) throws QueryException {
        BigDecimal min = null;

        for (int i=previousIndex; i<nextIndex; i++) {
            String value = inputRowSet.getRow(i).getValue(column);
            if (!StringUtil.empty(value)) {
                BigDecimal v = new BigDecimal(value);
                // compareTo treats 2.0 and 2.00 as equal, so on a tie the first value seen is kept
                // along with its own scale.
                min = min == null ? v : v.compareTo(min) < 0 ? v : min;
            }
        }
        
        if (min != null) {
            newRow.setValue(column, min.toPlainString());
        }
    }


    private void setMaxValue(Row newRow, RowSet inputRowSet, int previousIndex, int nextIndex, String column) throws QueryException {
        BigDecimal max = null;

        for (int i=previousIndex; i<nextIndex; i++) {
            String value = inputRowSet.getRow(i).getValue(column);
            if (!StringUtil.empty(value)) {
                BigDecimal v = new BigDecimal(value);
                // As with min, ties keep the earlier value, so 5.0 followed by 5.00 writes 5.0.
                max = max == null ? v : v.compareTo(max) > 0 ? v : max;
            }
        }
        
        if (max != null) {
            newRow.setValue(column, max.toPlainString());
        }
    }


    private void setMinMaxDatetimeValue(boolean min, Row newRow, RowSet inputRowSet, int previousIndex, int nextIndex, String column) throws QueryException {
        try {
            // factor flips the sign of compareDates: for max a value replaces current when the
            // comparison is positive, and multiplying by -1 makes the same test pick the other
            // direction for min.
            int factor = min ? -1 : 1;
            String current = null;

            for (int i=previousIndex; i<nextIndex; i++) {
                String value = inputRowSet.getRow(i).getValue(column);
                if (!StringUtil.empty(value)) {
                    current = current == null ? 
                            value : 
                            factor * StringUtil.compareDates(value, current) > 0 ? value : current;
                }
            }
            
            if (current != null) {
                // The winning value is written as its original string, not reformatted.
                newRow.setValue(column, current);
            }
        } catch (ParseException e) {
            // A date that fails to parse is wrapped because callers up to setAggregateValue
            // declare only QueryException.
            throw new QueryException(e);
        }
    }


    private void setAverageValue(Row newRow, RowSet inputRowSet, int previousIndex, int nextIndex, String column) throws QueryException {
        String countNonEmptyColumn = null;
        if (fPartiallyGroupedBy) {
            // The count column supplies the weight of each partial average; without it the true
            // mean cannot be recovered, so the query fails.
            countNonEmptyColumn = fAverageCountFields.get(column);
            if (countNonEmptyColumn == null) {
                throw new QueryException("Can't aggregate average values when data is already partially aggregated and " + 
                        "count non-empty values is not available");
            }
        }

        // The column type from the output schema decides precision: int and duration averages are
        // floored to whole numbers, and others keep six decimals rounded half up.
        String type = getType(newRow, column);
        BigDecimal total = null;
        BigDecimal totalCount = null;

        for (int i=previousIndex; i<nextIndex; i++) {
            String value = inputRowSet.getRow(i).getValue(column);
            if (!StringUtil.empty(value)) {
                BigDecimal v = new BigDecimal(value);
                if (countNonEmptyColumn != null) {
                    String count = inputRowSet.getRow(i).getValue(countNonEmptyColumn);
                    if (count == null) {
                        throw new QueryException("Count non-empty value missing for average calculation");
                    }
                    BigDecimal c = new BigDecimal(count);
                    totalCount = totalCount == null ? c : totalCount.add(c);
                    
                    // Each average is multiplied back into a sum: average 2.5 over 2 values and
                    // average 4 over 1 value give 5 + 4 = 9 over a count of 3.
                    v = v.multiply(c);
                    total = total == null ? v : total.add(v);
                } else {
                    totalCount = totalCount == null ? BigDecimal.ONE : totalCount.add(BigDecimal.ONE);
                    total = total == null ? v : total.add(v);
                }
                
            }
        }
        
        if (total != null) {
            int scale = 6;
            RoundingMode rounding = RoundingMode.HALF_UP;
            if (type.equals("int") || type.equals("duration")) {
                scale = 0;
                rounding = RoundingMode.FLOOR;
            }
            
            if (totalCount != null && totalCount.compareTo(BigDecimal.ZERO) != 0) {
                // For the example above, 9 / 3 gives 3.000000, while a sum of 10 over 4 in an int
                // column floors 2.5 to 2; a zero count skips this, leaving the plain sum.
                total = total.divide(totalCount, scale, rounding);
            }
            
            newRow.setValue(column, total.toPlainString());
            
            if (countNonEmptyColumn != null) {
                // The combined count is written back, so the output row carries the weight that
                // matches its new average, 3 in the example.
                newRow.setValue(countNonEmptyColumn, totalCount.toPlainString());
            }

        }
    }

    private void setSimpleAverageValue(Row newRow, RowSet inputRowSet, int previousIndex, int nextIndex, String column) throws QueryException {
        String type = getType(newRow, column);
        BigDecimal total = null;
        // Counts only non-empty values: 1, empty, 2, 2 averages to 5 / 3 = 1.666667, or 1 for an
        // int column.
        BigDecimal count = BigDecimal.ZERO;

        for (int i=previousIndex; i<nextIndex; i++) {
            String value = inputRowSet.getRow(i).getValue(column);
            if (!StringUtil.empty(value)) {
                BigDecimal v = new BigDecimal(value);
                total = total == null ? v : total.add(v);

                count = count.add(BigDecimal.ONE);
            }
        }
        
        if (total != null) {
            int scale = 6;
            RoundingMode rounding = RoundingMode.HALF_UP;
            if (type.equals("int") || type.equals("duration")) {
                scale = 0;
                rounding = RoundingMode.FLOOR;
            }
            
            if (count.compareTo(BigDecimal.ZERO) != 0) {
                total = total.divide(count, scale, rounding);
            }
            
            newRow.setValue(column, total.toPlainString());
        }
    }



    private String getType(IRow newRow, String column) throws QueryException {
        // Reads the type from the output row's descriptor, which doGrouping took from the input
        // row set.
        return newRow.getTableDescriptor().getField(column).getType();
    }


    // Create a new row and copy the group by row values into it. These values never change in the group 
    private void copyGroupByFieldValues(IRow thisRow, Row newRow) throws QueryException {
        for (String column: fGroupByFields) {
            newRow.copyValue(column, thisRow);
        }
    }


    // Compare two rows based on the group by field values.
    private boolean sameGroupByValues(IRow thisRow, IRow otherRow) throws QueryException {        
        // Delegates using this instance's case setting; an empty group-by list makes every pair
        // equal, so the whole input becomes one group.
        return GroupByUtil.sameGroupByValues(thisRow, otherRow, fGroupByFields, fCaseInsensitive); 
    }

    

    /**
     * Separates out the selectList vectors of the type SelectListItem
     * into variables about the group by and aggregate fields
     * 
     * @param selectList vector of fields selected
     */
    private void processSelectList(SelectList selectList) {
        // The three aggregate lists stay aligned because each aggregate item appends to all of
        // them together.
        StringArray groupByFields = new StringArray();
        StringArray aggregateFields = new StringArray();
        StringArray aggregateFunctions = new StringArray();
        ArrayList<AggregateOptions> aggregateOptions = new ArrayList<AggregateOptions>();
        StringHashMap averageCountFields = new StringHashMap();

        for (int i=0; i<selectList.size(); i++) {
            SelectListItem item = selectList.get(i);
            if (item.getAggregate() == null) {
                groupByFields.add(item.getAlias());
            } else {
                aggregateFields.add(item.getAlias());
                aggregateFunctions.add(item.getAggregate());
                aggregateOptions.add(item.getAggregateOptions());
                
                if (AggregateFunction.isTypeOfAverage(item.getAggregate())) {
                    // Matching uses the underlying name, not the alias, because an average and its
                    // count column have different aliases but read the same source field.
                    String fieldFullName = item.getName();
                    
                    // Scans the whole select list, so the count column may appear before or after
                    // the average.
                    for (SelectListItem countField: selectList) {
                        if (countField.getName().equals(fieldFullName) && 
                                StringUtil.nullToBlank(countField.getAggregate()).equals("count non-empty values")) {
                            averageCountFields.put(item.getAlias(), countField.getAlias());
                        }
                    }
                    
                }
            }
        }

        setGroupByFields(groupByFields.toArray());
        setAggregateFields(aggregateFields.toArray());
        setAggregateFunctions(aggregateFunctions.toArray());
        setAggregateOptions(aggregateOptions.toArray(new AggregateOptions[0]));
        setAverageCountFields(averageCountFields);
    }

    public void setPartiallyGroupedBy(boolean partiallyGroupedBy) {
        fPartiallyGroupedBy = partiallyGroupedBy;
    }

    public boolean isPartiallyGroupedBy() {
        return fPartiallyGroupedBy;
    }

    public boolean isCaseInsensitive() {
        return fCaseInsensitive;
    }

    public void setCaseInsensitive(boolean caseInsensitive) {
        fCaseInsensitive = caseInsensitive;
    }


}
