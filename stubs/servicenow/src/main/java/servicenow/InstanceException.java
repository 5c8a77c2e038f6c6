package servicenow;

// Stands in for a failure the ServiceNow instance's scripted web service reports to its caller:
// the message goes back in an <error> element of an otherwise normal reply.

class InstanceException extends Exception {

	private static final long serialVersionUID = 1L;

	InstanceException(String message) {
		super(message);
	}
}
