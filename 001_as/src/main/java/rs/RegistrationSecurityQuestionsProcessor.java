/*
 * Saves three security questions and answers for a user, found either through an activation code
 * or through the current login, and finishes activation. With a code, the security token supplies
 * the user id. Without a code the visitor must be logged in, or a 404 page is shown. For a visitor
 * who is not logged in, an already-active account is marked for password reset; otherwise the
 * status becomes "active", and the token is deleted. The response then redirects to the saved
 * post-login page or the root (no code), to a password reset link with a new token, or shows a
 * completion page.
 */
package rs;

import ds.DataServer;
import ds.DataServerException;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.SecurityToken;
import ds.Servlet;
import ds.StringUtil;
import ds.User;
import ds.UserAuthenticator;
import ds.UserSession;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class RegistrationSecurityQuestionsProcessor extends Processor implements IConstants {
	private static final String PARAMETER_CODE = "code";
	private static final String PARAMETER_QUESTION1 = "question1";
	private static final String PARAMETER_ANSWER1 = "answer1";
	private static final String PARAMETER_QUESTION2 = "question2";
	private static final String PARAMETER_ANSWER2 = "answer2";
	private static final String PARAMETER_QUESTION3 = "question3";
	private static final String PARAMETER_ANSWER3 = "answer3";
	
	public RegistrationSecurityQuestionsProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}
	
	public RegistrationSecurityQuestionsProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}
	
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		IRow user = null;
		String code = request.getParameter(PARAMETER_CODE);
		// Index i pairs question i+1 with answer i+1; both arrays go together to
		// setUserSecurityQuestions.
		String questions[] = new String[3];
		String answers[] = new String[3];
		questions[0] = request.getParameter(PARAMETER_QUESTION1);
		answers[0] = request.getParameter(PARAMETER_ANSWER1);
		questions[1] = request.getParameter(PARAMETER_QUESTION2);
		answers[1] = request.getParameter(PARAMETER_ANSWER2);
		questions[2] = request.getParameter(PARAMETER_QUESTION3);
		answers[2] = request.getParameter(PARAMETER_ANSWER3);
		UserSession session = new UserSession(request.getSession());
		try {
			IRow securityToken = null;
			boolean loggedIn = session.isLoggedIn(request, response);
			if (!StringUtil.empty(code)) {
				// A DataServerException during the lookup is swallowed and leaves user null, while
				// a lookup that returns null shows the invalid-code page.
				try {
					securityToken = new SecurityToken().getSecurityToken(null, code);
					if (securityToken == null) {
						errorPage(request, response, "The activation code is not valid.");
						return;
					}
					String userDsId = securityToken.getValue("user");
					user = new User().getUser(userDsId);
				} catch (DataServerException e) {
					// Not a valid security token
				}
			}
			if (StringUtil.empty(code) && !loggedIn) {
				Servlet.show404Page(getServletContext(), response);
				return;
			}
			// Without a code, the user is the one currently logged in.
			if (StringUtil.empty(code)) {
				user = DataServer.getUser();
			}
			UserAuthenticator auth = new UserAuthenticator();
	    	auth.setUserSecurityQuestions(user.getUniqueId(), questions, answers);
			boolean needToResetPassword = false;
			// Status changes and token deletion happen only for a visitor who is not logged in.
			if (!loggedIn) {
				String userStatus = user.getValue("status");
		    	// An account that is already active is sent to password reset instead of being
		    	// activated again.
		    	if (userStatus.equals("active")) {
		    		needToResetPassword = true;
		    	} else {
			    	user.setValue("status", "active");
					user.update();
		    	}
				if (securityToken != null) {
					securityToken.delete();
				}
			}
			// Requests without a code come from a logged-in user and end with a redirect, never
			// with the completion page.
			if (StringUtil.empty(code)) {
				String redirect = session.getRedirectAfterLogin();
				if (redirect != null) {
					response.sendRedirect(redirect);
					return;
				}
				response.sendRedirect("/");
				return;
			}
	    	if (needToResetPassword) {
		    	// The reset link carries a new token for the same user, URL-encoded as the code
		    	// parameter.
		    	String passwordResetCode = new SecurityToken().getNewSecurityToken(user.getUniqueId());
		    	String link = "/registration/passwordreset?code=" + URLEncoder.encode(passwordResetCode, "UTF-8");
		    	response.sendRedirect(link);
		    	return;
	    	}
	    	messagePage(request, response, "Registration Complete", "Thank you. Your registration is now complete.", "Continue to", "log in to Acme", "/login");
		} catch (Exception e) {
			logExceptionAndReturnErrorPage(request, response, e, "An error occurred during activation");
		}
	}
}
