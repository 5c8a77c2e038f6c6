/*
 * Routes subscription requests to a dedicated processor chosen by the second item of the request
 * path. Payment notification paths for PayPal and Amazon are checked first; their test variants
 * reuse the same processor with debug mode switched on. The remaining keywords select the PDT
 * return, buy, renew, upgrade or quote handlers. Each handler is built from this processor and its
 * servlet path and then handed the request, and any other path gets a 404 page.
 */
package rs;

import ds.IConstants;
import ds.Processor;
import ds.Servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SubscriptionProcessor extends Processor implements IConstants {
	private static final String PAYPALIPN = "paypalipn";
	private static final String PAYPALIPN_TEST = "paypalipn_test";
	private static final String AMAZONIPN = "amazonipn";
	private static final String AMAZONIPN_TEST = "amazonipn_test";
	private static final String PAYPAL_PDT = "paypalpdt";
	private static final String AMAZON_PDT = "amazonpdt";
	private static final String BUY = "buy";
	private static final String RENEW = "renew";
	private static final String UPGRADE = "upgrade";
	private static final String PAY_QUOTE = "quote";

	public SubscriptionProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}
	
	public SubscriptionProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	/**
	 * Every branch returns right after delegating, so exactly one handler or the 404 page answers
	 * each request.
	 */
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		boolean paypalipn = checkPathItem(1, PAYPALIPN);
		boolean paypalipn_test = checkPathItem(1, PAYPALIPN_TEST);

		// The PayPal test flag is read before this branch because only the PayPal handler created
		// at the end needs it.
		if (!(paypalipn || paypalipn_test)) {
			boolean amazonipn = checkPathItem(1, AMAZONIPN);
			boolean amazonipn_test = checkPathItem(1, AMAZONIPN_TEST);
			
			// Neither notification provider matched, so the path is treated as a user-facing
			// action.
			if (!(amazonipn || amazonipn_test)) {
				// not ipn request
				if (checkPathItem(1, PAYPAL_PDT)) {
					SubscriptionPayPalPdtProcessor processor = new SubscriptionPayPalPdtProcessor(
							this, getServletPath());
					processor.process(request, response);
					return;
				} else if (checkPathItem(1, AMAZON_PDT)) {
					SubscriptionAmazonPdtProcessor processor = new SubscriptionAmazonPdtProcessor(
							this, getServletPath());
					processor.process(request, response);
					return;
				} else if (checkPathItem(1, BUY)) {
					SubscriptionBuyProcessor processor = new SubscriptionBuyProcessor(
							this, getServletPath());
					processor.process(request, response);
					return;
				} else if (checkPathItem(1, RENEW)) {
					SubscriptionRenewProcessor processor = new SubscriptionRenewProcessor(
							this, getServletPath());
					processor.process(request, response);
					return;
				} else if (checkPathItem(1, UPGRADE)) {
					SubscriptionUpgradeProcessor processor = new SubscriptionUpgradeProcessor(
							this, getServletPath());
					processor.process(request, response);
					return;
				}
				else if (checkPathItem(1, PAY_QUOTE)) {
					SubscriptionQuoteProcessor processor = new SubscriptionQuoteProcessor(
							this, getServletPath());
					processor.process(request, response);
					return;
				}
				// Reached when the path item matches none of the known keywords.
				Servlet.show404Page(getServletContext(), response);
				return;
			}
			SubscriptionAmazonIpnProcessor processor = new SubscriptionAmazonIpnProcessor(this, getServletPath());
			// The "_test" path selects the same handler but puts it in debug mode.
			if (amazonipn_test)
				processor.setDebug(true);
			
			processor.process(request, response);
			return;
		}
		SubscriptionPayPalIpnProcessor processor = new SubscriptionPayPalIpnProcessor(
				this, getServletPath());
		if (paypalipn_test)
			processor.setDebug(true);
		processor.process(request, response);
		return;
	}
}
