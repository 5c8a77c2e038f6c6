/*
 * Handles HTTP requests for a scorecard group view. process stores the request and response in
 * shared fields, resolves the view, then routes to one of three JSON handlers or to the view page.
 * The fields, edit and reorder handlers each require write access on fView and reply with JSON.
 * get_data goes through the inherited getData, which uses the getLiveData override here to
 * assemble the group settings, the queried and post-processed data, publishing options and
 * parameters. Any exception raised while routing becomes a logged error page naming fViewId.
 */
package as;

import ds.DataServerException;
import ds.IRow;
import ds.JSONUtil;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringArray;
import ds.StringHashMap;
import ds.StringUtil;

import java.io.IOException;
import java.text.ParseException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScorecardgroupProcessor extends AbstractViewProcessor {

	/**
	 * Value of s_action that selects the reorder handler.
	 */
	private static final String ACTION_REORDER = "reorder";

	public ScorecardgroupProcessor() {
		super((HttpServlet)null, null);
	}
	
	public ScorecardgroupProcessor(HttpServlet servlet, String servletPath) {
	    super(servlet,servletPath);
	}

	public ScorecardgroupProcessor(Processor processor, String servletPath) {
	    super(processor,servletPath);
	}
	
    @Override
    public void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
    	// These fields must be set before anything else runs, because checkParameter is given
    	// fRequest and getLiveData passes fRequest and fResponse to the scorecard group query.
    	fRequest = req;
    	fResponse = resp;
   	    
        // When no view is found the method returns without writing anything further here.
        if (!findView()) {
        	return;
        }

        try {
            // The fields path check runs before any s_action check, so a fields request is handled
            // that way whatever s_action says; a request matching none of the branches gets the
            // view page.
            if (checkPathItem(2, "fields")) 
            {
            	processFieldsRequest(req, resp);
            	return;
            }
            else if (checkParameter(fRequest, "s_action", "get_data")) 
            {
            	getData();
            	return;
            }
            else if (checkParameter(fRequest, "s_action", "edit")) 
            {
            	processEditRequest(req, resp);
            	return;
            }
            else if (checkParameter(fRequest, "s_action", ACTION_REORDER))
            {
         	   processReorderRequest(req, resp);
         	   return;
            }
            
            dispatchToViewJSP();
        }
        catch (Exception e) {
            logExceptionAndReturnErrorPage(e, "error processing scorecard group request", fViewId);
        }
    }

    /**
     * Rewrites the order column of every mashup input row of this view from a JSON array of input
     * view ids, giving each row its id's 1-based position in the array. Example: with ["b","a"],
     * row "a" gets order "2" and row "b" gets "1"; if "b" was not already "1", the reply carries
     * first_item_moved true.
     */
    private void processReorderRequest(HttpServletRequest req, HttpServletResponse resp) throws QueryException, IOException, JSONException {
    	if (!fView.canWrite()) {
    		writeJSONUserError(resp,"You do not have the necessary role to perform this action");
    		return;
    	}
    		
    	String jsonScorecardViewIds = getParameter(req, "scorecardViewIds");
    	if (!validateRequired(jsonScorecardViewIds)) 
    		return;
    	
    	JSONArray scorecardViewIds = new JSONArray(jsonScorecardViewIds);
    	StringArray inputViewIds = JSONUtil.arrayList(scorecardViewIds);
    	
        JSONObject json = new JSONObject();
        
        Query query = new Query("as_mashup_input");
        try {
        	query.addCondition("view",fViewRow.getUniqueId());
        	query.query();
        	while (query.next()) {
        		String inputViewId = query.getValue("input_view");
        		int index = inputViewIds.indexOf(inputViewId);
        		// An input row whose view id is absent from the submitted array ends the request
        		// with a user error.
        		if (index == -1) {
        			writeJSONUserError(resp,"Error processing reorder request. An order is missing for an input view");
        			return;
        		}
        		String newOrder = String.valueOf(index+1);
        		// Only the row placed in position 1 is compared with its old order, so
        		// first_item_moved reports a change of the first item alone.
        		if (newOrder.equals("1")) {
        			String order = query.getValue("order");
        			if (!order.equals(newOrder))
        				json.put("first_item_moved", true);
        		}
        		query.setValue("order", newOrder);
        		query.update();
        	}
        } finally {
        	// Closing in finally releases the query even when the error branch returns early.
        	query.close();
        }
        writeJSONOutput(resp, json, true);
    }
    
    /**
     * Stores the single_line flag as the string "true" or "false"; getLiveData reads it back with
     * StringUtil.checkTrue and hands it to the post-processor.
     */
    private void processEditRequest(HttpServletRequest req, HttpServletResponse resp) throws QueryException, IOException, JSONException {
    	
    	if (!fView.canWrite()) {
    		writeJSONUserError(resp,"You do not have the necessary role to perform this action");
    		return;
    	}

    	IRow scorecardGroupRow = ((ScorecardGroup) fView).getScorecardGroupRow();

    	boolean singleLine = getBooleanParameter(req, "single_line");
        scorecardGroupRow.setValue("single_line", singleLine? "true" : "false");
    	scorecardGroupRow.update();
    	
    	writeJSONOutput(resp, null, true);
    }
    
    private void processFieldsRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException, JSONException, QueryException {
    	
    	if (!fView.canWrite()) {
    		writeJSONUserError(resp,"You do not have the necessary role to perform this action");
    		return;
    	}
    	
    	IRow scorecardGroupRow = ((ScorecardGroup) fView).getScorecardGroupRow();
     
    	// Replies with the scorecard group row as JSON for the fields request.
    	writeJSONOutput(resp, JSONUtil.rowToJSON(scorecardGroupRow, true), true);
    }
    
    /**
     * Builds the JSON for getData with keys scorecardGroup, truncated and viewData, plus
     * publishingOptions, dataSourceUrlParameter and processed_subtitle only when they have values,
     * and formalParameters always.
     */
    @Override
    protected JSONObject getLiveData() throws JSONException, IOException, DataServerException, ParseException {
        JSONObject json = new JSONObject();
        
        // process the optional view subtitle
        
        String subtitle = fViewRow.getValue("subtitle");
        String processedSubtitle = null;
        if (!StringUtil.empty(subtitle)) {
        	ViewSubtitle viewSubtitle = new ViewSubtitle(subtitle);
        	// The subtitle is processed with an empty map, so no substitution values are supplied
        	// here.
        	processedSubtitle = viewSubtitle.process(new StringHashMap());
        }

        IRow scorecardGroupRow = ((ScorecardGroup) fView).getScorecardGroupRow();
        json.put("scorecardGroup", JSONUtil.rowToJSON(scorecardGroupRow, true));
        boolean singleLine = StringUtil.checkTrue(scorecardGroupRow.getValue("single_line"));
        
        ScorecardGroupQuery scorecardGroupQuery = new ScorecardGroupQuery(fView);
        scorecardGroupQuery.setIgnoreCompanySeparation(isIgnoreCompanySeparation());
        // execute receives the stored request and response, which is why process sets them first.
        JSONArray viewData = scorecardGroupQuery.execute(fRequest, fResponse);
        boolean truncated = scorecardGroupQuery.isTruncated();
        
        json.put("truncated", truncated);

        // process the view source data based on selections saved in the view
        
        ScorecardGroupPostProcessor postProcessor = new ScorecardGroupPostProcessor(fView, singleLine);
        // The raw rows from the query are reshaped by the post-processor according to the
        // single_line setting before being sent as viewData.
        JSONArray processedData = postProcessor.process(viewData);
        json.put("viewData", processedData);

        
        IRow publishingOptions = fView.getViewPublishing();
        if (publishingOptions != null) {
        	// For guests hide_explore_button is forced to "true" on the row before it is
        	// serialized; no update is called on the row here.
        	if (isGuest())
        		publishingOptions.setValue("hide_explore_button", "true");
    		json.put("publishingOptions", JSONUtil.rowToJSON(publishingOptions, true));
    	}
        
        if (getDataSourceUrlParameter() != null) {
            json.put("dataSourceUrlParameter", getDataSourceUrlParameter());
        }
        json.put("formalParameters", JSONUtil.stringSetToJSONArray(fView.getFormalParameters()));
        if (processedSubtitle != null) {
        	json.put("processed_subtitle", processedSubtitle);
        }
        
        return json;
    }


}
