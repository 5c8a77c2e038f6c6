/*
 * Checks XML round-tripping of nested conditions from an HTML test page. process builds
 * (payment_status EQ PS OR payment_status EQ Completed) AND the validation_status predicate and
 * prints its XML. It then parses that XML back with Condition.fromXMLString and prints the XML
 * again, so the first two paragraphs can be compared by eye. A third paragraph shows a
 * LogicalCondition that joins the parsed condition to itself.
 */
package test;

import ds.Condition;
import ds.DataServer;
import ds.IConstants;
import ds.LogicalCondition;
import ds.Operator;
import ds.PredicateCondition;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Testcondition2Processor extends Processor implements IConstants
{
	private PrintWriter fOut;

	
	public Testcondition2Processor(HttpServlet servlet, String servletPath)
	{
		super(servlet,servletPath);
	}

	public Testcondition2Processor(Processor processor, String servletPath)
	{
		super(processor,servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
      response.setContentType("text/html;charset=UTF-8");
      fOut = response.getWriter();
      fOut.println("<!DOCTYPE HTML>\n<html><body>");
      try 
      {
     		// The two-argument constructor passes no operator, unlike the other two predicates,
     		// which pass Operator.EQ.
     		PredicateCondition cond01 = new PredicateCondition("validation_status", "VERIFIED");
			PredicateCondition cond02 = new PredicateCondition("payment_status", Operator.EQ, "PS");
			PredicateCondition cond03 = new PredicateCondition("payment_status", Operator.EQ, "Completed");
			
			LogicalCondition cond = new LogicalCondition(cond02, Operator.OR, cond03);
			cond = new LogicalCondition(cond, Operator.AND, cond01);
			
			String xmlString = cond.toXMLString();
			paragraph(xmlString);
			
			Condition cond2 = Condition.fromXMLString(xmlString);
			
			String xmlString2 = cond2.toXMLString();
			paragraph(xmlString2);
			
			// The same cond2 object is used on both sides, so both operands of the OR are one
			// instance.
			Condition cond22 = new LogicalCondition(cond2, Operator.OR, cond2);
			
			String xmlString22 = cond22.toXMLString();
			paragraph(xmlString22);

      }
      catch (Throwable t)
      {
			DataServer.logError(t, "error in testcondition");
			paragraph(t.getMessage(), true);
      }
      finally
      {
			fOut.println("</body></html>\n");
			fOut.close();
      }

	}
	
   private void paragraph(String text)
   {
      paragraph(text, false);
   }
   
   private void paragraph(String text, boolean red)
   {
      fOut.println("<p" + (red ?  " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) +   "</p>\n");
   }
	
}
