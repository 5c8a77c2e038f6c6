/*
 * Reports a mail send failure or an interrupted retry wait as a DataServerException.
 */
package ds;

public class EmailException extends DataServerException
    {
	private static final long serialVersionUID=1L;

	public EmailException(Throwable t) { super(t); }
    public EmailException(String message) { super(message); }
    }
