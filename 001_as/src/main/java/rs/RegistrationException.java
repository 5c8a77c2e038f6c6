package rs;

import ds.DataServerException;

/**
 * Thrown by registration, subscription and quota checks. The two-argument form carries a message
 * for the user; with a null user message the message itself is shown to the user.
 */
public class RegistrationException extends DataServerException
{
  private static final long serialVersionUID = 1L;

  public RegistrationException(String msg)
  {
    super(msg);
  }

  public RegistrationException(String msg, String userMessage)
  {
    super(msg, userMessage);
  }
}
