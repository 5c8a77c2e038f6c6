/*
 * A QueryException subtype whose two constructors pass a message or a cause to the superclass.
 */
package ds;

public class UniqueIndexException extends QueryException
{
  private static final long  serialVersionUID = 1L;

  public UniqueIndexException(String msg)
  {
    super(msg);
  }

  public UniqueIndexException(Throwable cause)
  {
    super(cause);
  }
}
