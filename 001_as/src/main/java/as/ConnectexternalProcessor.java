/*
 * Handles a request by copying the first name, last name and email stored in the user session
 * under google_ keys into request attributes, then forwarding to the connectexternal JSP. When the
 * session's source is "registration", the heading becomes "Registration" and hide_connect is
 * "true". Otherwise the heading is "Need an account?" and hide_connect is "false".
 */
package as;

import ds.DataServer;
import ds.Processor;
import ds.StringUtil;
import ds.UserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectexternalProcessor extends AbstractViewProcessor
{
	private static final String CONNECT_EXTERNAL_JSP = "/WEB-INF/connectexternal.jsp";
	
	public ConnectexternalProcessor(HttpServlet inServlet, String inServletDescription)
	{
		super(inServlet, inServletDescription);
	}
	
	public ConnectexternalProcessor(Processor inProcessor, String inProcessName)
	{
		super(inProcessor, inProcessName);
	}

	@Override
	public void process(HttpServletRequest inRequest, HttpServletResponse inResponse) throws ServletException, IOException
	{
		UserSession userSession = DataServer.getUserSession();
		String firstName = userSession.get("google_first_name");
		String lastName = userSession.get("google_last_name");
		String email = userSession.get("google_email");

		String newAccountHeading = "Need an account?";
		String source = userSession.get("source");
		String hideConnect = "false";
		
		// nullToBlank lets a session with no source fall through to the defaults instead of
		// failing on equals.
		if (StringUtil.nullToBlank(source).equals("registration"))
		{
			newAccountHeading = "Registration";
			hideConnect = "true";
		}
		
		inRequest.setAttribute("first_name", firstName);
		inRequest.setAttribute("last_name", lastName);
		inRequest.setAttribute("email", email);
		inRequest.setAttribute("new_account_heading", newAccountHeading);
		inRequest.setAttribute("hide_connect", hideConnect);

		dispatchToJSP(inRequest, inResponse, CONNECT_EXTERNAL_JSP);
	}
}
