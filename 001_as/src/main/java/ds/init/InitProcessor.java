/*
 * Initializes the DataServer database through DataServer.dbInit with this servlet's context, then
 * answers with a plain-text "success". A DataServerException is passed to the inherited error-page
 * helper instead.
 */
package ds.init;

import ds.DataServer;
import ds.DataServerException;
import ds.Processor;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service that initializes the DataServer database and replies "success" when done.
 */
public class InitProcessor extends Processor
	{
	public InitProcessor (HttpServlet aServlet, String aServletPath)
		{
		super(aServlet, aServletPath);
		}

	public InitProcessor (Processor aParent, String aServletPath)
		{
		super (aParent, aServletPath);
		}

	public void process (HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
		{
		try
			{
			DataServer.dbInit(getServletContext());

			// Reached only when dbInit returned without throwing, so "success" means
			// initialization finished.
			success (aRequest, aResponse);
			}
		catch (DataServerException e)
			{
			// Only DataServerException is turned into an error page; an IOException from writing
			// the reply propagates to the servlet.
			logExceptionAndReturnErrorPage(aRequest, aResponse, e, "init error");
			}
		}
	
	private void success (HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException
		{
		aResponse.setContentType("text/plain; charset=UTF-8");
	
		PrintWriter out = aResponse.getWriter();
		out.println("success");

		out.close();
		}
	}
