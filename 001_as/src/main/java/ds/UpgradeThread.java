package ds;

/**
 * Runs the system upgrade on a separate thread.
 */
public class UpgradeThread extends Thread {

	@Override
	public void run() {
		
		try {
			// Exceptions are logged, not rethrown, so the thread just ends on failure.
			DataServer.upgrade();
		}
		catch (Exception e) {
			DataServer.logError(e, "Upgrade Thread error");
		}
	}

}
