/*
 * Handles a buyer's return from a payment site. process has the subclass parse the return
 * parameters and shows an abandonment message if canceled. Otherwise it stores an rs_pdt row and
 * shows a failure message if failed. It redirects to the root when no transaction id came back,
 * and otherwise renders the confirmation JSP, logs the event and calls the fulfill hook. The
 * current user comes from the session key registration_pdt_user_id and is cached in fUser for the
 * name and email getters. Any exception gives an error page and a queued email to the configured
 * support address.
 */
package rs;

import ds.DataServer;
import ds.DecimalFormatter;
import ds.Email;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;
import ds.UserSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class SubscriptionAbstractPdtProcessor extends Processor implements IConstants, IRegConstants
{
    protected static final String JSP = "/WEB-INF/pdt.jsp";
    protected static final String COMPLETED_MESSAGE = "Your transaction has been completed.";
	private static final String BUYER_ABANDONED_MESSAGE = "Your transaction was not completed. Please send us feedback using the Feedback form on our website.";
    protected static final String PARAM_TRANSACTION_MESSAGE = "transaction_message";
    protected static final String PARAM_USER_FIRST_NAME = "first_name";
    protected static final String PARAM_USER_LAST_NAME = "last_name";
    protected static final String PARAM_EMAIL = "email";
    protected static final String PARAM_ITEM_NAME = "item_name";
    protected static final String PARAM_AMOUNT = "amount";
    protected static final String PARAM_CURRENCY = "currency";
    /**
     * Filled by the subclass's readPostParameters; fCanceled and fFailed select the early exits in
     * process.
     */
    protected String fTxnId;
    protected String fItemName;
    protected String fPaymentStatus;
    protected String fPaymentGross;
    protected String fCurrency;
    protected String fPayerEmail;
    protected String fFirstName;
    protected String fLastName;
    protected String fResidenceCountry;
    protected String fParameters;
    protected boolean fCanceled;
    protected boolean fFailed;
    /**
     * Cached by getUser after a lookup that found a row; a null result is looked up again on the
     * next call.
     */
    private IRow fUser;

    public SubscriptionAbstractPdtProcessor(HttpServlet servlet, String servletPath)
    {
        super(servlet, servletPath);
    }
    
    public SubscriptionAbstractPdtProcessor(Processor processor, String servletPath)
    {
        super(processor, servletPath);
    }
    
    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Created before the try so the catch block can report a failure to support.
        Email mailer = new Email();
        String to = DataServer.getProperty("rs.support_email");
        String processor = StringUtil.initcap(getPaymentProcessor());
        try
        {
            readPostParameters(request);

            if (fCanceled)
            {
                messagePage(request, response, BUYER_ABANDONED_MESSAGE);
                
                return;
            }
            
            // The rs_pdt row is stored before the failure check, so failed returns are recorded
            // too; canceled returns are not.
            IRow pdt = createPdtRecord(request);
            
            if (fFailed)
            {
				DataServer.logEvent(processor + " PDT", "failed", getTransactionMessage());
                messagePage(request, response, getTransactionMessage());

                return;
            }
            
            // No transaction id
            if (StringUtil.empty(fTxnId))
            {
                response.sendRedirect("/");
                
                return;
            }
            
            UserSession session = DataServer.getUserSession();
            // This session flag decides whether the confirmation page adds the activation-email
            // notice.
            boolean lookForActivationEmail = StringUtil.checkTrue(session.get("look_for_activation_email"));

            displayPdtPage(request, response, pdt, lookForActivationEmail);
            
            DataServer.logEvent(processor + " PDT", fTxnId, fPayerEmail, fParameters);

            // Fulfillment runs last, after the page is dispatched and the event logged.
            fulfill(pdt);
        }
        catch (Exception e)
        {
            // The support email carries only the exception message; a failure while queuing it is
            // logged and swallowed so it does not replace the first error.
            logExceptionAndReturnErrorPage(request, response, e, "An error occurred while processing user return from payment site. Support is being notified.");

            try
            {
            	mailer.queueMail(to, null, null, null, processor + " PDT processing failed with an exception", e.getMessage());
            } catch (Exception e2)
            {
            	DataServer.logError(e2, "Failed to queue email");
            }
        }
    }

    /**
     * This method does nothing by default. 
     * Implement to allow automatic fulfillment of subscriptions.
     */
    protected void fulfill(IRow pdt) throws QueryException
    {
    }

	/**
	 * Fills the JSP's request attributes from the stored rs_pdt row, not the live fields, then
	 * queues a notice to support. The customer email comes from the ds_user row named in the row's
	 * user column, and is blank when there is none.
	 */
	public void displayPdtPage(HttpServletRequest request, HttpServletResponse response, IRow pdt, boolean lookForActivationEmail) throws QueryException, ServletException, IOException
	{
    	String customerEmail = getUserEmail(pdt.getValue("user"));
    	// Formatted once and reused for both the page and the support email.
    	String amount = new DecimalFormatter().format(pdt.getValue("payment_gross"), null);
    	
    	request.setAttribute(PARAM_TRANSACTION_MESSAGE,pdt.getValue(PARAM_TRANSACTION_MESSAGE));
    	request.setAttribute(PARAM_USER_FIRST_NAME,pdt.getValue(PARAM_USER_FIRST_NAME));
    	request.setAttribute(PARAM_USER_LAST_NAME,pdt.getValue(PARAM_USER_LAST_NAME));
    	request.setAttribute(PARAM_EMAIL,customerEmail);
    	request.setAttribute(PARAM_ITEM_NAME,pdt.getValue(PARAM_ITEM_NAME));
    	request.setAttribute(PARAM_AMOUNT,amount);
    	request.setAttribute(PARAM_CURRENCY,pdt.getValue(PARAM_CURRENCY));
    	
    	// Set to an empty string rather than left out, so the JSP always receives the attribute.
    	String message = "";
    	if(lookForActivationEmail)
    	{
    		message = "Thank you for your registration to Acme Reports. Please check your email for an activation message that should arrive shortly. If you don't see " +
    			"the activation email, please check your spam folder or contact us at service@acme-reports.example.";
    	}
    	
    	request.setAttribute("message",message);
    	dispatchToJSP(request,response,JSP);
    	
        // Queued only after dispatch returns; an exception from dispatchToJSP skips this notice.
        Email mailer = new Email();
        String to = DataServer.getProperty("rs.support_email");
        mailer.queueMail(to, null, null, null, "A customer just paid on " + pdt.getValue("processor"), 
        	"Item Name: " + pdt.getValue(PARAM_ITEM_NAME) +
            "\nAmount: " + amount +
            "\nTransaction Id: " + pdt.getValue("transaction_id") +
            "\nCustomer: " + pdt.getValue("first_name") + " " + pdt.getValue("last_name") +
            "\nCustomer Email: " +  customerEmail +
            "\nPayer Email: " + pdt.getValue("payer_email")
        );
	}
    
    /**
     * Runs first in process and must fill the fields above, including fCanceled and fFailed.
     */
    protected abstract void readPostParameters(HttpServletRequest request) throws UnsupportedEncodingException, QueryException, RegistrationException;

    protected abstract String getTransactionMessage();

    protected abstract String getPaymentProcessor();
	
    /**
     * Adds the session's user id, the client IP and the subclass's transaction message to the
     * parsed fields; the returned Query is the row displayPdtPage reads back.
     */
    protected IRow createPdtRecord(HttpServletRequest request) throws QueryException
    {
        Query query = new Query("rs_pdt");
        query.setValue("transaction_id", fTxnId);
        query.setValue("payer_email", fPayerEmail);
        query.setValue("payment_status", fPaymentStatus);
        query.setValue("currency", fCurrency);
        query.setValue("first_name", fFirstName);
        query.setValue("last_name", fLastName);
        query.setValue("residence_country", fResidenceCountry);
        query.setValue("item_name", fItemName);
        query.setValue("payment_gross", StringUtil.emptyToNull(fPaymentGross));
        query.setValue("message", fParameters);
        query.setValue("processor", getPaymentProcessor());
        query.setValue("user", getUserId());
        query.setValue("client_ip",DataServer.getClientIP((request)));
        query.setValue("transaction_message",getTransactionMessage());
        query.insert();
        return query;
    }
    
    private IRow getUser() throws QueryException
    {
        // Returns the cached row; null results are not cached, so a missing user is queried on
        // every call.
        if (fUser != null)
        {
            return fUser;
        }
        String userId = getUserId();
        if (userId != null)
        {
            fUser = Query.querySingleRow("ds_user", userId);
        }
        return fUser;
    }
    
    private String getUserId()
    {
        UserSession session = DataServer.getUserSession();
        if (session == null)
        {
            return null;
        }
        // This session key supplies the user id for both the stored rs_pdt row and the name and
        // email getters.
        return session.get("registration_pdt_user_id");
    }
    
    /**
     * Looks up the user by an explicit id for the confirmation page and returns "" when no row
     * exists. The instance getUserEmail instead uses the session user and returns null.
     */
    private static String getUserEmail(String userId) throws QueryException
    {
        IRow user = Query.querySingleRow("ds_user", userId);
        if (user == null)
        {
            return "";
        }
        return user.getValue("email");
    }

    /**
     * Null means no user was found; a user with no first name yields an empty string.
     */
    protected String getUserFirstName() throws QueryException
    {
        IRow user = getUser();
        if (user == null)
        {
            return null;
        }
        return StringUtil.nullToBlank(user.getValue("first_name"));
    }
    
    protected String getUserLastName() throws QueryException
    {
        IRow user = getUser();
        if (user == null)
        {
            return null;
        }
        return StringUtil.nullToBlank(user.getValue("last_name"));
    }
    
    protected String getUserEmail() throws QueryException
    {
        IRow user = getUser();
        if (user == null)
        {
            return null;
        }
        return StringUtil.nullToBlank(user.getValue("email"));
    }
}
