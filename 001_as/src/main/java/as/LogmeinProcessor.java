/*
 * Handles each request by handing it to a ServicenowProcessor built from this processor and its
 * servlet path. Both constructors only pass through to Processor.
 */
package as;

import ds.Processor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogmeinProcessor extends Processor {

	public LogmeinProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public LogmeinProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServicenowProcessor p = new ServicenowProcessor(this, getServletPath());
		p.process(request, response);
	}

}
