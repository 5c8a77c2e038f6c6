package as;

import ds.DataServerException;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.StringArray;
import ds.StringUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Builds a scorecard view in two steps: validateAndPrepare checks and stores the input views, then
 * create inserts the view and attaches them.
 */
public class ScorecardViewCreator extends AbstractMashupViewCreator {

	// Validate that the input views listed in the input view string and throws an exception if there's an error,
	// else sets the status to validated (and fills in the input views array list)
	public int validateAndPrepare(String viewList, String viewLabel, boolean addToFavorites) throws DataServerException, JSONException {
		fViewLabel = viewLabel;
		fAddToFavorites = addToFavorites;
		fInputViews = new ArrayList<View>();
		// Any invalid id throws out of the loop, leaving fStatus as it was.
		for (String viewId : StringUtil.splitCSV(viewList)) {
			View view = getViewById(viewId, new StringArray()); // throws an exception if there's an error
			addViewToList(view);
		}
		// Status 2 marks the inputs as validated.
		fStatus = 2; // validated
		return fStatus;
	}
	
	/**
	 * Creates the scorecard view given the input parameters set by the validateAndPrepare routine
	 * which MUST have been run and reported ok before we arrive here of course.
	 * @return
	 * @throws QueryException
	 */
	public ScorecardView create() throws NoSuchAlgorithmException, DataServerException {
		// Only status 0 is rejected; any other status lets creation proceed.
		if (fStatus == 0) {
			throw new QueryException("Scorecard view error - not validated");
		}
		
		// Insert the new row in the AS_VIEW table with the correct subtype for the view being created
		ScorecardView scorecard = createEmptyScorecardView(fViewLabel, fAddToFavorites);
		
		// Add each input view to the scorecard
		for (View view : fInputViews) {
			scorecard.addInputView(view);
		}
		return scorecard;
	}

	/**
	 * Inserts a new as_view row for a scorecard view with the requested label
	 * @param viewLabel
	 * @param addToFavorites 
	 * @return
	 * @throws QueryException
	 */
	public ScorecardView createEmptyScorecardView(String viewLabel, boolean addToFavorites) throws QueryException {
		// The view name is the label with disallowed characters removed. The label itself is
		// stored unchanged.
		String viewName = ViewCreator.stripBadViewNameCharacters(viewLabel);
		IRow viewRow = insertScorecardView(viewName, viewLabel);
		if (addToFavorites) {
			// The favorite is added after the insert, because it needs the stored view row.
			new Favorite().makeViewFavorite(viewRow, null);
		}
		return new ScorecardView(viewRow);
	}
	
	// Insert a new scorecard view row with the input name and label
	private IRow insertScorecardView(String name, String label) throws QueryException {
		Query insert = new Query("as_view");
		insert.setUserValue();
		insert.setValue("name", name);
		insert.setValue("label", label);
		insert.setValue("purpose", "user_view");
		// The scorecard flag is stored as the string "true".
		insert.setValue("scorecard", "true");
		insert.insert();
		return insert.getRow();
	}

}
