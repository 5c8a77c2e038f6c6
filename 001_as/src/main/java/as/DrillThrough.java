/*
 * Turns a click on a pivot cell, row, column or chart into a new list view that shows the detail
 * records behind it. The parent view's earlier drill children are deleted, and a user copy of the
 * view is saved as a list view linked to the parent. Drill conditions built from the clicked
 * values are then applied as filters, and the parent's published grants are copied to the new
 * view.
 */
package as;

import ds.Condition;
import ds.DataServerException;
import ds.IRow;
import ds.QueryException;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class DrillThrough extends DrillAction
  {

    public DrillThrough(View view) throws QueryException
      {
        super(view);
      }

    /**
     * Returns the saved row of the new drill-through view.
     */
    public IRow drillThrough(String type, String[] rowValueArray, String[] columnValueArray, String pageValue, JSONObject json)
        throws DataServerException, JSONException, NoSuchAlgorithmException
      {
        // Removes the existing drill children of this view before a new one is created.
        View.deleteChildDrillViews(fViewRow.getUniqueId(), true);
        // For example, a view named "sales" produces a copy named "sales details".
        String newName   = fViewRow.getValue("name") + " details";
        String newLabel  = fViewRow.getValue("label") + " details";
        String parentId  = fViewRow.getUniqueId();
        String published = fViewRow.getValue("published");
        IRow drillThroughView = fView.makeAUserViewCopy(newName, newLabel, false, false, true);
        drillThroughView.setValue("subtitle", null);
        // The copy is forced to a list view, keeps the parent's published value, and records the
        // parent id so that it can be found as a child later.
        drillThroughView.setValue("type", "list");
        drillThroughView.setValue("list_mashup_type", null);
        drillThroughView.setValue("purpose", "drill_through_view");
        drillThroughView.setValue("published", published);
        drillThroughView.setValue("parent", parentId);
        // The row is saved before ViewFactory builds a View object from it.
        drillThroughView.update();
        View dtView = new ViewFactory().getView(drillThroughView);
        // For a mashup, each input view is switched to a list as well.
        if (dtView instanceof MashupView)
          setInputViewType((MashupView) dtView, "list");
        setView(dtView);
        // Filters are collected here and then applied to fView after setView has run.
        ViewFilters viewFilters = new ViewFilters(fView);
        // A chart takes its drill values from the JSON; every other type uses the row, column and
        // page value arrays.
        boolean     viewIsChart = type.equals("chart");
        if (viewIsChart)
          addChartDrillConditions(viewFilters, "drill_through", json);
        else
          addDrillThroughConditions(viewFilters, type, rowValueArray, columnValueArray, pageValue);
        /**
         * If it is a mashup with a value field label, filter the input views by that label
         */
        if (fView instanceof MashupView && viewFilters.getValueFieldLabel() != null)
          ((MashupView) fView).filterDrillViewInputViewsByValueFieldLabel(viewFilters.getValueFieldLabel(), viewIsChart ? "chart" : "pivot");
        Condition condition = viewFilters.getFilter();
        // For a mashup with a condition, the condition is added to its pivot's inputs. Otherwise
        // updateFilter is called with the condition, even when it is null.
        if (fView instanceof MashupView && condition != null)
          ((MashupPivot) fView.getPivot()).addConditionToInputs(condition);
        else
          fView.updateFilter(condition);
        // The output filter is applied in both cases.
        fView.updateOutputFilter(viewFilters.getOutputFilter());
        View.copyPublishedViewGrants(parentId, drillThroughView.getUniqueId());
        return drillThroughView;
      }

    /**
     * Each input view row is saved right away with its new type.
     */
    private void setInputViewType(MashupView mashup, String viewType) throws QueryException
      {
        for (View inputView : mashup.getInputViews())
          {
            IRow row = inputView.getViewRow();
            row.setValue("type", viewType);
            row.update();
          }
      }

    /**
     * "cell" adds both column and row conditions, "column" and "row" add only their own, and any
     * other type adds just the page condition when there is one.
     */
    private void addDrillThroughConditions(ViewFilters viewFilters,
                                           String      type,
                                           String[]    rowValueArray,
                                           String[]    columnValueArray,
                                           String      pageValue) throws DataServerException, JSONException
      {
        // The single page value is wrapped in an array so that it fits the shared
        // addDrillConditions signature.
        if (pageValue != null)
          {
            String[] pageValueArray = {pageValue};
            addDrillConditions(viewFilters, "drill_through", "page", pageValueArray, "pivot");
          }
        if (type.equals("cell") || type.equals("column"))
          addDrillConditions(viewFilters, "drill_through", "column", columnValueArray, "pivot");
        if (type.equals("cell") || type.equals("row"))
          addDrillConditions(viewFilters, "drill_through", "row", rowValueArray, "pivot");
      }
  }
