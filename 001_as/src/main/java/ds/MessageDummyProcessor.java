package ds;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This input just swallows the request without
 * generating any response content.
 */
public class MessageDummyProcessor extends Processor
{
	public MessageDummyProcessor(HttpServlet servlet, String servletPath)
	{
		super(servlet, servletPath);
	}
	
	public MessageDummyProcessor(Processor processor, String servletPath)
	{
		super(processor, servletPath);
	}
	
	/**
	 * Writes no content and sets no status, so the client gets an empty response with the
	 * container's default status of 200.
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// Swallow the request, just accept it so no error is returned
		return;
	}
}
