package ds;

/**
 * Thrown when a query, or the work around one, fails. Like DataServerException it may carry
 * a user message, which getBestMessage prefers.
 */
public class QueryException extends DataServerException {
    private static final long serialVersionUID = 1L;

    public QueryException(String msg) {
        super(msg);
    }

    public QueryException(Throwable cause) {
        super(cause);
    }

    public QueryException(String msg, String userMessage) {
        super(msg, userMessage);
    }

    public QueryException(Throwable cause, String userMessage) {
        super(cause, userMessage);
    }
}
