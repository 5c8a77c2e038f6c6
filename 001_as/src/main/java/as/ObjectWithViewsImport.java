package as;

import ds.IConstants;
import ds.QueryException;
import ds.Row;
import ds.StringHashMap;

import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * Import base for objects that carry views; holds one reference map shared by all object imports,
 * plus optional data source and table name translations.
 */
public class ObjectWithViewsImport extends Import implements IConstants, IAppConstants {
	/**
	 * Created at construction, so getReferenceMap never returns null; the two translation maps
	 * stay null until set.
	 */
	private StringHashMap    	fCollectiveReferenceMap = new StringHashMap();
	private StringHashMap		fDataSourceNameMap;
	private HashMap<String, StringHashMap> fTableNameMap;
	
	/**
	 * Constructor sets the document cursor to the first data element.
	 * 
	 * @param doc the import XML Document
	 */
	public ObjectWithViewsImport(Document doc) {
		super(doc);
	}
	
	/**
     * Return a reference to the import reference map that holds
     * export id to import id mapping for all object imports.
     * This map is used to resolve references to other objects
     * during  objects imports
     * 
     * @return HashMap to lookup references in during object import
     */
    public StringHashMap getReferenceMap() {
		return fCollectiveReferenceMap;
	}
	
	/**
	 * Set data source map used by import.
	 * 
	 * @param dataSourceMap Map from export file data source names to data source names in this system
	 */
	public void setDataSourceMap(StringHashMap dataSourceMap) {
		fDataSourceNameMap = dataSourceMap;
	}
	
	/**
	 * Get data source map used by import.
	 * 
	 * @return map from export file data source names to data source names in this system
	 */
	public StringHashMap getDataSourceMap() { return fDataSourceNameMap; }

	/**
	 * Inserts one and only one row into the database and
	 * update the reference map to save the row->Id for
	 * this row.
	 * 
	 * @param row the Row to be inserted into the database
	 * 
	 * @throws QueryException
	 */
	protected void insertNewRow(Row row) throws QueryException {
		// The export id must be read before insert, which gives the row the id assigned on this
		// system.
		String rowId = row.getUniqueId();
		row.insert();
		String id = row.getUniqueId();
		// Lets later imported objects resolve references from export ids to the ids just assigned.
		getReferenceMap().put(rowId, id);
	}

	/**
	 * Turn the data source name into a data source id if one has
	 * been provided, or the data source name as is, if no data
	 * source map has been provided or the data source name is
	 * not found in the data source name map.
	 * 
	 * @param dataSourceName data source name to lookup in the data source name map
	 * 
	 * @return data source id
	 */
	protected String translateDataSourceName(String dataSourceName) {
		if (fDataSourceNameMap == null) {
			return dataSourceName;
		}
		String dataSourceId = fDataSourceNameMap.get(dataSourceName);
		// Names not in the map pass through unchanged.
		return (dataSourceId == null ?
				dataSourceName : dataSourceId);
	}
	
	/**
	 * Set hash map of table name maps used by import keyed by data source.
	 * 
	 * @param tableNameMap table name hashmap map keyed by data source name
	 */
	public void setTableNameMap(HashMap<String, StringHashMap> tableNameMap) {
		fTableNameMap = tableNameMap;
	}
	
	/**
	 * Set map of table names used by import for one data source.
	 * 
	 * @param dataSourceName data source name
	 * @param tableNameMap element in table name map
	 */
	public void setTableNameMap(String dataSourceName, StringHashMap tableNameMap) {
		// Created on first use; replaces any map set earlier for the same data source.
		if (fTableNameMap == null) {
			fTableNameMap = new HashMap<String, StringHashMap>();
		}
		fTableNameMap.put(dataSourceName, tableNameMap);
	}

	/**
	 * Get hash map of table name maps used by import keyed by data source.
	 * 
	 * @return table name hashmap map keyed by data source name
	 */
	public HashMap<String, StringHashMap> getTableNameMap() { return fTableNameMap; }
	
	/**
	 * Translate table name to translated table name on this server if a map has been provided,
	 * or to the table name as is, if no table map has been provided.
	 * 
	 * @param dataSourceName data source name as it appears in export file
	 * @param tableName table name as it appears in export file
	 * 
	 * @return table name
	 */
	protected String translateTableName(String dataSourceName, String tableName) {
		if (fTableNameMap == null) {
			return tableName;
		}
		// Keyed by the export file's data source name; a missing level returns the table name
		// unchanged.
		StringHashMap tableNameMap = fTableNameMap.get(dataSourceName);
		if (tableNameMap == null) {
			return tableName;
		}
		String translatedTablename = tableNameMap.get(tableName);
		return (translatedTablename == null ?
				tableName :
				translatedTablename);
	}
}
