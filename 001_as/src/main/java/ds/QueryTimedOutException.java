/*
 * Distinct QueryException subtype that callers can catch separately; both constructors pass
 * through to the parent.
 */
package ds;

public class QueryTimedOutException extends QueryException {
  private static final long serialVersionUID = 1L;

  public QueryTimedOutException(String msg) {
    super(msg);
  }

  public QueryTimedOutException(Throwable cause) {
    super(cause);
  }
}
