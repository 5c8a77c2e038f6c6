/*
 * Checks that the views chosen for a mashup can be merged, and stops at the first mismatch with a
 * QueryException that carries a user-facing message. All views must share the given view type.
 * Charts must also share a chart type, and XY charts must agree on all_data_points. Map charts
 * must agree on map type and location type, then on further settings that depend on whether they
 * plot points or areas. Each check takes the first input view's value as the reference and
 * compares every later view to it.
 */
package as;

import ds.IConstants;
import ds.QueryException;
import ds.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Provide validation that user created mashup views are feasible. Basically that the views are
 * merge compatible.
 * 
 */
public class MashupViewValidation implements IAppConstants, IConstants {
	/**
	 * Only the two templates with {0} and {1} go through MessageFormat; the other messages are
	 * thrown as they are.
	 */
	private static final String USER_ERROR_DIFFERENT_TYPES = "A view of type {0} cannot be combined with a view of type {1}. All input views must be of the same type.";
	private static final String USER_ERROR_DIFFERENT_CHART_TYPES = "A chart of type {0} cannot be combined with a chart of type {1}. All input views must have the same chart type.";
	private static final String USER_ERROR_DIFFERENT_CHART_MAP_TYPES = "A map chart by geographical points cannot be combined with a map chart by geographical areas (choropleth).";
	private static final String USER_ERROR_DIFFERENT_CHART_LOCATION_TYPES = "Map charts with different selections of \"Location by\" cannot be combined. All input views must have the same selection for \"Location by\".";
	private static final String USER_ERROR_DIFFERENT_BUBBLE = "Charts with different settings for \"Bubble chart\" cannot be combined. Either all input views must be bubble chart or none of them.";
	private static final String USER_ERROR_DIFFERENT_PIE = "Map charts with different settings for \"Pie chart\" cannot be combined. Either all input views must be pie chart or none of them.";
	private static final String USER_ERROR_DIFFERENT_MARKER = "A chart that has a marker category field cannot be combined with a chart that does not have a marker category field. Either all charts must set a marker category field or none of them should.";
	private static final String USER_ERROR_DIFFERENT_COLOR = "A chart that has a color category field cannot be combined with a chart that does not have a color category field. Either all charts must set a color category field or none of them should.";
	private static final String USER_ERROR_DIFFERENT_CHART_MAP_COLOR_BY = "A map chart with different settings for \"Color by\" cannot be combined. Either all maps should be colored by category, or all should be colored by value.";
	private static final String USER_ERROR_XY_MIXED_GROUPING = "XY charts with different data groupings cannot be combined. Either all charts should be grouped by category, or all charts should have no grouping.";

	/**
	 * Expected type for every input, for example list, pivot or chart; set by the caller, not read
	 * from the views.
	 */
	private String fViewType;
	private ArrayList<View> fInputViews;

	public MashupViewValidation(String viewType, ArrayList<View> inputViews) {
		fViewType = viewType;
		fInputViews = inputViews;
	}

	/**
	 * The order matters: view type first, then chart type, because the XY and map checks rely on
	 * firstChartType. Map settings are split by map type because points and area maps use
	 * different fields.
	 */
	public void validate() throws QueryException {

		// Check that all views are of fViewType
		validateViewType();

		// If the view type is chart check that all views are of the same chart type
		String firstChartType = null;

		if (fViewType.equals("chart")) {
			firstChartType = validateChartType();
		}

		// validateChartType has already made every chart match the first one, so testing
		// firstChartType covers all inputs.
		if (fViewType.equals("chart") && firstChartType.equals("xy")) {
			validateAllDataPoints();
		}

		// If the chart type is map check that all views are of the same type - in other words on
		// points or by region (choropleth)
		String firstMapType = null;

		if (fViewType.equals("chart") && firstChartType.equals("map")) {
			// Passing null makes the first view's map type the reference.
			firstMapType = validateMapType(firstMapType);
			validationLocationType();
			// For point maps the shared bubble setting picks the next check: pie when bubble is
			// on, marker otherwise. Color presence is checked in both cases. Area maps are checked
			// on color_by instead.
			if (firstMapType.equals("points")) {
				boolean bubble = validateBubble();
				if (bubble) {
					validatePie();
				} else {
					validateMarker();
				}
				validateColor();
			} else {
				validateColorBy();
			}
		}
	}

	/**
	 * The boxed Boolean stays null until the first view is seen. Comparing it with a primitive
	 * boolean unboxes it, so != compares values rather than references.
	 */
	private void validateAllDataPoints() throws QueryException {
		Boolean firstAllDataPoints = null;
		for (View inputView : fInputViews) {
			boolean allDataPoints = StringUtil.checkTrue(inputView.getChart().getValue("all_data_points"));
			if (firstAllDataPoints == null) { // First time through
				firstAllDataPoints = allDataPoints;
			} else if (firstAllDataPoints != allDataPoints) {
				throw new QueryException(USER_ERROR_XY_MIXED_GROUPING, null);
			}
		}
	}

	/**
	 * A null color_by does not become the reference. For example, if views give null, "value",
	 * "category", then "value" is the reference and the third view fails.
	 */
	private void validateColorBy() throws QueryException {
		String firstColorBy = null;
		for (View inputView : fInputViews) {
			String colorBy = inputView.getChartMap().getValue("color_by");
			if (firstColorBy == null) { // First time through
				firstColorBy = colorBy;
			} else if (!firstColorBy.equals(colorBy)) {
				throw new QueryException(USER_ERROR_DIFFERENT_CHART_MAP_COLOR_BY, null);
			}
		}
	}

	private void validateColor() throws QueryException {
		Boolean firstColor = null;
		for (View inputView : fInputViews) {
			// Only whether a color field is set is compared, not which field it is. So "state" and
			// "region" count as matching.
			boolean color = !StringUtil.empty(inputView.getChart().getValue("color_field"));
			if (firstColor == null) { // First time through
				firstColor = color;
			} else if (firstColor != color) {
				throw new QueryException(USER_ERROR_DIFFERENT_COLOR, null);
			}
		}
	}

	private void validateMarker() throws QueryException {
		Boolean firstMarker = null;
		for (View inputView : fInputViews) {
			// As with color, presence of a marker field is compared, not its name.
			boolean marker = !StringUtil.empty(inputView.getChart().getValue("marker_field"));
			if (firstMarker == null) { // First time through
				firstMarker = marker;
			} else if (firstMarker != marker) {
				throw new QueryException(USER_ERROR_DIFFERENT_MARKER, null);
			}
		}
	}

	private void validatePie() throws QueryException {
		Boolean firstPie = null;
		for (View inputView : fInputViews) {
			// pie is read from the map row, while bubble, marker and color come from the chart
			// row.
			boolean pie = StringUtil.checkTrue(inputView.getChartMap().getValue("pie"));
			if (firstPie == null) { // First time through
				firstPie = pie;
			} else if (firstPie != pie) {
				throw new QueryException(USER_ERROR_DIFFERENT_PIE, null);
			}
		}

	}

	/**
	 * The shared bubble setting is returned so validate can choose between the pie and marker
	 * checks.
	 */
	private boolean validateBubble() throws QueryException {
		Boolean firstBubble = null;
		for (View inputView : fInputViews) {
			boolean bubble = StringUtil.checkTrue(inputView.getChart().getValue("bubble"));
			if (firstBubble == null) { // First time through
				firstBubble = bubble;
			} else if (firstBubble != bubble) {
				throw new QueryException(USER_ERROR_DIFFERENT_BUBBLE, null);
			}
		}
		return firstBubble;
	}

	private void validationLocationType() throws QueryException {
		String firstLocationType = null;
		for (View inputView : fInputViews) {
			String locationType = inputView.getChartMap().getValue("location_type");
			if (firstLocationType == null) { // First time through
				firstLocationType = locationType;
			} else if (!firstLocationType.equals(locationType)) {
				throw new QueryException(USER_ERROR_DIFFERENT_CHART_LOCATION_TYPES, null);
			}
		}
	}

	private String validateMapType(String firstMapType) throws QueryException {
		for (View inputView : fInputViews) {
			String mapType = inputView.getChartMap().getValue("type");

			if (firstMapType == null) { // First time through
				firstMapType = mapType;
			} else if (!firstMapType.equals(mapType)) {
				throw new QueryException(USER_ERROR_DIFFERENT_CHART_MAP_TYPES, null);
			}
		}
		return firstMapType;
	}

	/**
	 * Returns the first view's chart type. On a mismatch the message names the reference type and
	 * the offending one; for example, bar then pie gives "A chart of type bar cannot be combined
	 * with a chart of type pie."
	 */
	private String validateChartType() throws QueryException {
		String firstChartType = null;
		for (View inputView : fInputViews) {
			String chartType = inputView.getChart().getValue("type");

			if (firstChartType == null) { // First time through
				firstChartType = chartType;
			} else if (!firstChartType.equals(chartType)) {
				throw new QueryException(MessageFormat.format(USER_ERROR_DIFFERENT_CHART_TYPES, firstChartType,
						chartType), null);
			}
		}
		return firstChartType;
	}

	/**
	 * equals is called on fViewType, so an input view whose type is null counts as a mismatch.
	 */
	private void validateViewType() throws QueryException {
		for (View inputView : fInputViews) {
			String viewType = inputView.getViewType();
			if (!fViewType.equals(viewType)) {
				throw new QueryException(MessageFormat.format(USER_ERROR_DIFFERENT_TYPES, fViewType, viewType), null);
			}
		}
	}
}
