package rs;

import ds.DataServer;
import ds.IRow;
import ds.Processor;
import ds.QueryException;
import ds.StringUtil;
import ds.UserSession;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This handles subscription renewal by customers.
 **/
public class SubscriptionRenewProcessor extends AbstractPaymentProcessor
{
	/**
	 * Read once when the class loads, with a default of 90. Renewal is refused while the paid
	 * subscription has more than this many days left.
	 */
	private static final int RENEWAL_MAX_DAYS_AHEAD = DataServer.getIntProperty("rs.renewal_max_days_ahead", "90");
	/**
	 * {0} is filled with the "rs.support_email" property.
	 */
	private static final String ERROR_PAID_SUBSCRIPTION_NOT_FOUND = "A prior paid subscription was not found. If you believe that this is in error, please contact {0}";
	/**
	 * {0} is the full-user price and {1} the yearly limited-user price.
	 */
	private static final String PRICE_COMMENT_WITH_LIMITED = "The price for 1-year Enterprise subscription renewal is based on $ {0} per full user and $ {1} per limited user.";
	private static final String PRICE_COMMENT = "The price is based on {0} subscription at $ {1} per user per {2}.";
	private static final String JSP = "/WEB-INF/renew.jsp"; 
	
	private static final String PARAM_PRICE			= "price";
	
	/**
	 * Item numbers sent with the payment buttons. Year and month renewals must stay distinct.
	 */
	private static final String ITEM_NUMBER_RENEW_YEAR	= "301";
	private static final String ITEM_NUMBER_RENEW_MONTH	= "302";
	
	
	/**
	 * Starts false and changes only through setExpired. It is read only for the "expired" page
	 * attribute, never from the expiration date.
	 */
	private boolean fExpired;

	
	/**
     * Standard ctor.
	 * @param servlet the servlet instance of the processor
	 * @param servletPath the path of the servlet
     */
	public SubscriptionRenewProcessor(HttpServlet servlet, String servletPath) 
	{
		super(servlet, servletPath);
	}
	
	
    /**
     * Alternate ctor for invoking internally
     */
	public SubscriptionRenewProcessor(Processor parent, String servletPath) 
	{
		super(parent, servletPath);
	}


	/**
	* Renews a subscription. 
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
			// System admins are turned away here, so a renewal is always created for the user
			// being impersonated.
			if (DataServer.isSystemAdmin())
			{
				errorPage(request, response, "To renew a subscription, please impersonate the user");
				return;
			}
			Subscription subscriptionHandler = new Subscription();

			// Check if this user has a paid subscription. If not then return an error message since
			// they cannot renew a non-existent subscription. 
			IRow paidSubscription = subscriptionHandler.getLastPaidSubscription();
			if (paidSubscription == null)
			{
				// User doesn't have a paid subscription. Then they can't renew! 
				errorPage(request, response, MessageFormat.format(ERROR_PAID_SUBSCRIPTION_NOT_FOUND, DataServer.getProperty("rs.support_email")));	
				return;
			}
			
			// Integer.parseInt throws on a missing or non-numeric quota. The outer catch turns
			// that into the generic error page.
			String currentUserCount = paidSubscription.getValue("user_quota");
			int currentUserCountInt = Integer.parseInt(currentUserCount);
			String subscriptionType = paidSubscription.getValue("type");
			String currentLimitedUserCount = paidSubscription.getValue("limited_user_quota");
			int currentLimitedUserCountInt = Integer.parseInt(currentLimitedUserCount);
			// Limited users apply only to enterprise and enterprise_plus subscriptions that
			// already have a positive limited quota.
			boolean allowLimitedUsers = (subscriptionType.equals("enterprise") || subscriptionType.equals("enterprise_plus")) && (currentLimitedUserCountInt > 0); 

			// "calculate" creates a renewal row and answers with JSON. Any other request renders
			// the renewal page.
			if (checkParameter(request, "s_action", "calculate"))
			{
				JSONObject result = new JSONObject();
				String term = getParameter(request, "term");
				// Any other term is rejected before a renewal row is created, so bad input leaves
				// no row behind.
				if (!term.equals("year") && !term.equals("month"))
				{
					result.put("message", "An error occured while processing your request");	
					writeJSONOutput(response, result, false);
					return;
				}

				// Generate a renewal subscription for the term
				IRow internalSub = new Subscription().createRenewSubscription(term, subscriptionType);

				// And fill in item name & update it.
				String itemName = getItemName(internalSub, term);				
				// The item name needs the user counts of the new row. It is therefore set after
				// createRenewSubscription and then saved with update().
				internalSub.setValue("item_name", itemName);
				internalSub.update();

				// Get the other values 
				String itemNumber = getItemNumber(term);				
				String amount = getAmount(internalSub);
				String id = internalSub.getUniqueId();

				// Pack them all into a JSONObject, as well as the buttons.
				result.put("subscription", id);
				result.put("item_name", itemName); 
				result.put("item_number", itemNumber);
				result.put("amount", amount);
				result.put("amount_formatted", StringUtil.formatPriceWithSeparators(amount));	
					// This adds separators to the amount
				JSONObject buttons = generatePaymentButtons(itemName, itemNumber, amount, id);
				result.put("buttons", buttons);
						
				// Add the price comment
				result.put("price_comment", getPriceComment(term, subscriptionType, allowLimitedUsers));
				
				writeJSONOutput(response, result, true);

				// Store the signed in user for verification in pdt. 
				us.put("registration_pdt_user_id", DataServer.getUserDsId());	
				
				// Record renewal request generation
				DataServer.logEvent("Subscription Generated", DataServer.getUser().getValue("email"), id);
			}
			else 
			{
				// Check if the subscription is about to expire. If it isn't then we can't renew yet! 
				String expiration = paidSubscription.getValue("end");

				// Exactly RENEWAL_MAX_DAYS_AHEAD days remaining is still allowed, because only a
				// greater value is rejected.
				int daysRemaining = SubscriptionPricing.getDaysRemaining(expiration);
				if (daysRemaining > RENEWAL_MAX_DAYS_AHEAD)
				{
					// They're not allowed to renew yet. Display the appropriate error message.
					// When can they renew? 
					Calendar cal = Calendar.getInstance();
					cal.setTime(StringUtil.dateFromString(expiration));
					// This gives the first allowed renewal date. With a limit of 90 and an
					// expiration 120 days away, it falls 30 days from now.
					cal.add(Calendar.DAY_OF_MONTH, 0 - RENEWAL_MAX_DAYS_AHEAD);
					String renewalDate = StringUtil.dateOnly(StringUtil.stringFromDate(cal.getTime()));

					// Let the user know about it too.
					messagePage(request, response, 
								"Your subscription is set to expire on " + StringUtil.dateOnly(expiration) + 
								". You cannot renew your subscription at this time. We limit renewals to no more than " 
								+ RENEWAL_MAX_DAYS_AHEAD + " days in advance. You will be able to renew your membership after " 
								+ renewalDate + ".");
					return;
				}
				
				// The price shown/calculated is always for 1 year. 
				double price = new SubscriptionPricing().calculateTermPrice("year", subscriptionType, currentUserCountInt, currentLimitedUserCountInt);
		
				request.setAttribute("debug", isDebug()? "true" : "false");
				request.setAttribute("message", isDebug()? "Debug mode is on" : "");
				
				request.setAttribute("current_user_count", currentUserCount);
				request.setAttribute("current_limited_user_count", currentLimitedUserCount);
				request.setAttribute("allow_limited_users", allowLimitedUsers ? "true" : "false");
				request.setAttribute("expiration", StringUtil.formatDate(expiration));
				// This comes from the fExpired flag, not from comparing the expiration with today.
				request.setAttribute("expired", isExpired()? "true" : "false");
				
				request.setAttribute("term", "year");
				request.setAttribute("subscription_type", subscriptionType);
				// By default, the term will be year
				request.setAttribute(PARAM_PRICE, StringUtil.formatPriceWithSeparators(price));
			
				// The page always opens on the yearly term, so its comment uses "year" to match
				// the price above.
				request.setAttribute("price_comment", getPriceComment("year", subscriptionType, allowLimitedUsers));
				
				// Add constants useful for displaying the price for professional subscription type
				boolean professional = subscriptionType.equals("professional");
				// Every type other than "professional" gets the enterprise per-user prices.
				request.setAttribute("user_price_per_year", professional ? SubscriptionPricing.USER_PRICE_PER_YEAR : SubscriptionPricing.USER_PRICE_PER_YEAR_ENTERPRISE); 
				request.setAttribute("user_price_per_month",  professional ? SubscriptionPricing.USER_PRICE_PER_MONTH : SubscriptionPricing.USER_PRICE_PER_MONTH_ENTERPRISE);	
		
				request.setAttribute("contact_us_link", DataServer.getWWW() + WWW_FEEDBACK_PAGE);
						
				// Display the Renewal page. 
				dispatchToJSP(request, response, JSP);								
			}
			
		} 
		catch (Exception e) 
		{
			// Parse failures, query errors and registration errors all end here with the same
			// generic message.
			logExceptionAndReturnErrorPage(request, response, e, "An error occurred during subscription renewal");
		}
	}		

	
	/**
	 * Returns the formatted comment string. Only "year" selects the yearly price, and any other
	 * term uses the monthly one.
	 */
	private Object getPriceComment(String term, String subscriptionType, boolean allowLimitedUsers) throws QueryException, ParseException, RegistrationException
	{
		String price = term.equals("year") ? SubscriptionPricing.getPricePerYear(subscriptionType) : SubscriptionPricing.getPricePerMonth(subscriptionType);
		
		// With limited users, the term does not appear in the text and the limited price is always
		// the yearly one.
		if (allowLimitedUsers)
		{
			String limitedPrice = SubscriptionPricing.getLimitedUserPricePerYear();	
			return MessageFormat.format(PRICE_COMMENT_WITH_LIMITED, price, limitedPrice);
		}
		else
			return MessageFormat.format(PRICE_COMMENT, subscriptionType, price, term);
	}

	
	/**
	 * Builds the item name from the term and the user counts of the subscription. 
	 */
	private String getItemName(IRow internalSub, String term) throws QueryException
	{
		String userCount = internalSub.getValue("user_quota");
		String limitedUserCount = internalSub.getValue("limited_user_quota");
		String item = term.equals("month") ? "Explore Analytics 1-Month Subscription Renewal" : "Explore Analytics 1-Year Subscription Renewal";
		// Only a count of exactly "1" is singular, so "0 users" and "2 users" are plural.
		item += " for " + userCount + " " + (userCount.equals("1") ? "user" : "users");
		
		// The limited suffix is left out only when the quota is exactly "0", and it is always
		// worded in the plural.
		if (!limitedUserCount.equals("0"))
			item += " and " + limitedUserCount + " limited users";
		
		return item;
	}

	
	/**
	 * Returns the item number for the subscription. 
	 */
	private String getItemNumber(String term)
	{
		// Any term other than "month" maps to the yearly item number.
		return term.equals("month") ? ITEM_NUMBER_RENEW_MONTH : ITEM_NUMBER_RENEW_YEAR;
	}
	
	
	public void setExpired(boolean expired)
	{
		fExpired = expired;
	}
	
	public boolean isExpired()
	{
		return fExpired;
	}
}
