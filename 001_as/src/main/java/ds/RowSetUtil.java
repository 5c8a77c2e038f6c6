package ds;

/**
 * A set of static methods to manipulate row sets.
 */
public class RowSetUtil implements IConstants
{
	/**
	 * Create an empty row set.
	 */
	public static RowSet createEmptyRowSet()
	{
		return new RowSet(new TableDescriptor());
	}

	/**
	 * Add a field to the row set.
	 */
	public static void addFieldToRowset(RowSet rowSet, String fieldName)
	{
		TableDescriptor td = rowSet.getTableDescriptor();
		FieldDescriptor field = new FieldDescriptor();

		field.setName(fieldName);
		// Every field added this way is typed varchar.
		field.setType("varchar");
		field.setTable(td);
		td.addField(field);
	}

	/**
	 * Create an empty row for the row set.
	 */
	public static Row createRowForRowset(RowSet rowSet)
	{
		Row row = new Row(rowSet.getTableDescriptor());
		// The row is attached to the rowset but not added to its list, so call add to include it.
		row.setRowSet(rowSet);
		return row;
	}
}
