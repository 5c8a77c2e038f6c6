/*
 * Simulates a returning PayPal payment data transfer for the signed-in user. It records the user's
 * id in the session and redirects the browser to the subscription PDT endpoint. The redirect
 * carries a fixed set of query parameters describing a completed one-year subscription payment in
 * US dollars. Any failure is logged and answered with the error page.
 */
package test;

import ds.DataServer;
import ds.IConstants;
import ds.Processor;
import ds.UserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import rs.IRegConstants;

/**
 * This is a test PDT processor
 */
public class Testpdt2Processor extends Processor implements IConstants,
		IRegConstants {

	public Testpdt2Processor(HttpServlet theServlet, String theServletPath) {
		super(theServlet, theServletPath);
	}

	public Testpdt2Processor(Processor theProcessor, String theServletPath) {
		super(theProcessor, theServletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			UserSession session = DataServer.getUserSession();
			// Written before the redirect is sent, because the redirected call arrives as a new
			// request and only session state carries the user id across to it.
			session.put("registration_pdt_user_id", DataServer.getUserDsId());
			response.sendRedirect("/subscription/paypalpdt?txn_id=XYZ123&item_name=Explore+Analytics+1-Year+Subscription&payment_status=Completed&mc_currency=USD&payment_gross=25&first_name=Jane&last_name=Doe&payer_email=jdoe@mail.example&residence_country=US");
		} catch (Exception e) {
			logExceptionAndReturnErrorPage(request, response, e, "An error occurred during Test PDT");
		}
	}

}
