/*
 * Checks that Compression round-trips text, through an HTML test page. process compresses a fixed
 * sample string and decompresses the result. It prints true when the output equals the input and
 * false otherwise. Any throwable from either call is logged and its message shown in red.
 */
package test;

import ds.Compression;
import ds.DataServer;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestcompressionProcessor extends Processor implements IConstants
{
	private PrintWriter fOut;

	
	public TestcompressionProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet,servletPath);
	}

	public TestcompressionProcessor(Processor processor, String servletPath)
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
      	// The sample is plain text made of concatenated source-like fragments. It is only data and
      	// is never compiled or run, and no line breaks are added between the fragments.
      	String str =
			" public static String compress(String str) throws IOException {" + 
			"        if (str == null || str.length() == 0) {" + 
			"            return str;" + 
			"        }" + 
			"        System.out.println(String length :  + str.length());" + 
			"        ByteArrayOutputStream out = new ByteArrayOutputStream();" + 
			"        GZIPOutputStream gzip = new GZIPOutputStream(out);" + 
			"        gzip.write(str.getBytes());" + 
			"        gzip.close();" + 
			"        String outStr = out.toString(";

      	// compress returns a String, and decompress takes that String back, so the check passes
      	// only if no characters are lost across both conversions.
      	String x = Compression.compress(str);
         
      	String y = Compression.decompress(x);
         
         paragraph(String.valueOf(str.equals(y)));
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
