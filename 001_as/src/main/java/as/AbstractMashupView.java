/*
 * Handles a view whose data comes from other views, called input views, that are linked to it by
 * rows of the as_mashup_input table keyed by view id and a 1-based order. getInputViews loads
 * those links once and caches the views in fInputViews; registerInputView and
 * unregisterAndDeleteInputView then keep the cache and the table in step, and reOrderInputViews
 * closes gaps in the order. Both copy methods copy this view, then copy and register each input,
 * and collect maps from old to new pivot and list field ids along the way. The new view's sort,
 * coloring rules and subclass field references are then rewritten with those maps. Chart, map,
 * calendar, pivot option and time zone values come from the first input, while chart colors are
 * merged across all inputs.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;

import xs.AnalyticalServer;

abstract public class AbstractMashupView extends View {
    private static final String    OPERATION_NOT_SUPPORTED   = "Error: the requested operation is not available for this type of view";
    /**
     * Appended to the names and labels of input view copies, which are capped at 200 characters
     * including this suffix.
     */
    private static final String    INPUT_VIEW_NAME_SUFFIX    = " - input";

    /**
     * Null until getInputViews first runs, so methods that read the field directly call
     * getInputViews before using it.
     */
    protected ArrayList<View>      fInputViews;
    // if true, input views not found are ignored
    // if false, input views not found cause exceptions
    private boolean                fIgnoreMissingInputViews;

    public AbstractMashupView(IRow viewRow) throws QueryException {
        super(viewRow);
    }

    @Override
    public String getDataSourceRDBMS() throws DataServerException {
        // mashup views don't get dataSourceRDBMS
        // because they don't have actual SQL themselves
        return "";
    }

    /**
     * Always throws, for every mashup subclass that does not override it.
     */
    @Override
    public TableDescriptor getViewTableDescriptor() throws DataServerException {
        // mashup views don't get View table descriptor
        // because they don't have actual SQL themselves
        throw new QueryException(OPERATION_NOT_SUPPORTED);
    }

    /**
     * Gives the union of every input view's formal parameters; this view's own parameters are not
     * included, and getOwnFormalParameters returns those.
     */
    @Override
    public StringSet getFormalParameters() throws QueryException {
        StringSet parameters = new StringSet();

        for (View inputView : getInputViews()) {
            parameters.addAll(inputView.getFormalParameters());
        }

        return parameters;
    }

    public StringSet getOwnFormalParameters() throws QueryException {
        return super.getFormalParameters();
    }

    /**
     * With no inputs the JVM default time zone ID is returned; otherwise only the first input's
     * zone counts.
     */
    @Override
    public String getTimeZone() throws DataServerException {
        final ArrayList<View> inputViews = getInputViews();
        if (inputViews.size() == 0) {
            // the mashup view is in "draft" mode (its inputs have not been selected yet)
            return TimeZone.getDefault().getID();
        }
        return inputViews.get(0).getTimeZone();
    }

    /**
     * Once loaded, the cached list is returned as is, even if as_mashup_input rows change later
     * through other objects. Sorting by "order" makes the list index follow the stored order, and
     * the query is closed in the finally block even when loading fails.
     */
    public ArrayList<View> getInputViews() throws QueryException {
        if (fInputViews != null) {
            return fInputViews;
        }
        StringArray inputViewIds = new StringArray();
        Query query = new Query("as_mashup_input");
        try {
            query.addCondition("view", getViewRow().getUniqueId());
            query.addOrderBy("order");
            query.query();
            while (query.next()) {
                inputViewIds.add(query.getValue("input_view"));
            }

            // Rows that point at a missing view are either skipped or raise an exception,
            // depending on fIgnoreMissingInputViews.
            fInputViews = getViews(inputViewIds);

            return fInputViews;
        } finally {
            query.close();
        }
    }

    /**
     * Renumbers the links 1..n in their current order and writes only the rows whose value
     * changes; for example, stored orders 1, 3, 4 become 1, 2, 3 and two rows are updated. The
     * cached fInputViews is not touched.
     */
    public void reOrderInputViews() throws QueryException {
        Query query = new Query("as_mashup_input");
        try {
            query.addCondition("view", getViewRow().getUniqueId());
            query.addOrderBy("order");
            query.query();

            int index = 1; // DB uses 1-based array
            while (query.next()) {
                if (!query.getValue("order").equals(String.valueOf(index))) {
                    query.setValue("order", String.valueOf(index));
                    query.update();
                }
                index++;
            }
        } finally {
            query.close();
        }
    }

    /**
     * The public form checks copy permission, makes no drill view and collects no field id maps.
     */
    public void addInputView(View view) throws DataServerException {
        addInputView(view, true, false, null, null);
    }

    /**
     * Registers a new copy of view rather than view itself; when maps are given, they receive the
     * copy's old-to-new pivot and list field ids.
     */
    private void addInputView(View view, boolean checkCanCopy, boolean drillView, StringHashMap pivotFieldIdMap,
            StringHashMap listFieldIdMap) throws DataServerException {
        String newName = makeInputViewName(view);
        String newLabel = makeInputViewLabel(view);

        IRow newInput = view.makeAUserViewCopy(newName, newLabel, false, checkCanCopy, drillView);

        // copy the pivot field id map
        if (pivotFieldIdMap != null) {
            pivotFieldIdMap.putAll(view.getPivotFieldIdMapAfterCopy());
        }
        // copy the list field map
        if (listFieldIdMap != null) {
            listFieldIdMap.putAll(view.getListFieldIdMapAfterCopy());
        }

        // A drill view copy is marked filtered_view. Otherwise the class of this view is checked
        // in the order MashupView, ScorecardGroup, ScorecardView, Slicer, and composite_input_view
        // is the fallback.
        newInput.setValue("purpose", drillView ? "filtered_view" : ((this instanceof MashupView) ? "mashup_input_view"
                : ((this instanceof ScorecardGroup) ? "scorecard_group_input_view"
                        : ((this instanceof ScorecardView ? "scorecard_input_view"
                                : (this instanceof Slicer ? "slicer_input_view" : "composite_input_view"))))));

        // remove this new copy from the current user's list of views
        if (getViewRow().getValue("user") == null){
            newInput.setValue("user", null);
        }

        // reset filter/slice columns
        newInput.setValue("pivot_output_filter", null);
        newInput.setValue("chart_output_filter", null);

        // The row is saved before ViewFactory builds the view and registration reads its unique
        // id.
        newInput.update();

        View newInputView = new ViewFactory().getView(newInput);

        registerInputView(newInputView);
    }

    /**
     * The new link gets the order after the last stored input; for example, with two inputs it is
     * stored as "3". getInputViews runs first so that the count reflects stored links and not a
     * null cache.
     */
    public void registerInputView(View input) throws DataServerException {
        // call getInputViews to make sure to get the existing ones
        getInputViews();

        Query query = new Query("as_mashup_input");
        query.setValue("view", getViewRow().getUniqueId());
        query.setValue("order", String.valueOf(fInputViews.size() + 1));
        query.setValue("input_view", input.getViewRow().getUniqueId());

        // a system admin registering an input view without a tenant sets the tenant to null explicitly
        if (DataServer.isSystemAdmin() && input.getViewRow().getValue("ds_tenant") == null) {
            query.setValue("ds_tenant", null);
        }

        query.insert();

        // update our cached array
        fInputViews.add(input);

        // Runs only after the insert, so any listener sees the new input.
        AnalyticalServer.onAbstractMashupInputViewModified(this);
    }

    /**
     * Refuses when there is only one input, even if input is not among them. It then matches input
     * by unique id, deletes the link row, deletes the view with its children, logs the deletion,
     * drops it from the cache and renumbers the rest. If nothing matches, nothing is deleted and
     * no notification is sent.
     */
    public void unregisterAndDeleteInputView(View input) throws DataServerException, JSONException {

        RowSet inputPivotRows = null;

        // Captured up front because the input view is deleted below; these rows later identify
        // calculated fields that reference it.
        if (input.getViewType().equals("chart") || input.getViewType().equals("pivot")) {
            inputPivotRows = input.getPivot().getAggregateRows();
        }

        IRow inputViewRow = input.getViewRow();
        boolean deleted = false;

        // call getInputViews to populate fInputViews
        getInputViews();

        if (fInputViews.size() == 1) {
            throw new QueryException("Can't delete an input view from a single-view mashup", null);
        }

        for (int i = 0; i < fInputViews.size(); i++) {
            if (fInputViews.get(i).getViewRow().getUniqueId().equals(inputViewRow.getUniqueId())) {
                Query query = new Query("as_mashup_input");
                try {
                    query.addCondition("view", getViewRow().getUniqueId());
                    query.addCondition("input_view", inputViewRow.getUniqueId());
                    query.query();
                    if (query.next()) {
                        query.delete();
                    }
                } finally {
                    query.close();
                }
                // change purpose, so that this view is understood by AS
                // as a root view
                inputViewRow.setValue("purpose", "user_view");
                // delete the input with all children
                deleteWithChildren(inputViewRow);
                // The view is logged after the deleteWithChildren call.
                logViewDeletion(inputViewRow, "delete_input_view");
                deleted = true;
                fInputViews.remove(i);
                // if the view being removed is the first one in the sequence of inputs
                // we probably need to reset some mashup view's options and pivot
                // using first input
                if (i == 0 && this instanceof MashupView) {
                    ((MashupView) this).copyDefaultsFromInputsWhenCreating();
                }

                // Closes the gap left in the order by the deleted link.
                reOrderInputViews();
            }
        }
        // For a MashupView, each of its own calculated value-area fields whose expression
        // references any ds_id of the deleted input's pivot rows is deleted; one matching id is
        // enough, hence the break.
        if (deleted && inputPivotRows != null && this instanceof MashupView) {
            // check if any pivot field that uses the deleted input view must be deleted
            final MashupPivot mashupPivot = (MashupPivot) ((MashupView) this).getPivot();

            // clear the rows cache to add the calculated pivot fields
            mashupPivot.clearRowsCache();

            RowSet ownPivotRows = mashupPivot.getOwnAggregateRows(getViewType());

            for (IRow pivotField : ownPivotRows) {
                // only value area can have calculated fields that can use fields from other views
                if (pivotField.getValue("area").equals("value") && pivotField.getValue("type").equals("calculated")) {
                    Expression expression = PivotQueryCalculateValues.getExpression(pivotField);
                    StringSet pivotFieldIds = expression.getPivotFieldIds();
                    for (String pivotFieldId: pivotFieldIds) {
                        IRow inputField = inputPivotRows.findRow("ds_id", pivotFieldId);
                        if (inputField != null) {
                            pivotField.delete();
                            break;
                        }
                    }
                }
            }
        }

        if (deleted) {
            AnalyticalServer.onAbstractMashupInputViewModified(this);
        }

    }

    @Override
    public void rename(String newName, String newLabel) throws QueryException {
        super.rename(newName, newLabel);

        getInputViews();
        for (View input : fInputViews) {
            input.rename(null, null);
        }
    }

    @Override
    public IRow makeAUserViewCopy(String newName, String newLabel, boolean addToFavorites, boolean checkCanCopy, boolean drillView)
            throws DataServerException {
        // The inputs are read from this source view before super creates the copy.
        ArrayList<View> inputViews = getInputViews();

        IRow newView = super.makeAUserViewCopy(newName, newLabel, addToFavorites, checkCanCopy, drillView);

        // Read after the super copy, so these maps hold the old-to-new ids for this view's own
        // fields; addInputView then adds each input's mappings.
        final StringHashMap pivotFieldIdMap = getPivotFieldIdMapAfterCopy();
        final StringHashMap listFieldIdMap = getListFieldIdMapAfterCopy();

        if (this instanceof Slicer) {
            newView.setValue("purpose", "slicer");
            newView.update();
        }
        AbstractMashupView newMashupView = (AbstractMashupView) new ViewFactory().getView(newView);

        // Inputs are copied and registered in their stored order, so the copy keeps the same input
        // sequence.
        for (View input : inputViews) {
            newMashupView.addInputView(input, checkCanCopy, drillView, pivotFieldIdMap, listFieldIdMap);
        }

        // fix list view list fields, the fix() is defined in derived classes
        newMashupView.fixListFieldIdsAfterCopy(listFieldIdMap);

        // Pivot fields, sort and coloring rules of the copy still point at source field ids until
        // these calls rewrite them. Coloring gets the merged map because a rule can reference a
        // pivot field (value_field) or a list field (list_field).
        newMashupView.fixPivotFieldIdsAfterCopy(pivotFieldIdMap);

        newMashupView.fixPivotSortAfterCopy(pivotFieldIdMap);

        newMashupView.fixColoringRulesAfterCopy(mergeMaps(pivotFieldIdMap, listFieldIdMap));

        return newView;
    }

    /**
     * On a duplicate key the entry from map2 wins, because it is put second.
     */
    private StringHashMap mergeMaps(StringHashMap map1, StringHashMap map2) {
        final StringHashMap map = new StringHashMap();
        map.putAll(map1);
        map.putAll(map2);
        return map;
    }

    /**
     * Works like makeAUserViewCopy, except that inputs are published copies made here directly,
     * with overwrite false and no published view id.
     */
    @Override
    public IRow makeAPublishedCopy(String newName, String newLabel, String requireLogin, boolean overwrite, String publishedViewId,
            String subtitle, ViewPublishingOptions publishingOptions) throws DataServerException {
        ArrayList<View> inputViews = getInputViews();

        IRow newView = super.makeAPublishedCopy(newName, newLabel, requireLogin, overwrite, publishedViewId, subtitle,
                publishingOptions);

        final StringHashMap pivotFieldIdMap = getPivotFieldIdMapAfterCopy();
        final StringHashMap listFieldIdMap = getListFieldIdMapAfterCopy();

        if (this instanceof Slicer) {
            newView.setValue("purpose", "slicer");
            newView.update();
        }
        AbstractMashupView newMashupView = (AbstractMashupView) new ViewFactory().getView(newView);

        for (View input : inputViews) {
            String name = makeInputViewName(input);
            String label = makeInputViewLabel(input);
            IRow newInput = input.makeAPublishedCopy(name, label, requireLogin, false, null, subtitle, publishingOptions);

            // copy the pivot field id map
            pivotFieldIdMap.putAll(input.getPivotFieldIdMapAfterCopy());
            // copy the list field map
            listFieldIdMap.putAll(input.getListFieldIdMapAfterCopy());

            // Purpose is chosen from the new row's flags in the order mashup, scorecard,
            // scorecard_group, then Slicer by class, with composite_input_view as the fallback.
            // This order differs from the one in addInputView.
            boolean mashup = newView.getBooleanValue("mashup");
            boolean scorecard = newView.getBooleanValue("scorecard");
            boolean scorecardGroup = newView.getBooleanValue("scorecard_group");
            boolean slicer = this instanceof Slicer;
            newInput.setValue("purpose",
                    (mashup ? "mashup_input_view"
                            : (scorecard ? "scorecard_input_view"
                                    : (scorecardGroup ? "scorecard_group_input_view"
                                            : (slicer ? "slicer_input_view" : "composite_input_view")))));

            newInput.update();

            View newInputView = new ViewFactory().getView(newInput);
            // Registering on the new view gives each input the next order, so the source order is
            // kept.
            newMashupView.registerInputView(newInputView);

        }

        // fix list view list fields, the fix() is defined in derived classes
        newMashupView.fixListFieldIdsAfterCopy(listFieldIdMap);

        newMashupView.fixPivotFieldIdsAfterCopy(pivotFieldIdMap);

        newMashupView.fixPivotSortAfterCopy(pivotFieldIdMap);

        newMashupView.fixColoringRulesAfterCopy(mergeMaps(pivotFieldIdMap, listFieldIdMap));

        return newView;
    }

    /**
     * Starts from this view's own chart row and overwrites the listed fields with the first
     * input's values; with no inputs the own row is returned unchanged.
     */
    @Override
    public IRow getChart() throws QueryException {
        IRow chart = super.getChart();
        getInputViews();
        if (fInputViews.size() > 0) {
            IRow firstViewChart = fInputViews.get(0).getChart();
            chart.setValue("type", firstViewChart.getValue("type"));
            chart.setValue("all_data_points", firstViewChart.getValue("all_data_points"));
            chart.setValue("bubble", firstViewChart.getValue("bubble"));
            chart.setValue("color_field", firstViewChart.getValue("color_field"));
            chart.setValue("color_field_interval_function", firstViewChart.getValue("color_field_interval_function"));
            chart.setValue("color_field_variable", firstViewChart.getValue("color_field_variable"));
            chart.setValue("color_field_pivot_field", firstViewChart.getValue("color_field_pivot_field"));

            chart.setValue("marker_field", firstViewChart.getValue("marker_field"));
            chart.setValue("marker_field_interval_function", firstViewChart.getValue("marker_field_interval_function"));
            chart.setValue("marker_field_variable", firstViewChart.getValue("marker_field_variable"));
            chart.setValue("marker_field_pivot_field", firstViewChart.getValue("marker_field_pivot_field"));
            
            chart.setValue("animation_all", firstViewChart.getValue("animation_all"));
        }
        return chart;
    }

    @Override
    public IRow getPivotOptions() throws QueryException {

        // Only row totals, column totals and animation_all are taken from the first input; other
        // options stay as this view has them.
        IRow pivotOptions = super.getPivotOptions();
        getInputViews();
        if (fInputViews.size() > 0) {

            IRow firstViewPivotOptions = fInputViews.get(0).getPivotOptions();
            pivotOptions.setValue("row_totals", firstViewPivotOptions.getValue("row_totals"));
            pivotOptions.setValue("column_totals", firstViewPivotOptions.getValue("column_totals"));
            pivotOptions.setValue("animation_all", firstViewPivotOptions.getValue("animation_all"));
        }

        return pivotOptions;
    }
    
    /**
     * Writes the options to the first input only, nothing to this view; with no inputs the call
     * does nothing.
     */
    @Override
    public void setPivotOptions(String rowTotals, String columnTotals, boolean animationAll) throws QueryException {
        getInputViews();
        if (fInputViews.size() > 0) {
            fInputViews.get(0).setPivotOptions(rowTotals, columnTotals, animationAll);
        }
    }

    @Override
    public IRow getChartMap() throws QueryException {
        // Same pattern as getChart: the listed map settings come from the first input when there
        // is one.
        IRow map = super.getChartMap();
        getInputViews();
        if (fInputViews.size() > 0) {
            IRow firstViewChartMap = fInputViews.get(0).getChartMap();
            map.setValue("type", firstViewChartMap.getValue("type"));
            map.setValue("location_type", firstViewChartMap.getValue("location_type"));
            map.setValue("pie", firstViewChartMap.getValue("pie"));
            map.setValue("color_by", firstViewChartMap.getValue("color_by"));
            map.setValue("location1_field", firstViewChartMap.getValue("location1_field"));
            map.setValue("location2_field", firstViewChartMap.getValue("location2_field"));
            map.setValue("category_field", firstViewChartMap.getValue("category_field"));
            map.setValue("category_field_interval_function", firstViewChartMap.getValue("category_field_interval_function"));
            map.setValue("category_field_pivot_field", firstViewChartMap.getValue("category_field_pivot_field"));


        }
        return map;

    }

    @Override
    public IRow getChartCalendar() throws QueryException {
        // Calendar type, work time settings and the pivot fields for start, end, title and
        // subtitle come from the first input when there is one.
        IRow calendar = super.getChartCalendar();
        getInputViews();
        if (fInputViews.size() > 0) {
            IRow firstViewChartCalendar = fInputViews.get(0).getChartCalendar();
            calendar.setValue("type", firstViewChartCalendar.getValue("type"));
            calendar.setValue("work_days", firstViewChartCalendar.getValue("work_days"));
            calendar.setValue("work_hours", firstViewChartCalendar.getValue("work_hours"));
            calendar.setValue("first_day_of_week", firstViewChartCalendar.getValue("first_day_of_week"));
            calendar.setValue("start_time_pivot_field", firstViewChartCalendar.getValue("start_time_pivot_field"));
            calendar.setValue("end_time_pivot_field", firstViewChartCalendar.getValue("end_time_pivot_field"));
            calendar.setValue("title_pivot_field", firstViewChartCalendar.getValue("title_pivot_field"));
            calendar.setValue("subtitle_pivot_field", firstViewChartCalendar.getValue("subtitle_pivot_field"));

        }
        return calendar;
    }

    @Override
    public IRow getChartColors() throws QueryException {
        // If this view has no colors row, the first input's row becomes the base and the remaining
        // inputs are merged into that same row object.
        IRow mashupColors = super.getChartColors();        
        
        for (View inputView : getInputViews()) {
            IRow inputViewColors = inputView.getChartColors();

            if (mashupColors == null) {
                mashupColors = inputViewColors;
            } else {
                mergeChartColor(mashupColors, inputViewColors);
            }

        }
        return mashupColors;
    }

    /**
     * Appends each input category the mashup lacks, together with the input color at the same
     * index, and keeps the mashup's color for categories it already has. For example, mashup A,B
     * with red,blue and input B,C with green,yellow give A,B,C with red,blue,yellow. Both lists
     * are written back as CSV.
     */
    private void mergeChartColor(IRow mashupColors, IRow inputViewColors) throws QueryException {
        ChartColors mc = new ChartColors(mashupColors);
        ChartColors ic = new ChartColors(inputViewColors);
        StringArray mcCategory = mc.getCategory();        
        StringArray mcColor = mc.getColor();
        StringArray icCategory = ic.getCategory();    
        StringArray icColor = ic.getColor(); 
        for (int i=0; i<icCategory.size(); i++){
            if(!mcCategory.contains(icCategory.get(i))){
                mcCategory.add(icCategory.get(i));
                mcColor.add(icColor.get(i));
            }
        }
        
        mashupColors.setValue("category", StringUtil.joinCSV(mcCategory));
        mashupColors.setValue("color", StringUtil.joinCSV(mcColor));
    }

    /**
     * Each id is looked up in as_view, and the result keeps the order of the ids. A missing row is
     * skipped when missing inputs are ignored; otherwise the whole load fails.
     */
    private ArrayList<View> getViews(StringArray inputViewIds) throws QueryException {
        ArrayList<View> inputViews = new ArrayList<>();
        for (String id : inputViewIds) {
            IRow viewRow = Query.querySingleRow("as_view", id);
            if (viewRow == null) {
                if (isIgnoreMissingInputViews()) {
                    continue;
                }
                throw new QueryException(
                        "Error: an input view of this mashup view appears to be missing", null);
            }
            View view = new ViewFactory().getView(viewRow);
            inputViews.add(view);
        }
        return inputViews;
    }

    private String makeInputViewName(View view) throws QueryException {
        String newName = view.getViewRow().getValue("name");
        return makeInputViewName(newName);
    }

    /**
     * The suffix " - input" is 8 characters, so the name is cut to 192 characters before the
     * suffix is added; a 195-character name becomes its first 192 characters plus the suffix, 200
     * in all. A name that already ends with the suffix is not suffixed again, so copying an input
     * of an input does not stack suffixes.
     */
    public static String makeInputViewName(String newName) {
        if (newName.length() > 200 - INPUT_VIEW_NAME_SUFFIX.length()) {
            newName = newName.substring(0, 200 - INPUT_VIEW_NAME_SUFFIX.length());
        }
        if (!newName.endsWith(INPUT_VIEW_NAME_SUFFIX)) {
            newName += INPUT_VIEW_NAME_SUFFIX;
        }
        return newName;
    }

    private String makeInputViewLabel(View view) throws QueryException {
        String newLabel = view.getViewRow().getValue("label");
        return makeInputViewLabel(newLabel);
    }

    /**
     * Applies the same truncation and suffix rules as makeInputViewName, to labels.
     */
    public static String makeInputViewLabel(String newLabel) {
        if (newLabel.length() > 200 - INPUT_VIEW_NAME_SUFFIX.length()) {
            newLabel = newLabel.substring(0, 200 - INPUT_VIEW_NAME_SUFFIX.length());
        }
        if (!newLabel.endsWith(INPUT_VIEW_NAME_SUFFIX)) {
            newLabel += INPUT_VIEW_NAME_SUFFIX;
        }
        return newLabel;
    }

    /**
     * Nothing changes when there is no sort row or no value_field; otherwise value_field is
     * replaced by whatever the map returns for the old id.
     */
    public void fixPivotSortAfterCopy(final StringHashMap pivotFieldIdMap) throws QueryException {
        // fix pivot sort
        IRow pivotSort = getPivotSort();
        if (pivotSort == null) {
            return;
        }
        String valueField = pivotSort.getValue("value_field");
        if (valueField == null) {
            return;
        }
        pivotSort.setValue("value_field", pivotFieldIdMap.get(valueField));
        pivotSort.update();
    }

    /**
     * value_field and list_field are checked independently, so a rule can be updated twice; ids
     * not in the map are left alone.
     */
    public void fixColoringRulesAfterCopy(final StringHashMap fieldIdMap) throws QueryException {
        // fix coloring rules
        RowSet coloringRules = getColoring().getOwnColoringRules(getViewRow().getUniqueId(), null);
        for (IRow coloringRule : coloringRules) {
            String valueFieldId = coloringRule.getValue("value_field");
            if (valueFieldId != null && fieldIdMap.containsKey(valueFieldId)) {
                coloringRule.setValue("value_field", fieldIdMap.get(valueFieldId));
                coloringRule.update();
            }
            String listFieldId = coloringRule.getValue("list_field");
            if (listFieldId != null && fieldIdMap.containsKey(listFieldId)) {
                coloringRule.setValue("list_field", fieldIdMap.get(listFieldId));
                coloringRule.update();
            }
        }

    }

    /**
     * Does nothing here; subclasses override it to remap their own pivot field references.
     */
    public void fixPivotFieldIdsAfterCopy(final StringHashMap pivotFieldIdMap) throws QueryException {
    }

    /**
     * Does nothing here; subclasses override it to remap their own list field references.
     */
    public void fixListFieldIdsAfterCopy(final StringHashMap listFieldIdMap) throws QueryException {
    }

    /**
     * Only affects the first load, because getInputViews caches its result; set it before any call
     * that loads inputs.
     */
    public void setIgnoreMissingInputViews(boolean ignoreMissingInputViews) {
        fIgnoreMissingInputViews = ignoreMissingInputViews;
    }

    public boolean isIgnoreMissingInputViews() {
        return fIgnoreMissingInputViews;
    }
}
