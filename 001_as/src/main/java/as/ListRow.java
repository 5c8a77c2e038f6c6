/*
 * Row that resolves names through list columns. A name stored directly is used first; otherwise
 * the list column with that name supplies its field's value.
 */
package as;

import ds.QueryException;
import ds.Row;
import ds.TableDescriptor;

public class ListRow extends Row {

	private ListColumnArray fListColumnArray;

	public ListRow(TableDescriptor td, ListColumnArray listColumnArray) {
		super(td);
		fListColumnArray = listColumnArray;
	}

	/**
	 * Dotted names go to dotWalk, and a name matching neither a stored value nor a column gives
	 * null.
	 */
	@Override
	public String getValue(String fieldName) throws QueryException {
		if (fieldName.contains(".")) {
			return dotWalk(fieldName);
		}
		if (fFieldValues.containsKey(fieldName))
			return fFieldValues.get(fieldName);
		ListColumn column = fListColumnArray.findColumnByName(fieldName);
		if (column != null)
			return fFieldValues.get(column.getField());
		return null;
	}

	/**
	 * Only after both list checks fail does it fall back to Row's dot walk.
	 */
	@Override
	protected String dotWalk(String fieldName) throws QueryException {
		if (fFieldValues.containsKey(fieldName))
			return fFieldValues.get(fieldName);
		ListColumn column = fListColumnArray.findColumnByName(fieldName);
		if (column != null)
			return fFieldValues.get(column.getField());
		return super.dotWalk(fieldName);
	}

}
