package ds;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event task that notifies a user by email (or SMS email, if set)
 * that a login from a new address took place.
 */
public class LoginFromNewAddress extends EventTask implements IConstants
{
	/**
	 * {0} is the login email, {1} the IP address, {2} the server name.
	 */
	private static final String LOGIN_FROM_NEW_ADDRESS_MESSAGE =
		"Security: {0} logged in from a new Address {1}. Server {2}";

	@Override
	public void process(IRow job, IRow event)
			throws QueryException
	{
		try
		{
			JSONObject parameters = new JSONObject(event.getValue("parameters"));
			// getString throws JSONException when a key is absent, so every one of these four keys
			// must be in the parameters.
			String email = parameters.getString("email");
			String userSMSEmail = parameters.getString("sms_email");
			String ip = parameters.getString("ip_address");
			String server = parameters.getString("server_name");
			// A non-empty SMS email replaces the plain email as recipient. The message text still
			// names the plain email.
			String alertEmailAddress = StringUtil.empty(userSMSEmail) ? email : userSMSEmail;
			// Queue an email or SMS to the user
			Email mailer = new Email();
			if (!StringUtil.empty(alertEmailAddress))
				mailer.queueMail(alertEmailAddress, null, null, null, "", MessageFormat.format(LOGIN_FROM_NEW_ADDRESS_MESSAGE, email, ip, server));
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}
		catch (JSONException e)
		{
			throw new QueryException(e);
		}
	}
}
