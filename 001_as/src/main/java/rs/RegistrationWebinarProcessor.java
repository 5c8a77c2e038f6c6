/*
 * Handles a webinar sign-up form. It checks that a name and a valid email are present and shows an
 * error page linking back to the form otherwise. Unless the last name looks like spam, it queues
 * an email about the sign-up to the configured sender address, with the registrant as reply-to,
 * and records a "user submitted feedback" event. Both genuine and spam submissions are redirected
 * to the same acknowledgement page.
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

@SuppressWarnings("serial")
public class RegistrationWebinarProcessor extends Processor implements IConstants {

	public RegistrationWebinarProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}
	
	public RegistrationWebinarProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}
	
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String firstName = request.getParameter("first_name");
		String lastName = request.getParameter("last_name");
		String email = request.getParameter("email");
		String company = request.getParameter("company");
		String webinar = request.getParameter("webinar");
		// The page parameter only builds the "Return to" link as www + "/" + page on the error
		// pages.
		String page = request.getParameter("page");
		if (StringUtil.empty(page)) {
			page = "/feedback.html";
		}
		if (StringUtil.empty(webinar)) {
			// The webinar name is placed in the mail text, so a missing value reads "registered
			// for the next webinar".
			webinar = "next";
		}
		String www = DataServer.getWWW();
		// Company is optional; only first name, last name and email are required.
		if (StringUtil.empty(firstName) || StringUtil.empty(lastName) || StringUtil.empty(email)) {
			messagePage(request, response, "Error", "The name, address, or email are missing", "Return to the", "Webinar Registration Page", www + "/" + page);
			return;
		}
		if (!StringUtil.isValidEmail(email)) {
			messagePage(request, response, "Error", "The email you entered is not valid", "Return to the", "Webinar Registration  Page", www + "/" + page);
			return;
		}
		try {
			// Spam submissions skip the mail and the event but still get the same acknowledgement
			// redirect.
			if (!spam(firstName, lastName, company)) {
				// The mail goes to the ds.smtp_sender property, or an empty address when that
				// property is not set.
				String to = DataServer.getProperty("ds.smtp_sender", "");
				String replyTo = email;
				String message = "The following person has registered for the " + webinar + " webinar.\n\n";
				message += "First Name : " + firstName + "\nLast Name  : " + lastName;
				if (!StringUtil.empty(company)) {
					message += "\nCompany    : " + company;
				}
				message += "\nEmail      : " + email + "\n";
				Email mailer = new Email();
				String subject = "Webinar registration";
				mailer.queueMail(to, null, null, replyTo, subject, message);
				JSONObject parameters = new JSONObject();
				parameters.put("email", email);
				parameters.put("first_name", firstName);
				parameters.put("last_name", lastName);
				parameters.put("company", company);
				parameters.put("add_to_mailing_list", "true");
				parameters.put("add_to_crm", "true");
				// The event carries mailing-list and CRM flags along with the registrant's
				// details.
				new SystemEvent().registerEvent("user submitted feedback", parameters);
			}
			response.sendRedirect(www + "/webinarack.html");
		} catch (Exception e) {
			logExceptionAndReturnErrorPage(request, response, e, "An error occurred during feedback processing");
		}
	}

	private boolean spam(String firstName, String lastName, String company) {
		return lastName != null && lastName.contains("http");
	}
}
