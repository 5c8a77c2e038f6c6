/*
 * Renders an HTML page that exercises BigDecimalArray.percentile with a fixed list and fixed
 * options. process fills a five-value list and prints it, then asks for the 41st percentile of the
 * discrete type and prints both the request and the answer. The paragraph helpers write escaped
 * paragraphs to the writer that process opens, and the finally block closes the page and writer
 * even after a failure.
 */
package test;

import as.IAppConstants;

import ds.AggregateOptions;
import ds.BigDecimalArray;
import ds.DataServer;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test percentile function implementations.
 *
 */
public class TestpercentileProcessor extends Processor implements IAppConstants, IConstants {

	/**
	 * Response writer shared by process and the paragraph helpers; it is set only inside process,
	 * so the helpers work only during a request.
	 */
	private PrintWriter fOut;

	public TestpercentileProcessor(HttpServlet theServlet, String theServletPath) {
		super(theServlet, theServletPath);
	}

	public TestpercentileProcessor(Processor theProcessor, String theServletPath) {
		super(theProcessor, theServletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		response.setContentType("text/html;charset=UTF-8");
		fOut = response.getWriter();
		fOut.println("<!DOCTYPE HTML>\n<html><body>");

		try {
			BigDecimalArray list = new BigDecimalArray();
			list.add(new BigDecimal(1));
			list.add(new BigDecimal(12));
			list.add(new BigDecimal(50));
			list.add(new BigDecimal(53));
			list.add(new BigDecimal(66));
			printList(list);
			AggregateOptions options = new AggregateOptions();
			options.setPercentile(41);
			options.setType("discrete");
			BigDecimal answer = list.percentile(options);
			paragraph("Percentile: " + options.getPercentile() + " Type: " + options.getType() + " Answer: " + answer);
			paragraph("Done!");
		} catch(Throwable t) {
			// Catching Throwable also covers errors, so the page still reaches the finally block;
			// the message is then shown in red.
			DataServer.logError(t, "error in testcSondition");
			paragraph(t.getMessage(), true);
		} finally {
			fOut.println("</body></html>\n");
			fOut.close();
		}
	}

	private void printList(BigDecimalArray list) {
		paragraph("List:");
		for(BigDecimal item : list) {
			paragraph(" " + item);
		}
		// The empty paragraph separates the printed list from the result line that follows.
		paragraph("");
	}
	
	private void paragraph(String text) {
		paragraph(text, false);
	}
	
	private void paragraph(String text, boolean red) {
		// Text is HTML-escaped before it is written, so values or exception messages cannot break
		// the markup; red only adds an inline colour style.
		fOut.println("<p" + (red ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
	}
	
}
