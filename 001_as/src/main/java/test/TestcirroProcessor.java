/*
 * Sets up a JDBC data source and its external tables from an HTML test page. process runs two
 * steps in separate try blocks, and each block catches only DataServerException. A failed insert
 * is therefore only logged, and the second step still runs. The second step looks the source up
 * again by name rather than reusing the descriptor built here, so it can also find a source stored
 * on an earlier run. Any other throwable skips the remaining steps and is shown in red.
 */
package test;

import ds.DataServer;
import ds.DataServerException;
import ds.DataSourceDescriptor;
import ds.Dictionary;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestcirroProcessor extends Processor implements IConstants
{
	private PrintWriter fOut;

	
	public TestcirroProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet,servletPath);
	}

	public TestcirroProcessor(Processor processor, String servletPath)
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
      	// The heading uses the red style, the same style the catch block uses for error messages.
      	paragraph("creating a Cirro data source", true);
      	try 
      	{
				DataSourceDescriptor dsd = new DataSourceDescriptor();
				dsd.setName("Cirro");
				dsd.setLabel("Cirro Aqua");
				dsd.setType("jdbc");
				dsd.setRdbms("cirro");
				
				dsd.setUrl("jdbc:derby://dbhost.example:1527/seconddb");
				dsd.setDriver("org.apache.derby.jdbc.ClientDriver");
				dsd.setUser("root");
				dsd.setPassword("<password>");
				dsd.setMaxActive(20);
				dsd.setDescription("Cirro server on Aqua");
				// insertDB stores the descriptor built by the setters above; a DataServerException
				// here reaches only the log, not the page.
				dsd.insertDB();
				DataServer.log("Data Source Cirro created.");
				paragraph("Data Source Cirro created.");
      	}
      	catch (DataServerException dse)
      	{
      		DataServer.log(dse.getMessage());
      	}
        	
      	
      	try
      	{
      		Dictionary dict = new Dictionary();
      		// getByName supplies the id, and that id is then used to load a fresh descriptor
      		// through the id constructor before createExternalTables is called.
      		String dataSourceId = new DataSourceDescriptor().getByName("Cirro").getId();
				DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);
				dict.createExternalTables(dsd);
				DataServer.log("External tables created for Cirro.");
				paragraph("External tables created for Cirro.");
      	}
      	catch (DataServerException dse)
      	{
      		DataServer.log(dse.getMessage());
      	}
      	
			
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
