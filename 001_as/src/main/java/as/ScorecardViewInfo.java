package as;

import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.StringSet;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ScorecardViewInfo implements IConstants, IAppConstants {

	private static final String GET_INFO_USED_IN_SCORECARD_PIVOT_CELL_CALCULATION = "usedInScorecardPivotCellCalculation";
	private static final String GET_INFO_USED_IN_SCORECARD_HAS_TREND = "usedInScorecardHasTrend";

	/**
	 * If the view is an input view to a scorecard and it's used in the main indicator calculation
	 * then set the usedInScorecardPivotCellCalculation property to the ID of the 
	 * scorecard view. Also set the usedInScorecardHasTrend property if the scorecard uses a trend.
	 * @param view
	 * @param result
	 * @throws QueryException
	 * @throws JSONException
	 */
	public static void getInfoForScorecardInputView(View view, JSONObject result) throws QueryException, JSONException {
		IRow viewRow = view.getViewRow();
		// These defaults are written when the view is not a pivot-cell input of a scorecard.
		String usedInScorecardPivotCellCalculation = "";
		boolean usedInScorecardHasTrend = false;
		// Only pivot views marked as scorecard inputs are checked.
		if (view.isViewTypePivot() && View.isScorecardInputView(viewRow)) { 			
			// Get scorecard that this view is an input view for
			IRow scorecardRow = View.getAbstractMashupViewForInputView(viewRow.getUniqueId());
			if (scorecardRow != null) {
				// Look for view as an input in the main indicator formula
				ScorecardView scorecard = new ScorecardView(scorecardRow);
				// The scorecard must have a main_indicator item. getItemByType returns null
				// otherwise.
				IRow mainIndicator = scorecard.getMainIndicatorItem();
				String calculation = mainIndicator.getValue("calculation"); 
				StringSet variables = new TextTemplate().parse(calculation);
				for (String variable : variables) {
					ScorecardVariable var = new ScorecardVariable(variable);
					if (var.isThreePartVariable() && var.getFunction().equals("pivot_cell")) {							
						// Get input view referenced
						int index = var.getViewIndex();
						ArrayList<View> inputs = scorecard.getInputViews();
						// References to input indexes past the current list are ignored.
						if (index < inputs.size()) { 
							View input = inputs.get(index);
							if (input.getViewRow().getUniqueId().equals(viewRow.getUniqueId())) {
								// The view we are viewing is an input to the scorecard
								usedInScorecardPivotCellCalculation = scorecardRow.getUniqueId();
								usedInScorecardHasTrend = scorecard.hasTrend();
								// The first pivot_cell reference to this view decides the result.
								break;
							}
						}
					}
				}							
			}
		}
		// Both properties are always set, even when the view is not used.
		result.put(GET_INFO_USED_IN_SCORECARD_PIVOT_CELL_CALCULATION, usedInScorecardPivotCellCalculation);
		result.put(GET_INFO_USED_IN_SCORECARD_HAS_TREND, usedInScorecardHasTrend);
	}

}
