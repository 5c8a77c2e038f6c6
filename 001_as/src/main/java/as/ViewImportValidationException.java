/*
 * QueryException subtype that ViewImport.validate throws when field references fail to resolve;
 * each constructor passes its message, cause or user message straight to QueryException.
 */
package as;

import ds.QueryException;

public class ViewImportValidationException extends QueryException
{
    private static final long serialVersionUID = 1L;

    public ViewImportValidationException(String msg)
    {
        super(msg);
    }

    public ViewImportValidationException(Throwable cause)
    {
        super(cause);
    }

    public ViewImportValidationException(String msg, String userMessage)
    {
        super(msg, userMessage);
    }

    public ViewImportValidationException(Throwable cause, String userMessage)
    {
        super(cause, userMessage);
    }

}
