package rs;

import ds.DataServer;
import ds.IRow;
import ds.Processor;
import ds.QueryException;
import ds.StringUtil;
import ds.UserSession;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This handles subscription upgrade by customers.
 **/
public class SubscriptionUpgradeProcessor extends AbstractPaymentProcessor
{
	private static final String JSP = "/WEB-INF/upgrade.jsp"; 
	
	private static final String PARAM_ADDED_USERS 		= "added_users";
	private static final String PARAM_MIN_ADDED_USERS 	= "min_added_users";
	private static final String PARAM_LIMITED_ADDED_USERS 		= "limited_added_users";
	private static final String PARAM_MIN_LIMITED_ADDED_USERS 	= "min_limited_added_users";
	private static final String PARAM_USER_QUOTA_USED	= "user_quota_used";
	private static final String PARAM_LIMITED_USER_QUOTA_USED	= "limited_user_quota_used";
	
	private static final String ERROR_ADDED_USERS_MISSING 		= "Error: Number of users being added is missing in the request";
	private static final String ERROR_LIMITED_ADDED_USERS_MISSING 		= "Error: Number of limited users being added is missing in the request";
	/**
	 * {0} is the number of users in use and {1} the minimum to add. For example, 8 users in use on
	 * a quota of 5 gives "at least 3".
	 */
	private static final String ERROR_MIN_ADDED_USERS 			= "Because you currently have {0} users defined in Explore Analytics, the number of users being added must be at least {1}.";
	private static final String ERROR_MIN_LIMITED_ADDED_USERS 			= "Because you currently have {0} limited (read-only) users defined in Explore Analytics, the number of limited users being added must be at least {1}.";
	/**
	 * The doubled quote is MessageFormat's escape for an apostrophe. A single quote would start a
	 * quoted section and drop {0} from the text.
	 */
	private static final String ERROR_MUST_RENEW_FIRST 			= "Your subscription expired on {0}. You''ll have to renew your subscription before you can upgrade.";
	private static final String ERROR_PAID_SUBSCRIPTION_NOT_FOUND = "A current paid subscription was not found. If you believe that this is in error, please contact {0}";
	private static final String ERROR_ADD_AT_LEAST_ONE			= "The number of users being added must be at least one";
	
	/**
	 * All upgrades share one item number, whatever mix of full and limited users is added.
	 */
	private static final String ITEM_NUMBER_UPGRADE	= "201";
	
	
	/**
     * Standard ctor.
	 * @param servlet the servlet instance of the processor
	 * @param servletPath the path of the servlet
     */
	public SubscriptionUpgradeProcessor(HttpServlet servlet, String servletPath) 
	{
		super(servlet, servletPath);
	}
	
	
    /**
     * Alternate ctor for invoking internally
     */
	public SubscriptionUpgradeProcessor(Processor parent, String servletPath) 
	{
		super(parent, servletPath);
	}
	

	/**
	* Upgrades a subscription. 
	*/
	public void process(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		UserSession us = DataServer.getUserSession();
		try
		{		
			// Make sure the user is logged in
			if (!validateLoggedIn(us, request, response))
				return;		
			if (DataServer.isSystemAdmin())
			{
				errorPage(request, response, "To upgrade a subscription, please impersonate the user");
				return;
			}
			Subscription subscriptionHandler = new Subscription();
			
			// Check if this user has a subscription in effect. If not then we can't upgrade until they renew. 
			IRow effectiveSubscription = subscriptionHandler.getEffectiveSubscription();
			// An evaluation counts as no subscription. Whether a paid expiration exists decides
			// which error is shown.
			if (effectiveSubscription == null || effectiveSubscription.getValue("type").equals("evaluation"))
			{
				// A non-null paid expiration means an earlier paid subscription has lapsed, so the
				// user must renew first.
				String expiration = subscriptionHandler.getPaidExpiration();
				if (expiration != null)
				{
					// They have a subscription which has lapsed. They'll have to renew first.
					errorPage(request, response, MessageFormat.format(ERROR_MUST_RENEW_FIRST, expiration));	
					return;
				}
				else
				{
					// User doesn't have any subscription. Then they can't upgrade!
					errorPage(request, response, MessageFormat.format(ERROR_PAID_SUBSCRIPTION_NOT_FOUND, DataServer.getProperty("rs.support_email")));	
					return;
				}
			}
			
			// The user quotas are taken from the subscription in effect.
			String currentUserCount = effectiveSubscription.getValue("user_quota");
			int currentUserCountInt = Integer.parseInt(currentUserCount);
			String currentLimitedUserCount = effectiveSubscription.getValue("limited_user_quota");
			int currentLimitedUserCountInt = Integer.parseInt(currentLimitedUserCount);
			String subscriptionType = effectiveSubscription.getValue("type");
			boolean allowLimitedUsers = (subscriptionType.equals("enterprise") || subscriptionType.equals("enterprise_plus")) && (currentLimitedUserCountInt > 0);
			
			int minAddedUsers = 0; // The min. number of full users being added
			int userQuotaUsed = 0; // How many users does the account have
			int minLimitedAddedUsers = 0; // The minimum number of limited users being added
			int limitedUserQuotaUsed = 0; // How many limited users does the account have. This will only apply to Enterprise Accounts. 
			Enforcement enforce = new Enforcement();
			// With limited users, the minimum number of full users to add may be 0. The rule of at
			// least one user is enforced later across both kinds.
			if (allowLimitedUsers)
			{
				userQuotaUsed = enforce.userQuotaUsed(DataServer.getUser(), true);
				minAddedUsers = 0;
				if (userQuotaUsed > currentUserCountInt)
					minAddedUsers = userQuotaUsed - currentUserCountInt;	
	
				// Limited users in use are the total minus the full users. For example, a total of
				// 12 with 8 full users gives 4. On a limited quota of 2, at least 2 must be added.
				int totalUsers = enforce.userQuotaUsed(DataServer.getUser(), false);
				limitedUserQuotaUsed = totalUsers - userQuotaUsed;
				if (limitedUserQuotaUsed > currentLimitedUserCountInt)
					minLimitedAddedUsers = limitedUserQuotaUsed - currentLimitedUserCountInt;
			}
			else
			{
				userQuotaUsed = enforce.userQuotaUsed(DataServer.getUser(), false);
				// Without limited users at least one full user must be added, or the overage if
				// that is larger. For example, 7 used on a quota of 4 gives 3.
				minAddedUsers = 1;
				if (userQuotaUsed > currentUserCountInt)
					minAddedUsers = userQuotaUsed - currentUserCountInt;			
			}
			
			if (checkParameter(request, "s_action", "calculate"))
			{
				JSONObject result = new JSONObject();
				String addedUsers = getParameter(request, PARAM_ADDED_USERS);
				if (StringUtil.empty(addedUsers))
				{
					result.put("message", ERROR_ADDED_USERS_MISSING);	
					writeJSONOutput(response, result, false);
					return;
				}
				// A non-numeric value throws and reaches the generic error page. Negative values
				// always fail the minimum check below, because the minimum is never below 0.
				int addedUsersInt = Integer.parseInt(addedUsers);
				if (addedUsersInt < minAddedUsers)
				{
					// The value is not within the supported range. 
					if (minAddedUsers == 1)
						result.put("message", ERROR_ADD_AT_LEAST_ONE);					
					else
						result.put("message", MessageFormat.format(ERROR_MIN_ADDED_USERS, new Integer(userQuotaUsed), new Integer(minAddedUsers)));
						
					writeJSONOutput(response, result, false);
					return;
				}
				
				// Stays 0 when limited users are not allowed, and any limited-user parameter is
				// then ignored.
				int limitedAddedUsersInt = 0;
				if (allowLimitedUsers)
				{
					String limitedAddedUsers = getParameter(request, PARAM_LIMITED_ADDED_USERS);
					if (StringUtil.empty(limitedAddedUsers))
					{
						result.put("message", ERROR_LIMITED_ADDED_USERS_MISSING);	
						writeJSONOutput(response, result, false);
						return;
					}
					limitedAddedUsersInt = Integer.parseInt(limitedAddedUsers);
					if (limitedAddedUsersInt < minLimitedAddedUsers)
					{
						result.put("message", MessageFormat.format(ERROR_MIN_LIMITED_ADDED_USERS, new Integer(limitedUserQuotaUsed), new Integer(minLimitedAddedUsers)));
						writeJSONOutput(response, result, false);
						return;
					}
					
					// Needed only in this branch, because without limited users the full-user
					// minimum is already at least 1.
					if (addedUsersInt == 0 && limitedAddedUsersInt == 0)
					{
						// The number of users being added must be at least one, either regular or limited. 
						result.put("message", ERROR_ADD_AT_LEAST_ONE);
						writeJSONOutput(response, result, false);
						return;
					}					
				}
					
				// Generate the upgrade subscription for the added users
				String itemName = getItemName(addedUsersInt, limitedAddedUsersInt);
				IRow internalSub = subscriptionHandler.createUpgradeSubscription(effectiveSubscription,  
																				 currentUserCountInt, addedUsersInt, 
																				 currentLimitedUserCountInt, limitedAddedUsersInt, 
																				 itemName);

				// The comment is read from subscriptionHandler after createUpgradeSubscription has
				// run on it.
				String priceComment = subscriptionHandler.getPriceComment();
				// Get the other values 
				String itemNumber = ITEM_NUMBER_UPGRADE;				
				String amount = getAmount(internalSub);
				String id = internalSub.getUniqueId();

				// Pack them all into a JSONObject, as well as the buttons.
				result.put("subscription", id);
				result.put("item_name", itemName); 
				result.put("item_number", itemNumber);
				result.put("amount_formatted", StringUtil.formatPriceWithSeparators(amount));
				result.put("price_comment", priceComment);
				JSONObject buttons = generatePaymentButtons(itemName, itemNumber, amount, id);
				result.put("buttons", buttons);
						
				writeJSONOutput(response, result, true);

				// Store the signed in user for verification in pdt. 
				us.put("registration_pdt_user_id", DataServer.getUserDsId());	
							
				// Record upgrade request generation
				DataServer.logEvent("Subscription Generated", DataServer.getUser().getValue("email"), id);																									 
			}
			else 
			{
				String expiration = subscriptionHandler.getPaidExpiration();
				
				SubscriptionPricing pricing = new SubscriptionPricing();
				// The page opens priced for the minimum additions up to the paid expiration. In
				// limited mode with no overage, both counts are 0.
				String price = pricing.calculateUpgradePrice(subscriptionType, minAddedUsers, minLimitedAddedUsers, expiration);
				String priceComment = pricing.getPriceComment();
				
				request.setAttribute("debug", isDebug()? "true" : "false");
				request.setAttribute("message", isDebug()? "Debug mode is on" : "");
				
				request.setAttribute("current_user_count", currentUserCount);
				request.setAttribute("expiration", StringUtil.dateOnly(expiration));
									 
				request.setAttribute(PARAM_MIN_ADDED_USERS, String.valueOf(minAddedUsers));
				request.setAttribute("max_user_count", MAX_PAYMENT_USER_COUNT);
				request.setAttribute(PARAM_USER_QUOTA_USED, String.valueOf(userQuotaUsed));
	
				request.setAttribute("allow_limited_users", allowLimitedUsers ? "true" : "false");
				request.setAttribute("current_limited_user_count", currentLimitedUserCount);
				request.setAttribute(PARAM_MIN_LIMITED_ADDED_USERS, String.valueOf(minLimitedAddedUsers));
				request.setAttribute(PARAM_LIMITED_USER_QUOTA_USED, String.valueOf(limitedUserQuotaUsed));
						
				request.setAttribute("amount_formatted", price);
				request.setAttribute("price_comment", priceComment);
				
				request.setAttribute("contact_us_link", DataServer.getWWW() + WWW_FEEDBACK_PAGE);
						
				// Display the upgrade page. 
				dispatchToJSP(request, response, JSP);								
			}			
		} 
		catch (Exception e) 
		{
			logExceptionAndReturnErrorPage(request, response, e, "An error occurred during subscription upgrade");
		}
	}		

	
	/**
	 * Builds the item name from the numbers of added full and limited users. 
	 */
	private String getItemName(int addedUserCount, int limitedAddedUsersInt) throws QueryException
	{
		// The checks in process ensure at least one count is positive. For example, 3 and 2 give
		// "adding 3 users and 2 limited users", and 0 and 1 give "adding 1 limited user".
		String name = "Explore Analytics Upgrade - adding ";
		if (addedUserCount > 0)
			name += addedUserCount + (addedUserCount == 1 ? " user" : " users");
		
		if (limitedAddedUsersInt > 0)
		{
			if (addedUserCount > 0)
				name += " and ";
			
			name += limitedAddedUsersInt + " limited" + (limitedAddedUsersInt == 1 ? " user" : " users");
		}
		return name;
	}
}
