/*
 * Runs the list queries of a mashup view's input views and combines their results into one row set
 * behind the IListQuery interface. Parameters, tags, export mode, sort preferences and conditions
 * given to this query are passed on to every input query, translated by column label where the
 * field names differ. execute pushes the view filter into the inputs, runs each input, then either
 * appends the rows (union) or joins them through MashupListMerge when list_mashup_type is set.
 * After that it applies the output filter, sort, coloring and row limit. The combined column array
 * is built on first use and cached, and it serves as the output schema for all rows.
 */
package as;

import ds.Condition;
import ds.ConditionList;
import ds.DataServerException;
import ds.Formatter;
import ds.HyperlinkFormatter;
import ds.IConstants;
import ds.IRow;
import ds.LogicalCondition;
import ds.Operator;
import ds.PredicateCondition;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

public class MashupListQuery implements IListQuery, IConstants, IAppConstants {
    
    private MashupView fMashupView;
    private ArrayList<View> fInputViews;
    private ArrayList<IListQuery> fInputViewListQuery;
    /**
     * Input queries that lack a column needed by a positive condition. None of their rows could
     * satisfy that condition, so union mode skips them; merge mode ignores this list.
     */
    private ArrayList<IListQuery> fExcludedQuery;
    private String fUserPreferenceSortField;
    private String fUserPreferenceSortAscending;
    private String fUserPreferenceSortFieldName;
    private String fUserPreferenceSortFieldType;
    /**
     * Built lazily by getListColumnArray and reused afterwards, so every later call sees the same
     * combined columns.
     */
    private ListColumnArray fListColumnArray;
    /**
     * Row cap computed in execute; the output is truncated to it after sorting.
     */
    private int fLimit;
    /**
     * Read from the view row in prepare; when positive it is passed to each input and also becomes
     * the output limit.
     */
    private int fTopNLimit;
    private boolean fLimitReached;
    private boolean fTopN;
    private boolean fExportData;
    private boolean fHighLimitRequested;
    private String fMashupType;
    /**
     * True when list_mashup_type is non-empty; selects the join path instead of plain appending.
     */
    private boolean fMerge;
    private boolean fNoData;
    private boolean fIgnoreCompanySeparation;
    
    public MashupListQuery(MashupView view) throws QueryException {
        fMashupView = view;
        fInputViews = fMashupView.getInputViews();
        fInputViewListQuery = getInputViewListQueries(fInputViews);
        fExcludedQuery = new ArrayList<IListQuery>();
        fMashupType = fMashupView.getViewRow().getValue("list_mashup_type");
        fMerge = !StringUtil.empty(fMashupType);
    }

    @Override
    public StringSet getFormalParameters() throws QueryException {
        return fMashupView.getFormalParameters();
    }

    @Override
    public void setActualParameter(String name, String value) {
        for (IListQuery listQuery: fInputViewListQuery) {
            listQuery.setActualParameter(name, value);
        }
    }
    
    @Override
    public void setCheckForTags(String tags, boolean all) {
        for (IListQuery listQuery: fInputViewListQuery) {
            listQuery.setCheckForTags(tags, all);
        }
    }

    @Override
    public void setExportData(boolean exportData) {
        fExportData = exportData;
        for (IListQuery listQuery: fInputViewListQuery) {
            listQuery.setExportData(exportData);
        }
    }

    @Override
    public void prepare() throws DataServerException {
        for (IListQuery listQuery: fInputViewListQuery) {
            listQuery.prepare();
        }
        // Top-N comes from the mashup view itself, not from the inputs.
        fTopNLimit = StringUtil.intFromString(fMashupView.getViewRow().getValue("list_top_n"));
    }

    @Override
    public ListColumnArray getListColumnArray() throws DataServerException {
        if (fListColumnArray != null) {
            return fListColumnArray;
        }
        MashupListColumns mashupListColumns = new MashupListColumns();
        mashupListColumns.setInputViewQueryList(fInputViewListQuery);
        fListColumnArray = mashupListColumns.mergeListColumnArray(fMerge);
        return fListColumnArray;
    }

    @Override
    public void setUserPreferenceSort(String sortField, String ascending) throws DataServerException {
        // Finds the combined column whose field id matches and remembers its field name, type and
        // label; if several match, the last one wins. The sort is then passed to each input column
        // with the same label, using that input's own field id.
        fUserPreferenceSortField = sortField;
        fUserPreferenceSortAscending = ascending;
        fUserPreferenceSortFieldType = null;
        if (fUserPreferenceSortField != null) {
            String label = null;
            ListColumnArray combinedList = getListColumnArray();
            for (ListColumn listColumn: combinedList) {
                if ((listColumn.getFieldId() != null) && listColumn.getFieldId().equals(fUserPreferenceSortField)) {
                    fUserPreferenceSortFieldName = listColumn.getField();
                    fUserPreferenceSortFieldType = listColumn.getType();
                    label = listColumn.getColumnLabel();
                }
            }
            if (label != null) {
                for (IListQuery inputListQuery: fInputViewListQuery) {
                    ListColumnArray listColumnArray = inputListQuery.getListColumnArray();
                    for (ListColumn listColumn: listColumnArray) {
                        if (listColumn.getColumnLabel().equals(label)) {
                            inputListQuery.setUserPreferenceSort(listColumn.getFieldId(), fUserPreferenceSortAscending);
                        }
                    }
                }
            }
        }
    }

    /**
     * Translates the condition to each input by column label. For example, Status EQ "Open" on an
     * input without a Status column excludes that input. Status NE "Open" leaves it unfiltered,
     * because only positive operators demand a value that the input cannot supply.
     */
    @Override
    public void mergeCondition(PredicateCondition condition) throws DataServerException {
        ListColumnArray outputColumnArray = getListColumnArray();
        String fieldName = condition.getFieldFullName();
        ListColumn column = outputColumnArray.findColumnByName(fieldName);
        String label = column.getColumnLabel();
        for (IListQuery inputListQuery: fInputViewListQuery) {
            ListColumnArray listColumnArray = inputListQuery.getListColumnArray();
            ListColumn listColumn = listColumnArray.findColumnByLabel(label);
            if (listColumn != null) {
                PredicateCondition c2 = condition.clone();
                c2.setFieldName(listColumn.getName());
                inputListQuery.mergeCondition(c2);
            } else {
                if (conditionIsPositive(condition)) {
                    fExcludedQuery.add(inputListQuery);
                }
            }
        }
    }

    @Override
    public RowSet execute() throws DataServerException, JSONException {
        // Filters must reach the inputs before they execute, and limits are derived from the
        // combined column count.
        applyFilterToInputs();
        fLimit = determineQueryLimit();
        ListColumnArray outputColumnArray = getListColumnArray();
        TableDescriptor outputTD = outputColumnArray.toTableDescriptor();
        RowSet outputRows = new RowSet(outputTD);
        MashupListMerge listMerge = fMerge ? new MashupListMerge(fMashupType) : null;
        for (int index=0; index<fInputViewListQuery.size(); index++) {
            IListQuery listQuery = fInputViewListQuery.get(index);
            // In merge mode every input runs, because even an excluded input can supply keys and
            // fields to the join.
            if (fMerge || !fExcludedQuery.contains(listQuery)) {
                ListColumnArray inputColumnArray = listQuery.getListColumnArray();
                // Inputs run with top-N or the high limit so they are not cut at their normal list
                // limits before the rows are combined.
                if (fTopNLimit > 0) {
                    listQuery.setTopNLimit(fTopNLimit);
                } else {
                    listQuery.setHighLimitRequested(true);
                }
                listQuery.setNoData(fNoData);
                listQuery.setIgnoreCompanySeparation(isIgnoreCompanySeparation());
                RowSet inputRows = listQuery.execute();
                // Stays true if any input hit its own limit.
                fLimitReached |= listQuery.wasLimitReached();
                if (fMerge) {
                    listMerge.mergeRows(index, outputRows, outputColumnArray, inputRows, inputColumnArray, outputTD);
                } else {
                    mergeRows(outputRows, outputColumnArray, inputRows, inputColumnArray, outputTD);
                }
            }
        }
        if (fMashupView.getOutputFilter() != null) {
            ListOutputFilter outputFilter = new ListOutputFilter(fMashupView, outputColumnArray);
            outputFilter.process(outputRows);
        }
        if (fUserPreferenceSortField != null) {
            outputRows.sort(fUserPreferenceSortFieldName, StringUtil.checkTrue(fUserPreferenceSortAscending)? "ascending": "descending", fUserPreferenceSortFieldType);
        } else {
            // Without a user sort, the combined columns' own order-by list is used.
            outputRows.sort(getListColumnArray().getOrderByList());
        }
        if (outputRows.size() > 0) {
            new ListQueryColoring(outputRows, outputColumnArray, fMashupView).process();
        }
        // Truncation comes after sorting so the rows that are kept are the first ones in sort
        // order.
        if (fLimit < outputRows.size()) {
            fLimitReached = true;
            outputRows.truncate(fLimit);
        }
        return outputRows;
    }

    @Override
    public void executeAndStream(HttpServletResponse response, String encoding) throws DataServerException, UnsupportedEncodingException, IOException, JSONException {
        RowSet results = execute();
        response.setContentType("text/csv");
        response.setCharacterEncoding(encoding);
        String viewName = fMashupView.getViewName();
        StringUtil.sendDownloadHeaders(response, StringUtil.cleanFileName(viewName) + ".csv");
        OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), encoding);
        AppCSVUtil csv = new AppCSVUtil(writer);
        csv.exportRowSetToCSV(results, getListColumnArray());
    }

    @Override
    public boolean isTopN() {
        return fTopN;
    }

    @Override
    public void setTopNLimit(int topNLimit) {
        fTopNLimit = topNLimit;
    }
    
    @Override
    public int getTopNLimit() {
        return fTopNLimit;
    }

    @Override
    public int getLimit() {
        return fLimit;
    }
    
    /**
     * Union mode: each input row becomes a new output row, with hidden values not copied wholesale
     * and hyperlink formatters kept.
     */
    private void mergeRows(RowSet outputRows, ListColumnArray outputColumnArray, RowSet inputRows, ListColumnArray inputColumnArray, TableDescriptor outputTD) throws QueryException {
        if (inputRows.size() == 0) {
            return;
        }
        StringHashMap mapFields = mapFields(inputColumnArray, outputColumnArray);
        for (IRow inputRow: inputRows) {
            outputRows.add(makeOutputRow(outputTD, inputRow, mapFields, outputColumnArray, false, false));
        }
    }
    
    private StringHashMap mapFields(ListColumnArray inputColumnArray, ListColumnArray outputColumnArray) {
        StringHashMap mapFields = new StringHashMap();
        for (ListColumn inputColumn: inputColumnArray) {
            // Plain hidden columns (no data source function, not calculated) are matched by name;
            // all other columns are matched by label, the way the combined columns were merged.
            if (inputColumn.isHidden() && (inputColumn.getDataSourceFunction() == null) && !inputColumn.isCalculated()) {
                ListColumn outputColumn = outputColumnArray.findColumnByName(inputColumn.getName());
                mapFields.put(inputColumn.getField(), outputColumn.getField());
            } else {
                ListColumn outputColumn = outputColumnArray.findColumnByLabel(inputColumn.getColumnLabel());
                mapFields.put(inputColumn.getField(), outputColumn.getField());
            }
        }
        return mapFields;
    }

    /**
     * When copyHidden is set, hidden output columns are first filled from the input field of the
     * same name. The mapped fields are then copied, overwriting those values where both apply,
     * together with their formatters, which are optionally filtered.
     */
    protected static Row makeOutputRow(TableDescriptor outputTD, IRow inputRow, StringHashMap mapFields, ListColumnArray outputColumnArray, boolean excludeHyperlinkFormatters, boolean copyHidden) throws QueryException {
        Row outputRow = new ListRow(outputTD, outputColumnArray);
        if (copyHidden) {
            for (ListColumn column: outputColumnArray) {
                if (column.isHidden()) {
                    outputRow.copyValue(column.getField(), inputRow);
                }
            }
        }
        for (String inputFieldName: mapFields.keySet()) {
            String outputFieldName = mapFields.get(inputFieldName);
            outputRow.copyValue(outputFieldName, inputRow, inputFieldName);
            if (inputRow instanceof Row) {
                Formatter formatter = ((Row) inputRow).getFormatter(inputFieldName);
                if ((formatter != null) && (!excludeHyperlinkFormatters || !(formatter instanceof HyperlinkFormatter))) {
                    outputRow.setFormatter(outputFieldName, formatter);                    
                }
            }
        }
        return outputRow;
    }
    
    private void applyFilterToInputs() throws DataServerException {
        Condition filter = fMashupView.getFilter();
        if (filter == null) {
            return;
        }
        applyConditionToInputs(filter);
    }

    private void applyConditionToInputs(Condition filter) throws DataServerException {
        if (filter instanceof PredicateCondition) {
            mergeCondition((PredicateCondition) filter);
        } else if (filter instanceof LogicalCondition) {
            applyLogicalConditionToInputs((LogicalCondition) filter);
        }
    }
    
    /**
     * Each operand is pushed to the inputs separately, so the rows must pass all of them. This
     * matches AND only, and any other operator is rejected.
     */
    private void applyLogicalConditionToInputs(LogicalCondition filter) throws DataServerException {
        if (!filter.getOperator().equals(Operator.AND)) {
            throw new QueryException("Unsupported logical operator in mashup view filter");
        }
        ConditionList conditions = filter.getOperands();
        for (Condition condition: conditions) {
            applyConditionToInputs(condition);
        }
    }
    
    /**
     * A positive top-N is the limit. Otherwise a cell budget is divided by the column count using
     * integer division. For example, if the budget were 1000 cells with 3 columns, the limit would
     * be 333 rows. Export and high-limit requests use the larger export budget.
     */
    private int determineQueryLimit() throws DataServerException {
        int limit = fTopNLimit;
        fTopN = (limit > 0) ? true : false;
        if (limit == 0) {
            int columnCount = getListColumnArray().size();
            if (isExportData() || isHighLimitRequested()) {
                limit = (columnCount <= 1) ? ListQuery.MAX_LIST_EXPORT_DATA_CELLS : (ListQuery.MAX_LIST_EXPORT_DATA_CELLS / columnCount);
            } else {
                limit = (columnCount <= 1) ? ListQuery.MAX_LIST_DATA_CELLS : (ListQuery.MAX_LIST_DATA_CELLS / columnCount);
            }      
        }
        return limit;
    }
    
    public static ArrayList<IListQuery> getInputViewListQueries(ArrayList<View> inputViews) throws QueryException {
        ArrayList<IListQuery> listQueries = new ArrayList<IListQuery>();
        for (View view: inputViews) {
            listQueries.add(ListQuery.getListQuery(view));
        }
        return listQueries;
    }
    
    private boolean isExportData() {
        return fExportData;
    }

    /**
     * Operators that only match rows with a present or specific value; a missing column can never
     * satisfy them.
     */
    private boolean conditionIsPositive(PredicateCondition condition) {
        Operator operator = condition.getOperator();
        return operator.equals(Operator.EQ) || operator.equals(Operator.IN) || 
               operator.equals(Operator.BETWEEN) || operator.equals(Operator.ON) ||
               operator.equals(Operator.IS_NOT_NULL) || operator.equals(Operator.IS_NOT_EMPTY);
    }
    
    @Override
    public boolean wasLimitReached() {
        return fLimitReached;
    }
    
    @Override
    public void setHighLimitRequested(boolean highLimitRequested) {
        fHighLimitRequested = highLimitRequested;
    }
    
    @Override
    public boolean isHighLimitRequested() {
        return fHighLimitRequested;
    }
    
    @Override
    public void setNoData(boolean noData) {
        fNoData = noData;
    }

    /**
     * True if set on this query or on the mashup view, and passed to every input in execute.
     */
    public boolean isIgnoreCompanySeparation() throws QueryException {
        return fIgnoreCompanySeparation || fMashupView.isIgnoreCompanySeparation();
    }
    
    @Override
    public void setIgnoreCompanySeparation(boolean ignoreCompanySeparation) {
        fIgnoreCompanySeparation = ignoreCompanySeparation;
    }
}
