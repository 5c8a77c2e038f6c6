/*
 * Handles administrative requests on subscriptions, choosing a branch from the s_action parameter:
 * delete, extend_evaluation or set_grace_period. Each branch first calls checkAdmin and stops if
 * it fails. It then loads the rs_subscription row named by ds_id and passes it to a Subscription
 * wrapper, and on success writes a JSON response with no payload. Any exception, including the
 * RegistrationException raised for a missing row or a bad date, reaches one catch that logs it and
 * returns an error page. An s_action matching none of the three branches produces no output here.
 */
package rs;

import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.StringUtil;

import java.io.IOException;
import java.text.ParseException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles administrative actions on subscriptions
 */
public class SubscriptionadminProcessor extends Processor implements IConstants, IRegConstants
{	
	private static final String ACTION_EXTEND_EVALUATION 		= "extend_evaluation";
	private static final String ACTION_SET_GRACE_PERIOD 		= "set_grace_period";
	
	private static final String BAD_END_DATE 					= "Bad end date. Please enter a valid date";
	private static final String BAD_GRACE_PERIOD_END_DATE 		= "Bad grace period end date. Please enter a valid date";	
	private static final String SUBSCRIPTION_COULD_NOT_BE_FOUND = "Error: The specified subscription could not be found";
	

	 /**
     * Standard ctor.
	 * @param servlet the servlet instance of the processor
	 * @param servletPath the path of the servlet
     */
	public SubscriptionadminProcessor(HttpServlet servlet, String servletPath) 
	{
		super(servlet, servletPath);
	}
	
	
    /**
     * Alternate ctor for invoking internally
     */
	public SubscriptionadminProcessor(Processor parent, String servletPath) 
	{
		super(parent, servletPath);
	}
	

	/**
	 * Deletes a subscription, extends an evaluation or sets a grace period end date.
	 */
	public void process(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		try 
		{	
			// The admin check sits inside each branch, so a request with an unmatched s_action
			// never calls checkAdmin.
			if (checkParameter(request, "s_action", "delete"))
			{	
				if (!checkAdmin(response, true))
					return;
				
				String dsId = getParameter(request, "ds_id");				
				IRow internalSub = Query.querySingleRow("rs_subscription", dsId);
				new Subscription(internalSub).delete();		
				// Success carries no data, so null is passed as the JSON body.
				writeJSONOutput(response, null, true);
			}
			else if (checkParameter(request, "s_action", ACTION_EXTEND_EVALUATION)) 
			{
				if (!checkAdmin(response, true))
					return;
				
				String dsId = getParameter(request, "ds_id");	
				IRow internalSub = Query.querySingleRow("rs_subscription", dsId);
				// Rejecting a missing row here turns a bad ds_id into a readable message instead
				// of a later failure inside Subscription.
				if (internalSub == null)
					throw new RegistrationException(SUBSCRIPTION_COULD_NOT_BE_FOUND, null);
				
				String end = getParameter(request, "end");
				if (StringUtil.empty(end))
					throw new RegistrationException(BAD_END_DATE, null);
				
				// Verify that it's a valid date
				try
				{
					// The parsed Date is discarded; parsing only validates, and a ParseException
					// becomes a RegistrationException with the fixed BAD_END_DATE text.
					StringUtil.dateFromString(end);				
				}
				catch (ParseException e) 
				{
					throw new RegistrationException(BAD_END_DATE, null);
				}
	
				// The original end string is passed on, not the parsed value, so Subscription
				// receives the text exactly as entered.
				new Subscription(internalSub).extendEvaluation(end);		
				writeJSONOutput(response, null, true);
			}
			else if (checkParameter(request, "s_action", ACTION_SET_GRACE_PERIOD)) 
			{
				if (!checkAdmin(response, true))
					return;

				String dsId = getParameter(request, "ds_id");	
				IRow internalSub = Query.querySingleRow("rs_subscription", dsId);
				if (internalSub == null)
					throw new RegistrationException(SUBSCRIPTION_COULD_NOT_BE_FOUND , null);
				
				String gracePeriodEnd = getParameter(request, "grace_period_end");
				if (StringUtil.empty(gracePeriodEnd))
					throw new RegistrationException(BAD_GRACE_PERIOD_END_DATE  , null);
				
				// Verify that it's a valid date
				try
				{
					// This uses the same parse-only validation as the end date, with the
					// grace-period message on failure.
					StringUtil.dateFromString(gracePeriodEnd);
				}
				catch (ParseException e) 
				{
					throw new RegistrationException(BAD_GRACE_PERIOD_END_DATE , null);
				}
				new Subscription(internalSub).setGracePeriodEndDate(gracePeriodEnd);		
				writeJSONOutput(response, null, true);
			}						
		} 
		catch (Exception e) 
		{
			logExceptionAndReturnErrorPage(request, response, e, "An error occurred during subscription administration action");
		}
	}		
}
