package as;

import ds.ChoiceList;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceFunction;
import ds.FieldDescriptor;
import ds.Formatter;
import ds.IRow;
import ds.JSONUtil;
import ds.Preference;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//------------------------------------------------------------------------------
// Name:       PivotProcessor
// Purpose:    pivot related requests
//------------------------------------------------------------------------------

@SuppressWarnings("nls")
public class PivotProcessor extends AbstractViewProcessor
{
  static private final String ACTION_VALIDATE_CALCULATED_VALUE = "validate_calculated_value";
  static private final String ACTION_VALIDATE_CALCULATED_COLUMN = "validate_calculated_column";
  static private final String ACTION_CALCULATED_VALUE = "calculated_value";
  static private final String ACTION_CALCULATED_COLUMN = "calculated_column";
  static private final String ACTION_GET_CALCULATED_VALUE_CALCULATION = "get_calculated_value_calculation";
  static private final String ACTION_ADD_VALUE_FIELD = "add_value_field";
  static private final String ACTION_GET_DEPENDENT_VALUE_FIELDS = "get_dependent_value_fields";
  static private final String ACTION_GET_DEPENDENT_CALCULATED_COLUMNS = "get_dependent_calculated_columns";
  static private final String ACTION_GET_REQUIRED_VALUE_FIELDS = "get_required_value_fields";
  static private final String ACTION_GET_CALCULATED_COLUMNS = "get_calculated_columns";
  static private final String ACTION_REMOVE_CALCULATED_COLUMN = "remove_calculated_column";
  static private final String ACTION_REMOVE_CALCULATED_COLUMNS = "remove_calculated_columns";
  static private final String ACTION_SCORECARD_FROM_CELL = "scorecard_from_cell";
  static private final String ACTION_USE_THIS_CELL_FOR_SCORECARD = "use_this_cell_for_scorecard";
  static private final String ACTION_GET_VALUE_FIELD_DATA_TYPE = "get_value_field_data_type";

  static private final String PARAMETER_AREA = "area";
  static private final String PARAMETER_DATA_SOURCE_FUNCTION = "data_source_function";
  static private final String PARAMETER_S_VALUES = "s_values";
  static private final String PARAMETER_S_ROW_VALUES = "s_row_values";
  static private final String PARAMETER_S_COLUMN_VALUES = "s_column_values";
  static private final String PARAMETER_S_TYPE = "s_type";

  private boolean fExportData; // used when this processor is used to export the view data
  private PivotLiveData fPivotLiveData;

  //---------------------------------------------------------------------------
  public PivotProcessor()
  {
    // The cast is needed because null alone would match both the HttpServlet and the Processor
    // constructor.
    super((HttpServlet)null, null);
  }

  //---------------------------------------------------------------------------
  public PivotProcessor(HttpServlet servlet, String servletPath)
  {
    super(servlet, servletPath);
  }

  //---------------------------------------------------------------------------
  public PivotProcessor(Processor processor, String servletPath)
  {
    super(processor, servletPath);
  }

  //---------------------------------------------------------------------------
  @Override
  public void process(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // if request is pivot/fields, forward processing to PivotFieldProcessor
    if (checkPathItem(2, "fields"))
    {
      PivotFieldProcessor p = new PivotFieldProcessor(this, getServletPath());
      p.process(request, response);
      return;
    }

    // Initialize data members
    fRequest = request;
    fResponse = response;

    // When no view is found, no action is run.
    if (!findView())
      return;

    try
    {
      // process parameter
      if (checkParameter(fRequest, "s_action", "export"))
      {
        processExport(response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", "get_data"))
      {
        getData();
        return;
      }
      else if (checkParameter(fRequest, "s_action", "drill_down"))
      {
        processDrillDown(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", "pivot_drill_through"))
      {
        processPivotDrillThrough(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", "chart_drill_through"))
      {
        processChartDrillThrough(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", "set_pixel_width"))
      {
        processSetPixelWidth(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_CALCULATED_VALUE))
      {
        processCalculatedValue(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_CALCULATED_COLUMN))
      {
        processCalculatedColumn(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_VALIDATE_CALCULATED_VALUE))
      {
        processValidateCalculatedValue(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_VALIDATE_CALCULATED_COLUMN))
      {
        processValidateCalculatedColumn(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_GET_CALCULATED_VALUE_CALCULATION))
      {
        processGetCalculatedValueCalculation(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_ADD_VALUE_FIELD))
      {
        processAddValueField(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_GET_DEPENDENT_VALUE_FIELDS))
      {
        processGetDependentValueFields(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_GET_DEPENDENT_CALCULATED_COLUMNS))
      {
        processGetDependentCalculatedColumns(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_GET_REQUIRED_VALUE_FIELDS))
      {
        processGetRequiredValueFields(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_GET_CALCULATED_COLUMNS))
      {
        processGetCalculatedcolumns(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_REMOVE_CALCULATED_COLUMN))
      {
        processRemoveCalculatedColumn(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_REMOVE_CALCULATED_COLUMNS))
      {
        processRemoveCalculatedColumns(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_SCORECARD_FROM_CELL))
      {
        processScorecardFromCell(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_USE_THIS_CELL_FOR_SCORECARD))
      {
        processUseThisCellForScorecard(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", "pick_list"))
      {
        processPickList(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", "set_coloring_rule"))
      {
        processSetColoringRule(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", "delete_coloring_rule"))
      {
        processDeleteColoringRule(request, response);
        return;
      }
      else if (checkParameter(fRequest, "s_action", ACTION_GET_VALUE_FIELD_DATA_TYPE))
      {
        processGetValueFieldDataType(request, response);
        return;
      }
      else
      {
        displayPivot(request);
      }
    }
    catch (Exception e)
    {
      logExceptionAndReturnErrorPage(e, "error processing pivot request", this.fViewId); //$NON-NLS-1$
    }
  }
  //---------------------------------------------------------------------------
  // get view definition and data by view id and display view

  private void displayPivot(HttpServletRequest request)
    throws JSONException, IOException, QueryException, DataServerException, ServletException, ParseException
  {
    JSONObject result = new JSONObject();

    // Ajax requests that reach here matched no action and get a message. Other requests are
    // dispatched to the view page.
    if (request.getParameter("s_ajax") != null)
    {
      // ajax requests are not handled here
      result.put("message", "unrecognized pivot request");
      writeJSONOutput(fResponse, result, false);
      return;
    }
    else
      dispatchToViewJSP();
  }

  //---------------------------------------------------------------------------
  private void processExport(HttpServletResponse response)
    throws JSONException, IOException, DataServerException, QueryException, UnsupportedEncodingException, ParseException
  {
    // fExportData is passed to PivotLiveData when getLiveData builds it, so it must be set before
    // the data is fetched.
    setExportData(true);
    JSONObject data = getJSONData();
    response.setContentType("text/csv");
    // The same encoding is used for the response header and for the writer, so the declared
    // charset matches the bytes.
    String encoding = getDataExportEncoding();
    response.setCharacterEncoding(encoding);
    StringUtil.sendDownloadHeaders(response, StringUtil.cleanFileName(fViewName) + ".csv");
    OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), encoding);
    new ExportViewData().exportPivotToCSV(data, writer, fPivot);
  }

  //---------------------------------------------------------------------------
  private void processSetPixelWidth(HttpServletRequest request, HttpServletResponse response)
    throws QueryException, DataServerException, IOException, JSONException
  {
    JSONObject result = new JSONObject();

    String table = getParameter(request, "table");
    String field = getParameter(request, "field");
    String width = getParameter(request, "width");
    boolean total = getBooleanParameter(request, "total");

    // Widths are stored on the pivot rows only for writable, unpublished, non-system views. All
    // other views store them as a user preference instead.
    if (fView.canWrite() && !fView.isPublished() && !fView.isSystemView())
    {
      RowSet rows = fPivot.getPivotRows();
      // The field is looked up among pivot rows first and then among calculated columns. If it is
      // in neither, nothing is stored and the request still reports success.
      IRow row = rows.findRow("ds_id", field); // try row fields
      if (row == null)
      {
        RowSet calculatedColumns = fPivot.getCalculatedColumns(); // try col fields
        row = calculatedColumns.findRow("ds_id", field);
      }
      if (row != null)
      {
        // The total flag selects the column that receives the width.
        row.setValue(total ? "total_pixel_width" : "pixel_width", width);
        row.update();
        markViewAsChanged();
      }
    }
    else
    {
      // otherwise store the width as a user preference
      new Preference().setUserPreference(table, field, total ? "total pixel width" : "pixel width", width);
    }

    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  private void processCalculatedValue(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException
  {
    JSONObject result = new JSONObject();

    // get params
    String calculation = getParameter(request, "calculation");
    String calculationDataType = getParameter(request, "calculation_data_type");
    String calculationTotal = getParameter(request, "calculation_total");
    String label = getParameter(request, "label");
    String name = getParameter(request, "name");
    String pivotFieldId = getParameter(request, "pivotFieldId"); // may be blank
    boolean edit = getBooleanParameter(request, "edit");

    if (!checkWriteAccess(response))
      return;

    // check label (must be unique)
    Pivot pivot = fPivot;
    IRow valueField = pivot.findValueFieldByLabel(label, false);
    // The label must be unique among value fields. When editing, the field may keep its own label,
    // so a match on its own id is allowed.
    if (valueField != null && !valueField.getUniqueId().equals(pivotFieldId))
    {
      result.put("message", "There's already a value field with the label \"" + label + "\"");
      writeJSONOutput(response, result, false);
      return;
    }

    if (!validateChoiceField("as_pivot_field", "calculation_data_type", calculationDataType))
    {
      result.put("message", "Invalid calculation data type: " + calculationDataType);
      writeJSONOutput(response, result, false);
      return;
    }

    // calculation_total is optional. It is validated only when given, and it is stored as null
    // when blank.
    if (!StringUtil.empty(calculationTotal) && !validateChoiceField("as_pivot_field", "calculation_total", calculationTotal))
    {
      result.put("message", "Invalid calculation total: " + calculationTotal);
      writeJSONOutput(response, result, false);
      return;
    }

    // parse the calculation expression
    Expression expression = ExpressionParser.parseCalculatedValue(calculation);
    // change labels to pivot field ids, we need this when we create the field in the db;
    // this is for formulas that use other fields like "(rev - cost)/rev" or "if(rev > 1000, 'very good', 'so-so')"
    StringSet valueFields = expression.getPivotFieldIds();
    // Labels used in the formula are replaced by pivot field ids before the calculation is stored.
    StringHashMap map = locatePivotFields(valueFields);
    expression.substitutePivotFieldIds(map);
    String jsonCalculationString = expression.toJSONString();

    if (edit)
    {
      // check for circular reference
      checkCalculatedValueForCircularReferences(pivot, pivotFieldId, expression);

      IRow pivotField = pivot.getPivotRowById(pivotFieldId);
      pivotField.setValue("label", label);
      pivotField.setValue("calculation", jsonCalculationString);
      pivotField.setValue("calculation_data_type", calculationDataType);
      pivotField.setValue("calculation_total", StringUtil.emptyToNull(calculationTotal));
      pivotField.update();
    }
    else
    {
      boolean updateValuesPosition = false;
      // The count of visible value fields is taken before the new field is created. The Values
      // field is repositioned only when there was exactly one before, that is, when the new field
      // makes two.
      int valueFieldCount = fPivot.getNonHiddenValueAreaSize();

      pivotFieldId = fPivot.createCalculatedPivotField(jsonCalculationString, name, label, calculationDataType, calculationTotal);

      if (valueFieldCount == 1)
        updateValuesPosition = true;

      if (updateValuesPosition)
        updateValuesFieldPosition();
    }

    if (fView.getViewType().equals("chart"))
    {
      String chartType = fView.getChart().getValue("type");
      // Hidden value fields left unused are removed only for xy and map charts. The ids of deleted
      // fields are returned as "garbage".
      if (chartType.equals("xy") || chartType.equals("map"))
      {
        // remove any unused fields from chart
        JSONArray garbage = valueFieldGarbageCollector();
        if (garbage.length() > 0)
          result.put("garbage", garbage);
      }
    }

    CompositeView.pivotFieldChanged(fViewRow);

    // return label
    result.put("label", label);
    result.put("pivotFieldId", pivotFieldId);
    // The stored JSON string is parsed back, so the client receives the calculation as an object
    // rather than as a string.
    result.put("calculation", new JSONObject(jsonCalculationString));
    result.put("calculation_text", calculation);
    result.put("calculation_data_type", calculationDataType);
    result.put("calculation_total", calculationTotal);

    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  private void processCalculatedColumn(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException
  {
    JSONObject result = new JSONObject();

    // get params
    String calculatedColumnId = getParameter(request, "calculatedColumnId"); // may be blank
    String calculation = getParameter(request, "calculation");
    String label = getParameter(request, "label");
    String placement = getParameter(request, "placement");
    String placementBaseItem = getParameter(request, "placement_base_item");
    String order = getParameter(request, "order");
    String valueField = getParameter(request, "value_field");
    String pivotFieldId = getParameter(request, "pivotFieldId");
    boolean edit = getBooleanParameter(request, "edit");

    if (!checkWriteAccess(response))
      return;

    // check that pivot field still exists
    if (fPivot.getPivotRowById(pivotFieldId) == null)
    {
      result.put("message", "Error: column field selection is invalid");
      writeJSONOutput(response, result, false);
      return;
    }

    // check level field / label (must be unique within level)
    RowSet calculatedColumns = fPivot.getCalculatedColumns(pivotFieldId);
    IRow existingWithLabel = calculatedColumns.findRow("label", label);
    // The label must be unique among the calculated columns of the same pivot field. On edit, the
    // column being edited may keep its own label.
    if (existingWithLabel != null && !existingWithLabel.getUniqueId().equals(calculatedColumnId))
    {
      // there's already a calculated column with that level and label
      String message = "There's already a calculated column \"" + label + "\"";
      result.put("message", message);
      writeJSONOutput(response, result, false);
      return;
    }

    // check value field
    if (!StringUtil.empty(valueField))
    {
      IRow val = fPivot.getPivotRowById(valueField);
      // A given value field must exist and be in the value area. A blank value_field means none,
      // and it is stored as null.
      if (val == null || !val.getValue("area").equals("value"))
      {
        result.put("message", "Error: value field selection is invalid");
        writeJSONOutput(response, result, false);
        return;
      }
    }

    // parse the calculation expression
    Expression expression = ExpressionParser.parseCalculatedColumn(calculation);
    String jsonCalculationString = expression.toJSONString();

    IRow calculatedColumn;
    if (edit)
    {
      // find the calculated column being edited
      calculatedColumn = calculatedColumns.findRow("ds_id", calculatedColumnId);
      // An edit always needs a calculatedColumnId that exists among the calculated columns of this
      // pivot field.
      if (calculatedColumn == null)
      {
        result.put("message", "The calculated column being updated could not be found");
        writeJSONOutput(response, result, false);
        return;
      }
      // The old label is read before the row is overwritten. It is needed both to detect a rename
      // and to rewrite references to it afterwards.
      String existingLabel = calculatedColumn.getValue("label");
      boolean labelChanged = !StringUtil.nullToBlank(existingLabel).equals(label);
      calculatedColumn.setValue("label", label);
      calculatedColumn.setValue("calculation", jsonCalculationString);
      calculatedColumn.setValue("placement", placement);
      calculatedColumn.setValue("placement_base_item", placementBaseItem);
      calculatedColumn.setValue("order", order);
      calculatedColumn.setValue("value_field", StringUtil.emptyToNull(valueField));

      // check for circular reference
      checkCalculatedColumnForCircularReferences(calculatedColumn, expression);
      // update the calculated column
      calculatedColumn.update();

      // check if the label is changed; if so we have to update all
      // dependent columns to reflect the new label
      if (labelChanged)
      {
        JSONArray effected = updateCalculatedColumnReferences(calculatedColumn, existingLabel, label);
        result.put("effectedItems", effected);
      }
    }
    else
    {
      calculatedColumn = fPivot.createCalculatedColumn(pivotFieldId, jsonCalculationString, label, placement, placementBaseItem, order, valueField);
    }

    // return calculated column
    JSONObject cc = JSONUtil.rowToJSON(calculatedColumn);
    // convert calculation from JSON string to mashup expression, so it can be seen in the UI
    calculationToString(cc);
    result.put("calculatedColumn", cc);
    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  // deletes hidden, non-calculated value fields that no calculated value depends on;
  // returns the ids of the deleted fields
  private JSONArray valueFieldGarbageCollector()
    throws DataServerException, JSONException
  {
    JSONArray garbage = new JSONArray();
    // The cached pivot rows are cleared first, so that the field just created or edited is seen
    // when the value area is read.
    fPivot.clearRowsCache(); // need to clear the cache, we expect AS_PIVOT_FIELDS changed by now
    RowSet valueFields = fPivot.getAggregateRowsForArea("value");
    for (IRow valueField : valueFields)
    {
      // Only hidden, non-calculated value fields are candidates for removal. Visible fields and
      // calculated values are always kept.
      if (!StringUtil.checkTrue(valueField.getValue("hide")))
        continue;
      if (valueField.getValue("type").equals("calculated"))
        continue;
      // check whether this value field is required by any other calculated fields
      JSONArray dependents = getDependantValueFields(fView, valueField.getUniqueId());
      // if no calculated value needs this value field, remove it from the pivot
      if (dependents.length() > 0)
        continue;
      garbage.put(valueField.getUniqueId());
      valueField.delete();
    }
    return garbage;
  }

  //---------------------------------------------------------------------------
  private void processAddValueField(HttpServletRequest request, HttpServletResponse response)
    throws IOException, JSONException, QueryException
  {
    JSONObject result = new JSONObject();

    // get params
    String label = getParameter(request, "label");
    String fieldName = getParameter(request, "name");
    String aggregate = getParameter(request, "aggregate");
    String options = getParameter(request, "options");
    String hide = getParameter(request, "hide");

    if (!checkWriteAccess(response))
      return;

    // check label (must be unique)
    Pivot pivot = fPivot;
    IRow valueField = pivot.findValueFieldByLabel(label, false);
    if (valueField != null)
    {
      // there's already a value field with that label
      String message = "There's already a value field with the label \"" + label + "\"";
      result.put("message", message);
      writeJSONOutput(response, result, false);
      return;
    }

    // check before creating the new field if there was only one field in the value area
    boolean updateValuesPosition = false;
    // Same rule as for calculated values: the count is taken before createValueField, and the
    // Values field moves only when it goes from one visible field to two.
    int valueFieldCount = fPivot.getNonHiddenValueAreaSize();

    String pivotFieldId = fPivot.createValueField(label, fieldName, aggregate, options, hide);

    if (valueFieldCount == 1)
      updateValuesPosition = true;

    if (updateValuesPosition)
      updateValuesFieldPosition();

    // return label
    result.put("label", label);
    result.put("pivotFieldId", pivotFieldId);

    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  // place the Values field after column fields
  private void updateValuesFieldPosition()
    throws QueryException
  {
    // The Values field is placed right after the column fields. For example, with 2 column fields
    // its order becomes "3".
    int columnFieldCount = fPivot.getPivotColumnAreaSize("column");
    IRow values = fPivot.getValuesField();
    values.setValue("order", String.valueOf(columnFieldCount + 1));
    values.update();
  }

  //---------------------------------------------------------------------------
  private void processGetCalculatedValueCalculation(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException
  {
    JSONObject result = new JSONObject();

    if (!checkWriteAccess(response))
      return;

    // get params
    String pivotFieldId = getParameter(request, "pivotFieldId");

    IRow pivotField = getPivotRowById(pivotFieldId);

    // The stored calculation refers to fields by id. The ids are mapped back to labels here to
    // produce editable text.
    Expression expression = Expression.fromJSONString(pivotField.getValue("calculation"));
    StringSet pivotFieldIds = expression.getPivotFieldIds();
    StringHashMap map = new StringHashMap();
    // getPivotRowById throws when a referenced field no longer exists.
    for (String id : pivotFieldIds)
      map.put(id, getPivotRowById(id).getValue("label"));
    expression.substitutePivotFieldIds(map);

    result.put("calculation", expression.toString());
    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  /**
   * Return the value fields that
   * have to be deleted when the specified pivot field is deleted.
   * This is the case when <pivotFieldId> is used in calculated
   * value expression of another field.  This is iterated for
   * each dependent field recursively.
   */
  private void processGetDependentValueFields(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException
  {
    JSONObject result = new JSONObject();

    if (!checkWriteAccess(response))
      return;

    // get params
    String pivotFieldId = getParameter(request, "pivotFieldId");

    // get dependent fields
    JSONArray dependent = getDependantValueFields(fView, pivotFieldId);

    // for each dependent fields found in the tree generate a message and offer Yes/No choice
    int cnt = dependent.length();
    if (cnt > 0)
    {
      JSONArray messageArray = new JSONArray();

      String message = "The field you are trying to remove has the following dependent calculated value(s): ";
      for (int i = 0; i < cnt; i++)
      {
        if (i > 0)
          message += ", ";
        message += ("\"" + dependent.getJSONObject(i).getString("label") + "\"");
      }
      message += ". Are you sure that you want to remove it? ";
      messageArray.put(message);
      messageArray.put("Select Yes to remove the calculated value and also remove its dependent value(s). ");
      messageArray.put("Select No to keep the field. You can then hide the field instead of removing it.");
      result.put("message", messageArray);
      result.put("has_dependents", "true");
    }

    result.put("pivotFieldId", pivotFieldId);
    result.put("dependent", dependent);
    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  /**
   * Return the calculated value fields that use <pivotFieldId> in their
   * calculation expression, directly or through other calculated values.
   * For an input view of a mashup the mashup's pivot is checked as well.
   * The format is:
   *   [ { "label" : "label1", "id" : "id1"},
   *     { "label" : "label2", "id" : "id2"},
   *     ...
   *   ]
   */
  static public JSONArray getDependantValueFields(View view, String pivotFieldId)
    throws QueryException, DataServerException, JSONException
  {
    JSONArray dependent = new JSONArray();
    // if we're editing a related view to a mashup
    if (View.isMashupInputView(view.getViewRow()))
    {
      IRow mview = View.getAbstractMashupViewForInputView(view.getViewRow().getUniqueId());
      View mashup = new ViewFactory().getView(mview);
      getDependantValueFields(mashup, pivotFieldId, dependent);
    }
    // now get the dependent fields from the view's pivot
    getDependantValueFields(view, pivotFieldId, dependent);
    return dependent;
  }

  //---------------------------------------------------------------------------
  private static void getDependantValueFields(View view, String pivotFieldId, JSONArray dependent)
    throws QueryException, DataServerException, JSONException
  {
    // get a list of calculated value fields
    RowSet calculatedValues = view.getPivot().getCalculatedValues();
    for (IRow calculatedValue : calculatedValues)
    {
      // parse it's calculation
      Expression expression = Expression.fromJSONString(calculatedValue.getValue("calculation"));
      try
      {
        // check whether the passed in pivot field ID (pivotFieldId) is referenced in this calculation
        // expression; if so, an exception is thrown
        checkCalculatedValueForCircularReferences(view.getPivot(), pivotFieldId, expression);
      }
      catch (QueryException e)
      {
        // this is expected for calculated fields that use pivotFieldId;
        // add the field to the dependent json array we return
        if (e.getMessage().equals("Calculated value has circular or self reference."))
        {
          JSONObject pair = new JSONObject();
          pair.put("label", calculatedValue.getValue("label"));
          pair.put("id", calculatedValue.getUniqueId());

          // The mashup pivot is searched before the view's own pivot, so one calculated value may
          // be found twice. The first entry for an id is kept and later ones are skipped.
          if (!dependentListContainsId(dependent, calculatedValue.getUniqueId()))
            dependent.put(pair);
        }
        // other exceptions are rethrown
        else
          throw e;
      }
    }
  }

  //---------------------------------------------------------------------------
  private static boolean dependentListContainsId(JSONArray dependent, String id)
    throws JSONException
  {
    for (int i = 0; i < dependent.length(); i++)
    {
      JSONObject obj = dependent.getJSONObject(i);
      if (obj.getString("id").equals(id))
        return true;
    }
    return false;
  }

  //---------------------------------------------------------------------------
  /**
   * Return an array of calculated columns that
   * have to be deleted when <calculatedColumnId> is deleted.
   * This is the case when <calculatedColumnId> is used in calculation
   * expression of another calculated column.
   */
  private void processGetDependentCalculatedColumns(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException
  {
    JSONObject result = new JSONObject();

    if (!checkWriteAccess(response))
      return;

    // get params
    String calculatedColumnId = getParameter(request, "calculatedColumnId");

    // get calculated column
    IRow calculatedColumn = getCalculatedColumnById(calculatedColumnId);
    // An unknown id is reported as an error rather than as having no dependents.
    if (calculatedColumn == null)
      throw new QueryException("Error: the specified calculated column was not found", null);

    // get dependent columns
    JSONArray dependent = PivotQueryCalculateColumns.getDependentCalculatedColumns(fPivot, calculatedColumn);

    // for each dependent columns found in the tree generate a message and offer Yes/No choice
    int cnt = dependent.length();
    if (cnt > 0)
    {
      JSONArray messageArray = new JSONArray();

      String message = "The calculated column that you are trying to remove has the following dependent calculated column(s): ";
      for (int i = 0; i < cnt; i++)
      {
        if (i > 0)
          message += ", ";
        JSONObject obj = dependent.getJSONObject(i);
        message += ("\"" + obj.getString("label") + "\" (\"" + obj.getString("level") + "\")");
      }
      message += ". Are you sure that you want to remove it? ";
      messageArray.put(message);
      messageArray.put("Select Yes to remove the calculated column and also remove its dependent calculated column(s). ");
      messageArray.put("Select No to keep it.");
      result.put("message", messageArray);
      result.put("has_dependents", "true");
    }

    JSONObject cc = JSONUtil.rowToJSON(calculatedColumn); // will be used to update the list of calc columns in UI
    // convert calculation from JSON string to mashup expression, so it can be seen in the UI
    calculationToString(cc);
    result.put("calculatedColumn", cc);
    result.put("dependent", dependent);
    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  /**
   * Return an array of value field ids that are
   * referenced by <pivotFieldId> in its calculation
   * expression, whether through other calculated
   * value fields, or those value fields directly.
   */
  private void processGetRequiredValueFields(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException
  {
    JSONObject result = new JSONObject();
    JSONArray required = new JSONArray();

    if (!checkWriteAccess(response))
      return;

    // get params
    String pivotFieldId = getParameter(request, "pivotFieldId");

    // get pivot field for the specified id
    IRow pivotField = getPivotRowById(pivotFieldId);

    // build up the result list
    StringSet requiredSet = getCalculatedValueRequiredFieldIds(pivotField);
    for (String id : requiredSet)
      required.put(id);

    result.put("pivotFieldId", pivotFieldId);
    result.put("required", required);
    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  private StringSet getCalculatedValueRequiredFieldIds(IRow pivotField)
    throws DataServerException, JSONException
  {
    // get the expression calculation
    Expression expression = Expression.fromJSONString(pivotField.getValue("calculation"));

    StringSet requiredSet = expression.getPivotFieldIds();
    StringSet indirectSet = new StringSet();
    // Required fields of calculated fields are expanded recursively and added to this set, so the
    // result holds direct and indirect references.
    for (String id : requiredSet)
    {
      // if the field is a calculated field get the required fields recursively
      IRow requiredPivotField = getPivotRowById(id);
      if (Pivot.isCalculated(requiredPivotField))
      {
        // if the pivot field for the id is calculated, then get it's required fields and
        // add to our set, too
        indirectSet.addAll(getCalculatedValueRequiredFieldIds(requiredPivotField));
     }
    }
    requiredSet.addAll(indirectSet);

    return requiredSet;
  }

  //---------------------------------------------------------------------------
  // returns an array of calculated column definitions
  private void processGetCalculatedcolumns(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException
  {
    JSONObject result = new JSONObject();

    if (!checkWriteAccess(response))
      return;

    // get params
    String pivotFieldId = getParameter(request, "pivotFieldId");

    RowSet rows = fPivot.getCalculatedColumns(pivotFieldId);
    result.put("calculatedColumns", calculationToString(JSONUtil.rowsetToJSONArray(rows, false)));
    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  private void processRemoveCalculatedColumns(HttpServletRequest request, HttpServletResponse response)
    throws QueryException, JSONException, IOException
  {
    JSONObject result = new JSONObject();

    if (!checkWriteAccess(response))
      return;

    // get params
    String pivotFieldId = getParameter(request, "pivotFieldId");

    RowSet rows = fPivot.getCalculatedColumns(pivotFieldId);
    // Every calculated column of the pivot field is deleted. An id with none still reports
    // success.
    for (IRow row : rows)
      row.delete();

    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  private void processRemoveCalculatedColumn(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException
  {
    JSONObject result = new JSONObject();

    if (!checkWriteAccess(response))
      return;

    // get params
    String calculatedColumnId = getParameter(request, "calculatedColumnId");

    // get calculated column
    IRow calculatedColumn = getCalculatedColumnById(calculatedColumnId);

    // remove any dependent calculated columns
    JSONArray dependent = PivotQueryCalculateColumns.removeDependentCalculatedColumns(fPivot, calculatedColumn);

    calculatedColumn.delete();

    // The row is turned into JSON after delete(), from the values it still holds, so the UI can
    // remove it from its list.
    JSONObject cc = JSONUtil.rowToJSON(calculatedColumn); // will be used to update the list of calc columns in UI
    // convert calculation from JSON string to mashup expression, so it can be seen in the UI
    calculationToString(cc);
    result.put("calculatedColumn", cc);
    result.put("dependent", dependent);
    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  private IRow getCalculatedColumnById(String calculatedColumnId)
    throws QueryException
  {
    return PivotQueryCalculateColumns.getCalculatedColumnById(fPivot, calculatedColumnId);
  }

  //---------------------------------------------------------------------------
  // converts the JSON calculation of each column to its expression text
  private JSONArray calculationToString(JSONArray calculatedColumns)
    throws JSONException, DataServerException
  {
    // The columns are converted in place, and the same array is returned.
    for (int i = 0; i < calculatedColumns.length(); i++)
    {
      JSONObject calculatedColumn = calculatedColumns.getJSONObject(i);
      calculationToString(calculatedColumn);
    }
    return calculatedColumns;
  }

  //---------------------------------------------------------------------------
  // converts the JSON calculation of the column to its expression text
  private void calculationToString(JSONObject calculatedColumn)
    throws JSONException, DataServerException
  {
    // Replaces the stored JSON calculation with its expression text in the given object.
    String calculation = calculatedColumn.getString("calculation");
    Expression expression = Expression.fromJSONString(calculation);
    calculatedColumn.put("calculation", expression.toString());
  }

  //---------------------------------------------------------------------------
  private IRow getPivotRowById(String pivotFieldId)
    throws QueryException
  {
    IRow pivotField = fPivot.getPivotRowById(pivotFieldId);
    // A missing field is reported as a QueryException, not returned as null.
    if (pivotField == null)
      throw new QueryException("The specified field is no longer part of the view");
    return pivotField;
  }

  //---------------------------------------------------------------------------
  private void processPickList(HttpServletRequest request, HttpServletResponse response)
    throws DataServerException, JSONException, IOException
  {
    JSONObject result = new JSONObject();

    String fieldFullName = getParameter(request, "field_full_name");
    String function = StringUtil.emptyToNull(getParameter(request, "interval_function"));
    String dataSourceFunction = StringUtil.emptyToNull(getParameter(request, PARAMETER_DATA_SOURCE_FUNCTION));
    String area = StringUtil.emptyToNull(getParameter(request, PARAMETER_AREA));

    StringArray pickList = generatePickList(fView, fieldFullName, function, area, dataSourceFunction);

    // one more value than the maximum is queried to detect truncation
    boolean truncated = false;
    // The query asks for one row more than the 5000 that are shown, to detect that there were
    // more. For example, 5001 rows means index 5000 is dropped and truncated is true; exactly 5000
    // rows are returned whole with truncated false.
    if (pickList.size() == 5001)
    {
      pickList.remove(5000);
      truncated = true;
    }

    result.put("truncated", truncated);
    result.put("pickList", pickList);
    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  public static StringArray generatePickList(View view, String fieldFullName, String function, String area, String dataSourceFunction)
    throws DataServerException, JSONException
  {
    StringArray pickList = new StringArray();
    // Composite views are the only mashup views that get a pick list. Other mashups return an
    // empty list without querying.
    if (view instanceof AbstractMashupView && !(view instanceof CompositeView))
      return pickList; // no pick list for mashups other than composite views
    Query query = new Query(view.getViewTableDescriptor());
    try
    {
      query.addCondition(view.getFilter());

      DataSourceFunction dsf = dataSourceFunction == null ? null : DataSourceFunction.fromJSON(new JSONObject(dataSourceFunction));
      query.addGroupBy(fieldFullName, function, fieldFullName, null, null, false, dsf);
      query.addOrderBy(fieldFullName, function, null, "ascending", null);

      // This must stay one above the display limit checked in processPickList.
      query.setLimit(5001);
      query.query();

      // handle special formatting for values like time, hour of day etc.
      FieldDescriptor field = query.getQueryDefinition().getGroupByTableDescriptor().getField(0);
      String type = field.getType();
      ChoiceList choices = field.getChoiceList();

      // use the pivot formatter for the values
      Formatter formatter = new PivotQueryFormatter(view, area, function, type, null, choices).getFormatter();
      // get the name of the field in the group by clause to use to register the formatter
      String alias = query.getQueryDefinition().getGroupByTableDescriptor().getField(0).getName();
      // The formatter is registered under the group-by alias, because that is the name the rows
      // are read back with.
      query.setFormatter(alias, formatter);

      // add pick list values
      while (query.next())
      {
        String value = query.getFormattedValue(alias);
        pickList.add(value);
      }
    }
    finally
    {
      // The query is closed even when the formatter setup or the row reading throws.
      query.close();
    }
    return pickList;
  }

  //---------------------------------------------------------------------------
  private void processValidateCalculatedValue(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException
  {
    JSONObject result = new JSONObject();

    // get params
    String calculation = getParameter(request, "calculation");
    String pivotFieldId = getParameter(request, "pivotFieldId");
    boolean edit = getBooleanParameter(request, "edit");

    if (!checkWriteAccess(response))
      return;

    // parse the calculation expression
    Expression expression = ExpressionParser.parseCalculatedValue(calculation);
    // change labels to pivot field ids;
    // this is for formulas that use other fields like "(rev - cost)/rev" or "if(rev > 1000, 'very good', 'so-so')"
    StringSet valueFields = expression.getPivotFieldIds();
    // Labels are turned into ids here as on save, so the circular check sees the same ids that
    // would be stored.
    StringHashMap map = locatePivotFields(valueFields);
    expression.substitutePivotFieldIds(map);

    // A new calculated value has no id yet, so only edits are checked for cycles.
    if (edit)
      // check for circular reference
      checkCalculatedValueForCircularReferences(fPivot, pivotFieldId, expression);

    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  private void processValidateCalculatedColumn(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException
  {
    JSONObject result = new JSONObject();

    // get params
    String calculatedColumnId= getParameter(request, "calculatedColumnId");
    String calculation = getParameter(request, "calculation");
    boolean edit = getBooleanParameter(request, "edit");

    if (!checkWriteAccess(response))
      return;

    // parse the calculation expression
    Expression expression = ExpressionParser.parseCalculatedColumn(calculation);

    // Only an edited column can be part of a cycle, because a new one has no label that others
    // refer to yet.
    if (edit)
    {
      // find the calculated column being edited
      IRow calculatedColumn = getCalculatedColumnById(calculatedColumnId);
      // check for circular reference
      checkCalculatedColumnForCircularReferences(calculatedColumn, expression);
    }

    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  // check for circular reference
  private void checkCalculatedColumnForCircularReferences(IRow calculatedColumn, Expression expression)
    throws DataServerException, JSONException
  {
    checkCalculatedColumnForCircularReferences(calculatedColumn, expression, new StringSet());
  }

  //---------------------------------------------------------------------------
  // check for circular reference
  private void checkCalculatedColumnForCircularReferences(IRow calculatedColumn, Expression expression, StringSet checked)
    throws DataServerException, JSONException
  {
    // A reference to the label of the column being checked is a cycle at any depth, because the
    // recursion always passes the original column.
    StringSet requiredLabels = expression.getRequiredLabels();
    for (String requiredLabel : requiredLabels)
    {
      if (requiredLabel.equals(calculatedColumn.getValue("label")))
        throw new QueryException("Calculated column has circular or self reference.", null);

      // The checked set stops a label being expanded twice. This keeps the recursion finite even
      // when other columns already refer to each other.
      if (checked.contains(requiredLabel))
        continue;

      checked.add(requiredLabel);

      // find the calculated column for the given label at the given level
      String levelFieldId = calculatedColumn.getValue("level_field");

      // Labels are resolved only among calculated columns at the same level field. A label with no
      // such column is not a calculated column and ends that branch.
      IRow requiredCalculatedColumn = findCalculatedColumnWithLabelAtLevel(fPivot, requiredLabel, levelFieldId);
      if (requiredCalculatedColumn == null)
        continue;

      String calculation = requiredCalculatedColumn.getValue("calculation");
      Expression subExpression = Expression.fromJSONString(calculation);
      checkCalculatedColumnForCircularReferences(calculatedColumn, subExpression, checked);
    }
  }

  //---------------------------------------------------------------------------
  // maps each value field label to the id of its pivot field
  private StringHashMap locatePivotFields(StringSet valueFields)
    throws QueryException
  {
    StringHashMap map = new StringHashMap();
    for (String label : valueFields)
    {
      // Each label in the formula is mapped to the id of the value field with that label.
      String id = fPivot.findValueFieldByLabel(label).getUniqueId();
      map.put(label, id);
    }
    return map;
  }

  //---------------------------------------------------------------------------
  // check for circular reference; throws a QueryException if the expression refers to
  // <pivotFieldId>, directly or through other calculated fields
  private static void checkCalculatedValueForCircularReferences(Pivot pivot, String pivotFieldId, Expression expression)
    throws DataServerException, JSONException
  {
    checkCalculatedValueForCircularReferences(pivot, pivotFieldId, expression, new StringSet());
  }

  //---------------------------------------------------------------------------
  // check for circular reference
  private static void checkCalculatedValueForCircularReferences(Pivot pivot, String pivotFieldId, Expression expression, StringSet checked)
    throws DataServerException, JSONException
  {
    StringSet valueFields = expression.getPivotFieldIds();
    for (String id : valueFields)
    {
      // Any path from the expression back to pivotFieldId is a cycle. This is the only place the
      // check throws.
      if (id.equals(pivotFieldId))
        throw new QueryException("Calculated value has circular or self reference.", null);

      // skip ids already checked
      if (checked.contains(id))
        continue;

      checked.add(id);

      IRow pivotField = pivot.getPivotRowById(id);
      // Ids that no longer exist and ids of non-calculated fields have no sub-expression to
      // follow.
      if (pivotField == null || !pivotField.getValue("type").equals("calculated"))
        continue;

      String calculation = pivotField.getValue("calculation");
      Expression subExpression = Expression.fromJSONString(calculation);
      checkCalculatedValueForCircularReferences(pivot, pivotFieldId, subExpression, checked);
    }
  }

  //---------------------------------------------------------------------------
  @Override
  protected JSONObject getLiveData()
    throws QueryException, JSONException, IOException, DataServerException
  {
    // Built anew on every call, with the current export flag. The accessors below read from the
    // latest instance.
    fPivotLiveData = new PivotLiveData(fView, isGuest(), getDataSourceUrlParameter(), fRequest, fExportData);
    fPivotLiveData.setIgnoreCompanySeparation(isIgnoreCompanySeparation());
    return fPivotLiveData.getLiveData();
  }

  //---------------------------------------------------------------------------
  // this method provides drill-through for pivot. The data is displayed in a new view.
  public void processPivotDrillThrough(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException, NoSuchAlgorithmException
  {
    JSONObject result = new JSONObject();

    // load request parameters
    String rowValues = getParameter(request, PARAMETER_S_ROW_VALUES);
    String columnValues = getParameter(request, PARAMETER_S_COLUMN_VALUES);
    // page_value is read without the getParameter helper and passed on as is; it may be null.
    String pageValue = request.getParameter("page_value");
    String type = getParameter(request, PARAMETER_S_TYPE);

    if (!fView.canDrillThrough())
    {
      result.put("message", "You do not have the necessary role to perform this action");
      writeJSONOutput(response, result, false);
      return;
    }

    // A system administrator may act here only on views whose ds_tenant is null or equals this
    // fixed tenant id. Other tenants' views require impersonating the user.
    if (DataServer.isSystemAdmin() && fViewRow.getValue("ds_tenant") != null && !fViewRow.getValue("ds_tenant").equals("505085b4920e4e9baffcc1260db09f65"))
    {
      result.put("message", "To drill through on a user view, please impersonate the user");
      writeJSONOutput(response, result, false);
      return;
    }

    // These checks run in order: role, administrator tenant, parameters, frozen state. The first
    // failure is the message returned.
    if (rowValues == null || columnValues == null || type == null)
    {
      result.put("message", "Action failed due to missing or invalid parameter");
      writeJSONOutput(response, result, false);
      return;
    }

    // Only a view that is both published and frozen is refused.
    if (StringUtil.checkTrue(fViewRow.getValue("published")) && fView.isFrozen())
    {
      result.put("message", "Drill-through is not available for a frozen view");
      writeJSONOutput(response, result, false);
      return;
    }

    String[] rowValueArray = JSONUtil.stringArray(new JSONArray(rowValues));
    String[] columnValueArray = JSONUtil.stringArray(new JSONArray(columnValues));

    DrillThrough drill = new DrillThrough(fView);
    IRow drillThroughView = drill.drillThrough(type, rowValueArray, columnValueArray, pageValue, null);

    result.put("view", drillThroughView.getUniqueId());
    result.put("name", drillThroughView.getValue("name"));

    // for ajax requests return the id of the drill-through view; otherwise redirect to it
    if (request.getParameter("s_ajax") != null)
      writeJSONOutput(response, result, true);
    else
    {
      // pass the data source parameter on to the drill-through view
      String url = "/pub/view/" + drillThroughView.getUniqueId();
      String dataSourceUrlParameter = request.getParameter("s_data_source");
      // The data source parameter is URL-encoded before it is appended to the URL.
      if (!StringUtil.empty(dataSourceUrlParameter))
        url += ("?s_data_source=" + URLEncoder.encode(dataSourceUrlParameter, "UTF-8"));
      // Parameters whose names start with "s_" are treated as system parameters and are not
      // copied. s_data_source is added separately above.
      url = copyNonSystemParameters(url, request);
      response.sendRedirect(url);
    }
  }

  //---------------------------------------------------------------------------
  private void processScorecardFromCell(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException
  {
    JSONObject result = new JSONObject();

    String rowValues = getParameter(request, "row_values");
    String columnValues = getParameter(request, "column_values");
    String newLabel = getParameter(request, "label");
    boolean addToFavorites = getBooleanParameter(request, "add_to_favorites");

    // The label is required. If it is missing, nothing else is checked and validateRequired
    // handles the response.
    if (!validateRequired(newLabel))
      return;

    if (!fView.canCopy())
    {
      result.put("message", "You do not have the necessary role to perform this action");
      writeJSONOutput(response, result, false);
      return;
    }

    // The same administrator tenant restriction as for drill-through applies.
    if (DataServer.isSystemAdmin() && fViewRow.getValue("ds_tenant") != null && !fViewRow.getValue("ds_tenant").equals("505085b4920e4e9baffcc1260db09f65"))
    {
      result.put("message", "To create a scorecard, please impersonate the user");
      writeJSONOutput(response, result, false);
      return;
    }

    if (rowValues == null || columnValues == null)
    {
      result.put("message", "Action failed due to missing or invalid parameter");
      writeJSONOutput(response, result, false);
      return;
    }

    if (StringUtil.checkTrue(fViewRow.getValue("published")) && fView.isFrozen())
    {
      result.put("message", "Create scorecard not available for a frozen view");
      writeJSONOutput(response, result, false);
      return;
    }

    String[] rowValueArray = JSONUtil.stringArray(new JSONArray(rowValues));
    String[] columnValueArray = JSONUtil.stringArray(new JSONArray(columnValues));

    ViewToScorecard generator = new ViewToScorecard(fView);
    generator.setLabel(newLabel);
    ScorecardView scorecard = generator.convertPivotCellToScorecard(rowValueArray, columnValueArray, addToFavorites);

    IRow scorecardViewRow = scorecard.getViewRow();

    // return the id, name and label of the new scorecard
    result.put("newId", scorecardViewRow.getUniqueId());
    result.put("newName", scorecardViewRow.getValue("name"));
    result.put("newLabel", scorecardViewRow.getValue("label"));
    result.put("addToFavorites", addToFavorites);
    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  private void processUseThisCellForScorecard(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException
  {
    String rowValues = getParameter(request, "row_values");
    String columnValues = getParameter(request, "column_values");

    // This needs both cell coordinates, a pivot view, and this view being a scorecard input view.
    if (rowValues == null || columnValues == null || !fView.isViewTypePivot() || !View.isScorecardInputView(fViewRow))
    {
      writeJSONUserError(response, "Action failed due to missing or invalid parameter");
      return;
    }

    IRow scorecardRow = View.getAbstractMashupViewForInputView(fViewRow.getUniqueId());
    // Write access is checked on the scorecard that owns this input view, not on this view.
    if (!new ViewSecurity(scorecardRow).canWrite())
    {
      writeJSONUserError(response, "You do not have the necessary role to perform this action");
      return;
    }

    String[] rowValueArray = JSONUtil.stringArray(new JSONArray(rowValues));
    String[] columnValueArray = JSONUtil.stringArray(new JSONArray(columnValues));

    ViewToScorecard generator = new ViewToScorecard(fView);
    ScorecardView scorecard = generator.useThisCellForScorecard(rowValueArray, columnValueArray);

    IRow scorecardViewRow = scorecard.getViewRow();
    // The scorecard is marked as changed, not this view.
    markViewAsChanged(scorecardViewRow);

    JSONObject result = new JSONObject();
    result.put("scorecardId", scorecardViewRow.getUniqueId());
    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  // this method provides drill-through for chart. The data is displayed in a new view.
  public void processChartDrillThrough(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException, NoSuchAlgorithmException
  {
    JSONObject result = new JSONObject();
    String values = getParameter(request, PARAMETER_S_VALUES);

    if (!fView.canDrillThrough())
    {
      result.put("message", "You do not have the necessary role to perform this action");
      writeJSONOutput(response, result, false);
      return;
    }

    if (DataServer.isSystemAdmin() && fViewRow.getValue("ds_tenant") != null && !fViewRow.getValue("ds_tenant").equals("505085b4920e4e9baffcc1260db09f65"))
    {
      result.put("message", "To drill through on a user view, please impersonate the user");
      writeJSONOutput(response, result, false);
      return;
    }

    if (values == null)
    {
      result.put("message", "Action failed due to missing or invalid parameter");
      writeJSONOutput(response, result, false);
      return;
    }

    if (StringUtil.checkTrue(fViewRow.getValue("published")) && fView.isFrozen())
    {
      result.put("message", "Drill-through is not available for a frozen view");
      writeJSONOutput(response, result, false);
      return;
    }

    JSONObject json = new JSONObject(values);

    DrillThrough drill = new DrillThrough(fView);
    IRow drillThroughView = drill.drillThrough("chart", null, null, null, json);

    result.put("view", drillThroughView.getUniqueId());
    result.put("name", drillThroughView.getValue("name"));

    // for ajax requests return the id of the drill-through view; otherwise redirect to it
    if (request.getParameter("s_ajax") != null)
      writeJSONOutput(response, result, true);
    else
    {
      // pass the data source parameter on to the drill-through view
      String url = "/pub/view/" + drillThroughView.getUniqueId();
      String dataSourceUrlParameter = request.getParameter("s_data_source");
      if (!StringUtil.empty(dataSourceUrlParameter))
        url += ("?s_data_source=" + URLEncoder.encode(dataSourceUrlParameter, "UTF-8"));
      url = copyNonSystemParameters(url, request);
      response.sendRedirect(url);
    }
  }

  //---------------------------------------------------------------------------
  private String copyNonSystemParameters(String url, HttpServletRequest request)
    throws UnsupportedEncodingException
  {
    Enumeration<String> e = request.getParameterNames();
    while (e.hasMoreElements())
    {
      String parameterName = e.nextElement();
      // The "s_" prefix marks system parameters such as s_action and s_ajax. These must not reach
      // the drill-through view.
      if (parameterName.startsWith("s_"))
        continue;
      String value = request.getParameter(parameterName);
      url = StringUtil.addURLQueryParameter(url, parameterName, value);
    }
    return url;
  }

  //---------------------------------------------------------------------------
  public void processDrillDown(HttpServletRequest request, HttpServletResponse response)
    throws QueryException, JSONException, IOException, DataServerException
  {
    JSONObject result = new JSONObject();

    // load request parameters
    String type = getParameter(request, "type");
    String pivotFieldId = getParameter(request, "pivot_field_id");
    String drillTo = getParameter(request, "drill_to");
    String drillToLabel = getParameter(request, "drill_to_label");
    boolean drillToInView = getBooleanParameter(request, "drill_to_in_view");
    String focus = getParameter(request, "focus");
    String intervalFunction = getParameter(request, "intervalFunction");
    String datatype = getParameter(request, "datatype");
    String values = getParameter(request, "values");
    String pageValue = request.getParameter("page_value");

    if (!fView.canDrillDown())
    {
      result.put("message", "You do not have the necessary role to perform this action");
      writeJSONOutput(response, result, false);
      return;
    }

    // The same administrator tenant restriction as for drill-through applies.
    if (DataServer.isSystemAdmin() && fViewRow.getValue("ds_tenant") != null && !fViewRow.getValue("ds_tenant").equals("505085b4920e4e9baffcc1260db09f65"))
    {
      result.put("message", "To drill down on a user view, please impersonate the user");
      writeJSONOutput(response, result, false);
      return;
    }

    if (pivotFieldId == null || drillTo == null || type == null)
    {
      result.put("message", "Action failed due to missing or invalid parameter");
      writeJSONOutput(response, result, false);
      return;
    }

    if (StringUtil.checkTrue(fViewRow.getValue("published")) && fView.isFrozen())
    {
      result.put("message", "Drill-down is not available for a frozen view");
      writeJSONOutput(response, result, false);
      return;
    }

    // for chart views the drilled element is described by the JSON object in values
    String viewType = fView.getViewType();
    // values is parsed only for chart views. Other view types pass null as the drilled element.
    JSONObject json = viewType.equals("chart") ? new JSONObject(values) : null;
    IRow drillDownView = DrillDown.getDrillDown(fView).drillDown(viewType, type, pivotFieldId, datatype, drillTo, drillToLabel, drillToInView, focus, intervalFunction, pageValue, json);

    result.put("view", drillDownView.getUniqueId());
    result.put("name", drillDownView.getValue("name"));
    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  // update references to the label if the name of the level label is changed
  private JSONArray updateCalculatedColumnReferences(IRow calculatedColumn, String oldLabel, String newLabel)
    throws DataServerException, JSONException
  {
    // Rewrites the old label to the new one in every calculated column that refers to it. Returns
    // the rewritten columns that share this column's level field, with their calculation converted
    // to text.
    JSONArray effected = new JSONArray();
    String levelFieldId = calculatedColumn.getValue("level_field");

    // make a copy of the calculated column with the old label since
    // we have to scan the rest of the columns that have the old label
    IRow clone = ((Row) calculatedColumn).makeCopy();
    clone.setValue("label", oldLabel);
    // get calculated columns that are to be updated, i.e. use the old label
    StringSet set = PivotQueryCalculateColumns.getDependentCalculatedColumnsIds(fPivot, clone);
    // update references to the old label replacing them with the new label in each dependent column
    for (String id : set)
    {
      boolean sameLevel = false; // whether the dependent column is at the same level; such columns are returned
      IRow dependent = getCalculatedColumnById(id);
      String calculation = dependent.getValue("calculation");
      Expression expression = Expression.fromJSONString(calculation);
      if (dependent.getValue("level_field").equals(levelFieldId))
      {
        // Index 0 addresses the leaf level of the dependent column's own level field.
        expression.replaceLabel(oldLabel, newLabel, 0); // use "0" to represent leaf column name
        sameLevel = true;
      }
      String otherFields = dependent.getValue("other_fields");
      if (!StringUtil.empty(otherFields))
      {
        String[] otherFieldIds = StringUtil.splitCSV(otherFields);
        for (int i = 0; i < otherFieldIds.length; i++)
          if (otherFieldIds[i].equals(levelFieldId))
          {
            // Level indexes follow other_fields, shifted by one because 0 is the leaf. For
            // example, with other_fields "a,b" and levelFieldId equal to "b", i is 1 and the index
            // is 2.
            int index = i + 1; // offset to account for the "0" level label for the leaf level
            expression.replaceLabel(oldLabel, newLabel, index);
          }
      }
      dependent.setValue("calculation", expression.toJSONString());
      dependent.update();
      // Every dependent is rewritten and saved, but only those at the same level are returned to
      // the UI in "effectedItems".
      if (sameLevel)
      {
        JSONObject cc = JSONUtil.rowToJSON(dependent); // this will be used to update the list of calc columns in UI
        // convert calculation from JSON string to mashup expression, so it can be seen in the UI
        calculationToString(cc);
        effected.put(cc);
      }
    }

    return effected;
  }

  //---------------------------------------------------------------------------
  // deletes the coloring rule of the value field with the given label
  private void processDeleteColoringRule(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, NumberFormatException, DataServerException, ParseException
  {
    if (!checkWriteAccess(response))
      return;

    // get label
    String label = getParameter(request, "label");

    // remove rule
    Coloring coloring = fView.getColoring();
    coloring.deleteRuleForValueField(label);

    markViewAsChanged();
    writeJSONOutput(response, null, true);
  }

  //---------------------------------------------------------------------------
  // coloring rules are added by user to value fields like Revenue
  private void processSetColoringRule(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, NumberFormatException, DataServerException, ParseException
  {
    JSONObject result = new JSONObject();

    if (!checkWriteAccess(response))
      return;

    // a rule can be set for a value field of the pivot only
    String label = getParameter(request, "label");
    // Coloring rules apply only to an existing value field with this label.
    IRow valueField = fPivot.findValueFieldByLabel(label, false);
    if (valueField == null)
    {
      result.put("message", "Error: couldn't find the field to which the coloring rule is being applied");
      writeJSONOutput(response, result, false);
      return;
    }
    String dataType = getParameter(request, "dataType"); // validated in validate()

    // create new coloring rule object and validate it
    ColoringRule binning = new ColoringRule(this, request);
    // The rule is validated before any rule row is read or created. A rule that fails validation
    // never reaches the database.
    binning.validate(dataType);

    boolean update = getBooleanParameter(request, "update");

    // create/update rule
    Coloring coloring = fView.getColoring();
    if (update)
    {
      // rule_id is required when update is true, and it must name an existing coloring rule of
      // this view.
      String ruleId = getParameter(request, "rule_id"); // this is set when update is set to true
      IRow coloringRule = coloring.getColoringRules().findRow("ds_id", ruleId);
      if (coloringRule == null)
      {
        result.put("message", "Error: coloring rule not found");
        writeJSONOutput(response, result, false);
        return;
      }
      binning.updateColoringRule(coloringRule);
      coloringRule.update();
    }
    else
    {
      // A new rule starts as an empty system-table row. It is filled from the request, then
      // attached to the value field by label.
      IRow coloringRule = new Row(DataServer.getSystemTableDescriptor("as_coloring_rule"));
      binning.updateColoringRule(coloringRule);
      // add the new coloring rule to the view for the field
      coloring.addPivotColoringRule(coloringRule, label);
    }

    markViewAsChanged();
    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  private void processGetValueFieldDataType(HttpServletRequest request, HttpServletResponse response)
    throws JSONException, IOException, DataServerException
  {
    JSONObject result = new JSONObject();

    if (!checkWriteAccess(response))
      return;

    // get params
    String label = getParameter(request, "label");

    // get pivot field for the specified label
    IRow valueField = fPivot.findValueFieldByLabel(label, false);
    if (valueField == null)
    {
      result.put("message", "Error: couldn't find the field to which the coloring rule is being applied");
      writeJSONOutput(response, result, false);
      return;
    }
    String dataType = fPivot.getValueFieldDataType(valueField);
    result.put("dataType", dataType);

    writeJSONOutput(response, result, true);
  }

  //---------------------------------------------------------------------------
  protected static IRow findCalculatedColumnWithLabelAtLevel(Pivot pivot, String label, String levelFieldId)
    throws QueryException
  {
    // Labels are unique only within a level field, so the search is narrowed to that level first.
    RowSet rows = pivot.getCalculatedColumns().filter("level_field", levelFieldId);
    return rows.findRow("label", label);
  }

  //---------------------------------------------------------------------------
  public boolean isExportData()
  {
    return fExportData;
  }

  //---------------------------------------------------------------------------
  public void setExportData(boolean exportData)
  {
    this.fExportData = exportData;
  }

  //---------------------------------------------------------------------------
  public RowSet getRowSet()
  {
    // These accessors return null until getLiveData has run on this instance.
    return fPivotLiveData == null ? null : fPivotLiveData.getRowSet();
  }

  //---------------------------------------------------------------------------
  public PivotQueryColumnArray getColumns()
  {
    return fPivotLiveData == null ? null : fPivotLiveData.getColumns();
  }

  //---------------------------------------------------------------------------
  public JSONArray getAdditionalColumnHeadings()
  {
    return fPivotLiveData == null ? null : fPivotLiveData.getAdditionalColumnHeadings();
  }
}
