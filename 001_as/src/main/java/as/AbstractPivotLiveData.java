/*
 * Collects the state and JSON helpers for building pivot-based live data for one view. The
 * constructor captures the view, its pivot and view row, and the request-driven flags.
 * preparePivotQuery then takes the view's PivotQuery for the request and turns on optional modes,
 * and the add* methods write shared properties into a response JSONObject. column describes a
 * single PivotColumn for the client. Anything that reads fPivotQuery, such as
 * addAnimationFieldInformation, needs preparePivotQuery to have run first, because the field
 * starts out null.
 */
package as;

import ds.Condition;
import ds.DataServer;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.IRow;
import ds.JSONUtil;
import ds.QueryException;
import ds.RowSet;
import ds.StringUtil;

import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbstractPivotLiveData implements IConstants, IAppConstants
{
    /**
     * Read once when the class loads, defaulting to 250; a property value that is not an integer
     * makes parseInt throw and the class fails to initialise.
     */
    protected static final int MAX_PIVOT_COLUMNS = Integer.parseInt(DataServer.getProperty("as.max_pivot_columns", "250"));

    /**
     * Keys for the page-level (animation) field written by addAnimationFieldInformation; the
     * fill-missing key is the same string column() uses per column.
     */
    private static final String JS_PAGE_FIELD_NAME = "page_field_name";
    private static final String JS_PAGE_FIELD_LABEL = "page_field_label";
    private static final String JS_PAGE_FIELD_INTERVAL_FUNCTION = "page_field_interval_function";
    private static final String JS_PAGE_FIELD_BINNED = "page_field_binned";
    private static final String JS_PAGE_FIELD_FILL_MISSING_CATEGORIES = "fill_missing_categories";

    protected View fView;
    protected Pivot fPivot;
    protected IRow fViewRow;

    protected HttpServletRequest fRequest;
    protected RowSet fRowSet;
    protected PivotQueryColumnArray fColumns;
    protected PivotQuery fPivotQuery;

    private String fDataSourceUrlParameter;
    private boolean fExportData;
    private boolean fGuest;
    private boolean fNoData;
    private boolean fIgnoreCompanySeparation;

    /**
     * view must be non-null because getPivot and getViewRow are called on it at once; guest and
     * the data source parameter go through their setters so later overrides use the same path.
     */
    public AbstractPivotLiveData(View view,
                                 boolean guest,
                                 String dataSourceURLParameter,
                                 HttpServletRequest request,
                                 boolean exportData)
    throws QueryException
    {
        this.fView = view;
        this.fPivot = view.getPivot();
        this.fViewRow = view.getViewRow();

        setGuest(guest);
        setDataSourceUrlParameter(dataSourceURLParameter);
        fRequest = request;
        fExportData = exportData;
        // With no request the no-data mode is off; otherwise the s_no_data parameter decides it,
        // and setNoData can still override the result afterwards.
        fNoData = (fRequest != null) ? StringUtil.checkTrue(fRequest.getParameter("s_no_data")) : false;
    }

    /**
     * Each option is only ever switched on here, so passing false leaves whatever state the view's
     * PivotQuery already had for that option.
     */
    protected void preparePivotQuery(boolean allDataPoints
                                    ,boolean forceGrandTotals
                                    )
    throws QueryException
    {
        fPivotQuery = fView.getPivotQuery(fRequest);

        if (allDataPoints)
        {
            fPivotQuery.setAllDataPoints(true);
        }

        // Reads the current flag rather than the constructor argument, so a setExportData call
        // made before this point takes effect.
        if (isExportData())
        {
            fPivotQuery.setExportData(true);
        }

        if (forceGrandTotals)
        {
            fPivotQuery.setForceGrandTotals(true);
        }
    }

    public static JSONObject column(PivotColumn column, String viewType)
    throws JSONException, DataServerException
    {
        JSONObject obj = new JSONObject();
        obj.put("ds_id", column.getFieldId());
        // The column label is written under both name and label; fullName carries the internal
        // column name.
        String label = column.getColumnLabel();
        obj.put("name", label);
        obj.put("label", label);
        obj.put("unformatted_column_name", StringUtil.nullToBlank(column.getUnformattedColumnName()));
        obj.put("fullName", column.getName());
        String function = column.getIntervalFunction();
        if (function != null)
        {
            obj.put("intervalFunction", function);
        }
        String area = column.getArea();
        obj.put("area", area);
        obj.put("field", column.getField());

        // Numeric types and duration pass through unchanged, proper dates become datetime, and
        // everything else becomes varchar; for example a text column is reported to the client as
        // varchar.
        String type = column.getType();
        if (FieldDescriptor.isNumeric(type) || type.equals("duration"))
        {
            obj.put("type", type);
        }
        else if (column.isTypeProperDate())
        {
            obj.put("type", "datetime");
        }
        else
        {
            obj.put("type", "varchar");
        }
        obj.put("tableFieldType", column.getTableFieldType());

        // Drill-up and drill-down keys are always sent for pivot views, but for other view types
        // only when the column has no data source function.
        if (column.getDataSourceFunction() == null || viewType.equals("pivot"))
        {
            if (column.getDrillDownFieldName() != null)
            {
                obj.put("drill_down_field_name", new JSONArray(column.getDrillDownFieldName()));
                obj.put("drill_down_field_label", new JSONArray(column.getDrillDownFieldLabel()));
            }
            if (column.getDrillUpFieldName() != null)
            {
                obj.put("drill_up_field_name", new JSONArray(column.getDrillUpFieldName()));
                obj.put("drill_up_field_label", new JSONArray(column.getDrillUpFieldLabel()));
            }
        }

        if (column.getSortDirection() != null)
        {
            obj.put("sort_direction", column.getSortDirection());
        }

        // These flags are sent as the strings true/false, while percent and duration below use yes
        // or an empty string, so the client must test each in its own form.
        obj.put("subtotal", (column.isSubtotal() ? "true" : "false"));
        obj.put("inner_most", (column.isInnerMost() ? "true" : "false"));

        if (column.getPivotFieldId() != null)
        {
            obj.put("pivot_field_id", column.getPivotFieldId());
        }

        obj.put("variable", StringUtil.nullToBlank(column.getVariable()));

        if (column.getPivotFieldLabel() != null)
        {
            obj.put("pivotFieldLabel", column.getPivotFieldLabel());
        }

        String aggregate = column.getAggregate();
        if (aggregate != null)
        {
            obj.put("aggregate", aggregate);
        }

        obj.put("percent", column.isPercent() ? "yes" : "");
        obj.put("duration", column.isDuration() ? "yes" : "");
        // If a column is both a grand total and a subtotal column, the subtotal branch runs second
        // and its headerCssClass replaces grand_total_column.
        if (column.isGrandTotalColumn())
        {
            obj.put("grand_total_column", "true");
            obj.put("cssClass", "righta");
            obj.put("headerCssClass", "grand_total_column");
        }
        if (column.isSubtotalColumn())
        {
            obj.put("subtotal_column", "true");
            obj.put("cssClass", "righta");
            obj.put("headerCssClass", "subtotal_column");
        }
        if (column.isCalculatedColumn())
        {
            obj.put("calculated_column", "true");
        }
        if (column.isBinned())
        {
            obj.put("binning", "true");
        }
        if (column.isCalculatedValue())
        {
            obj.put("calculated_value", "true");
        }
        obj.put("reference_line_type", column.getReferenceLineType());
        obj.put("reference_line_threshold", column.getReferenceLineThreshold());
        if(column.isEmptyToZero())
        {
            obj.put("empty_to_zero", "true");
        }
        if(column.isFillMissingCategories())
        {
            obj.put("fill_missing_categories", "true");
        }
        // Format and data source function are held as JSON text; parsing throws JSONException if
        // the text is not a JSON object.
        if(!StringUtil.empty(column.getFormat()))
            obj.put("format", new JSONObject(column.getFormat()));
        if(!StringUtil.empty(column.getDataSourceFunction()))
            obj.put("dataSourceFunction", new JSONObject(column.getDataSourceFunction()));

        return obj;
    }

    /**
     * Requires preparePivotQuery to have run and the query to have a page-level column, since that
     * column is used without a null check.
     */
    protected void addAnimationFieldInformation(JSONObject json)
    throws JSONException, DataServerException
    {
        json.put("has_page_level", "true");
        json.put("has_animation_all_page", fPivotQuery.hasAnimationAllPage());
        PivotColumn pageColumn = fPivotQuery.getPageLevelFieldColumn();
        json.put(JS_PAGE_FIELD_NAME, pageColumn.getName());
        json.put(JS_PAGE_FIELD_LABEL, pageColumn.getPivotFieldLabel());
        json.put(JS_PAGE_FIELD_INTERVAL_FUNCTION, StringUtil.nullToBlank(pageColumn.getIntervalFunction()));
        json.put(JS_PAGE_FIELD_BINNED, pageColumn.isBinned());
        json.put(JS_PAGE_FIELD_FILL_MISSING_CATEGORIES, pageColumn.isFillMissingCategories());
    }

    /**
     * Gathers the properties every view type shares; a null subtitle becomes an empty string and
     * the date hierarchy depends on viewType.
     */
    protected void addCommonProperties(JSONObject json, String viewType)
    throws JSONException, DataServerException
    {
        addPublishingOptions(json);
        addDataSourceUrlParameter(json);
        json.put("formalParameters", JSONUtil.stringSetToJSONArray(fView.getFormalParameters()));
        json.put("dateHierarchy", getDateHierarchy(viewType));
        json.put("subtitle", StringUtil.nullToBlank(fViewRow.getValue("subtitle")));
        // When the view has no data source time zone the helper returns null, and org.json's put
        // with a null value removes the key, so dataSourceTimeZoneInfo is then absent.
        json.put("dataSourceTimeZoneInfo", getDataSourceTimeZoneInfo());
        addOutputFilter(json);
    }

    private JSONObject getDataSourceTimeZoneInfo() throws DataServerException, JSONException
    {
        JSONObject json = new JSONObject();
        String tz = fView.getDataSourceTimeZone();
        if (tz == null) return null;
        json.put("id", tz);
        // TimeZone.getTimeZone falls back to GMT for an unrecognised id, so shortName can read GMT
        // while id keeps the original string.
        TimeZone timeZone = TimeZone.getTimeZone(tz);
        // This pulls the short version, not the daylight short version.
        String shortName = timeZone.getDisplayName(false, TimeZone.SHORT);
        json.put("shortName", shortName);
        return json;
    }

    private void addOutputFilter(JSONObject json)
    throws QueryException, JSONException, DataServerException
    {
        Condition outputFilter = fView.getOutputFilter();
        // An empty string stands for no filter, and has_output_filter gives the client a boolean
        // so it need not test that string.
        json.put("outputFilter", outputFilter == null ? "" : outputFilter.toJSON());
        json.put("has_output_filter", outputFilter != null);
    }

    private void addPublishingOptions(JSONObject json)
    throws QueryException, JSONException
    {
        IRow publishingOptions = fView.getViewPublishing();
        if (publishingOptions != null)
        {
            // For guests, hide_explore_button is set on the row returned by getViewPublishing
            // before it is serialised, so the guest output always carries it as true.
            if (isGuest())
            {
                publishingOptions.setValue("hide_explore_button", "true");
            }
            json.put("publishingOptions", JSONUtil.rowToJSON(publishingOptions, true));
        }
    }

    private void addDataSourceUrlParameter(JSONObject json)
    throws JSONException
    {
        if (getDataSourceUrlParameter() != null)
        {
            json.put("dataSourceUrlParameter", getDataSourceUrlParameter());
        }
    }

    private JSONArray getDateHierarchy(String viewType)
    throws QueryException, DataServerException, JSONException
    {
        // Weekly buckets are left out for the data_direct_cloud RDBMS; rdbms must be non-null
        // because equals is called on it.
        String rdbms = fView.getDataSourceRDBMS();
        boolean dataDirectCloud = rdbms.equals("data_direct_cloud");

        JSONArray hierarchy = new JSONArray();
        // Charts use the top_of_* truncation values and other views use plain part names. For
        // example a pivot on data_direct_cloud yields year, quarter, month, top_of_day, while a
        // chart elsewhere yields five entries ending in top_of_week_monday and top_of_day.
        if (viewType.equals("chart"))
        {
            hierarchy.put(StringUtil.valueAndLabel("top_of_year", "Year"));
            hierarchy.put(StringUtil.valueAndLabel("top_of_quarter", "Quarter"));
            hierarchy.put(StringUtil.valueAndLabel("top_of_month", "Month"));
        }
        else
        {
            hierarchy.put(StringUtil.valueAndLabel("year", "Year"));
            hierarchy.put(StringUtil.valueAndLabel("quarter", "Quarter"));
            hierarchy.put(StringUtil.valueAndLabel("month", "Month"));
        }
        if (!dataDirectCloud)
        {
            hierarchy.put(StringUtil.valueAndLabel("top_of_week_monday", "Week (Monday)"));
        }
        hierarchy.put(StringUtil.valueAndLabel("top_of_day", "Date"));
        return hierarchy;
    }

    public void setExportData(boolean exportData)
    {
        fExportData = exportData;
    }

    public boolean isExportData()
    {
        return(fExportData);
    }

    public RowSet getRowSet()
    {
        return fRowSet;
    }

    public PivotQueryColumnArray getColumns()
    {
        return fColumns;
    }

    public void setDataSourceUrlParameter(String dataSourceUrlParameter)
    {
        fDataSourceUrlParameter = dataSourceUrlParameter;
    }

    public String getDataSourceUrlParameter()
    {
        return fDataSourceUrlParameter;
    }

    public void setGuest(boolean guest)
    {
        fGuest = guest;
    }

    public boolean isGuest()
    {
        return fGuest;
    }

    public boolean isNoData()
    {
        return fNoData;
    }

    public void setNoData(boolean noData)
    {
        fNoData = noData;
    }

    public boolean isIgnoreCompanySeparation()
    throws QueryException
    {
        // Either source can turn separation off: the local flag set to false cannot override a
        // view that ignores company separation itself.
        return fIgnoreCompanySeparation || fView.isIgnoreCompanySeparation();
    }

    public void setIgnoreCompanySeparation(boolean ignoreCompanySeparation)
    {
        fIgnoreCompanySeparation = ignoreCompanySeparation;
    }
}
