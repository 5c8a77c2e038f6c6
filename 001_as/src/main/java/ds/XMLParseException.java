/*
 * Wraps a throwable as a DataServerException subtype for XML parse failures.
 */
package ds;

public class XMLParseException extends DataServerException {

    private static final long serialVersionUID = 1L;

    public XMLParseException(Throwable throwable) {
        super(throwable);
    }

}
