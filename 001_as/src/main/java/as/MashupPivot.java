/*
 * Builds a mashup view's pivot rows by merging the aggregate rows of its input views, and pushes
 * drill and filter conditions down into those inputs. getAggregateRows caches the merged rows for
 * one view type. It also stores fPivotFieldIdMap, which findRow, calculated-column ordering and
 * reference fixing all read, so it must run before any of them. Each drill call follows the same
 * path. It looks up the parent view type and fetches the merged rows. For each input it finds the
 * matching pivot row, renames the condition to that input's field and ANDs it into the input's
 * stored filter. Calculated columns are gathered from all inputs, deduplicated by label, inserted
 * in sorted order and then rewritten to merged field ids.
 */
package as;

import ds.Binning;
import ds.Condition;
import ds.ConditionList;
import ds.DataServerException;
import ds.DataSourceFunction;
import ds.IRow;
import ds.LogicalCondition;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.StringHashMap;
import ds.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MashupPivot extends Pivot {
    private MashupView fMashupView;
    /**
     * Maps an input pivot row's unique id to the unique id of the merged pivot row it became. Both
     * findRow and the level comparisons in insertCalculatedColumnIntoList rely on this.
     */
    private StringHashMap fPivotFieldIdMap;
    /**
     * Merged calculated columns, filled on the first getCalculatedColumns call and returned
     * unchanged afterwards.
     */
    private RowSet fCalculatedColumns;
    
    public MashupPivot(MashupView view) {
        super(view);
        fMashupView = view;
    }

    @Override
    public RowSet getAggregateRows(String viewType) throws QueryException {
        // The cache is hit only for the same view type; asking for another type rebuilds the rows
        // and replaces both the cached rows and the id map.
        if (fPivotRows != null && fPivotRowsViewType != null && fPivotRowsViewType.equals(viewType)) {
            return fPivotRows;
        }
        try {
            MashupPivotFields mashupPivotFields = new MashupPivotFields(fMashupView);
            mashupPivotFields.setInputViewList(fMashupView.getInputViews());
            mashupPivotFields.setViewType(viewType, fMashupView.getChart().getValue("type"));
            mashupPivotFields.setAllDataPoints(viewType.equals("chart") && fMashupView.isChartAllDataPoints());
            fPivotRows = mashupPivotFields.mergeAggregateRows();
            fPivotFieldIdMap = mashupPivotFields.getPivotFieldIdMap();
            fPivotRowsViewType = viewType;
            processRows(false);
            markInnerMost();
            return fPivotRows;
        } catch (JSONException e) {
            throw new QueryException(e);
        } catch (DataServerException e) {
            if (e instanceof QueryException) {
                throw (QueryException)e;
            } else {
                throw new QueryException(e);
            }
        }
    }
    
    /*
     * getOwnAggregateRows - Aggregate rows looked up by this mashup view's own view row id
     */
    public RowSet getOwnAggregateRows(String viewType) throws QueryException {
        return getAggregateRows(fMashupView.getViewRow().getUniqueId(), viewType);
    }
    
    public StringHashMap getPivotFieldIdMap() {
        return fPivotFieldIdMap;
    }
    
    public void addDrillConditionToInputs(String fieldName, String value, String intervalFunction, String variable) 
    throws DataServerException {
        PredicateCondition condition = (PredicateCondition)Condition.addCondition(null, fieldName, value, intervalFunction, 
                variable, true, "");
        addDrillConditionToInputs(fieldName, condition);
    }

    public void addBinnedDrillConditionToInputs(String fieldName, String keyValue) throws DataServerException {
        // Binning a key yields one or two conditions, and each is pushed on its own, so every
        // input filter ends up with both bounds ANDed.
        ConditionList list = Binning.binCondition(fieldName, keyValue);
        addDrillConditionToInputs(fieldName, list.get(0));
        if (list.size() == 2)
            addDrillConditionToInputs(fieldName, list.get(1));
    }
    
    public void addDrillConditionToInputs(String fieldName, String[] value, String intervalFunction, 
            String variable, boolean binned) throws DataServerException {
        Condition condition;
        if (binned) {
            condition = Condition.addBinCondition(null, fieldName, value, "");
        } else {
            condition = Condition.addCondition(null, fieldName, value, intervalFunction, variable, true, "");
        }
        addDrillConditionToInputs(fieldName, condition);
    }
    
    /**
     * Predicates are routed by their full field name and logical conditions are split into their
     * operands; any other condition type adds nothing.
     */
    public void addConditionToInputs(Condition condition) throws DataServerException  {
        if (condition instanceof PredicateCondition) {
            PredicateCondition p = (PredicateCondition)condition;
            String fieldName = p.getFieldFullName();
            addDrillConditionToInputs(fieldName, condition);
        } else if (condition instanceof LogicalCondition) {
            addLogicalConditionToInputs((LogicalCondition)condition);
        }
    }
    
    private void addLogicalConditionToInputs(LogicalCondition filter) throws DataServerException {
        // ANDing each operand into the inputs separately keeps the meaning only for AND, so any
        // other operator is rejected.
        if (!filter.getOperator().equals(Operator.AND)) {
            throw new QueryException("Unsupported logical operator in mashup view filter");
        }
        ConditionList conditions = filter.getOperands();
        for (Condition condition: conditions) {
            addConditionToInputs(condition);
        }
    }

    public void addListFieldForOutputFilterToInputs(String fieldLabel, String newFieldLabel) 
        throws DataServerException, JSONException {
        String viewType = getParentViewType();
        RowSet pivotRows = getAggregateRows(viewType);
        // Matched by label here, whereas the drill path matches by name.
        IRow row = pivotRows.findRow("label", fieldLabel);
        for (View inputView: fMashupView.getInputViews()) {
            RowSet inputPivotRows = inputView.getPivot().getAggregateRows(viewType);
            IRow inputRow = findRow(inputPivotRows, row);
            if (inputRow != null) {
                String fieldName = inputRow.getValue("name");
                String dataSourceFunction = inputRow.getValue("data_source_function");
                // The data_source_function column holds JSON text that is parsed back into a
                // DataSourceFunction.
                DataSourceFunction dsf = DataSourceFunction.fromJSON(new JSONObject(dataSourceFunction));
                DrillAction.addListFieldForOutputFilter(inputView.getViewRow().getUniqueId(), fieldName, newFieldLabel, dsf);
            }
        }
    }
    
    /**
     * The same condition object is renamed for each input in turn. Each input's XML string is
     * taken before the next rename, so every saved filter carries that input's own field name.
     * Inputs with no matching pivot row are left untouched.
     */
    private void addDrillConditionToInputs(String fieldName, Condition condition) 
    throws DataServerException {
        String viewType = getParentViewType();
        RowSet pivotRows = getAggregateRows(viewType);
        IRow row = pivotRows.findRow("name", fieldName);
        for (View inputView: fMashupView.getInputViews()) {
            RowSet inputPivotRows = inputView.getPivot().getAggregateRows(viewType);
            IRow inputRow = findRow(inputPivotRows, row);
            if (inputRow != null) {
                String name = inputRow.getValue("name");
                setConditionFieldName(condition, name);
                Condition inputCondition = inputView.getFilter();
                inputCondition = Condition.addCondition(inputCondition, condition, true);                
                IRow viewRow = inputView.getViewRow();
                viewRow.setValue("filter", inputCondition.toXMLString());
                viewRow.update();
            }
        }
    }
    
    /**
     * Anything that is not a predicate is treated as a logical condition and recursed into, so
     * every predicate leaf gets the new field name.
     */
    private void setConditionFieldName(Condition condition, String fieldName) {
        if (condition instanceof PredicateCondition) {
            ((PredicateCondition)condition).setFieldName(fieldName);
        } else {
            ConditionList operands = ((LogicalCondition)condition).getOperands();
            for (Condition c: operands) {
                setConditionFieldName(c, fieldName);
            }
        }
    }
    
    /*
     * Find a matching row in inputPivotRows
     */
    private IRow findRow(RowSet inputPivotRows, IRow row) 
        throws QueryException {
        // Page-area fields are matched by area alone, so the first page row of the input is used,
        // whatever its id.
        if (row.getValue("area").equals("page")) { 
            for (IRow input: inputPivotRows) {
                if (input.getValue("area").equals("page")) {
                    return input;
                }
            }
        }
        // For any other area, the input row matches when its id maps through fPivotFieldIdMap to
        // the merged row's id.
        String pivotFieldId = row.getUniqueId();
        for (IRow input: inputPivotRows) {
            String id = fPivotFieldIdMap.get(input.getUniqueId());
            if (id != null && id.equals(pivotFieldId)) {
                return input;
            }
        }
        return null;
    }

    private String getParentViewType() throws QueryException {
        // The parent column holds the id of the parent as_view row; that row's type selects which
        // aggregate rows are merged and searched.
        IRow parent = Query.querySingleRow("as_view", fMashupView.getViewRow().getValue("parent"));
        return parent.getValue("type");
    }
    
    /*
     * Get the calculated columns for this mashup view
     */
    @Override
    public RowSet getOwnCalculatedColumns() throws QueryException {
        // Calls the inherited lookup, bypassing the merge across inputs that the override below
        // performs.
        return super.getCalculatedColumns();
    }
    
    @Override
    public RowSet getCalculatedColumns() throws QueryException {
        if (fCalculatedColumns != null) {
            return fCalculatedColumns;
        }
        // The first input's row set becomes the list itself, and the columns of later inputs are
        // inserted into it one by one.
        for (View input: fMashupView.getInputViews()) {
            RowSet inputCalculatedColumns = input.getPivot().getCalculatedColumns();
            if (fCalculatedColumns == null) {
                fCalculatedColumns = inputCalculatedColumns;
            } else {
                for (IRow calculatedColumn: inputCalculatedColumns) {
                    insertCalculatedColumnIntoList(calculatedColumn);
                }
            }
        }
        // Runs after all inputs are merged, so every column's pivot field references are rewritten
        // with the same id map.
        fixReferencesInCalculatedColumns(fCalculatedColumns, fPivotFieldIdMap);
        return fCalculatedColumns;
    }
    
    /*
     * Insert a column into the list at a position that keeps the list sorted by level field, placement
     * and placement base item. A column whose label is already in the list is not inserted.
     */
    private void insertCalculatedColumnIntoList(IRow calculatedColumn) throws QueryException  {
        String label = calculatedColumn.getValue("label");
        String level = calculatedColumn.getValue("level_field");
        // Translating the level to a merged pivot field id lets levels that come from different
        // inputs compare equal.
        level = fPivotFieldIdMap.get(level);
        String  placement = calculatedColumn.getValue("placement");
        String baseItem = calculatedColumn.getValue("placement_base_item");
        int index;
        // Keys compare in the order level, placement, base item: a smaller existing key moves on,
        // a larger one stops the scan. For example, existing levels a, b, c and a new level b with
        // larger placement stop at c, giving index 2. Labels are checked against the whole list
        // before the scan.
        for (IRow existing: fCalculatedColumns) {
            // The label match ignores case, so "Total" and "total" count as the same column.
            if (existing.getValue("label").equalsIgnoreCase(label)) {
                return;
            }
        }
        for (index = 0; index < fCalculatedColumns.size(); index++) {
            IRow existing = fCalculatedColumns.getRow(index);
            String existingLevel = fPivotFieldIdMap.get(existing.getValue("level_field"));
            if (StringUtil.compareStrings(existingLevel, level) < 0) {
                continue;
            } else if (StringUtil.compareStrings(existingLevel, level) > 0) {
                break;
            }
            String existingPlacement = existing.getValue("placement");
            if (StringUtil.compareStrings(existingPlacement, placement) < 0) {
                continue;
            } else if (StringUtil.compareStrings(existingPlacement, placement) > 0) {
                break;
            }
            String existingBaseItem = existing.getValue("placement_base_item");
            if (StringUtil.compareStrings(existingBaseItem, baseItem) < 0) {
                continue;
            } else if (StringUtil.compareStrings(existingBaseItem, baseItem) > 0) {
                break;
            }
            // On a fully equal key the new column takes an order derived from the existing one and
            // the scan goes on. It therefore lands after the whole run of equal keys, with its
            // order based on the last one in that run.
            String existingOrder = existing.getValue("order");
            calculatedColumn.setValue("order", StringUtil.addOne(existingOrder));
        }
        // If no break occurs, index equals the list size and the column is appended at the end.
        fCalculatedColumns.insert(calculatedColumn, index);
    }
    
    private void fixReferencesInCalculatedColumns(RowSet calculatedColumns, StringHashMap pivotFieldIdMap) 
        throws QueryException {
        for (IRow calculatedColumn: calculatedColumns) {
            // Each column is updated in place against the merged id map.
            PivotQueryCalculateColumns.updatePivotFieldReferences(calculatedColumn, pivotFieldIdMap, true);
        }
    }
}
