/*
 * Second step of the forgot-password flow: it checks the user's answers to their three stored
 * security questions. The preceding step renders the question page and passes along `userDsId`. If
 * the answers fail, the same page is shown again with the questions, the submitted answers and the
 * id so the user can retry. On success it builds a security token, emails the user a
 * password-reset link that carries the token, and shows a confirmation page. The static mail
 * helper reads the name and address from the stored user record, not from the request.
 */
package rs;

import ds.DataServer;
import ds.DataServerException;
import ds.Email;
import ds.IConstants;
import ds.IRow;
import ds.Processor;
import ds.QueryException;
import ds.SecurityToken;
import ds.User;
import ds.UserAuthenticator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @see RegistrationForgotPasswordProcessor
 */
public class RegistrationForgotPassword2Processor extends Processor implements IConstants {

    //--- constants

    private static final String JSP2 = "/WEB-INF/forgotpassword2.jsp";

    private static final String PARAMETER_QUESTION1 = "question1";
    private static final String PARAMETER_ANSWER1   = "answer1";
    private static final String PARAMETER_QUESTION2 = "question2";
    private static final String PARAMETER_ANSWER2   = "answer2";
    private static final String PARAMETER_QUESTION3 = "question3";
    private static final String PARAMETER_ANSWER3   = "answer3";

    //--- Constructors

    public RegistrationForgotPassword2Processor(HttpServlet servlet, String servletName) {
        super(servlet, servletName);
    }

    public RegistrationForgotPassword2Processor(Processor processor, String servletName) {
        super(processor, servletName);
    }

    //--- Processor methods

    public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String userDsId = request.getParameter("userDsId");
        // Fixed at three slots; the stored questions are copied into this array so the answers are
        // checked against the server's questions and not against anything posted by the client.
        String[] questions = new String[3];
        String[] answers   = new String[3];
        answers[0]   = request.getParameter(PARAMETER_ANSWER1);
        answers[1]   = request.getParameter(PARAMETER_ANSWER2);
        answers[2]   = request.getParameter(PARAMETER_ANSWER3);
        try {
            UserAuthenticator authenticator = new UserAuthenticator();
            String[] storedQuestions = authenticator.getUserSecurityQuestions(userDsId);
            // If fewer than three questions are stored, the unfilled slots stay null.
            for (int i = 0; i < questions.length && i < storedQuestions.length; i++) {
                questions[i] = storedQuestions[i];
            }
            // The length check short-circuits, so a user with fewer than three stored questions
            // fails authentication without the answers being checked.
            boolean authenticated = storedQuestions.length >= questions.length
                    && authenticator.authenticateUserSecurityAnswers(userDsId, questions, answers);
            if (!authenticated) {
                request.setAttribute("message", "The provided answers did not match at least two of the answers that you gave during the registration. Please try again or contact Support.");
                // The questions, the answers just submitted and the id are echoed back so the
                // retry page can refill the form.
                request.setAttribute("questions", questions);
                request.setAttribute("answers", answers);
                request.setAttribute("userDsId", userDsId);
                dispatchToJSP(request, response, JSP2);
                return;
            }
            // The email goes out before the confirmation page is rendered; if sending throws, the
            // user sees the error page instead.
            sendPasswordResetEmail(request, userDsId);
            messagePage(request, response, "Explore Analytics - Forgot Password", "Please check your email for a password-reset message that should arrive shortly.", "Return to", "Explore Analytics", "/");
        } catch (Exception e) {
            // Failures from the lookup, the answer check or the mail step all land on the generic
            // error page with this text.
            logExceptionAndReturnErrorPage(request, response, e, "An error occurred during activation");
        }
    }

    /**
     * Send an email that will send the user to a password change location. The email will be sent to the
     * email of the ds_user record with the given ds_id.
     *
     * @param userDsId The ds_id of the record in ds_user
     * @throws DataServerException
     * @throws UnsupportedEncodingException
     * @throws QueryException
     */
    public static void sendPasswordResetEmail(HttpServletRequest request, String userDsId)
                          throws DataServerException, UnsupportedEncodingException, QueryException  {
        // A fresh token is created for this user on every call; the reset handler later looks it
        // up by this value.
        String securityToken = new SecurityToken().getNewSecurityToken(userDsId);
        // The token is URL-encoded because it travels as the `code` query parameter, which the
        // password-reset handler reads and rejects once it is more than 24 hours old.
        String link = DataServer.getExploreURL(request) + "/registration/passwordreset?code=" + URLEncoder.encode(securityToken, "UTF-8");
        // The recipient, name and address all come from the stored record for `userDsId`, so the
        // link can only be mailed to the address already on file.
        IRow userRecord = new User().getUser(userDsId);
        String firstName = userRecord.getValue("first_name");
        String lastName  = userRecord.getValue("last_name");
        String email     = userRecord.getValue("email");
        //--- ready to send an email
        String emailTo = email;
        String emailMessage = firstName + " " + lastName + ",\n\n" +
                              "To reset your password, please use the following link:\n\n" + link + "\n\n" +
                              "Explore Analytics Support\n\n" + DataServer.getProperty("rs.support_email");
        Email mailer = new Email();
        // The mail is queued with no reply-to, addressed only to the stored email.
        mailer.queueMail(emailTo, null, null, null, "Enclosed is your password reset link", emailMessage);
    }

}
