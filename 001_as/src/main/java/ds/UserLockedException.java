/*
 * Signals a login refused because the account is locked; authenticate throws it after a correct
 * password, carrying a fixed user-facing message.
 */
package ds;

public class UserLockedException extends DataServerException
{
  private static final long serialVersionUID = 1L;
  private static final String USER_LOCKED_MESSAGE = "Your user account has been locked for 30 minutes" +
                                                    " due to repeated login failures. Please try again later.";
  
  public UserLockedException()
  {
    super(USER_LOCKED_MESSAGE, null);
  }
}
