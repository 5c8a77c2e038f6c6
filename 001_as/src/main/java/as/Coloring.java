/*
 * Reads and maintains the coloring rules of one view, stored as as_coloring_rule rows keyed by the
 * view id and a view_type, plus a scorecard_item, value_field or list_field reference that ties a
 * rule to what it colors. The constructor captures the view row, and getColoringRules() loads that
 * view's rules and caches them. The delete and invalidate methods remove matching rows and drop
 * the cache, so the next call reloads. The add methods stamp a caller-built row with the view id,
 * its type and the target reference before inserting it.
 */
package as;

import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.RowSet;

/**
 * This class implements methods to interact with the coloring information
 * stored in the DS table "as_coloring_rule". Unlike other data objects, each
 * coloring rule record is not a POJO class. Instead, the basic information
 * is just accessed through the methods and arrays of the "IRow" object.
 * Each row of DS table "as_coloring_rule" is identified either by "scorecard_item"
 * or by "value_field", etc.
 */
public class Coloring implements IConstants, IAppConstants {

    private View fView;

    IRow fViewRow;
    /**
     * Cached result of getColoringRules(); null means the rules are not loaded yet or were dropped
     * after a delete.
     */
    RowSet fColoringRules;

    public Coloring(View view) throws QueryException {
        fView = view;
        fViewRow = fView.getViewRow();
    }

    public RowSet getColoringRules() throws QueryException {
        if (fColoringRules != null)  // return the cached rules
            return fColoringRules;
        // Scorecard views are queried with the fixed type "scorecard", which is what
        // addScorecardColoringRule stores; other views use their own view type.
        String type;
        if (View.isScorecardView(fViewRow)) {
            type = "scorecard";
        } else  {
            type = fView.getViewType();
        }
        fColoringRules = getOwnColoringRules(fViewRow.getUniqueId(), type);
        return fColoringRules;
    }

    /**
     * Unlike the no-argument form, this reads straight from the table on every call and neither
     * uses nor fills the cache.
     */
    public RowSet getColoringRules(String viewId, String viewType) throws QueryException {
        return getOwnColoringRules(viewId, viewType);
    }

    public RowSet getOwnColoringRules(String viewId, String viewType) throws QueryException {
        Query query = new Query("as_coloring_rule");
        try {
            query.addCondition("view", viewId);
            // A null viewType drops the type filter, so every rule of the view is returned
            // whatever its view_type.
            if (viewType != null)
                query.addCondition("view_type", viewType);
            query.query();
            return query.getRowSet();
        } finally {
            query.close();
        }
    }

    public void addScorecardColoringRule(IRow rule, IRow scorecardItem) throws QueryException {
        rule.setValue("scorecard_item", scorecardItem.getUniqueId());
        rule.setValue("view", fViewRow.getUniqueId());
        rule.setValue("view_type", "scorecard");
        rule.insert();
    }

    public void addPivotColoringRule(IRow rule, String valueFieldLabel) throws QueryException {
        IRow valueField = fView.getPivot().findValueFieldByLabel(valueFieldLabel, true);
        rule.setValue("value_field", valueField.getUniqueId());
        rule.setValue("view", fViewRow.getUniqueId());
        // The stored type comes from the view row's type value, and getColoringRules() finds the
        // rule only when it equals the type that method queries with.
        rule.setValue("view_type", fViewRow.getValue("type"));
        rule.insert();
    }

    public void invalidateValueField(IRow row) throws QueryException {
        Query query = new Query("as_coloring_rule");
        query.addCondition("view", fViewRow.getUniqueId());
        query.addCondition("value_field", row.getUniqueId());
        query.deleteAll();
        // Clearing the cache makes the next getColoringRules() call re-query instead of returning
        // rows that were just deleted.
        fColoringRules = null;
    }

    public void deleteRuleForValueField(String label)
            throws QueryException {
        Query query = new Query("as_coloring_rule");
        try {
            query.addCondition("view", fViewRow.getUniqueId());
            // The dotted condition name filters on the label reached through the value_field
            // reference, and each matching rule is deleted one row at a time.
            query.addCondition("value_field.label", label);
            query.query();
            while (query.next())
                query.delete();
        } finally {
            query.close();
        }
        fColoringRules = null;
    }

    public void addListColoringRule(IRow rule, String label) throws QueryException {
        IRow viewField = fView.getViewFields().findRow("label", label);
        // An unknown label fails with a QueryException before anything is written to the rule row.
        if (viewField == null)
            throw new QueryException("List field \"" + label + "\" is not found in the view", null);
        rule.setValue("list_field", viewField.getUniqueId());
        rule.setValue("view", fViewRow.getUniqueId());
        rule.setValue("view_type", "list");
        rule.insert();
    }

    public void invalidateListField(IRow row) throws QueryException {
        Query query = new Query("as_coloring_rule");
        query.addCondition("view", fViewRow.getUniqueId());
        query.addCondition("list_field", row.getUniqueId());
        query.deleteAll();
        fColoringRules = null;
    }

    public void deleteRuleForListField(String label)
            throws QueryException {
        Query query = new Query("as_coloring_rule");
        try {
            query.addCondition("view", fViewRow.getUniqueId());
            query.addCondition("list_field.label", label);
            query.query();
            while (query.next())
                query.delete();
        } finally {
            query.close();
        }
        fColoringRules = null;
    }

}
