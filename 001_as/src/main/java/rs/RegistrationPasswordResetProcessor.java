/*
 * Final step of the password reset: it handles the emailed link's `code` both when the link is
 * first opened and when the new password is submitted. The token is looked up and rejected if it
 * is missing or more than 24 hours old. With no password posted, the reset form is rendered with
 * the code. With a password that meets the policy, the password of the token's user is reset and
 * the token is deleted. A logged-in caller is logged out and the request is replayed with the same
 * code.
 */
package rs;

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
import java.util.Calendar;
import java.util.Date;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @see RegistrationForgotPasswordProcessor
 */
public class RegistrationPasswordResetProcessor extends Processor implements IConstants {

    //--- constants

    private static final String JSP = "/WEB-INF/passwordreset.jsp";

    private static final String PARAMETER_CODE = "code";

    //--- Constructors

    public RegistrationPasswordResetProcessor(HttpServlet servlet, String servletName) {
        super(servlet, servletName);
    }

    public RegistrationPasswordResetProcessor(Processor processor, String servletName) {
        super(processor, servletName);
    }

    //--- Processor methods

    public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String password    = request.getParameter("password");
        String code        = request.getParameter(PARAMETER_CODE);
        // Without a code there is nothing to look up, so the request gets a 404 page instead of an
        // error message.
        if (StringUtil.empty(code)) {
            Servlet.show404Page(getServletContext(), response);
            return;
        }
        try {
            UserSession userSession = new UserSession(request.getSession());
            if (userSession.isLoggedIn(request, response)) {
                userSession.logout(request, response);
                // The code is URL-encoded again because it is added to the forward path as a query
                // parameter.
                RequestDispatcher requestDispatcher = getServletContext().getRequestDispatcher("/registration/passwordreset?code=" + URLEncoder.encode(code, "UTF-8"));
                requestDispatcher.forward(request, response);
                return;
            }
            IRow securityToken = new SecurityToken().getSecurityToken(null, code);
            if (securityToken == null) {
                errorPage(request, response, "The password reset link is not valid.");
                return;
            }
            // The cutoff is exactly 24 hours before now: a token created yesterday at 09:00,
            // checked today at 10:00, falls before the 10:00-yesterday cutoff and is rejected.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR, -24);
            Date yesterday = cal.getTime();
            if (StringUtil.dateFromString(securityToken.getValue("ds_created")).before(yesterday)) {
                errorPage(request, response, "The password reset link has expired and is no longer valid.");
                return;
            }
            // The first visit from the email link carries no password, so the form is shown with
            // the code kept as an attribute for the next submit.
            if (password == null) {
                request.setAttribute(PARAMETER_CODE, code);
                dispatchToJSP(request, response, JSP);
                return;
            }
            if (!StringUtil.passwordMeetsPolicy(password)) {
                errorPage(request, response, "The password does not meet the password policy. The password must contain at least 8 characters with at least one letter and at least one digit");
                return;
            }
            // The token's `user` column holds the user's ds_id, and it has to be mapped to
            // `user_id` before the authenticator can reset the password.
            String userDsId = securityToken.getValue("user");
            IRow user = new User().getUser(userDsId);
            String userId = user.getValue("user_id");
            UserAuthenticator authenticator = new UserAuthenticator();
            authenticator.resetUserPassword(userId, password, request);
            // The token is deleted only after a successful reset, so the link works once; if the
            // reset throws, the token is kept and the link remains usable until it expires.
            securityToken.delete();
            messagePage(request, response, "Explore Analytics - New Password", "Your new password is now active", "Proceed to the", "Login Page", "/login");
        } catch (Exception e) {
            logExceptionAndReturnErrorPage(request, response, e, "An error occurred during activation");
        }
    }

}
