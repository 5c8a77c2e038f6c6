/*
 * Handles the return from an Amazon Payments checkout for a subscription purchase.
 * readPostParameters captures every request parameter twice: as a URL-encoded query string, and as
 * a map that leaves out "signature". It then records the result fields and stops early on cancel
 * or failure. Otherwise it checks the signature and loads the item name and payer details from the
 * subscription and user records. fulfill and getTransactionMessage depend on the state that
 * readPostParameters leaves, above all fBadSignature and fPaymentStatus, so that method has to run
 * first.
 */
package rs;

import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.StringHashMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class SubscriptionAmazonPdtProcessor extends SubscriptionAbstractPdtProcessor {

	/**
	 * The {0} placeholder is filled with the Amazon failure code through MessageFormat in
	 * getTransactionMessage.
	 */
	private static final String FAILED_MESSAGE = "Your transaction failed. This may have been caused by inaccurate credit-card information. Please try your transaction again. Failure Code: {0}";
	private static final String AMAZON_REJECTED_MESSAGE = "Your transaction was rejected by Amazon. This may have been caused by inaccurate credit-card information. Please try your transaction again.";
	private static final String BAD_SIGNATURE = "There was a communication protocol problem with Amazon Payments that would require us to manually complete this transaction. Our customer support has been notified.";

	private String fFailureCode;
	private String fSubscriptionId;
	/**
	 * Holds every request parameter except "signature"; this map is what gets checked against
	 * fSignature.
	 */
	private StringHashMap fParameterArray;
	private String fSignature;
	/**
	 * Set only when the signature check fails; it makes fulfill do nothing and makes
	 * getTransactionMessage return BAD_SIGNATURE ahead of any status text.
	 */
	private boolean fBadSignature;
	
	public SubscriptionAmazonPdtProcessor(HttpServlet servlet, String path) {
		super(servlet, path);
	}

	public SubscriptionAmazonPdtProcessor(Processor proc, String path) {
		super(proc, path);
	}

	protected void readPostParameters(HttpServletRequest request) throws UnsupportedEncodingException, QueryException, RegistrationException {
		// Both collections are reset so that values from an earlier call on the same instance do
		// not leak into this one.
		fParameters = "";
		fParameterArray = new StringHashMap();
		String name, value;

		for (Enumeration<String> parameterNames = request.getParameterNames(); parameterNames.hasMoreElements();) {
			name = parameterNames.nextElement();
			value = request.getParameter(name);

			// The signature stays out of the verified map, but it is still appended to fParameters
			// below, because the append sits outside this if/else.
			if (name.equals("signature")) {
				fSignature = value;
			}
			else {
				fParameterArray.put(name, value);
			}
			
	        // Puts "&" only between pairs, so "a" then "b" yields "a=1&b=2" with no leading
	        // separator.
	        if (fParameters.length() > 0) {
	        	fParameters = fParameters + "&";
	        }
	        
	        fParameters = fParameters + name + "=" + URLEncoder.encode(value, "UTF-8");
		}
		
		fTxnId = getParameter(request, "orderReferenceId");
		// These start blank; getItemAndUserFromSubscription overwrites them when the subscription
		// and user records exist.
		fItemName = "";
		fPaymentStatus = getParameter(request, "resultCode");
		fCurrency = getParameter(request, "currencyCode");
		fPaymentGross = getParameter(request, "amount");
		fFirstName = "";
		fLastName = "";
		fPayerEmail = "";
		fResidenceCountry = "";
		fFailureCode = getParameter(request, "failureCode");
		fSubscriptionId = getParameter(request, "sellerOrderId");
		
		// A buyer abandonment is treated as a cancel, not a failure; both branches return before
		// the signature check and the record lookup.
		if (fPaymentStatus.equals("Failure") && fFailureCode.equals("BuyerAbandoned")) {
			fCanceled = true;
			return;
		}
		
		if (fPaymentStatus.equals("Failure")) {
			fFailed = true;
			return;
		}
		
		// A bad signature only sets the flag; the item and user details are still loaded below.
		if (! new AmazonSignRequest().isPDTSignatureValid(fParameterArray, fSignature, request.getServerName())) {
			fBadSignature = true;
		}
		
		getItemAndUserFromSubscription();
	}
	
	/**
	 * Looks up the subscription whose id came in as sellerOrderId, then the user named by its
	 * "user" value; if either row is missing, the matching fields keep their blank defaults.
	 */
	private void getItemAndUserFromSubscription() throws QueryException {
		IRow sub = Query.querySingleRow("rs_subscription", fSubscriptionId);
		
		if (sub != null) {
			fItemName = sub.getValue("item_name");
			IRow user = Query.querySingleRow("ds_user", sub.getValue("user"));
			if (user != null) {
				fFirstName = user.getValue("first_name");
				fLastName = user.getValue("last_name");
				fPayerEmail = user.getValue("email");
			}
		}
	}
	
	/**
	 * Fulfills only a correctly signed "Success" result, by handing the subscription id to the
	 * Amazon IPN processor under this processor and the same servlet path; any other status does
	 * nothing.
	 */
	protected void fulfill(IRow pdt) throws QueryException {
		if (fBadSignature) {
			return;
		}
		
		if (fPaymentStatus.equals("Success")) {
			// fulfill the item through the IPN processor
			SubscriptionAmazonIpnProcessor ipn = new SubscriptionAmazonIpnProcessor(this, getServletPath());
			ipn.ipnFromPdt(pdt, fSubscriptionId);
			return;
		}
	}

	/**
	 * The bad-signature check comes first so that it overrides a "Success" status;
	 * "AmazonRejected" gets its own text, and any other failure code is placed into
	 * FAILED_MESSAGE.
	 */
	protected String getTransactionMessage() {
		if (fBadSignature) {
			return BAD_SIGNATURE;
		}
		
		if (fPaymentStatus.equals("Success")) {
			return "Your transaction has been completed.";
		}
		
		if (fPaymentStatus.equals("Failure")) {
			if (fFailureCode.equals("AmazonRejected")) {
				return AMAZON_REJECTED_MESSAGE;
			}
			
			return MessageFormat.format(FAILED_MESSAGE, new Object[] {fFailureCode});
		}
		
		// Statuses other than Success and Failure are shown to the user as received.
		return "Your transaction status is: " + fPaymentStatus;
	}

	protected String getPaymentProcessor() {
		return "amazon";
	}

}
