/*
 * Renders a fixed registration thank-you message page through the inherited messagePage helper,
 * pointing at the site address from DataServer.getWWW.
 */
package test;

import as.IAppConstants;

import ds.DataServer;
import ds.Processor;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestmessageProcessor extends Processor implements IAppConstants {

	private PrintWriter fOut;

	public TestmessageProcessor(HttpServlet parent, String path) {
		super(parent, path);
	}

	public TestmessageProcessor(Processor parent, String path) {
		super(parent, path);
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/html;charset=UTF-8");
		fOut = resp.getWriter();
		// The opening tags are printed before messagePage writes its own output to the same
		// response.
		fOut.println("<!DOCTYPE HTML>\n<html><body>");
		// The same site address is passed for both of the last two arguments.
		messagePage(req, resp, "Explore Analytics - Thank You", "Thank you for your registration to Explore. Please check your email for an activation message that should arrive shortly.", "Continue to", DataServer.getWWW(), DataServer.getWWW());
	}
}
