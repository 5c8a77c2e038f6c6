/*
 * Handles user-management HTTP requests: creating, editing, deleting, deactivating and
 * reactivating users, changing and resetting passwords, impersonation, user autocomplete, and
 * service-account agents. process picks a branch from the "s_action" parameter, or from a
 * "stop_impersonating" path item, and each branch writes one JSON result, a redirect or a file
 * download. Validation helpers such as validateEmail, validateType, validateUserId and the quota
 * checks write their own JSON error and return false, so callers return at once instead of writing
 * a second response. Agent branches build AgentRequest objects and pass them to a WorkManager,
 * which returns null when the agent gives no answer. Any exception from a branch reaches the catch
 * at the end of process and becomes an error page.
 */
package ds;

import as.ApplicationServer;

import ds.cs.AgentRequest;
import ds.cs.AgentResponse;
import ds.cs.WorkManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.Enforcement;
import rs.RegistrationException;
import rs.RegistrationForgotPassword2Processor;
import rs.RegistrationProcessor;
import rs.Subscription;
import rs.SubscriptionBuyProcessor;
import rs.SubscriptionQuoteProcessor;

import xs.AnalyticalServer;

/**
 * Processor for responding to user actions such as creating new users, 
 * changing passwords, etc.
 * 
 */
public class UserProcessor extends Processor {
    /**
     * Values of the "s_action" request parameter; process compares each against the incoming
     * value, and each value selects exactly one branch or handler method.
     */
    private static final String ACTION_DEACTIVATE = "deactivate";
    private static final String ACTION_REACTIVATE = "reactivate";
    private static final String CHANGE_PASSWORD = "change_password";
    /**
     * Request parameter names read by processChangePassword, the agent branches and the user edit
     * and create branches.
     */
    private static final String PARAMETER_OLD_PASSWORD = "old_password";
    private static final String PARAMETER_NEW_PASSWORD = "new_password";
    private static final String PARAMETER_AGENT_ID = "agent_id";
    private static final String PARAMETER_USER_TYPE = "type";

    /**
     * Agent-related actions; each takes an optional agent_id naming the service user whose agent
     * is queried.
     */
    private static final String ACTION_GET_AGENT_PENDING_REQUESTS_INFO = "get_agent_pending_requests_info";
    private static final String ACTION_GET_AGENT_STATS = "get_agent_stats";
    private static final String ACTION_GET_AGENT_VERSION = "get_agent_version";
    private static final String ACTION_GET_AGENT_CONFIG = "get_agent_config";
    private static final String ACTION_TEST_AGENT = "test_agent";
    private static final String ACTION_IMPERSONATE = "impersonate";
    private static final String ACTION_EDIT_MY_PROFILE = "edit_my_profile";
    private static final String ACTION_EDIT_USER_PROFILE = "edit_user_profile";
    private static final String ACTION_EMAIL_AUTOCOMPLETE = "email_autocomplete";

    /**
     * A password reset here sends a reset email to the chosen user; it does not set a password
     * directly.
     */
    private static final String ACTION_RESET_USER_PASSWORD = "reset_user_password";
    private static final String ACTION_GET_USER_TYPE = "get_user_type";
    private static final String ACTION_GET_RECENT_IMPERSONATIONS = "get_recent_impersonations";

    /**
     * Distinct from ACTION_EMAIL_AUTOCOMPLETE: this one returns ds ids with display labels, while
     * the email variant returns formatted "name <email>" strings.
     */
    private static final String ACTION_AUTOCOMPLETE_USER = "autocomplete_user";

    /**
     * File name put in the download headers when processGetAgentConfig streams the configuration
     * instead of returning JSON.
     */
    private static final String AGENT_PROPERTIES_FILE = "agent.properties";
    private static final String AGENT = "agent";

    /**
     * Used both as the logged event name and as the registered system event name in
     * userProfileUpdated, so the two records share one name.
     */
    private static final String USER_PROFILE_CHANGED = "user profile changed";
    /**
     * Key of the per-user preference that holds a JSON object {choices:[...]} of recently
     * impersonated users, read by getRecentImpersonation and rewritten by saveRecentImpersonation.
     */
    private static final String PREFERENCE_RECENT_IMPERSONATION = "recent impersonation";
    
    /**
     * Constructs the user processor.
     * @param servlet The owner HTTP servlet object.
     * @param servletPath The servlet path.
     */
    public UserProcessor(HttpServlet servlet, String servletPath) {
        super(servlet, servletPath);
    }
    
    /**
     * Constructs the user processor.
     * @param processor The parent processor.
     * @param servletPath The servlet path.
     */
    public UserProcessor(Processor processor, String servletPath) {
        super(processor, servletPath);
    }
    
    /**
     * @see ds.Processor#process(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException {
        // The "stop_impersonating" action arrives as a path item rather than
        // as an "s_action" parameter, so it is checked separately.
        if (checkPathItem(1, "stop_impersonating")) {
            // This form of stop_impersonating answers with a redirect to the site root, not JSON;
            // the s_action form further down returns JSON with the session user's id instead.
            try {
                DataServer.getUserSession().stopImpersonating();
                response.sendRedirect("/");
            } catch (Exception e) {
                logExceptionAndReturnErrorPage(request, response,
                        e, "Error in stop impersonating");
            }
            return;
        }
        // The action values are all distinct, so at most one branch matches; each branch writes
        // its own response and returns.
        try {
            if (checkParameter(request, "s_action", ACTION_AUTOCOMPLETE_USER)) {
                processAutocompleteUser(request, response);
                return;

            } else if (checkParameter(request, "s_action", ACTION_DEACTIVATE)) {
                processDeactivate(request, response);
                return;

            } else if (checkParameter(request, "s_action", ACTION_REACTIVATE)) {
                processReactivate(request, response);
                return;

            } else if (checkParameter(request, "s_action", "delete")) {
                // ds_id is the row key used for the delete, while user_id is only echoed back in
                // the result and passed to the event log and analytics notice.
                String userDsId = getParameter(request, "ds_id");
                String userId = getParameter(request, "user_id");
                JSONObject result = new JSONObject();
                boolean success;
                // The admin check comes after the parameters are read but before any change; when
                // it returns false the branch returns without writing a JSON result of its own.
                if (!checkAdmin(response, true)) {
                    return;
                }
                // Compares the target row id with the session user's ds id, so an admin can never
                // delete their own record; a missing ds_id makes equals throw, which the outer
                // catch turns into an error page.
                if (userDsId.equals(DataServer.getUserDsId())) {
                    success = false;
                    result.put("message", "You cannot delete your own user record");
                } else {
                    // The delete runs first, so if it throws, no "user deleted" event is logged
                    // and the analytical server is not told about the user.
                    new User().deleteUserWithChildren(userDsId);
                    DataServer.logEvent("user deleted", userId, null);
                    success = true;
                    result.put("userId", userId);
                    AnalyticalServer.onUserDeleted(userId);
                }
                writeJSONOutput(response, result, success);
                return;

            } else if (checkParameter(request, "s_action", ACTION_GET_USER_TYPE)) {
            	String userDsId = getParameter(request, "ds_id");
                JSONObject result = new JSONObject();
                boolean success;
                // Three outcomes: no such row, a row the caller can write (its type is returned
                // under the "type" key), or a row the caller may not write, which gets the role
                // message.
                IRow user = new User().getUser(userDsId);
                if (user == null) {
                    result.put("message", "Error: user record was not found");
                    success = false;
                } else if (new User().canWrite(user)) {
                    String type = new User().getUserType(userDsId);
                    result.put(PARAMETER_USER_TYPE, type);
                    success = true;
                } else {
                    success = false;
                    result.put("message", 
                    		"You do not have the necessary role to perform this action");
                }
                writeJSONOutput(response, result, success);
                return;

            } else if (checkParameter(request, "s_action", ACTION_EDIT_USER_PROFILE)) { 
                String userDsId = getParameter(request, "ds_id");
                String userId = getParameter(request, "user_id");
                String firstName = getParameter(request, "first_name");
                String lastName = getParameter(request, "last_name");
                String email = getParameter(request, "email");
                // For service accounts (agents) the name, email, type validation and limited-user
                // quota steps are skipped; only user_id and the type are written.
                boolean service = getBooleanParameter(request, "service");
                String type = getParameter(request, PARAMETER_USER_TYPE);
                JSONObject result = new JSONObject();
                boolean success;
                IRow user = new User().getUser(userDsId);
                if (user == null) {
                    success = false;
                    result.put("message", "Error: user record was not found");

                } else if (!new User().canWrite(user)) {
                    success = false;
                    result.put("message", 
                    		"You do not have the necessary role to perform this action");

                } else if (StringUtil.empty(userId)) {
                    success = false;
                    result.put("message", 
                            "Error: request must include the user id");

                } else if (!service && StringUtil.empty(email)) {
                    success = false;
                    result.put("message", 
                            "Error: request must include the email");
                    
                } else if (userDsId.equals(DataServer.getUserDsId()) && !type.equals("admin")) {
                    success = false;
                    result.put("message", 
                            "You cannot change your own user type");
                    
                } else {
                    // Old values are captured before any setValue so that userProfileUpdated can
                    // later tell whether the email or user id actually changed.
                    String oldEmail = user.getValue("email");
                    String oldUserId = user.getValue("user_id");
                    if (!service) {
                        // validateType, validateEmail and the quota check write their own JSON
                        // error, so these paths return directly and skip the writeJSONOutput at
                        // the end of the branch.
                        if (!validateType(response, type)) {
                            return;
                        }
                        // The email is validated only when it differs from the stored one, and
                        // with update=false, so a changed email that any existing user already has
                        // is refused.
                        boolean emailChanged = !email.equals(user.getValue("email"));
                        if (emailChanged && !validateEmail(response, email, false)) {
	                        return;
	                    }
                        // When someone other than a system admin changes the email, the new email
                        // replaces the submitted user_id; for example, changing a@x to b@x saves
                        // user_id b@x whatever user_id was sent.
                        if (emailChanged && !DataServer.isSystemAdmin()) {
                            userId = email;
                        }
                        // A limited user given any type other than readonly takes a full-user
                        // seat, so the quota is checked here while nothing has yet been written to
                        // the row.
                        if (user.getBooleanValue("limited") 
                                && !type.equals("readonly") 
                                && !checkUserQuotaWhenGrantingExplorer(response)) {
                            return;
                        }
                        user.setValue("first_name", firstName);
                        user.setValue("last_name", lastName);
                        user.setValue("email", email);
                    }
                    // user_id is written for both service and non-service users; update stores all
                    // the pending setValue changes in one call before userProfileUpdated compares
                    // old and new values.
                    user.setValue("user_id", userId);
                    user.update();
                    userProfileUpdated(user, oldEmail, oldUserId, request);
                    // The type is stored by a separate call after the row update; for service
                    // accounts it was never passed through validateType.
                    new User().setUserType(user, type);
                    success = true;
                }
                writeJSONOutput(response, result, success);
                return;

            } else if (checkParameter(request, "s_action", ACTION_EDIT_MY_PROFILE)) { 
                // nullToBlank turns absent parameters into "", so an absent email passes
                // validateEmail (both its checks skip empty values) and saves blank email and
                // user_id.
                String firstName = StringUtil.nullToBlank(getParameter(request, "first_name"));
                String lastName = StringUtil.nullToBlank(getParameter(request, "last_name"));
                String email = StringUtil.nullToBlank(getParameter(request, "email"));
                // update=true lets the current user resubmit their own existing email without it
                // counting as a duplicate.
                if (!validateEmail(response, email, true)) {
                    return;
                }
                IRow user = DataServer.getUser();
                String oldEmail = user.getValue("email");
                String oldUserId = user.getValue("user_id");
                // For self edits the user id always follows the email, whoever the user is.
                user.setValue("user_id", email);
                user.setValue("first_name", firstName);
                user.setValue("last_name", lastName);
                user.setValue("email", email);
                user.update();
                userProfileUpdated(user, oldEmail, oldUserId, request);
                writeJSONOutput(response, null, true);
                return;

            } else if (checkParameter(request, "s_action", "create")) {
                String tenant = getParameter(request, "tenant");
                String userId = getParameter(request, "user_id");
                String firstName = getParameter(request, "first_name");
                String lastName = getParameter(request, "last_name");
                String email = getParameter(request, "email");
                boolean service = getBooleanParameter(request, "service");
                boolean addSystemAdmin = getBooleanParameter(request, "add_system_admin");
                String type = getParameter(request, PARAMETER_USER_TYPE);
                // Order of checks: email format and uniqueness, then the system-admin shortcut,
                // then type, admin role, quota and user id, and only then the tenant and user rows
                // are created.
                if (!validateEmail(response, email, false)) {
                    return;
                }
                // The add_system_admin path skips the type, admin and quota checks here because
                // processAddSystemAdmin makes its own permission checks.
                if (addSystemAdmin) {
                    processAddSystemAdmin(request, response, firstName, lastName, email);
                    return;
                }
                if (!validateType(response, type)) {
                    return;
                }
                if (!checkAdmin(response, false)) {
                    return;
                }
                // System admins are exempt from the tenant user quota; everyone else is checked
                // against the quota for the requested type.
                if (!DataServer.isSystemAdmin() && !checkUserQuota(response, type)) {
                    return;
                }
                UserAuthenticator auth = new UserAuthenticator();
                // A random token becomes the initial password; the user gets into the account
                // through the activation link emailed below.
                String password = auth.getRandomToken();
                if (!validateUserId(response, userId, false)) {
                    return;
                }
                // For non-system-admins the tenant parameter is ignored and the session tenant is
                // used; a system admin naming an unknown tenant gets null, which creates a new
                // tenant here.
                String tenantId = getTenantId(tenant);
                boolean newTenant = false;
                if (tenantId == null) {
                    tenantId = new Tenant().createTenant(tenant);
                    newTenant = true;
                }
                User user = new User();
                // The service flag is stored as the string "true" or "false"; the returned row
                // gives the new ds id used by the email, evaluation and event.
                IRow ur = user.create(tenantId, userId, password, 
                        firstName, lastName, email, String.valueOf(service), type);
                // Service accounts receive no activation email, no evaluation subscription, no
                // "user added" event and no demo views.
                if (!service) {
                    sendActivationEmail(request, email, firstName, lastName, ur.getUniqueId());
                    if (newTenant) {
                        // A newly created tenant starts with a 30 day evaluation.
                        new Subscription().create30DayEvaluation(tenantId, ur.getUniqueId());
                    }
                    // The "user added" system event carries the new user's id, names, tenant name
                    // as company, and fixed mailing-list and CRM flags.
                    JSONObject parameters = new JSONObject();
					parameters.put("ds_id", ur.getUniqueId());
                    parameters.put("email", email);
                    parameters.put("first_name", firstName);
                    parameters.put("last_name", lastName);
                    parameters.put("company", ur.getValue("ds_tenant.name"));
                    parameters.put("add_to_mailing_list", "true");
                    parameters.put("add_to_crm", "false");
                    new SystemEvent().registerEvent("user added", parameters);
                    // Readonly users get no demo views; every other type gets both demo-view
                    // calls.
                    if (!type.equals("readonly")) {
                        boolean impersonating = false;
                        UserSession session = DataServer.getUserSession();
                        try {
	                        // impersonating is set before impersonate is called, so the finally
	                        // block still calls stopImpersonating if impersonate itself throws; a
	                        // non-system-admin creates the views without switching the session.
	                        if (DataServer.isSystemAdmin()) {
	                            // Impersonate the new user so that the demo
	                            // views are created for that user.
	                            impersonating = true;
	                            session.impersonate(request, ur.getUniqueId());
	                        }
	                        ApplicationServer.createDemoViews(ur);
	                        ApplicationServer.createServiceNowDemoViews(ur);
                        } finally {
                        	if (impersonating) {
                        		session.stopImpersonating();
                        	}
                        }
                    }
                }
                // Success is reported with no result object, for service and non-service users
                // alike.
                writeJSONOutput(response, null, true);
                return;

            } else if (checkParameter(request, "s_action", CHANGE_PASSWORD)) {
                processChangePassword(request, response);
                return;

            } else if (checkParameter(request, "s_action", "get_info")) {
                JSONObject result = new JSONObject();
                JSONObject user_info = new JSONObject();
                IRow user = DataServer.getUser();
                user_info.put("ds_id", user.getValue("ds_id"));
                user_info.put("userId", user.getValue("user_id"));
                user_info.put("firstName", user.getValue("first_name"));
                user_info.put("lastName", user.getValue("last_name"));
                user_info.put("email", user.getValue("email"));
                // The role set is copied into a JSON array so the client gets a plain list of role
                // names.
                StringSet roles = DataServer.getUserRoles(user.getValue("ds_id"));
                JSONArray userRoles = new JSONArray();
                for (String role : roles) {
                	userRoles.put(role);
                }
                user_info.put("roles", userRoles);
                UserSession session = DataServer.getUserSession();
                boolean impersonating = session.isImpersonating();
                user_info.put("impersonating", impersonating);
                // impersonatingUserIsSystemAdmin is included only while impersonating and
                // describes the real user behind the session, not the impersonated one.
                if (impersonating) {
                    IRow impersonatingUser = session.getImpersonatingUser();
                    user_info.put("impersonatingUserIsSystemAdmin",  DataServer.isSystemAdmin(impersonatingUser));
                } 
                user_info.put("userGuideURL", DataServer.getWWW() + "/wiki");
                user_info.put("videosURL", DataServer.getWWW() + "/videos.php");
                user_info.put("paymentDebug", SubscriptionBuyProcessor.isDebug());
                Subscription subscription = new Subscription();
				user_info.put("paymentSystemEnabled", subscription.isPaymentSystemEnabled());
                user_info.put("priorPurchase", subscription.anyPriorPurchase(user));
                user_info.put("okayToUpgrade", subscription.okToUpgrade());
                user_info.put("canCreateEnterpriseDataSource", subscription.canCreateEnterpriseDataSource());
                // System admins always get anyQuotes false without the current quotes being
                // fetched.
                user_info.put("anyQuotes", DataServer.isSystemAdmin() ? false : SubscriptionQuoteProcessor.getCurrentValidQuotes().size() > 0);
                user_info.put("canUpload", new User().canUpload());
                user_info.put("canPublishWithoutLogin", subscription.canPublishWithoutRequiringLogin());
                user_info.put("canScheduleExportAndAttach", subscription.canScheduleExportAndAttach());
                user_info.put("canCreateDashboards", subscription.canCreateDashboards());

                // These three calls add further keys to user_info in place, before it is wrapped
                // under "userInfo".
                CompanySeparation.addInfo(user_info);
                ApplicationServer.addUserInfo(user_info);
                AnalyticalServer.addUserInfo(user_info);
                result.put("userInfo", user_info);
                writeJSONOutput(response, result, true);
                return;

            } else if (checkParameter(request, "s_action", ACTION_GET_AGENT_PENDING_REQUESTS_INFO)) {
                // Reads queue statistics from the WorkManager for the given agent id without
                // sending a request to the agent itself.
                String agentId = getParameter(request, PARAMETER_AGENT_ID);
                JSONObject result = new JSONObject();
                WorkManager manager = new WorkManager();
                String text = manager.getRequestQueueStats(agentId);
                result.put("text", text);
                writeJSONOutput(response, result, true);
                return;

            } else if (checkParameter(request, "s_action", ACTION_GET_AGENT_STATS)) {
                String agentId = getParameter(request, PARAMETER_AGENT_ID);
                JSONObject result = new JSONObject();
                // A stats request is sent to the agent through WorkManager.process; a null
                // response is reported as a timeout with success false.
                AgentRequest agentRequest = new AgentRequest();
                agentRequest.setAgentUserId(agentId);
                agentRequest.setGetStats(true);
                WorkManager manager = new WorkManager();
                AgentResponse agentResponse = manager.process(agentRequest);
                if (agentResponse == null) {
                    result.put("message", "The request has timed out with no response from the agent");
                    writeJSONOutput(response, result, false);
                    return;
                }
                result.put("text", agentResponse.getData());
                writeJSONOutput(response, result, true);
                return;

            } else if (checkParameter(request, "s_action", ACTION_GET_AGENT_VERSION)) {
                String agentId = getParameter(request, PARAMETER_AGENT_ID);
                JSONObject result = new JSONObject();
                AgentRequest agentRequest = new AgentRequest();
                agentRequest.setAgentUserId(agentId);
                agentRequest.setGetVersion(true);
                WorkManager manager = new WorkManager();
                AgentResponse agentResponse = manager.process(agentRequest);
                if (agentResponse == null) {
                    result.put("message", "The request has timed out with no response from the agent");
                    writeJSONOutput(response, result, false);
                    return;
                }
                // Strips a leading "VERSION:" marker, so "VERSION:x" is returned as "x"; data
                // without the marker is returned unchanged.
                String line = agentResponse.getData();
                if (line.startsWith("VERSION:")) {
                    line = line.substring("VERSION:".length());
                }
                result.put("text", line);
                writeJSONOutput(response, result, true);
                return;

            } else if (checkParameter(request, "s_action", ACTION_GET_AGENT_CONFIG)) {
                processGetAgentConfig(request, response);
                return;

            } else if (checkParameter(request, "s_action", ACTION_TEST_AGENT)) {
            	// Without an agent_id the first active agent is used, which needs
            	// checkSystemAdminMustImpersonate to pass; its false result ends the branch with
            	// no further output here.
            	String agentId = getParameter(request, PARAMETER_AGENT_ID);
                JSONObject result = new JSONObject();
                if (StringUtil.empty(agentId)) {
                    if (!checkSystemAdminMustImpersonate(response, result, "To test the agent")) {
                        return;
                    }
                    IRow agent = getAgent();
                    if (agent == null) { 
                        result.put("message", 
                                "Before you can test the agent, you must download the agent " +
                                "contiguration and install it with the agent.");
                        writeJSONOutput(response, result, false);
                        return;
                    }
                    agentId = agent.getUniqueId();
                }

                // The test sends a stats request and reports success whenever any response
                // arrives; the response data itself is not examined.
                AgentRequest agentRequest = new AgentRequest();
                agentRequest.setAgentUserId(agentId);
                agentRequest.setGetStats(true);
                WorkManager manager = new WorkManager();
                AgentResponse agentResponse = manager.process(agentRequest);
                if (agentResponse == null) {
                    result.put("message", 
                    		"The request has timed out with no response from the agent");
                    writeJSONOutput(response, result, false);
                    return;
                }
                result.put("text", "Test successful");
                writeJSONOutput(response, result, true);
                return;

            } else if (checkParameter(request, "s_action", ACTION_IMPERSONATE)) {
            	// Allowed only for system admins or users with the tenant_admin role, and never
            	// for one's own ds id.
            	String userDsId = getParameter(request, "userDsId");
                JSONObject result = new JSONObject();
                boolean success;
                if (!DataServer.isSystemAdmin() && !DataServer.userHasRole("tenant_admin")) {
                    result.put("message", 
                    		"You do not have the necessary role to perform this action");
                    success = false;

                } else if (userDsId.equals(DataServer.getUserDsId())) {
                    result.put("message", "You cannot impersonate yourself");
                    success = false;

                } else {
                	// The recent-impersonation preference is saved before the session switches
                	// users, so it is written while the session still belongs to the caller.
                	IRow user = Query.querySingleRow("ds_user", userDsId);
                	saveRecentImpersonation(user);
                    DataServer.getUserSession().impersonate(request, userDsId);
                    success = true;
                }
                writeJSONOutput(response, result, success);
                return;

            } else if (checkParameter(request, "s_action", ACTION_GET_RECENT_IMPERSONATIONS)) {
            	// On a failed admin check this branch writes its own user error before returning.
            	if (!checkAdmin(response, false)) {
            		writeJSONUserError(response, "You do not have the necessary role to perform this action");
            		return;
            	}
            	// getRecentImpersonation falls back to an empty choices list, so the "choices" key
            	// is always present for getJSONArray.
            	JSONObject json = getRecentImpersonation();
                JSONObject result = new JSONObject();
                result.put("choices", json.getJSONArray("choices"));
                writeJSONOutput(response, result, true);
                return;

            } else if (checkParameter(request, "s_action", "stop_impersonating")) {
                JSONObject result = new JSONObject();
                // After stopping, getUser returns the session's own user, whose user_id is sent
                // back so the client can show who is now signed in.
                DataServer.getUserSession().stopImpersonating();
                boolean success = true;
                result.put("userId", DataServer.getUser().getValue("user_id"));
                writeJSONOutput(response, result, success);
                return;

            } else if (checkParameter(request, "s_action", ACTION_EMAIL_AUTOCOMPLETE)) {
                String term = getParameter(request, "term");
                JSONObject result = new JSONObject();
                // Needs checkSystemAdminMustImpersonate to pass; the choices are the formatted
                // strings from getAutocompleteList.
                if (!checkSystemAdminMustImpersonate(response, result, "To perform this action")) {
                    return;
                }
                result.put("choices", new JSONArray(getAutocompleteList(term)));
                writeJSONOutput(response, result, true);
                return;
                
            }else if (checkParameter(request, "s_action", ACTION_RESET_USER_PASSWORD)) {
                processResetUserPassword(request, response);
                return;

            }
        } catch (Exception e) {
            // The failing action's name is put into the logged message; with no s_action parameter
            // it reads "user null request".
            String action = getParameter(request, "s_action");
            logExceptionAndReturnErrorPage(request, response, e, "Error processing user " + action + " request");
            return;
        }
    }
    
    /**
     * Changes the session user's own password: the new password must pass the policy check, then
     * the old password must authenticate for the current user_id before resetUserPassword stores
     * the new one.
     */
    private void processChangePassword(HttpServletRequest request, HttpServletResponse response)
    		throws IOException, JSONException, QueryException, DataServerException {
		String oldPassword = StringUtil.nullToBlank(getParameter(request, PARAMETER_OLD_PASSWORD));
		String newPassword = StringUtil.nullToBlank(getParameter(request, PARAMETER_NEW_PASSWORD));
		// The policy is checked before authentication, so a weak new password is refused without
		// the old password being verified.
		if (!StringUtil.passwordMeetsPolicy(newPassword)) {
			writeJSONUserError(response, "The password does not meet the " + 
					 "password policy. The password must contain at least " +
					 "8 characters with at least " +
					 "one letter and at least one digit");
			return;
		}
		String userId = DataServer.getUser().getValue("user_id");
		UserAuthenticator auth = new UserAuthenticator();
		IRow row = auth.authenticate(userId, oldPassword);
		// authenticate returns null when the user id and old password do not match, which is
		// reported as a user error and leaves the password unchanged.
		if (row == null) {
			writeJSONUserError(response, "Password change failed because the old password did not " +
						"match our records. Please correct the password and try again.");
			return;
		}
		auth.resetUserPassword(userId, newPassword, request);
		writeJSONOutput(response, null, true);
	}

    /**
     * Returns {value: ds id, label: actor name} choices for users matching the term, for admins
     * only; an empty term returns an empty list without querying.
     */
    private void processAutocompleteUser(HttpServletRequest request, HttpServletResponse response)
    		throws JSONException, IOException, DataServerException {
    	if (!checkAdmin(response, false)) {
    		return;
    	}
        String term = getParameter(request, "term");
        JSONObject result = new JSONObject();
        JSONArray choices = new JSONArray();
        if (!StringUtil.empty(term)) {
            // One word matches first names starting with it or emails containing it, and "*"
            // applies no name filter; with two or more words, first_name must equal the first and
            // last_name start with the second, and later words are ignored. For example, "Ann Sm"
            // finds first_name "Ann" with last names starting "Sm".
            String[] parts = StringUtil.splitCSV(term, ' ');
            Query query = new Query("ds_user");
            try {
	            if (parts.length == 1) {
	                if (!parts[0].equals("*")) {
	                    query.addCondition(new LogicalCondition(
	                            new PredicateCondition("first_name", Operator.STARTS_WITH, parts[0]), Operator.OR,
	                            new PredicateCondition("email", Operator.CONTAINS, parts[0])));
	                }
	            } else {
	                query.addCondition("first_name", parts[0]);
	                query.addCondition(new PredicateCondition("last_name", Operator.STARTS_WITH, parts[1]));
	            }
	            // The current user and service accounts are always excluded, and results are
	            // sorted by first name, last name and email.
	            query.addCondition(new PredicateCondition("ds_id", Operator.NOT_EQ, DataServer.getUserDsId()));
	            query.addCondition(new PredicateCondition("service", Operator.NOT_EQ, "true"));
	            query.addOrderBy("first_name");
	            query.addOrderBy("last_name");
	            query.addOrderBy("email");
	            query.query();
	            while (query.next()) {
	                JSONObject item = new JSONObject();
	                item.put("value", query.getUniqueId());
	                item.put("label", Query.getActorName(query));
	                choices.put(item);
	            }
            } finally {
            	// The query is closed in finally so it is released even when building the
            	// conditions or reading rows throws.
            	query.close();
            }
        }
        result.put("choices", choices);
        writeJSONOutput(response, result, true);
    }
    
	private void processResetUserPassword(HttpServletRequest request, HttpServletResponse response)
			throws JSONException, IOException, DataServerException, QueryException, UnsupportedEncodingException {
        // Sends a password reset email to another user of the caller's choosing; admins only,
        // never for oneself, and the target row must exist.
        String userDsId = getParameter(request, "ds_id");
        JSONObject result = new JSONObject();
        if (!checkAdmin(response, false)) {
            return;
        }
        if (DataServer.getUserDsId().equals(userDsId)) {
            writeJSONUserError(response, "You cannot reset your own password");
            return;
        }
        IRow user = Query.querySingleRow("ds_user", userDsId);
    	// An unknown ds_id is answered with the role message rather than a not-found message.
    	if (user == null) {
    		writeJSONUserError(response, "You do not have the necessary role to perform this action");
    		return;
    	}
        RegistrationForgotPassword2Processor.sendPasswordResetEmail(request, userDsId);
        writeJSONOutput(response, result, true);
	}

	private JSONObject getRecentImpersonation() throws DataServerException, JSONException {
        // When no preference is stored, the default "{choices:[]}" gives an empty choices array.
        String recent = new Preference().getUserPreference(PREFERENCE_RECENT_IMPERSONATION, "{choices:[]}");
        return new JSONObject(recent);
	}

	/**
	 * Keeps a most-recent-first list of at most five entries: the new user first, then up to four
	 * earlier entries with any copy of the same id dropped. Stored [B,C,D,E,F] and impersonating C
	 * gives [C,B,D,E,F]; impersonating G instead gives [G,B,C,D,E], dropping F.
	 */
	private void saveRecentImpersonation(IRow impersonated) throws DataServerException, JSONException {
        String recent = new Preference().getUserPreference(PREFERENCE_RECENT_IMPERSONATION, "{choices:[]}");
        JSONObject json = new JSONObject(recent);
        JSONArray array = json.getJSONArray("choices");
        JSONArray array2 = new JSONArray();
        JSONObject imp = new JSONObject();
        imp.put("value", impersonated.getUniqueId());
        imp.put("label", Query.getActorName(impersonated));
        array2.put(imp);
        int added = 0;
        for (int i = 0; i < array.length() && added < 4; i++) {
        	if (!array.getJSONObject(i).getString("value").equals(impersonated.getUniqueId())) {
        		array2.put(array.get(i));
        		added++;
        	}
        }
        json.put("choices", array2);
        new Preference().setUserPreference(PREFERENCE_RECENT_IMPERSONATION, json.toString());
	}

	/**
	 * Records a profile change only when the email or user id changed, with null and blank counted
	 * as equal, and only for users isSystemTenantUser accepts. For example, an old email of null
	 * and a new one of "" is no change.
	 */
	private void userProfileUpdated(IRow user, String oldEmail, String oldUserId, HttpServletRequest request) throws DataServerException {
        String email = user.getValue("email");
        String userId = user.getValue("user_id");
		if ((!StringUtil.nullToBlank(email).equals(StringUtil.nullToBlank(oldEmail)) ||
            		!StringUtil.nullToBlank(userId).equals(StringUtil.nullToBlank(oldUserId)) ) && 
            		DataServer.isSystemTenantUser(user)) {
            // Log the event
            DataServer.logEvent(USER_PROFILE_CHANGED, email, oldEmail);
            // The system event carries new and old values with nulls as blanks; a JSON failure is
            // rethrown as DataServerException, after the event has already been logged.
            try {
                JSONObject parameters = new JSONObject();
                parameters.put("ds_id", user.getUniqueId());
                parameters.put("email", StringUtil.nullToBlank(user.getValue("email")));
                parameters.put("user_id", user.getValue("user_id"));
                parameters.put("first_name", StringUtil.nullToBlank(user.getValue("first_name")));
                parameters.put("last_name", StringUtil.nullToBlank(user.getValue("last_name")));
                parameters.put("sms_email", StringUtil.nullToBlank(user.getValue("sms_email")));
                parameters.put("old_email", StringUtil.nullToBlank(oldEmail));
                parameters.put("old_user_id", StringUtil.nullToBlank(oldUserId));
                parameters.put("server_name", StringUtil.nullToBlank(request.getServerName()));
                new SystemEvent().registerEvent(USER_PROFILE_CHANGED, parameters);
            } catch (JSONException e) {
                throw new DataServerException(e);
            }
        }
	}

	/**
	 * The admin check is done once here, so deactivateMultiple and deactivateSingle assume it has
	 * passed.
	 */
	private void processDeactivate(HttpServletRequest request, HttpServletResponse response)
    		throws IOException, JSONException, DataServerException {
        if (!checkAdmin(response, false)) {
            return;
        }
        boolean multiple = getBooleanParameter(request, "multiple");
        if (multiple) {
            deactivateMultiple(request, response);
        } else {
            deactivateSingle(request, response);
        }
	}

	/**
	 * Two passes over the ids: the first refuses the whole batch if it contains the current user,
	 * before anything changes; the second deactivates each id. For example, "a,b,<own id>"
	 * deactivates nobody.
	 */
	private void deactivateMultiple(HttpServletRequest request, HttpServletResponse response)
			throws IOException, JSONException, DataServerException {
        String selectedIds = getParameter(request, "selected_ids");
        JSONObject result = new JSONObject();
        result.put("multiple", true);
        // First make sure that the list of ids doesn't include the current user.
        for (String userDsId : StringUtil.splitCSV(selectedIds)) {
            if (userDsId.equals(DataServer.getUserDsId())) {
                result.put("message", 
                		"You cannot deactivate your own user record");
                writeJSONOutput(response, result, false);
                return;
            }
        }
        for (String userDsId : StringUtil.splitCSV(selectedIds)) {
        	new User().deactivate(userDsId);
        }
        writeJSONOutput(response, result, true);		
	}

	/**
	 * Deactivates one user by ds id, refusing the caller's own record; "multiple" and "userId" are
	 * only put in the result on success.
	 */
	private void deactivateSingle(HttpServletRequest request, HttpServletResponse response)
			throws QueryException, JSONException, DataServerException, IOException {
        String userDsId = getParameter(request, "ds_id");
        String userId = getParameter(request, "user_id");
        JSONObject result = new JSONObject();
        boolean success;
        if (userDsId.equals(DataServer.getUserDsId())) {
            success = false;
            result.put("message", "You cannot deactivate your own user record");

        } else {
	        new User().deactivate(userDsId);
            success = true;
            result.put("multiple", false);
            result.put("userId", userId);
        }
        writeJSONOutput(response, result, success);
	}

	/**
	 * The admin check is done once here, so reactivateMultiple and reactivateSingle assume it has
	 * passed.
	 */
	private void processReactivate(HttpServletRequest request, HttpServletResponse response)
    		throws IOException, DataServerException, JSONException {
        if (!checkAdmin(response, false)) {
            return;
        }
        boolean multiple = getBooleanParameter(request, "multiple");
        if (multiple) {
            reactivateMultiple(request, response);
        } else {
            reactivateSingle(request, response);
        }
	}

	/**
	 * Every row is loaded before anything changes, so a missing id throws before any reactivation,
	 * and the quota is checked against the whole set: either all the users are reactivated or
	 * none.
	 */
	private void reactivateMultiple(HttpServletRequest request, HttpServletResponse response)
			throws DataServerException, JSONException, IOException {
        String selectedIds = getParameter(request, "selected_ids");
        // Check quota now so as to get all of the reactivations, or none of them
        // and not a partial set.
        RowSet users = new RowSet(DataServer.getSystemTableDescriptor("ds_user"));
        for (String userDsId : StringUtil.splitCSV(selectedIds)) {
        	IRow user = Query.querySingleRow("ds_user", userDsId);
            if (user == null) {
                throw new QueryException("User does not exist");
            }
            users.add(user);
        }
        if (!DataServer.isSystemAdmin() && !checkUserQuotaWhenReactivatingUsers(users, response)) {
            return;
        }
        
        JSONObject result = new JSONObject();
        for (IRow user : users) { 
	        new User().reactivate(user);
        }
        result.put("multiple", true);
        writeJSONOutput(response, result, true);
	}

	/**
	 * The row is loaded first so a missing user throws and the quota check can look at this user's
	 * row; system admins skip the quota.
	 */
	private void reactivateSingle(HttpServletRequest request, HttpServletResponse response)
			throws JSONException, IOException, DataServerException {
        String userDsId = getParameter(request, "ds_id");
        String userId = getParameter(request, "user_id");
        IRow user = Query.querySingleRow("ds_user", userDsId);
        if (user == null) {
            throw new QueryException("User does not exist");
        }
        if (!DataServer.isSystemAdmin() && !checkUserQuotaWhenReactivatingUser(user, response)) {
            return;
        }
        
        JSONObject result = new JSONObject();
        new User().reactivate(userDsId);
        result.put("multiple", false);
        result.put("userId", userId);
        writeJSONOutput(response, result, true);
	}

	/**
	 * Adds a system admin only when the ds.allow_adding_system_users property is true (it defaults
	 * to false), the caller is a system admin, and the caller holds the system_add_system_user
	 * role; refusals are logged.
	 */
	private void processAddSystemAdmin(HttpServletRequest request, HttpServletResponse response, String firstName, String lastName, String email) throws DataServerException, JSONException, IOException, NoSuchAlgorithmException {
        boolean allowAdding = DataServer.getBooleanProperty("ds.allow_adding_system_users", false);
        StringSet roles = new Role().getUserRoles(DataServer.getUserDsId());
        if (!allowAdding || !DataServer.isSystemAdmin() ||!roles.contains("system_add_system_user")) {
            JSONObject result = new JSONObject();
            result.put("message", 
            		"You do not have the necessary role to perform this action");
            writeJSONOutput(response, result, false);
            DataServer.logEvent("add system user", "request not allowed", null);
            return;
        }
        // The user row is inserted with the email as user_id and status "awaiting activation"; the
        // role row below needs the id this insert produces, so the inserts must stay in this
        // order.
        Query insert = new Query("ds_user");
        insert.setValue("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
        insert.setValue("user_id", email);
        insert.setValue("first_name", firstName);
        insert.setValue("last_name", lastName);
        insert.setValue("email", email);
        insert.setValue("status", "awaiting activation");
        insert.insert();
        UserAuthenticator auth = new UserAuthenticator();
        // A random token is set as the password so the account has one before activation.
        String password = auth.getRandomToken();
        auth.resetUserPassword(email, password);
        Query roleInsert = new Query("ds_user_has_role");
        roleInsert.setValue("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
        roleInsert.setValue("user", insert.getUniqueId());
        roleInsert.setValue("role", "system_admin");
        roleInsert.insert();
        sendActivationEmail(request, email, firstName, lastName, insert.getUniqueId());
        writeJSONOutput(response, null, true);
	}

	/**
	 * Builds the agent configuration, which is the service account settings followed by the data
	 * source lines, and either streams it as a download or returns it as JSON text.
	 */
	private void processGetAgentConfig(HttpServletRequest request, HttpServletResponse response)
    		throws IOException, DataServerException, JSONException, NoSuchAlgorithmException {
        String agentId = getParameter(request, PARAMETER_AGENT_ID);
        // A request without s_ajax is treated as a browser download; any s_ajax value, even empty,
        // returns JSON instead.
        boolean download = request.getParameter("s_ajax") == null;
        JSONObject result = new JSONObject();
        User user = new User();
        IRow agent;
        // Without agent_id the session's agent is found or created, after
        // checkSystemAdminMustImpersonate passes; with one, the agent row must exist and be
        // writable by the caller.
        if (StringUtil.empty(agentId)) {
            if (!checkSystemAdminMustImpersonate(response, result, "To get agent configuration")) {
                return;
            }
            agent = getOrCreateAgent();
        } else {
        	agent = user.getUser(agentId);
        	if (agent == null || !user.canWrite(agent)) {
        		writeJSONUserError(response, "You do not have the necessary role to perform this action");
        		return;
        	}
        }
        String baseURL = StringUtil.servletAddress(request);
        String config = user.getServiceAccountConfig(agent, baseURL);
        config += getAgentDataSourceConfiguration(agent);
        if (download) {
            StringUtil.sendDownloadHeaders(response, AGENT_PROPERTIES_FILE);
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            // The writer encodes in UTF-8 to match the declared character encoding, and close
            // flushes the buffered text to the response.
            Writer out = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
            out.write(config);
            out.close();
        } else {
            result.put("text", config);
            writeJSONOutput(response, result, true);
        }
    }

    /**
     * Gets an existing agent, or creates an agent if one does not exist.
     * @return The agent.
     * @throws DataServerException On data server error.
     * @throws NoSuchAlgorithmException On no such algorithm.
     */
    private IRow getOrCreateAgent() throws DataServerException, NoSuchAlgorithmException {
        // Unlike getAgent, this takes the earliest created service user whether or not it is
        // active, and creates one only when none exists; createAgent runs while the query is still
        // open.
        Query query = new Query("ds_user");
        try {
	        query.addCondition("service", "true");
	        query.addOrderBy("ds_created");
	        query.query();
	        if (query.next()) {
	        	return query.getRow();
	        } else {
	        	return createAgent(); 
	        }
        } finally {
        	query.close();
        }
    }

    /**
     * Gets one of the active agents. If there is more than one,
     * the first created is returned.
     * @return An agent, or null if there is none.
     * @throws QueryException On query error.
     */
    public static IRow getAgent() throws QueryException {
        // Returns the earliest created service user that is also active, or null when there is
        // none; the query is closed in finally on every path.
        Query query = new Query("ds_user");
        try {
	        query.addCondition("service", "true");
	        query.addCondition("active", "true");
	        query.addOrderBy("ds_created");
	        query.query();
	        if (query.next()) {
	            return query.getRow();
	        }
	        return null;
        } finally {
        	query.close();
        }
    }

    /**
     * Creates and inserts a new agent for the current user's tenant.
     * The first name, last name and email are blank.
     * @return The agent user.
     * @throws DataServerException On data server error.
     * @throws NoSuchAlgorithmException On no such algorithm.
     */
	private IRow createAgent() throws DataServerException, NoSuchAlgorithmException {
        // The agent is a service user in the session tenant with a random password, blank names
        // and email, and a null type.
        UserAuthenticator auth = new UserAuthenticator();
        String password = auth.getRandomToken();
        // Create the user record
        String tenantId = DataServer.getTenant();
        String agentUserId = getUniqueAgentUserId();
        return new User().create(tenantId, agentUserId, password, "", "", "", "true", null);
	}

    /**
     * Gets a unique user id to use for an agent user account.
     * The user id has the form, "agent_nnnnn".
     * @return The unique user id.
     * @throws QueryException On query error.
     * @throws NoSuchAlgorithmException On no such algorithm.
     */
    private String getUniqueAgentUserId() throws QueryException, NoSuchAlgorithmException {
        // Starts from StringUtil.random16bit() and counts upward until an unused id is found; if
        // agent_500 exists and agent_501 does not, the result is agent_501. The loop ends only on
        // a free id.
        User user = new User();
        int num = StringUtil.random16bit();
        while (true) {
            String userId = "agent_" + num;
            if (!user.exists(userId)) {
                return userId;
            }
            num++;
        }
    }

    /**
     * Returns the data source portion of the agent configuration,
     * with the data source settings encrypted.
     * @param agent The agent to get the configuration for.
     * @return The data source portion of the agent configuration.
     * @throws DataServerException On data server error.
     */
    private String getAgentDataSourceConfiguration(IRow agent) throws DataServerException {
        // For each data source assigned to the agent, in ds_id order, appends seven
        // "<id>.<name>=<value>" lines; every value is encrypted with that source's own key except
        // max_active, which is plain.
        Query query = new Query("ds_data_source");
        StringBuffer buf = new StringBuffer();
        try {
        	query.addCondition("agent", agent.getUniqueId());
	        query.addOrderBy("ds_id");
	        query.query();
	        while (query.next()) {
	            String dataSourceId = query.getUniqueId();
	            DataSourceDescriptor dsd = new DataSourceDescriptor(dataSourceId);
	            String key = dsd.getKey();
                buf.append(dataSourceId + ".driver=" + encrypt(dsd.getDriver(), key) + "\n");
                buf.append(dataSourceId + ".url=" + encrypt(dsd.getUrl(), key) + "\n");
                buf.append(dataSourceId + ".user=" + encrypt(dsd.getUser(), key) + "\n");
                buf.append(dataSourceId + ".pass=" + encrypt(dsd.getPassword(), key) + "\n");
                buf.append(dataSourceId + ".catalog=" + encrypt(dsd.getCatalog(), key) + "\n");
                buf.append(dataSourceId + ".max_active=" + String.valueOf(dsd.getMaxActive()) + "\n");
                buf.append(dataSourceId + ".rdbms=" + encrypt(dsd.getRdbms(), key) + "\n");
	        }
        } finally {
        	query.close();
        }
        return buf.toString();
    }

    /**
     * Encrypts an item of agent configuration.
     * @param item The item to encrypt.
     * @param key The key.
     * @return The encrypted item.
     * @throws DataServerException On data server error.
     */
    private String encrypt(String item, String key) throws DataServerException {
        // A null setting becomes an empty value rather than being encrypted, so a missing catalog
        // yields a line ending in "catalog=".
        if (item == null) {
            return "";
        }
        return new AES().encrypt(item, key);
    }

    /**
     * Validates that the email address is in a proper format. Also validates
     * that we don't already have a user with this email address.
     * @param response The response object used to return an error message.
     * @param email The email address to validate.
     * @param update True if this is being called for an update operation.
     * @return True if valid, else false. 
     * @throws JSONException On JSON containing error message to return to caller.
     * @throws IOException On error writing JSON error to response.
     * @throws QueryException On database error checking for already existing user for email address.
     */
    private boolean validateEmail(HttpServletResponse response, String email, 
    		boolean update) throws JSONException, IOException, QueryException {
        // An empty email passes both checks. A badly formed one fails, and an email some user
        // already has fails unless update is true and it is the session user's own email; each
        // failure writes its JSON error before returning false.
        JSONObject result = new JSONObject();
        User user = new User();
        if (!StringUtil.empty(email) && !StringUtil.isValidEmail(email)) {
            // The email address is not valid.
            result.put("message", 
                    "The email address is not valid. Please supply a valid email address");
            writeJSONOutput(response, result, false);
            return false;
        }
        if (!StringUtil.empty(email) && user.emailExists(email)) {
        	if (update && StringUtil.nullToBlank(DataServer.getUser().getValue("email")).equals(email)) {
        		return true;
        	}
            result.put("message", 
                    "There is already a user in the system for this email address");
            writeJSONOutput(response, result, false);
            return false;
        }
        return true;
	}

	/**
     * Validates that we do not already have a user with this user id.
     * @param response The response object used to return an error message.
     * @param userId The user id to validate.
     * @param update True if this is being called for an update operation.
     * @return True if valid, else false. 
     * @throws JSONException On error containing error message to return to caller.
     * @throws IOException On error writing JSON error to response.
     * @throws QueryException On database error checking for already existing user for user id.
     */
	protected boolean validateUserId(HttpServletResponse response, String userId, 
    		boolean update) throws JSONException, IOException, QueryException {
        // An empty id fails. An existing id fails unless update is true and it equals the session
        // user's own id, and ids without "@" get a hint to use an email address; "jsmith" gets the
        // hint, "j@x" does not.
        User user = new User();
        JSONObject result = new JSONObject();
        if (StringUtil.empty(userId)) {
            result.put("message", "A user ID is required");
            writeJSONOutput(response, result, false);
            return false;
        }
        if (user.exists(userId)) {
        	if (update && userId.equals(DataServer.getUser().getValue("user_id"))) {
        		return true;	
        	}
            String message = "User \"" + userId + "\" already exists on this server. Please choose another user ID.";
            if (!userId.contains("@")) {
                message += " To make the user ID unique, consider using the user's email address as their user ID";
            }
            result.put("message", message);
            writeJSONOutput(response, result, false);
            return false;
        }
        return true;
	}

	/**
     * Checks if there is room in the user quota for one more user or not.
     * If not then an error message is written to the caller and false
     * is returned.
     * @param response The response object.
     * @param userType The user type--e.g. "regular", "readonly", "admin".
     * @return True if the quota allows one more user, else false.
     * @throws QueryException On database error.
     * @throws RegistrationException On registration error.
     * @throws JSONException On error containing error message to return to caller.
     * @throws IOException On error writing JSON error to response.
     */
    private boolean checkUserQuota(HttpServletResponse response, String userType) 
    		throws QueryException, RegistrationException, JSONException, IOException {
        // The refusal message comes from Enforcement for the given type, so it matches the type
        // being added.
        Enforcement enforce = new Enforcement();
        if (enforce.addingUserWillExceedUserQuota(userType)) {
        	writeJSONUserError(response, enforce.getUserWillExceedQuotaMessage(userType));
        	return false;
        }
        return true;
    }

    /**
     * Checks if there is room in the user quota for one more user or not.
     * If not then an error message is written to the caller and false
     * is returned.
     * @param response The response object.
     * @return True if the quota allows one more user, else false.
     * @throws QueryException On database error.
     * @throws RegistrationException On registration error.
     * @throws JSONException On error containing error message to return to caller.
     * @throws IOException On error writing JSON error to response.
     */
    private boolean checkUserQuotaWhenGrantingExplorer(HttpServletResponse response) 
    		throws QueryException, RegistrationException, JSONException, IOException {
        Enforcement enforce = new Enforcement();
        if (enforce.grantingExplorerRoleWillExceedUserQuota()) {
        	// MessageFormat puts the subscription's full-user quota into {0} and the number
        	// already used into {1}.
        	writeJSONUserError(response, MessageFormat.format(
        			"Turning this user into a full user would exceed the number of full users in your " +
        			"subscription. Your subscription allows for {0} full users and you already have " +
        			"{1} full users. To add additional users you will need to deactivate some users or upgrade " +
        			"your subscription.", enforce.getUserQuota(), enforce.getUserQuotaUsed()));
            return false;
        }
        return true;
    }

    /**
     * Checks if there is room in the user quota for one more user or not.
     * If not then an error message is written to the caller and false
     * is returned.
     * @param user The user to reactivate.
     * @param response The response object.
     * @return True if the quota allows one more user, else false.
     * @throws QueryException On database error.
     * @throws RegistrationException On registration error.
     * @throws JSONException On error containing error message to return to caller.
     * @throws IOException On error writing JSON error to response.
     */
    private boolean checkUserQuotaWhenReactivatingUser(IRow user, HttpServletResponse response) 
    		throws QueryException, RegistrationException, JSONException, IOException {
        Enforcement enforce = new Enforcement();
        // The quota decision and its message both come from Enforcement, based on the given user's
        // row.
        if (enforce.reactivatingUserWillExceedUserQuota(user)) {
        	writeJSONUserError(response, enforce.getReactivitingUserWillExceedQuotaMessage(user));
            return false;
        }
        return true;
    }
    
    /**
     * Checks if there is room in the user quota for the users or not.
     * If not then an error message is written to the caller and false
     * is returned.
     * @param users The users.
     * @param response The response object.
     * @return True if the quota allows the users, else false.
     * @throws QueryException On database error.
     * @throws RegistrationException On registration error.
     * @throws JSONException On error containing error message to return to caller.
     * @throws IOException On error writing JSON error to response.
     */
    private boolean checkUserQuotaWhenReactivatingUsers(RowSet users, HttpServletResponse response) 
    		throws JSONException, QueryException, RegistrationException, IOException {
        Enforcement enforce = new Enforcement();
        // One check covers the whole set, which is what lets reactivateMultiple reactivate all
        // users or none.
        if (enforce.reactivatingUsersWillExceedUserQuota(users)) {
        	writeJSONUserError(response, 
        			"Reactivating these users would exceed the number of users in your subscription. " +
        			"Please check your current active user counts against the number of users in your " +
        			"subscription. To add additional users you will need to upgrade your subscription.");
            return false;
        }
        return true;
    }
    
	/**
	 * Non-system-admins always get their session tenant; a system admin gets the id of the named
	 * tenant, or null when the name is unknown, which the create branch handles by creating a
	 * tenant.
	 */
	private String getTenantId(String tenant) throws DataServerException {
		if (!DataServer.isSystemAdmin()) {
			return DataServer.getTenant();
		}
		Tenant t = new Tenant();
		String tenantId = t.getTenantId(tenant);
		return tenantId;
	}

    private void sendActivationEmail(HttpServletRequest request, String email, String firstName, String lastName, String userDsId) 
            throws DataServerException, UnsupportedEncodingException, QueryException {
        // The link comes from RegistrationProcessor for the new user's ds id; the body adds the
        // support address from the rs.support_email property.
        String link = RegistrationProcessor.getActivationLink(request, userDsId);
        String to = email;
        String content = 
            firstName + " " + lastName + ",\n\n" +
            "Welcome to Explore Analytics.\n\n" +
            "An account has been set for you. " +
            "To activate your new account, please visit the following URL:\n\n" +
            link + "\n\n" + 
            "Thank You!\n\n" +
            "Explore Analytics Support\n\n" + 
            DataServer.getProperty("rs.support_email");
        String cc = null;
        // The acting user is copied as "First Last <email>" unless they are a system admin or have
        // no email, in which case cc stays null; the mail is queued rather than sent here.
        if (!DataServer.isSystemAdmin()) {
        	IRow me = DataServer.getUser();
            String meFirstName = me.getValue("first_name");
            String meLastName = me.getValue("last_name");
            String meEmail = me.getValue("email");
            if (!StringUtil.empty(meEmail)) {
	            cc = meFirstName + " " + meLastName + " <" + meEmail + '>';
            }
        }
        Email mailer = new Email();
        mailer.queueMail(to, cc, null, null, 
            "Enclosed is your account activation", content);
	}

    /**
     * Gets a list of first_name + " " + last_name + " <" + email + ">" widget strings 
     * for users whose first name, last name or email contains the term.
     * @param term The search string.
     * @return A list of autocompletion targets.
     * @throws QueryException On database error.
     */
    private String[] getAutocompleteList(String term) throws QueryException {
        // Only the first two space-separated words count: a user matches when first_name contains
        // the first word, last_name contains the second word (or the first word when there is only
        // one), or email contains the first word. For example, "ann smi" matches first_name
        // containing "ann", last_name containing "smi", or email containing "ann".
        StringArray choices = new StringArray();
        Query query = new Query("ds_user");
        String term2;
        try {
	        if (term.contains(" ")) {
	            String[] terms = term.split(" ");
	            if (terms.length > 0) { 
	            	term = terms[0];
	            }
	            if (terms.length > 1) { 
	            	term2 = terms[1];
	            } else {
	            	term2 = term;
	            }
	        } else {
	        	term2 = term;
	        }
	        PredicateCondition p1 = new PredicateCondition("first_name", Operator.CONTAINS, term);
	        PredicateCondition p2 = new PredicateCondition("last_name", Operator.CONTAINS, term2);
	        PredicateCondition p3 = new PredicateCondition("email", Operator.CONTAINS, term);
	        query.addCondition(new LogicalCondition(p1, Operator.OR, new LogicalCondition(p2, Operator.OR, p3)));
	        // Service accounts are excluded, but unlike processAutocompleteUser the current user
	        // is not, and each choice is formatted as "first last <email>".
	        query.addCondition(new PredicateCondition("service", Operator.NOT_EQ, "true"));
	        query.addOrderBy("first_name");
	        query.addOrderBy("last_name");
	        query.addOrderBy("email");
	        query.query();
	        while (query.next()) {
	            String firstName = query.getValue("first_name");
	            String lastName = query.getValue("last_name");
	            String email = query.getValue("email");
	            choices.add(firstName + " " + lastName + " <" + email + '>');
	        }
        } finally {
        	query.close();
        }
        return choices.toArray();
    }

    /**
     * Validates the value of the user type parameter.
     * @param response The response to get the writer to write an error to 
     * 		if the value is not valid.
     * @param type The user type parameter value.
     * @return True if valid, else false.
     * @throws JSONException On error containing error message to return to caller.
     * @throws IOException On error writing JSON error to response.
     */
    private boolean validateType(HttpServletResponse response, String type) throws JSONException, IOException {
        // Only the exact strings "admin", "regular" and "readonly" are accepted; equals is
        // case-sensitive, so "Admin" is refused, and a missing type gets its own message.
        JSONObject result = new JSONObject();
        if (StringUtil.empty(type)) {
            result.put("message", "The user type parameter is missing from the request");
            writeJSONOutput(response, result, false);
            return false;
        }
        if (!type.equals("admin") && !type.equals("regular") && !type.equals("readonly")) {
            result.put("message", "The user type \"" + type + "\" is not a valid user type");
            writeJSONOutput(response, result, false);
            return false;
        }
        return true;
    }
}
