package ds;

import java.util.HashMap;

/**
 * Container for TableDescriptor objects. There are two types of cache entries,
 * one for system objects (which are data source null) and those specific to
 * data sources.
 * 
 * Thread safety: cache addition and removal is done through synchronized
 * methods so that operations are atomic.
 */
public class TableDescriptorCache implements IConstants {
	
	// System tables use Table Name as their key, and their data source is always null
	private TableDescriptorMap fSystemTables = new TableDescriptorMap();
	
	// This map uses data source Id as the key
	private HashMap<String, TableDescriptorMap> fDataSourceMap = new HashMap<String, TableDescriptorMap>();

	public synchronized void putSystemTable(String tableName, TableDescriptor td) {
		fSystemTables.put(tableName, td);
    }

	public synchronized TableDescriptor getSystemTable(String tableName) {
		return fSystemTables.get(tableName);
	}
	
	/**
	 * Returns a snapshot, so later cache changes do not alter the array.
	 */
	public synchronized String[] getSystemTableList() {
		return fSystemTables.keySet().toArray(new String[0]);
	}

	public synchronized TableDescriptor get(String dataSourceId, String tableName) 
			throws DataServerException {
		
		// A null data source is rejected. An unknown data source or table yields null.
		if (dataSourceId == null) {
			throw new DataServerException("Data Source is null");
		}
        
        TableDescriptorMap cache = fDataSourceMap.get(dataSourceId);
        if (cache == null) {
        	return null;
        }
        
        return cache.get(tableName);
	}

	public synchronized void put(String dataSourceId, String tableName, TableDescriptor td) 
			throws DataServerException {
		
		if (dataSourceId == null) {
			throw new DataServerException("Data source is null");
		}
        
        // The per-data-source map is created on the first put.
        if (!fDataSourceMap.containsKey(dataSourceId)) {
        	fDataSourceMap.put(dataSourceId, new TableDescriptorMap());
        }
        
        TableDescriptorMap cache = fDataSourceMap.get(dataSourceId);
        cache.put(tableName, td);
	}
	
	/**
	 * Not synchronized itself; the atomic step is the synchronized removeTable. Descriptors with a
	 * null data source cannot be removed this way.
	 */
	public void remove(TableDescriptor td) throws DataServerException {
		
		String dataSourceId = td.getDataSource();
		String tableName = td.getName();
		
		if (dataSourceId == null) {
			throw new DataServerException("Data source is null");
		}
		
		if (tableName == null) {
			throw new DataServerException("Table name is null");
		}
        
        removeTable(dataSourceId, tableName);
	}

	public synchronized void removeTable(String dataSourceId, String tableName) 
			throws DataServerException {
		
		// An unknown data source is ignored.
		if (!fDataSourceMap.containsKey(dataSourceId)) {
			return;
		}
        
        TableDescriptorMap cache = fDataSourceMap.get(dataSourceId);
        cache.remove(tableName);
	}

	public synchronized void removeDataSource(String dataSourceId) {
        
        // Empties the entries but keeps the empty map registered for later puts.
        TableDescriptorMap cache = fDataSourceMap.get(dataSourceId);
        if (cache != null) {
            cache.clear();
        }
	}
}
