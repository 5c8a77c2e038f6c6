/*
 * Ends the current user's login through a UserSession built on the request's HTTP session, then
 * redirects the browser to the login page.
 */
package ds;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogoutProcessor extends Processor implements IConstants
{
	public LogoutProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet, servletPath);
	}
	
	public LogoutProcessor(Processor processor, String servletPath)
	{
		super(processor, servletPath);
	}
	
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		UserSession session = new UserSession(request.getSession());
		// Logout must run before the redirect so that the login page sees no signed-in user.
		session.logout(request, response);
		
		// Redirect to the login page
		response.sendRedirect("/login");
	}
}
