package ds;

/**
 * A general exception thrown by the Data Server
 *
 */
public class DataServerException extends Exception {

    private static final long serialVersionUID = 1L;

    private String fUserMessage;

    /**
     * No user message is set; getBestMessage falls back to the regular message
     * @param msg
     */
    public DataServerException(String msg) {
        super(msg);
    }

    /**
     * A user message is assumed to match the cause for a DataServerException,
     * but not else.
     * @param cause
     */
    public DataServerException(Throwable cause) {
        super(cause);
        // Only a DataServerException cause passes on its user message. Other causes leave it
        // unset.
        if ( cause instanceof DataServerException ) {
            setUserMessage(((DataServerException)cause).getUserMessage());
        }
    }

    public DataServerException(String msg, String userMessage) {
        super(msg);
        // A null user message falls back to msg, so getBestMessage returns msg.
        setUserMessage(userMessage == null ? msg : userMessage);
    }

    public DataServerException(Throwable cause, String userMessage) {
        super(cause);
        setUserMessage(userMessage);
    }

    /**
     * Set the user message.
     * @param userMessage
     */
    private void setUserMessage(String userMessage) {
        fUserMessage = userMessage;
    }

    public String getBestMessage() {
        // An empty user message counts as unset.
        if ( !StringUtil.empty(fUserMessage) )
            return fUserMessage;
        else
            return getMessage();
    }

    public String getUserMessage() {
        return fUserMessage;
    }
}
