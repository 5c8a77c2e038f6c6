/*
 * Renders the PayPal subscription PDT page from data already stored in the rs_pdt table instead of
 * from a live payment. It builds a SubscriptionPayPalPdtProcessor that shares this processor's
 * context and servlet path. It then opens a query on that table, moves to the first row and hands
 * the request, response and positioned query to displayPdtPage.
 */
package test;

import ds.IConstants;
import ds.Processor;
import ds.Query;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import rs.IRegConstants;
import rs.SubscriptionAbstractPdtProcessor;
import rs.SubscriptionPayPalPdtProcessor;

/**
 * This is a test PDT processor
 */
public class TestpdtProcessor extends Processor implements IConstants,
		IRegConstants {

	public TestpdtProcessor(HttpServlet theServlet, String theServletPath) {
		super(theServlet, theServletPath);
	}

	public TestpdtProcessor(Processor theProcessor, String theServletPath) {
		super(theProcessor, theServletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			SubscriptionAbstractPdtProcessor p = new SubscriptionPayPalPdtProcessor(this, getServletPath());
			Query q = new Query("rs_pdt");
			q.query();
			// Moves the cursor onto the first stored row before the query is passed on; the
			// boolean result of next is not checked.
			q.next();
			p.displayPdtPage(request, response, q, true);
		} catch (Exception e) {
			logExceptionAndReturnErrorPage(request, response, e, "An error occurred during Test PDT");
		}
	}

}
