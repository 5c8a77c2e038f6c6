package ds;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The in-memory data set. The attributes are:
 * <li>a table descriptor
 * <li>a list of rows
 * <li>a list of formatters
 * <li>zero or more RowMap data structures
 * Methods are provided for sorting, filtering, and finding rows.
 * A row can be added or removed from a row set.
 */
public class RowSet implements Iterable<IRow>, IConstants
{
	private TableDescriptor fTable;
	private IRowArray fRows;
	private HashMap<String, Formatter> fFormatters;
	private RowMaps fRowMaps;

	/**
	 * Create an empty row set attached to the table descriptor.
	 */
	public RowSet(TableDescriptor td)
	{
		fTable = td;
		fRows = new IRowArray();
		fRowMaps = null;
	}

	/**
	 * Return the number of rows in the list.
	 */
	public int size()
	{
		return fRows.size();
	}

	public IRow getRow(int index)
	{
		return fRows.get(index);
	}

	/**
	 * Add a new row to the bottom of the list.
	 */
	public void add(IRow row)
	{
		fRows.add(row);
	}

	/**
	 * Append the array of rows to the bottom of the list.
	 */
	public void add(IRow[] rows)
	{
		for (int i = 0; i < rows.length; i++)
			fRows.add(rows[i]);
	}

	/**
	 * Append the rows to the bottom of the list.
	 */
	public void add(RowSet rows)
	{
		for (IRow row : rows)
			add(row);
	}

	/**
	 * Insert a row into the middle of the row list.
	 * @param index - row 0 is the top row
	 */
	public void insert(IRow row, int index)
	{
		fRows.add(index, row);
	}

	/**
	 * Insert the rows array into row list starting at the index.
	 * @param rows - an array of rows
	 * @param index - row 0 is the top row
	 */
	public void insert(IRow[] rows, int index)
	{
		// The index advances after each insert so the array keeps its order: inserting [a, b] at 2
		// into [x, y, z] gives [x, y, a, b, z].
		for (int i = 0; i < rows.length; i++)
			fRows.add(index++, rows[i]);
	}

	/**
	 * Return the table descriptor of this rowset.
	 */
	public TableDescriptor getTableDescriptor()
	{
		return fTable;
	}

	/**
	 * Set the table descriptor.
	 */
	public void setTableDescriptor(TableDescriptor table)
	{
		fTable = table;
	}

	/**
	 * Find a row where the field matches the value.
	 * The comparison is case insensitive.
	 * @param field - the alias
	 * @param value - the value to match
	 * @return The first row where alias's value equals the value.
	 * @throws QueryException 
	 */
	public IRow findRow(String field, String value)
		throws QueryException
	{
		return findRow(field, value, false);
	}

	/**
	 * Find a row where the field matches the value.
	 * @param field - the alias
	 * @param value - the value to match
	 * @param caseSensitive - true means comparison is case sensitive
	 * @return The first row where alias's value equals the value.
	 * @throws QueryException 
	 */
	public IRow findRow(String field, String value, boolean caseSensitive)
		throws QueryException
	{
		if (value == null)
			return null;

		RowMap map = getRowMap(field);

		// A RowMap built by addRowMap answers the lookup directly instead of scanning the rows.
		if (map != null)
			return map.get(value);

		for (IRow row : fRows) {
			String rval = row.getValue(field);
			// Rows with no value for the field never match.
			if (rval == null)
				continue;
			// The exact match is tried before the case-insensitive one. Either way, the first row
			// in list order wins.
			if (rval.equals(value))
				return row;
			if (!caseSensitive && rval.equalsIgnoreCase(value))
				return row;
		}

		return null;
	}

	/**
	 * Return all rows that meet the predicate condition on the field.
	 * @param fieldName - the field full name
	 * @param value - the value in the predicate condition.
	 */
	public RowSet filter(String fieldName, String value)
		throws QueryException
	{
		RowFilter rowFilter = new RowFilter(this, new PredicateCondition(fieldName, value));
		return rowFilter.process();
	}

	/**
	 * Return all rows that meet the condition.
	 */
	public RowSet filter(Condition condition)
		throws QueryException
	{
		RowFilter rowFilter = new RowFilter(this, condition);
		return rowFilter.process();
	}

	/**
	 * Create a RowMap for the alias.
	 */
	public void addRowMap(String field)
		throws QueryException
	{
		// The RowMaps container is created on the first call only.
		if (fRowMaps == null)
			fRowMaps = new RowMaps();

		RowMap map = new RowMap();

		for (IRow row : fRows) {
			String value = row.getValue(field); 
			// Rows with a null value for the field are left out of the map, so a lookup through
			// the map cannot return them.
			if (value != null && map.get(value) == null)
				map.put(value, row);
		}
		
		fRowMaps.put (field, map);
	}

	public void resetValueAllRows(String fieldName)
		throws QueryException
	{
		for (IRow irow : this) {
			Row row = Row.rowFromIRow(irow);
			row.resetValue(fieldName);
		}
	}

	/**
	 * Set the formatter of a field.
	 */
	public void setFormatter(String fieldName, Formatter formatter)
	{
		setFormatter(fieldName, formatter, false);
	}

	/**
	 * Set the formatter associated with the name and alias.
	 * @param add - true means chain this formatter to any existing formatter.
	 */
	public void setFormatter(String fieldName, Formatter formatter, boolean add)
	{
		// When no map exists yet, removing a formatter does nothing and no map is allocated.
		if (fFormatters == null && formatter == null)
			return;
		
		if (fFormatters == null)
			fFormatters = new HashMap<String, Formatter>();

		if (formatter == null) {
			fFormatters.remove(fieldName);
		} else {
			Formatter existingFormatter = fFormatters.get(fieldName);
		
			// With add set, the existing formatter is handed to the new one through
			// addChainedFormatter before the new one replaces it in the map. Without add, the old
			// one is simply replaced.
			if (existingFormatter != null && add == true)
				formatter.addChainedFormatter(existingFormatter);

			fFormatters.put(fieldName, formatter);
		}
	}

	/**
	 * Return the formatter of a field or null.
	 */
	public Formatter getFormatter(String fieldName)
	{
		if (fFormatters == null)
			return null;

		return fFormatters.get(fieldName);
	}

	/**
	 * Copy formatters from a rowset to this rowset.
	 */
	public void copyFormattersFromRowSet(RowSet rows)
		throws QueryException
	{
		// The same formatter objects are stored here, not copies. Each one replaces any formatter
		// this rowset already has for the field, with no chaining.
		for (String fieldName : rows.getFormatterFieldList()) {
			Formatter formatter = rows.getFormatter(fieldName);
			
			if (formatter != null)
				setFormatter(fieldName, formatter);
		}
	}

	/**
	 * Copy formatters from a row to this rowset.
	 */
	public void copyFormattersFromRow(Row row)
		throws QueryException
	{
		for (String fieldName : row.getFormatterFieldList()) {
			Formatter formatter = row.getFormatter(fieldName);
			
			if (formatter != null)
				setFormatter(fieldName, formatter);
		}
	}

	/**
	 * Get the list of fields that have formatters.
	 */
	public String[] getFormatterFieldList()
	{
		StringSet set = new StringSet();

		if (fFormatters != null)
			for (String key: fFormatters.keySet())
				set.add(key);

		return set.toArray();
	}

	/**
	 * Find a row in this rowset that matches the needle.
	 * Compare only the fields of the needle. A null field in the
	 * needle matches only a null field in the row.
	 * @param needle - the row pattern to find in this rowset
	 * @return The row or null.
	 */
	public IRow findRow(IRow needle)
		throws QueryException
	{
		for (IRow row : fRows) {
			if (matchRowToRow(needle, row))
				return row;
		}

		return null;
	}

	/**
	 * Sort the rows in their natural order.
	 */
	public void sort()
	{
		Collections.sort(fRows);
	}

	/**
	 * Sort the rows.
	 * @param fieldName - the field full name
	 * @param direction - ascending, descending
	 */
	public void sort(String fieldName, String direction)
	{
		Collections.sort(fRows, new RowComparator(fieldName, direction));
	}

	/**
	 * Sort the rows.
	 * @param fieldName - the field full name
	 * @param direction - ascending, descending
	 * @param type - numeric, ignore-case, exact-case
	 */
	public void sort(String fieldName, String direction, String type)
	{
		Collections.sort(fRows, new RowComparator(fieldName, direction, type));
	}

	/**
	 * Sort a row set by OrderByList items.
	 * @param orderBy list of order by items
	 */
	public void sort(OrderByList orderBy)
	{
		Collections.sort(fRows, new RowComparator(orderBy));
	}

	/**
	 * Sort using the comparator class.
	 */
	public void sort(Comparator<IRow> comparator)
	{
		Collections.sort(fRows, comparator);
	}

	/**
	 * Sort by the group by fields.
	 */
	public void sortByGroupByFields(SelectList selectList)
	{
		// Every select item without an aggregate becomes an ascending sort key in select-list
		// order and keeps its function. This places rows of the same group next to each other.
		OrderByList orderBy = new OrderByList();

		for (SelectListItem item : selectList) {
			if (item.getAggregate() == null) {
				OrderByItem oItem = new OrderByItem();
				oItem.setAlias(item.getAlias());
				oItem.setDirection("ascending");
				oItem.setFunction(item.getFunction());
				orderBy.add(oItem);
			}
		}

		sort(orderBy);
	}

	/**
	 * Match the needle to the row.
	 * Return true if all of the needles fields match the row's fields.
	 * @throws QueryException 
	 */
	private boolean matchRowToRow(IRow needle, IRow row)
		throws QueryException
	{
		for (String fieldName : needle.getFieldList()) {
			String rowValue = row.getValue(fieldName);
			String needleValue = needle.getValue(fieldName);
			// Two nulls count as equal, and a null on only one side is a mismatch. Values compare
			// case-sensitively, and fields of the row that the needle lacks are not compared.
			if (rowValue != null || needleValue != null) {
				if (rowValue == null || needleValue == null)
					return false;
				if (!rowValue.equals(needleValue))
					return false;
			}
		}

		return true;
	}

	private RowMap getRowMap(String field)
	{
		if (fRowMaps == null)
			return null;

		return fRowMaps.get(field);
	}

	/**
	 * Remove all rows from the list.
	 */
	public void clear()
	{
		// A new array replaces the old one, so an iterator taken before the call keeps walking the
		// old rows.
		fRows = new IRowArray();
	}

	/**
	 * Returns an iterator over the rows in this rowset in proper sequence.
	 */
	@Override
	public Iterator<IRow> iterator()
	{
		return fRows.iterator();
	}

	/**
	 * Create a CSV string of the rows, optionally preceded by a header line.
	 * Return an empty string if there are no rows and no header.
	 * @throws QueryException 
	 */
	public String toCSV(boolean header, int start, int count)
		throws QueryException
	{
		StringBuffer buf = new StringBuffer();
		FieldDescriptorArray fields = fTable.getFieldList();
		// The array is reused for the header and for every row, and each pass overwrites all
		// fields.size() slots.
		String value[] = new String[fields.size()];

		if (header) {
			// The header uses field labels, while row values are read by field name.
			for (int i = 0; i < fields.size(); i++)
				value[i] = fields.get(i).getLabel();
			buf.append(StringUtil.joinCSV(value));
			buf.append('\n');
		}

		// count is clipped to the rows that exist. With 10 rows, start 8 and count 5 writes only
		// rows 8 and 9.
		if (start + count > size()) // check range
			count = size() - start;

		for (int r = start; r < start+count; r++) {
			IRow row = getRow(r);
			for (int i = 0; i < fields.size(); i++) {
				String fieldName = fields.get(i).getName();
				value[i] = row.getValue(fieldName);
			}
			buf.append(StringUtil.joinCSV(value));
			buf.append('\n');
		}
		
		return buf.toString();
	}
	public void truncate(int limit)
	{
		fRows.truncate(limit);
	}

	/**
	 * Replace the formatter map.
	 */
	protected void setFormatters(HashMap<String, Formatter> formatters)
	{
		fFormatters = formatters;
	}

	/**
	 * Return the formatter map. Null is returned if there is no map of
	 * formatters.
	 */
	protected HashMap<String, Formatter> getFormatters()
	{
		return fFormatters;
	}

	/**
	 * Remove row from row set.
	 */
	public void remove (IRow values)
	{
		fRows.remove (values);
	}
	
	/**
	 * Remove row from row set.
	 */
	public void remove (int index)
	{
		fRows.remove (index);
	}
	
	/**
	 * Make a copy of the row set. Copy but do not attach any
	 * formatters. And do not copy rowmaps.
	 */
	public RowSet makeCopy (TableDescriptor table)
		throws QueryException
	{
		RowSet newRowSet = new RowSet (table);
		
		for (IRow row : this) {
			// Every row must be a Row, or the cast throws ClassCastException. makeCopy(false)
			// leaves out formatters.
			Row newRow = ((Row)row).makeCopy (false);
			newRowSet.add (newRow);
			// Each copy is pointed at the new rowset and the given table descriptor, so it does
			// not refer back to the source.
			newRow.setRowSet (newRowSet);
			newRow.setTableDescriptor (table);
		}

		return newRowSet;
	}

	/**
	 * Make a copy of the row set. Copy and attach the formatters of
	 * the first row.
	 */
	public RowSet makeCopyWithFormatters (TableDescriptor table)
		throws QueryException
	{
		RowSet newRowSet = new RowSet (table);

		// Formatters come only from the first row, so an empty rowset gets none.
		if (size() > 0)
			newRowSet.copyFormattersFromRow ((Row)getRow(0));
		
		for (IRow row : this) {
			Row newRow = ((Row)row).makeCopy (true);
			newRowSet.add (newRow);
			newRow.setRowSet (newRowSet);
			newRow.setTableDescriptor (table);
		}

		return newRowSet;
	}

	/**
	 * Convert the DOM tree of the row set to internal data structures.
	 */
	public void fromDOM(NodeList list)
		throws QueryException
	{
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);

			// Each row is built against the current table descriptor and attached to this rowset
			// before it is appended after any existing rows.
			Row row = new Row(getTableDescriptor());
			row.fromDOM(node);

			row.setRowSet(this);

			add(row);
		}
	}
}
