/*
 * Serves the home request by dispatching to the view JSP through fRequest and fResponse. It first
 * turns a one-shot GoogleImport session flag into a request attribute.
 */
package as;

import ds.DataServer;
import ds.Processor;
import ds.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * This class handles the home request and dispatches it to the view JSP.
 * 
 * It communicates with the view via #fRequest and #fResponse attributes.
 */

public class HomeProcessor extends AbstractViewProcessor {
	
  public HomeProcessor(HttpServlet servlet, String servletPath) {
    super(servlet, servletPath);
  }
  
  public HomeProcessor(Processor processor, String servletPath) {
    super(processor, servletPath);
  }
  
  @Override
  public void process(HttpServletRequest request, HttpServletResponse response) 
      throws ServletException, IOException {
    
    // Assigned before the try block so that both the dispatch and the error path find them set.
    fRequest = request;
    fResponse = response;
    
    try {
      boolean googleImport = StringUtil.checkTrue(DataServer.getUserSession().get("GoogleImport"));
      if (googleImport) {
        fRequest.setAttribute("GoogleImport", "true");
        // Clearing the flag means only the first home request after it was set sees the attribute.
        DataServer.getUserSession().put("GoogleImport", null);
      }
      dispatchHomeToViewJSP();
    } catch (Exception e) {
      logExceptionAndReturnErrorPage(e, "error processing home request");
    }
  }
}
