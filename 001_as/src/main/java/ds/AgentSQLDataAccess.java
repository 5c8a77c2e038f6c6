package ds;

import ds.cs.WorkManager;

/**
 * Access data from a remote data source via an agent.
 */
public class AgentSQLDataAccess extends AbstractAgentSQLDataAccess {

	public AgentSQLDataAccess(TableDescriptor table) {
		super(table);
	}

	@Override
	public void process() throws InterruptedException, DataServerException {
		WorkManager manager = new WorkManager();
		fResponse = manager.process(fRequest);
	}

}
