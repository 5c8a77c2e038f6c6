/*
 * Creates user views for a table and fills a view's chart from its pivot layout.
 * createInitialViewForTable either copies the table's default view or builds a new list view
 * through createNewView, createViewRecords and createViewFields, and applies the ServiceNow color
 * scheme when the table's data source is of that type. initChartIfNew reads the view's pivot row,
 * column and value fields and inserts matching as_pivot_field rows with view_type "chart". It
 * picks a timeline or category chart, sets sorting, copies the page field, and then points
 * calculated chart fields at the new chart field ids. View names are made unique by querying
 * as_view for clashing unpublished user or input views.
 */
package as;

import ds.Condition;
import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.FieldDescriptor;
import ds.FieldDescriptorArray;
import ds.IConstants;
import ds.IRow;
import ds.LogicalCondition;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;
import ds.Row;
import ds.RowArray;
import ds.RowSet;
import ds.ServiceNowDataAccess;
import ds.StringHashMap;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import org.json.JSONException;

public class ViewCreator implements IAppConstants, IConstants  {

	public ViewCreator() throws QueryException {
	}
	
	/** 
	 * Create and return an initial view for this table and labeled appropriately
	 */
	public IRow createInitialViewForTable(TableDescriptor td, String name, String label, boolean addToFavorites) throws DataServerException {
		
		// A null label falls back to the table's label. When no name is given, this label also
		// seeds the name.
		String viewLabel = label;
		if (viewLabel == null)
			viewLabel = td.getLabel();
		
		String viewName = name;
		
		// A caller-supplied name is kept here. Without one, the label's disallowed characters are
		// stripped and a number is appended until the name is free, e.g. label "Sales/Q1" gives
		// "SalesQ1", or "SalesQ12" if "SalesQ1" already exists.
		if (viewName == null) {
			viewName = stripBadViewNameCharacters(viewLabel);
			viewName = makeUniqueViewName(viewName);
		}
		
		IRow viewRow = null;
		
		// A table's view whose purpose is "default_view" serves as the template. The fresh-view
		// path only runs when no such view exists.
		IRow defaultViewRow = getDefaultView(td);
		if (defaultViewRow == null) {
			// no default view for the table - create a new list view
			viewRow = createNewView(td, "list", viewName, viewLabel, addToFavorites);
		} else {
			// copy default view row
			viewRow = new ViewFactory().getView(defaultViewRow).makeACopy(viewName, viewLabel, addToFavorites);
			// The copy is turned into a user view and detached from its source_id before being
			// written.
			viewRow.setValue("purpose", "user_view");
			viewRow.setValue("source_id", null);
			viewRow.update();
		}
				
		DataSourceDescriptor dsd = td.getDataSourceDescriptor();
		// The color scheme is applied to whichever view was produced, copied or new.
		if (dsd != null && dsd.getType().equals("servicenow")) {
			RowSet scheme = ChartColorScheme.getByName("servicenow"); // The ServiceNow color scheme
			ChartColorScheme.applyToView(viewRow, scheme);
		}
		

		return viewRow;
	}


	/**
	 * Builds chart pivot fields from the view's pivot fields, but only when the view has at most
	 * one chart row. The first row-area table field becomes the chart category. A second,
	 * differently named table field from the row area, or else from the column area, may become
	 * the chart's column field.
	 */
	public void initChartIfNew(View view, IRow viewRow) throws DataServerException, JSONException {
		
		Pivot pivot = view.getPivot();
		String viewId = viewRow.getUniqueId();
		
		// load all Pivot rows before changing any
		pivot.clearRowsCache();
		pivot.getAggregateRows();
		
		// A view with zero or one chart row is treated as new. More than one means the chart was
		// already set up.
		if (pivot.getChartRows().size() > 1)
			return; // chart data exists so no need to init

		RowSet pivotRows = pivot.getAggregateRows(viewId, "pivot");
		
		IRow categoryField = null;
		String categoryFieldName = null;
		IRow dependentField = null;
		
		// Look for first category field and second category field on row area
		
		for (IRow pivotRow : pivotRows) {
			// Only table_field rows in this area qualify. The loop stops at the second qualifying
			// row, so dependentField stays null if that row has the same name as the category.
			if (!pivotRow.getValue("area").equals("row") || !pivotRow.getValue("type").equals("table_field"))
				continue;
			if (categoryField == null) {
				categoryField = pivotRow;
				categoryFieldName = pivotRow.getValue("name");
			} else {
				if (dependentField == null && !categoryFieldName.equals(pivotRow.getValue("name"))) {
					dependentField = pivotRow;
				}
				break;
			}
		}
		
		// The column area is searched only when the row area did not supply both fields. A
		// category found in rows is kept, e.g. rows [region] plus columns [month] gives category
		// region and dependent month.
		if (categoryField == null || dependentField == null) {
			// Look for first category field and second category field on column area
			for (IRow pivotRow : pivotRows) {
				if (!pivotRow.getValue("area").equals("column") || !pivotRow.getValue("type").equals("table_field"))
					continue;
				if (categoryField == null) {
					categoryField = pivotRow;
					categoryFieldName = pivotRow.getValue("name");
				} else {
					if (dependentField == null && !categoryFieldName.equals(pivotRow.getValue("name"))) {
						dependentField = pivotRow;
					}
					break;
				}

			}
		}
		
		// No table field in either area means nothing is created and the chart row is left
		// untouched.
		if (categoryField == null)
			return; // can't do anything
		
		FieldDescriptor categoryViewField = view.getViewFieldDescriptor(categoryFieldName );
		
		IRow chartRow = view.getChart();
		
		// create chart's row pivot field
		
		
		Query chartPivot = new Query("as_pivot_field");
		// This Query on as_pivot_field serves as an insert buffer. Values are set, insert() writes
		// a row, and clear() resets it for the value and column fields.
		chartPivot.setValue("view", viewId);
		chartPivot.setValue("view_type", "chart");
		chartPivot.setValue("name", categoryField.getValue("name"));
		chartPivot.setValue("variable", categoryField.getValue("variable"));
		chartPivot.setValue("data_source_function", categoryField.getValue("data_source_function"));
		chartPivot.setValue("label", categoryField.getValue("label"));
		chartPivot.setValue("area", "row");
		chartPivot.setValue("order", "1");
		chartPivot.setValue("aggregate", null);
		chartPivot.setValue("options", null);
		chartPivot.setValue("fill_missing_categories", categoryField.getValue("fill_missing_categories"));
		
		// transfer interval function to the chart pivot field
		String intervalFunction;
		boolean isBinning = StringUtil.checkTrue(categoryField.getValue("binning"));

		// Blank is used in place of null so the interval-function checks below can call equals
		// safely.
		intervalFunction = StringUtil.nullToBlank(categoryField.getValue("interval_function"));
		// A timeline is chosen only for a non-binned datetime category whose interval function is
		// not day_of_week, hour_of_day or day_of_month. For example, "month" becomes a timeline
		// with "top_of_month", sorted ascending, while "day_of_week" yields a category chart that
		// keeps "day_of_week".
		if (categoryViewField.getType().equals("datetime") && !isBinning && 
				!unsuitableIntervalFunctionForDatetimeChart(intervalFunction) ) {               
			// use timeline chart and preserve the interval function
			chartRow.setValue("type", "timeline");
			chartPivot.setValue("interval_function", convertIntervalFunction(intervalFunction, "timeline"));
			chartPivot.setValue("sort_direction", "ascending");
		} else {                
			// use category chart and convert interval function if necessary
			chartRow.setValue("type", "category");
			// Binning takes priority over any interval function, and its attributes are copied
			// from the pivot field.
			if (isBinning) {
				// initialize binning attributes from category field
				BinningRow binning = new BinningRow(categoryField);
				binning.applyToRow(chartPivot);
				chartPivot.setValue("binning", "true");
				chartPivot.setValue("interval_function", "binning");
			} 
			else if (unsuitableIntervalFunctionForDatetimeChart(intervalFunction)) 
			{
				chartPivot.setValue("interval_function", convertIntervalFunction(intervalFunction, "category"));
			} 
			else 
			{
				// Reached for a non-datetime category, so no interval function is carried over.
				chartPivot.setValue("interval_function", null);
			}
		}


		chartPivot.setValue("drill_list",categoryField.getValue("drill_list"));
		chartPivot.setValue("format",categoryField.getValue("format"));
		// The chart type is saved before the row field is inserted. The type read back later
		// decides the column field and sorting.
		chartRow.update();

		chartPivot.insert();
		// Clearing drops row-field settings such as interval_function, binning and drill_list, so
		// they don't leak into the value fields. view, view_type and area are then set again.
		chartPivot.clear();

		// create value fields
		chartPivot.setValue("view", viewId);
		chartPivot.setValue("view_type", "chart");
		chartPivot.setValue("area", "value");
		
		// create chart's value field pivot fields from the pivot fields
		// and remember the first visible value field for sorting
		String firstValuePivotRowId = null;
		
		int valueFieldCount = 0;
		IRow firstValueFieldRow = null;
		boolean createdCalculatedValueField = false;
		

		// Every value-area pivot field is copied in its pivot order, hidden ones included.
		for (IRow pivotRow : pivotRows) {
			if (!pivotRow.getValue("area").equals("value"))
				continue;
			
			chartPivot.setValue("name", pivotRow.getValue("name"));
			chartPivot.setValue("variable", pivotRow.getValue("variable"));
			chartPivot.setValue("label", pivotRow.getValue("label"));
			chartPivot.setValue("order", pivotRow.getValue("order"));
			chartPivot.setValue("aggregate", pivotRow.getValue("aggregate"));
			chartPivot.setValue("options", pivotRow.getValue("options"));
			chartPivot.setValue("type", pivotRow.getValue("type"));
			chartPivot.setValue("calculation", pivotRow.getValue("calculation"));
			chartPivot.setValue("calculation_data_type", pivotRow.getValue("calculation_data_type"));
			chartPivot.setValue("calculation_total", pivotRow.getValue("calculation_total"));
			chartPivot.setValue("reference_line_type", pivotRow.getValue("reference_line_type"));
			chartPivot.setValue("reference_line_threshold", pivotRow.getValue("reference_line_threshold"));
			chartPivot.setValue("empty_to_zero", pivotRow.getValue("empty_to_zero"));	
			chartPivot.setValue("hide", pivotRow.getValue("hide"));	
			chartPivot.setValue("format", pivotRow.getValue("format"));	
			
			// Calculated fields hold pivot field ids. The flag makes the method remap those ids to
			// chart ids at the end.
			if (pivotRow.getValue("type").equals("calculated"))
				createdCalculatedValueField = true;
			
			chartPivot.insert();
			// Only visible value fields are counted. The first visible one is remembered together
			// with the id of its just-inserted chart field, for sorting.
			if (!StringUtil.checkTrue(pivotRow.getValue("hide"))) {
				valueFieldCount++;
				if (firstValueFieldRow == null) {
					firstValueFieldRow = pivotRow;
					firstValuePivotRowId = chartPivot.getUniqueId();
				}
			}
		}
		
		boolean columnFieldIsEmpty = true;
		
		// copy pivot area column row to chart column if this is a category chart or the column is not a date/time
		if (valueFieldCount < 2 && dependentField != null) {			
			FieldDescriptor columnViewField = view.getViewFieldDescriptor(dependentField.getValue("name"));
			if (chartRow.getValue("type").equals("category") || !columnViewField.getType().equals("datetime")) {
				chartPivot.clear();
				chartPivot.setValue("view", viewId);
				chartPivot.setValue("view_type", "chart");
				chartPivot.setValue("area", "column");
				// Uses the same period mapping as the category field: year, quarter and month
				// become top_of_ values.
				chartPivot.setValue("interval_function", convertIntervalFunction(dependentField.getValue("interval_function"),
						chartRow.getValue("type")));
				chartPivot.setValue("order", "1");
				chartPivot.setValue("aggregate", null);
				chartPivot.setValue("options", null);
				chartPivot.setValue("sort_direction", "ascending");
				chartPivot.setValue("name", dependentField.getValue("name"));
				chartPivot.setValue("label", dependentField.getValue("label"));
				chartPivot.setValue("variable", dependentField.getValue("variable"));
				chartPivot.setValue("data_source_function", dependentField.getValue("data_source_function"));
				chartPivot.setValue("fill_missing_categories", dependentField.getValue("fill_missing_categories"));
				
				// isBinning is reused for the dependent field. Binning overrides the converted
				// interval function.
				isBinning = StringUtil.checkTrue(dependentField.getValue("binning"));
				if (isBinning) {
					// initialize binning attributes from category field
					BinningRow binning = new BinningRow(dependentField);
					binning.applyToRow(chartPivot);
					chartPivot.setValue("binning", "true");
					chartPivot.setValue("interval_function", "binning");
				} 
				
				chartPivot.setValue("drill_list",dependentField.getValue("drill_list"));
				chartPivot.setValue("format",dependentField.getValue("format"));
				chartPivot.insert();
				
				// This flag decides below whether stacked bars are sorted and whether a pivot sort
				// is added.
				columnFieldIsEmpty = false;
			}
		}
		
		// Sorting is set only on category charts that have a visible value field. Timeline charts
		// keep the ascending sort set on their row field.
		if (firstValueFieldRow != null) {
			if (chartRow.getValue("type").equals("category")) 
			{
				IRow chartCategory = view.getChartCategory();
				// For day_of_week, hour_of_day or day_of_month, categories sort by the category
				// field ascending. Otherwise they sort by the first visible value descending, with
				// stacked bars sorted only when a column field was added.
				if (unsuitableIntervalFunctionForDatetimeChart(intervalFunction)) 
				{
					// use category field for sorting
					chartCategory.setValue("sort_field", categoryField.getValue("name"));
					chartCategory.setValue("sort_direction", "ascending");
				}
				else
				{
					chartCategory.setValue("sort_field", firstValueFieldRow.getValue("name"));
					chartCategory.setValue("sort_direction", "descending");
					chartCategory.setValue("sort_stacked_bars", columnFieldIsEmpty ? "false" : "true");
				}
				chartCategory.update();
				// The options string is the value field's label in double quotes, e.g. Count
				// becomes "Count".
				if (columnFieldIsEmpty && !unsuitableIntervalFunctionForDatetimeChart(intervalFunction)) 
				{
					// also add pivot sort in pivot
					String options = "\"" + firstValueFieldRow.getValue("label") + "\"";
					PivotFieldProcessor.setPivotSort(view, firstValuePivotRowId, null, "descending", options, "true");
				}
			} 
		}

		// copy pivot page area row to chart page
		IRow pageRow = pivotRows.findRow("area", "page");
		if (pageRow != null) {
			pageRow.setValue("view_type", "chart");
			pageRow.insert();
			IRow pivotOptionsRow = view.getPivotOptions();
			boolean animationAll = pivotOptionsRow.getBooleanValue("animation_all");
			chartRow.setBooleanValue("animation_all", animationAll);
			chartRow.update();
		}
		
		if (createdCalculatedValueField || pageRow != null) {
			// external references in calculations may have changed if page and/or calculated field added
			// will not detect introduction of clashing labels, but probably require the user to access chart view to fix this
			pivot.clearRowsCache();
			// The cache is cleared first so getChartRows sees the chart fields inserted above.
			fixChartCalculatedValueReferences(pivot);

		}
	}
	
	/**
	 * Expects a non-null value. The callers pass the blank-for-null interval function.
	 */
	private boolean unsuitableIntervalFunctionForDatetimeChart(String intervalFunction) {
		return (intervalFunction.equals("day_of_week") ||
		   intervalFunction.equals("hour_of_day") ||
		   intervalFunction.equals("day_of_month"));
	}

	
	/**
	 * Throws QueryException before creating anything if the user cannot read the table. The name
	 * is made unique again here, even when the caller supplied it. A favorite is created with no
	 * folder.
	 */
	private IRow createNewView(TableDescriptor td, String viewType, String viewName,
			String viewLabel, boolean addToFavorites) throws DataServerException {
		
		if (!td.canRead())
			throw new QueryException("You do not have the necessary role to view " + td.getName());
				
		viewName = makeUniqueViewName(viewName);
		
		// Create view records
		IRow newView = createViewRecords(viewName, viewLabel, td, viewType );
		
		if (addToFavorites)
			new Favorite().makeViewFavorite(newView, /* folder id */ null);	
		
		return newView;
		
	}


	private IRow createViewRecords(String viewName, String viewLabel, TableDescriptor td, String viewType) throws DataServerException
	{
		// create record in as_view
		
		String purpose = "user_view";
		
		// The view row is inserted first because the field and pivot records take its unique id.
		IRow newViewRow = View.insertView(viewName, viewLabel, td, viewType, purpose );
		
		// create record in as_view_field for the view for each field in the table
		createViewFields(newViewRow, td);
		
		Pivot.createSpecialValuesPivotField(newViewRow, "pivot");
		Pivot.createSpecialValuesPivotField(newViewRow, "chart");
		Pivot.createInitialPivotRow(newViewRow, td, "pivot");
		
		return newViewRow;
	}

	
	/**
	 * Returns the first as_view row for this table with purpose "default_view", or null. The query
	 * is closed in every case.
	 */
	private IRow getDefaultView(TableDescriptor td) throws QueryException {
		Query query = new Query("as_view");
		try {
			query.addCondition("table", td.getId());
			query.addCondition("purpose", "default_view");
			query.query();
			if (!query.next())
				return null;
			return query.getRow();
		}
		finally {
			query.close();
		}
	}

	
	/**
	 * Tries the name as given, then appends 2, 3 and so on, running one query per try, e.g. with
	 * "Orders" and "Orders2" taken it returns "Orders3".
	 */
	private String makeUniqueViewName(String name) throws QueryException {
		String baseName = name;

		String result = name;

		if (exists(name)) {
			int i = 2;

			while (true) {
				name = baseName + i;
				if (!exists(name))
					break;
				i++;
			}
			
			result = name;
		}
		return result;
	}

	/**
	 * A clash is an unpublished view with a user or input purpose that belongs to the current user
	 * or to no user. Published views and other users' views never block a name.
	 */
	private boolean exists(String name) throws QueryException {
		
		Query query = new Query("as_view");
		query.addCondition("name", name);
		query.addCondition("published", "false");
		query.addCondition(new PredicateCondition("purpose", Operator.IN, View.PURPOSE_USER_OR_INPUT));
		Condition condition = new LogicalCondition(
				new PredicateCondition("user", DataServer.getUserDsId()), Operator.OR,
				new PredicateCondition("user", Operator.IS_NULL));
		query.addCondition(condition);
		try {
			query.query();
			return query.hasMore();
		} finally {
			query.close();
		}
	}
	
	/**
	 * Removes backslash, slash, ampersand, angle brackets, question mark and both quote
	 * characters, and leaves spaces, e.g. "A/B & C" becomes "AB  C".
	 */
	public static String stripBadViewNameCharacters(String viewName) {
		viewName = StringUtil.replaceAll(viewName,"\\", "");
		viewName = StringUtil.replaceAll(viewName,"/", "");
		viewName = StringUtil.replaceAll(viewName,"&", "");
		viewName = StringUtil.replaceAll(viewName,"<", "");
		viewName = StringUtil.replaceAll(viewName,">", "");
		viewName = StringUtil.replaceAll(viewName,"?", "");
		viewName = StringUtil.replaceAll(viewName,"\"", "");
		viewName = StringUtil.replaceAll(viewName,"'", "");
		return viewName;
	}
	
	/**
	 * Null or empty input is returned as is. Only year, quarter and month are renamed, and any
	 * other value passes through.
	 */
	private String convertIntervalFunction(String intervalFunction, String chartType) {
		String result = intervalFunction;
		if (StringUtil.empty(result))
			return result;
		
		// convert period names to top-of-period functions
		if (result.equals("year")) {
			result = "top_of_year";
		} else if (result.equals("quarter")) {
			result = "top_of_quarter";
		} else if (result.equals("month")) {
			result = "top_of_month";
		} 
		
		return result;
	}
	
	/**
	 * Inserts one as_view_field per table field in table order, skipping ds_tenant and varbinary
	 * fields. display_order runs 1, 2, and so on. Since fieldOrder is already incremented when
	 * checked, at most View.MAX_VIEW_AUTOCREATE_FIELDS fields are created.
	 */
	public static void createViewFields(IRow newViewRow, TableDescriptor td) throws DataServerException {
		// create record in as_view_field for the view using the fields in the table
		FieldDescriptorArray fields = td.getFieldList();
		int fieldOrder = 1;
		boolean createdHyperLink = false;
		
		RowArray viewFields = new RowArray();
		
		// loop over fields
		Query newViewField = new Query("as_view_field");
		// The view id is set once. The other values are overwritten for each field.
		newViewField.setValue("view", newViewRow.getUniqueId());
		for (FieldDescriptor field : fields) {
			if (field.getName().equals("ds_tenant"))
				continue;
			if (field.getType().equals("varbinary"))
				continue; // don't include documents or images
			
			String fieldName = field.getName();
			
			if ( field.isReferenceField() )
			{
				// Reference fields are stored under their target's full name instead of the field
				// name.
				fieldName = field.getTargetFullName();
			}
			
			newViewField.setValue("name", fieldName);
			newViewField.setValue("label", field.getLabel());
			newViewField.setIntValue("display_order", fieldOrder++);
			// The hyperlink is reset before addHyperlink so a link from the previous field doesn't
			// carry over.
			newViewField.setValue("hyperlink", null);
			ListFieldProcessor.addHyperlink(td, newViewField);
			newViewField.insert();
			// Only hyperlinks on non-reference fields count as an existing link for the ServiceNow
			// rule.
			if (newViewField.getValue("hyperlink") != null)  // a hyperlink was added - need to consider for ServiceNow
			{
				if ( !field.isReferenceField() )
					createdHyperLink = true;
			}
			
			// Copies are kept so a hyperlink can be written back to one of them afterwards.
			viewFields.add(Row.rowFromIRow(newViewField.getRow())); // Remember the new columns
				
			if (fieldOrder > View.MAX_VIEW_AUTOCREATE_FIELDS)
				break;
		}
		
		// Special processing for ServiceNow tables - They want a link on the sys_id field if they don't have another.
		// We will add one only if we don't have another link and only if there is a sys_id field
		DataSourceDescriptor dsd = td.getDataSourceDescriptor();
		if (dsd != null && dsd.getType().equals("servicenow")) {
			// Only the first created field that has no hyperlink gets the sys_id link, and the
			// method returns right after updating it.
			if (!createdHyperLink && td.getField("sys_id") != null) { // There is a sys_id field
				// Find the first on the list that did not have a hyperlink added and add one that ServiceNow wants.
				for (int ii=0; ii < viewFields.size(); ii++) {
					IRow column = viewFields.get(ii);
					String hyperlinkValue = column.getValue("hyperlink");
					if (hyperlinkValue == null) {
						String serviceNowRequiredHyperlink = ServiceNowDataAccess.getHyperlinkURL(dsd, "sys_id", td.getName() );
						column.setValue("hyperlink", serviceNowRequiredHyperlink);
						column.update();
						return;
					}
				}
			}
		}

	}
	
	/**
	 * Each calculated chart field's JSON expression is parsed, its pivot field ids are swapped for
	 * the matching chart field ids, and the result is stored back.
	 */
	private void fixChartCalculatedValueReferences(Pivot pivot) throws DataServerException, JSONException {
		RowSet chartRows = pivot.getChartRows();
		RowSet pivotRows = pivot.getPivotRows();
		for (IRow row : chartRows) {
			if (Pivot.isCalculated(row)) {
				// row is calculated
				String jsonString = row.getValue("calculation");
				Expression expression = Expression.fromJSONString(jsonString);
				StringSet fieldIds = expression.getPivotFieldIds();
				StringHashMap oldIdToNewIdMap = locatePivotFields(pivot, fieldIds, pivotRows, chartRows); 
				expression.substitutePivotFieldIds(oldIdToNewIdMap);
				String newJSONString = expression.toJSONString();
				row.setValue("calculation", newJSONString);
				row.update();
			}
		}
	}
	
	/**
	 * Matches by label. Each id must be a pivot row's ds_id, and that row's label must belong to a
	 * chart value field, whose id becomes the new id.
	 */
	private StringHashMap locatePivotFields(Pivot pivot, StringSet chartVIds, RowSet pivotRows, RowSet chartRows) throws QueryException {
		StringHashMap result = new StringHashMap();
		for (String oldId : chartVIds) {
			IRow pivotValuePivotField = pivotRows.findRow("ds_id", oldId);
			String label = pivotValuePivotField.getValue("label");
			IRow chartValuePivotField = pivot.findValueFieldByLabel(label);
			result.put(oldId, chartValuePivotField.getUniqueId());			
		
		}
		return result;
	}
	
	
}
