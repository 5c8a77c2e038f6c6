package as;

import ds.DataServerException;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.StringArray;
import ds.TableDescriptor;

import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

/**
 * Creates composite views (<b>views on a view</b>) from a previously saved
 * input view.
 */
public class CompositeViewCreator extends AbstractMashupViewCreator {

    private static final String HAS_PAGE_LEVEL = "Sorry, an animated view cannot be used as an input to a composite view.";
    public static final String ONLY_ONE_COLUMN_FIELD = "Sorry, only one column-labels field is allowed in your pivot. You can move column-labels field to row-labels.";
    public static final String ONLY_ONE_VALUE_FIELD = "Sorry, when using a column-labels field or secondary category, only one value field is allowed.";
    public static final String VALUES_MUST_BE_IN_COLUMNS = "Sorry, with multiple value fields, the values must be in the columns and not in the rows.";

    /**
     * Set by validateAndPrepare and used by create(), so validateAndPrepare must run first.
     */
    private View fInputView;

    /**
     * Loads the input view, stores the parameters of the new view and
     * validates the input view.
     * @param inputViewId the row's id of the input view for this composite view.
     * @param viewLabel the label of this composite view.
     * @param addToFavorites whether to add the new view to the user's favorites
     * @throws DataServerException if an error happens while fetching data.
     */
    public void validateAndPrepare(String inputViewId, String viewLabel, boolean addToFavorites) throws DataServerException {
        // The label and favorites flag are stored before validation, so they stay set even when
        // validation throws.
        fInputView = getViewById(inputViewId, new StringArray());
        fViewLabel = viewLabel;
        fAddToFavorites = addToFavorites;
        validateInputView();
    }

    /**
     * Checks that the input view can be used for a composite view: it must not be
     * a scorecard, must not be animated, and its pivot must have at most one column
     * field, at most one value field together with a column field, and multiple
     * value fields only in the columns.
     * @throws QueryException error message for user; validation for the composite view.
     */
    private void validateInputView() throws QueryException {
        if (fInputView instanceof ScorecardView || fInputView instanceof ScorecardGroup)
            throw new QueryException(MessageFormat.format("The view \"{0}\" cannot be used to create this view.", fInputView.getViewRow().getValue("label")), null);
        String viewType = fInputView.getViewType();
        // List views skip all pivot checks below.
        if (viewType.equals("list"))
            return;
        Pivot pivot = fInputView.getPivot();
        if (pivot.hasPageLevel())
            throw new QueryException(MessageFormat.format(HAS_PAGE_LEVEL, fInputView.getViewRow().getValue("label")), null);
        int columnAreaSize = pivot.getPivotColumnAreaSize("column");
        int valueAreaSize = pivot.getNonHiddenValueAreaSize();
        boolean valuesFieldInRowArea = pivot.isValuesFieldInRowArea();
        // Two column fields are rejected. One column field with two visible value fields is
        // rejected. Two value fields in the row area are rejected. One column field with one value
        // field passes. Hidden value fields are not counted.
        if (columnAreaSize > 1)
            throw new QueryException(ONLY_ONE_COLUMN_FIELD, null);
        if (columnAreaSize == 1 && valueAreaSize > 1)
            throw new QueryException(ONLY_ONE_VALUE_FIELD, null);
        if (valuesFieldInRowArea && valueAreaSize > 1)
            throw new QueryException(VALUES_MUST_BE_IN_COLUMNS, null);
    }

    /**
     * Create a new composite view based on the validateAndPrepare parameters.
     * The input view is added to it, and the view fields and pivot fields are
     * created through the createFields method.
     * @return newly created composite view object
     * @throws NoSuchAlgorithmException if the view creation requires an unavailable algorithm.
     * @throws DataServerException if an error happens while fetching data.
     */
    public CompositeView create() throws NoSuchAlgorithmException, DataServerException {
        CompositeView compositeView = createEmptyCompositeView(fViewLabel, fAddToFavorites);
        // The input view is added before createFields because building the table descriptor needs
        // exactly one input view.
        compositeView.addInputView(fInputView);
        createFields(compositeView);
        return compositeView;
    }

    /**
     * After a new empty view is created, the as_view_field records and also the pivot
     * fields are automatically created by this method.
     * @param compositeView the newly created view object
     * @throws QueryException if an error happens while fetching data.
     * @throws DataServerException if an error happens while fetching data.
     */
    private void createFields(CompositeView compositeView) throws QueryException, DataServerException {
        IRow viewRow = compositeView.getViewRow();
        // The descriptor is built from the input view's columns, which may run its pivot query and
        // fill the field cache.
        TableDescriptor td = compositeView.getViewTableDescriptor();
        ViewCreator.createViewFields(viewRow, td);
        // The special values fields for "pivot" and "chart" are created before the initial pivot
        // row.
        Pivot.createSpecialValuesPivotField(viewRow, "pivot");
        Pivot.createSpecialValuesPivotField(viewRow, "chart");
        Pivot.createInitialPivotRow(viewRow, td, "pivot");
    }

    /**
     * Creates an empty composite view and optionally adds it to the user's favorites.
     * @param viewLabel the label of the newly created view object
     * @param addToFavorites boolean specifying whether to add this view to user's
     * favorites
     * @return view object
     * @throws DataServerException if an error happens while fetching data.
     */
    public CompositeView createEmptyCompositeView(String viewLabel, boolean addToFavorites) throws DataServerException {
        // Only the name is stripped of bad characters; the label is kept as given.
        String viewName = ViewCreator.stripBadViewNameCharacters(viewLabel);
        IRow viewRow = insertCompositeView(viewName, viewLabel);
        if (addToFavorites)
            new Favorite().makeViewFavorite(viewRow, null);
        return new CompositeView(viewRow);
    }

    /**
     * Creates an empty composite view. The as_view.composite becomes true.
     * @param viewName the name of the new view
     * @param viewLabel the label of the new view
     * @return view row
     * @throws DataServerException if an error happens while fetching data.
     */
    private IRow insertCompositeView(String viewName, String viewLabel) throws DataServerException {
        Query insert = new Query("as_view");
        insert.setUserValue();
        insert.setValue("name", viewName);
        // A null label falls back to the stripped name.
        insert.setValue("label", (viewLabel != null ? viewLabel : viewName));
        // The new row starts as type "list"; composite is stored as the string "true".
        insert.setValue("type", "list");
        insert.setValue("purpose", "user_view");
        insert.setValue("composite", "true");
        insert.insert();
        return insert.getRow();
    }

}
