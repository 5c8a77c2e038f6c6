/*
 * Ordered list of FROM-clause entries that can be searched by dot-notation prefix or turned into
 * parallel arrays. Index i in every array from the get...Array methods refers to the same item, so
 * callers can walk table names, aliases, keys and join links side by side.
 */
package ds;

import java.util.ArrayList;

public class FromList extends ArrayList<FromListItem> {

	private static final long serialVersionUID = 1L;

	/**
	 * Linear scan that returns the first match, so when prefixes repeat, later items are never
	 * found. Returns null when nothing matches.
	 */
	public FromListItem find(String key) {
		for (FromListItem item : this) {
			if (item.getDotNotationPrefix().equals(key)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Each array has length size(), so it is empty for an empty list, and values are copied as
	 * stored, nulls included.
	 */
	public String[] getTableNameArray() {
		String[] 		tableName	= new String[size()];
		FromListItem	item		= null;

		for (int i = 0; i < size(); i++) {
			item = get(i);
			tableName[i] = item.getTableName();
		}

		return tableName;
	}

	public String[] getAliasArray() {
		String[] 		alias 	= new String[size()];
		FromListItem	item	= null;

		for (int i = 0; i < size(); i++) {
			item = get(i);
			alias[i] = item.getAlias();
		}
		return alias;
	}

	public String[] getPrimaryKeyArray() {
		String[] 		primaryKey 	= new String[size()];
		FromListItem	item		= null;

		for (int i = 0; i < size(); i++) {
			item = get(i);
			primaryKey[i] = item.getPrimaryKey();
		}
		return primaryKey;
	}

	public String[] getLeftForeignKeyArray() {
		String[] 		leftForeignKey	= new String[size()];
		FromListItem	item			= null;

		for (int i = 0; i < size(); i++) {
			item = get(i);
			leftForeignKey[i] = item.getLeftForeignKey();
		}
		return leftForeignKey;
	}

	public String[] getLeftTableAliasArray() {
		String[] 		leftTableAlias	= new String[size()];
		FromListItem	item			= null;

		for (int i = 0; i < size(); i++) {
			item = get(i);
			leftTableAlias[i] = item.getLeftTableAlias();
		}
		return leftTableAlias;
	}

}
