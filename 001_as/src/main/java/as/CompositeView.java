package as;

import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.FieldDescriptor;
import ds.IRow;
import ds.QueryException;
import ds.RowSet;
import ds.StringHashMap;
import ds.StringSet;
import ds.TableDescriptor;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Composite view represents a <b>view on a view</b>.
 * Composite view allows the user to create a new view based on a previously
 * saved view (with some restrictions).
 */
public class CompositeView extends AbstractMashupView {

    private static final String COMPOSITE_VIEW_DATA_SOURCE_NAME = "Composite View Data Source";
    private static final String MUST_HAVE_ONE_INPUT_VIEW = "Composite view must have exactly one input view";

    /**
     * This id is used for the composite view data source id.
     */
    public static final String VIEW_ON_VIEW_ID = "VIEW ON VIEW STUB ID";

    private static final String ERROR_COMPOSITE_NOT_FOUND = "Composite view not found for input view";

    /**
     * Built on first use and reused for the life of this object; invalidating the fields cache
     * does not reset it.
     */
    private TableDescriptor fTable;       // "virtual table" that represents the composite view
    private CompositeViewFieldsCache fFieldsCache;

    /**
     * Instantiates a composite view object based on the view row.
     * @param viewRow the row of the composite view
     * @throws QueryException if an error happens while fetching data.
     */
    public CompositeView(IRow viewRow) throws QueryException {
        super(viewRow);
        // Field cache for this composite view's row; it holds the pivot columns of its input view.
        fFieldsCache = new CompositeViewFieldsCache(viewRow);
    }

    /**
     * Handles a change in the pivot row field of an input view.
     * @param inputViewRow the row of the input view
     * @throws QueryException if an error happens while fetching data.
     */
    public static void pivotFieldChanged(IRow inputViewRow) throws QueryException {
        // Views that are not composite inputs are ignored; an input view without a matching
        // composite view is an error.
        if (View.isCompositeInputView(inputViewRow)) {
            IRow compositeViewRow = View.getAbstractMashupViewForInputView(inputViewRow.getUniqueId());
            if (compositeViewRow == null)
                throw new QueryException(ERROR_COMPOSITE_NOT_FOUND);
            // The cache is only invalidated, so the next column request reruns the input view's
            // pivot query.
            new CompositeView(compositeViewRow).inputViewPivotFieldChanged();
        }
    }

    /**
     * Saves the input view's pivot columns to the composite view's field cache
     * if the cache is empty.
     * @param inputViewRow the row of the input view
     * @param columns the pivot columns of the input view
     * @throws QueryException if an error happens while fetching data.
     */
    public static void onColumnsReady(IRow inputViewRow, PivotQueryColumnArray columns) throws QueryException {
        if (View.isCompositeInputView(inputViewRow)) {
            IRow compositeViewRow = View.getAbstractMashupViewForInputView(inputViewRow.getUniqueId());
            if (compositeViewRow == null)
                throw new QueryException(ERROR_COMPOSITE_NOT_FOUND);
            // Fills the cache only when it is empty, so fields already saved are kept.
            new CompositeView(compositeViewRow).inputViewColumnsReady(columns);
        }
    }

    private void inputViewColumnsReady(PivotQueryColumnArray columns) throws QueryException {
        if (fFieldsCache.isEmpty())
            fFieldsCache.saveFields(columns);
    }

    public void inputViewPivotFieldChanged() throws QueryException {
        fFieldsCache.invalidate();
        // the fields are rebuilt the next time the columns are requested.
    }

    public TableDescriptor getViewTableDescriptor() throws DataServerException {
        if (fTable != null)
            return fTable;
        // The data source takes the system RDBMS and the input view's time zone. getInputView
        // throws unless there is exactly one input view.
        DataSourceDescriptor dsd = new DataSourceDescriptor();
        dsd.setId(VIEW_ON_VIEW_ID);
        dsd.setName(COMPOSITE_VIEW_DATA_SOURCE_NAME);
        dsd.setLabel(COMPOSITE_VIEW_DATA_SOURCE_NAME);
        dsd.setType("view");
        dsd.setRdbms(DataServer.getSystemRdbms());
        View inputView = getInputView();
        dsd.setTimeZone(inputView.getTimeZone());

        TableDescriptor td = new TableDescriptor();
        // The table is named by the input view's unique id, and each field by its column label as
        // is, not by labelToName.
        td.setName(inputView.getViewRow().getUniqueId());
        td.setLabel(inputView.getViewRow().getValue("label"));
        td.setDataSourceDescriptor(dsd);

        ArrayList<Column> columns = getColumns(inputView);
        for (Column column : columns) {
            FieldDescriptor fd = new FieldDescriptor();
            fd.setTable(td);
            fd.setName(column.getColumnLabel());
            fd.setLabel(column.getColumnLabel());
            // Reference columns are exposed as varchar; choice lists are copied only for choice
            // columns.
            fd.setType(adjustType(column.getType()));
            fd.setSize(column.getSize());
            fd.setScale(column.getScale());
            if (column.getType().equals("choice")) {
                fd.setChoiceList(column.getChoiceList());
                fd.setChoiceSortBy(column.getChoiceSortBy());
            }
            td.addField(fd);
        }
        fTable = td;
        return td;
    }

    /**
     * Substitute the '_' instead of '.' in the label.
     * @param columnLabel the column label
     * @return adjusted column label
     */
    public static String labelToName(String columnLabel) {
        // For example, "order.total" becomes "order_total".
        return columnLabel.replace('.', '_');
    }

    /**
     * Calls the superclass (AbstractMashupView) to create a user copy and
     * copies the composite field records to the new view.
     * @param newName name of the view
     * @param newLabel label of the view
     * @param addToFavorites add to favorites flag
     * @param checkCanCopy check can copy flag
     * @param drillView drill view flag
     * @return new view row
     */
    public IRow makeAUserViewCopy(String newName, String newLabel, boolean addToFavorites, boolean checkCanCopy, boolean drillView) throws DataServerException {
        // Cache rows are read before the copy exists. Each row is then re-pointed at the new view
        // and inserted, so the same row objects now carry the new view id.
        RowSet cachedRows = fFieldsCache.getCacheRows();
        IRow newView = super.makeAUserViewCopy(newName, newLabel, addToFavorites, checkCanCopy, drillView);
        copyCompositeFieldRecords(cachedRows, newView);
        return newView;
    }

    /**
     * Calls the superclass (AbstractMashupView) to make a published copy and
     * copies the composite field records to the new view.
     * @param newName name of the view
     * @param newLabel label of the view
     * @param requireLogin view login requirement
     * @param overwrite overwrite flag
     * @param publishedViewId published view id
     * @param subtitle subtitle of the view
     * @param publishingOptions view publishing options
     * @return new view row
     */
    public IRow makeAPublishedCopy(String newName, String newLabel, String requireLogin, boolean overwrite, String publishedViewId, String subtitle, ViewPublishingOptions publishingOptions) throws DataServerException {
        RowSet cachedRows = fFieldsCache.getCacheRows();
        IRow newView = super.makeAPublishedCopy(newName, newLabel, requireLogin, overwrite, publishedViewId, subtitle, publishingOptions);
        copyCompositeFieldRecords(cachedRows, newView);
        return newView;
    }

    private String adjustType(String type) {
        // "reference" becomes "varchar"; every other type passes through unchanged.
        return type.equals("reference") ? "varchar" : type;
    }

    private ArrayList<Column> getColumns(View inputView) throws DataServerException {
        ArrayList<Column> columns = new ArrayList<Column>();
        String viewType = inputView.getViewType();
        if (viewType.equals("list")) {
            IListQuery listQuery = ListQuery.getListQuery(inputView);
            listQuery.prepare();
            ListColumnArray listColumnArray = listQuery.getListColumnArray();
            for (ListColumn c : listColumnArray) {
                // List columns without a field id are skipped.
                if (c.getFieldId() != null)  // it could be computed field
                    columns.add(c);
            }
        } else { // "regular" view or pivot; cache is computed from the pivot columns
            try {
                fFieldsCache.populateFromFieldCache(columns);
                // An empty cache means the fields were never saved or were invalidated. The pivot
                // query is then run only to get its columns, and these are saved so later calls
                // skip the query.
                if (columns.size() == 0) {
                    PivotQuery pivotQuery = inputView.getPivotQuery(null);
                    pivotQuery.getQueryRowSet();  // we want just columns; ignore rows data
                    PivotQueryColumnArray pivotColumnArray = pivotQuery.getColumnArray();
                    for (PivotColumn c : pivotColumnArray)
                        columns.add(c);
                    fFieldsCache.saveFields(pivotColumnArray);
                }
            } catch (JSONException e) {
                // Wraps the cache's JSONException so callers only see QueryException.
                throw new QueryException(e);
            }
        }
        return columns;
    }

    private View getInputView() throws QueryException {
        ArrayList<View> views = getInputViews();
        // Zero input views and several input views are both rejected.
        if (views.size() != 1)
            throw new QueryException(MUST_HAVE_ONE_INPUT_VIEW);
        return views.get(0);
    }

    private void copyCompositeFieldRecords(RowSet rows, IRow newView) throws QueryException {
        for (IRow row : rows) {
            // The rows are changed in place; after this loop they belong to newView.
            row.setValue("view", newView.getUniqueId());
            row.insert();
        }
    }

    /**
     * This method has no functionality for the composite view. This method is here
     * only because the super class (AbstractMashupView) has this method for views
     * with a pivot.
     * @param pivotFieldIdMap map of pivot field ids
     * @throws QueryException if an error happens while fetching data.
     */
    public void fixPivotSortAfterCopy(StringHashMap pivotFieldIdMap) throws QueryException {
        // this method has no functionality for the composite view.
    }

    /**
     * Returns this view's chart row; current implementation does not return an
     * "overriding" chart and simply returns the statically defined chart.
     * Composite view does not currently allow overriding the charts.
     * @return chart row
     * @throws QueryException if an error happens while fetching data.
     */
    public IRow getChart() throws QueryException {
        return getOwnChart();
    }


    /**
     * Returns this view's chart map row; current implementation does not return an
     * "overriding" chart map and simply returns the statically defined chart map.
     * Composite view does not currently allow overriding the chart maps.
     * @return chart map row
     * @throws QueryException if an error happens while fetching data.
     */
    public IRow getChartMap() throws QueryException {
        return getOwnChartMap();
    }

    /**
     * Returns this view's chart colors row; current implementation does not return
     * an "overriding" chart colors and simply returns the statically defined chart
     * colors. Composite view does not currently allow overriding the chart colors.
     * @return chart colors row
     * @throws QueryException if an error happens while fetching data.
     */
    public IRow getChartColors() throws QueryException {
        return getOwnChartColors();
    }

    public IRow getPivotOptions() throws QueryException {
        return getOwnPivotOptions();
    }

    public void setPivotOptions(String rowTotals, String columnTotals, boolean animationAll) throws QueryException {
        setOwnPivotOptions(rowTotals, columnTotals, animationAll);
    }

    public String getDataSourceRDBMS() throws DataServerException {
        // regardless of the underlying view type, the system RDBMS is used.
        return DataServer.getSystemRdbms();
    }

    public StringSet getFormalParameters() throws QueryException {
        return getOwnFormalParameters();
    }

}
