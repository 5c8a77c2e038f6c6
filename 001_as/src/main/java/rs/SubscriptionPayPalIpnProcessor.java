/*
 * Receives PayPal instant payment notifications for subscription payments and decides whether to
 * fulfill them. It rebuilds the posted parameters behind the notify-validate command and posts
 * them back to PayPal, using the sandbox URL in debug mode. It then reduces PayPal's reply to
 * fValidationStatus. After that it translates the payment status, runs data validation, records
 * the payment and logs it. Fulfillment runs only when validation stays "verified" and the status
 * is "completed". Any exception is logged, answered with HTTP 500 and reported to the support
 * address by queued email. All steps share inherited fields, so process has to call them in the
 * order shown.
 */
package rs;

import ds.DataServer;
import ds.DataServerException;
import ds.Email;
import ds.HTTPConnection;
import ds.HTTPConnectionException;
import ds.HTTPErrorException;
import ds.Processor;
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

public class SubscriptionPayPalIpnProcessor extends SubscriptionAbstractIpnProcessor {
	/**
	 * Both verification URLs can be overridden by properties, with the PayPal endpoints as
	 * defaults.
	 */
	private static final String PAYPAL_PROD = DataServer.getProperty("rs.paypal_verify_url", "https://www.paypal.com/cgi-bin/webscr");
	private static final String PAYPAL_SANDBOX = DataServer.getProperty("rs.paypal_sandbox_verify_url", "https://www.sandbox.paypal.com/cgi-bin/webscr");
	/**
	 * Prefixed to the echoed parameters so that PayPal answers the post with a verification
	 * verdict.
	 */
	private static final String PAYPAL_COMMAND_VALIDATE = "cmd=_notify-validate";
	private static final String PAYPAL_HOST = "www.paypal.com";
	
	public SubscriptionPayPalIpnProcessor(HttpServlet servlet, String path) {
		super(servlet, path);
	}

	public SubscriptionPayPalIpnProcessor(Processor proc, String path) {
		super(proc, path);
	}

	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			readPostParameters(request);
			validatePayPal();
			translatePaymentStatus();
			
			// Starts from PayPal's verdict; validateData runs only when that verdict is positive,
			// and it can change fValidationStatus so that ok becomes false.
			boolean ok = fValidationStatus.equals("verified");
			
			if (ok) {
				validateData();
				ok = fValidationStatus.equals("verified");
			}

			// The payment is recorded and logged whether or not it was verified, so rejected
			// notifications are still kept.
			createPaymentRecord();
			logPayment(ok);

			// Compared with lowercase "completed", the form that fPaymentStatus has after
			// translatePaymentStatus.
			if (ok && fPaymentStatus.equals("completed")) {
				if (isDebug()) {
					DataServer.logEvent(getPaymentProcessor() + " IPN", "Payment completed and verified - proceeding to fulfillment", null);
				}
				
				new Fulfillment(fSubscription).fulfill(fPayment);
			}
		}
		catch (Exception e) {
			DataServer.logError(e, "An error occurred during PayPal IPN processing");
			// The 500 is sent first; a failure to queue the support email is only logged, so it
			// cannot replace the original error.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			
			try {
				Email sendEmail = new Email();
				String recip = DataServer.getProperty("rs.support_email");
				sendEmail.queueMail(recip, null, null, null, "PalPal payment processing failed with an exception", e.getMessage());
			} catch (Exception e1) {
				DataServer.logError(e1, "Failed to queue email");
			}
		}
	}
	
    /**
     * Appends every parameter, in the order the request lists them, after the validate command,
     * with values encoded as Cp1252, for example
     * "cmd=_notify-validate&txn_id=...&payment_status=...".
     */
    private void readPostParameters(HttpServletRequest request) throws UnsupportedEncodingException {
        fParameters = PAYPAL_COMMAND_VALIDATE;
        String name, value;

        for (Enumeration<String> parameterNames = request.getParameterNames(); parameterNames.hasMoreElements();) {
            name = parameterNames.nextElement();
            value = request.getParameter(name);

            fParameters = fParameters + "&" + name + "=" + URLEncoder.encode(value, "Cp1252");
        }

        fTxnId = getParameter(request, "txn_id");
        fItemName = getParameter(request, "item_name");
        fItemNumber = getParameter(request, "item_number");
        fQuantity = getParameter(request, "quantity");
        fPaymentStatus = getParameter(request, "payment_status");
        fPaymentGross = getParameter(request, "mc_gross");
        fCurrency = getParameter(request, "mc_currency");
        fPayerEmail = getParameter(request, "payer_email");
        fFirstName = getParameter(request, "first_name");
        fLastName = getParameter(request, "last_name");
        fAddressStreet = getParameter(request, "address_street");
        fAddressCity = getParameter(request, "address_city");
        fAddressState = getParameter(request, "address_state");
        fAddressZip = getParameter(request, "address_zip");
        fResidenceCountry = getParameter(request, "residence_country");
        fFee = getParameter(request, "mc_fee");
        fCustom = getParameter(request, "custom");
    }

    private void validatePayPal() throws MalformedURLException, IOException, DataServerException {
        String line;
        // Debug mode sends verification to the sandbox URL, while the Host header below is set to
        // PAYPAL_HOST in both cases.
        String validatePage = isDebug() ? PAYPAL_SANDBOX : PAYPAL_PROD;
        HTTPConnection conn = new HTTPConnection(validatePage);
        conn.openConnection();
        conn.addRequestHeader("Host", PAYPAL_HOST);
        conn.addRequestHeader("Connection", "close");
        conn.setContentLength(fParameters.length());
        BufferedReader reader = null;

        try {
			conn.post(fParameters);
	        reader = conn.getReader();
	        
	        // This value remains when the reply has no lines at all.
	        fValidationStatus = "empty response";
	
	        // The first line equal to VERIFIED or INVALID, trimmed and compared in any case, ends
	        // the loop; blank lines are skipped; any other line is stored, so with no verdict the
	        // last non-blank line becomes the status.
	        while ((line = reader.readLine()) != null) {
	            line = line.trim();
	            if (line.equalsIgnoreCase("verified")) {
	                fValidationStatus = "verified";
	                break;
	            }
	            else if (line.equalsIgnoreCase("invalid")) {
	                fValidationStatus = "invalid";
	                break;
	            }
	            else if (StringUtil.empty(line)) {
	                continue;
	            }
	
	            fValidationStatus = line;
	        }
        }
        catch (ds.HTTPErrorException hee) {
			// An HTTP failure such as a 404 becomes "https error_404"; it never equals "verified",
			// so fulfillment is skipped, but the payment is still recorded because these
			// exceptions stop here.
			fValidationStatus = "https error_" + hee.getResponseCode(); 
			DataServer.logError(hee, "PayPalIpn: " + fValidationStatus);
        }
        catch (ds.HTTPConnectionException e) {
			fValidationStatus = "https error"; 
			DataServer.logError(e, "PayPalIpn: " + fValidationStatus);
        }
        finally {
        	// The reader is closed only if the post got far enough to open it.
        	if (reader != null) {
        		reader.close();
        	}
        }
    }
	
	protected String getPaymentProcessor() {
		return "paypal";
	}
}
