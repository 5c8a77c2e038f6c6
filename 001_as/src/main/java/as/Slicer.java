/*
 * Builds slicers and answers requests for a slicer's choice list. A slicer is an as_view row of
 * purpose slicer plus one as_slicer row. create validates the table and field, inserts the view,
 * then picks a setup from the field's type and interval function. Only the select setup adds an
 * input pivot view. run reads the stored type: select runs the first input view and turns its rows
 * into value and label pairs, and choice parses the JSON stored at creation. share and unshare
 * change the slicer view row and apply the same change to every input view.
 */
package as;

import ds.ChoiceList;
import ds.DataServer;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Slicer extends AbstractMashupView {

    private static final String ONE_COLUMN_REQUIRED = "Bad slicer input view. At least one column is required";
    private static final String ERROR_FIELD_NOT_FOUND = "Field \"{0}\" was not found in table \"{1}\"";

    public Slicer(IRow viewRow) throws QueryException {
        super(viewRow);
    }
    
    /**
     * For any type other than select or choice, such as custom, choices stays null and the field
     * type stays varchar.
     */
    public JSONObject run(HttpServletRequest request) throws JSONException, IOException, DataServerException {
        String type = getSlicer().getValue("type");
        JSONArray choices = null;
        String tableFieldType = "varchar";
        if (type.equals("select")) {
            JSONObject result = getSelectChoices(request);
            choices = result.getJSONArray("choices");
            tableFieldType = result.getString("table_field_type");
        } else if (type.equals("choice")) {
            choices = getChoiceChoices();
        }
        JSONObject result = new JSONObject();
        result.put("choices", choices);
        result.put("table_field_type", tableFieldType);
        return result;
    }
    
    /**
     * Each result row gives one pair, in the order the input view returns them: the value is the
     * first column's field and the label is that field's formatted value. A PivotColumn reports
     * its table field type rather than its column type.
     */
    private JSONObject getSelectChoices(HttpServletRequest request) throws JSONException, DataServerException {
        View input = getInputViews().get(0);
        RunAView runner = new RunAView(request, input);
        runner.run();
        RowSet rows = runner.getRows();
        ArrayList<Column> columns = runner.getColumns();
        // Without a column there is no field to read, so the request fails before any row is read.
        if (columns.size() == 0) {
            throw new QueryException(ONE_COLUMN_REQUIRED, null);
        }
        Column column = columns.get(0);
        String field = column.getField();
        String tableFieldType = column instanceof PivotColumn ? ((PivotColumn)column).getTableFieldType() : column.getType();
        JSONArray choices = new JSONArray();
        for (IRow row: rows) {
            String value = row.getValue(field);
            String label = row.getFormattedValue(field);
            choices.put(StringUtil.valueAndLabel(value, label));
        }
        JSONObject result = new JSONObject();
        result.put("choices", choices);
        result.put("table_field_type", tableFieldType);
        return result;
    }
    
    /**
     * The data column holds the whole list as a JSON array string, written at creation; a
     * malformed string fails here with JSONException.
     */
    private JSONArray getChoiceChoices() throws JSONException, QueryException {
        String data = getSlicer().getValue("data");
        JSONArray choices = new JSONArray(data);
        return choices;
    }

    // view-level operations for sharing

    public void share() throws DataServerException {
        // Clearing the user column leaves the slicer with no owning user; each input view is then
        // shared under the slicer input purpose, so the slicer and its inputs change together.
        fViewRow.setValue("user", null);
        fViewRow.update();
        for (View input: getInputViews()) {
            ViewProcessor.shareView(input.getViewRow(), "slicer_input_view");
        }
    }

    public void unshare() throws DataServerException {
        // setUserValue fills the user column the same way insertView does for new views, and
        // update persists it before the input views are unshared.
        Row.rowFromIRow(fViewRow).setUserValue();
        fViewRow.update();
        for (View input: getInputViews()) {
            ViewProcessor.unShareView(input.getViewRow());
        }
    }

    // construction

    public static Slicer create(String dataSourceId, String tableName, String fieldName, String function, String parameterName, String slicerLabel,
            boolean all, boolean multipleSelection) throws DataServerException, JSONException {
        // Validation comes first, so a missing table or field, or a caller without access, fails
        // before any view row is inserted.
        TableDescriptor td = getAndValidateTableDescriptor(dataSourceId, tableName);
        FieldDescriptor field = getAndValidateFieldDescriptor(td, fieldName, tableName);
        Slicer slicer = createSlicer(slicerLabel, td);        
        if (field.getType().equals("datetime")) {
            multipleSelection = false;
        }
        if (field.getType().equals("choice")) {
            createChoiceFieldSlicer(slicer, parameterName, slicerLabel, all, multipleSelection, field);
        } else if (field.getType().equals("datetime") && DatetimeChoice.isFixedChoicesIntervalFunction(function)) {
            createDatetimeChoiceSlicer(slicer, function, parameterName, slicerLabel, all, multipleSelection);
        } else if (field.getType().equals("datetime") && function != null && function.equals("custom")) {
            all = true; // custom datetime slicers are used to filter only
            createSlicerRow(slicer, parameterName, slicerLabel, all, multipleSelection, null, "custom", "datetime");
        } else {
            createSelectSlicer(slicer, fieldName, function, parameterName, slicerLabel, all, multipleSelection, td, field);
        }
        return slicer;
    }

    private static void createChoiceFieldSlicer(Slicer slicer, String parameterName, String slicerLabel, boolean all,
            boolean multipleSelection, FieldDescriptor field) throws JSONException, QueryException {
        // The choice list is frozen into the slicer as JSON at creation, so later edits to the
        // field's choices are not seen by run.
        String data = field.getChoiceList().toJSONArray().toString();
        createSlicerRow(slicer, parameterName, slicerLabel, all, multipleSelection, data, "choice", null);
    }

    private static void createDatetimeChoiceSlicer(Slicer slicer, String function, String parameterName, String slicerLabel,
            boolean all, boolean multipleSelection) throws QueryException, JSONException {
        String data = getDatetimeChoiceSlicerData(function);
        createSlicerRow(slicer, parameterName, slicerLabel, all, multipleSelection, data, "choice", null);
    }
    
    private static String getDatetimeChoiceSlicerData(String function) throws JSONException, QueryException {
        DatetimeChoice dtc = new DatetimeChoice(function);
        ChoiceList choices = dtc.getChoiceList();
        return choices.toJSONArray().toString();
    }

    /**
     * The view name and label are the slicer label plus a Slicer suffix; for example, Region gives
     * Region Slicer.
     */
    public static Slicer createSlicer(String slicerLabel, TableDescriptor td) throws QueryException {
        String viewName = slicerLabel + " Slicer";
        IRow viewRow = insertView(viewName, td, "pivot", "slicer");
        return new Slicer(viewRow);
    }

    /**
     * The input view is a pivot whose single row-area field, at order 1, is the slicer field;
     * running it yields the rows that become choices.
     */
    private static Slicer createSelectSlicer(Slicer slicer, String fieldName, String function, String parameterName, String slicerLabel, boolean all,
            boolean multipleSelection, TableDescriptor td, FieldDescriptor field) throws QueryException, DataServerException {
        String inputViewName = slicerLabel + " Slicer input";
        IRow inputViewRow = insertView(inputViewName, td, "pivot", "slicer_input_view");
        Pivot.createSpecialValuesPivotField(inputViewRow, "pivot");
        Pivot.createSpecialValuesPivotField(inputViewRow, "chart");
        Query initialRow = new Query("as_pivot_field");
        initialRow.setValue("view", inputViewRow.getUniqueId());
        initialRow.setValue("view_type", "pivot");
        initialRow.setValue("name", fieldName);
        initialRow.setValue("label", field.getLabel());
        // Only datetime fields get an interval function and a descending sort, so the most recent
        // periods list first; other fields sort ascending.
        initialRow.setValue("interval_function", field.getType().equals("datetime") ? function : null);
        initialRow.setValue("sort_direction", field.getType().equals("datetime") ? "descending" : "ascending");
        initialRow.setValue("area", "row");
        initialRow.setValue("order", "1");
        initialRow.insert();
        slicer.registerInputView(new View(inputViewRow));
        createSlicerRow(slicer, parameterName, slicerLabel, all, multipleSelection, null, "select", null);
        return slicer;
    }

    /**
     * Data holds JSON only for choice slicers and is null otherwise, and custom_type is set only
     * by the custom datetime branch.
     */
    private static void createSlicerRow(Slicer slicer, String parameterName, String slicerLabel, boolean all, boolean multipleSelection, String data, String type, String dataType)
            throws QueryException {
        Query slicerRow = new Query("as_slicer");
        slicerRow.setValue("view", slicer.getViewRow().getUniqueId());
        slicerRow.setValue("parameter_name", parameterName);
        slicerRow.setValue("label", slicerLabel);
        slicerRow.setBooleanValue("all", all);
        slicerRow.setBooleanValue("multiple_selection", multipleSelection);
        slicerRow.setValue("data", data);
        slicerRow.setValue("type", type);
        slicerRow.setValue("custom_type" , dataType);
        slicerRow.insert();
    }

    /**
     * A lookup failure becomes null, so it surfaces as a role refusal or as table not found. The
     * role check comes first: without the explorer role, even a missing table is refused, and a
     * found table the user cannot read gets the same message.
     */
    private static TableDescriptor getAndValidateTableDescriptor(String dataSourceId, String tableName) throws QueryException, DataServerException {
        TableDescriptor td;
        try {
            td = DataServer.getTableDescriptor(dataSourceId, tableName);
        } catch (DataServerException e) {
            td = null;
        }
        if (!DataServer.userHasRole("explorer") || td != null && !td.canRead()) {
            throw new QueryException("You do not have the necessary role to perform this action", null);
        }
        if (td == null) {
            throw new QueryException("Table \"" + tableName
                    + "\" was not found. Please check and try again.", null);
        }
        // A system admin may not use a table whose tenant is non-empty and differs from the fixed
        // id here.
        if (DataServer.isSystemAdmin() && !StringUtil.empty(td.getTenant()) && !td.getTenant().equals("505085b4920e4e9baffcc1260db09f65")) {
            throw new QueryException("To use a user table you'll need to impersonate the user", null);
        }
        return td;
    }

    private static FieldDescriptor getAndValidateFieldDescriptor(TableDescriptor td, String fieldName, String tableName) throws DataServerException, QueryException {
        FieldDescriptor field = td.getFieldDotWalk(fieldName);
        if (field == null) {
            throw new QueryException(MessageFormat.format(ERROR_FIELD_NOT_FOUND, fieldName, tableName), null);
        }
        return field;
    }
    
    /**
     * Each view made here is owned by the current user, tied to the table id and given the same
     * text for name and label. The inserted row is returned so children can reference its unique
     * id.
     */
    private static IRow insertView(String viewName, TableDescriptor td, String viewType, String purpose) throws QueryException {
        Query insert = new Query("as_view");
        insert.setUserValue();
        insert.setValue("table", td.getId());
        insert.setValue("name", viewName);
        insert.setValue("label", viewName);
        insert.setValue("type", viewType);
        insert.setValue("purpose", purpose);
        insert.insert();
        return insert.getRow();
    }
    
    /**
     * Only the first as_dashboard_item row that references the view counts. The result is null
     * when there is none, when the dashboard row is gone, or when the user cannot read it. The
     * query closes in finally on every path.
     */
    public Dashboard getDashboard() throws QueryException {
        Query query = new Query("as_dashboard_item");
        try {
            query.addCondition("view", fViewRow.getUniqueId());
            query.query();
            if (!query.next()) {
                return null;
            }
            String dashboardId = query.getValue("dashboard");
            IRow dashboardRow = Query.querySingleRow("as_dashboard", dashboardId);
            if (dashboardRow == null) {
                return null;
            }
            if (!new DashboardSecurity(dashboardRow).canRead()) {
                return null;
            }
            return new Dashboard(dashboardRow);
        } finally {
            query.close();
        }
    }

    
}
