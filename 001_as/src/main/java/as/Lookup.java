package as;

import ds.Query;
import ds.QueryException;
import ds.StringHashMap;
import ds.StringUtil;
import ds.TableDescriptor;

import java.util.Arrays;

/**
 * Looks up a key's value from a table, caching preloaded or fetched results.
 */
public class Lookup {

	private static final int MAX_LOOKUP_KEYS = 10000;

	private static final String NO_PRELOAD = "no_preload";

	// maps lookup keys to their values
	private StringHashMap fMap;

	// source table for lookup values
	private TableDescriptor fTable;

	// field used as key in the lookup
	private String fKeyField;

	// corresponding value field
	private String fValueField;

	// case sensitive lookup
	private boolean fCaseSensitive;

	// keys missing from the map are queried from the table on demand
	private boolean fLargeTable;

	// options parsed from a comma separated list
	// options are: no_preload (prevents preloading of lookup values)
	private String[] fOptions;

	public Lookup(TableDescriptor table, String keyField, String valueField, boolean caseSensitive, String options) throws QueryException {
		fTable = table;
		fKeyField = keyField;
		fValueField = valueField;
		fCaseSensitive = caseSensitive;
		if (StringUtil.empty(options)) {
			fOptions = new String[] {};
		} else {
			// using lower case for options means inputs are not case sensitive
			fOptions = StringUtil.splitCSV(options.toLowerCase());
		}
		init();
	}

	/**
	 * The cache key is lowercased when lookups are case-insensitive; a null key is kept. For large
	 * tables a miss is queried and cached, even when the result is null, so repeated misses skip
	 * the table. Otherwise a miss returns null.
	 */
	public String lookup(String key) throws QueryException {
		String lKey = key;
		if (!fCaseSensitive && key != null) {
			lKey = lKey.toLowerCase();
		}
		if (fMap.containsKey(lKey)) {
			return fMap.get(lKey);
		} else {
			if (fLargeTable) {
				String value = lookupTable(key);
				fMap.put(lKey, value);
				return value;
			}
		}
		return null;
	}

	/**
	 * Queries with the caller's key as given, not lowercased.
	 */
	private String lookupTable(String key) throws QueryException {
		Query query = new Query(fTable);
		try {
			query.addCondition(fKeyField, key);
			query.clearSelectList();
			query.addField(fValueField);
			query.setLimit(1);
			query.query();
			String value = null;
			if (query.next()) {
				value = query.getValue(fValueField);
			}
			return value;
		} finally {
			query.close();
		}
	}

	/**
	 * Preloads up to MAX_LOOKUP_KEYS rows. Hitting the limit marks the table large, so keys not
	 * loaded are fetched on demand. With no_preload nothing is loaded and every miss queries the
	 * table.
	 */
	private void init() throws QueryException {
		int count = 0;
		fMap = new StringHashMap();
		if (isNoPreload()) {
			fLargeTable = true;
			return;
		}
		Query query = new Query(fTable);
		try {
			query.setLimit(MAX_LOOKUP_KEYS);
			query.clearSelectList();
			query.addField(fKeyField);
			query.addField(fValueField);
			query.query();
			for (; query.next(); ) {
				String key = query.getValue(fKeyField);
				if (!fCaseSensitive && key != null) {
					key = key.toLowerCase();
				}
				String value = query.getValue(fValueField);
				// only the first value is used when multiple values map to the same key
				if (!fMap.containsKey(key)) {
					fMap.put(key, value);
				}
				// Counts rows, not distinct keys, so duplicate keys also count toward the limit.
				if (++count == MAX_LOOKUP_KEYS) {
					fLargeTable = true;
				}
			}
		} finally {
			query.close();
		}
	}

	private boolean isNoPreload() {
		return Arrays.asList(fOptions).contains(NO_PRELOAD);
	}

}
