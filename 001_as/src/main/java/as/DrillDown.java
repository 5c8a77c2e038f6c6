package as;

import ds.Condition;
import ds.DataServer;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs drill up, drill down and focus-and-drill-down on a pivot field, either in place or on a
 * new drill view.
 */
public class DrillDown extends DrillAction {
	/**
	 * Defaults to false, so a new drill view is created unless setInPlace(true) is called.
	 */
	private boolean fInPlace;

	public DrillDown(View view) throws QueryException {
		super(view);
	}
	
	public static DrillDown getDrillDown(View view) throws QueryException {
		if (view instanceof MashupView)
			return new MashupDrillDown(view);
		return new DrillDown(view);
	}

	/**
	 * Return the drill view. When in place the current view is used, otherwise a new drill view is created.
	 * 
	 * @param viewType
	 *            - pivot or chart
	 * @param type
	 *            - drill_up, drill_down, and focus_and_drill_down
	 * @param pivotFieldId
	 *            - the id of the pivot field you are drilling on
	 * @param datatype
	 *            - the field's assigned datatype
	 * @param drillTo
	 *            - for datetime columns this will be the specific interval function to drill down/up to
	 * @param drillToLabel
	 *            - the label to use for the new pivot field if it is other than the name
	 * @param drillToInView
	 *            - set to true if the drill field already exists in the view
	 * @param values
	 *            - the clicked on values
	 * @throws DataServerException 
	 */
	public IRow drillDown(String viewType, String type, String pivotFieldId, String datatype,
		String drillTo, String drillToLabel, boolean drillToInView, String focus, String intervalFunction,
		String pageValue, JSONObject values) 
		throws DataServerException, JSONException {

		// The clicked field's values are read before the drill view is changed.
		IRow pivotField = fView.getPivot().getPivotRowById(pivotFieldId);
		String fieldName = pivotField.getValue("name");
		String fieldArea = pivotField.getValue("area");
		String fieldOrder = pivotField.getValue("order");
		String fieldSubtotal = pivotField.getValue("subtotal");
		String dataSourceFunction = pivotField.getValue("data_source_function");
		DrillList drillList = new DrillList(pivotField);

		// In place edits the current view row. Otherwise a new drill view is created, which must
		// be saved at the end.
		IRow drillView = (fInPlace) ? fViewRow.getRow() : createDrillView(type);
		boolean needToUpdate = !fInPlace;

		// For datetime, drilling stays on the same field and drillTo is the interval function.
		// Otherwise drillTo names another field and there is no interval function.
		String drillToField = datatype.equals("datetime") ? fieldName : drillTo;
		String drillToIntervalFunction = datatype.equals("datetime") ? drillTo : "";
		// && binds tighter than ||, so this means drill_down, or a focus on a field with a data
		// source function.
		boolean drillDown = type.equals("drill_down") ||
			type.equals("focus_and_drill_down") && dataSourceFunction != null;
		// A drill down places the new field right after the clicked one. Drill up and a plain
		// focus reuse the clicked field's order.
		String drillToFieldOrder = (drillDown) ? StringUtil.addOne(fieldOrder) : fieldOrder;

// If the drill field is a date/datetime and not an interval function then add the default interval function year
		if (!datatype.equals("datetime")) {
			FieldDescriptor field = fView.getViewFieldDescriptor(drillToField);
			if (field.getType().equals("datetime")) 
				drillToIntervalFunction = fView.getViewType().equals("chart") ? "top_of_year": "year";
		}
//
//DRILL_UP
//
		if (type.equals("drill_up")) {
			removeFieldFromDrillView(drillView, fieldName, fieldArea, fieldOrder);
			// If the target field is already in the view, the gap left by the removed field is
			// closed by shifting later fields back. Otherwise the target takes the clicked field's
			// order.
			if (drillToInView) {
				reOrderDrillViewFields(drillView, fieldArea, fieldOrder, true);
			} else {
				drillList.drillUp(drillToField);
				addAggregateField(drillView, viewType, fieldArea, drillToField, drillToLabel, 
					drillToIntervalFunction, drillToFieldOrder, fieldSubtotal, drillList);
			}
		}
//
// For a drill down, or a focus on a field with a data source function, the fields after the clicked on field
// are moved down to make room for the drill field.
//
// DRILL_DOWN, FOCUS_AND_DRILL_DOWN
//
		if (type.equals("focus_and_drill_down") || type.equals("drill_down")) {
			// A plain focus replaces the clicked field at the same order, so only a drill down or
			// a data source function focus shifts the later fields.
			if (type.equals("drill_down") || dataSourceFunction != null) {
				reOrderDrillViewFields(drillView, fieldArea, fieldOrder, false);
			}
			if (type.equals("focus_and_drill_down") && dataSourceFunction == null) {
				removeFieldFromDrillView(drillView, fieldName, fieldArea, fieldOrder);
			}
			drillList.drillDown(drillToField);
			addAggregateField(drillView, viewType, fieldArea, drillToField, drillToLabel,
				drillToIntervalFunction, drillToFieldOrder, fieldSubtotal, drillList);
			adjustChartFields(viewType, fieldName, drillView, drillToField, drillToIntervalFunction);
		}
//
// FOCUS_AND_DRILL_DOWN
//
		if (type.equals("focus_and_drill_down")) {
			// The filters are built on the drill view, not on the clicked view.
			View ddView = new ViewFactory().getView(drillView);
			
			boolean binned = StringUtil.checkTrue(pivotField.getValue("binning"));
			String variable = pivotField.getValue("variable");
			String fieldLabel = pivotField.getValue("label");
			ViewFilters viewFilters = new ViewFilters(ddView);

			// A pivot focus filters on the one focused value. A chart focus uses every clicked
			// value from the JSON.
			if (viewType.equals("pivot")) {
				addConditionToCondition(viewFilters, type, fieldName, NOT_ARRAY, focus, null,
					intervalFunction, variable, binned, dataSourceFunction, fieldLabel);

//  Also add the page value condition
				if (pageValue != null) {
					String[] valueArray = { pageValue };
					addDrillConditions(viewFilters, type, "page", valueArray, "pivot");
				}
			} else {
				addChartDrillConditions(viewFilters, type, values);
			}
			Condition condition = viewFilters.getFilter();
			
			// A mashup view with a null condition falls through to updateFilter(null).
			if (ddView instanceof MashupView && condition != null) {
				((MashupPivot)ddView.getPivot()).addConditionToInputs(condition);
			} else {
				ddView.updateFilter(condition);
			}

			ddView.updateOutputFilter(viewFilters.getOutputFilter());
			// The drill view row must be saved even in place, because the filters changed.
			needToUpdate = true;
		}

		if (needToUpdate) {
			drillView.update();
		}
		return drillView;
	}

/**
 * Create a user copy of the view as the drill view, inheriting the parent's published id and grants.
 */
	protected IRow createDrillView(String type) throws DataServerException {
//  Delete the existing child drill views of a top level view
		if (fViewRow.getValue("parent") == null)
			View.deleteChildDrillViews(fViewRow.getUniqueId(), true);
			
//  Values inherited from the parent view
		String parentId = fViewRow.getUniqueId();
		String parentTenant = fViewRow.getValue("ds_tenant");
		String published = fViewRow.getValue("published");
		
		IRow drillView = fView.makeAUserViewCopy(getDrillViewName(), getDrillViewLabel(), false,
			false, true);

		if (type.equals("drill_up")) {
			drillView.setValue("purpose", "drill_up_view");
		} else {
			drillView.setValue("purpose", "drill_down_view");
		}

//  Inherit the published id
		drillView.setValue("published", published);
//  Inherit the parent of the clicked upon view
		drillView.setValue("parent", parentId);

//  A system admin makes a drill view belonging to the parent's tenant
		if (DataServer.isSystemAdmin()) {
			drillView.setValue("ds_tenant", parentTenant);
		}

// Grant the same tenants/users/roles the same privs on the drill view as the published view
		View.copyPublishedViewGrants(parentId, drillView.getUniqueId());		

		return drillView;
	}

	private void removeFieldFromDrillView(IRow drillView, String fieldName, String fieldArea,
		String fieldOrder) throws DataServerException, JSONException {

		// Rows are read from the drill view but deleted through this view's pivot. Matching on
		// order as well as name deletes only the clicked instance of a repeated field.
		RowSet areaRows = new ViewFactory().getView(drillView).getPivot().getAggregateRowsForArea(fieldArea);
		for (IRow row : areaRows) {
			if (row.getValue("name").equals(fieldName) && row.getValue("order").equals(fieldOrder)) {
				fPivot.deletePivotField(row);
			}
		}
	}

	private void reOrderDrillViewFields(IRow drillView, String area, String fieldOrder, boolean backwards)
	throws QueryException {

		RowSet areaRows = new ViewFactory().getView(drillView).getPivot().getAggregateRowsForArea(area);
		for (IRow row : areaRows) {
			String order = row.getValue("order");
			// Orders are compared as integers. With fieldOrder 2, only fields of order 3 and above
			// are shifted.
			if (Integer.valueOf(order) > Integer.valueOf(fieldOrder)) {
				row.setValue("order", backwards ? StringUtil.subtractOne(order) : StringUtil.addOne(order));
				row.update();
			}
		}
	}

	/**
	 * Inserts one aggregate pivot field row for the drill view
	 */
	private IRow addAggregateField(IRow drillView, String viewType, String area, String drillToField,
		String drillToLabel, String drillToIntervalFunction, String drillToFieldOrder, String subtotal,
		DrillList drillList) throws QueryException, JSONException {

		Query pivotField = new Query("as_pivot_field");
		pivotField.setValue("view", drillView.getUniqueId());
		pivotField.setValue("view_type", viewType);
		pivotField.setValue("area", area);
		pivotField.setValue("name", drillToField);
		pivotField.setValue("label", drillToLabel);
		// An empty interval function is stored as null.
		pivotField.setValue("interval_function", StringUtil.emptyToNull(drillToIntervalFunction));
		pivotField.setValue("order", drillToFieldOrder);
		pivotField.setValue("subtotal", subtotal);
		drillList.copyTo(pivotField);
		pivotField.insert();
		return pivotField.getRow();
	}

	private void adjustChartFields(String viewType, String fieldName, IRow drillView, String drillToField,
		String drillToIntervalFunction) throws QueryException {
		
		if (!viewType.equals("chart"))
			return;
		
//  Update the category field in the new drill view when the drill field was previously designated as the category
//  field on a pie chart that uses a map to get the polygons
		String chartType = fView.getChart().getValue("type");
		if (chartType.equals("map")) {
			// For a pie map the drilled field is the category field, so only the category is
			// replaced and the color field is left alone.
			final boolean isPie = StringUtil.checkTrue(fView.getChartMap().getValue("pie"));
			if (isPie) {
				IRow chartMap = new ViewFactory().getView(drillView).getChartMap();
				chartMap.setValue("category_field", drillToField);
				chartMap.setValue("category_field_interval_function", StringUtil.emptyToNull(drillToIntervalFunction));
				chartMap.update();
				return;
			}
		}
		if (chartType.equals("map") || chartType.equals("xy") || chartType.equals("calendar")) {
			// Only a color field equal to the drilled field is replaced. A null color field is
			// compared as blank.
			if (!StringUtil.nullToBlank(fView.getChart().getValue("color_field")).equals(fieldName))
				return;
				
			IRow chart = new ViewFactory().getView(drillView).getChart();
			chart.setValue("color_field", drillToField);
			chart.setValue("color_field_interval_function", StringUtil.emptyToNull(drillToIntervalFunction));
			// The pivot field link and legend toggle are cleared because they belonged to the old
			// color field.
			chart.setValue("color_field_pivot_field", null);
			chart.setValue("legend_labels_toggle", null);
			chart.update();
		}			
	}

	/**
	 * Return the drill view label derived from the view's label. Called when we create the drill view.
	 */
	private String getDrillViewLabel() throws QueryException {
		return AbstractViewProcessor.getDrillViewLabel(fViewRow.getValue("label"));
	}

	/**
	 * Return the drill view name derived from the view's name. Called when we create the drill view.
	 */
	private String getDrillViewName() throws QueryException {
		return AbstractViewProcessor.getDrillViewName(fViewRow.getValue("name"));
	}
	
	public boolean isInPlace() {
		return fInPlace;
	}

	public void setInPlace(boolean inPlace) {
		fInPlace = inPlace;
	}

}
