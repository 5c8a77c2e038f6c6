/*
 * First step of the forgot-password flow: it finds the user by email and last name, then decides
 * what to show next. An empty request renders the blank lookup form, and a failed lookup
 * re-renders it with an error. A user with no security questions gets a fresh activation email
 * instead. A user with one or two questions is told to contact support. A user with at least three
 * questions is sent to the question page, whose answers are handled by the second-step processor.
 * A logged-in caller is logged out first and the request is replayed.
 */
package rs;

import ds.IConstants;
import ds.IRow;
import ds.Operator;
import ds.PredicateCondition;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.UserAuthenticator;
import ds.UserSession;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegistrationForgotPasswordProcessor extends Processor implements IConstants {

    //--- constants

    private static final String JSP  = "/WEB-INF/forgotpassword.jsp";
    /**
     * This is the same question page that the second-step processor re-renders when the answers
     * fail.
     */
    private static final String JSP2 = "/WEB-INF/forgotpassword2.jsp";

    //--- Constructors

    public RegistrationForgotPasswordProcessor(HttpServlet servlet, String servletName) {
        super(servlet, servletName);
    }

    public RegistrationForgotPasswordProcessor(Processor processor, String servletName) {
        super(processor, servletName);
    }

    //--- Processor methods

    public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            UserSession userSession = new UserSession(request.getSession());
            // After logout the request is forwarded to this same path, so the lookup runs again as
            // an anonymous user with the original parameters.
            if (userSession.isLoggedIn(request, response)) {
                userSession.logout(request, response);
                RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/registration/forgotpassword");
                dispatcher.forward(request, response);
                return;
            }
            String email    = request.getParameter("email");
            String lastName = request.getParameter("last_name");
            // Only when both parameters are absent is this treated as a first visit showing an
            // empty form; if just one is absent, the lookup still runs.
            if (email == null && lastName == null) {
                request.setAttribute("message", "");
                dispatchToJSP(request, response, JSP);
                return;
            }
            IRow user = findUser(email, lastName);
            if (user == null) {
                // Unmatched lookups pause 400 ms before the error form is shown again with the
                // entered email and last name.
                Thread.sleep(400L);
                request.setAttribute("message", "A user record with the specified email and last name could not be found");
                request.setAttribute("email", email);
                request.setAttribute("last_name", lastName);
                dispatchToJSP(request, response, JSP);
                return;
            }
            UserAuthenticator authenticator = new UserAuthenticator();
            String[] questions = authenticator.getUserSecurityQuestions(user.getUniqueId());
            // Having no questions is taken to mean activation was never completed, so the
            // activation email is sent again using the submitted email and last name along with
            // the stored first name.
            if (questions.length == 0) {
                //--- user does not have security questions yet
                //--- resend the activation email
                String firstName = user.getValue("first_name");
                String userDsId = user.getUniqueId();
                RegistrationProcessor.sendActivationEmail(request, email, firstName, lastName, userDsId);
                messagePage(request, response, "Thank you for your registration to Explore Analytics. Please check your email for an activation message that should arrive shortly. If you don't see the activation email, please check your spam folder or contact us at service@vendor.example.");
                return;
            }
            // The answer step needs three questions, so a user with one or two cannot continue and
            // is sent back with a support message.
            if (questions.length < 3) {
                request.setAttribute("message", "We apologize, we could not find your security questions. Please contact Support");
                request.setAttribute("email", email);
                request.setAttribute("last_name", lastName);
                dispatchToJSP(request, response, JSP);
                return;
            }
            // The answers start blank so the question form opens empty; the id set below is what
            // the second step reads back as the `userDsId` parameter.
            String[] answers = new String[]{"", "", ""};
            request.setAttribute("message", "");
            request.setAttribute("questions", questions);
            request.setAttribute("answers", answers);
            request.setAttribute("userDsId", user.getUniqueId());
            dispatchToJSP(request, response, JSP2);
        } catch (Exception e) {
            logExceptionAndReturnErrorPage(request, response, e, "An error occurred during activation");
        }
    }

    /**
     * The lookup matches on email, last name, a status of "active" or "expired", and `active` set
     * to "true". If several rows match, only the first is returned. It returns null when none
     * match. The query is closed in `finally`, whether it returns or throws.
     */
    private IRow findUser(String email, String lastName) throws QueryException {
        Query query = new Query("ds_user");
        try {
            query.addCondition("email", email);
            query.addCondition("last_name", lastName);
            String[] values = new String[]{"active", "expired"};
            query.addCondition(new PredicateCondition("status", Operator.IN, values));
            query.addCondition("active", "true");
            query.query();
            if (!query.next()) {
                //no user matched the condition
                return null;
            }
            return query.getRow();
        } finally {
            query.close();
        }
    }

}
