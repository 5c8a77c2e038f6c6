/*
 * Writes connection-pool activity for each data source as rows in ds_counter. For every pool key,
 * it subtracts the totals saved at the previous write from the current totals and inserts the
 * differences for the period from lastSaved to now. It then stores the current totals as the new
 * baseline.
 */
package ds;

public class PerformanceCounter implements IConstants {
	/**
	 * Set once per writeCounters(dataSourceId) call; used as period_end and as the next lastSaved,
	 * so consecutive periods meet end to start.
	 */
	private String fNow;
	
	public void writeCounters() throws DataServerException {
	   writeDataSourceCounters();
	}
	
	private void writeDataSourceCounters() throws DataServerException {
	   String[] poolKeys = DataServer.getConnectionPoolKeys();
	   for (String dataSourceId : poolKeys) {
	   	writeCounters(dataSourceId);
	   }
	}
	
	public void writeCounters(String dataSourceId) throws DataServerException {
		fNow = StringUtil.now();
		writeDataSourceCounters(DataServer.getConnectionPoolStats(dataSourceId), dataSourceId);
	}

	private void writeDataSourceCounters	
	      (ConnectionPoolStats connectionPoolStats, String dataSourceId) 
	      throws DataServerException {
    	// No stats means nothing is written and no baseline changes.
    	if (connectionPoolStats == null) {
    		return;
    	}
		int transactions = connectionPoolStats.getTransactions();
		int savedTransactions = connectionPoolStats.getSavedTransactions();
		// Example: 150 transactions with 120 saved gives 30 for this period.
		int netTransactions = transactions - savedTransactions;
		int timeouts = connectionPoolStats.getTimeouts();
		int savedTimeouts = connectionPoolStats.getSavedTimeouts();
		int netTimeouts = timeouts - savedTimeouts;
		long waitTime = connectionPoolStats.getWaitTime();
		long savedWaitTime = connectionPoolStats.getSavedWaitTime();
		long netWaitTime = waitTime - savedWaitTime;
		String lastSaved = connectionPoolStats.getLastSaved();
		DataSourceDescriptor dsd;
	   	try {
			dsd = new DataSourceDescriptor(dataSourceId);
		} catch (DataServerException e) {
			// The error is logged and baselines are not advanced, so the next successful write
			// covers the missed period too.
			DataServer.logError(e, "error writing counters", dataSourceId);
			return;
		}
		writeDataSourceCounter(dataSourceId, dsd.getTenant(), "query",
			netTransactions, lastSaved);
		if (dsd.isServiceNow()) {
			writeDataSourceCounter(dataSourceId, dsd.getTenant(), "connect timeout",
				netTimeouts, lastSaved);
			writeDataSourceCounter(dataSourceId, dsd.getTenant(), "connect wait",
				(int)(netWaitTime / 1000), lastSaved);
		}
		// Baselines advance only after all inserts succeed; if an insert throws, the same amounts
		// are counted again next time.
		connectionPoolStats.setSavedTransactions(transactions);
		connectionPoolStats.setSavedTimeouts(timeouts);
		connectionPoolStats.setSavedWaitTime(waitTime);
		connectionPoolStats.setLastSaved(fNow);
	}

	private void writeDataSourceCounter(String dataSourceId, String tenantId,
			String counterName, int counterValue, String lastSaved) 
			throws DataServerException {
		Query insert = new Query("ds_counter");
		// Overrides tenant separation so the row's tenant comes from ds_tenant, which is set to
		// the data source's tenant.
		insert.setOverrideTenantSeparation(true);
		insert.setValue("ds_tenant", tenantId);
		insert.setValue("object_id", dataSourceId);
		insert.setValue("object_table", "ds_data_source");
		insert.setValue("period_start", lastSaved);
		insert.setValue("period_end", fNow);
		insert.setValue("name", counterName);
		insert.setIntValue("value", counterValue);
		insert.insert();
		}
	}
