/*
 * A DataServerException subtype; each constructor passes its message or cause straight to the
 * superclass, with or without a separate user-facing message.
 */
package ds;

public class TableNotFoundException extends DataServerException
{
  private static final long  serialVersionUID = 1L;

  public TableNotFoundException(String msg)
  {
    super(msg);
  }

  public TableNotFoundException(Throwable cause)
  {
    super(cause);
  }

  public TableNotFoundException(String msg, String userMessage)
  {
    super(msg, userMessage);
  }

  public TableNotFoundException(Throwable cause, String userMessage)
  {
    super(cause, userMessage);
  }
}
