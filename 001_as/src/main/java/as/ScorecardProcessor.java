/*
 * Serves every request made against a scorecard view, choosing a handler from the third path item
 * or the s_action parameter: editing items, setting coloring rules, drilling down, listing item
 * and input-view metadata, or rendering the view page. process stores the request and response in
 * fields before any handler runs, and the handlers read those fields and the fView/fViewRow loaded
 * by findView. Live data comes from getLiveData, which runs a ScorecardQuery and then passes each
 * item row through that query's ScorecardCalculator. Editing handlers persist rows with update(),
 * call markViewAsChanged, and reply with JSON through writeJSONOutput carrying a success flag.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IRow;
import ds.JSONUtil;
import ds.Processor;
import ds.QueryException;
import ds.Row;
import ds.RowSet;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScorecardProcessor extends AbstractViewProcessor
{
	public static final String INSUFFICIENT_DATA_FOR_SCORECARD_CALCULATION = "Insufficient Data for scorecard calculation";

	private static final String PARAMETER_SPARKLINE = "sparkline";
	private static final String ACTION_EDIT_ITEM = "edit_item";

	/**
	 * Key that enrichItemData adds to each item's JSON, holding the display label for the item's
	 * kind, such as "Main Indicator", or a label derived from a secondary indicator's name.
	 */
	private static final String SCORECARD_ITEM_EXT_TYPE_LABEL = "ext_type_label";

	/**
	 * This key and the next two are filled by enrichCalculationInfo when an item's calculation
	 * holds a single three-part variable.
	 */
	private static final String INPUT_VIEW_NUMBER = "input_view_number";
	private static final String CALCULATION_FUNCTION = "calculation_function";
	private static final String DATA_ITEM_COORDINATES = "data_item_coordinates";
	private static final String ITEM_DATA = "item_data";
	/**
	 * Keys in the fields response: the item list under ITEM_DATA and the input-view list under
	 * INPUT_VIEWS.
	 */
	private static final String INPUT_VIEWS = "input_views";
	private static final String CALCULATION = "calculation";
	private static final String CALCULATION_NAME = "calculation_name";
	private static final String FIELD_LABELS = "field_labels";
	/**
	 * Key under which each input view lists the calculations it supports, each one an object with
	 * CALCULATION, CALCULATION_NAME and FIELD_LABELS.
	 */
	private static final String APPLICABLE_FUNCTIONS = "applicable_functions";
	private static final String JS_VIEW_TYPE = "view_type";
	private static final String JS_CHART_TYPE = "chart_type";
	/**
	 * Request parameter naming the indicator an up/down item belongs to; setItemHasUpDown compares
	 * it with "main_indicator" or with a secondary indicator's secondary_indicator_name.
	 */
	private static final String UP_DOWN_ATTACHED_TO = "up_down_attached_to";

	public ScorecardProcessor()
	{
		// Builds a processor with no servlet and no path.
		super((HttpServlet) null, null);
	}

	public ScorecardProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet, servletPath);
	}

	public ScorecardProcessor(Processor p, String path)
	{
		super(p, path);
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException
	{
		// Handlers and helpers read fRequest and fResponse rather than their parameters, so both
		// must be set before any dispatch.
		fRequest = req;
		fResponse = res;

		// When no view is found, nothing further is written here.
		if (!findView())
			return;

		try
		{
			// A "fields" path item takes precedence over any s_action, and an unknown or missing
			// action falls through to rendering the view JSP.
			if (checkPathItem(2, "fields"))
				processFieldsRequest(fRequest, fResponse);
			else if (checkParameter(fRequest, "s_action", "get_data"))
				getData();
			else if (checkParameter(fRequest, "s_action", "drill_down"))
				processDrillDown(fRequest, fResponse);
			else if (checkParameter(fRequest, "s_action", "edit_item"))
				processEditItem(fRequest, fResponse);
			else if (checkParameter(fRequest, "s_action", "set_coloring_rule"))
				processSetColoringRule(fRequest, fResponse);
			else
				dispatchToViewJSP();
		}
		catch (Exception e)
		{
			// Any exception thrown by a handler, including a QueryException for an unknown item
			// id, ends up here and is logged and answered with an error page.
			logExceptionAndReturnErrorPage(e, "error processing scorecard request", fViewId);
		}
	}

	/**
	 * Adds a coloring rule to a scorecard item or updates one, after a write-access check. The
	 * rule is read from the request and validated against the dataType parameter before any row is
	 * touched. With update=true the rule named by rule_id is rewritten in place; otherwise a new
	 * as_coloring_rule row is filled and handed to the view's coloring together with the item. The
	 * reply is an empty JSON object flagged successful.
	 */
	private void processSetColoringRule(HttpServletRequest request, HttpServletResponse response)
			throws JSONException, IOException, NumberFormatException, DataServerException, ParseException
	{
		JSONObject result = new JSONObject();

		if (!checkWriteAccess(response))
			return;

		String itemId = getParameter(request, "scorecard_item_id");
		RowSet items = ((ScorecardView) fView).getItems();
		// The target item is looked up by ds_id among the view's items; an unknown id returns a
		// failure message without changing anything.
		IRow item = items.findRow("ds_id", itemId);

		if (item == null)
		{
			result.put("message", "Error: couldn't find the item to which the coloring rule is being applied");
			writeJSONOutput(fResponse, result, false);
			return;
		}

		String dataType = getParameter(request, "dataType");
		ColoringRule binning = new ColoringRule(this, request);
		binning.validate(dataType);

		boolean update = getBooleanParameter(request, "update");

		Coloring coloring = fView.getColoring();
		if (update)
		{
			// find the existing coloring rule to update
			String ruleId = getParameter(request, "rule_id");
			RowSet rules = coloring.getColoringRules();
			IRow coloringRule = rules.findRow("ds_id", ruleId);
			if (coloringRule == null)
			{
				result.put("message",
						"Error: coloring rule not found");
				writeJSONOutput(fResponse, result, false);
				return;
			}

			binning.updateColoringRule(coloringRule);
			// updateColoringRule only sets values on the row; update() is what stores them.
			coloringRule.update();
		}
		else
		{
			IRow coloringRule = new Row(DataServer.getSystemTableDescriptor("as_coloring_rule"));
			binning.updateColoringRule(coloringRule);
			coloring.addScorecardColoringRule(coloringRule, item);

		}

		// Both branches mark the view as changed before replying.
		markViewAsChanged();
		writeJSONOutput(fResponse, result, true);
	}

	/**
	 * Creates or edits one scorecard item from request parameters. An empty ds_id means a new item
	 * of a validated type made by generateNewItem; otherwise the item is found among the view's
	 * items. A chain of checks stops at the first failure and puts its message in the reply. Only
	 * when all checks pass are the fields written and saved, has_up_down flags refreshed, and
	 * coloring rules removed if coloring no longer uses them. The saved item is returned with its
	 * calculation details.
	 */
	private void processEditItem(HttpServletRequest request, HttpServletResponse response)
			throws IOException, JSONException, DataServerException
	{
		JSONObject result = new JSONObject();

		if (!fView.canWrite())
		{
			result.put("message", "You do not have the necessary role to perform this action");
			writeJSONOutput(fResponse, result, false);
			return;
		}

		String itemDsId = getParameter(request, "ds_id");
		IRow itemToEdit = null;
		if (StringUtil.empty(itemDsId))
		{
			// there is no item DS id, therefore a new item has to be created
			String type = getParameter(request, "type");
			if (!validateChoiceField("as_scorecard_item", "type", type))
			{
				result.put("message", "invalid item type");
				writeJSONOutput(fResponse, result, false);
				return;
			}

			// create an empty scorecard item
			itemToEdit = ((ScorecardView)fView).generateNewItem(type);
		}
		else
		{
			RowSet items = ((ScorecardView) fView).getItems();
			// The scan has no break, so if several items shared an id the last one would be kept.
			for (IRow item : items)
			{
				if (item.getUniqueId().equals(itemDsId))
					itemToEdit = item;
			}

			if (itemToEdit == null)
			{
				// Thrown rather than written as JSON, so process's exception handler produces the
				// error page.
				throw new QueryException("Item not found: " + itemDsId);
			}
		}

		String label = getParameter(request, "label");
		String color = getParameter(request, "color");
		String font = getParameter(request, "font");
		boolean bold = getBooleanParameter(request, "bold");
		boolean italic = getBooleanParameter(request, "italic");
		String position = getParameter(request, "position");
		String order = getParameter(request, "order");
		String calculation = getParameter(request, "calculation");
		String formatType = getParameter(request, "format_type");
		String format = getParameter(request, "format");
		String colorBy = getParameter(request, "color_by");
		String secondaryIndicatorLabel = getParameter(request, "secondary_indicator_label");
		String secondaryIndicatorLabelPosition = getParameter(request, "secondary_indicator_label_position");
		String improvementDirection = getParameter(request, "improvement_direction");
		String upDownStyle = getParameter(request, "up_down_style");
		String sparklineInputViewNumber = getParameter(request, "sparkline_input_view_number");
		String sparklineValueField = getParameter(request, "sparkline_value_field");
		String sparklineWidth = getParameter(request, "sparkline_width");
		String sparklineHeight = getParameter(request, "sparkline_height");
		String sparklineColor = getParameter(request, "sparkline_color");
		String improvingColor = getParameter(request, "improving_color");
		String degradingColor = getParameter(request, "degrading_color");
		String noChangeColor = getParameter(request, "no_change_color");

		String attachedTo = getParameter(request, UP_DOWN_ATTACHED_TO);

		boolean success = true;

		// The item's stored type, not a request parameter, governs the checks below, so a new item
		// has its type from generateNewItem.
		String type = itemToEdit.getValue("type");

		// Validation
		if ((StringUtil.empty(position) && !type.equals("main_indicator"))
				|| (!StringUtil.empty(position)
				&& !validateChoiceField("as_scorecard_item", "position", position)))
		{
			result.put("message", "invalid position");
			success = false;
		}
		else if (!StringUtil.empty(colorBy)
				&& !validateChoiceField("as_scorecard_item", "color_by", colorBy))
		{
			result.put("message", "invalid color by");
			success = false;
		}
		else if (!StringUtil.empty(formatType)
				&& !validateChoiceField("as_scorecard_item", "format_type", formatType))
		{
			result.put("message", "invalid format type");
			success = false;
		}
		else if (!StringUtil.empty(secondaryIndicatorLabelPosition)
				&& !validateChoiceField("as_scorecard_item", "secondary_indicator_label_position", secondaryIndicatorLabelPosition))
		{
			result.put("message", "invalid secondary indicator label position");
			success = false;
		}
		else if (type.equals("main_indicator")
				&& calculation.contains("main_indicator_percent_change_from_trend"))
		{
			result.put("message", "Main indicator calculation cannot refer to the main indicator");
			success = false;
		}
		else if (!StringUtil.empty(improvementDirection)
				&& !validateChoiceField("as_scorecard_item", "improvement_direction", improvementDirection))
		{
			result.put("message", "invalid improvement direction");
			success = false;
		}
		else if (!StringUtil.empty(upDownStyle)
				&& !validateChoiceField("as_scorecard_item", "up_down_style", upDownStyle))
		{
			result.put("message", "invalid up/down style");
			success = false;
		}
		else if (!StringUtil.empty(order) && !validateInteger(response, order, 0, null, "order"))
		{
			return;
		}
		else if (!StringUtil.empty(sparklineInputViewNumber) && !validateInteger(response, sparklineInputViewNumber, 0, null, "sparkline input view number"))
		{
			return;
		}
		else
		{
			// Empty strings are stored as null, while bold and italic are always stored as the
			// text "true" or "false".
			itemToEdit.setValue("label", StringUtil.emptyToNull(label));
			itemToEdit.setValue("color", StringUtil.emptyToNull(color));

			// a plain number is taken as a pixel size
			font = normalizeFontSize(font);

			itemToEdit.setValue("font", font);
			itemToEdit.setValue("position", position);
			itemToEdit.setValue("order", StringUtil.emptyToNull(order));
			itemToEdit.setValue("bold", bold ? "true" : "false");
			itemToEdit.setValue("italic", italic ? "true" : "false");

			// A calculation containing ":pivot_cell:" is not saved, so the item keeps its previous
			// calculation.
			if (!calculation.contains(":pivot_cell:"))
				itemToEdit.setValue("calculation", StringUtil.emptyToNull(calculation));

			itemToEdit.setValue("format_type", StringUtil.emptyToNull(formatType));
			itemToEdit.setValue("format", StringUtil.emptyToNull(format));
			itemToEdit.setValue("color_by", StringUtil.emptyToNull(colorBy));
			itemToEdit.setValue("secondary_indicator_label", StringUtil.emptyToNull(secondaryIndicatorLabel));
			itemToEdit.setValue("secondary_indicator_label_position", StringUtil.emptyToNull(secondaryIndicatorLabelPosition));
			itemToEdit.setValue("improvement_direction", StringUtil.emptyToNull(improvementDirection));
			itemToEdit.setValue("up_down_style", StringUtil.emptyToNull(upDownStyle));
			itemToEdit.setValue("sparkline_input_view_number", StringUtil.emptyToNull(sparklineInputViewNumber));
			itemToEdit.setValue("sparkline_value_field", StringUtil.emptyToNull(sparklineValueField));
			itemToEdit.setValue("sparkline_width", StringUtil.emptyToNull(sparklineWidth));
			itemToEdit.setValue("sparkline_height", StringUtil.emptyToNull(sparklineHeight));
			itemToEdit.setValue("sparkline_color", StringUtil.emptyToNull(sparklineColor));
			itemToEdit.setValue("improving_color", StringUtil.emptyToNull(improvingColor));
			itemToEdit.setValue("degrading_color", StringUtil.emptyToNull(degradingColor));
			itemToEdit.setValue("no_change_color", StringUtil.emptyToNull(noChangeColor));
			// Every value above is held on the row until this update() stores it.
			itemToEdit.update();

			// Saving an up/down item with a calculation recomputes has_up_down on all items from
			// the attached-to parameter.
			if (type.equals("up_down") && !StringUtil.empty(calculation))
				setItemHasUpDown(attachedTo);

			// When coloring is by anything other than coloring_rule, every coloring rule bound to
			// this item is deleted.
			if (!colorBy.equals("coloring_rule"))
			{
				RowSet rules = fView.getColoring().getColoringRules()
						.filter("scorecard_item", itemToEdit.getUniqueId());
				for (IRow rule : rules)
				{
					rule.delete();
				}
			}

			markViewAsChanged();

			// The reply carries the saved row plus the input view number, function and coordinates
			// parsed from its calculation.
			JSONObject itemData = JSONUtil.rowToJSON(itemToEdit);
			enrichCalculationInfo(itemData);
			result.put("item", itemData);
		}

		writeJSONOutput(response, result, success);
	}

	/**
	 * Appends 'px' to a font size that is a plain integer.
	 *
	 * @param font Any valid css font value
	 * @return null for an empty value, the same value if it can't be interpreted as a number,
	 *         otherwise the number with 'px' appended
	 */
	private String normalizeFontSize(String font)
	{
		if (StringUtil.empty(font))
			return null;

		try
		{
			// The parse only tests the value; Integer.parseInt accepts a leading sign, so "14"
			// becomes "14px" and "-2" becomes "-2px", while "12.5" or "1em" fail and are returned
			// unchanged.
			Integer.parseInt(font);
		}
		catch (Exception e)
		{
			return font;
		}

		font = font + "px";
		return font;
	}

	/**
	 * Sets has_up_down to true on the main indicator when attachedTo is "main_indicator", or on
	 * each secondary indicator whose name equals attachedTo, and to false on every other item. For
	 * example, attachedTo "secondary_indicator_2" flags only the secondary indicator of that name
	 * and clears the main indicator.
	 */
	private void setItemHasUpDown(String attachedTo)
			throws QueryException
	{
		RowSet items = ((ScorecardView) fView).getItems();

		for (IRow item : items)
		{
			String type = item.getValue("type");

			if (type.equals("main_indicator") && attachedTo.equals("main_indicator"))
				updateItemUpDown(item, "true");
			else if (type.equals("secondary_indicator")
					&& attachedTo.equals(item.getValue("secondary_indicator_name")))
				updateItemUpDown(item, "true");
			else
				updateItemUpDown(item, "false");
		}
	}

	private void updateItemUpDown(IRow item, String hasUpDown)
			throws QueryException
	{
		// Comparing as booleans means only rows whose flag really changes are written and saved.
		boolean wanted = StringUtil.checkTrue(hasUpDown);
		boolean current = item.getBooleanValue("has_up_down");
		if (wanted != current)
		{
			item.setValue("has_up_down", hasUpDown);
			item.update();
		}
	}

	/**
	 * Builds the JSON used to draw the scorecard: raw query data, the truncation flag, the
	 * calculated items, an optional calculator message, publishing options, the data-source
	 * parameter, the view's formal parameters and a processed subtitle. The subtitle is processed
	 * with an empty map of values.
	 */
	@Override
	protected JSONObject getLiveData() throws JSONException, IOException, DataServerException, ParseException
	{
		JSONObject result = new JSONObject();

		String subtitle = fViewRow.getValue("subtitle");
		String processedSubtitle = null;
		if (!StringUtil.empty(subtitle))
		{
			ViewSubtitle viewSubtitle = new ViewSubtitle(subtitle);
			processedSubtitle = viewSubtitle.process(new StringHashMap());
		}

		ScorecardQuery scorecardQuery = new ScorecardQuery(fView);
		// Company separation must be set before execute, since the query runs inside execute.
		scorecardQuery.setIgnoreCompanySeparation(isIgnoreCompanySeparation());
		JSONArray viewData = scorecardQuery.execute(fRequest, fResponse);

		boolean truncated = scorecardQuery.isTruncated();
		result.put("truncated", truncated);
		result.put("viewData", viewData);

		ScorecardCalculator calculator = scorecardQuery.getCalculator();
		// The calculator is told about truncation before calculateItems uses it.
		calculator.setTruncated(truncated);

		JSONArray items = calculateItems(calculator);
		result.put("items", items);

		String message = calculator.getMessage();
		if (message != null)
			result.put("message", message);

		IRow publishingOptions = fView.getViewPublishing();
		if (publishingOptions != null)
		{
			if (isGuest())
			{
				// This value is set only on the row object here; no update() is called, so it
				// affects what this response reports to a guest.
				publishingOptions.setValue("hide_explore_button", "true");
			}

			result.put("publishingOptions", JSONUtil.rowToJSON(publishingOptions, true));
		}

		if (getDataSourceUrlParameter() != null)
		{
			result.put("dataSourceUrlParameter", getDataSourceUrlParameter());
		}

		result.put("formalParameters", JSONUtil.stringSetToJSONArray(fView.getFormalParameters()));

		if (processedSubtitle != null)
		{
			result.put("processed_subtitle", processedSubtitle);
		}

		return result;
	}

	/**
	 * Creates a drill-down view from the scorecard's input view and either redirects to it or
	 * returns its id and name as JSON. Three checks run first, each ending in an error page: the
	 * user must be allowed to drill down, a system admin is refused on views that have a ds_tenant
	 * other than one fixed tenant id, and a published view that is frozen is refused.
	 */
	public void processDrillDown(HttpServletRequest request, HttpServletResponse response)
			throws QueryException, JSONException, IOException, DataServerException, ServletException
	{
		JSONObject result = new JSONObject();

		if (!fView.canDrillDown())
		{
			errorPage(request, response, "You do not have the necessary role to perform this action");
			return;
		}

		if (DataServer.isSystemAdmin()
				&& fViewRow.getValue("ds_tenant") != null
				&& !fViewRow.getValue("ds_tenant").equals("505085b4920e4e9baffcc1260db09f65"))
		{
			// the system admin may not drill down on views of other tenants
			errorPage(request, response, "To drill down on a user view, please impersonate the user");
			return;
		}

		if (StringUtil.checkTrue(fViewRow.getValue("published"))
				&& fView.isFrozen())
		{
			errorPage(request, response, "Drill-down is not available for a frozen view");
			return;
		}

		// A request without s_ajax is a plain navigation, so it gets a redirect; an AJAX request
		// gets JSON instead.
		boolean openInNewTab = request.getParameter("s_ajax") == null;
		boolean sparkline = getBooleanParameter(request, PARAMETER_SPARKLINE);
		IRow drillDownView = drillDown(openInNewTab, sparkline);

		result.put("view", drillDownView.getUniqueId());
		result.put("name", drillDownView.getValue("name"));

		if (openInNewTab)
		{
			String url = "/pub/view/" + drillDownView.getUniqueId();

			String dataSourceUrlParameter = request.getParameter("s_data_source");
			if (!StringUtil.empty(dataSourceUrlParameter))
			{
				// The data source is URL-encoded as UTF-8 so its value survives as a single query
				// parameter; e.g. "a b" is sent as "a+b".
				url += "?" + "s_data_source" + "=" + URLEncoder.encode(dataSourceUrlParameter, "UTF-8");
			}

			response.sendRedirect(url);
		}
		else
		{
			writeJSONOutput(fResponse, result, true);
		}
	}

	/**
	 * Returns the editor's view of the scorecard after a write check: the items in a fixed display
	 * order with templates for missing ones, each item's coloring rule, and one entry per input
	 * view with its label, view type, chart type and applicable calculations. Naming secondary
	 * indicators and defaulting bold both save item rows, so this read request can change stored
	 * data.
	 */
	private void processFieldsRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException, JSONException, DataServerException
	{
		JSONObject result = new JSONObject();

		if (!fView.canWrite())
		{
			result.put("message", "You do not have the necessary role to perform this action");
			writeJSONOutput(fResponse, result, false);
			return;
		}

		RowSet items = ((ScorecardView) fView).getItems();

		giveNamesToSecondaryIndicators(items);
		setDefaultFontWeight(items);

		JSONArray itemData = JSONUtil.rowsetToJSONArray(items, false);
		// Coloring rules are attached before enrichItemData, while the array still holds only
		// stored rows.
		addColoringRules(itemData);
		itemData = enrichItemData(itemData);

		result.put(ITEM_DATA, itemData);

		JSONArray inputViews = new JSONArray();
		for (View input : ((ScorecardView) fView).getInputViews())
		{
			IRow inputViewRow = input.getViewRow();
			JSONObject inputView = new JSONObject();
			inputView.put("ds_id", inputViewRow.getUniqueId());
			inputView.put("label", inputViewRow.getValue("label"));
			inputView.put(JS_VIEW_TYPE, inputViewRow.getValue("type"));
			inputView.put(JS_CHART_TYPE, input.getChart().getValue("type"));
			addPossibleCalculationMetaData(inputView, input);

			inputViews.put(inputView);
		}

		result.put(INPUT_VIEWS, inputViews);

		writeJSONOutput(fResponse, result, true);
	}

	/**
	 * Attaches to each item that has a ds_id the coloring rule found for it by scorecard_item, as
	 * a coloring_rule object; findRow yields one rule, so at most one is attached per item.
	 */
	private void addColoringRules(JSONArray itemData)
			throws QueryException, JSONException
	{
		RowSet rules = fView.getColoring().getColoringRules();
		for (int i = 0; i < itemData.length(); i++)
		{
			JSONObject item = itemData.getJSONObject(i);
			if (item.has("ds_id"))
			{
				String itemId = item.getString("ds_id");
				IRow rule = rules.findRow("scorecard_item", itemId);
				if (rule != null)
				{
					item.put("coloring_rule", JSONUtil.rowToJSON(rule));
				}
			}
		}
	}

	/**
	 * Lists the calculations an input view can feed. Every chart view gets grand_total; timeline
	 * and category charts that pass canExtractTimelineOrCategoryLatestValue first get latest
	 * value, previous value, percent change from previous value and main-indicator percent change
	 * from trend, all with the same pick list. So a qualifying timeline chart yields five entries,
	 * ending with grand_total. A pivot view gets pivot_cell with an empty label list, and any
	 * other view type an empty array.
	 */
	private void addPossibleCalculationMetaData(JSONObject inputView, View input)
			throws JSONException, DataServerException
	{
		JSONArray applicableFunctions = new JSONArray();

		String viewType = input.getViewRow().getValue("type");

		if (viewType.equals("chart"))
		{
			String chartType = input.getChart().getValue("type");

			if (chartType.equals("timeline") || chartType.equals("category"))
			{
				if (ViewToScorecard.canExtractTimelineOrCategoryLatestValue(input, chartType))
				{
					StringArray pickList = ViewToScorecard.generateTimelineOrCategoryPickList(input);

					JSONObject calc = new JSONObject();
					calc.put(CALCULATION, "latest_value");
					calc.put(CALCULATION_NAME, "Latest Value");
					calc.put(FIELD_LABELS, pickList);
					applicableFunctions.put(calc);

					calc = new JSONObject();
					calc.put(CALCULATION, "previous_value");
					calc.put(CALCULATION_NAME, "Previous Value");
					calc.put(FIELD_LABELS, pickList);
					applicableFunctions.put(calc);

					calc = new JSONObject();
					calc.put(CALCULATION, "percent_change_from_previous_value");
					calc.put(CALCULATION_NAME, "% Change from Previous Value");
					calc.put(FIELD_LABELS, pickList);
					applicableFunctions.put(calc);

					JSONObject calc2 = new JSONObject();
					calc2.put(CALCULATION, "main_indicator_percent_change_from_trend");
					calc2.put(CALCULATION_NAME, "Main Indicator % Change from Trend");
					calc2.put(FIELD_LABELS, pickList);
					applicableFunctions.put(calc2);
				}
			}

			JSONObject grandTotalCalc = new JSONObject();
			grandTotalCalc.put(CALCULATION, "grand_total");
			grandTotalCalc.put(CALCULATION_NAME, "Grand Total");
			grandTotalCalc.put(FIELD_LABELS, ViewToScorecard.generateValueLabelList(input));
			applicableFunctions.put(grandTotalCalc);
		}

		if (viewType.equals("pivot"))
		{
			JSONObject calc = new JSONObject();
			calc.put(CALCULATION, "pivot_cell");
			calc.put(CALCULATION_NAME, "Pivot Cell");
			calc.put(FIELD_LABELS, new StringArray());
			applicableFunctions.put(calc);
		}

		inputView.put(APPLICABLE_FUNCTIONS, applicableFunctions);
	}

	/**
	 * Fills in bold only where it is null: true for main_indicator and title items, false for all
	 * others, saving each changed row. Rows that already hold a value are left alone.
	 */
	private void setDefaultFontWeight(RowSet items)
			throws QueryException
	{
		for (IRow item : items)
		{
			// For previously created items, the value will be null
			if (item.getValue("bold") != null)
				continue;

			String itemType = item.getValue("type");

			if (itemType.equals("main_indicator") || itemType.equals("title"))
				item.setValue("bold", "true");
			else
				item.setValue("bold", "false");

			item.update();
		}
	}

	/**
	 * Names each unnamed secondary indicator after its position among secondary indicators in
	 * row-set order. The counter advances for named ones too, so with three secondary indicators
	 * where only the third lacks a name it becomes "secondary_indicator_3".
	 */
	private void giveNamesToSecondaryIndicators(RowSet items)
			throws QueryException
	{
		int index = 0;

		for (IRow item : items)
		{
			String itemType = item.getValue("type");

			if (itemType.equals("secondary_indicator"))
			{
				index++;

				String name = item.getValue("secondary_indicator_name");
				if (StringUtil.empty(name))
				{
					name = "secondary_indicator_" + index;

					item.setValue("secondary_indicator_name", name);
					item.update();
				}
			}
		}
	}

	/**
	 * Rebuilds the item list in a fixed order: title, subtitle, main indicator, up/down,
	 * sparkline, then secondary indicators. Title and subtitle always appear, as templates if
	 * missing; up/down and a first secondary indicator template appear only when some input view
	 * is a chart, and a sparkline template only for a non-3D timeline chart. Only the first stored
	 * item of each single type is kept, and items of other types are dropped.
	 */
	private JSONArray enrichItemData(JSONArray itemData)
			throws JSONException, QueryException
	{
		JSONArray result = new JSONArray();

		JSONObject title = findItem(itemData, "title");
		if (title == null)
		{
			// if the title is missing, make the template
			title = new JSONObject();
			title.put("type", "title");
			title.put("label", "");
			title.put("position", "above");
			title.put("order", "1");
			title.put("view", fView.getViewRow().getUniqueId());
		}
		// The label is added after the stored-or-template choice, so both kinds carry it.
		title.put(SCORECARD_ITEM_EXT_TYPE_LABEL, "Title");
		result.put(title);

		JSONObject subtitle = findItem(itemData, "subtitle");
		if (subtitle == null)
		{
			// if the subtitle is missing, make the template
			subtitle = new JSONObject();
			subtitle.put("type", "subtitle");
			subtitle.put("label", "");
			subtitle.put("position", "above");
			subtitle.put("order", "2");
			subtitle.put("view", fView.getViewRow().getUniqueId());
		}
		subtitle.put(SCORECARD_ITEM_EXT_TYPE_LABEL, "Subtitle");
		result.put(subtitle);

		JSONObject mainIndicator = findItem(itemData, "main_indicator");
		if (mainIndicator != null)
		{
			mainIndicator.put(SCORECARD_ITEM_EXT_TYPE_LABEL, "Main Indicator");
			// The main indicator, up/down and stored secondary indicators get calculation details;
			// title, subtitle and sparkline do not.
			enrichCalculationInfo(mainIndicator);
			result.put(mainIndicator);
		}

		JSONObject upDown = findItem(itemData, "up_down");
		if (upDown == null && hasChartInputView())
		{
			// if up/down is missing, make the template
			upDown = new JSONObject();
			upDown.put("type", "up_down");
			upDown.put("color_by", "improvement");
			upDown.put("improvement_direction", "higher");
			upDown.put("up_down_style", "arrow");
			upDown.put("view", fView.getViewRow().getUniqueId());
		}
		if (upDown != null)
		{
			upDown.put(SCORECARD_ITEM_EXT_TYPE_LABEL, "Up / Down");
			enrichCalculationInfo(upDown);
			result.put(upDown);
		}

		JSONObject sparkline = findItem(itemData, "sparkline");
		if (sparkline == null && hasTimelineInputViewForSparkline())
		{
			// if sparkline is missing, make the template
			sparkline = new JSONObject();
			sparkline.put("type", "sparkline");
			sparkline.put("sparkline_input_view_number", "");
			sparkline.put("sparkline_value_field", "");
			sparkline.put("sparkline_width", "");
			sparkline.put("sparkline_height", "");
			sparkline.put("sparkline_color", "");
			sparkline.put("position", "below");
			sparkline.put("view", fView.getViewRow().getUniqueId());
		}
		if (sparkline != null)
		{
			sparkline.put(SCORECARD_ITEM_EXT_TYPE_LABEL, "Sparkline");
			result.put(sparkline);
		}

		// With no stored secondary indicators and no chart input, the else loop runs zero times
		// and no secondary entry is added.
		JSONArray secondaryIndicators = findItems(itemData, "secondary_indicator");
		if (secondaryIndicators.length() == 0 && hasChartInputView())
		{
			// If there aren't secondary indicators, make the template so the user can start adding them
			JSONObject secondaryIndicator = new JSONObject();
			secondaryIndicator.put("type", "secondary_indicator");
			secondaryIndicator.put("color_by", "improvement");
			secondaryIndicator.put("improvement_direction", "higher");
			secondaryIndicator.put("position", "right");
			secondaryIndicator.put("format_type", "default");
			secondaryIndicator.put("secondary_indicator_label_position", "left");
			secondaryIndicator.put("view", fView.getViewRow().getUniqueId());
			secondaryIndicator.put(SCORECARD_ITEM_EXT_TYPE_LABEL, "Secondary Indicator 1");
			result.put(secondaryIndicator);
		}
		else
		{
			for (int i = 0; i < secondaryIndicators.length(); i++)
			{
				JSONObject secondaryIndicator = secondaryIndicators.getJSONObject(i);
				secondaryIndicator.put(SCORECARD_ITEM_EXT_TYPE_LABEL,
						StringUtil.labelFromName(secondaryIndicator.getString("secondary_indicator_name")));
				enrichCalculationInfo(secondaryIndicator);
				result.put(secondaryIndicator);
			}
		}

		return result;
	}

	/**
	 * Sparklines are only supported for normal (non-3D) timeline charts.
	 *
	 * @return true if there is one or more such timeline chart input views
	 */
	private boolean hasTimelineInputViewForSparkline()
			throws QueryException
	{
		// Returns on the first qualifying input view; a 3D timeline chart does not count.
		for (View input : ((ScorecardView) fView).getInputViews())
		{
			if (input.getViewType().equals("chart")
					&& input.getChart().getValue("type").equals("timeline")
					&& !input.getPivot().isCategoryOrTimelineChartThreeD())
			{
				return true;
			}
		}

		return false;
	}

	private boolean hasChartInputView()
			throws QueryException
	{
		// True as soon as any input view is a chart, whatever its chart type.
		for (View input : ((ScorecardView) fView).getInputViews())
		{
			if (input.getViewType().equals("chart"))
				return true;
		}

		return false;
	}

	/**
	 * Adds input view number, function and data item coordinates to an item when its calculation
	 * parses to exactly one variable and that variable is three-part. A missing calculation is
	 * treated as empty; calculations with no variable, several variables or a variable of another
	 * form leave the item unchanged.
	 */
	private void enrichCalculationInfo(JSONObject item)
			throws JSONException
	{
		String calculation = "";

		if (item.has(CALCULATION))
			calculation = item.getString(CALCULATION);

		StringSet variables = new TextTemplate().parse(calculation);
		if (variables.size() == 1)
		{
			ScorecardVariable variable = new ScorecardVariable(variables.toArray()[0]);

			if (variable.isThreePartVariable())
			{
				item.put(INPUT_VIEW_NUMBER, variable.getViewIndex());
				item.put(CALCULATION_FUNCTION, variable.getFunction());

				item.put(DATA_ITEM_COORDINATES, variable.getDataItemCoordinates());
			}
		}
	}

	/**
	 * Collects every item of the given type in array order; org.json's getString throws a
	 * JSONException for an item without a type.
	 */
	private JSONArray findItems(JSONArray itemData, String type)
			throws JSONException
	{
		JSONArray result = new JSONArray();

		for (int i = 0; i < itemData.length(); i++)
		{
			if (itemData.getJSONObject(i).getString("type").equals(type))
				result.put(itemData.getJSONObject(i));
		}

		return result;
	}

	/**
	 * Returns the first item of the given type, or null if there is none.
	 */
	private JSONObject findItem(JSONArray itemData, String type)
			throws JSONException
	{
		for (int i = 0; i < itemData.length(); i++)
		{
			if (itemData.getJSONObject(i).getString("type").equals(type))
				return itemData.getJSONObject(i);
		}

		return null;
	}

	private IRow drillDown(boolean openInNewTab, boolean sparkline)
			throws DataServerException, JSONException
	{
		// Drill-down is a straight delegation to createDrillView.
		IRow drillView = createDrillView(openInNewTab, sparkline);
		return drillView;
	}

	/**
	 * Copies the chosen input view into a new view marked as a drill-down child of this scorecard
	 * and saves it. A top-level scorecard (no parent) first has its existing child drill views
	 * deleted. The copy inherits published state, the parent id, ignore_company_separation when it
	 * applies to the parent, the parent's tenant for a system admin, the parent's publishing
	 * options and its published-view grants.
	 */
	private IRow createDrillView(boolean openInNewTab, boolean sparkline)
			throws DataServerException
	{
		if (fViewRow.getValue("parent") == null)
			View.deleteChildDrillViews(fViewRow.getUniqueId(), true);

		String parentId = fViewRow.getUniqueId();
		String parentTenant = fViewRow.getValue("ds_tenant");

		String published = fViewRow.getValue("published");
		IRow publishingOptions = fView.getViewPublishing();

		boolean parentIgnoreCompanySeparation = isIgnoreCompanySeparation(fViewRow);

		ArrayList<View> inputViews = ((ScorecardView) fView).getInputViews();
		// Checked even for a sparkline drill, so a scorecard without input views always fails
		// here.
		if (inputViews.size() == 0)
			throw new QueryException("Drill-down failed. Scorecard view has no input views");

		// A sparkline drill copies the scorecard's sparkline input view; any other drill copies
		// the first input view.
		View input = sparkline
				? ((ScorecardView) fView).getSparklineInputView()
				: inputViews.get(0);

		IRow drillView = input.makeAUserViewCopy(
				getDrillViewName(fViewRow.getValue("name")), getDrillViewLabel(fViewRow.getValue("label")),
				false, false, false);

		drillView.setValue("purpose", "drill_down_view");
		drillView.setValue("published", published);
		drillView.setValue("parent", parentId);
		if (parentIgnoreCompanySeparation)
		{
			drillView.setBooleanValue("ignore_company_separation", true);
		}

		if (DataServer.isSystemAdmin())
		{
			// copy the tenant from the parent view so that the drill view
			// is created in the tenant of the parent view
			drillView.setValue("ds_tenant", parentTenant);
		}

		// The row is saved before the View is built from it and before grants are copied to its
		// id.
		drillView.update();

		View drill = new ViewFactory().getView(drillView);

		if (publishingOptions != null)
		{
			ViewPublishingOptions drillViewPublishingOptions = new ViewPublishingOptions(publishingOptions);
			if (openInNewTab)
			{
				// a drill view opened in a new tab shows its title and subtitle
				drillViewPublishingOptions.setHideTitle(false);
				drillViewPublishingOptions.setHideSubtitle(false);
			}

			drill.setViewPublishingOptions(drillViewPublishingOptions);
		}

		View.copyPublishedViewGrants(parentId, drillView.getUniqueId());

		return drillView;
	}

	/**
	 * Returns the view's own ignore_company_separation flag when it is set; for an input view of
	 * an abstract mashup it falls back to the flag on that mashup view; otherwise false.
	 */
	private boolean isIgnoreCompanySeparation(IRow viewRow)
			throws QueryException
	{
		if (viewRow.getBooleanValue("ignore_company_separation"))
		{
			// simple case: normal view or input for mashup
			return true;
		}

		if (View.isAbstractMashupInputView(viewRow))
		{
			// for an input view of an abstract mashup
			// take instead the value from the abstract mashup view
			IRow top = View.getAbstractMashupViewForInputView(viewRow.getUniqueId());

			return top.getBooleanValue("ignore_company_separation");
		}

		return false;
	}

	/**
	 * Turns each item row into JSON and lets the calculator fill in its value in place, keeping
	 * row-set order. Bold defaults are saved first, and the calculator is given the full item set
	 * before any single item is calculated.
	 */
	private JSONArray calculateItems(ScorecardCalculator calculator) throws JSONException, DataServerException
	{
		JSONArray scorecardItems = new JSONArray();
		ScorecardView scorecard = (ScorecardView) fView;

		RowSet items = scorecard.getItems();
		setDefaultFontWeight(items);
		calculator.setItems(items);

		for (IRow item : items)
		{
			JSONObject scorecardItem = JSONUtil.rowToJSON(item);

			calculator.calculateItem(scorecardItem, item);
			scorecardItems.put(scorecardItem);
		}

		return scorecardItems;
	}
}
