/*
 * Resolves a data source, table and two fields, each given by name or by label, into the
 * descriptors a Lookup needs, and caches each Lookup under a CSV key built from its arguments.
 * getLookup first checks and keys the arguments through tuple, then calls locateDataSource,
 * locateTable and locateField in that order, because each step needs the result of the one before.
 * At every level a match by name is tried before a match by label. Both missing items and data
 * server errors reach the caller as QueryException.
 */
package as;

import ds.DataServer;
import ds.DataServerException;
import ds.FieldDescriptor;
import ds.IConstants;
import ds.Query;
import ds.QueryException;
import ds.StringUtil;
import ds.TableDescriptor;

import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Access the Lookup class.  To query a data source or table, give its name or label.
 * Lookups are cached by their parameters.
 */
public class LookupManager
	implements IConstants
{
	public static final String DATA_SOURCE_DOES_NOT_EXIST = "LOOKUP error: data source \"{0}\" is not found.";
	public static final String TABLE_DOES_NOT_EXIST = "LOOKUP Error: table \"{0}\" is not found.";
	private static final String FIELD_DOES_NOT_EXIST = "LOOKUP Error: field \"{0}\" is not found.";

	/**
	 * Keyed by the arguments exactly as passed, before any name or label is resolved, so the same
	 * table reached once by name and once by label is cached twice; the map is not synchronized.
	 */
	private HashMap<String, Lookup> fLookups;

	/**
	 * The constructor.
	 */
	public LookupManager()
	{
		fLookups = new HashMap<String, Lookup>();
	}

	public Lookup getLookup(String dataSourceName, String tableName, String keyField, String valueField, boolean caseSensitive, String options)
		throws QueryException
	{
		// tuple also rejects an empty data source, table, key field or value field before any
		// query runs, so nothing is cached for such calls.
		String tuple = tuple(dataSourceName, tableName, keyField, valueField, caseSensitive, options);
		Lookup lookup = fLookups.get(tuple);
		if (lookup != null)
		{
			return lookup;
		}

		String dataSourceId = locateDataSource(dataSourceName);
		TableDescriptor table = locateTable(dataSourceId, tableName);

		// Each field is replaced by its real name, which may be extended with a dot path for
		// reference fields, so the Lookup is built from resolved names only.
		keyField = locateField(table, keyField);
		valueField = locateField(table, valueField);

		lookup = new Lookup(table, keyField, valueField, caseSensitive, options);
		fLookups.put(tuple, lookup);
		return lookup;
	}
		
	public static String locateField(TableDescriptor table, String fieldName)
		throws QueryException
	{
		FieldDescriptor field = null;
		try
		{
			// The name is tried first and may be a dot-walked path; only when it finds nothing is
			// the label searched among the table's own fields.
			field = table.getFieldDotWalk(fieldName);
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}
		if (field == null)
		{
			field = table.getFieldList().findByLabel(fieldName);
			if (field != null)
			{
				// Swapping the label for the field's name makes the returned string usable as a
				// field path.
				fieldName = field.getName();
			}
		}
		
		if (field == null)
		{
			throw new QueryException(MessageFormat.format(FIELD_DOES_NOT_EXIST, fieldName), null);
		}

		// A reference field is extended to its target table's use-as-label field, so a field whose
		// target's label field is title returns field.title; if the target can't be loaded or has
		// no such field, the plain name is returned.
		if (field.getType().equals("reference"))
		{
			TableDescriptor targetTable;
			try
			{
				targetTable = field.getTargetTableDescriptor();
			}
			catch (DataServerException e)
			{
				targetTable = null; // ignore
			}
			if (targetTable != null)
			{
				FieldDescriptor useAsLabelField = targetTable.getUseAsLabel();
				if (useAsLabelField != null)
				{
					return fieldName + "." + useAsLabelField.getName();
				}
			}
		}
		return fieldName; 
	}

	/**
	 * Locate the table identified by table name or label.
	 * @param dataSourceId the data source associated with the table
	 * @param tableName the name or label of the table
	 * @return a reference to the TableDescriptor
	 * @throws QueryException if the table is not found
	 */
	public static TableDescriptor locateTable(String dataSourceId, String tableName)
		throws QueryException
	{
		String actualName = locateTableByName(dataSourceId, tableName);
		if (actualName == null)
		{
			actualName = locateTableByLabel(dataSourceId, tableName);
		}
		if (actualName == null)
		{
			throw new QueryException(MessageFormat.format(TABLE_DOES_NOT_EXIST, tableName), null);
		}
		TableDescriptor td;
		try
		{
			td = DataServer.getTableDescriptor(dataSourceId, actualName);
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}

		// A table the user may not read raises the same not-found message as a missing table, so
		// callers cannot tell the two cases apart.
		if (!checkRole(td.getReadRoles()))
		{
			throw new QueryException(MessageFormat.format(TABLE_DOES_NOT_EXIST, tableName), null);
		}
		return td;
	}

	public static boolean checkRole(String requiredRoles)
		throws QueryException
	{
		boolean ok;
		try
		{
			// Passes if DataServer.userHasRole accepts requiredRoles, or if the user holds
			// tenant_admin.
			ok = DataServer.userHasRole(requiredRoles) || DataServer.userHasRole("tenant_admin");
		}
		catch (DataServerException e)
		{
			throw new QueryException(e);
		}
		return ok;
	}

	private static String locateTableByLabel(String dataSourceId, String tableName)
		throws QueryException
	{
		Query query = new Query("ds_table");
		try
		{
			query.addCondition("data_source", dataSourceId);
			query.addCondition("label", tableName);
			query.query();
			if (!query.next())
			{
				return null;
			}
			// If several rows share this label, the first row the query returns wins.
			return query.getValue("name");
		}
		finally
		{
			// Closing in finally releases the query on both return paths and when the query
			// throws.
			query.close();
		}
	}
	
	private static String locateTableByName(String dataSourceId, String tableName)
		throws QueryException
	{
		Query query = new Query("ds_table");
		try
		{
			query.addCondition("data_source", dataSourceId);
			query.addCondition("name", tableName);
			query.query();
			if (!query.next())
			{
				return null;
			}
			return query.getValue("name");
		}
		finally
		{
			query.close();
		}
	}
	
	public static String locateDataSource(String dataSourceName)
		throws QueryException
	{
		String id;

		// Names take priority, so when one data source's label equals another's name, this string
		// always resolves to the one matched by name.
		id = locateDataSourceByName(dataSourceName);
		if (id != null)
		{
			return id;
		}

		id = locateDataSourceByLabel(dataSourceName);
		if (id != null)
		{
			return id;
		}

		throw new QueryException(MessageFormat.format(DATA_SOURCE_DOES_NOT_EXIST, dataSourceName), null);
	}

	private static String locateDataSourceByLabel(String dataSourceName)
		throws QueryException
	{
		Query query = new Query("ds_data_source");
		try
		{
			query.addCondition("label", dataSourceName);
			query.query();
			if (!query.next())
			{
				return null;
			}
			// Returns the row's unique id rather than its name; locateTable filters ds_table rows
			// by this id.
			return query.getUniqueId();
		}
		finally
		{
			query.close();
		}
	}
	
	private static String locateDataSourceByName(String dataSourceName)
		throws QueryException
	{
		Query query = new Query("ds_data_source");
		try
		{
			query.addCondition("name", dataSourceName);
			query.query();
			if (!query.next())
			{
				return null;
			}
			return query.getUniqueId();
		}
		finally
		{
			query.close();
		}
	}

	private String tuple(String dataSourceName, String tableName, String keyField, String valueField, boolean caseSensitive, String options)
		throws QueryException
	{
		if (StringUtil.empty(dataSourceName))
		{
			throw new QueryException("LOOKUP Error: a data source must be specified", null);
		}
		if (StringUtil.empty(tableName))
		{
			throw new QueryException("LOOKUP Error: a table name must be specified", null);
		}
		if (StringUtil.empty(keyField))
		{
			throw new QueryException("LOOKUP Error: a key field must be specified", null);
		}
		if (StringUtil.empty(valueField))
		{
			throw new QueryException("LOOKUP Error: a value field must be specified", null);
		}
		// emptyToNull turns an empty options string into null, so empty and missing options share
		// one cache key.
		return StringUtil.joinCSV(new String[]{dataSourceName, tableName, keyField, valueField, String.valueOf(caseSensitive), StringUtil.emptyToNull(options)});
	}
}
