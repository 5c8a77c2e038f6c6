/*
 * Runs the live-data query of each scorecard in a scorecard group and collects the results into
 * one JSON array, tagging each result with the id of the view it came from. The constructor binds
 * the group view. execute walks the group's input views and runs a ScorecardProcessor for each
 * one. If any result reports truncation, execute sets the shared truncated flag, which it clears
 * at the start of every run. Company separation is ignored when either the caller or the group
 * view asks for it.
 */
package as;

import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.QueryException;

import java.io.IOException;
import java.text.ParseException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScorecardGroupQuery implements IConstants, IAppConstants
{
    private ScorecardGroup fView;
    /**
     * Holds false until execute runs, and turns true once any scorecard result has a true
     * truncated entry.
     */
    private boolean fTruncated;

    /**
     * Holds the caller's own request. isIgnoreCompanySeparation ORs it with the group view's
     * setting.
     */
    private boolean fIgnoreCompanySeparation;

    public ScorecardGroupQuery(View view) throws QueryException
    {
        // A null or non-group view fails this test and throws, so fView is never null after
        // construction.
        if (view instanceof ScorecardGroup)
        {
            fView = (ScorecardGroup) view;
        }
        else
        {
            throw new QueryException("Scorecard Group query expects a Scorecard Group");
        }
    }

    public JSONArray execute(HttpServletRequest request, HttpServletResponse response) throws DataServerException, JSONException, IOException, ParseException
    {
        JSONArray viewData = new JSONArray();

        // clear the truncated state

        setTruncated(false);

        // run each scorecard query and collect the data

        for (View input : fView.getInputViews())
        {
            // The first input that is not a scorecard aborts the whole run, and the results
            // gathered so far are discarded.
            if (!(input instanceof ScorecardView))
            {
                throw new QueryException("Unexpected scorecard group input view type. Expecting a scorecard");
            }

            IRow viewRow = input.getViewRow();

            JSONObject json = null;

            ScorecardProcessor p = new ScorecardProcessor();
            p.selectView(viewRow);

            // Pass along whether the caller wants to ignore company separation any way.

            p.setIgnoreCompanySeparation(isIgnoreCompanySeparation());

            json = p.getLiveData(request, response);

            // A null result is skipped, so the returned array can be shorter than the list of
            // input views. The viewId tag, not the array position, identifies the source.
            if (json != null)
            {
                // tag the data with the id of the view it came from

                json.put("viewId", viewRow.getUniqueId());

                // put the complete results into the view data set.

                viewData.put(json);

                // report out if results were truncated.

                if (json.has("truncated") && json.getBoolean("truncated"))
                {
                    setTruncated(true);
                }
            }
        }

        return viewData;
    }

    private void setTruncated(boolean truncated)
    {
        fTruncated = truncated;
    }

    public boolean isTruncated()
    {
        return fTruncated;
    }

    public ScorecardGroup getView()
    {
        return fView;
    }

    public boolean isIgnoreCompanySeparation() throws QueryException
    {
        // The setter can only add to the view's own setting. Passing false never turns off a view
        // that ignores company separation.
        return fIgnoreCompanySeparation || fView.isIgnoreCompanySeparation();
    }

    public void setIgnoreCompanySeparation(boolean ignoreCompanySeparation)
    {
        fIgnoreCompanySeparation = ignoreCompanySeparation;
    }
}
