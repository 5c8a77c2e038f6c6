/*
 * Handles a submitted feedback or support form: it checks the required fields and the email
 * address, and skips suspected spam. For accepted submissions it queues a plain-text email to the
 * configured recipient and records a "user submitted feedback" system event. Every submission that
 * passes validation, spam included, is then redirected to the thank-you page for its mode.
 * Validation failures return a message page linking back to the feedback form.
 */
package rs;

import ds.DataServer;
import ds.Email;
import ds.IConstants;
import ds.Processor;
import ds.StringUtil;
import ds.SystemEvent;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RegistrationFeedbackProcessor extends Processor implements IConstants {

    public RegistrationFeedbackProcessor(HttpServlet servlet, String servletName) {
        super(servlet, servletName);
    }

    public RegistrationFeedbackProcessor(Processor processor, String servletName) {
        super(processor, servletName);
    }

    public void process(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String firstName = request.getParameter("first_name");
        String lastName = request.getParameter("last_name");
        String email = request.getParameter("email");
        String company = request.getParameter("company");
        String subject = request.getParameter("subject");
        String comments = request.getParameter("comments");
        String type = request.getParameter("type");
        // Support mode is on only when `type` is exactly "support" (case-sensitive); a missing
        // `type` is turned into a blank, so it falls back to feedback mode.
        boolean support = StringUtil.nullToBlank(type).equals("support");
        String www = DataServer.getWWW();
        // Company and subject are optional, while all four of these are required; a blank value
        // counts as missing just like an absent parameter.
        if (StringUtil.empty(firstName) || StringUtil.empty(lastName)
             || StringUtil.empty(email) || StringUtil.empty(comments)) {
            messagePage(request, response, "Error", "The name, address, email or comments are missing", "Return to the", "Feedback Page", www + "/feedback.html");
            return;
        }
        if (!StringUtil.isValidEmail(email)) {
            messagePage(request, response, "Error", "The email you entered is not valid", "Return to the", "Feedback Page", www + "/feedback.html");
            return;
        }
        try {
            // Spam is dropped silently: no mail or event is produced, but the user still gets the
            // normal thank-you redirect.
            if (!spam(firstName, lastName, company)) {
                // Support issues and general feedback go to different configured recipients, and
                // the second argument is the fallback when the property is not set.
                String to = DataServer.getProperty(support ? "ds.smtp_support_sender" : "ds.smtp_sender" , "");
                // Setting the reply-to address to the submitter lets a reply to the queued mail
                // reach the person who filled in the form.
                String replyTo = email;
                String message = support ? "New Support Issue\n\nThe following details have been submitted\n\n" : "New Feedback\n\nThe following comments have been submitted\n\n";
                message += "First Name : " + firstName + "\n";
                message += "Last Name  : " + lastName;
                message += "\nEmail      : " + email;
                if (!StringUtil.empty(company)) message += "\nCompany    : " + company;
                message += "\nComments   : " + comments + "\n";
                Email mailer = new Email();
                // A blank subject is replaced with a default that matches the mode, so the queued
                // mail never goes out without a subject.
                if (StringUtil.empty(subject)) subject = support ? "New Support Issue" : "New Feedback";
                mailer.queueMail(to, null, null, replyTo, subject, message);
                JSONObject parameters = new JSONObject();
                parameters.put("email", email);
                parameters.put("first_name", firstName);
                parameters.put("last_name", lastName);
                parameters.put("company", company);
                parameters.put("add_to_mailing_list", "true");
                // Both kinds of submission ask to be added to the mailing list, but only general
                // feedback is flagged for the CRM.
                parameters.put("add_to_crm", support ? "false" : "true");
                new SystemEvent().registerEvent("user submitted feedback", parameters);
            }
            if (support) {
                response.sendRedirect(www + "/supportthankyou.html");
            } else {
                response.sendRedirect(www + "/feedbackthankyou.html");
            }
            return;
        } catch (Exception e) {
            // Any failure while queuing, registering the event or redirecting ends in the shared
            // error page, with this text as the logged detail.
            String detailedMessage = "An error occurred during feedback processing";
            logExceptionAndReturnErrorPage(request, response, e, detailedMessage);
        }
    }

    /**
     * Only the last name is checked: "Smith http" is treated as spam, while "Smith" is not,
     * whatever the first name or company contain.
     */
    private boolean spam(String firstName, String lastName, String company) {
        return lastName != null && lastName.contains("http");
    }

}
