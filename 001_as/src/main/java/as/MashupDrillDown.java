package as;

import ds.DataServerException;
import ds.IRow;
import ds.QueryException;
import ds.StringArray;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles drill down and drill up for a MashupView, and focus-and-drill-down for a MashupView of type
 * chart.
 *
 */

public class MashupDrillDown extends DrillDown
{
	private static final String CANT_FIND_DRILL_PATH			= "Could not locate drill path for drill type: {0} and field label\"{1}\"";		       
	private static final String CANT_FIND_DRILL_PATH_BY_NAME	= "Mashup input view missing drill path {0}";
	private static final String DRILL_PATH_DIFFERENCE		    = "Inconsistency in drill path \"{0}\". Expected field \"{1}\", instead encountered field \"{2}\"";
	private static final String DRILL_PATH_ENDS_UNEXPECTEDLY    = "Inconsistency in drill path \"{0}\". Expected field \"{1}\", instead encountered the end of the drill path";
	private static final String NO_INPUT_VIEWS					= "Could not access the input views of this mashup view";
	
	private MashupView fMashupView;
	
	/**
	 * The constructor.
	 * @param view the MashupView object to which this DrillDown object refers.
	 * @throws QueryException
	 */
	public MashupDrillDown(View view)
		throws QueryException
	{
		super(view);
		fMashupView = (MashupView)view;
	}
	
	/**
	 * Drill into this view by invoking drill into the view's input views.  Then create an in-place view
	 * to contain the task.
	 */
	public IRow drillDown(String viewType, String type, String pivotFieldId, String datatype, String drillTo,
					      String drillToLabel, boolean drillToInView, String focus, String intervalFunction,
						  String pageValue, JSONObject values)
		throws DataServerException, JSONException
	{
		// Datetime fields bypass drill paths entirely, and the given drillTo is passed unchanged
		// to every input.
		boolean dateTime = datatype.equals("datetime");

		// Input views are matched by area and order rather than by ID. This relies on each input
		// having its corresponding pivot field at the same area and order.
		IRow pivotField = fMashupView.getPivot().getPivotRowById(pivotFieldId);
		String fieldArea = pivotField.getValue("area");
		String fieldOrder = pivotField.getValue("order");

		// The path name is taken from the first input view; every other input must have a path
		// with the same label.
		String pathName = dateTime? null : getPathName(fieldArea, fieldOrder, type, drillToLabel);
		
		// All inputs are checked before anything is saved, so an inconsistent path throws before
		// the drill view is created.
		StringArray inputDrillToFieldName = new StringArray();		
		ArrayList<View> inputViews = fMashupView.getInputViews();
		for (View input: inputViews)
		{
			IRow inputPivotField  = locatePivotField(input, fieldArea, fieldOrder);
			if (!dateTime)
			{
				DrillPath path = locatePath(inputPivotField, pathName);
				String fieldName = type.equals("drill_up")? path.getDrillUpFieldName() : path.getDrillDownFieldName();
				if (fieldName == null)
				{
					throw new QueryException(MessageFormat.format(DRILL_PATH_ENDS_UNEXPECTEDLY, pathName, drillToLabel));
				}
				String fieldLabel = type.equals("drill_up")?  path.getDrillUpFieldLabel() : path.getDrillDownFieldLabel(); 
				// Each input's next field must carry the requested label, ignoring case; otherwise
				// the mashup inputs disagree and the drill fails.
				if (!fieldLabel.equalsIgnoreCase(drillToLabel))					    
				{
					throw new QueryException(MessageFormat.format(DRILL_PATH_DIFFERENCE, pathName, drillToLabel, fieldLabel));
				}
				inputDrillToFieldName.add(fieldName);
			}
			else
			{
				inputDrillToFieldName.add(drillTo);
			}
		}

		IRow drillViewRow = createDrillView(type);
		drillViewRow.update(); // save the drill view before drilling into its inputs

		MashupView drillView = new MashupView(drillViewRow);
		// Inputs are re-read from the new drill view. Index i must line up with
		// inputDrillToFieldName, which was filled in the original mashup's input order.
		inputViews = drillView.getInputViews();
		for (int i = 0; i < inputViews.size(); ++i)
		{
			View input = inputViews.get(i);
			DrillDown inputDrillDown = new DrillDown(input);
			inputDrillDown.setInPlace(true); // tell the input to create an in-place drill down view for us
			
			IRow inputPivotField = locatePivotField(input, fieldArea, fieldOrder);

			// Only a chart focus-and-drill-down on a datetime field rewrites and saves the input
			// pivot field's interval function.
			if (type.equals("focus_and_drill_down") && viewType.equals("chart") && dateTime)
			{
				inputPivotField.setValue("interval_function", intervalFunction);				
				inputPivotField.update();
			}

			inputDrillDown.drillDown(viewType, type, inputPivotField.getUniqueId(), datatype,
				 			         inputDrillToFieldName.get(i), drillToLabel, drillToInView,
							         focus, intervalFunction, pageValue, values);
		}
		return drillViewRow;
	}

	/**
	 * Locate the path that is named by the field label.  The search takes place in the first input view.
	 * @param fieldArea field area
	 * @param fieldOrder field order
	 * @param type the type of drill path.  Either up or down.
	 * @param drillToLabel the label of the drillable data field. 
	 * @return the label of the drill path found
	 * @throws QueryException
	 * @throws JSONException
	 */
	private String getPathName(String fieldArea, String fieldOrder, String type, String drillToLabel)
		throws QueryException, JSONException
	{
		ArrayList<View> inputViews = fMashupView.getInputViews();
		// Reached only for non-datetime fields; with no inputs a datetime drill simply drills
		// nothing.
		if (inputViews.size() == 0)
		{
			throw new QueryException(NO_INPUT_VIEWS);
		}
		View firstInputView = inputViews.get(0);
		IRow firstInputPivotField = locatePivotField(firstInputView, fieldArea, fieldOrder);
		DrillPath path = locatePath(firstInputPivotField,  type, drillToLabel);
		return path.getLabel();
	}

	/**
	 * Locate the named drill path.
	 * @param pivotField the field within which the search takes place
	 * @param type the type of drill path.  Either up or down.
	 * @param drillToLabel the label of the drillable data field
	 * @return the resulting drill path
	 * @throws QueryException
	 * @throws JSONException
	 */

	private DrillPath locatePath(IRow pivotField, String type, String drillToLabel)
			throws QueryException, JSONException
	{
		DrillList drillList = new DrillList(pivotField);
		DrillPath path = drillList.locatePath(type, drillToLabel);
		if (path == null)
		{
			throw new QueryException(MessageFormat.format(CANT_FIND_DRILL_PATH, type, drillToLabel));
		}
		return path;
	}

	/**
	 * Locate the named drill path.
	 * @param pivotField the field within which the search takes place
	 * @param pathName the label of the named drill path 
	 * @return the resulting drill path
	 * @throws QueryException
	 * @throws JSONException
	 */
	private DrillPath locatePath(IRow pivotField, String pathName)
			throws QueryException, JSONException
	{
		DrillList drillList = new DrillList(pivotField);
		DrillPath path = drillList.locatePath(pathName);
		if (path == null)
		{
			throw new QueryException(MessageFormat.format(CANT_FIND_DRILL_PATH_BY_NAME, pathName));
		}
		return path;
	}

	/**
	 * Obtain the pivot field of the target view
	 * @param view the target view
	 * @param area pivot field area
	 * @param order pivot field order
	 * @return the pivot field row
	 * @throws QueryException
	 */

	private IRow locatePivotField(View view, String area, String order)
		throws QueryException
	{
		return view.getPivot().getAggregateRowsForArea(area).findRow("order", order);
	}
}
