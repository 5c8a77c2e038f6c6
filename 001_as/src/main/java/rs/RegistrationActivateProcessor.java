package rs;

import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.RowSet;
import ds.SecurityToken;
import ds.Servlet;
import ds.StringUtil;
import ds.User;
import ds.UserSession;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generates activation page for a new registration or confirmation page for
 * security questions.
 * 
 */
public class RegistrationActivateProcessor extends Processor implements IConstants {
	private static final String ACTIVATE_JSP = "/WEB-INF/activatenewuser.jsp";
	private static final String SECURITY_QUESTIONS_JSP = "/WEB-INF/securityquestions.jsp";

	private static final String PARAMETER_CODE = "code";
	private static final String PARAMETER_QUESTIONS = "questions";
	private static final String PARAMETER_CONFIRM = "confirm";

	public RegistrationActivateProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}

	public RegistrationActivateProcessor(Processor p, String servletPath) {
		super(p, servletPath);
	}

	@Override
	public void process(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		IRow user = null;

		// Get input parameters
		String code = req.getParameter(PARAMETER_CODE);
		boolean confirm = getBooleanParameter(req, PARAMETER_CONFIRM);

		// Check the activation code and get the user if there is one
		if (!StringUtil.empty(code)) {
			try {
				// An unknown code stops here with an error page. A lookup failure is logged
				// and also ends with an error page.
				IRow row = new SecurityToken().getSecurityToken(null, code);
				if (row == null) {
					errorPage(req, resp,
							"The activation code is not valid.");
					return;
				}
				String userId = row.getValue("user");
				user = new User().getUser(userId);
			} catch (DataServerException dse) {
				logExceptionAndReturnErrorPage(req, resp, dse,
						"An error occurred during activation");
				return;
			}
		}

		UserSession session = new UserSession(req.getSession());
		try {
			// Without a code the user must already be logged in
			if (StringUtil.empty(code) && !session.isLoggedIn(req, resp)) {
				Servlet.show404Page(getServletContext(), resp);
				return;
			}

			// If a new activation code is found while there is a user logged
			// in, first log the user out and redirect
			if (!StringUtil.empty(code) && session.isLoggedIn(req, resp)) {
				session.logout(req, resp);
				RequestDispatcher dispatcher = getServletContext()
						.getRequestDispatcher(
								"/registration/activate?code="
										+ URLEncoder.encode(code, "UTF-8"));
				dispatcher.forward(req, resp);
				return;
			}

			// Reached when a token exists but no user could be loaded for it.
			if (!StringUtil.empty(code) && user == null) {
				Servlet.show404Page(getServletContext(), resp);
				return;
			}

			// Save code for later use in final step
			req.setAttribute(PARAMETER_CODE, StringUtil.nullToBlank(code));

			// Check if this request is to confirm security questions, otherwise
			// save code in session
			if (confirm) {
				String[] questions = getSecurityQuestions();
				req.setAttribute(PARAMETER_QUESTIONS, questions);
				dispatchToJSP(req, resp, SECURITY_QUESTIONS_JSP);
			} else {
				session.put("activation_code", code);
				dispatchToJSP(req, resp, ACTIVATE_JSP);
			}
		} catch (Exception e) {
			logExceptionAndReturnErrorPage(req, resp, e,
					"An error occurred during activation");
		}
	}

	/**
	 * Returns every question, not just three. Having fewer than three throws, and process turns
	 * that into the error page.
	 */
	private String[] getSecurityQuestions() throws QueryException {
		final Query query = new Query("ds_security_question");
		try {
			query.query();
			final RowSet rows = query.getRowSet();
			if (rows.size() < 3)
				throw new QueryException(
						"Can't find at least 3 security questions");

			// Return the questions
			final String[] questions = new String[rows.size()];
			for (int i = 0; i < rows.size(); ++i) {
				questions[i] = rows.getRow(i).getValue(
						"question");
			}
			return questions;
		} finally {
			query.close();
		}
	}

}
