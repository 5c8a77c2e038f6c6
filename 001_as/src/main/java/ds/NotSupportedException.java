package ds;

// General exception for when an operation is not supported on the target system
public class NotSupportedException extends DataServerException
{
	private static final long serialVersionUID = 1L;

	public NotSupportedException()
	{
		// Default message when the caller gives no detail.
		super("This operation is not supported");
	}
	
	public NotSupportedException(String msg)
	{
		super(msg);
	}
}
