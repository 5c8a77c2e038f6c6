/*
 * Signals an HTTP response with an error status and keeps the numeric code for callers; 404 yields
 * the message Server Returned Error Code 404.
 */
package ds;

public class HTTPErrorException extends DataServerException {
    private static final long serialVersionUID = 1L;
    
    private int fResponseCode;
    
    public HTTPErrorException(int responseCode) {
        super("Server Returned Error Code " + responseCode);
        fResponseCode = responseCode;
    }
    
    public int getResponseCode() {
        return fResponseCode;
    }
}
