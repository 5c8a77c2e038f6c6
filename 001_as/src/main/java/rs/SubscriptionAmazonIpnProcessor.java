/*
 * Receives Amazon FPS payment notifications. process serializes the posted parameters and asks FPS
 * to verify their signature for this endpoint. It then maps status codes to the generic statuses,
 * runs the shared validation and negates refund amounts. It stores an rs_payment row and runs
 * Fulfillment only for verified completed payments. ipnFromPdt reuses the validation and
 * fulfillment with values from a stored rs_pdt row and skips the signature check. isDebug switches
 * both the FPS host to the sandbox and the endpoint path sent for verification.
 */
package rs;

import ds.DataServer;
import ds.DataServerException;
import ds.Email;
import ds.HTTPConnection;
import ds.HTTPConnectionException;
import ds.HTTPErrorException;
import ds.IRow;
import ds.Processor;
import ds.QueryException;
import ds.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SubscriptionAmazonIpnProcessor extends SubscriptionAbstractIpnProcessor
{
    /**
     * Read once when the class loads; the property overrides the default host.
     */
    private static final String AMAZON_PROD = DataServer.getProperty("rs.amazon_fps_url", "https://fps.amazonaws.com/");
    private static final String AMAZON_SANDBOX = DataServer.getProperty("rs.amazon_fps_sandbox_url", "https://fps.sandbox.amazonaws.com/");    
    private static final String AMAZON_IPN_URL_TEST = "/subscription/amazonipn_test";
    private static final String AMAZON_IPN_URL = "/subscription/amazonipn";    
    /**
     * The verification reply counts as a success when it contains this element anywhere.
     */
    private static final String SUCCESS_RESPONSE = "<VerificationStatus>Success</VerificationStatus>";

    public SubscriptionAmazonIpnProcessor(HttpServlet servlet, String servletPath) 
    {
        super(servlet, servletPath);
    }

    public SubscriptionAmazonIpnProcessor(Processor processor, String servletPath) 
    {
        super(processor, servletPath);
    }

    
    /* Records and fulfills a payment using the data of a PDT record instead of an IPN notification.
     */
    public void ipnFromPdt(IRow pdt, String subscriptionId)
    {
        try
        {
        	// Presets fValidationStatus to "verified", so after validateData it differs only if
        	// one of the shared checks failed.
        	parametersFromPdt(pdt, subscriptionId);
            validateData();
        	
        	// Unlike process, no payment row is stored when validation fails; only an event is
        	// logged.
        	if (fValidationStatus.equals("verified"))
        	{
        	    createPaymentRecord();
        	    new Fulfillment(fSubscription).fulfill(fPayment);
        	}
        	else
        	{
        		DataServer.logEvent("Amazon IPN validation failed", fValidationStatus, subscriptionId);
        	}
            
        	
        }
        catch (Exception e)
        {
            DataServer.logError(e, "An error occurred during Amazon IPN processing");

	        try
	        {
		        Email mailer = new Email();
		        String to = DataServer.getProperty("rs.support_email");
	            mailer.queueMail(to, null, null, null, "Amazon payment processing failed with an exception", e.getMessage());
	        } catch (Exception e2)
	        {
	        	DataServer.logError(e2, "Failed to queue email");
	        }	            
        }
    }

    /**
     * Fixes the status to "completed" and the quantity to 1, so validateData checks currency,
     * amount and whether the subscription is already active; address and fee fields are cleared.
     */
    private void parametersFromPdt(IRow pdt, String subscriptionId) throws QueryException {

    	fParameters = pdt.getValue("transaction_message");
    	fTxnId = pdt.getValue("transaction_id");
    	fItemName = pdt.getValue("item_name");
        fItemNumber = null;
        fQuantity = "1";
    	fPaymentStatus = "completed";
        fCurrency = pdt.getValue("currency");
        fPaymentGross = pdt.getValue("payment_gross");
        fFirstName = pdt.getValue("first_name");
        fLastName = pdt.getValue("last_name");
        fPayerEmail = pdt.getValue("payer_email");
        fAddressStreet = null;
        fAddressCity = null;
        fAddressState = null;
        fAddressZip = null;
        fResidenceCountry = null;
        fFee = null;
        fCustom = subscriptionId;
        fValidationStatus = "verified";
    	
    }

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
        	// Must run first: it builds fParameters, which the signature check sends to FPS.
        	readPostParameters(request);
            
            // Validate Amazon
            if (validateAmazon(request))
            {
                fValidationStatus = "verified";
            } 
            else
            {
                fValidationStatus = "bad signature";
            }            
            
            // The mapping must precede validateData, whose checks expect "completed" or
            // "refunded".
            translatePaymentStatus();
            boolean verified = fValidationStatus.equals("verified");
            if (verified)
            {
                // Runs only for signed notifications; an unsigned one never loads its
                // subscription, so its payment row gets no tenant.
                validateData();
                verified = fValidationStatus.equals("verified");
            }
            
            // Refunds are recorded with a negative amount
            if (fPaymentStatus.equals("refunded") && Double.parseDouble(fPaymentGross) > 0)
            {
                fPaymentGross = String.valueOf(-1 * Double.parseDouble(fPaymentGross));
            }
            
            // Stored whether or not the notification verified, so rejected notifications stay on
            // record with their validation status.
            createPaymentRecord();

            logPayment(verified);
            
            // Refunds and other statuses are recorded but never fulfilled.
            if (verified && fPaymentStatus.equals("completed"))
            {
		        if (isDebug())
		        {
		            DataServer.logEvent(getPaymentProcessor() + " IPN", "Payment completed and verified - proceeding to fulfillment", null);
		        }
                new Fulfillment(fSubscription).fulfill(fPayment);
            }
        }
        catch (Exception e)
        {
            DataServer.logError(e, "An error occurred during Amazon IPN processing");

            // The HTTP 500 is sent before the support email is queued.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

	        try
	        {
		        Email mailer = new Email();
		        String to = DataServer.getProperty("rs.support_email");
	            mailer.queueMail(to, null, null, null, "Amazon payment processing failed with an exception", e.getMessage());
	        } catch (Exception e2)
	        {
	        	DataServer.logError(e2, "Failed to queue email");
	        }	            
        }
    }

	/**
	 * Rebuilds the posted parameters as a UTF-8 URL-encoded query string, in the order the request
	 * enumerates them; this string is what FPS verifies and what is stored as the payment message.
	 * Example: status=PS and referenceId=42 become "status=PS&referenceId=42".
	 */
	private void readPostParameters(HttpServletRequest request) throws UnsupportedEncodingException
    {
        fParameters = ""; 

        Enumeration e = request.getParameterNames();
        while (e.hasMoreElements()) 
        {
            String name = (String) e.nextElement();
            String value = request.getParameter(name);
            if (fParameters.length() > 0)
            {
                fParameters += "&";
            }
            fParameters += name + "=" + URLEncoder.encode(value, "UTF-8");
        }
        
        fTxnId = getParameter(request, "transactionId");
        fItemName = getParameter(request, "paymentReason");
        fItemNumber = null;
        fQuantity = "1";
        fPaymentStatus = getParameter(request, "status");
        String transactionAmount = getParameter(request, "transactionAmount");
        // transactionAmount is currency, then a space, then the amount: "USD 19.90" gives currency
        // USD and gross 19.90; a value with no space leaves gross empty.
        String[] transactionAmountParts = transactionAmount.split(" ");
        fCurrency = transactionAmountParts[0];
        fPaymentGross = transactionAmountParts.length > 1 ? transactionAmountParts[1] : "";
        String buyerName = getParameter(request, "buyerName");
        // Split at the first space only: "Ann Lee Smith" gives first name "Ann" and last name "Lee
        // Smith".
        String[] buyerNameParts = buyerName.split(" ", 2);
        fFirstName = buyerNameParts[0];
        fLastName = buyerNameParts.length > 1 ? buyerNameParts[1] : "";
        fPayerEmail = getParameter(request, "buyerEmail");
        fAddressStreet = getParameter(request, "addressLine1");
        // addressLine2 is stored in the city column.
        fAddressCity = getParameter(request, "addressLine2");
        fAddressState = getParameter(request, "addressState");
        fAddressZip = getParameter(request, "addressZip");
        fResidenceCountry = getParameter(request, "addressCountry");
        fFee = null;
        // referenceId carries the subscription id that validateData looks up.
        fCustom = getParameter(request, "referenceId");
        
    }
        
	/* (non-Javadoc)
	 * @see rs.SubscriptionAbstractIpnProcessor#getPaymentProcessor()
	 */
	@Override
    protected String getPaymentProcessor()
    {
        return "amazon";
    }
    
    
    private boolean validateAmazon(HttpServletRequest request) throws MalformedURLException, IOException, DataServerException
    {
        // Asks Amazon FPS to verify the signature of the received parameters for this endpoint

        // Add in param for endpoint
        String urlEndPoint = StringUtil.servletAddress(request)+(isDebug()?AMAZON_IPN_URL_TEST:AMAZON_IPN_URL);
        
        String url = (isDebug()?AMAZON_SANDBOX:AMAZON_PROD);
        // The endpoint and the already-encoded parameter string are each URL-encoded again to
        // become single query values.
        url += "?Action=VerifySignature&UrlEndPoint=";        
        url += URLEncoder.encode(urlEndPoint, "UTF-8");
        url += "&HttpParameters=" + URLEncoder.encode(fParameters, "UTF-8");
        url += "&Version=2008-09-17";

        HTTPConnection conn = new HTTPConnection(url);
        conn.openConnection();
        conn.setFollowRedirects(false);
        conn.setUserAgent("SigV2_MigrationSampleCode_PHP-2010-09-13");
        BufferedReader reader = null;
	    try 
        {
        	// The statuses set here only appear in the error log; process replaces them with "bad
        	// signature" whenever false is returned.
        	fValidationStatus = "empty response";
            reader = conn.getReader();
            String response = "";
            String line;
            while ((line = reader.readLine()) != null) 
            {
                response += line+"\n";
            }
        
            return response.contains(SUCCESS_RESPONSE);
	    } 
	    catch (HTTPErrorException e) {
    		// Records the HTTP status code from FPS, for example "https error_403".
    		fValidationStatus = "https error_" + e.getResponseCode();
    		DataServer.logError(e, "AmazonIpn: " + fValidationStatus);
    		return false;
    	} catch (HTTPConnectionException e) {
    		fValidationStatus = "https error";
    		DataServer.logError(e, "AmazonIpn: " + fValidationStatus);
    		return false;
    	} finally {
	        if (reader != null) 
	        {
	        	// Closed in finally so the connection's reader is released on success and on the
	        	// handled HTTP errors alike.
	        	reader.close();
	        }
        }        
    }

	/* (non-Javadoc)
	 * @see rs.SubscriptionAbstractIpnProcessor#translatePaymentStatus()
	 */
	@Override
    protected void translatePaymentStatus() 
    {
        // Maps Amazon status codes to the generic payment statuses
        if (fPaymentStatus.equals("PS"))
        {
            fPaymentStatus = "completed";
        }
        if (fPaymentStatus.equals("RS"))
        {
            fPaymentStatus = "refunded";
        }
        if (fPaymentStatus.equals("PF"))
        {
            fPaymentStatus = "failed";
        }
        if (fPaymentStatus.equals("PR"))
        {
            fPaymentStatus = "reversed";
        }
        if (fPaymentStatus.equals("PI"))
        {
            fPaymentStatus = "initiated";
        }
        if (fPaymentStatus.equals("RF"))
        {
            fPaymentStatus = "refund failed";
        }
    }

}
