package xs;

import ds.DataServerException;

/**
 * Thrown by app creation, import and the app processor. The two-argument form carries a message
 * for the user; with a null user message the message itself is shown to the user.
 */
public class AppException extends DataServerException
{
  private static final long serialVersionUID = 1L;

  public AppException(String msg)
  {
    super(msg);
  }

  public AppException(String msg, String userMessage)
  {
    super(msg, userMessage);
  }
}
