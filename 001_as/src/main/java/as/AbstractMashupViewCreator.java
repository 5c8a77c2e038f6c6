package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.StringArray;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Base class for creators that collect and check the input views of a new mashup-type view.
 */
public abstract class AbstractMashupViewCreator implements IAppConstants, IConstants {
    /** Nothing was validated yet */
    public static final int        STATUS_NOT_VALIDATED           = 0;
    /** Validated, there are some warning */
    public static final int        STATUS_VALIDATED_WITH_WARNINGS = 1;
    /** Validated, there are no warnings */
    public static final int        STATUS_VALIDATED_OK            = 2;

    // error messages returned to the client for an input view
    protected static final String VIEW_NOT_FOUND                  = "Input view not found {0}";
    protected static final String USER_ERROR_WRONG_TYPE           = "The view \"{0}\" cannot be used to create this view.";

    /** Views */
    protected ArrayList<View>     fInputViews;
    /** Status see STATUS_* constants */
    protected int                  fStatus                        = STATUS_NOT_VALIDATED;
    /** Warning message */
    protected String               fWarningMessage;
    /** Add to favorites or not */
    protected boolean              fAddToFavorites;
    /** View label */
    protected String               fViewLabel;

    /**
     * @return the {@link #fInputViews}
     */
    public ArrayList<View> getInputViews() {
        return fInputViews;
    }

    /**
     * @return the {@link #fWarningMessage}
     */
    public String getWarningMessage() {
        return fWarningMessage;
    }

    /**
     * A view the user cannot read is reported with the same not-found message as a missing one. A
     * tenant_admin passes regardless of read_roles. Views whose purpose is not user_view are
     * accepted only if their id is in the whitelist, so the whitelist must not be null for them.
     */
    protected View getViewById(String viewId, StringArray whitelist) throws DataServerException {
        View view = new ViewFactory().getViewById(viewId);

        if (view == null) {
            throw new QueryException(MessageFormat.format(VIEW_NOT_FOUND, viewId));
        } else {
            // check read permission
            IRow viewRow = view.getViewRow();
            String readRoles = viewRow.getValue("read_roles");
            if (!DataServer.userHasRole(readRoles) && !DataServer.userHasRole("tenant_admin")) {
                throw new QueryException(MessageFormat.format(VIEW_NOT_FOUND, viewId));
            }
            if (!viewRow.getValue("purpose").equals("user_view") && !whitelist.contains(viewId)) {
                throw new QueryException(MessageFormat.format(USER_ERROR_WRONG_TYPE, viewRow.getValue("label")), null);
            }
        }

        return view;
    }

    /**
     * fInputViews is not initialized in this class, so a subclass must create the list before
     * views are added.
     */
    protected void addViewToList(View view) throws QueryException {
        fInputViews.add(view);
    }

}
