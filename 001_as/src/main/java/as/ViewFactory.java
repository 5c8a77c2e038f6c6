/*
 * Builds View objects from as_view rows and finds those rows by id or by name. A name lookup tries
 * the current user's own views first, then global views with no user. Both searches are limited to
 * unpublished rows whose purpose is in PURPOSE_USER_OR_INPUT_OR_DRILL.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.LogicalCondition;
import ds.Operator;
import ds.PredicateCondition;
import ds.Query;
import ds.QueryException;

public class ViewFactory implements IConstants, IAppConstants {

	/**
	 * The checks run in order and the first match wins; a row matching none becomes a plain View.
	 */
	public View getView(IRow viewRow) throws QueryException {
		if (View.isMashupView(viewRow))
			return new MashupView(viewRow);
		if (View.isScorecardView(viewRow))
			return new ScorecardView(viewRow);
		if (View.isScorecardGroup(viewRow))
			return new ScorecardGroup(viewRow);
		if (View.isCompositeView(viewRow))
			return new CompositeView(viewRow);
		if (View.isSlicer(viewRow))
			return new Slicer(viewRow);
		return new View(viewRow);
	}

	/**
	 * A user's own view shadows a global view with the same name; null means neither exists.
	 */
	public View getViewByName(String viewName) throws QueryException {

		View viewt;
		// look for a user view
		IRow viewRow = getViewRow(viewName, false);
		if (viewRow == null)
			// now, look for a global view
			viewRow = getViewRow(viewName, true);
		viewt = viewRow == null ? null : getView(viewRow);
		return viewt;
	}

	public View getViewById(String viewId) throws QueryException {
		// Null when no row has that id.
		IRow viewRow = Query.querySingleRow("as_view", viewId);
		return viewRow == null ? null : getView(viewRow);
	}

	/**
	 * Returns only the first row the query yields, or null when none matches.
	 */
	private IRow getViewRow(String viewName, boolean shared)
			throws QueryException {
		Query query = new Query("as_view");
		query.addCondition("name", viewName);
		query.addCondition("published", "false");
		query.addCondition(new PredicateCondition("purpose", Operator.IN,
				View.PURPOSE_USER_OR_INPUT_OR_DRILL));
		// A global view is one with no user; for system administrators the search is narrowed
		// further by tenant.
		if (shared) {
			// look for global views
			query.addCondition(new PredicateCondition("user",
					Operator.IS_NULL));
			// system administrators see the global tenant's views and views without a tenant
			if (userIsSystem())
				query.addCondition(
						new LogicalCondition(new PredicateCondition(
								"ds_tenant", 
								"505085b4920e4e9baffcc1260db09f65"),
								Operator.OR, new PredicateCondition(
										"ds_tenant",
										Operator.IS_NULL)));

		} else
			// look for user views
			query.addUserCondition();
		try {
			query.query();
			if (!query.next())
				return null;

			return query.getRow();
		} finally {
			query.close();
		}
	}

	/**
	 * Wraps a DataServerException so callers only have to handle QueryException.
	 */
	private boolean userIsSystem() throws QueryException {
		try {
			return DataServer.isSystemAdmin();
		} catch (DataServerException e) {
			throw new QueryException(e);
		}
	}
}
