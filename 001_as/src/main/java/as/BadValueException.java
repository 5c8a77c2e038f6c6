package as;

import ds.QueryException;

/** An exception class thrown for a bad value. */
public class BadValueException extends QueryException {
    /**
     * Serialization version of this exception; changing it stops instances serialized under the
     * old value from deserializing.
     */
    private static final long serialVersionUID = 1L;

	/** Constructs the exception */
	public BadValueException( String msg) { super( msg); }

	/** Constructs the exception */
	public BadValueException( Throwable except) { super( except); }
}
