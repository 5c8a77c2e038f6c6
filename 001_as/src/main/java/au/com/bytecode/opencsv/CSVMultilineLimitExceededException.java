package au.com.bytecode.opencsv;

import java.io.IOException;

/**
 * <p>
 * An exception that is thrown when a scanner attempts
 * to continue parsing a multi-line field beyond the set limit.
 * </p>
 */
public class CSVMultilineLimitExceededException extends IOException {
	/**
	 * Explicit serial version, since IOException is Serializable; changing it breaks reading
	 * previously serialized instances.
	 */
	private static final long serialVersionUID = 1L;

    /**
     * @param message The error message.
     */
    public CSVMultilineLimitExceededException(String message) {
        super(message);
    }
}
