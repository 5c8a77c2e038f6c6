/*
 * Answers a token-check call with a fixed JSON user profile. process reads the whole request body,
 * parses it as a JSON object, and logs client_id along with only whether client_password and token
 * are present. It then returns a JSON object with user id, email, first and last name, a company
 * id and two roles. Any failure, including a body that is not JSON or lacks client_id, is logged
 * and answered with status 400.
 */
package test;

import as.IAppConstants;

import ds.DataServer;
import ds.IConstants;
import ds.Processor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Testsso2Processor extends Processor implements IAppConstants, IConstants {

  private PrintWriter fOut;

  public Testsso2Processor (HttpServlet source, String path) {
    super(source, path);
  }

  public Testsso2Processor (Processor source, String path) {
    super(source, path);
  }

  public void process (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.setContentType("application/json; charset=utf-8");
    fOut = response.getWriter();

    try {

      StringBuffer jb = new StringBuffer();
      String line = null;

      BufferedReader reader = request.getReader();
      // Lines are appended without their line breaks; JSON treats those breaks only as whitespace
      // between tokens.
      while ((line = reader.readLine()) != null) {
        jb.append(line);
      }

      JSONObject jsonObject = new JSONObject(jb.toString());

      // client_id, token, client_password; secret values are masked
      DataServer.log("client_id: " + jsonObject.get("client_id"));
      DataServer.log("client_password: " + (jsonObject.opt("client_password") == null ? "" : "****"));
      DataServer.log("token: " + (jsonObject.opt("token") == null ? "" : "****"));

      // respond
      JSONObject answer = new JSONObject();

      // The profile is the same for every caller; none of these values depend on the request body.
      answer.put("user_id", "jane.doe.demo@example.com");
      answer.put("email", "jane.doe.demo@example.com");
      answer.put("first_name", "Jane");
      answer.put("last_name", "Doe");
      answer.put("company_id", "187d13f03710200044e0bfc8bcbe5df2");
      JSONArray roles = new JSONArray();
      roles.put("ealyt_explorer");
      roles.put("ealyt_scheduler");
      answer.put("roles", roles);

      fOut.print(answer.toString());

    } catch (Throwable t) {
      DataServer.logError(t, "error in testcondition");
      // The failure happens before any JSON is printed, so the body is just the newline written in
      // finally.
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    } finally {
      fOut.println();
      fOut.close();
    }
  }

}
