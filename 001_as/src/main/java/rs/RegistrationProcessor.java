/*
 * Runs the registration endpoint. When path item 1 names a sub-flow (activate, security questions,
 * forgot password, password reset, feedback, webinar), the request goes to that processor;
 * otherwise the request becomes a sign-up. The sign-up reads the posted form, or an external
 * identity that processExternal stored in the session on an earlier request, and validates it. It
 * then rejects emails already in use, finds or creates a tenant keyed by company or by email, and
 * creates an admin user with either an AWS entitlement or a 30-day evaluation. Finally it sends an
 * activation email, registers a "user added" event, and continues to the subscription buy step, a
 * redirect, or a thank-you page. validateEmailAndCompany runs the same duplicate checks on demand
 * and answers in JSON.
 */
package rs;

import as.ApplicationServer;

import ds.DataServer;
import ds.DataServerException;
import ds.Email;
import ds.IConstants;
import ds.IRow;
import ds.LoginProcessor;
import ds.Processor;
import ds.Query;
import ds.QueryException;
import ds.SecurityToken;
import ds.StringUtil;
import ds.SystemEvent;
import ds.Tenant;
import ds.TenantAttribute;
import ds.User;
import ds.UserAuthenticator;
import ds.UserSession;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class RegistrationProcessor extends Processor implements IConstants, IRegConstants {
	/**
	 * The form page is shown again with a "message" request attribute on each validation failure;
	 * an empty message shows the form with no error.
	 */
	private static final String JSP = "/WEB-INF/registration.jsp";
	private static final String PARAM_BUY_NOW = "buy_now";
	private static final String ACTIVATE = "activate";
	private static final String FORGOT_PASSWORD = "forgotpassword";
	private static final String FORGOT_PASSWORD2 = "forgotpassword2";
	private static final String PASSWORD_RESET = "passwordreset";
	private static final String SECURITY_QUESTIONS = "securityquestions";
	private static final String FEEDBACK = "feedback";
	private static final String WEBINAR = "webinar";
	/**
	 * Value of the s_action parameter that makes process answer with the JSON pre-check instead of
	 * registering.
	 */
	private static final String ACTION_VALIDATE_EMAIL_AND_COMPANY = "validate_company";
	private static final String COMPANY_ALREADY_REGISTERED_MESSAGE1 = "There already is a subscription for this company. To join that subscription, please request the person who is the Acme Insights admin for your company to add you using the Admin menu. ";
	private static final String COMPANY_ALREADY_REGISTERED_MESSAGE2 = "To create a separate subscription, you can add your department or project name to Company to make it unique or leave Company blank to create a personal subscription.";
	private static final String EMAIL_EXISTS_MESSAGE = "There is already a user in the system for this email address. ";
	/**
	 * Session keys written by processExternal and read by process on a later request; when the
	 * flag is "true", process ignores the posted name and email.
	 */
	private static final String SESSION_EXTERNAL_REGISTRTION = "external_registration";
	private static final String SESSION_EXTERNAL_FIRST_NAME = "external_first_name";
	private static final String SESSION_EXTERNAL_LAST_NAME = "external_last_name";
	private static final String SESSION_EXTERNAL_EMAIL = "external_email";
	private static final String SESSION_EXTERNAL_COMPANY = "external_company";
	
	/**
	 * Body of the thank-you page shown after a registration that is neither external nor buy-now.
	 */
	public static final String THANK_YOU_FOR_REGISTERING = "Thank you for your registration to Acme Insights. Please check your email for an activation message that should arrive shortly. If you don't see the activation email, please check your spam folder or contact us at service@acmeinsights.example.";
	
	public RegistrationProcessor(HttpServlet servlet, String servletPath) {
		super(servlet, servletPath);
	}
	
	public RegistrationProcessor(Processor processor, String servletPath) {
		super(processor, servletPath);
	}
	
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Each branch passes the same request to a processor built from this one and returns, so
		// the sign-up below runs only when path item 1 matches none of these names.
		if (checkPathItem(1, ACTIVATE)) {
			RegistrationActivateProcessor p = new RegistrationActivateProcessor(this, getServletPath());
			p.process(request, response);
			return;
		} else if (checkPathItem(1, SECURITY_QUESTIONS)) {
			RegistrationSecurityQuestionsProcessor p = new RegistrationSecurityQuestionsProcessor(this, getServletPath());
			p.process(request, response);
			return;
		} else if (checkPathItem(1, FORGOT_PASSWORD)) {
			RegistrationForgotPasswordProcessor p = new RegistrationForgotPasswordProcessor(this, getServletPath());
			p.process(request, response);
			return;
		} else if (checkPathItem(1, FORGOT_PASSWORD2)) {
			RegistrationForgotPassword2Processor p = new RegistrationForgotPassword2Processor(this, getServletPath());
			p.process(request, response);
			return;
		} else if (checkPathItem(1, PASSWORD_RESET)) {
			RegistrationPasswordResetProcessor p = new RegistrationPasswordResetProcessor(this, getServletPath());
			p.process(request, response);
			return;
		} else if (checkPathItem(1, FEEDBACK)) {
			RegistrationFeedbackProcessor p = new RegistrationFeedbackProcessor(this, getServletPath());
			p.process(request, response);
			return;
		} else if (checkPathItem(1, WEBINAR)) {
			RegistrationWebinarProcessor p = new RegistrationWebinarProcessor(this, getServletPath());
			p.process(request, response);
			return;
		} 
		UserSession session = new UserSession(request.getSession());
		boolean buyNow = StringUtil.checkTrue(getParameter(request, PARAM_BUY_NOW));
		String term = getParameter(request, "term");
		String subscriptionType = getParameter(request, "subscription_type");
		String email = request.getParameter("email");
		String firstName = request.getParameter("first_name");
		String lastName = request.getParameter("last_name");
		String company = request.getParameter("company");
		String password = request.getParameter("password");
		// If there's an error, we will restore these values in the JSP
		request.setAttribute("email", email);
		request.setAttribute("first_name", firstName);
		request.setAttribute("last_name", lastName);
		request.setAttribute("company", company);
		request.setAttribute("password", password);
		// Merges with external registration
		boolean externalRegistration = false;
		try {
			// The "external" check sits inside the try block, so a failure while storing the
			// session values still reaches the logged error page.
			if (checkPathItem(1, "external")) {
				processExternal(request, response, session);
				return;
			}
			if (checkParameter(request, "s_action", ACTION_VALIDATE_EMAIL_AND_COMPANY)) {
				validateEmailAndCompany(request, response, email, company);
				return;
			}	
			// We're doing an external registration. Use the external settings instead of the parameters
			if (StringUtil.checkTrue(session.get(SESSION_EXTERNAL_REGISTRTION))) {
				email = session.get(SESSION_EXTERNAL_EMAIL);
				firstName = session.get(SESSION_EXTERNAL_FIRST_NAME);
				lastName = session.get(SESSION_EXTERNAL_LAST_NAME);
				if (StringUtil.empty(company)) {
					company = session.get(SESSION_EXTERNAL_COMPANY);
				}
				password = new UserAuthenticator().getRandomToken();
				externalRegistration = true;
			}
			// Go straight to the subscription buy page if they're already logged in
			if (buyNow && session.isLoggedIn(request, response)) {
				SubscriptionBuyProcessor p = new SubscriptionBuyProcessor(this, getServletPath());
				p.setRequestDispatchedFromRegistration(true);
				p.process(request, response);
				return;
			}
			// Keep the parameters in the session so we can go back to buy after registering
			if (buyNow) {
				session.put(PARAM_BUY_NOW, "true");
				session.put("term", term);
				session.put("subscription_type", subscriptionType);
				// The debug flag is set through a static setter on SubscriptionBuyProcessor, not
				// on an instance.
				if (getBooleanParameter(request, "debug")) {
					SubscriptionBuyProcessor.setDebug(true);
				}
			}
			// Check that all parameters are filled
			if (!externalRegistration) {
				// Any missing required field shows the form with a blank message, which is also
				// what a first visit with no parameters gets.
				if (StringUtil.empty(email) || StringUtil.empty(firstName) || StringUtil.empty(lastName) || StringUtil.empty(password)) {
					request.setAttribute("message", "");
					dispatchToJSP(request, response, JSP);
					return;
				}
				if (!StringUtil.isValidEmail(email)) {
					request.setAttribute("message", "The email address is not valid. Please supply a valid email address");
					dispatchToJSP(request, response, JSP);
					return;
				}
				if (!StringUtil.passwordMeetsPolicy(password)) {
					request.setAttribute("message", "The password does not " +
							"meet the password policy. The password must contain at least " +
							"8 characters with at least one letter and at least one digit");
					dispatchToJSP(request, response, JSP);
					return;
				}
			}
			User user = new User();
			// A logged-in user is logged out and the request is forwarded to /registration, so the
			// same parameters run through process again as an anonymous visitor.
			if (session.isLoggedIn(request, response)) {
				session.logout(request, response);
				RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/registration");
				dispatcher.forward(request, response);
				return;
			}
			// emailExists may delete an earlier user with this email whose status is still "no
			// subscription"; that is a side effect of this check.
			if (emailExists(email)) {
				request.setAttribute("message", EMAIL_EXISTS_MESSAGE);
				dispatchToJSP(request, response, JSP);
				return;
			}
			Tenant tenant = new Tenant();
			String tenantId = null;
			// With a named company, an existing tenant that already has users blocks sign-up. An
			// existing tenant with no users is reused, and a missing one is created.
			if (!StringUtil.empty(company)) {
				tenantId = tenant.getTenantId(company);
				if (tenantId != null && anyUserExistsInTenant(tenantId)) {
					request.setAttribute("message", COMPANY_ALREADY_REGISTERED_MESSAGE1 + "<br><br> " + COMPANY_ALREADY_REGISTERED_MESSAGE2);
					dispatchToJSP(request, response, JSP);
					return;
				}
				if (tenantId == null) {
					tenantId = tenant.createTenant(company);
				}
			} 
			if (tenantId == null) {
				tenantId = tenant.getTenantId(email);
				if (tenantId == null) {
					tenantId = tenant.createTenant(email);
				}
			}
			// The user is first saved with status "no subscription". If a later step throws, the
			// row stays in that status, and emailExists then treats the email as free and deletes
			// that row on the next attempt.
			IRow ur = user.create(tenantId, email, password, firstName, lastName, email, "false", "admin");
			ur.setValue("status", "no subscription");
			ur.update();
			String userDsId = ur.getUniqueId();
			// A session that carries an AWS customer identifier gets its entitlement synced and
			// the identifier stored on the tenant instead of a 30-day evaluation.
			String awsCustomer = session.get("aws_customer_identifier");
			if (awsCustomer != null) {
				AwsEntitlement ea = new AwsEntitlement();
				ea.setDebug(true);
				ea.sync(tenantId, awsCustomer, session.get("aws_product_code"));
				new TenantAttribute(tenantId).set("aws_customer_identifier", awsCustomer);
			} else {
				create30DayEvaluation(tenantId, userDsId);
			}
			// External users become active at once; others stay "awaiting activation" until they
			// follow the emailed link.
			ur.setValue("status", externalRegistration ? "active" : "awaiting activation");
			ur.update();
			if (!externalRegistration) {
				sendActivationEmail(request, email, firstName, lastName, userDsId);
			}
			// The event carries the new user's id and profile; a missing company is sent as blank,
			// and the two flags ask for mailing-list and CRM inclusion.
			JSONObject parameters = new JSONObject();
			parameters.put("ds_id", ur.getUniqueId());
			parameters.put("email", email);
			
			
			parameters.put("first_name", firstName);
			parameters.put("last_name", lastName);
			parameters.put("company", StringUtil.nullToBlank(company));
			parameters.put("add_to_mailing_list", "true");
			parameters.put("add_to_crm", "true");
			new SystemEvent().registerEvent("user added", parameters);
			if (externalRegistration) {
				// External users are connected and signed in here, so no activation email is
				// needed.
				LoginProcessor.connectExternal(ur, "registration");
				LoginProcessor.signinExternal(request, response, ur, email);
			}
			ApplicationServer.createDemoViews(ur);
			// buyNow is read again from the session, so a buy_now stored by an earlier request in
			// the same session also leads to the buy step.
			buyNow = StringUtil.checkTrue(session.get(PARAM_BUY_NOW));
			if (buyNow) {
				// Non-external buyers are not yet active, so this flag is set in the session for
				// the buy step.
				if (!externalRegistration) {
					session.put("look_for_activation_email", "true");
				}
				// The buy step receives the new user row and any term or subscription type saved
				// earlier; empty saved values leave the processor's own defaults.
				SubscriptionBuyProcessor p = new SubscriptionBuyProcessor(this, getServletPath());
				p.setRequestDispatchedFromRegistration(true);
				p.setUser(ur);
				String savedTerm = session.get("term");
				if (!StringUtil.empty(savedTerm)) {
					p.setTerm(savedTerm);
				}
				String savedSubscriptionType = session.get("subscription_type");
				if (!StringUtil.empty(savedSubscriptionType)) {
					p.setSubscriptionType(savedSubscriptionType);
				}
				p.process(request, response);
			} else {
				if (externalRegistration) {
					LoginProcessor.redirectAfterLogin(response);
				} else {
					messagePage(request, response, "Acme Insights - Thank You", THANK_YOU_FOR_REGISTERING, "Contact us", "using the contact form", DataServer.getWWW() + "/feedback.html");
				}
			}
		} catch (Exception e) {
			// Every failure in the try block, including query, JSON and dispatch errors, is logged
			// and answered with a generic error page.
			logExceptionAndReturnErrorPage(request, response, e, "An error occurred during registration");
		}
	}
	
	/**
	 * Builds the activation link with a fresh security token, then queues a plain-text mail
	 * addressed by first and last name that ends with the configured support address.
	 */
	public static void sendActivationEmail(HttpServletRequest request, String email, String firstName, String lastName, String userDsId) throws DataServerException {
		String link = getActivationLink(request, userDsId);
		String to = email;
		String content = new StringBuilder().append(firstName).append(" ").append(lastName).append(",\n\n").
				append("Thank you for your registration.\n\nTo activate your new account, " +
						"please visit the following URL:\n\n").
						append(link).
						append("\n\n").
						append("Thank You!\n\n").
						append("Acme Insights").append(" Support\n\n").
						append(DataServer.getProperty("rs.support_email")).toString();
		Email mailer = new Email();
		mailer.queueMail(to, null, null, null, "Enclosed is your account activation", content);
	}
	
	/**
	 * The token is issued for the user id and URL-encoded into the code parameter of
	 * /registration/activate, which process routes to RegistrationActivateProcessor. The checked
	 * encoding exception is wrapped in a DataServerException.
	 */
	public static String getActivationLink(HttpServletRequest request, String userDsId) throws DataServerException {
		try {
			String code = new SecurityToken().getNewSecurityToken(userDsId);
			String link = DataServer.getExploreURL(request) + 
				"/registration/activate?code=" + 
				URLEncoder.encode(code, "UTF-8");
			return link;
		} catch (UnsupportedEncodingException e) {
			throw new DataServerException(e);
		}
	}
	
	private void create30DayEvaluation(String tenantId, String userDsId) throws QueryException {
		new Subscription().create30DayEvaluation(tenantId, userDsId);
	}
	
	/**
	 * Stores the posted external identity in the session, then redirects so that a later
	 * registration request picks it up.
	 */
	private void processExternal(HttpServletRequest request, HttpServletResponse response, UserSession session) throws IOException {
		String firstName = request.getParameter("first_name");
		String lastName = request.getParameter("last_name");
		String email = request.getParameter("email");
		String company = request.getParameter("company");
		session.put(SESSION_EXTERNAL_REGISTRTION, "true");
		session.put(SESSION_EXTERNAL_FIRST_NAME, firstName);
		session.put(SESSION_EXTERNAL_LAST_NAME, lastName);
		session.put(SESSION_EXTERNAL_EMAIL, email);
		session.put(SESSION_EXTERNAL_COMPANY, company);
		// If source is registration, redirect there
		String source = session.get("source");
		// The redirect goes to /registration only when an email was posted and the session
		// "source" is "registration"; a null source counts as blank and goes to the external
		// register page.
		if (!StringUtil.empty(email) && StringUtil.nullToBlank(source).equals("registration")) {
			response.sendRedirect("/registration");
		// otherwise, redirect to www registration page
		} else {
			response.sendRedirect(DataServer.getWWW() + "/register.html");
		}
	}
	
	/**
	 * Do the tenant/company and email validation on demand so we don't have to check upon form submission 
	 */
	private void validateEmailAndCompany(HttpServletRequest request, HttpServletResponse response, String email, String company) throws DataServerException, JSONException, IOException {
		JSONObject a = new JSONObject();
		// A blank company skips the tenant lookup, so only the email check can fail.
		String tenantId = StringUtil.empty(company) ? null : new Tenant().getTenantId(company);
		// The company check runs before the email check, so when both fail only the company
		// message is returned.
		if (tenantId != null && anyUserExistsInTenant(tenantId)) {
			a.put("message", COMPANY_ALREADY_REGISTERED_MESSAGE1 + COMPANY_ALREADY_REGISTERED_MESSAGE2);
			writeJSONOutput(response, a, false);
		} else if (emailExists(email)) {
			a.put("message", "There's already an Acme Insights user account for email \"" + email + "\". Please use the \"Login to Connect\" button.");
			writeJSONOutput(response, a, false);
		} else {
			// Success writes no message object, only the true flag.
			writeJSONOutput(response, null, true);
		}
	}

	/**
	 * Returns true if the email exists in the user database, even if the user is awaiting activation.
	 * Used to prevent creating duplicate users with the same email.
	 * A user whose status is still 'no subscription' is deleted and not counted, so the
	 * email can be used to sign up again.
	 * 
	 * @param email the email address to look up
	 * @return whether the email exists
	 * @throws QueryException e
	 */
	private boolean emailExists(String email) throws QueryException {
		// Tenant separation is overridden so the lookup covers users of every tenant; only the
		// first matching row is examined.
		Query query = new Query("ds_user");
		try {
			query.setOverrideTenantSeparation(true);
			query.addCondition("email", email);
			query.query();
			if (!query.next()) {
				return false;
			}
			if (!query.getValue("status").equals("no subscription")) {
				return true;
			}
			query.delete();
			return false;
		} finally {
			query.close();
		}
	}
	
	/**
	 * Searches across all tenants and returns true as soon as one user row carries the tenant id.
	 */
	private boolean anyUserExistsInTenant(String tenantId) throws QueryException {
		Query query = new Query("ds_user");
		try {
			query.setOverrideTenantSeparation(true);
			query.addCondition("ds_tenant", tenantId);
			query.query();
			if (!query.next()) {
				return false;
			}
			return true;
		} finally {
			query.close();
		}
	}
}
