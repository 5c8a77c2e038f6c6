package ds;

/**
 * Allows the data server code to perform tasks as a given user or tenant
 * without actually starting a user session.
 */
public class LightImpersonate {
	
	private boolean fImpersonating;
	
	/**
	 * Impersonates the given user, or else the given tenant, when there is no user session
	 */
	public void start (String userDsId, String tenantId) throws DataServerException {
		// Only acts outside a user session; a user id takes precedence over the tenant id.
		if ((userDsId != null || tenantId != null) && DataServer.getUserSession() == null) {
			fImpersonating = true;
			if (userDsId != null) {
				DataServer.setLightImpersonate(userDsId);
			} else {
				DataServer.setLightImpersonateTenant(tenantId);
			}
		}
	}
	
	public void stop () throws DataServerException {
		// Stop without an effective start does nothing.
		if (fImpersonating) {
			DataServer.setLightImpersonate(null);
		}
		fImpersonating = false;
	}
}
