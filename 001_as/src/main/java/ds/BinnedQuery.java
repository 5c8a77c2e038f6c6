/*
 * Runs a query whose select list contains binned items and exposes the grouped result as a row set
 * with a cursor over it. query() picks one of two paths from the product of the bin counts, each
 * plus one for nulls. Above the configured threshold it fetches all matching rows at once, assigns
 * bins in memory and partially groups them. Otherwise it issues one grouped database query per
 * combination of bins, including a null bin for each item, and tags each result row with its bin
 * names. Both paths swap parts of the shared query definition for each execution and put them back
 * afterwards; the cursor methods read what query() stored, so query() must run first.
 */
package ds;

import java.text.ParseException;
import java.util.TimeZone;

public class BinnedQuery implements IConstants {

    // if the number of bins in a query exceeds this value
    // the bins are computed from all values fetched in a single query,
    // otherwise each bin is queried separately

    private static final int MAX_BINNED_QUERY_BIN_COUNT =
        DataServer.getIntProperty("ds.max_binned_query_bin_count", "20");

    /**
     * Return codes of setRange(SelectListItem): empty means the item has no non-null values under
     * the saved condition, which stops the separate-queries path from running any bin query.
     */
    private static final int RANGE_IS_EMPTY = 1;
    private static final int RANGE_NOT_EMPTY = 0;

    // limit applied in execution of a binned query that fetches all values

    private static final int HIGH_LIMIT = 100000;

    /**
     * Shared with the caller and changed temporarily (condition, limit, select list, order list)
     * around each execution, then set back to the saved values.
     */
    private QueryDefinition fQueryDefinition;

    /**
     * Empty result row taken from the query definition; executeQuery fills it for each fetched
     * row, and it is cleared once the result row set is built.
     */
    private Row fRow;

    private RowSet fRowSet;

    /**
     * Starts at -1 so the first call to next() moves onto row 0.
     */
    private int fCurrentRow;

    /**
     * Times only the execute step of each database query and reports it with the data source, SQL,
     * bound values and the object set by setObject().
     */
    QueryTimer fQueryTimer = new QueryTimer();

    private String fWarning;

    /**
     * Set by addCountToQuery and read by doQuery to spot bins that matched no rows.
     */
    private String fBinRowCountFieldName;

    /**
     * Time zone ID of the data source, or the JVM default ID when the data source gives none;
     * passed to every binning.
     */
    private String fTimeZone;

    private String fObjectTable, fObjectId, fObjectName;

    /**
     * When true, executeQuery returns an empty row set without connecting, so setNoData must be
     * called before query() to take effect.
     */
    private boolean fNoData;

    /**
     * Creates a binned query for the given query definition.
     *
     * @param queryDefinition
     *
     * @throws QueryException
     *
     */

    public BinnedQuery(QueryDefinition queryDefinition) throws QueryException {
        fQueryDefinition = queryDefinition;
        // Failures while looking up the underlying table are rethrown as QueryException by
        // getTimeZone.
        fTimeZone = getTimeZone(fQueryDefinition);
        fCurrentRow = -1;
    }

    /**
     * Advances the current row to the next row in the result row set.
     *
     * @return                 true if the current row is positioned on a valid row,
     *                         false if there are no further rows in the query result.
     */

    public boolean next() {
        // Example: with 3 rows the cursor moves -1 to 0, 1, 2, and the next call returns false
        // because 3 is not greater than 3; the cursor then stays on the last row.
        if (fRowSet.size() > fCurrentRow + 1) {
            fCurrentRow++;
            return true;
        }
        return false;
    }

    /**
     * Copies the values of the current result row into the row.
     *
     * @throws QueryException
     */

    public void setCurrentRowValues() throws QueryException {
        // Cleared first, then each field of the row's own table descriptor is copied from the
        // result row at the cursor.
        fRow.clear();
        TableDescriptor table = fRow.getTableDescriptor();
        int cnt = table.getFieldCount();
        for (int i = 0; i < cnt; i++) {
            String fieldName = table.getFieldName(i);
            fRow.copyValue(fieldName, fRowSet.getRow(fCurrentRow));
        }
    }

    /**
     * Returns the Row corresponding to the current row.
     *
     * @return                 the row corresponding to the current row
     */

    public Row getRow() {
        return fRow;
    }

    /**
     * Retrieves the warning reported by the most recently executed statement of this
     * query. Clients should read warnings to determine if the results of a query are correct.
     *
     * @return                 the warning, or null if there is no warning.
     */

    public String getWarning() {
        return fWarning;
    }

    /**
     * Closes this query. Database resources are already released after each execution.
     *
     */

    public void close() {
    }

    /**
     * Returns the row set resulting from the query.
     *
     * @return                  the result row set.
     *
     */

    public RowSet getRowSet() throws QueryException {
        // Formatters of the prototype row are copied onto the row set before the caller receives
        // it.
        fRowSet.copyFormattersFromRow(fRow);
        return fRowSet;
    }

    /**
     * Performs the binned query.
     *
     */

    public void query() throws DataServerException {
        int n = calcBinCount();
        // Example: binned items with 5 and 3 bins give (5+1)*(3+1) = 24, which exceeds the default
        // threshold of 20, so all values are fetched in one query.
        boolean getAllValues = n > MAX_BINNED_QUERY_BIN_COUNT;
        if (getAllValues) {
            queryUsingAllValues();
        }
        else {
            queryUsingSeparateQueries();
        }
    }

    private void queryUsingAllValues() throws DataServerException {
        fRow = fQueryDefinition.getEmptyResultRow();

        ds.Condition originalCondition = fQueryDefinition.getCondition();
        // Cloned so the boundary conditions added below do not change the caller's condition,
        // which is set back after execution.
        ds.Condition modifiedCondition = (originalCondition == null)
            ? null : originalCondition.clone();
        for (SelectListItem item: fQueryDefinition.getSelectList()) {
            Binning binning = item.getBinning();
            if (binning == null) {
                continue;
            }
            binning.setDataType(item.getType());
            binning.setTimeZone(fTimeZone);
            // For user defined binnings a closed first or last bin adds a boundary condition, so
            // rows outside the defined bins are not fetched.
            if (binning.getType().equals("user defined")) {
                if (!binning.isFirstOpen()) {
                    ds.Condition lowBoundary = binning.getLowBoundaryCondition(item);
                    fQueryDefinition.preprocessCondition(lowBoundary);
                    modifiedCondition =
                        Condition.addCondition(modifiedCondition, lowBoundary, true);
                }
                if (!binning.isLastOpen()) {
                    ds.Condition highBoundary = binning.getHighBoundaryCondition(item);
                    fQueryDefinition.preprocessCondition(highBoundary);
                    modifiedCondition =
                        Condition.addCondition(modifiedCondition, highBoundary, true);
                }
            }
        }
        fQueryDefinition.setCondition(modifiedCondition);

        int originalLimit = fQueryDefinition.getLimit();
        // The limit is raised so the fetch can return every matching row; the caller's limit is
        // applied later to the grouped rows.
        fQueryDefinition.setLimit(HIGH_LIMIT);

        RowSet rows = executeQuery(fRow, fQueryDefinition);

        // Condition and limit are restored right after execution, before the result checks below.
        fQueryDefinition.setCondition(originalCondition);
        fQueryDefinition.setLimit(originalLimit);

        if (rows.size() == 0) {
            fRowSet = rows;
            fRow.clear();
            return;
        }
        // A result exactly as large as HIGH_LIMIT may have been cut off, so bins computed from it
        // could be wrong; the query fails instead.
        if (rows.size() == HIGH_LIMIT) {
            throw new QueryException(
                "Binned query failed because a query limit has been exceeded.", null);
        }

        for (SelectListItem item: fQueryDefinition.getSelectList()) {
            Binning binning = item.getBinning();
            if (binning == null) {
                continue;
            }
            // user defined binnings don't need ranges assigned
            if (!binning.getType().equals("user defined")) {
                // Ranges come from the fetched values; they must be set before applyToRowSet
                // assigns each row to a bin.
                setRange(rows, item);
            }
            binning.applyToRowSet(rows, item.getAlias());
            binning.convertFieldToChoice(rows, item.getAlias());
        }

        // Rows are ordered by the group-by fields before grouping; the requested order is applied
        // only afterwards.
        rows.sortByGroupByFields(fQueryDefinition.getSelectList());

        // do a partial group by
        GroupBy groupBy = new GroupBy();
        groupBy.setPartiallyGroupedBy(true);
        rows = groupBy.group(rows, fQueryDefinition.getSelectList());

        rows.sort(fQueryDefinition.getOrderByList());
        // The caller's limit is applied after grouping and sorting, so it counts grouped rows
        // rather than fetched ones.
        rows.truncate(originalLimit);

        fRowSet = rows;
        fRow.clear();
    }

    private String getTimeZone(QueryDefinition queryDefinition) throws QueryException {
        try {
            TableDescriptor table = queryDefinition.getUnderlyingTableDescriptor();
            DataSourceDescriptor dsd = table.getDataSourceDescriptor();
            String timeZone = (dsd == null) ? null : dsd.getTimeZone();
            // An empty time zone string from the data source counts as missing.
            if (StringUtil.empty(timeZone)) {
                timeZone = TimeZone.getDefault().getID();
            }
            return timeZone;
        }
        catch (DataServerException e) {
            throw new QueryException(e);
        }
    }

    /**
     * Computes min and max by comparing values with the item's data type, skipping empty values;
     * e.g. integer values "5", "", "12", "3" give min "3" and max "12". If every value is empty,
     * both bounds stay null when passed to the binning.
     */
    private void setRange(RowSet rows, SelectListItem item) throws QueryException {
        // set range from the non-empty values in the row set
        try {
            String dataType = item.getType();
            String fieldName = item.getAlias();
            String min = null, max = null;
            for (IRow row: rows) {
                String value = row.getValue(fieldName);
                if (StringUtil.empty(value)) {
                    continue;
                }
                if (min == null) {
                    min = value;
                }
                else if (StringUtil.compareValues(dataType, value, min) < 0) {
                    min = value;
                }
                if (max == null) {
                    max = value;
                }
                else if (StringUtil.compareValues(dataType, value, max) > 0) {
                    max = value;
                }
            }
            // for decimals, ensure the same precision
            if (item.getType().equals("decimal")) {
                // Applied to both bounds so they carry the same precision after the min and max
                // scan.
                min = StringUtil.trimTrailingZeroes(min);
                max = StringUtil.trimTrailingZeroes(max);
            }
            item.getBinning().setRange(min, max);
        }
        catch (ParseException e) {
            throw new QueryException(e);
        }
    }

    /**
     * Connects, prepares and binds the select, executes it, then copies each fetched row into a
     * new row set; the data access is closed in the finally block on both success and failure.
     */
    private RowSet executeQuery(Row prototypeRow, QueryDefinition queryDefinition)
                         throws DataServerException {

        if (fNoData) {
            TableDescriptor rowSetTable = queryDefinition.getTableDescriptor();
            return new RowSet(rowSetTable);
        }

        TableDescriptor table = queryDefinition.getUnderlyingTableDescriptor();
        DataSourceDescriptor dsd = table.getDataSourceDescriptor();
        // Without a data source descriptor the system RDBMS is used and no time zone is passed for
        // binding parameters.
        String rdbms = (dsd == null) ? DataServer.getSystemRdbms() : dsd.getRdbms();
        TimeZone dataSourceTimeZone = (dsd == null) ? null : dsd.getTimeZoneObject();

        IDataAccess dataAccess = null;
        try {
            dataAccess = new DataAccess().getDataAccess(table);
            dataAccess.connect();
            dataAccess.prepareSelect(queryDefinition);
            String[] valueArray = Query.bindConditionParameters(dataAccess, queryDefinition,
                                                                rdbms, dataSourceTimeZone);
            fQueryTimer.timerStart();
            dataAccess.execute();
            // The warning is overwritten on each execution, so it reflects only the most recent
            // statement.
            fWarning = dataAccess.getWarning();
            fQueryTimer.timerStop(
                table.getDataSource(), dataAccess.getSQL(), valueArray,
                getObjectTable(), getObjectId(), getObjectName()
            );
            TableDescriptor rowSetTable = queryDefinition.getTableDescriptor();
            RowSet rows = new RowSet(rowSetTable);
            while (dataAccess.next()) {
                // The prototype row is refilled for each fetched row and a copy is stored, bound
                // to the new row set and to the definition's table descriptor.
                Query.getCurrentRowFromDataAccess(prototypeRow, dataAccess, queryDefinition);
                Row row = prototypeRow.makeCopy(false);
                row.setRowSet(rows);
                row.setTableDescriptor(rowSetTable);
                rows.add(row);
            }
            return rows;
        }
        finally {
            if (dataAccess != null) {
                dataAccess.close();
            }
        }
    }

    private void queryUsingSeparateQueries() throws QueryException, DataServerException {
        fRow = fQueryDefinition.getEmptyResultRow();
        RowSet rows = new RowSet(fQueryDefinition.getTableDescriptor());

        // Set when a non-user-defined item has no non-null values; the loop stops there and no bin
        // queries run, leaving an empty result.
        boolean empty = false;
        SelectList binnedItems = new SelectList();
        for (SelectListItem item: fQueryDefinition.getSelectList()) {
            Binning binning = item.getBinning();
            if (binning == null) {
                continue;
            }
            binnedItems.add(item);
            binning.setDataType(item.getType());
            binning.setTimeZone(fTimeZone);
            if (!binning.getType().equals("user defined")) {
                if (setRange(item) == RANGE_IS_EMPTY) {
                    empty = true;
                    break;
                }
            }
            // The choice list must exist before the recursion, which reads bin names from it by
            // index.
            binning.generateChoiceList();
            binning.convertFieldToChoice(rows, item.getAlias());
        }

        // The row count is needed by doQuery to recognise bins that matched nothing.
        addCountToQuery();

        if (!empty) {
            queryUsingSeparateQueries(rows, binnedItems, 0, binnedItems.size(),
                                      new StringArray(), fQueryDefinition.getCondition());
            rows.sort(fQueryDefinition.getOrderByList());
            rows.truncate(fQueryDefinition.getLimit());
        }
        fRowSet = rows;
        fRow.clear();
    }

    /**
     * Recursively walks the cartesian product of bins: at each level it loops over the item's bins
     * plus a null bin, adds that bin's conditions and name, and at the last item runs doQuery.
     * Example: items with 2 and 3 bins produce (2+1)*(3+1) = 12 doQuery calls.
     */
    private void queryUsingSeparateQueries(RowSet rows, SelectList binnedItems,
                                           int index, int count,
                                           StringArray binNames,
                                           ds.Condition condition)
                                   throws DataServerException {
        SelectListItem item = binnedItems.get(index);
        Binning binning = item.getBinning();
        for (int b = 0; b < binning.getN(); b++) {
            // Each bin starts from a clone of the parent's condition, so conditions from sibling
            // bins never accumulate.
            ds.Condition modifiedCondition = (condition == null) ? null : condition.clone();
            ConditionList binConditions = binning.getBinConditions(item, b);
            for (ds.Condition pc: binConditions) {
                fQueryDefinition.preprocessCondition(pc);
                modifiedCondition =
                    Condition.addCondition(modifiedCondition, pc, true);
            }
            // Names are cloned per bin so each path down the recursion carries only its own bin
            // names.
            StringArray names = binNames.clone();
            names.add(binning.getChoiceList().get(b).getName());
            if (index == count - 1) {
                doQuery(rows, modifiedCondition, binnedItems, names);
            }
            else {
                queryUsingSeparateQueries(rows, binnedItems, index + 1, count,
                                          names, modifiedCondition);
            }
        }
        // NULL fields are another bin
        ds.Condition modifiedCondition = (condition == null) ? null : condition.clone();
        // The null bin matches rows where the item's field is NULL and is labelled with the empty
        // string.
        PredicateCondition pc =
            new PredicateCondition(item.getName(), Operator.IS_NULL);
        fQueryDefinition.preprocessCondition(pc);
        modifiedCondition =
                Condition.addCondition(modifiedCondition, pc, true);
        StringArray names = binNames.clone();
        names.add("");
        if (index == count - 1) {
            doQuery(rows, modifiedCondition, binnedItems, names);
        }
        else {
            queryUsingSeparateQueries(rows, binnedItems, index + 1, count,
                                      names, modifiedCondition);
        }
    }

    /**
     * Runs one grouped query for a single bin combination, selecting only the non-binned items
     * with no order, then restores the definition and writes the bin names into the binned fields
     * of each result row.
     */
    private void doQuery(RowSet rows, ds.Condition modifiedCondition,
                         SelectList binnedItems,
                         StringArray binValues) throws DataServerException {

        // select list of the query definition only includes non-binned items
        SelectList originalSelectList = fQueryDefinition.getSelectList();
        SelectList modifiedSelectList = new SelectList();
        for (SelectListItem originalItem: originalSelectList) {
            if (!binnedItems.contains(originalItem)) {
                modifiedSelectList.add(originalItem);
            }
        }
        fQueryDefinition.setSelectList(modifiedSelectList);

        OrderByList originalOrderByList = fQueryDefinition.getOrderByList();
        fQueryDefinition.setOrderByList(new OrderByList());

        ds.Condition originalCondition = fQueryDefinition.getCondition();
        fQueryDefinition.setCondition(modifiedCondition);

        RowSet results = executeQuery(fRow, fQueryDefinition);

        fQueryDefinition.setCondition(originalCondition);
        fQueryDefinition.setSelectList(originalSelectList);
        fQueryDefinition.setOrderByList(originalOrderByList);

        // if there are no results for this bin, don't include it in the result rowset
        if (results.size() == 1
            && results.getRow(0).getValue(fBinRowCountFieldName).equals("0")) {
            return;
        }

        for (IRow row: results) {
            for (int i = 0; i < binnedItems.size(); i++) {
                // binValues lines up with binnedItems because the recursion appends one name per
                // binned item in the same order.
                row.setValue(binnedItems.get(i).getAlias(), binValues.get(i));
            }
            ((Row) row).setRowSet(rows);
            rows.add(row);
        }
    }

    /**
     * Finds the range with a min/max query over the saved condition plus IS NOT NULL on the item;
     * datetime items use the datetime variants of the expressions. Returns RANGE_IS_EMPTY when no
     * row comes back or min is null, and closes the query in all cases.
     */
    private int setRange(SelectListItem item) throws QueryException {
        TableDescriptor table = fQueryDefinition.getUnderlyingTableDescriptor();
        ds.Condition condition = fQueryDefinition.getSavedCondition();
        condition = (condition == null) ? null : condition.clone();
        condition =
                Condition.addCondition(condition,
                                       new PredicateCondition(item.getName(), Operator.IS_NOT_NULL),
                                       true);

        boolean datetime = item.getType().equals("datetime");

        Query query = new Query(table);
        try {
            query.addGroupExpression(item.getName(), datetime ? "min datetime" : "min", "min");
            query.addGroupExpression(item.getName(), datetime ? "max datetime" : "max", "max");
            query.addCondition(condition);
            query.query();
            if (!query.next()) {
                return RANGE_IS_EMPTY;
            }
            String min = query.getValue(query.getSelectList().get(0).getAlias());
            if (min == null) {
                // no non-null values
                return RANGE_IS_EMPTY; 
            }
            String max = query.getValue(query.getSelectList().get(1).getAlias());
            item.getBinning().setRange(min, max);
        }
        catch (ParseException e) {
            throw new QueryException(e);
        }
        finally {
            query.close();
        }
        return RANGE_NOT_EMPTY;
    }

    private void addCountToQuery() throws QueryException {
        // Counts rows over the first field of the underlying table under the alias bin_row_count.
        String fieldName = fQueryDefinition.getUnderlyingTableDescriptor().getField(0).getName();
        fQueryDefinition.addGroupExpression(fieldName, "count rows", null, "bin_row_count", null);
        // the row count is the last field in the group by table; remember its name and remove it
        FieldDescriptorArray fields = fQueryDefinition.getGroupByTableDescriptor().getFieldList();
        // The count field is taken as the last field of the group-by table descriptor; its name is
        // kept and it is removed from that field list.
        FieldDescriptor cnt = fields.get(fields.size() - 1);
        fBinRowCountFieldName = cnt.getName();
        fields.remove(fields.size()-1);
    }

    private int calcBinCount() {
        // Starts at 1 so the result is the product of bin counts; each binned item adds one extra
        // bin for NULL values.
        int n = 1;
        for (SelectListItem item: fQueryDefinition.getSelectList()) {
            if (item.getBinning() != null) {
                n *= item.getBinning().getN() + 1; // count NULLs
            }
        }
        return n;
    }

    /**
     * Stored only to be passed to the query timer with each execution.
     */
    public void setObject(String objectTable, String objectId, String objectName) {
        fObjectTable = objectTable;
        fObjectId = objectId;
        fObjectName = objectName;
    }

    public String getObjectTable() {
        return this.fObjectTable;
    }

    public String getObjectId() {
        return this.fObjectId;
    }

    public String getObjectName() {
        return this.fObjectName;
    }

    public void setNoData(boolean noData) {
        fNoData = noData;
    }

}
