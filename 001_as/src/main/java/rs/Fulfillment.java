/*
 * Activates one paid subscription row, links it to its payment and its tenant, and emails the
 * subscriber a confirmation. The row is held from construction, and `fulfill` does all the work in
 * one pass. It first saves the subscription, then points the tenant at it. It then reads the user
 * and product through `Subscription` to build the mail. When the payer's address differs from the
 * user's, the payer is also registered through a system event and copied on the mail.
 */
package rs;

import ds.DataServer;
import ds.Email;
import ds.IConstants;
import ds.IRow;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;
import ds.SystemEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class Fulfillment implements IConstants, IRegConstants
{
	private IRow fSubscription;
	
	public Fulfillment (IRow subscription) 
	{
		fSubscription = subscription;
	}
	
	public void fulfill (IRow payment) throws QueryException, JSONException, RegistrationException 
	{
		// The subscription is saved with its payment id before the tenant is pointed at it.
		fSubscription.setValue(SUBSCRIPTION_ACTIVE, "true");
		fSubscription.setValue(SUBSCRIPTION_EFFECTIVE_DATE, StringUtil.now());
		fSubscription.setValue(SUBSCRIPTION_PAYMENT, payment.getUniqueId());

		fSubscription.update();
		
		// The tenant is looked up by the subscription's `ds_tenant` value; when none is found the
		// tenant step is skipped and the mail still goes out.
		IRow tenant = Query.querySingleRow("ds_tenant", fSubscription.getValue("ds_tenant"));
		
		if (null != tenant)
		{
			tenant.setValue("latest_subscription", fSubscription.getUniqueId());
			tenant.update();
		}
		
		Subscription sub = new Subscription(fSubscription);
		
		IRow user = sub.getUser();
		
		String email = user.getValue("email");
		String firstName = user.getValue("first_name");
		String lastName = user.getValue("last_name");
		
		boolean awaitingActivation = user.getValue("status").equals("awaiting activation") ? true : false;

		String cc = null;
		String payerEmail = payment.getValue(PAYMENT_PAYER_EMAIL);
		
		if (!payerEmail.equalsIgnoreCase(email))
		{
			addPayerToMailingList (payment);
			
			cc = payerEmail;
		}

		String category = sub.getProduct().getValue(PRODUCT_CATEGORY);
		// Category "renew" gives "renewal" and "upgrade" gives "upgrade"; "new" or any other value
		// gives "purchase".
		String gerund = category.equals(PRODUCT_CATEGORY_RENEW) ?
				"renewal" : category.equals(PRODUCT_CATEGORY_UPGRADE) ? 
						"upgrade" : "purchase";
		
		String content = firstName + " " + lastName + ",\n\nThank you for your subscription " + 
				gerund + ".\n\n";
		
		if (awaitingActivation)
		{
			content += "Don't forget to activate your account using the link in a previous email.\n\n";
		}
		
		content += "Your " + gerund + " is complete and your subscription has been activated accordingly.\n\n" + 
				"Explore Analytics\n" +
				DataServer.getProperty("rs.support_email");

		Email mailer = new Email ();
		
		// `cc` stays null when the payer is the subscriber.
		mailer.queueMail(email, cc, null, null, "Your subscription " + gerund + " is complete", content);
	}

	/**
	 * Raises a "user added" event for the payer, with the tenant's name as company, mailing-list
	 * opt-in set to true and CRM set to false.
	 */
	private void addPayerToMailingList(IRow payment) throws QueryException, JSONException 
	{
		JSONObject parameters = new JSONObject ();
			
		parameters.put("email", payment.getValue(PAYMENT_PAYER_EMAIL));
		parameters.put("first_name", payment.getValue(PAYMENT_FIRST_NAME));
		parameters.put("last_name", payment.getValue(PAYMENT_LAST_NAME));
		parameters.put("company", fSubscription.getValue("ds_tenant.name"));
		parameters.put("add_to_mailing_list", "true");
		parameters.put("add_to_crm", "false");
			
		new SystemEvent ().registerEvent("user added", parameters);
	}
}
