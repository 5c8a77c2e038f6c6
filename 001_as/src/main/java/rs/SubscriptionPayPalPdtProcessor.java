/*
 * Reads the parameters PayPal sends when a buyer returns after payment and joins them into a
 * URL-encoded query string. It also fills the transaction fields, trying each full parameter name
 * before its short alias. When "cm" carries a subscription id, any item or payer fields still
 * empty are filled from that subscription and its user. getTransactionMessage builds the message
 * shown to the buyer from the payment status.
 */
package rs;

import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class SubscriptionPayPalPdtProcessor extends SubscriptionAbstractPdtProcessor {
	
	public SubscriptionPayPalPdtProcessor(HttpServlet servlet, String path) {
		super(servlet, path);
	}

	public SubscriptionPayPalPdtProcessor(Processor proc, String path) {
		super(proc, path);
	}

	protected void readPostParameters(HttpServletRequest request) throws UnsupportedEncodingException, QueryException {
	    fParameters = "";
	    String name, value;

	    for (Enumeration<String> parameterNames = request.getParameterNames(); parameterNames.hasMoreElements();) {
	        name = parameterNames.nextElement();
	        value = request.getParameter(name);

	        // Puts "&" only between pairs, so the string has no leading separator.
	        if (fParameters.length() > 0) {
	            fParameters = fParameters + "&";
	        }

	        fParameters = fParameters + name + "=" + URLEncoder.encode(value, "UTF-8");
	    }

		// The full name is tried first and the short alias only when the full value is empty; for
		// example, "tx" supplies the transaction id when "txn_id" is absent.
		fTxnId = getParameter(request, "txn_id", "tx");
	    fItemName = getParameter(request, "item_name");
	    fPaymentStatus = getParameter(request, "payment_status", "st");
	    fCurrency = getParameter(request, "mc_currency", "cc");
	    fPaymentGross = getParameter(request, "payment_gross", "amt");
	    fFirstName = getParameter(request, "first_name");
	    fLastName = getParameter(request, "last_name");
	    fPayerEmail = getParameter(request, "payer_email");
	    fResidenceCountry = getParameter(request, "residence_country");
	    
	    // "cm" carries the dataserver id of the subscription record,
	    // missing fields are taken from that record
	    String s = getParameter(request, "cm");

	    // Without a "cm" value, no record lookup happens and empty fields stay as they came in.
	    if (!StringUtil.empty(s)) {
		    processCustom(s);
	    }
	}
	
	/**
	 * Does nothing if no subscription row exists; it fills only empty fields, and first and last
	 * name are replaced together whenever the first name is empty, with null getter results turned
	 * into blanks.
	 */
	private void processCustom(String id) throws QueryException {
		IRow sub = Query.querySingleRow("rs_subscription", id);
		
		if (sub == null) {
			return;
		}

		if (StringUtil.empty(fItemName)) {
			fItemName = sub.getValue("item_name");
		}
		
		if (StringUtil.empty(fFirstName)) {
			fFirstName = StringUtil.nullToBlank(getUserFirstName());
			fLastName = StringUtil.nullToBlank(getUserLastName());
		}
		
		if (StringUtil.empty(fPayerEmail)) {
			fPayerEmail = StringUtil.nullToBlank(getUserEmail());
		}
	}

	/**
	 * Returns the value of param, or the value of alias when that is empty.
	 */
	private String getParameter(HttpServletRequest request, String param, String alias) {
		String paramValue = getParameter(request, param);
		if (StringUtil.empty(paramValue)) {
			paramValue = getParameter(request, alias);
		}
		return paramValue;
	}

	protected String getTransactionMessage() {
    	// Compared without regard to case, so "completed" and "COMPLETED" both count as finished.
    	if (fPaymentStatus.equalsIgnoreCase("Completed")) {
    		return "Your transaction has been completed.";
    	}
    	
    	return "Your transaction status is: " + fPaymentStatus;
	}

	protected String getPaymentProcessor() {
		return "paypal";
	}

}
