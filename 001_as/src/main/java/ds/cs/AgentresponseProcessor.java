/*
 * Receives a response posted by an agent and hands it to the servlet thread waiting for it. The
 * UTF-8 body must start with a data_source_id= line and a request_id= line; every later line
 * becomes the response data. These go into an AgentResponse and then to WorkManager.addResponse,
 * which puts it in the response queue kept for that request id. The agent always gets "success"
 * once both header lines parse, even if delivery fails.
 */
package ds.cs;

import da.IAgentConstants;

import ds.DataServer;
import ds.DataServerException;
import ds.Processor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentresponseProcessor extends Processor implements IAgentConstants
	{
	private PrintWriter fOut;

	public AgentresponseProcessor (HttpServlet aServlet, String aServletPath)
		{
		super(aServlet, aServletPath);
		}

	public AgentresponseProcessor (Processor aParent, String aServletPath)
		{
		super (aParent, aServletPath);
		}

	/**
	 * Receives response data from an agent. 
	 * aRequest should contain (lines terminated by line separators):
	 * data_source_id=xxx		identifying which data source the response belongs to
	 * request_id=xxx			identifying which request the response fulfills
	 * followed by the content of the response.
	 * @param aRequest
	 * @param aResponse
	 */
	public void process (HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException
		{
		BufferedReader reader = new BufferedReader(new InputStreamReader(aRequest.getInputStream(), "UTF-8"));
		
		String s = reader.readLine();
		String dataSourceId = null;
		// A missing or malformed header line is logged and the method returns without writing a
		// body, so the agent never sees "success".
		if (s == null || !s.startsWith("data_source_id" + '='))
			{
			DataServer.log ("AgentresponseProcessor: expecting " + "data_source_id" + " on line 1: " + s);
			return;
			}
		else
			dataSourceId = s.substring("data_source_id".length() + 1);
		
		s = reader.readLine();
		String requestId = null;
		if (s == null || !s.startsWith("request_id" + '='))
			{
			DataServer.log ("AgentresponseProcessor: expecting " + "request_id" + " on line 2: " + s);
			return;
			}
		else
			requestId = s.substring("request_id".length() + 1);

		// readLine strips each line ending and '\n' is re-added, so CRLF input becomes LF,
		// non-empty data always ends with '\n', and an empty body gives "".
		StringBuffer data = new StringBuffer();
		while (true)
			{
			s = reader.readLine();
			if (s == null)
				break;  // EOF
			data.append(s);
			data.append('\n');
			}

		AgentResponse response = new AgentResponse();
		response.setDataSourceId(dataSourceId);
		response.setRequestId(requestId);
		response.setData(data.toString());
		try
			{
			// addResponse only logs when no thread is still waiting on this request id; it throws
			// only when that response queue is full.
			new WorkManager().addResponse(response);
			}
		catch (DataServerException e)  // respond with success anyway
			{
			DataServer.log(e);
			}
		
		aResponse.setContentType("text/html;charset=UTF-8");
		
		DataServer.log("AgentresponseProcessor: agent response for " + "data_source_id" + ' ' + dataSourceId + " and " + "request_id" + ' ' + requestId + " delivered");
		
		fOut = aResponse.getWriter();
		fOut.println("success");

		fOut.close();
		}
	}
