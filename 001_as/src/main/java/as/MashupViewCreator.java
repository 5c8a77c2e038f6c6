package as;

import ds.DataServerException;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;

import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Create the views that joins other views when the user wants to build a Mashup view.
 */
public class MashupViewCreator extends AbstractMashupViewCreator {

	/**
	 * This item is passed back to the user once the validation completes successfully.
	 */
	public static final String ARE_YOU_SURE = "Are you sure that you want to proceed to create this mashup view?";

	/**
	 * Type of the first listed view. Validation requires every input to have this type.
	 */
	private String fViewType;

	/**
	 * Validate that the listed views can be combined and prepare to create the mashup view.
	 * 
	 * @param viewList
	 *            Comma separated list of the view identifiers .
	 * @param viewLabel
	 *            Label to be used for the new view.
	 * @param addToFavorites
	 *            If true, then the view is added to favorites.
	 * @return 2 when validated, 1 when validated with a warning the user has to accept
	 */
	public int validateAndPrepare(String viewList, String viewLabel, boolean addToFavorites) throws DataServerException,
			JSONException {

		// A blank whitelist is passed on to the full overload.
		return validateAndPrepare(viewList, viewLabel, addToFavorites, "");
	}

	/**
	 * Validate that the listed views can be combined and prepare to create the mashup view.
	 * 
	 * @param viewList
	 *            Comma separated list of the view identifiers .
	 * @param viewLabel
	 *            Label to be used for the new view.
	 * @param addToFavorites
	 *            If true, then the view is added to favorites.
	 * @param whitelist
	 *            Comma separated whitelist used when looking up each view
	 * @return 2 when validated, 1 when validated with a warning the user has to accept
	 */
	public int validateAndPrepare(String viewList, String viewLabel, boolean addToFavorites, String whitelist)
			throws DataServerException, JSONException {

		fViewLabel = viewLabel;
		fAddToFavorites = addToFavorites;
		// State is reset so that a repeated call starts from scratch.
		fInputViews = new ArrayList<View>();
		fViewType = null;

		// Views are handled in list order. The first one decides the mashup's type and supplies
		// its defaults.
		for (String viewId : StringUtil.splitCSV(viewList)) {
			View view = getViewById(viewId, new StringArray(StringUtil.splitCSV(whitelist)));

			// Scorecard views are rejected, and their label is named in the message.
			if (view instanceof ScorecardView) {
				throw new QueryException(MessageFormat.format("The view \"{0}\" cannot be used to create this view.",
						view.getViewRow().getValue("label")), null);
			}

			if (fViewType == null) {
				fViewType = view.getViewType();
			}

			// Mashup views are expanded into their own inputs rather than added as one view.
			addViewToList(view);
		}
		MashupViewValidation validation = new MashupViewValidation(fViewType, fInputViews);
		validation.validate();

		// 2 means validated and 1 means validated with a warning. create() treats 0 as not
		// validated.
		fStatus = 2;
		if (fViewType.equals("list")) {

			MashupListColumns mashupListColumns = new MashupListColumns();
			mashupListColumns.setInputViewList(fInputViews);
			mashupListColumns.mergeListColumnArray(false);
			fWarningMessage = mashupListColumns.getWarningMessage();

			if (fWarningMessage != null) {
				fStatus = 1;
			}
		} else {
			MashupPivotFields mashupPivotFields = new MashupPivotFields(null);
			mashupPivotFields.setInputViewList(fInputViews);

			// Copy the view type and chart type of the first view
			View first = fInputViews.get(0);
			String viewType = first.getViewType();
			mashupPivotFields.setViewType(viewType, first.getChart().getValue("type"));
			mashupPivotFields.setAllDataPoints(viewType.equals("chart") && first.isChartAllDataPoints());

			mashupPivotFields.setWarningDesired(true);
			mashupPivotFields.setValidationDesired(true);
			mashupPivotFields.mergeAggregateRows();

			fWarningMessage = mashupPivotFields.getWarningMessage();

			if (fWarningMessage != null) {
				fStatus = 1;
			}
		}

		return fStatus;
	}

	/**
	 * Does the heavy lifting to create a mashup view.
	 * 
	 * @return The view that has been created.
	 */
	public MashupView create() throws NoSuchAlgorithmException, DataServerException {

		// validateAndPrepare must have run first to set the status and input list.
		if (fStatus == 0) {
			throw new QueryException("Mashup view error - not validated");
		}

		MashupView mashup = createEmptyMashupView(fViewLabel, fViewType, fAddToFavorites);
		// Inputs are added before the defaults are copied, because
		// copyDefaultsFromInputsWhenCreating throws when there are none.
		for (View view : fInputViews) {
			mashup.addInputView(view);
		}

		// Copy over the defaults from the input views
		mashup.copyDefaultsFromInputsWhenCreating();
		return mashup;
	}

	/**
	 * Create an empty mashup view with the given label. Put it in favorites if so requested.
	 * 
	 * @param viewLabel
	 *            Label of the new view.
	 * @param viewType
	 *            list, pivot, or chart
	 * @param addToFavorites
	 *            If true, then the view is added to favorites.
	 * @return the view
	 * @throws DataServerException
	 *             If the view cannot be created.
	 */
	public MashupView createEmptyMashupView(String viewLabel, String viewType, boolean addToFavorites)
			throws DataServerException {
		// Only the name is stripped of characters. The label is stored as given.
		String viewName = ViewCreator.stripBadViewNameCharacters(viewLabel);
		IRow viewRow = insertMashupView(viewName, viewLabel, viewType, "user_view");
		if (addToFavorites) {
			new Favorite().makeViewFavorite(viewRow, null);
		}
		return new MashupView(viewRow);
	}

	/**
	 * Insert the as_view row of a mashup view.
	 * 
	 * @param viewName
	 *            Name of the view.
	 * @param viewLabel
	 *            Label of the view; the name is used when null.
	 * @param viewType
	 *            One of list, pivot, chart
	 * @param purpose
	 *            Purpose of the view.
	 * @return the created row
	 * @throws DataServerException
	 *             If the row cannot be inserted.
	 */
	private IRow insertMashupView(String viewName, String viewLabel, String viewType, String purpose)
			throws DataServerException {
		Query insert = new Query("as_view");
		if (purpose.equals("user_view")) {
			// The user value is set only for user views.
			insert.setUserValue();
		}
		insert.setValue("name", viewName);
		// A null label falls back to the name.
		insert.setValue("label", (viewLabel != null) ? viewLabel : viewName);
		insert.setValue("type", viewType);
		insert.setValue("purpose", purpose);
		insert.setValue("mashup", "true");
		insert.insert();
		return insert.getRow();
	}

	@Override
	protected void addViewToList(View view) throws QueryException {
		// Recursion flattens nested mashups at any depth into their non-mashup inputs.
		if (view instanceof MashupView) {
			for (View v : ((MashupView) view).getInputViews()) {
				addViewToList(v);
			}
		} else {
			super.addViewToList(view);
		}
	}

}
