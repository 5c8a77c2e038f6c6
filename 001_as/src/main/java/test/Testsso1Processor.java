/*
 * Logs the parameters of an incoming redirect-based sign-in request and sends the browser back to
 * redirect_uri with request_id and a newly generated token appended. The six parameters are
 * written to the server log one by one before the redirect. Any failure is logged and shown in a
 * red paragraph, and the finally block closes the page.
 */
package test;

import as.IAppConstants;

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

public class Testsso1Processor extends Processor implements IAppConstants, IConstants {

  private PrintWriter fOut;

  public Testsso1Processor (HttpServlet source, String path) {
    super(source, path);
  }

  public Testsso1Processor (Processor source, String path) {
    super(source, path);
  }

  public void process (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("text/html;charset=UTF-8");
    fOut = response.getWriter();

    fOut.println(
        "<!DOCTYPE HTML>\n" +
        "<html><body>");
    try {

      // Both values are read once and reused for the log lines and the redirect target; absent
      // parameters come back as null and are concatenated as the text "null".
      String redirectUri = request.getParameter("redirect_uri");
      String requestId = request.getParameter("request_id");
      DataServer.log("request_id: " + requestId);
      DataServer.log("redirect_uri: " + redirectUri);
      DataServer.log("scope: " + request.getParameter("scope"));
      DataServer.log("state: " + request.getParameter("state"));
      DataServer.log("response_type: " + request.getParameter("response_type"));
      DataServer.log("client_id: " + request.getParameter("client_id"));

      // Example: redirect_uri "/cb" and request_id "42" give "/cb?request_id=42&token=<uuid>",
      // with no encoding applied to either value.
      String uri = redirectUri + "?request_id=" + requestId + "&token=" + StringUtil.genUUID();

      // The token is a new UUID for each request and is not stored anywhere in this code.
      response.sendRedirect(uri);

      paragraph("Done!");
    } catch (Throwable t) {
      DataServer.logError(t, "error in testcondition");
      paragraph(t.getMessage(), true);
    } finally {
      fOut.println(
          "</body></html>\n");
      fOut.close();
    }
  }

  private void paragraph (String text) {
    paragraph(text, false);
  }

  private void paragraph (String text, boolean isBold) {
    fOut.println("<p" + (isBold ? " style=\"color: red;\"" : "") + ">" + StringUtil.escapeHTML(text) + "</p>\n");
  }

}
