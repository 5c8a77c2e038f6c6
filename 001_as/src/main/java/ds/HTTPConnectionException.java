package ds;

public class HTTPConnectionException extends DataServerException {

    /**
     * This class represents an error in the actual transport
     * of data over HTTP/HTTPS.  Possible causes include 
     * unreachable hosts, incorrect ports, etc.
     */
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Wraps the I/O cause, keeping transport failures separate from HTTP status errors.
     */
    public HTTPConnectionException(Exception e) {
        super(e);
    }
}
