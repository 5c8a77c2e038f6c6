/*
 * Runs each chart, list or pivot input view of a scorecard and returns their JSON results. For
 * every input view it also keeps the row set, the columns, the grand totals and the additional
 * column headings, in four lists that share one index. execute rebuilds those lists on each run,
 * so the indexed getters and getCalculator depend on execute having run first. ScorecardCalculator
 * receives this query so it can read the lists. The truncated flag is raised when any result, or
 * the first page of a paged result, reports truncation. Company separation is ignored when either
 * the caller or the scorecard view asks for it.
 */
package as;

import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;
import ds.RowSet;
import ds.StringUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScorecardQuery implements IConstants, IAppConstants
{
    private static final String BAD_INPUT_VIEW_NUMBER = "Bad input view number in scorecard item";

    private ScorecardView fView;
    /**
     * Entry i of each of these lists belongs to the i-th input view. That is the input view number
     * that scorecard items refer to.
     */
    private ArrayList<RowSet> fRowSets;
    private ArrayList<PivotQueryColumnArray> fColumns;
    private ArrayList<JSONArray> fAdditionalColumnHeadings;
    private boolean fTruncated;
    private ArrayList<HashMap<String, Value>> fGrandTotals;

    private boolean fIgnoreCompanySeparation;

    public ScorecardQuery(View view) throws QueryException
    {
        if (view instanceof ScorecardView)
        {
            fView = (ScorecardView) view;
        }
        else
        {
            throw new QueryException("Scorecard query expects a Scorecard View");
        }
    }

    public JSONArray execute(HttpServletRequest request, HttpServletResponse response) throws DataServerException, JSONException, IOException, ParseException
    {
        JSONArray viewData = new JSONArray();

        // Creating fresh lists on each execute keeps entries from an earlier run from shifting the
        // indexes.
        fRowSets = new ArrayList<RowSet>();
        fColumns = new ArrayList<PivotQueryColumnArray>();
        fAdditionalColumnHeadings = new ArrayList<JSONArray>();
        fGrandTotals = new ArrayList<HashMap<String, Value>>();

        // clear the truncated state

        setTruncated(false);

        // run each input view query and collect the data

        for (View input : fView.getInputViews())
        {
            String viewType = input.getViewType();

            IRow viewRow = input.getViewRow();

            JSONObject json = null;

            // An input of any type other than chart, list or pivot adds no list entries and no
            // result.
            if (viewType.equals("chart"))
            {
                ChartProcessor p = new ChartProcessor();
                p.selectView(viewRow);

                // we need the grand totals also

                p.setGetGrandTotals(true);

                // Pass along whether the caller wants to ignore company separation any way.

                p.setIgnoreCompanySeparation(isIgnoreCompanySeparation());

                json = p.getLiveData(request, response);

                fRowSets.add(p.getRowSet());
                fColumns.add(p.getColumns());
                fGrandTotals.add(p.getGrandTotals());
                fAdditionalColumnHeadings.add(null);		// no additional columns for a chart view
            }
            else if (viewType.equals("list"))
            {
                ListProcessor p = new ListProcessor();
                p.selectView(viewRow);

                // Pass along whether the caller wants to ignore company separation any way.

                p.setIgnoreCompanySeparation(isIgnoreCompanySeparation());

                json = p.getLiveData(request, response);

                // Each branch adds exactly one entry to every list, using null or an empty map
                // where the view type has nothing to supply.
                fRowSets.add(p.getRowSet());
                fColumns.add(null); 							// no columns for a list
                fGrandTotals.add(new HashMap<String, Value>()); // no grand totals
                fAdditionalColumnHeadings.add(null);			// no additional columns for a list view
            }
            else if (viewType.equals("pivot"))
            {
                PivotProcessor p = new PivotProcessor();
                p.selectView(viewRow);

                // Pass along whether the caller wants to ignore company separation any way.

                p.setIgnoreCompanySeparation(isIgnoreCompanySeparation());

                json = p.getLiveData(request, response);

                fRowSets.add(p.getRowSet());
                fColumns.add(p.getColumns());
                fGrandTotals.add(new HashMap<String, Value>());	// no grand totals
                fAdditionalColumnHeadings.add(p.getAdditionalColumnHeadings());
            }

            // The lists are filled even when json is null, but viewData is not. viewData can
            // therefore hold fewer entries than the lists.
            if (json != null)
            {
                // put the complete results into the view data set.

                viewData.put(json);

                // with page levels, the first page carries the truncated flag

                JSONObject page = json;
                if (json.has("has_page_level")
                    && StringUtil.checkTrue(json.getString("has_page_level")))
                {
                    // If page_list is missing or empty, these calls throw JSONException, which
                    // aborts execute.
                    page = json.getJSONArray("page_list").getJSONObject(0);
                }

                // report out if results were truncated.

                if (page.has("truncated") && page.getBoolean("truncated"))
                {
                    setTruncated(true);
                }
            }
        }

        return viewData;
    }

    public ScorecardCalculator getCalculator()
    {
        // Each call builds a new calculator, and the calculator reads this query's lists.
        return new ScorecardCalculator(this);
    }

    public RowSet getRowSet(int index) throws QueryException
    {
        // Valid indexes run from 0 to the number of recorded inputs minus 1. With three inputs,
        // for example, index 3 throws BAD_INPUT_VIEW_NUMBER.
        if (index >= 0 && index < fRowSets.size())
        {
            return fRowSets.get(index);
        }
        throw new QueryException(BAD_INPUT_VIEW_NUMBER, null);
    }

    public PivotQueryColumnArray getColumns(int index) throws QueryException
    {
        if (index >= 0 && index < fColumns.size())
        {
            // The entry is null for a list input, because lists record no columns.
            return fColumns.get(index);
        }
        throw new QueryException(BAD_INPUT_VIEW_NUMBER, null);
    }

    public JSONArray getAdditionalColumnHeadings(int index) throws QueryException
    {
        if (index >= 0 && index < fAdditionalColumnHeadings.size())
        {
            // The entry is null for chart and list inputs. Only pivot inputs supply additional
            // headings.
            return fAdditionalColumnHeadings.get(index);
        }
        throw new QueryException(BAD_INPUT_VIEW_NUMBER, null);
    }

    public HashMap<String, Value> getGrandTotals(int index) throws QueryException
    {
        if (index >= 0 && index < fGrandTotals.size())
        {
            // The map is empty for list and pivot inputs. Only chart inputs are asked for grand
            // totals.
            return fGrandTotals.get(index);
        }
        throw new QueryException(BAD_INPUT_VIEW_NUMBER, null);
    }

    private void setTruncated(boolean truncated)
    {
        fTruncated = truncated;
    }

    public boolean isTruncated()
    {
        return fTruncated;
    }

    public ScorecardView getView()
    {
        return fView;
    }

    public boolean isIgnoreCompanySeparation() throws QueryException
    {
        // Either flag is enough. The setter cannot switch off the scorecard view's own setting.
        return fIgnoreCompanySeparation || fView.isIgnoreCompanySeparation();
    }

    public void setIgnoreCompanySeparation(boolean ignoreCompanySeparation)
    {
        fIgnoreCompanySeparation = ignoreCompanySeparation;
    }

}
