/*
 * process parses the event's JSON parameters, as built by UserAuthenticator for password changes,
 * chooses recipients, and calls notifyPasswordChanged or notify. Each of these queues at most one
 * mail with an empty subject through Email.queueMail. JSON and data errors are rethrown as
 * QueryException.
 */
package ds;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  User Profile Changed. Handles 'user profile changed' event.
 *  Sends a security notification email about a changed email, user id or password.
 */

public class UserProfileChanged extends EventTask implements IConstants
{
  private static final String USER_PROFILE_CHANGED_MESSAGE = "Security: Email or user id updated. New email {0}, Server {1}";
  private static final String USER_PROFILE_PASSWORD_CHANGED_MESSAGE = "Security: Your password was updated. Email {0}, Server {1}";
  
  @Override
  public void process(IRow job, IRow event) throws QueryException
  {
    try
    {
      JSONObject parameters = new JSONObject(event.getValue("parameters"));
      
      String email = parameters.getString("email");
      String userId = parameters.getString("user_id");
      String userSMSEmail = parameters.getString("sms_email");
      // Optional flag; when it is absent the event is treated as an email or user id change.
      boolean passwordChanged = parameters.has("password_changed") &&
                                parameters.getBoolean("password_changed");
      String server = parameters.getString("server_name");
      
      // A non-blank sms_email replaces email as the main recipient.
      String recipient1 = StringUtil.empty(userSMSEmail) ? email : userSMSEmail;
      if (passwordChanged)
      {
        notifyPasswordChanged(recipient1, email, server);
      }
      else
      {
        // Read only on this path, so profile-change events must carry old_email or getString
        // throws.
        String oldEmail = parameters.getString("old_email");
        
        // The old address is notified only when there is no sms_email and the email really
        // changed: old a@x, new b@x gives b@x then a@x; otherwise recipient2 is null.
        String recipient2 = StringUtil.empty(userSMSEmail) && !oldEmail.equals(email) ? oldEmail : null;
        
        notify(recipient1, email, userId, server);
        notify(recipient2, email, userId, server);
      }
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

  private void notify(String recipient, String email, String userId, String server)
    throws QueryException
  {
    // Null or empty recipients are skipped, which makes the second notify call harmless when
    // recipient2 is null.
    if (StringUtil.empty(recipient))
      return;
    
    Email mailer = new Email();
    mailer.queueMail(recipient,  // to
        null,  // cc
        null,  // bcc
        null,  // from
        "",  // subject
        MessageFormat.format(USER_PROFILE_CHANGED_MESSAGE, email, server));  // text
  }

  private void notifyPasswordChanged(String recipient, String email, String server)
      throws QueryException
  {
    if (StringUtil.empty(recipient))
      return;
      
    Email mailer = new Email();
    mailer.queueMail(recipient,  // to
        null,  // cc
        null,  // bcc
        null,  // from
        "",  // subject
        MessageFormat.format(USER_PROFILE_PASSWORD_CHANGED_MESSAGE, email, server));  // text
  }
}
